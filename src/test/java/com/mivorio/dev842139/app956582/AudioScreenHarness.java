package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StreamServer;

/**
 * An audio screen of the Audio517319 kind opened as the root screen opens it, with the real
 * AudioService bound and every service it starts run, against the stream server stand-in on the
 * port its track arrays name. The jobs each such screen does with its own code are tested here;
 * a subclass names the screen.
 */
public abstract class AudioScreenHarness<T extends Activity> {

    static final String APP = "com.mivorio.dev842139.app956582.";
    private static final int DURATION = 3000;

    Application app;
    StreamServer server;
    AudioService audio;
    ActivityController<T> controller;
    T screen;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    abstract Class<T> screenClass();

    /** The tracks once the screen's expandable entry is expanded from the stand-in. */
    abstract int expandedTrackCount();

    abstract Playlist managerPlaylist();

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
                if (tries == 240) {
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

        controller = Robolectric.buildActivity(screenClass(), new Intent(app, screenClass())).setup();
        screen = controller.get();
        settle();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        AudioCacheService.putCacheMap(AudioService.CACHE_INDEX_FILE, null);
    }

    /** Runs the main looper and every service the screen (or a service) started, until all is done. */
    void settle() throws Exception {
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

    /** The list position of the track with this title. */
    private int position(String title) {
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no track " + title);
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
    public void listsTheExpandedTracksAndTheControlsDriveTheService() throws Exception {
        assertEquals(expandedTrackCount(), list().getAdapter().getItemCount());

        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Stand-in live stream", audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone B", audio.getNowPlayingText());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatGoToTheServiceAndAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        row(0).performClick();
        settle();
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A screen opened later starts with the modes chosen here.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass(), new Intent(app, screenClass())).setup();
        screen = controller.get();
        settle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromTheStandIn() throws Exception {
        Playlist before = managerPlaylist();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(APP + screenClass().getSimpleName() + ".PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        assertTrue(refresh.isActionViewExpanded());
        settle();

        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, managerPlaylist());
        assertEquals(expandedTrackCount(), list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheStreamsStatus() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("tone_a.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", infoText(R.id.title_text).getText().toString());
        assertEquals("Tone maker", infoText(R.id.artist_text).getText().toString());
        assertEquals("2020", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Android prepares a managed dialog each time it is shown, Robolectric only when it creates it.
        screen.removeDialog(2);

        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Stand-in live stream\n\nStand-in tone A", infoText(R.id.title_text).getText().toString());
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().startsWith("On the air\nListeners: "));
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheTitleOnlyAndNoItemGivesTheErrorToast() throws Exception {
        server.stop();
        server = null;

        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Stand-in live stream", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // The progress dialog shown with no track to fetch closes with the error toast.
        screen.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundAsksForThePermissionsThenSetsIt() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);

        // First the app is sent to the system's write-settings screen ...
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // ... then asked for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareOffersTheTrack() throws Exception {
        contextMenu(1, R.string.audio_context_menu_share);

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCachesTheRemoteTrack() throws Exception {
        String uri = "http://localhost:8765/download.wav";
        // The screen's own menu offers no entry of this group; it handles it (download).
        MenuItem download = new ContextMenuBuilder(screen).add(12, position("Stand-in download"), 0, "Download");

        screen.onContextItemSelected(download);
        settle();

        AudioCacheService cache = (AudioCacheService) running.get(AudioCacheService.class);
        assertTrue(cache.isDownloaded(uri));
        assertTrue(new File(cache.getPath(uri)).length() > 0);
    }
}
