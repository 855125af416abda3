package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.StreamServer;

/** Audio517312 as the app starts it: its podcast expanded from the stand-in, bound to AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio517312Test {

    private static final String APP = "com.mivorio.dev842139.app956582.";
    private static final String EPISODE = "http://localhost:8765/episode2.wav";

    private Application app;
    private AudioService service;
    private StreamServer server;
    private ActivityController<Audio517312> controller;
    private Audio517312 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = AppStart.hostServices(app);
        server = AppStart.startStandIn();
        controller = Robolectric.buildActivity(Audio517312.class).setup();
        screen = controller.get();
        AppStart.runStartedServices(app);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppStart.stopServices();
        if (server != null) {
            server.stop();
        }
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runStartedServices(app);
    }

    @Test
    public void listsTheExpandedPodcastAndPlaysTheTappedTrack() throws Exception {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // two bundled tones, the live stream, the two episodes of feed.xml, the download
        assertEquals(6, adapter.getItemCount());
        // The refresh menu expands it again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(APP + "Audio517312.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        AppStart.runStartedServices(app);
        assertEquals(6, adapter.getItemCount());
        assertEquals("Episode 2", adapter.getItem(4).title);

        screen.onItemClick(4);
        AppStart.runStartedServices(app);
        assertTrue(service.isPlaying());
        assertEquals(EPISODE, service.getCurrentItem().uri);
        assertEquals("Episode 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        tap(R.id.pause);
        assertTrue(service.isPaused());
        tap(R.id.next);
        assertEquals(5, service.getPlaylist().getCurrentIndex());
        tap(R.id.prev);
        assertEquals(4, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatButtonsAreKeptInPreferencesAndFollowedByTheService() throws Exception {
        screen.onItemClick(0);
        AppStart.runStartedServices(app);
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    /** As the row's context menu does it: the group id is the action, the item id the track. */
    private void pick(int action, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    private String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The info lookups run in the background; waits (bounded) until the dialog shows title. */
    private void awaitInfo(String title) throws Exception {
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && title.equals(dialogText(R.id.title_text))); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(title, dialogText(R.id.title_text));
    }

    // Robolectric prepares a managed dialog only when it first creates it, so each test shows one.

    @Test
    public void trackInfoShowsTheLiveStreamStatus() throws Exception {
        pick(6, 2);
        awaitInfo("Stand-in live stream\n\nStand-in tone A");
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void liveStreamInfoWithTheServerDownShowsTheTrackAloneAndRemembersTheUrl() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        pick(6, 2);
        awaitInfo("Stand-in live stream");
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("http://localhost:8765/live", screen.lastBadUrl);
    }

    @Test
    public void contextMenuShowsInfoSetsARingtoneSharesAndDownloads() throws Exception {
        pick(6, 0);
        awaitInfo("Tone A");
        assertEquals("A bundled one-second tone", dialogText(R.id.description_text));

        ShadowApplication shadowApp = shadowOf(app);
        // Settings may be written here; the storage permission is asked for with the action as code.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(1, 0);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowApp.getNextStartedService());
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent ringtone = shadowApp.getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(APP + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) ringtone.getParcelableExtra(APP + "SetRingtoneService.AUDIO_ITEM")).title);

        pick(4, 4);
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Episode 2 " + EPISODE),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Download and play: the bound cache service fetches the track, then this track of this
        // playlist plays from the cache.
        pick(11, 4);
        String copy = shadowApp.peekNextStartedService().getStringExtra(APP + "extra.TO_PATH");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppStart.runStartedServices(app);
        assertTrue(service.isPlaying());
        assertEquals(EPISODE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        assertEquals(copy, AudioService.getCachedPath(EPISODE));
    }
}
