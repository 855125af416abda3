/*
 * Runs a track-list screen with a player control bar. Taps on rows, control buttons and
 * context-menu entries become intents to a bound AudioService, and a bound AudioCacheService
 * handles downloads and cache state. The playlist is either built at once from resource arrays in
 * onCreate or comes from Audio517319_PlaylistManager, which loads, expands and saves a JSON file
 * and answers with local broadcasts; PlaylistManagerReceiver adopts the result and passes it on to
 * the audio service. Playback changes come back as local broadcasts to AudioServiceReceiver, which
 * touches the controls only while the service plays this screen's playlist. Services are bound and
 * receivers registered in onStart and released in onStop, and between those calls the playlist,
 * audioService and the bound flags are the state every handler shares.
 */
package com.mivorio.dev842139.app956582;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio517319 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; its only use here is isParentReachable, which asks
     * it about the "material" key.
     */
    private static NavigationChecker themeChecker = new NavigationChecker();

    /**
     * Set by onToolbarSwatchReady when a swatch color arrives, and painted as the background of
     * the music control bar.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is absent. The receivers
     * compare it with the no_track string to decide whether a title may be cleared, and it is
     * saved and restored as "StatusText".
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop, so no cache reconciliation pass keeps running once the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These view references are looked up lazily with findViewById by the setters that use them.
     * onStop nulls trackTitleView and seekBar, so after a restart they are found again in the
     * current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    // for tracking missing permissions
    private int pendingPermissionType = -1;
    /**
     * -1 in both fields means nothing is pending. The type is 1, 2 or 3 (ringtone, notification,
     * alarm), the same numbers used as context-menu group ids and as permission request codes, and
     * the track is a playlist index.
     */
    private int pendingPermissionTrack = -1;

    // for tracking broadcasts & service binding
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null exactly while registered: onStart creates and registers a receiver only when this
     * is null, and onStop unregisters it and nulls it, so at most one registration exists at a
     * time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; every use in this
     * class is guarded by a null check or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;
    // reused so that a new message replaces the one being shown
    private Toast toast = null;

    // colors of the active and inactive player controls
    private int activeIconColor = 0xdfffffff;
    /**
     * Both colors start equal. applyToolbarColors recomputes them, and the shuffle and repeat
     * indicators pick between them to show whether a mode is on.
     */
    private int inactiveIconColor = 0xdfffffff;

    /**
     * True between onServiceConnected and unbind or disconnect. playTrackAt uses it to choose
     * between binding and simply refreshing the controls.
     */
    private boolean serviceBound = false;
    // guards against multiple binds
    private boolean serviceBinding = false;
    /**
     * Obtained once in onCreate; every receiver in this class is registered and unregistered
     * through it, so only broadcasts sent within this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags start true and are not changed anywhere in this class; the context menu and the
     * share action read them to decide which entries to add.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinkTimer tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;

    // Broadcast receiver for the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the bound service plays this activity's playlist,
            // so playback from another screen never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is absent or names no PlaybackState constant,
                // so a STATE_CHANGED sender has to include a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Playing:
                        // updateControls re-reads duration and position and schedules
                        // progressUpdater; hideTimeIndicator stops the paused blinking and leaves
                        // the time label visible.
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // While paused, the current-time label blinks until playback resumes,
                            // stops or the activity stops.
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before it is
                        // reset to 0.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeIndicator();
                        // The title is cleared only when it shows real text; a title that already
                        // reads no_track is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title is taken straight from the service,
                            // because no position or duration is known yet.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can show the new
                // playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0. The seek bar and the current-time
                    // label always show the same value.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app956582.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked when the title already shows real text. For
                // example, with status "Song A" and state Stopped, the new text is replaced by "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
                // An error without a message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Broadcast receiver for the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Service connection for the AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder is cast to ServiceBinder, so the service must return one from onBind. Every
        // later use of audioService is null-checked, so a null from serviceReference.get() leaves the
        // controls in their stopped state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first with whatever the service holds; the playlist
            // hand-over below may then change what they show.
            updateControls();
            // On reconnecting to a service that is paused on this list, the time label resumes
            // blinking.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's list.
                // startIndex and auto-play are reset so that it starts fresh.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this list, the activity and the adapter
                    // switch to the service's instance, so changes such as the current index are
                    // seen by both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the launch intent plays once here and the request is then
                // consumed; autoPlayTrack goes back to -1 so a later connection does not replay
                // it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after the hand-over because getShuffleMode and
            // getRepeatMode can fall back on the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; audioService itself is left as it is.
            serviceBound = false;
        }
    };

    // Service connection for the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Points the cache service at the fixed shared cache file name and then asks it to
            // merge this screen's own cache file.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.requestMerge("Audio517319_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache loader task is dropped together with the connection.
            cacheLoader = null;
        }
    };

    /**
     * Builds an empty playlist with the fixed id, the current modes and this class name as owner,
     * and stores it in the manager's static slot. The manager is then started with the resource
     * array ids for files, titles, descriptions and types, the JSON file name and a save-after
     * flag. The result comes back as a PLAYLIST_EXPANDED broadcast, which PlaylistManagerReceiver
     * reads from the same slot.
     */
    private void expandPlaylist() {
        final String PLAYLIST_EXPAND_INTENT = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.action.EXPAND";
        final String PLAYLIST_FILENAME = "Audio517319_playlist.json";
        Intent getPlaylistIntent = new Intent(PLAYLIST_EXPAND_INTENT, null, getApplicationContext(), Audio517319_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // onCreate's direct build uses the same id, so both ways of building the playlist give
        // lists with one identity.
        playlistBuilder.id = "Audio517319/playlist_7";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist embeddedPlaylist = playlistBuilder.build();
        // The slot is filled before startService, so the manager's expand request finds this
        // playlist there.
        Audio517319_PlaylistManager.setCurrentPlaylist(embeddedPlaylist);
        // Add data necessary to expand track list
        getPlaylistIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517319_track_files);
        getPlaylistIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517319_track_titles);
        getPlaylistIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517319_track_descriptions);
        getPlaylistIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517319_track_types);
        getPlaylistIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        getPlaylistIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(getPlaylistIntent);

        // Starts the refresh progress indicator, or defers it until the menu exists;
        // hideRefreshButton stops it when PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshButton();
    }

    /**
     * The first call creates the adapter, with this activity as click and context-menu listener;
     * later calls only give it the current playlist. It then restores the saved scroll position
     * and resolves any pending auto-play request, but only once the service is bound. Without a
     * service, onServiceConnected handles the request instead.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    (AudioListAdapter.ItemClickListener)this,
                    (AudioListAdapter.ItemContextMenuListener)this,
                    playlist, R.layout.audio_list_row_audio517319);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on another list.
                // If it is playing anything, or is paused on this list, it is left alone. For
                // example, paused on this list with autoPlayTrack 3 means no restart, and the
                // request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when it did not start playback, so it can never
                // fire later by surprise.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without a pending request there is nothing more to do, and autoPlayPending
                    // stays false.
                    return;
                }
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives in
     * saved instance state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks up the seek bar again on each call and returns early when the control layout is
     * absent. Without a service playing this list, everything is reset to a stopped look.
     * Otherwise the bar's maximum and progress come from the service's duration and position, once
     * the service is prepared, and the play and pause buttons follow the service state.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // This branch covers both an unbound service and a service that is busy with another list;
        // either way the controls show no track.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTimeIndicator();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when nothing is shown yet or it reads
                // no_track, so an error message or a newer broadcast text is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeStr;
                // A position of -1 counts as unknown and is shown as 0:00; the duration below gets
                // the same handling.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setTimeCurrent(timeStr);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeStr = TimeFormatter.format(duration);
                } else {
                    timeStr = "0:00";
                }
                setTimeTotal(timeStr);
                // See if we are currently playing
                if (audioService.isPlaying()) {
                    // The first progress tick is scheduled one second later; progressUpdater then
                    // reschedules itself for as long as the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. Only user drags seek, and only on this list;
            // while the service plays another list, a drag just moves the label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Show play or pause depending on the player state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service once a second: it copies the position to the seek bar and the time label,
     * and posts itself again only while the service is still playing. Once playback stops the
     * chain ends, until updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                String timeStr;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeStr = "0:00";
                }
                setTimeCurrent(timeStr);
                // and repeat
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Shows exactly one of the play and pause buttons. A "playing" request is turned into false
     * when the service plays another list, so the play button shows and this screen can start its
     * own list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // check if we're playing the current playlist
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The one gate used across the class: a bound service, a loaded list, and isSamePlaylist
     * agreeing that the service's list is this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws for any other
     * value; the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameId);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or any other state makes setRingtone
     * refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share or now-playing text from an item. The title comes first, with any of
     * artist, album and year that are present added in parentheses, separated by commas; for
     * example title "Song", empty artist, album "Live", year "1999" gives "Song (Live, 1999)".
     * Remote items get their URI appended after a space. An item without a title falls back to its
     * URI alone. The result is always passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackTitle += trackYear;
                        }
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before API 23 (Marshmallow) the write-settings permission is granted at install time, so the
     * check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records what to do, then either acts at once when the storage permission is already held, or
     * requests it. The request code is the type number, so onRequestPermissionsResult can map the
     * answer back. When the system advises a rationale, a confirm dialog comes first, and
     * declining or cancelling it clears the pending fields.
     */
    private void requestStoragePermissionAndSet(final int permissionRequest, int audioItemIndex) {
        pendingPermissionType = permissionRequest;
        pendingPermissionTrack = audioItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field that was set to
                                // permissionRequest on entry to this method.
                                ActivityCompat.requestPermissions(Audio517319.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            // Permission already held: 1, 2 and 3 map to the ringtone, notification and alarm
            // types. Any other number sets nothing, and the pending fields are cleared either way.
            switch (permissionRequest) {
                case 1:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings by opening the system screen for this package
     * with request code 50. onActivityResult then checks the permission again and continues to the
     * storage step with the saved type and track.
     */
    private void requestSettingsPermissionAndSet(final int permissionRequest, int audioItemIndex) {
        pendingPermissionType = permissionRequest;
        pendingPermissionTrack = audioItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev842139.app956582"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * the dialog without a button reaches onCancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Each tick shows the current-time label if it was hidden and hides it if it was shown, so the
     * label blinks while paused. The timer is started on Paused and stopped by hideTimeIndicator
     * and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the view up lazily and silently skips the update when the control layout has no
     * total-time view.
     */
    private void setTimeTotal(String newValue) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(newValue);
        }
    }

    /**
     * Besides setting the text, the first call caches timeCurrentView, which the blink runnable
     * and hideTimeIndicator rely on.
     */
    private void setTimeCurrent(final String newValue) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newValue);
        }
    }

    /**
     * Does nothing until setTimeCurrent has looked the view up. Otherwise it stops the blinking
     * and leaves the label visible, whichever phase the blink was in.
     */
    private void hideTimeIndicator() {
        if (blinkTimer == null || timeCurrentView == null) {
            return;
        }
        blinkTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing, which is how setShuffleMode and setRepeatMode stay
        // silent when called from the options menu with null.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable; every other mode
     * also resets the drawable to the plain shuffle icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS shows the plain repeat icon tinted as
     * active, and OFF or any other mode shows the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int selectedColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(selectedColor);
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Marks the index as current, fetches the row's item through the adapter, and only with an
     * item and a service hands the whole list to the service. It then starts the play action for
     * that index. A first play while unbound also binds, so the controls update on connection;
     * when bound, they are refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next title update looks the view up again in the current layout.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent, and serviceBinding is set first so
                // onStart does not bind a second time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and, for the ringtone type only, the device has telephony.
     * Each failure shows its own toast and stops. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLive()) {
                String errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtoneIntent);
    }

    /**
     * State of the track-info dialog, kept in fields so onSaveInstanceState and onCreate can carry
     * it across a restart.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", and on restore it
     * also counts as info being shown, which changes the playlist load age in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. Cancelling the progress dialog and onDestroy both cancel it;
     * showTrackInfo and the static helpers clear it when the fetch ends.
     */
    TrackInfoTask metadataTask;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState for the
     * fields and the scroll position.
     */
    private View trackInfoView;
    /**
     * Declared volatile, so a value written on any thread is seen by the next isNewHtml call; it
     * is saved and restored as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new, so a live item's info is fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise the name is
     * resolved inside the service's cache folder and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFolder(), path).exists();
    }

    /**
     * Clears the fetch state at once, then posts to the main-thread handler. There it removes
     * progress dialog 3, builds the title and the stream status lines, blanks artist, album and
     * year so their rows are hidden, and shows info dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastStuff = "";
                // An info object counts as empty only when it is the exact reference returned by
                // ShoutcastInfo.empty(); any other object gets the status lines.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    final String END_OF_LINE = System.getProperty("line.separator");
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title.
                        trackInfoTitle = item.title + END_OF_LINE + END_OF_LINE + shoutcastInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // show shoutcast stuff
                    shoutcastStuff = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcastStuff += END_OF_LINE;
                    shoutcastStuff += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                    shoutcastStuff += END_OF_LINE;
                    shoutcastStuff += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                    shoutcastStuff += END_OF_LINE;
                    shoutcastStuff += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                    shoutcastStuff += END_OF_LINE;
                    shoutcastStuff += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastStuff;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // remember whether we were showing dialog when activity stopped or not
                showingTrackInfo = true;
                Audio517319.this.showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Called by the track-info helpers Audio517319InfoCallback and InfoFallback once the fetch is
     * over: the pending task is cleared, as showTrackInfo does.
     */
    static void clearTrackInfoTask(Audio517319 activity) {
        activity.metadataTask = null;
    }

    /**
     * Called by the InfoCallback and InfoFallback once the fields are filled: the dialog opens
     * scrolled to the top, as in showTrackInfo.
     */
    static void scrollMainTextViewToTop(Audio517319 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Called by the InfoCallback and InfoFallback before dialog 2 is shown: no item waits for its
     * info any more, as in showTrackInfo, so a restart does not fetch again.
     */
    static void clearPendingItem(Audio517319 activity) {
        activity.pendingItem = null;
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file, while list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        final String PREFS_NAME = "com.mivorio.dev842139.app956582.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadRepeatPref returns null only when getPrefs gives null, and
     * otherwise returns the stored name or OFF, so the playlist and service branches only run in
     * that null case.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the indicator and persists
     * the name under "REPEAT_MODE". commit writes synchronously, so the next getRepeatMode already
     * reads the new mode. The toast only shows when a message is given.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Shuffles the activity's list when SHUFFLE is chosen, and then gives the service's list the
     * same mode. The service list is shuffled again only when hasSameOrder reports that its order
     * differs from the freshly shuffled activity list, so one list is not shuffled twice. The mode
     * is then persisted under "PLAYLIST_MODE" and the indicator redrawn.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String displayMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
                    if (!isSamePlaylist) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Enum.valueOf throws if the stored text names no PlaylistRepeatMode constant, so only names
     * written by setRepeatMode should be stored under this key.
     */
    private Playlist.PlaylistRepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistRepeatMode mode = null;
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
            mode = Playlist.PlaylistRepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistShuffleMode mode = null;
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, for example when no row is fully visible,
     * is stored as 0. The playlist's playback state name and current index go into the same file
     * under their own keys.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no telephony. If the service is unavailable, the
     * device is treated as having telephony, so the ringtone entry is still offered.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * -1 until onCreate resolves it through AppLabels; the share fallback text uses it for the app
     * name.
     */
    int appLabelId = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The answer depends entirely on themeChecker for this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517319_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Display rotation at creation time, or -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent's "AutoPlayTrack" extra, read only on a fresh
     * start. -1 means none, and refreshList or onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from
     * onPrepareDialog and showTrackInfo run there.
     */
    private final Handler handler = new Handler();

    private MenuItem refreshMenuItem;

    /**
     * The refresh menu item's expanded action view acts as the progress indicator. Without a menu
     * yet, the request is stored and replayed when the menu is created.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a menu created later does not start the progress
     * indicator.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Whether the refresh menu item is kept; onCreate sets it for expandable playlists and it is
     * saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a list that needs expansion through the
     * playlist manager; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio517319_activity_title);

        // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep their own layout id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons send their clicks to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager; saveListPosition and restoreListPosition
        // use that same manager for the scroll position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelResId(this);
        }

        // whether track info was shown or being fetched before the restart
        boolean hadInfo;
        if (savedInstanceState != null) {
            hadInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as shown info, so the playlist load below uses
            // max age 0 just as for an open dialog.
            if (pendingItem != null) {
                hadInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation or other restore does not replay
        // the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from the saved file and arrives
        // later by broadcast. A plain list is built here from the resource arrays and shown at
        // once.
        if (!Audio517319_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517319_track_types, R.array.Audio517319_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); it is replaced by 0 when the
                // track-info dialog was open or being fetched.
                long maxAgeMillis = (86400000L);
                if (showingTrackInfo || hadInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The direct build uses the same id, owner and saved modes as expandPlaylist, so
                // either path yields the same playlist identity.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio517319/playlist_7";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Audio517319_track_files,
                        R.array.Audio517319_track_titles,
                        R.array.Audio517319_track_descriptions,
                        R.array.Audio517319_track_types);
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no new request is sent. The result will arrive by
            // broadcast once onStart registers the receiver; on a fresh start only the flags are
            // computed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio517319_track_types, R.array.Audio517319_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio517319_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        int defaultColor = -1;
        // -1 asks applyToolbarColors to take the control color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(defaultColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is reloaded into the same content layout once the base class reports a delayed
        // load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position whenever the activity leaves the foreground, not
        // only when it stops.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. A manager status of EXPANDED triggers a
        // new expansion, SAVED loads the file with a 24-hour max age, and any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus playlistStatus = Audio517319_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = (86400000L);
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The first bind uses the START action and player type 0; playTrackAt later binds with
            // the play intent if this bind is no longer active.
            Intent intent = new Intent("com.mivorio.dev842139.app956582.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the offline cache service: cacheConnection hands it the cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All playback broadcasts share one filter with the default category; the receiver's
            // branches decide which actions change the screen.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app956582.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The filter covers loaded, not loaded, saved, expanded and error broadcasts for this
            // screen's playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so the first pass usually shows the stopped look;
        // onServiceConnected refreshes again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved before the services are unbound, and not while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio517319_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // serviceBinding is cleared with the bound flag, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the blink and
        // refresh indicators are stopped.
        trackTitleView = null;
        seekBar = null;
        blinkTimer.stop();
        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its result does not reach a destroyed activity;
        // audioService is dropped too.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int menuId = R.menu.audio_list_options_menu;
        inflater.inflate(menuId, menu);

        // configure "share" menu item
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            // The share item is always shown as an action with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only for lists that need it, and a deferred progress request is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Builds the share text. A prepared service gives its now-playing text plus the
                // URI for remote items. Without one, the playlist's current item is formatted by
                // getNowPlayingText. If neither gives any text, it says the app name is listening.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; otherwise the selection
                // goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the refreshed list can return to it;
                // expandPlaylist then starts the manager and the progress indicator.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id for the playlist position, which onContextItemSelected decodes. The
     * info entry appears only when the position gives an item, and the ringtone entry only on
     * devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Not a valid track
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Groups 11-19: the download and playback entries, each only where its handler acts.
        AudioListAdapter.addTrackActions(menu, position, item, playlist, audioService, audioCacheService);
    }

    /**
     * The item id is the playlist position chosen when the menu was built, and the group id picks
     * the action. Groups 1 to 3 first need write-settings permission and then storage permission.
     * Handled groups return true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupID = item.getGroupId();
        switch (groupID) {
            // ringtone
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    } else {
                        requestSettingsPermissionAndSet(1, index);
                    }
                }
                break;
            // notification sound
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    } else {
                        requestSettingsPermissionAndSet(2, index);
                    }
                }
                break;
            // alarm sound
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    } else {
                        requestSettingsPermissionAndSet(3, index);
                    }
                }
                break;
            // share
            case 4:
                if (shareMenuEnabled) {
                    // The share text comes from getNowPlayingText for this position, with the
                    // app-name fallback; no intent is started when the item or the playlist is
                    // absent.
                    intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String nowPlayingText = getNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // download and play when ready
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // The play PendingIntent carries the track index, playlist id, manager
                        // preferences name, title, and a second PendingIntent that loads the
                        // playlist file. This gives the audio service what it needs to play the
                        // download when it finishes. The cache service receives it directly, or
                        // through a DOWNLOAD intent when unbound.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String itemTitle = selectedItem.title;
                        Intent playTrackIntent = new Intent("com.mivorio.dev842139.app956582.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_ID", playlist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX", Audio517319_PlaylistManager.getPrefsName());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev842139.app956582.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audio517319_PlaylistManager.createLoadIntent(this, "Audio517319_playlist.json");
                        // PendingIntents with equal intents and equal request codes share one
                        // token, and extras play no part in that equality. Request codes from
                        // IdGenerator.nextId therefore keep one track's extras apart from
                        // another's, as long as nextId gives distinct codes.
                        playTrackIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // download
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only downloadable, non-live items are downloaded; when the cache service is
                    // unbound, a DOWNLOAD intent with autoplay off is sent instead.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            // remove from the download queue
            case 13:
                // Cancelling a queued download needs the bound cache service; when it is unbound,
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // start / play
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // pause
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track, so a menu for another row cannot stop unrelated
                    // playback.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // stop
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // rewind to the start
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needToUpdateList = false;
                    // The current track is rewound in the player and its saved cache progress is
                    // reset. For any other row only the saved progress is reset, and the list is
                    // redrawn in both cases.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        needToUpdateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        needToUpdateList = true;
                    }
                    if (needToUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // delete cached file
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            // track info
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The item is remembered before showDialog(3), because onPrepareDialog for
                        // the progress dialog starts the fetch from pendingItem.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The radio entries are checked from the current modes each time the menu opens, so they
        // match changes made through the indicator buttons.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistShuffleMode mode = getShuffleMode();
                int shuffleItem = (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(shuffleItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                int repeatItem;
                switch (mode) {
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The info dialog's view is kept in trackInfoView; OK and cancel both clear
                // showingTrackInfo, so a restart does not show the dialog again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Audio517319.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio517319.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, but only
                // when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields on each showing. Each section, whether
        // artist, album, year, stream status or description, shows its heading, divider and text
        // only when its field is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = null;
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View label;
                TextView text;
                View labelLine;

                label = trackInfoView.findViewById(R.id.artist_heading);
                labelLine = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restoring the scroll offset is posted so it runs after the dialog has
                        // laid out its text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses how to fetch info for the pending item. Live streams are queried with
            // ItemPicker when isNewHtml accepts their URI, and otherwise show empty stream info.
            // Assets are read through AssetMetadataTask, and everything else through
            // MetadataFetchTask. Without an item, an error toast is posted.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        ItemPicker shoutcastInfoTask = new ItemPicker(new Audio517319ItemCallback(this, trackItem));
                        metadataTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = trackItem;
                    DialogCallback trackInfoListener = new Audio517319InfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
                        metadataTask = assetMetadataTask;
                        try {
                            String uri = trackItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the URI with "/"; for
                            // example folder "audio" and URI "a.mp3" give "audio/a.mp3", and an
                            // empty or null folder leaves the URI alone.
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio517319InfoFallback(this, trackItem));
                            }
                        }
                    } else {
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackInfoListener);
                        metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // There is no item to fetch, so the progress dialog is dismissed with the error toast.
                if (handler != null) {
                    handler.post(new Audio517319ErrorToast(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone, notification and alarm types set in
        // requestStoragePermissionAndSet. An empty result array, as with an interrupted request,
        // sets nothing, and the pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If the permission is now granted and a request is
        // still pending, the flow moves on to the storage permission step; otherwise the request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the whole list to the service and starts at the list's
                        // current index, or at 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.next:
                    // While the service plays this list, next and previous go to the service.
                    // Otherwise only the local current index moves, and the list is redrawn to
                    // show it.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                    // toast naming the new state.
                    Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                    // for each step.
                    Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Created in onCreate; the receivers, dialogs and list helpers all reach the adapter through
     * recyclerView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Puts the current list into the manager's static slot and asks the manager to write it to the
     * JSON file; the resulting PLAYLIST_SAVED broadcast changes nothing on screen.
     */
    private void savePlaylist() {
        final String PLAYLIST_SAVE_INTENT = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.action.SAVE";
        final String PLAYLIST_FILENAME = "Audio517319_playlist.json";

        Intent saveIntent = new Intent(PLAYLIST_SAVE_INTENT, null, this, Audio517319_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio517319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the JSON file, passing maxAgeMillis with the request. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final String PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.action.LOAD";
        final String PLAYLIST_FILENAME = "Audio517319_playlist.json";
        Intent loadIntent = new Intent(PLAYLIST_LOAD_INTENT, null, this, Audio517319_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Keeps the service's playlist in step with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Match state is reset before the comparisons below so that earlier calls leave no
                // effect on contentEquals, isSamePlaylist or matches.
                Playlist.checkConsistency();
                // Both callers set the playlist field to newPlaylist before calling, so this
                // compares the service's list with the new one. When they differ and are not the
                // same playlist, the service keeps its own list and nothing is changed.
                if (!servicePlaylist.contentEquals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's current index no longer matches the item it is playing,
                    // that item is searched in the new list, first as an item and then by URI. A
                    // result of -1 leaves the new list's current index unchanged.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !servicePlaylist.getItem(newIndex).matches(audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = newPlaylist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Restore playback state in case the user changes the list
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, or held the same list. startIndex is reset
            // because a new list starts with no failed attempts.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The list shown on screen; the adapter holds it, and after onServiceConnected it may be the
     * very object the service holds.
     */
    private Playlist playlist;
    private ActiveTask cacheLoader;

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the player is doing. The activity field has to be set before execute. When records
     * change, onPostExecute redraws the list, unless the task has been cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio517319 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingTrack = item.matches(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached whose file is gone, or whose storage
                                // is unavailable, is marked not downloaded. A record in DOWNLOADED
                                // state that is not yet flagged is flagged when its file exists,
                                // and set back to READY otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are started only when downloads are allowed, and
                                // only for downloadable, non-live items.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentList || !playingTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The playing track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when the
                            // player is in any other state.
                            if (playingCurrentList && playingTrack) {
                                // Make sure cache state is playing/paused
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; play states are left as
                    // they are.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color was found; the control bar then keeps its background, while the
        // text color is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Sets the active color from the argument, or from the toolbar theme's text color when the
     * argument is -1, and derives the inactive color from the theme. Play, pause, previous, next
     * and the time and title texts use the active color. The shuffle and repeat indicators start
     * inactive until their update methods run. With -1 and no toolbar theme, the previous active
     * color is kept.
     */
    private void applyToolbarColors(int suggestedToolbarControlColor) {
        // -1 means take the control color from the toolbar theme
        if (suggestedToolbarControlColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeIconColor = suggestedToolbarControlColor;
        }
        this.inactiveIconColor = activeIconColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.activeIconColor);
        }
        int activeColor = this.activeIconColor;

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        prevButton = findViewById(R.id.next);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        prevButton = findViewById(R.id.indicator_shuffle);
        if (prevButton != null) {
            prevButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        prevButton = findViewById(R.id.indicator_repeat);
        if (prevButton != null) {
            prevButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Broadcast receiver for the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver for the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restartPlayback = true;
            if ("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check uses the list from before the replacement. For example, a service
                // holding the old list, or no list, keeps restartPlayback true; a service holding
                // another screen's list sets it false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restartPlayback = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio517319_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Shuffle and repeat icons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save in case playlist was expanded
                    savePlaylist();

                    // restartPlayback can only still be true when audioService is non-null, per
                    // the check at the top of this branch.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; the
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restartPlayback = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio517319_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Shuffle and repeat icons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager's slot held no list, so the indicator
                // never stays on after an expansion.
                hideRefreshButton();
            } else if (!"com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status text that names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen, by hiding the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
