/*
 * Drives Audio517272_PlaylistManager through its EXPAND and LOAD intents on a Robolectric-built
 * service and checks three results: the status it records, the static current playlist, and the
 * last local broadcast it sends. setUp registers one receiver that appends every PLAYLIST_* and
 * ERROR broadcast to a list, so each check reads the newest entry. expandIntent installs an
 * unexpanded playlist in the static slot before the intent is handled, and the expanded result is
 * read back from that same slot. tearDown clears the slot and stops the StreamServer so the next
 * test starts with neither. Tests that need network entries start the server first; the error test
 * does not.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

/**
 * Audio517272's playlist manager, started with the intents and extras Audio517272 sends, against
 * the stream server stand-in on the port its track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts share this prefix and differ only by "action." or "broadcast."; if a
     * name here is wrong, the filter matches nothing and lastBroadcast fails or reads an older
     * entry.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev842139.app956582.PlaylistManager.extra.";
    private static final String FILE_NAME = "Audio517272_playlist.json";

    private Application app;
    private StreamServer server;
    /**
     * Each test gets a fresh instance, so the list holds only that test's broadcasts, oldest
     * first, across every handle call it makes.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Intents without categories still match a filter that lists CATEGORY_DEFAULT, so this
        // adds no restriction for plain broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // The current playlist is static and outlives the test instance, so it is cleared here to
        // keep one test's playlist out of the next.
        Audio517272_PlaylistManager.setCurrentPlaylist(null);
    }

    /** As Audio517272.expandPlaylist: a placeholder playlist and the arrays as extras. */
    private Intent expandIntent() {
        // A built but unexpanded playlist with an id and an AUTOMATIC origin, which the EXPAND
        // handling then fills from the resource arrays.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = "Audio517272/" + "playlist_1";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        Audio517272_PlaylistManager.setCurrentPlaylist(builder.build());
        final Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio517272_PlaylistManager.class);
        // Only resource ids travel in the intent; the manager reads the four arrays itself, and
        // the element at index i of each array describes track i.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio517272_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio517272_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio517272_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio517272_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE_NAME);
        // With saving on, a successful expansion ends in PLAYLIST_SAVED and a written file, which
        // the first test asserts.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** As Audio517272.loadPlaylist. */
    private Intent loadIntent(final long maxAge) {
        final Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio517272_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE_NAME);
        // The saved file's age is compared with this limit: one day (86400000 ms) accepts a file
        // that was just written and refuses one back-dated two days.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void handle(final Intent intent) {
        // create() runs only onCreate, and onHandleIntent is called on the test thread, so the
        // work finishes before the call returns instead of running on the IntentService worker.
        final Audio517272_PlaylistManager manager =
                Robolectric.buildService(Audio517272_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // Runs pending main-looper work so that broadcasts posted there reach the receiver before
        // the assertions.
        ShadowLooper.idleMainLooper();
    }

    private Intent lastBroadcast() {
        // Throws if nothing was broadcast; every caller expects at least one broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void expandFromStandIn() throws Exception {
        // The server has to be running before the expansion, or its network entries fail, as in
        // the error test below.
        server = ScreenServices.startStandIn();
        handle(expandIntent());
    }

    @Test
    public void expandsFromTheStandInAndSavesIt() throws Exception {
        expandFromStandIn();

        assertEquals(PlaylistStatus.SAVED, Audio517272_PlaylistManager.readStatus(app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        final Playlist expanded = Audio517272_PlaylistManager.getCurrentPlaylist();
        // two assets, the live stream, the three entries of playlist.m3u, the download
        assertEquals(7, expanded.size());
        // Indices follow the order in the comment above: 0 and 1 are assets, 2 is the live stream,
        // 3 to 5 are the m3u entries expanded in place, and 6 is the download, so index 4 is the
        // second m3u entry.
        assertEquals("Stand-in tone B", expanded.getItem(4).title);
        assertTrue(expanded.getItem(5).type.isLive());
        // The m3u entry's relative path comes back as an absolute URL on the server's host and
        // port.
        assertEquals("http://localhost:8765/tone_b.wav", expanded.getTrackUri(4));
        assertTrue(new File(app.getFilesDir(), FILE_NAME).isFile());
    }

    @Test
    public void loadsTheSavedPlaylistWhileFreshAndRefusesItWhenStale() throws Exception {
        expandFromStandIn();
        final Playlist saved = Audio517272_PlaylistManager.getCurrentPlaylist();
        // Emptying the slot makes the LOAD below really read the file instead of returning the
        // playlist still held in memory.
        Audio517272_PlaylistManager.setCurrentPlaylist(null);

        handle(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio517272_PlaylistManager.readStatus(app));
        // contentEquals compares contents, because the loaded playlist is a new object.
        assertTrue(Audio517272_PlaylistManager.getCurrentPlaylist().contentEquals(saved));

        final File file = new File(app.getFilesDir(), FILE_NAME);
        // Back-dating by two days pushes the file past the one-day limit; the assertion also
        // checks that the file system accepted the new time.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        assertTrue(file.delete());
        // With the file deleted, the status is NOT_FOUND even with a limit of 0, so a missing file
        // is reported before its age is considered.
        handle(loadIntent(0L));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreachableExpandableEntryIsAnExpandingError() {
        // No server is running here, so fetching the expandable entries fails.
        handle(expandIntent());

        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio517272_PlaylistManager.readStatus(app));
        // Nothing is written on failure: saving happens only after a complete expansion.
        assertFalse(new File(app.getFilesDir(), FILE_NAME).exists());
        // The unexpanded placeholder stays installed after the error.
        assertNotNull(Audio517272_PlaylistManager.getCurrentPlaylist());
    }
}
