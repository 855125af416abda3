package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StreamServer;

/**
 * Audio517313 as the root screen opens it: its playlist expanded by its manager from the stream
 * server stand-in, played in the real AudioService, and its own track-info, ringtone and share paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517313Test {

    private static final String APP = "com.mivorio.dev842139.app956582.";

    private Application app;
    private AudioService audio;
    private StreamServer server;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio517313> controller;
    private Audio517313 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheIntent));
        // The port is fixed by the track arrays; another test run on this machine may hold it a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/www"), 2000);
            } catch (java.net.BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.start();
        controller = Robolectric.buildActivity(Audio517313.class).setup();
        screen = controller.get();
        // No saved list yet: LOAD answers PLAYLIST_NOT_LOADED, and the screen asks for EXPAND.
        runManager(APP + "Audio517313.PlaylistManager.action.LOAD");
        runManager(APP + "Audio517313.PlaylistManager.action.EXPAND");
    }

    @After
    public void tearDown() {
        // The screen ends as Android ends it, so its receivers hear no later test's broadcasts.
        controller.pause().stop().destroy();
        cache.destroy();
        if (server != null) {
            server.stop();
        }
        Audio517313_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(AudioService.CACHE_INDEX_FILE, null);
    }

    /** Runs the next intent the screen sent its playlist manager, as Android runs an IntentService. */
    private void runManager(String action) {
        Intent intent = nextService(Audio517313_PlaylistManager.class);
        assertEquals(action, intent.getAction());
        Robolectric.buildService(Audio517313_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private Intent nextService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("nothing started for " + service.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs what the screen's download set going: the cache service's and the downloader's intents, then the play. */
    private void settle() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String type = intent.getComponent().getClassName();
            if (type.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.get().onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    private void deliver(Intent intent) {
        audio.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listsItsExpandedPlaylistAndPlaysATappedTrackInTheService() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // two tones, the live stream, the three tracks of playlist.m3u, the download
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Stand-in tone B", text(row(4), android.R.id.text1));

        row(1).performClick();
        Intent play = nextService(AudioService.class);
        assertEquals(audio.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        deliver(play);
        assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        deliver(nextService(AudioService.class));
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        deliver(nextService(AudioService.class));
        assertEquals("Stand-in live stream", audio.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        deliver(nextService(AudioService.class));
        assertEquals("Tone B", audio.getNowPlayingText());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        deliver(nextService(AudioService.class));
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAreKeptInThePreferences() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));

        android.content.SharedPreferences modes =
                app.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromTheStandIn() {
        Playlist before = audio.getPlaylist();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        runManager(APP + "Audio517313.PlaylistManager.action.EXPAND");

        assertNotSame(before, audio.getPlaylist());
        assertEquals(7, audio.getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio517313_PlaylistManager.readStatus(screen));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsStatusOrJustItsTitleWhenTheServerIsDown() {
        contextMenu(0, 6);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A bundled one-second tone", text(dialog, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Robolectric prepares a dialog only when it creates it: the shown dialog 2 is read from
        // the fields onPrepareDialog fills it from.
        contextMenu(2, 6);
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertEquals("Stand-in live stream\n\nStand-in tone A", screen.infoTitle);
        assertTrue(screen.infoShoutcast.startsWith("On the air"));

        server.stop();
        contextMenu(2, 6);
        assertEquals("Stand-in live stream", screen.infoTitle);
        assertEquals("", screen.infoShoutcast);
        assertEquals("A live stream from the stand-in server", screen.infoDescription);
        // The unreachable stream is remembered: the next request shows its title without a fetch.
        assertEquals("http://localhost:8765/live", screen.lastHtml);
    }

    @Test
    public void setsATrackAsRingtoneAfterThePermissionsAndSharesAnotherOne() {
        contextMenu(1, 1);
        // The storage permission is asked for first, with the menu group as its request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent ringtone = nextService(SetRingtoneService.class);
        assertEquals("Tone B", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(android.media.RingtoneManager.TYPE_RINGTONE,
                ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

        contextMenu(2, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Stand-in live stream http://localhost:8765/live",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsARemoteTrackIntoTheCacheAndPlaysItFromThere() {
        String uri = "http://localhost:8765/download.wav";
        // The screen's own menu offers no entry of this group; it handles it (play once cached).
        MenuItem download = new ContextMenuBuilder(screen).add(11, 6, 0, "Download");

        assertTrue(screen.onContextItemSelected(download));
        settle();

        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertNotNull(AudioService.getCachedPath(uri));
    }
}
