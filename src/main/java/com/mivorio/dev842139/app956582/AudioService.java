/*
 * Screens bind through onBind, which records the player type, then call setPlaylist and the
 * getters directly, while actions arrive as start intents through onStartCommand. Every state
 * change goes through setState, which mirrors the state into the playlist, broadcasts it with the
 * player type and refreshes the notification. startCurrentTrack is the only place a MediaPlayer is
 * built: it prepares asynchronously, onPrepared starts playback, completion advances the playlist,
 * and errors release the player. A PLAY for a playlist the service does not hold saves its id and
 * index, fires the load intent, and picks up in a local receiver once a manager reports the load
 * through the static loadedPlaylist. Stopping releases the player and stops the service itself.
 */
package com.mivorio.dev842139.app956582;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Background playback of a screen's playlist with a MediaPlayer. Screens bind to it (START) to
 * hand over their playlist and read its state, and start it with the actions below; it answers
 * with local broadcasts. While a track plays or is paused a notification offers play or pause,
 * stop and next.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between opening a track and onPrepared; isPrepared counts only
     * Playing and Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The notification buttons send PLAY, PAUSE, STOP and NEXT back to this service as start
     * intents.
     */
    public static final String ACTION_START = "com.mivorio.dev842139.app956582.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev842139.app956582.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev842139.app956582.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev842139.app956582.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev842139.app956582.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.mivorio.dev842139.app956582.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app956582.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev842139.app956582.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app956582.extra.PLAYLIST_ID";
    /**
     * The playlist receiver listens for this prefix followed by "broadcast.PLAYLIST_LOADED".
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.mivorio.dev842139.app956582.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.mivorio.dev842139.app956582.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev842139.app956582.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers inside this app get
     * them.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.broadcast.ERROR";

    /** The cache index every screen hands the cache service: downloaded tracks are found there. */
    static final String CACHE_INDEX_FILE = "audio_cache.dat";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The playlist of the last fresh load. */
    static volatile Playlist loadedPlaylist = null;
    /** The playlist as it was before its last expansion; the expanded one replaces it. */
    static volatile Playlist expandedPlaylist = null;

    /** Called by a playlist manager when a saved playlist was read while fresh. */
    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it expanded, as it was before expansion. */
    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }

    /** The track a PLAY naming none starts when the playlist has no current track. */
    public int startIndex = 0;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only for a remote track opened from its uri because no cached copy exists.
     */
    private boolean streaming;
    /**
     * Kept from the last bind or start intent that carried it, and sent with every state
     * broadcast.
     */
    private int playerType;

    /** A PLAY for a playlist the service does not hold waits for that playlist's load. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY named no track.
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; low importance posts the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /** Returns a binder that gives clients direct access to this service. */
    @Override
    public IBinder onBind(final Intent intent) {
        // An intent without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or one without an action does nothing.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // previous and advance return false when there is nowhere to move, and then the
                // current playback is left as it is.
                if (playlist != null && playlist.previous()) {
                    startCurrentTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startCurrentTrack();
                }
            }
        }
        // If the system kills the service it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first so a late load cannot start a track in a service being
        // destroyed; then the player is released and the notification removed.
        unregisterPlaylistReceiver();
        releasePlayer();
        notificationManager.cancel(R.id.audio_playback_notification);
        super.onDestroy();
    }

    /**
     * PLAY with TRACK_INDEX plays that track of the playlist (a paused current track resumes).
     * Without it a paused track resumes, otherwise the current track or startIndex plays. A
     * PLAYLIST_ID the service does not hold first has the playlist loaded by PLAYLIST_LOAD_INTENT.
     */
    private void play(final Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: holding playlist "a", a PLAY for "b" takes the load path; a PLAY with no id
        // always uses the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // Without both the service can neither trigger the load nor recognise its broadcast.
            if (loadIntent == null || prefix == null) {
                broadcastError(getString(R.string.audio_service_playlist_not_loaded));
                return;
            }
            // The pending state and the receiver are set up before send, so a load that reports at
            // once is not missed.
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title is shown as the now-playing text while the load is pending.
                setNowPlayingText(title);
            }
            registerPlaylistReceiver(prefix);
            try {
                loadIntent.send();
            } catch (final PendingIntent.CanceledException ex) {
                // The receiver stays registered, but with autoPlay false it ignores any load.
                autoPlay = false;
                broadcastError(getString(R.string.audio_service_playlist_not_loaded));
            }
            return;
        }

        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_service_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Example: paused at index 2, a PLAY with index 2 whose item still matches currentItem
        // resumes; index -1 resumes too; index 5, or index 2 holding a different item, restarts
        // from the start of that track.
        if (state == PlaybackState.Paused
                && (index == -1 || (index == playlist.getCurrentIndex() && playlist.getItem(index).matches(currentItem)))) {
            resume();
            return;
        }
        if (index == -1) {
            index = trackToStart(playlist);
        }
        // This also catches a startIndex outside the playlist.
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_service_no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrentTrack();
    }

    /** The track a PLAY naming none starts: the playlist's current track, else startIndex. */
    private int trackToStart(final Playlist playlist) {
        return playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
    }

    /** Opens the playlist's current track: an asset, a downloaded copy, a file or a stream. */
    private void startCurrentTrack() {
        // Callers make sure the playlist is set and has a valid current index before calling this.
        final AudioItem item = playlist.getCurrentItem();
        // The old player is released first, so only one player and one set of listeners is ever
        // active.
        releasePlayer();
        currentItem = item;
        // A track without a title shows its uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player holds a partial wake lock while playing, so the CPU keeps running with the
        // screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or
                // empty folder opens "a.mp3".
                final String path = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in the finally block, whether or not setDataSource succeeded.
                    afd.close();
                }
                streaming = false;
            } else {
                // For a remote track a downloaded copy is preferred over the network; a
                // non-remote, non-asset uri is opened directly.
                final String cachedPath = item.isRemote() ? getCachedPath(item.uri) : null;
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                    streaming = false;
                } else {
                    mediaPlayer.setDataSource(item.uri);
                    streaming = item.isRemote();
                }
            }
        } catch (final IOException | RuntimeException ex) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_service_unable_to_play, nowPlayingText));
            return;
        }

        // Sent only after the data source is set, with the index the playlist now points to.
        final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);

        // Preparing is broadcast before prepareAsync so listeners see it before onPrepared moves
        // to Playing.
        setState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    /** The downloaded copy of a remote track in the offline cache, or null when it has none. */
    static String getCachedPath(final String uri) {
        // Returns a path only when the cache lists the uri as downloaded and the file actually
        // exists; an empty path or a missing file gives null, and playback then streams the uri.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_INDEX_FILE);
        if (cache != null && cache.isDownloaded(uri)) {
            final String path = cache.getPath(uri);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        player.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track moves on by the playlist's repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(final MediaPlayer player) {
        // When advance reports no next track, stop also ends the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_unable_to_play, nowPlayingText));
        return true;
    }

    private void pause() {
        // Ignored unless Playing, for example while a track is still preparing.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Reached only from play in the Paused state, where a prepared player exists.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // The state is copied into the playlist so screens reading the playlist see it.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(final String text) {
        // Null becomes the empty string.
        nowPlayingText = text != null ? text : "";
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows while a track plays (in the foreground) or is paused; it stays as it
     * is while the next track prepares and goes when playback stops.
     */
    private void updateNotification() {
        // Preparing matches neither branch, so the notification stays as it was.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                    .setContentTitle(nowPlayingText)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (state == PlaybackState.Playing) {
                builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_pause), actionIntent(ACTION_PAUSE));
            } else {
                builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_play), actionIntent(ACTION_PLAY));
            }
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop), actionIntent(ACTION_STOP));
            builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next), actionIntent(ACTION_NEXT));
            final Notification notification = builder.build();
            if (state == PlaybackState.Playing) {
                // Running in the foreground while playing keeps the service alive; when paused it
                // leaves the foreground but keeps the notification and posts the paused version.
                startForeground(R.id.audio_playback_notification, notification);
            } else {
                stopForeground(false);
                notificationManager.notify(R.id.audio_playback_notification, notification);
            }
        } else if (state == PlaybackState.Stopped) {
            // The cancel also removes a notification that was posted with notify while paused.
            stopForeground(true);
            notificationManager.cancel(R.id.audio_playback_notification);
        }
    }

    private PendingIntent actionIntent(final String action) {
        final Intent intent = new Intent(action, null, this, AudioService.class);
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // A fresh request code each time means no earlier PendingIntent is matched and reused.
        return PendingIntent.getService(this, IdGenerator.nextId(), intent, flags);
    }

    /** Waits for the playlist manager named by its prefix to load the pending playlist. */
    private void registerPlaylistReceiver(final String prefix) {
        unregisterPlaylistReceiver();
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Read once into a local, so the checks and the use see the same playlist.
                final Playlist loaded = loadedPlaylist;
                // Loads of other ids are ignored, as are loads after autoPlay was cleared by
                // setAutoPlay(false) or a failed send.
                if (autoPlay && loaded != null && pendingPlaylistId.equals(loaded.id)) {
                    unregisterPlaylistReceiver();
                    autoPlay = false;
                    playlist = loaded;
                    // Example: with no track named and the loaded current index 4 valid, track 4
                    // plays; otherwise startIndex does.
                    if (pendingTrackIndex == -1) {
                        pendingTrackIndex = trackToStart(loaded);
                    }
                    // An invalid index plays nothing and sends no error.
                    if (loaded.isValidIndex(pendingTrackIndex)) {
                        loaded.setCurrentIndex(pendingTrackIndex);
                        startCurrentTrack();
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    private void unregisterPlaylistReceiver() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screen's playlist becomes the one the actions play. */
    public void setPlaylist(final Playlist playlist) {
        // Playback is neither stopped nor restarted; later actions and state changes use the new
        // playlist.
        this.playlist = playlist;
    }

    /** False drops a PLAY that still waits for its playlist to load. */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track opened last, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** A track is loaded (playing or paused), so its position and duration are known. */
    public boolean isPrepared() {
        // The null check covers a state left Paused while no player exists.
        return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track plays from the network rather than from an asset, a file or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Milliseconds into the track; -1 when no track is loaded. */
    public int getPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds; -1 when no track is loaded. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(final int millis) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not the one the player settles on.
            mediaPlayer.seekTo(millis);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.PlaylistRepeatMode mode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }
}
