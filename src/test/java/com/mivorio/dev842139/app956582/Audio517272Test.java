package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StreamServer;

/**
 * Audio517272 opened as the root screen opens it, with the real AudioService bound and the services it
 * starts run, against the stream server stand-in on the port its track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517272Test {

    private static final String APP = "com.mivorio.dev842139.app956582.";
    private static final int DURATION = 3000;

    private Application app;
    private StreamServer server;
    private AudioService audio;
    private ActivityController<Audio517272> controller;
    private Audio517272 screen;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every track plays for three seconds; an asset is known by its place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);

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

        ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
        services.add(audioController);
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        services.add(cacheController);
        running.put(AudioCacheService.class, cacheController.get());
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheIntent, new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(cacheIntent));

        // As the root screen starts it.
        controller = Robolectric.buildActivity(Audio517272.class, new Intent(app, Audio517272.class)).setup();
        screen = controller.get();
        settle();
    }

    @After
    public void tearDown() {
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        Audio517272_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(AudioService.CACHE_INDEX_FILE, null);
    }

    /** Runs the main looper and every service the screen (or a service) started, until all is done. */
    private void settle() throws Exception {
        do {
            ShadowLooper.idleMainLooper();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioCacheService.class && intent.getAction() == null) {
                    continue; // Robolectric records a bind as a start; the cache service is started by action
                }
                Service service = type == AudioService.class ? audio : running.get(type);
                if (service == null) {
                    ServiceController<? extends Service> started =
                            Robolectric.buildService(type.asSubclass(Service.class)).create();
                    services.add(started);
                    service = started.get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            for (Service service : running.values()) {
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Picks the entry of the row's context menu that has this title. */
    private void contextMenu(int position, int titleId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId))) {
                item = menu.getItem(i);
            }
        }
        assertNotNull(app.getString(titleId), item);
        screen.onContextItemSelected(item);
        settle();
    }

    private TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void listShowsTheExpandedTracksAndTappingOnePlaysIt() throws Exception {
        // two assets, the live stream, the three entries of the stand-in's playlist.m3u, the download
        assertEquals(7, list().getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());

        row(1).performClick();
        settle();

        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));

        // Leaving the screen leaves the track playing in the service.
        controller.pause().stop().destroy();
        assertTrue(audio.isPlaying());
    }

    @Test
    public void controlsActOnTheServiceAndTheModesAreKept() throws Exception {
        row(0).performClick();
        settle();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone B", audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", audio.getNowPlayingText());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        settle();
        assertTrue(audio.isStopped());

        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The modes are kept: a screen opened later starts with them.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio517272.class, new Intent(app, Audio517272.class)).setup();
        screen = controller.get();
        settle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshReExpandsThePlaylistFromTheStandIn() throws Exception {
        Playlist before = Audio517272_PlaylistManager.getCurrentPlaylist();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(APP + "Audio517272.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        assertTrue(refresh.isActionViewExpanded());
        settle();

        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, Audio517272_PlaylistManager.getCurrentPlaylist());
        assertEquals(7, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheStreamsStatus() throws Exception {
        DataSource asset;
        try (AssetFileDescriptor afd = app.getAssets().openFd("tone_a.wav")) {
            asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", infoText(R.id.title_text).getText().toString());
        assertEquals("Tone maker", infoText(R.id.artist_text).getText().toString());
        assertEquals("2020", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());

        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Stand-in live stream\n\nStand-in tone A", infoText(R.id.title_text).getText().toString());
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().startsWith("On the air\nListeners: "));
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheTitleOnly() throws Exception {
        server.stop();
        server = null;

        contextMenu(2, R.string.audio_context_menu_track_info);

        assertEquals("Stand-in live stream", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        // The failed stream is remembered, so it is not asked again.
        assertEquals("http://localhost:8765/live", screen.lastBadHtml);
    }

    @Test
    public void setAsRingtoneAsksForTheStoragePermissionThenSetsIt() throws Exception {
        contextMenu(0, R.string.audio_context_menu_ringtone);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(request.requestedPermissions));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareOffersTheTrack() throws Exception {
        contextMenu(1, R.string.audio_context_menu_share);

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadIsCachedThenPlaysFromTheCache() throws Exception {
        String uri = "http://localhost:8765/download.wav";
        // The screen's own menu offers no entry of this group; it handles it (play now, once cached).
        MenuItem download = new ContextMenuBuilder(screen).add(11, 6, 0, "Download");

        screen.onContextItemSelected(download);
        settle();

        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertNotNull(AudioService.getCachedPath(uri));
    }
}
