/*
 * Drives AudioService directly, as a screen would: setUp records every local broadcast as a
 * "NAME:extra" string, creates the service with a START bind intent and takes the instance from
 * its binder. Tests hand it playlists built by Playlist.PlaylistExpander and send play, pause,
 * next, previous and stop actions through onStartCommand, idling the main looper after each so
 * MediaPlayer callbacks and broadcasts are delivered. finishTrack moves the clock past a track's
 * duration, so the service's completion handling picks the next track by the playlist's repeat and
 * shuffle modes. Assertions compare the event list, the service's state, its notification and the
 * playlist's current index.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService started, bound and driven as the audio screens do it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "com.mivorio.dev842139.app956582.";
    private static final int DURATION = 3000;
    /**
     * Three local files and one network address; index 3 is marked as a stream when the playlist
     * is built.
     */
    private static final String[] FILES = {
            "/music/one.mp3", "/music/two.mp3", "/music/three.mp3", "http://localhost:8000/live" };

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented before each onStartCommand, so every command gets a fresh start id as Android
     * would assign.
     */
    private int startId;

    /** The service's broadcasts: STATE_CHANGED:state, TRACK_CHANGED:index, ERROR, ... */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String file : FILES) {
            // Only these sources get media info, each DURATION long with no preparation delay;
            // unknownSourceReportsAnErrorAndStops uses a path left out of this list.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" }) {
            // Each action is the package prefix plus "broadcast." plus the name, matching what the
            // receiver strips off below.
            filter.addAction(APP + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring((APP + "broadcast.").length());
                // Only the first extra present is appended, checked in the order STATE,
                // TRACK_INDEX, SEEK_POSITION: a TRACK_CHANGED carrying index 1 is recorded as
                // "TRACK_CHANGED:1".
                if (intent.hasExtra(APP + "extra.STATE")) {
                    name += ":" + intent.getStringExtra(APP + "extra.STATE");
                } else if (intent.hasExtra(APP + "extra.TRACK_INDEX")) {
                    name += ":" + intent.getIntExtra(APP + "extra.TRACK_INDEX", -1);
                } else if (intent.hasExtra(APP + "extra.SEEK_POSITION")) {
                    name += ":" + intent.getIntExtra(APP + "extra.SEEK_POSITION", -1);
                }
                events.add(name);
            }
        }, filter);

        // As a screen's onStart: bind with START, then hand over the playlist.
        Intent bindIntent = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        bindIntent.putExtra(APP + "extra.PLAYER_TYPE", 0);
        // Only create() runs; the bind is done by calling onBind directly, so the START intent is
        // not also delivered through onStartCommand.
        controller = Robolectric.buildService(AudioService.class, bindIntent).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get().onBind(bindIntent);
        service = binder.serviceReference.get();
    }

    private static Playlist playlist(Playlist.PlaylistShuffleMode shuffle, Playlist.PlaylistRepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio517272", "Tracks");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        // Descriptions are left null, and the type array makes the last entry the stream.
        return expander.expand(FILES, new String[] { "One", "Two", "Three", "Live" }, new String[4],
                new String[] { "file", "file", "file", "stream" }).build();
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, ++startId);
        // Running what is queued finishes preparing and starting but leaves the clock still, so
        // the track does not reach its end here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Start index 0 with autoplay off means only the PLAY intent's TRACK_INDEX decides which
        // track starts.
        service.startIndex = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), index);
    }

    /** Lets the playing track run to its end, so the MediaPlayer reports completion. */
    private void finishTrack() {
        // Advances 3100 ms, 100 ms past the 3000 ms duration, so the completion callback fires
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    @Test
    public void playsTheTappedTrackAndFollowsItsActions() {
        Playlist playlist = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.PlaylistRepeatMode.OFF);
        playTrack(playlist, 1);

        // A track change is broadcast first, then the player passes through Preparing into
        // Playing.
        assertEquals("[TRACK_CHANGED:1, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(FILES[1], service.getCurrentItem().uri);
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());

        // The notification, in the foreground while playing, carries pause, stop and next.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            // The saved intent inside each PendingIntent gives the action a notification button
            // sends.
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        assertEquals("[" + service.getPauseAction() + ", " + service.getStopAction() + ", "
                + service.getNextAction() + "]", actions.toString());

        events.clear();
        service.seekTo(1500);
        // The notification's first action is pause; sending it records the seek and the pause.
        send(shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction(), null);
        assertTrue(service.isPaused());
        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1500, service.getPosition());
        send(service.getNextAction(), null);
        // Next moves from index 1 to 2 and previous back to 1, each reloading the track as the
        // later events show.
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("[POSITION_CHANGED:1500, STATE_CHANGED:Paused, STATE_CHANGED:Playing, "
                + "TRACK_CHANGED:2, STATE_CHANGED:Preparing, STATE_CHANGED:Playing, "
                + "TRACK_CHANGED:1, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());

        // A live stream plays from the network.
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());

        send(service.getStopAction(), null);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping removes the notification and the service stops itself.
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionAdvancesByRepeatAndShuffleModes() {
        // OFF: the last track's end stops playback.
        Playlist off = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.PlaylistRepeatMode.OFF);
        playTrack(off, 1);
        finishTrack();
        // Track 1's end starts track 2 while repeat is off.
        assertEquals(2, off.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPlayAction(), 3);
        finishTrack();
        // Track 3 is the last, so its end stops playback and the index stays at 3.
        assertTrue(service.isStopped());
        assertEquals(3, off.getCurrentIndex());

        // ALL_TRACKS: the last track's end wraps to the first.
        Playlist all = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.PlaylistRepeatMode.ALL_TRACKS);
        playTrack(all, 3);
        finishTrack();
        // With ALL_TRACKS the last track's end wraps from index 3 to 0.
        assertEquals(0, all.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK: the track starts again.
        Playlist one = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.PlaylistRepeatMode.ONE_TRACK);
        playTrack(one, 2);
        events.clear();
        finishTrack();
        assertEquals(2, one.getCurrentIndex());
        // The same index restarts with the full change, preparing and playing sequence.
        assertEquals("[TRACK_CHANGED:2, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());

        // SHUFFLE: every track plays once in the shuffled order before it comes round again.
        Playlist shuffled = playlist(Playlist.PlaylistShuffleMode.SHUFFLE, Playlist.PlaylistRepeatMode.ALL_TRACKS);
        playTrack(shuffled, 0);
        Set<Integer> played = new HashSet<>();
        played.add(0);
        for (int i = 1; i < FILES.length; i++) {
            finishTrack();
            // HashSet.add returns false on a repeat, so each of the three completions must reach a
            // track not yet played.
            assertTrue(played.add(shuffled.getCurrentIndex()));
        }
        finishTrack();
        // After all four tracks have played, the next completion returns to index 0, where the
        // cycle began.
        assertEquals(0, shuffled.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unknownSourceReportsAnErrorAndStops() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "x");
        // The missing path was given no media info in setUp, so playing it fails.
        Playlist playlist = expander.expand(new String[] { "/music/missing.mp3" }, new String[] { "Missing" },
                new String[1], new String[] { "file" }).build();
        playTrack(playlist, 0);
        assertTrue(service.isStopped());
        assertEquals("ERROR", events.get(events.size() - 1));
        // No foreground notification was posted for a track that never played.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /** A PLAY for a playlist the service lacks (a download done on another screen) loads it first. */
    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        Playlist saved = playlist(Playlist.PlaylistShuffleMode.SEQUENTIAL, Playlist.PlaylistRepeatMode.OFF);
        Intent loadIntent = new Intent(APP + "Audio517272.PlaylistManager.action.LOAD")
                .setClassName(app, APP + "Audio517272_PlaylistManager");
        Intent play = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(APP + "extra.TRACK_INDEX", 2);
        // The playlist id, manager prefix and load intent let the service fetch a playlist it does
        // not hold.
        play.putExtra(APP + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", APP + "Audio517272.PlaylistManager.");
        play.putExtra(APP + "extra.TITLE", "Three");
        // IdGenerator.nextId supplies the request code for the load PendingIntent.
        play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, ++startId);

        // The service first sends the load intent instead of playing, showing the TITLE extra and
        // staying stopped.
        assertEquals(loadIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Three", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // The playlist manager hands the loaded playlist over and broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(saved);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(APP + "Audio517272.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Idling delivers the broadcast, and the pending PLAY then starts track 2 of the loaded
        // playlist.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(saved, service.getPlaylist());
        assertEquals(FILES[2], service.getCurrentItem().uri);
    }
}
