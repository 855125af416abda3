/*
 * Runs one screen that lists a fixed set of audio tracks and controls a bound playback service and
 * a bound download-cache service from that list. onStart binds both services and registers three
 * local broadcast receivers. onStop saves the list, unbinds the services and unregisters the
 * receivers, so the service fields are only live between those two calls. The playlist is either
 * built directly from string-array resources in onCreate or loaded and expanded by
 * Audio517314_PlaylistManager, whose replies arrive as broadcasts and replace the playlist field
 * before it is handed to the service. Row context menus start three flows: track-info fetches
 * through managed dialogs 3 and 2, ringtone setting through a chain of permission requests, and
 * cache downloads.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so every button and row event ends in a method of this class.
 */
public class Audio517314 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether up navigation may lead
     * to the parent screen.
     */
    private static MivorioActivity.NavigationChecker navigationChecker =
            new MivorioActivity.NavigationChecker();
    /**
     * Last real toolbar background from onToolbarSwatchReady, also painted onto the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Set in onServiceConnected and set back to null only in onDestroy, so after onStop unbinds it
     * can still hold the old service; code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connection callback until onStop or a disconnect; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its activity field must be assigned before it runs.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can find its
     * child views; null until dialog 2 is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across rotation and reset to 0 whenever new
     * content is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; a null or empty one hides its heading, divider and text view in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog can
     * start the fetch, and cleared when the result or an error is shown. It is saved under
     * GettingTrackInfo so a fetch still pending at rotation is known after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI checked in isNotLastBadHtml: a live item with this URI gets empty stream info
     * instead of a new fetch. Marked volatile, so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether the
     * list is loaded and saved through the manager or built in place.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and the list are ready; onServiceConnected or
     * refreshList consumes it.
     */
    private boolean autoExpandPending;
    private boolean resumed;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null while the menu is not built or the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
     * progress view later.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It can be replaced by the service's own instance or by a list
     * the manager loaded, so code must not keep an older reference to it.
     */
    private Playlist playlist;
    private ActiveTask cacheConnectionTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it from AppLabels, and share texts use that label
     * when there is no track text.
     */
    int defaultTitleResId = -1;
    /**
     * Request code of a ringtone request waiting on a permission (1 ringtone, 2 notification, 3
     * alarm, as mapped in requestRingtonePermission), or -1 when none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position passed as itemId, not a RingtoneManager type; -1 when no request
     * is waiting.
     */
    private int pendingRingtoneType = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls and for indicators that are on; applyToolbarColors replaces it with
     * the given text color or the toolbar theme's text color.
     */
    private int normalColor = -1 & 0xdfffffff;
    /**
     * Dimmer tint for the shuffle and repeat indicators when they are off. It is derived from
     * normalColor when a toolbar theme exists and otherwise equals it.
     */
    private int accentColor = -1 & 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding prevents a second
     * bindService call before that callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so its posts run on the main thread; it moves track info
     * results from worker callbacks onto the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once when both the
     * service and the list are ready, then reset to -1 so a reconnect does not play it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text put into the title view. It is kept for rotation and compared with the no_track
     * string to decide whether a new title may replace it.
     */
    private String statusText;
    // Connection to the audio service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService in onStart or playTrack. It publishes the
        // service and the bound flag before calling updateSeekBar, so that call already sees both.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            Audio517314.this.audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio517314.this.serviceBound = true;

            Audio517314.this.updateSeekBar();

            // If the service is paused on this list, the elapsed time starts blinking, as the
            // Paused broadcast would have started it.
            if (Audio517314.this.audioService != null) {
                if (Audio517314.this.isPlayingThisPlaylist()
                        && Audio517314.this.audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (Audio517314.this.blinker != null) {
                        Audio517314.this.blinker.start();
                    }
                }
            }

            if (Audio517314.this.playlist != null && Audio517314.this.audioService != null) {
                Playlist playlist = Audio517314.this.audioService.getPlaylist();
                // A service with no list, or an empty one, gets this list with start index 0 and
                // autoplay turned off.
                if (playlist == null || playlist.size() == 0) {
                    Audio517314.this.audioService.setPlaylist(Audio517314.this.playlist);
                    Audio517314.this.audioService.startIndex = 0;
                    Audio517314.this.audioService.setAutoPlay(false);
                } else {

                    // Use the service's copy of the list.
                    if (Audio517314.this.playlist.isSamePlaylist(playlist)) {
                        // Using the service's instance means index and playback-state changes made
                        // by the service appear directly in this activity's list and adapter.
                        Audio517314.this.playlist = playlist;
                        Audio517314.this.audioService.startIndex = 0;
                        Audio517314.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) Audio517314.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A requested track takes priority over the plain start of track 0; both requests
                // are cleared after one use.
                if (Audio517314.this.autoPlayTrack >= 0) {
                    Audio517314.this.playTrack(Audio517314.this.autoPlayTrack);
                    Audio517314.this.autoPlayTrack = -1;
                    Audio517314.this.autoExpandPending = false;
                } else if (Audio517314.this.autoExpandPending) {
                    Audio517314.this.playTrack(0);
                    Audio517314.this.autoExpandPending = false;
                }
            }

            // The indicators are repainted here because the mode getters can now fall back to the
            // service's modes when no preferences object is returned.
            Audio517314.this.updateShuffleIndicator(Audio517314.this.getShuffleMode());
            Audio517314.this.updateRepeatIndicator(Audio517314.this.getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value.
            Audio517314.this.serviceBound = false;
        }
    };

    // Connection to the cache service.
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName
                                                             className,
                                                     IBinder service) {
                    // Records the cache service, then gives it two file names: one as its current
                    // file and one named for this screen to merge.
                    Audio517314.this.audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    Audio517314.this.cacheBound = true;
                    Audio517314.this.audioCacheService.setCurrentFilename("audio_cache.dat");
                    Audio517314.this.audioCacheService.requestMerge(
                            "Audio517314_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Clearing the flag lets the next onStart bind again.
                    Audio517314.this.cacheBound = false;
                    Audio517314.this.cacheConnectionTask = null;
                }
            };

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a row that is no longer in the adapter, so negative
        // positions are dropped before playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Menu item ids carry the row position and group ids carry the action;
        // onContextItemSelected decodes both. No entries are added when there is no list or the
        // position is outside it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);

            // Group 6 opens track info and is offered only when the row has an item.
            contextMenu.add(6, position, 0,
                    com.mivorio.dev842139.app956582.R.string
                            .audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(com.mivorio.dev842139.app956582.R.string
                    .audio_context_menu_title);
        }

        // Group 1 is offered only on devices with a phone type, matching the check setRingtone
        // makes for ringtones.
        if (showRingtoneOption && hasTelephony()) {
            contextMenu.add(1, position, 0,
                    com.mivorio.dev842139.app956582.R.string
                            .audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            contextMenu
                    .add(2, position, 0,
                            com.mivorio.dev842139.app956582.R.string
                                    .audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            contextMenu.add(3, position, 0,
                    com.mivorio.dev842139.app956582.R.string
                            .audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            contextMenu.add(4, position, 0,
                    com.mivorio.dev842139.app956582.R.string
                            .audio_context_menu_share);
        }
        // Groups 11-19: the download and playback entries, each only where its handler acts.
        AudioListAdapter.addTrackActions(contextMenu, position, audioItem, playlist, audioService, audioCacheService);
    }

    /**
     * Builds the listening_to text for one item. It starts with the title, then adds the non-empty
     * artist, album and year inside parentheses, separated by commas, then the URI for remote
     * items. For title Song, artist Band, no album and year 1999, the inner text is "Song (Band,
     * 1999)". Without a title only the URI is used, and a null item gives an empty inner text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length()>0;
                boolean hasAlbum = album != null && album.length()>0;
                boolean hasYear = year != null && year.length()>0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // The URI is added only in the branch with a title; an untitled item already shows
                // its URI.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The assembled text is placed into the listening_to format string, so the result carries
        // that string's wording even when the inner text is empty.
        return getString(com.mivorio.dev842139.app956582.R.string.listening_to,
                nowPlayingText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                com.mivorio.dev842139.app956582.R.string
                        .Audio517314_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Off the main thread, brings the cache service's record for each playlist track in line with
     * the files on disk and with what the playback service is doing. It returns whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio517314 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing happens unless both a list and a bound cache service exist.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache =
                        CacheSettings.isCacheEnabled();
                boolean mobileQueueing =
                        CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When another list is playing, each row is compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentTrack = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled for every row, so onStop's cancel(true) ends it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrackEquals = item.matches(currentTrack);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(key);
                                // A record marked cached stays cached only while caching is
                                // enabled and its file exists in the cache folder; otherwise it is
                                // marked as not downloaded.
                                if (cacheItem.cached) {
                                    boolean cacheValid = autoCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheValid) {
                                        activity.audioCacheService.setDownloaded
                                                (key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state becomes cached if its file
                                    // exists, or goes back to READY if not; either way it counts
                                    // as a change.
                                    boolean cacheValid = autoCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheValid) {
                                        activity.audioCacheService.setDownloaded(key
                                                , true);
                                    } else {
                                        activity.audioCacheService.setStatus(key
                                                , CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued track is handed to the downloader only when downloading
                                // is enabled, and only if the item is downloadable and not live.
                                if (mobileQueueing &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive()) {
                                        activity.audioCacheService
                                                .download(item.uri);
                                    }
                                } else if ((cacheState ==
                                        CacheItem.CacheState.PLAYING || cacheState
                                        == CacheItem.CacheState
                                        .STREAMING) && (
                                        !isPlayingThisPlaylist
                                                ||
                                                !currentTrackEquals)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track in this list is set to STOPPED.
                                    activity.audioCacheService
                                            .setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record unchanged.
                            if (isPlayingThisPlaylist && currentTrackEquals) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(key,
                                                        CacheItem.CacheState
                                                                .STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(key,
                                                        CacheItem.CacheState
                                                                .PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean cacheValid = autoCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheValid) {
                                        activity.audioCacheService.setDownloaded
                                                (key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = autoCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheValid) {
                                        activity.audioCacheService.setDownloaded(key
                                                , true);
                                    } else {
                                        activity.audioCacheService.setStatus(key
                                                , CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity
                        .audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread; a cancelled task or an unchanged result leaves the list as
            // it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                // Each tick flips currentTimeView between visible and invisible, so the time
                // blinks while paused until hideTimeBlink or onStop stops the timer. Ticks do
                // nothing until the time view has been found.
                @Override
                public final void run() {
                    if (Audio517314.this.currentTimeView != null) {
                        if (Audio517314.this.blinkVisible) {
                            Audio517314.this.currentTimeView.setVisibility
                                    (View.VISIBLE);
                        } else {
                            Audio517314.this.currentTimeView.setVisibility
                                    (View.INVISIBLE);
                        }

                        Audio517314.this.blinkVisible =
                                !Audio517314.this.blinkVisible;
                    }
                }
            });
    /**
     * Re-posts itself on the seek bar every 1000 ms while the service reports playing, moving the
     * bar and the elapsed-time label. It stops as soon as playback stops, the seek bar is dropped
     * or the service is null. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                com.mivorio.dev842139.app956582.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Second step of setting a sound, reached once the system write-settings permission is held.
     * It stores the request so a later callback can finish it, then checks WRITE_EXTERNAL_STORAGE.
     * If that is missing it shows a rationale or asks directly, then returns, and
     * onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once and
     * the pending state is cleared.
     */
    private void requestRingtonePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;

        int readPermissionGranted =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermissionGranted != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier denial; the dialog's OK button
            // then asks again with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, request the permission again.
                String message = getString(com.mivorio.dev842139.app956582
                        .R.string
                        .file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // showConfirmDialog gives this one listener to both buttons, so
                                // the which value tells them apart; any answer other than OK drops
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has
                                        // been
                                        // shown
                                        ActivityCompat.requestPermissions(
                                                Audio517314.this,
                                                new String[]
                                                        {
                                                                Manifest
                                                                        .permission
                                                                        .WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);

                // The result arrives in onRequestPermissionsResult.
            }

            return;
        }

        // Request codes 1, 2 and 3 come from context menu groups 1, 2 and 3; any other code only
        // clears the pending state.
        switch (requestCode) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Gives the localized name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resStringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resStringId = com.mivorio.dev842139.app956582.R.string
                        .ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resStringId = com.mivorio.dev842139.app956582.R.string
                        .notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resStringId = com.mivorio.dev842139.app956582.R
                        .string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(
                        String.valueOf(type)));
        }

        return getString(resStringId);
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON list, passing
     * maxAgeMillis as the maximum-age extra. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
                new Intent("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.action.LOAD",
                        null, this, Audio517314_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME",
                "Audio517314_playlist.json");
        loadIntent.putExtra
                ("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Entry point for fetch results, which may come from worker threads. It clears the task and
     * pending item at once, then posts the dialog work to the main thread. There the progress
     * dialog 3 is removed, the texts for dialog 2 are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo status) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    String info;
                    // With stream status, the current song goes under the item title after a blank
                    // line. The info text then lists online state, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (status != null && status != ShoutcastInfo.empty()) {
                        String systemEOL = System
                                .getProperty("line.separator");

                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + systemEOL +
                                    systemEOL + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online.
                        String stateString = getString(status.status != 0 ?
                                com.mivorio.dev842139.app956582
                                        .R.string.metadata_status_online :
                                com.mivorio.dev842139.app956582
                                        .R.string.metadata_status_offline);

                        info = stateString + systemEOL +
                                getString(com.mivorio.dev842139.app956582.R
                                                .string.metadata_current_listeners,
                                        status.currentListeners, status.uniqueListeners)
                                + systemEOL + getString(com.mivorio.dev842139
                                .app956582.R
                                .string.metadata_peak_listeners,
                                status.peakListeners)
                                + systemEOL + getString(com.mivorio.dev842139
                                .app956582.R
                                .string.metadata_max_listeners,
                                status.maxListeners)
                                + systemEOL + getString(com.mivorio.dev842139
                                .app956582.R
                                .string.metadata_bitrate,
                                status.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }

                    trackInfoShoutcast = info;
                    // Artist, album and year are cleared so dialog 2 hides those rows for this
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBadHtml(String streamUri) {
        // True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URI passes.
        return streamUri != null && !streamUri.equals(lastBadHtml);
    }

    /** The stream status callback (Audio517314ItemCallback) shows what it got through showTrackInfo. */
    static void onShoutcastInfoLoaded(Audio517314 activity, AudioItem item, ShoutcastInfo status) {
        activity.showTrackInfo(item, status);
    }

    /**
     * The track-info callbacks (Audio517314InfoCallback, Audio517314InfoFallback) end the fetch
     * in three steps, as showTrackInfo does: the task is done, the item is no longer pending, and
     * the new content opens scrolled to the top.
     */
    static void clearTrackInfoTask(Audio517314 activity) {
        activity.trackInfoTask = null;
    }

    static void clearPendingItem(Audio517314 activity) {
        activity.pendingTrackItem = null;
    }

    static void scrollMainTextViewToTop(Audio517314 activity) {
        activity.trackInfoScrollY = 0;
    }

    private boolean cachedFileExists(String path) {
        // Returns false when no cache service is bound or the name is null or empty; otherwise it
        // checks for the file under the service's cache folder.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFolder(), path).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);

                // Inflated without a parent and kept in trackInfoView, because the dialog,
                // onPrepareDialog and onSaveInstanceState all work on this one view.
                trackInfoView =
                        layoutInflater.inflate(com.mivorio.dev842139
                                .app956582.R.layout.audio_track_info, null);

                DialogInterface.OnClickListener positiveListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // Both the OK button and cancelling clear showingTrackInfo, so
                                // onPrepareDialog and onSaveInstanceState stop treating the dialog
                                // as open.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        };
                dialog =
                        new AlertDialog.Builder(this).setCancelable(true).setView
                                (trackInfoView).setPositiveButton(android.R.string.ok, positiveListener).setOnCancelListener
                                (cancelListener).create();
                break;

            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(com.mivorio.dev842139
                                .app956582.R
                                .string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task with interruption, forgets
                // the pending item and removes the dialog, but only when a task exists.
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year,
                // stream info and description each show their heading, divider and text only when
                // their string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev842139.app956582.R.id.title_text);
                    if (titleView != null) {
                        String trackTitle = trackInfoTitle;
                        // An untitled track shows the track_has_no_title string.
                        if (trackTitle == null || trackTitle.length() == 0) {
                            trackTitle =
                                    getString(com.mivorio.dev842139.app956582.R
                                            .string.track_has_no_title);
                        }
                        titleView.setText(trackTitle);
                    }

                    View artistTitle =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .artist_line);
                    TextView artistView =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R
                                    .id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length()>0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            String infoLabel = trackInfoArtist;
                            artistView.setText(infoLabel);

                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .album_heading);
                    View albumLine =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .album_line);
                    TextView albumView =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R
                                    .id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length()>0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            String albumLabel = trackInfoAlbum;
                            albumView.setText(albumLabel);

                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .year_heading);
                    View yearLine =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .year_line);
                    TextView yearView =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R
                                    .id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length()>0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            String yearLabel = trackInfoYear;
                            yearView.setText(yearLabel);

                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .shoutcast_line);
                    TextView shoutcastView =
                            trackInfoView.findViewById(com.mivorio.dev842139
                                    .app956582.R
                                    .id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length()>0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            String infoLabel = trackInfoShoutcast;
                            shoutcastView.setText(infoLabel);

                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(com.mivorio.dev842139.app956582.R.id
                                    .description_line);
                    TextView descriptionView =
                            trackInfoView.findViewById(com.mivorio.dev842139
                                    .app956582.R
                                    .id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length()>0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(com
                                            .mivorio.dev842139.app956582.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;


            case 3:
                // Dialog 3 starts a fetch for pendingTrackItem each time it is prepared; results
                // reach showTrackInfo through the callback classes.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // A live stream gets its server status from ItemPicker, unless its URI equals
                    // lastBadHtml, in which case empty status is shown at once.
                    if (trackItem.type.isLive()) {
                        if (isNotLastBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            ItemPicker.Callback itemPickerCallback = new
                                    Audio517314ItemCallback(this, trackItem);
                            ItemPicker itemPicker = new ItemPicker(itemPickerCallback);
                            trackInfoTask = itemPicker;
                            itemPicker.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        DialogCallback
                                metadataFetchReporter = new
                                Audio517314InfoCallback(this, trackItem);

                        // A bundled asset is opened through an AssetFileDescriptor, with the
                        // playlist folder put in front when there is one: folder music and URI
                        // a.mp3 open the asset music/a.mp3. Other items are fetched by URI.
                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask
                                    (metadataFetchReporter);
                            trackInfoTask = assetMetadataTask;

                            try {
                                String itemUrl = trackItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    itemUrl = audioFolder + "/" + itemUrl;
                                }
                                assetMetadataTask.execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(itemUrl)});
                            } catch (IOException ioException) {
                                // A failure to open the asset clears the fetch state and posts the
                                // fallback callback to the main thread instead of starting a task.
                                ioException.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio517314InfoFallback(this, trackItem));
                                }
                            }
                        } else {
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask
                                    (metadataFetchReporter);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next loop pass, with the error toast, instead of staying up
                    // with no task behind it.
                    if (uiHandler != null) {
                        // The error toast callback is posted rather than run here, so it runs
                        // after this prepare step has finished.
                        uiHandler.post(new Audio517314ErrorToast(this));
                    }
                }

                break;
        }
    }

    private void applyToolbarColors(int toolbarTextColor) {
        // Chooses the tints for the music controls. A text color of -1 means it is read from the
        // toolbar theme; any other value is used as given. The accent is the theme's inactive
        // version of that color, or the same color when there is no theme. Shuffle and repeat
        // start with the accent tint, and updateShuffleIndicator and updateRepeatIndicator later
        // repaint them for their mode.
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId
                    (this, com.mivorio.dev842139.app956582.R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, theme));
                normalColor = toolbarTextColor;
            }
        } else {
            normalColor = toolbarTextColor;
        }

        accentColor = normalColor;
        int theme = ThemeUtils.getAttrResourceId
                (this, com.mivorio.dev842139.app956582.R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.createThemedContext(this, theme);
            accentColor = ThemeUtils.getInactiveColor(context, normalColor);
        }

        ImageView imageView = findViewById(com.mivorio.dev842139.app956582.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.mivorio.dev842139.app956582.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(com.mivorio.dev842139.app956582.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = findViewById(com.mivorio.dev842139.app956582.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = findViewById(com.mivorio.dev842139.app956582.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.mivorio.dev842139.app956582.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                findViewById(com.mivorio.dev842139.app956582.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.mivorio.dev842139.app956582.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(com.mivorio.dev842139.app956582.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int textColor) {
        // A background of -1 means no color was found, so the controls bar keeps its color. The
        // text color is passed on, where -1 again means the theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(com
                    .mivorio.dev842139.app956582.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation counts as reachable when the shared checker accepts this activity with the
        // key material.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls are inflated and wired first, then saved track info
        // state is restored, then the playlist is built or requested, and toolbar colors are
        // applied last, once every control view exists.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(com.mivorio.dev842139.app956582
                .R.string.Audio517314_activity_title);

        ImageButton imageButton;
        ViewStub stub = findViewById(com.mivorio.dev842139.app956582.R.id
                .music_controls);
        if (stub != null) {
            // The stub is inflated with the music_controls layout; NO_ID as the inflated id lets
            // the inflated root keep its own id.
            stub.setLayoutResource(com.mivorio.dev842139.app956582
                    .R.layout
                    .music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button fields are looked up only while still null, so views found earlier are reused.
        if (playButton == null) {
            playButton = findViewById
                    (com.mivorio.dev842139.app956582.R.id.play);
        }
        imageButton = playButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById
                    (com.mivorio.dev842139.app956582.R.id.pause);
        }
        imageButton = pauseButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                findViewById(com.mivorio.dev842139.app956582.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                findViewById(com.mivorio.dev842139.app956582.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                findViewById(com.mivorio.dev842139.app956582.R.id
                        .indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                findViewById(com.mivorio.dev842139.app956582.R.id
                        .indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView =
                findViewById(com.mivorio.dev842139.app956582.R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; any value other than -1 is kept.
        if (defaultTitleResId == -1) {
            defaultTitleResId = AppLabels.getLabelResId(this);
        }

        boolean hadTrackInfo = false;
        // Restores the track info dialog state, the status text and the refresh flags written by
        // onSaveInstanceState, so the keys must match there. A pending fetch item sets
        // hadTrackInfo.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hadTrackInfo = true;
            }

            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown again at once.
                setTrackTitle(statusText);
            }

            this.refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not autoplay the track
        // a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoExpandPending = false;

        // When the manager is idle, an expandable list is loaded through it, and any other list is
        // built here from four string arrays and shown at once. The maximum age is 0 while track
        // info was showing or being fetched, otherwise 86,400,000 ms, which is 24 hours.
        if (!Audio517314_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, com.mivorio.dev842139.app956582.R.array.Audio517314_track_types,
                            com.mivorio.dev842139.app956582
                                    .R.array.Audio517314_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean canUseCache =
                        !this.showingTrackInfo && !hadTrackInfo;
                if (!canUseCache) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                Playlist.PlaylistExpander playlistExpander = new
                        Playlist.PlaylistExpander(this);
                // Uses the same id, origin, modes and owner class that expandPlaylist sets on its
                // expander.
                playlistExpander.id = "Audio517314/playlist_5";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                        com.mivorio.dev842139.app956582.R.array.Audio517314_track_files,
                        com.mivorio.dev842139.app956582.R.array.Audio517314_track_titles,
                        com.mivorio.dev842139.app956582.R.array.Audio517314_track_descriptions,
                        com.mivorio.dev842139.app956582.R.array.Audio517314_track_types);
                trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();

                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags; a restored
            // activity keeps its saved values, and a running expansion shows refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev842139.app956582
                                .R.array.Audio517314_track_types,
                        com.mivorio.dev842139.app956582
                                .R.array.Audio517314_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio517314_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys adjust audio stream 3.
        setVolumeControlStream(3);

        LinearLayout adLayout = findViewById(com.mivorio.dev842139.app956582.R.id
                .contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the current display rotation.
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(com.mivorio.dev842139.app956582
                .R.menu.audio_list_options_menu, menu);

        // With the share action enabled, the share item is always shown in the toolbar with the
        // share icon; otherwise the item is removed.
        if (showShareAction) {
            MenuItem shareItem =
                    menu.findItem(com.mivorio.dev842139.app956582.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.mivorio.dev842139.app956582
                        .R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.mivorio.dev842139.app956582.R.id.share);
        }

        // The refresh entry exists only when needRefreshAction is set; a refresh that started
        // before the menu existed starts its progress view now.
        if (this.needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(com.mivorio.dev842139.app956582.R.id
                            .refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev842139.app956582.R.id.refresh);
        }

        // Calls the base class's three-argument overload with the menu that is already inflated.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entry that matches the current shuffle
        // mode, and below it the one for the repeat mode.
        MenuItem shuffleMenu =
                menu.findItem(com.mivorio.dev842139.app956582.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int resId;
                if (getShuffleMode() ==
                        Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    resId = com.mivorio.dev842139.app956582
                            .R.id.shuffle_mode_off;
                } else {
                    resId = com.mivorio.dev842139.app956582
                            .R.id.shuffle_mode_on;
                }
                shuffleMenu = shuffleSubMenu.findItem(resId);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu =
                menu.findItem(com.mivorio.dev842139.app956582.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int resId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = com.mivorio.dev842139.app956582
                                .R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = com.mivorio.dev842139.app956582
                                .R.id.repeat_mode_all;
                        break;
                    default:
                        resId = com.mivorio.dev842139.app956582.R.id
                                .repeat_mode_off;
                }

                repeatMenu = repeatSubMenu.findItem(resId);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case com.mivorio.dev842139.app956582.R.id.goto_current_track:
                // Replies only with the no_current_track message.
                Toast.makeText(this, com.mivorio.dev842139.app956582
                        .R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.mivorio.dev842139.app956582.R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode
                            .OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev842139.app956582.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode
                            .ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev842139.app956582.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode
                            .ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev842139.app956582.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode
                        .SEQUENTIAL, null);
                break;
            case com.mivorio.dev842139.app956582.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode
                        .SHUFFLE, null);
                break;

            case com.mivorio.dev842139.app956582.R.id.stop:
                // Sends the service its own stop action; the item counts as handled either way.
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case com.mivorio.dev842139.app956582.R.id.share:
                // Share text comes from the service's now-playing text when the service is
                // prepared, else from this list's current item, else from the app label. A remote
                // current item gets its URI appended, so text Song and URI u give the listening_to
                // text followed by a space and u.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(com
                                    .mivorio.dev842139.app956582.R.string
                                    .no_track))) {
                        nowPlayingText = getString(com.mivorio.dev842139.app956582.R.string
                                .listening_to, trackName);
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev842139.app956582
                                    .R.string.listening_to,
                            AppLabels
                                    .getLabel(Audio517314.this,
                                            defaultTitleResId));
                }

                Intent shareIntent = new Intent
                        (android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            case com.mivorio.dev842139.app956582.R.id.refresh:
                // The scroll position is saved first, because the expanded list replaces the
                // adapter's contents.
                saveScrollState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String
            toastMessage) {
        // Sets the mode on this list and on the service's list, shuffling each one as needed. Then
        // it repaints the indicator, stores the mode name under PLAYLIST_MODE and shows the
        // optional toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode ==
                    Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is shuffled only when it does not already have this list's order, so
        // two lists in the same order are not reshuffled apart.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist
                    .PlaylistShuffleMode.SHUFFLE && (playlist == null ||
                    !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // loadShufflePref turns this string back with valueOf, so only enum names may be
                // stored here.
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode
                                       mode, String toastMessage) {
        // Unlike shuffle, the service is told first through its own setter. The mode name goes
        // under REPEAT_MODE for loadRepeatPref.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        // Sequential shows the plain shuffle icon in the dim accent tint; shuffle keeps the
        // current icon and uses the full tint.
        ImageButton shuffleIndicator =
                findViewById(com.mivorio.dev842139.app956582.R.id
                        .indicator_shuffle);
        if (shuffleIndicator != null) {
            Drawable drawable;
            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(com.mivorio.dev842139
                            .app956582.R
                            .drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(accentColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(com.mivorio.dev842139
                            .app956582.R
                            .drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(accentColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
        // Off uses the repeat icon dimmed; one track uses the repeat-one icon and all tracks the
        // repeat icon, both in the full tint.
        ImageView repeatIndicator =
                findViewById(com.mivorio.dev842139.app956582.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable drawable;
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(com.mivorio.dev842139
                            .app956582.R
                            .drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(com.mivorio.dev842139
                            .app956582.R
                            .drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(normalColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(com.mivorio.dev842139
                            .app956582.R
                            .drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            com.mivorio.dev842139.app956582.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(com.mivorio.dev842139
                            .app956582.R
                            .drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener
                                           listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, while back or an outside tap goes to cancelListener.
        AlertDialog.Builder builder = new
                AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when this list is the service's list; then the pause button shows,
        // otherwise the play button. Buttons are looked up again while their fields are null.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById
                    (com.mivorio.dev842139.app956582.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById
                    (com.mivorio.dev842139.app956582.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the base class tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev842139.app956582.R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        // Routes the control buttons by view id. Play, pause, stop, prev and next go to the
        // service as intents using the service's own action strings; shuffle and repeat change
        // modes here.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == com.mivorio.dev842139.app956582.R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and asks for the list's current index,
                    // or 0 when there is no list, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", currentIndex);

                    playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.mivorio.dev842139.app956582.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == com.mivorio.dev842139.app956582.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == com.mivorio.dev842139.app956582.R.id.prev) {
                // While the service plays this list it moves to the previous track itself;
                // otherwise only the local index moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev842139.app956582.R.string.
                            error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev842139.app956582.R.id.next) {
                // Next follows the same rule as prev, using a manual advance on the local list.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev842139.app956582.R.string.
                            error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev842139
                    .app956582.R.id
                    .indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, with a toast naming
                // the new state.
                if (getShuffleMode() ==
                        Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode
                            (Playlist.PlaylistShuffleMode
                                            .SHUFFLE,
                                    getString(com.mivorio.dev842139
                                            .app956582.R.string
                                            .audio_shuffle_is_on));
                } else {
                    setShuffleMode
                            (Playlist.PlaylistShuffleMode
                                            .SEQUENTIAL,
                                    getString(com.mivorio.dev842139
                                            .app956582.R.string
                                            .audio_shuffle_is_off));
                }
            } else if (viewId == com.mivorio.dev842139
                    .app956582.R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.
                                        PlaylistRepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev842139
                                        .app956582.R.string
                                        .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.
                                        PlaylistRepeatMode.ALL_TRACKS,
                                getString(com.
                                        mivorio.dev842139.app956582.R.string
                                        .repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.
                                        PlaylistRepeatMode.OFF,
                                getString(com.mivorio.dev842139
                                        .app956582.R.string
                                        .repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The dialog's scroll offset is written only
        // while the dialog shows; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev842139.app956582
                    .R
                    .id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                this.refreshInProgress);

        outState.putBoolean("NeedRefreshAction",
                this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position so restoreScrollPosition can return to it.
        saveScrollState();

        resumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playbackMode = PodcastPreferences
                .getPlayerType(this);

        // serviceBinding stops a second bind while the first is still connecting. The bind uses
        // the START action with player type 0 and creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent
                    ("com.mivorio.dev842139.app956582.audio.action.START",
                            null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind to the offline cache service: cacheServiceConnection hands it the cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so each one is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Refreshes the controls from what is known now. Before the service connects this shows
        // the no-track state, until onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is saving or expanding it. Then the sync task is
     * cancelled, the service unbound and the receivers removed. titleView and seekBar are dropped
     * and looked up again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved through the manager on every stop unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio517314_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting serviceBinding together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver
                    (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver
                    (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver
                    (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // The blinker is stopped so no tick touches the time view while the activity is stopped.
        blinker.stop();

        // Collapses the refresh view and clears refreshInProgress, so the next menu does not start
        // progress that is no longer running.
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when no title view is found, so it survives rotation
        // and other code can compare it with no_track.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(com.mivorio.dev842139.app956582.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.mivorio.dev842139.app956582.R.id
                    .time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.mivorio.dev842139.app956582.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // When the user comes back to this screen, an expandable list is re-synced with the
        // manager: EXPANDED status starts a new expansion, and SAVED starts a load with the
        // 24-hour maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio517314_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void expandPlaylist() {
        // Gives the manager an expander with this screen's playlist id and current modes, then
        // starts EXPAND with the four resource arrays and the JSON file name. The manager is asked
        // to save after expanding, and its PLAYLIST_EXPANDED or ERROR reply stops the progress
        // view.
        Intent expandIntent =
                new Intent("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio517314_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio517314/playlist_5";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio517314_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev842139.app956582.R.array.Audio517314_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev842139.app956582.R.array.Audio517314_track_titles);
        expandIntent.putExtra
                ("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        com.mivorio.dev842139.app956582.R.array.Audio517314_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev842139.app956582.R.array.Audio517314_track_types);
        expandIntent.putExtra
                ("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME",
                        "Audio517314_playlist.json");
        expandIntent.putExtra
                ("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Starts progress at once, or marks it for onCreateOptionsMenu when the menu is not built
        // yet.
        startRefreshProgress();
    }

    private void startRefreshProgress() {
        // With the menu built, the refresh item's action view is expanded; otherwise the request
        // is remembered in refreshInProgress.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void savePlaylist() {
        // The list is handed over through the manager's static setter before SAVE starts, and the
        // manager's PLAYLIST_SAVED reply changes nothing here.
        Intent saveIntent =
                new Intent("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.action.SAVE",
                        null, this, Audio517314_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME",
                "Audio517314_playlist.json");

        Audio517314_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private SharedPreferences getAudioPreferences() {
        // Mode preferences live in a private file shared by name, separate from the activity's own
        // getPreferences file that holds scroll state.
        return getSharedPreferences("com.mivorio.dev842139.app956582." +
                        "AudioActivity", Context.MODE_PRIVATE
        );
    }

    private void refreshList() {
        // Creates the adapter on first use and afterwards swaps its list, then restores the saved
        // scroll. Once the list and service exist, a pending autoplay runs only when the service
        // is stopped, or paused on a different list, and the requests are cleared either way.
        // Example: service paused on this list, autoPlayTrack 3, so nothing plays and the value
        // becomes -1.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist,
                    com.mivorio.dev842139.app956582.R.layout.audio_list_row_audio517314));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoExpandPending = false;
            } else if (autoExpandPending) {
                boolean playing =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoExpandPending = false;
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both a service and a list exist and the service's list is the same
        // playlist.
        boolean thisPlaylistIsLoaded = false;
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            thisPlaylistIsLoaded = playlist.isSamePlaylist(audioServicePlaylist);
        }

        return thisPlaylistIsLoaded;
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Acts only with a service and a new list. A service whose different list is not the same
        // playlist is left untouched. Otherwise the service's current track is made current in the
        // new list, taken from the service list's index, or, when that is -1 or holds another
        // item, found in the new list by item and then by URI. Example: index -1 while X plays and
        // X at index 5 of the new list makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist =
                    audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list has the same content as the playlist field, the index
                // step is skipped and only the playback state is copied.
                if (!servicePlaylist.contentEquals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex =
                            servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            !servicePlaylist.getItem(servicePlaylistIndex).matches(
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem =
                                audioService.getCurrentItem();
                        if (audioItem != null) {
                            servicePlaylistIndex =
                                    newPlaylist.indexOf(audioItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex =
                                        newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // Make sure the state of the service is
                // represented correctly.
                newPlaylist.playbackState =
                        audioService.getState();
            }

            // Reached on every path except the early return, so the service then holds the new
            // list with start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(int position) {
        // Sets the local index, then, when the adapter has an item there and a service is known,
        // hands the list to the service and sends play with TRACK_INDEX. It binds if not yet
        // bound, otherwise it refreshes the seek bar. recyclerView must already exist.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private Playlist.PlaylistRepeatMode getRepeatMode() {
        // The stored preference wins; the list's mode, then the service's, then OFF are used only
        // when no preferences object is returned.
        Playlist.PlaylistRepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist
                        .PlaylistRepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistRepeatMode loadRepeatPref() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaylistRepeatMode repeatMode =
                null;
        if (prefs != null) {
            // Reads REPEAT_MODE with OFF as the default; a stored string that is not a mode name
            // makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist
                    .PlaylistRepeatMode
                    .valueOf(prefs.getString
                            ("REPEAT_MODE",
                                    Playlist.PlaylistRepeatMode.OFF
                                            .name()));
        }

        return repeatMode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference first, then the list, the service and finally
        // SEQUENTIAL.
        Playlist.PlaylistShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist
                        .PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.PlaylistShuffleMode loadShufflePref() {
        Playlist.PlaylistShuffleMode shuffleMode =
                null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored string that is not a
            // mode name makes valueOf throw.
            shuffleMode = Playlist
                    .PlaylistShuffleMode
                    .valueOf(prefs.getString
                            ("PLAYLIST_MODE",
                                    Playlist.PlaylistShuffleMode.SEQUENTIAL
                                            .name()));
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Scrolls to the row stored under listIndex in this activity's preferences, or to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, plus the list's playback
            // state name and current index.
            int currentScrollIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (currentScrollIndex == -1) {
                currentScrollIndex =
                        0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentScrollIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now held, the stored request continues to the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu, and the group id is the
        // action. An id of -1 and unknown groups go to the base class; every other group returns
        // true.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group 6 stores the row as the pending item and shows dialog 3, whose prepare step starts
        // the fetch.
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need the system write-settings permission; without it
                    // the settings screen is offered, and onActivityResult resumes the request.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // The row's text comes from getNowPlayingText; a missing item or list shows an
                    // error toast instead of sharing.
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem tappedItem = playlist.getItem(position);
                            if (tappedItem != null) {
                                String nowPlayingText = getNowPlayingText(tappedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(com.mivorio.dev842139
                                                    .app956582.R
                                                    .string.listening_to,
                                            AppLabels
                                                    .getLabel(Audio517314.this,
                                                            defaultTitleResId));
                                }
                                shareIntent = new Intent
                                        (android.content.Intent.
                                                ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra
                                        (android.content.Intent
                                                .EXTRA_TEXT,
                                                nowPlayingText);
                            } else {
                                Toast.makeText
                                        (Audio517314.this,
                                                com.mivorio.dev842139
                                                        .app956582.R
                                                        .string
                                                        .error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText
                                    (Audio517314.this,
                                            com.mivorio.dev842139
                                                    .app956582.R.string
                                                    .error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        // Downloads the row and plays it when done. A PendingIntent for the
                        // service's PLAY action, carrying position, player type, playlist id,
                        // manager prefix, title and a nested load intent, goes to the bound cache
                        // service, or into a DOWNLOAD intent when the cache service is not bound.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLive()) {

                            // Schedule the file to be downloaded and auto-started.
                            int scheduleRequestCode =
                                    IdGenerator.nextId();
                            String titleText = selectedItem.title;
                            Intent playIntent =
                                    new Intent
                                            ("com.mivorio.dev842139.app956582.audio.action.PLAY",
                                                    null, this, AudioService.class);
                            playIntent.putExtra
                                    ("com.mivorio.dev842139.app956582.extra.TRACK_INDEX",
                                            position);
                            playIntent
                                    .putExtra("com.mivorio.dev842139.app956582." +
                                                    "extra.PLAYER_TYPE",
                                            0);
                            if (playlist != null) {
                                playIntent
                                        .putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_ID",
                                                playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio517314_PlaylistManager.getActionPrefix());
                            if (titleText != null && !titleText.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app956582." +
                                        "extra.TITLE", titleText);
                            }

                            // Intent to load the playlist if needed.
                            Intent loadIntent =
                                    Audio517314_PlaylistManager.createLoadIntent(this,
                                            "Audio517314_playlist.json");

                            playIntent
                                    .putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService
                                                    (this,
                                                            IdGenerator
                                                                    .nextId(),
                                                            loadIntent, 0));
                            // Fresh request codes from IdGenerator keep the PendingIntents apart;
                            // with flags 0, a matching intent and code would return the existing
                            // PendingIntent with its old extras.
                            PendingIntent autoplayIntent = PendingIntent
                                    .getService(Audio517314.this,
                                            scheduleRequestCode,
                                            playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .download
                                                    (selectedItem.uri,
                                                            false, true,
                                                            autoplayIntent
                                                    );
                                } else {
                                    Intent cacheIntent =
                                            new Intent
                                                    ("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext
                                                                    (),
                                                            AudioCacheService
                                                                    .class
                                                    );
                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev842139.app956582.extra.FROM_URI",
                                                    selectedItem.uri);
                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev842139.app956582.extra.AUTOPLAY"
                                                    , true);
                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT"
                                                    , autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast
                                        .makeText(
                                                this,
                                                com.mivorio
                                                        .dev842139
                                                        .app956582
                                                        .R
                                                        .string
                                                        .error_unable_to_start_audio_service
                                                , Toast.LENGTH_LONG
                                        )
                                        .show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only, through the bound cache service or, when it is not bound, a
                    // DOWNLOAD intent with autoplay false.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent =
                                        new Intent
                                                ("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext
                                                                (),
                                                        AudioCacheService
                                                                .class
                                                );
                                cacheIntent
                                        .putExtra(
                                                "com.mivorio.dev842139.app956582.extra.FROM_URI",
                                                selectedItem.uri);
                                cacheIntent
                                        .putExtra(
                                                "com.mivorio.dev842139.app956582.extra.AUTOPLAY"
                                                , false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService
                                        .download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null) {
                        AudioCacheService audioCacheService
                                = this.audioCacheService;
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem
                                        .uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both play entries go through playTrack.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when this row is the current track of this list in
                    // the service.
                    if (audioService != null && playlist != null) {
                        boolean playingThisItem = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist
                                .isCurrentIndex(position);
                        if (playingThisItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction
                                            (), null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisItem = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist
                                .isCurrentIndex(position);
                        if (playingThisItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent =
                                    new Intent(audioService.getStopAction
                                            (), null, this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Restart: the current track seeks to 0 and its stored progress is reset; any
                    // other row only has its stored progress reset, and only while the cache
                    // service is bound. The rows redraw when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playingThisItem = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist
                                .isCurrentIndex(position);
                        if (playingThisItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete goes through the bound cache service, or a DELETE intent when it is
                    // not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            AudioCacheService audioCacheService
                                    = this.audioCacheService;
                            if (audioCacheService == null) {
                                Intent cacheIntent =
                                        new Intent
                                                ("com.mivorio.dev842139.app956582.AudioCache.action.DELETE"
                                                , null,
                                                        getApplicationContext
                                                                (),
                                                        AudioCacheService.class
                                                );
                                cacheIntent.putExtra(
                                        "com.mivorio.dev842139.app956582.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteDownload(selectedItem
                                        .uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void updateSeekBar() {
        // Looks the seek bar up on every call. While this list is playing, it enables the bar and
        // installs the drag listener; if the service is prepared, it also sets the maximum,
        // position and both time labels and restarts progressRunnable while playing. Otherwise it
        // disables the bar, zeroes the labels, shows no_track, stops the blink and redraws the
        // rows.
        seekBar = findViewById(com.mivorio.dev842139.app956582.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet, no status text,
                    // or the status is no_track, so an error message stays on screen.
                    if (titleView == null || statusText == null || statusText
                            .equals(getString(com.mivorio.dev842139.app956582.R.string
                                    .no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged
                                    (SeekBar seekBar, int progress, boolean
                                            fromUser) {
                                // Only user drags seek, and only while this list is playing; the
                                // elapsed label follows the thumb either way as long as a service
                                // exists.
                                if (fromUser) {
                                    if (audioService != null) {
                                        boolean playingThisItem = isPlayingThisPlaylist();
                                        if (playingThisItem) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format
                                                (progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev842139.app956582.R.string.no_track));
                hideTimeBlink();

                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void hideTimeBlink() {
        // Stops the blink and leaves the time visible; does nothing until the time view has been
        // found.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        // First step of setting a sound. It stores the request, explains why, and on OK opens the
        // system screen for changing settings for this package with request code 50. Any other
        // answer drops the request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;

        String message = getString(com.mivorio.dev842139.app956582.R.string
                .write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageUri =
                                        Uri
                                                .parse
                                                        ("package:com.mivorio.dev842139.app956582");
                                writeSettingsIntent
                                        .setData(packageUri);
                                startActivityForResult(writeSettingsIntent,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new
                DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        // A device counts as having telephony unless TelephonyManager reports no phone type; a
        // missing manager also counts as having it.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    private void setRingtone(int itemId, int ringtoneType) {
        // Checks, in order, mounted external storage, a list, a valid row and a non-live item;
        // type 1, RingtoneManager.TYPE_RINGTONE, also needs telephony. SetRingtoneService then
        // gets the item, the list folder and the type, and reports back by broadcast. Each failed
        // check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneAudioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    ringtoneAudioItem = playlist.getItem(itemId);
                }
                if (ringtoneAudioItem != null) {
                    if (ringtoneAudioItem.type.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText
                                (this, getString(com.mivorio.dev842139.app956582.R.string
                                        .unable_to_set_live_stream,
                                        typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText
                                    (Audio517314.this, com.mivorio.dev842139
                                            .app956582.
                                            R.string
                                            .unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent
                                            (this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM",
                                    ringtoneAudioItem);
                            intent.putExtra
                                    ("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText
                            (this, com.mivorio.dev842139.app956582.R.string
                                    .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast
                        .makeText(this,
                                com.mivorio.dev842139.app956582.R
                                        .string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast
                    .makeText
                            (this,
                                    getString(com.mivorio.dev842139
                                            .app956582.R.string
                                            .unable_to_set_no_external_storage,
                                            typeName)
                                    , Toast.LENGTH_LONG
                            ).show();
        }
    }

    private void showToast(String message) {
        // Reuses one Toast, so quick mode changes replace its text instead of queueing new toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast
                        .LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases the screen type and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById
                (com.mivorio.dev842139.app956582.R.id
                        .contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match those passed by requestRingtonePermission. The stored row position is
        // used when the first result is a grant. Every code clears the pending request afterwards,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Listens for SetRingtoneService results; both actions are matched but cause no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the service and update the UI state as needed.
         * @param context Context to use.
         * @param intent Intent describing the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates that aren't related to us.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String playerStateString = intent.getStringExtra(
                        "com.mivorio.dev842139.app956582.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; a missing or unknown one makes
                // valueOf throw.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playerStateString);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and 0:00, and stops any
                    // blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(com.mivorio.dev842139
                                    .app956582.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeBlink();

                        // A shown title is blanked when playback stops; a no_track title is kept.
                        if (statusText != null && !statusText
                                .equals(getString(com.mivorio.dev842139
                                        .app956582.R.string
                                        .no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing rebuilds the seek bar state, which also restarts
                        // progressRunnable.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the time blink.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Moves the bar and the elapsed label to the broadcast position, 0 when the extra
                // is missing.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.mivorio.dev842139.app956582.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(seekPosition);

                    String currentTimeString = TimeFormatter
                            .format(seekPosition);
                    setCurrentTime(currentTimeString);
                }
            } else if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped and a title is shown is replaced by an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio
                            .dev842139.app956582.R.string
                            .no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(com.mivorio.dev842139.app956582.R.string
                            .no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev842139.app956582.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
                // An error message replaces the title; without one the broadcast does nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies. A loaded or expanded list replaces the local one,
            // keeps the current modes, is synced to the service and shown. A failed load starts an
            // expansion, and an expansion error stops the progress view.
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is replaced: the service gets the new list if it has
                // none or holds the same playlist as the old one.
                boolean refreshService =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService
                                        .getPlaylist()
                                        .isSamePlaylist(playlist));
                // Modes are read before the swap, so the user's choices carry over to the loaded
                // list.
                final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                final Playlist activityPlaylist =
                        Audio517314_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null) {
                    playlist = activityPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save a local copy of the playlist.
                    savePlaylist();

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    boolean paused = false;
                    // A service paused on this list starts the time blink.
                    if (audioService != null) {
                        paused = isPlayingThisPlaylist() &&
                                audioService.getState() ==
                                        AudioService.PlaybackState.Paused;
                    }
                    if (paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Loading the saved playlist failed, so expand it again.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for a loaded list, decided before the expanded list replaces the
                // old one.
                boolean refreshService =
                        audioService != null && (audioService
                                .getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .isSamePlaylist(playlist));

                final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                final Playlist freshPlaylist =
                        Audio517314_PlaylistManager.getCurrentPlaylist
                                ();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops whether or not the manager returned a list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS must be a PlaylistStatus name when present; only ERROR_EXPANDING changes
                // the UI.
                String playlistStatusString =
                        intent.getStringExtra(
                                "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus
                                    .valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
