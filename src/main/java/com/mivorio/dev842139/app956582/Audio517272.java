/*
 * Runs a music player screen. It gets a track list, plays it through AudioService and tracks
 * downloads through AudioCacheService, and shows playback state on play and pause buttons, a seek
 * bar, time labels and a title. The services and Audio517272_PlaylistManager report back through
 * local broadcasts. The inner receivers handle these; onStart registers them and binds both
 * services, and onStop undoes each step. The shared field playlist feeds the list adapter, and it
 * is handed to the service when the service plays it or holds no list. Shuffle and repeat modes
 * are stored in preferences and read from there first. The context menu adds track info dialogs,
 * setting a track as a system sound behind two permission steps, sharing, and download queue
 * actions.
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

public class Audio517272 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the field
     * playlist, a missing saved list starts an expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed before playlist is replaced, because isSamePlaylist has to
                // compare the service's list with the old list. A service that holds no list at
                // all counts as playing this one, so it is handed the new list below.
                boolean playingCurrentPlaylist =
                        audioService != null &&
                                ( audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before playlist is reassigned. getRepeatMode and
                // getShuffleMode fall back to the current playlist when no preference exists, so
                // reading them first carries the old list's modes over to the new one.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the result as static state. A null result leaves the screen on
                // its current list, with no view, icon or service changes.
                Playlist p = Audio517272_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track position onto the new list before the
                    // adapter and the service see it.
                    synchronizePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded list, now carrying the current modes, through the manager
                    // so that the next load reads them back.
                    savePlaylist();

                    // startIndex is reset to 0 whenever the service is handed a list, as it is at
                    // every other setPlaylist call in this class.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Re-reads the seek bar, times and title for the new list. If the service is
                    // not on this list, they are reset to zero and the no-track text.
                    refreshPlaybackState();
                    // Same rule as the Paused broadcast: while this playlist's track is paused,
                    // the current time blinks.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals((action))) {

                // No saved list could be used, so the list is rebuilt from the track resource
                // arrays. The manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // This is handled like PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // progress is ended afterwards.
                boolean playingCurrentPlaylist =
                        audioService != null &&
                                ( audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio517272_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // This runs whether or not a list came back, so the refresh action never stays
                // expanded after an expansion reply.
                hideRefreshAction();

            } else if (!"com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING leads to action: it collapses
                    // the refresh progress that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts on the controls and rows, but only while this screen's list
     * is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Returning early keeps playback of another list from moving this seek bar or title.
            // It also means nothing here updates while audioService or playlist is null.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast must
                // carry the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // A track is starting. The title takes the service's now-playing text, and the
                    // position shows 0:00 until the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // refreshPlaybackState sets the maximum, position and total time. If the
                    // service reports playing, it also posts progressUpdater to tick once a
                    // second.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // The current-time label blinks until a later Preparing, Playing or Stopped
                    // state calls stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                    {
                        // onStop clears seekBar, and only refreshPlaybackState or this branch
                        // looks it up again, so the field may be null here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A title showing a track is blanked after a stop. The no-track text and a
                        // null title are left unchanged.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Force the list to refresh
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The seek bar's maximum is the service duration, so the position is applied
                    // directly. A broadcast without the extra resets the bar to 0 and shows 0:00.
                    int seekTo = intent.getIntExtra("com.mivorio.dev842139.app956582.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }

            } else if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String npText = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to the no-track string. Otherwise, while the
                // service is stopped and the title already shows a track, the text is blanked to
                // match the Stopped handling above.
                if (npText == null
                        || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }
                }
                setTrackTitle(npText);

            } else if (!"com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {

                // The service's error message replaces the track title. statusText then holds it,
                // so refreshPlaybackState keeps it instead of overwriting it with the now-playing
                // text.
                String errorText = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A background pass that brings AudioCacheService records in line with the files in the cache
     * folder and with the service's playback state. It returns true when it changed any record, so
     * onPostExecute knows to redraw the rows. doInBackground dereferences activity, so that field
     * must be set before execute. onStop's cancel(true) ends the loop at the next track.
     */
    final class SyncCacheTask extends AsyncTask {

        /**
         * The screen whose playlist, audioService and cacheService the pass reads and updates.
         */
        Audio517272 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean retVal = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both settings are read once per pass, so every track in the pass is judged by
                // the same values.
                boolean useCachedItems = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {

                    // When this list is not the one playing, playingItem is AudioItem.empty()
                    // instead of the service's current item. Every later playing-state step also
                    // requires playingCurrentPlaylist.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // count is taken once at the start. The loop also ends as soon as the task is
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);

                            // Tracks without a cache record skip the file and download checks.
                            // They can still get a playing state from the block below.
                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached is reset to not downloaded when caching
                                // is off or its file no longer exists in the cache folder.
                                if (cacheItem.cached) {
                                    if (!useCachedItems || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (useCachedItems && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }

                                    retVal = true;
                                }


                                // For example, with auto-download on, a QUEUED track that is
                                // downloadable and not live starts downloading. A track still
                                // PLAYING or STREAMING that is not the service's current item on
                                // this list is set to STOPPED.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {

                                    // Queued, so start the download
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        // Starting a download does not set retVal, so a download
                                        // start alone does not redraw the rows.
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isPlayingItem)) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }

                            // Set to the current playing state if this is the item playing
                            if (playingCurrentPlaylist && isPlayingItem) {

                                // Streaming and local playback get different states. A matching
                                // item that is neither playing nor paused keeps the state it had.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    retVal = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without an audio service reference only the cached-file checks are made. No
                    // download starts and no playing or stopped state is set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!useCachedItems || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCachedItems && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    retVal = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }

            return retVal;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The cast relies on doInBackground always returning a Boolean.
            Boolean listChanged = (Boolean)o;

            // A cancelled pass, or one that changed no record, leaves the rows as drawn.
            if (!isCancelled()
                    && listChanged
                    && activity.recyclerView != null) {

                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource titles the toolbar in onCreate.
        return getString(R.string.Audio517272_activity_title);
    }

    //<editor-fold desc="Track Info">

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs built in onCreateDialog. Preparing the progress dialog
     * starts the metadata fetch, and showTrackInfo later replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Scroll offset of the info dialog's text. It is set to 0 for each new result, read from the
     * live dialog in onSaveInstanceState, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections. A null or empty value hides that section, with its
     * heading and divider, in onPrepareDialog. All six values are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is saved as a parcelable, and onCreate treats its
     * presence as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or the screen
     * is destroyed, and cleared once info is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml with a live item's uri. An equal uri skips the fetch and opens the
     * dialog with empty stream info. volatile, so a write from another thread is seen on the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null uri that differs from lastBadHtml. A null uri never counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Worked example: an item titled A whose stream reports song B gets the title A, two line
     * separators, then B. Stream status, listener counts, peak, maximum and bitrate each take one
     * line. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {

        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference, so it counts as no info only when the
        // same instance is passed. An empty song title keeps the bare item title.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // A non-zero status shows the online text and zero shows the offline text. The counts
            // are boxed as format arguments for the string resources.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Posts its work to uiHandler, so a fetch callback can call it from any thread. The pending
     * fields are cleared at once, so a recreation no longer treats the fetch as running.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed so that it is not restored with the screen.
                    // The fields are filled before showDialog because onPrepareDialog reads them.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the view only while this is true. The dialog's OK and
                    // cancel handlers set it back to false, and it is saved across recreation.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: the pending task is cleared, as showTrackInfo does.
     */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    /**
     * The fields are filled: the dialog opens at the top, as in showTrackInfo.
     */
    void scrollMainTextViewToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more, as in showTrackInfo, so a recreation doesn't fetch again.
     */
    void clearPendingItem() {
        pendingItem = null;
    }
    //</editor-fold>

    //<editor-fold desc="Permission stuff">

    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once the service connects or the list view refreshes with a bound
     * service. onCreate clears it, and each place that acts on it clears it after one try.
     */
    private boolean autoStartPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean isRetainingConfig;

    /**
     * Sets the track as a ringtone, notification or alarm sound at once if storage write access is
     * granted. Otherwise it stores the request code and track index in fields and asks for the
     * permission, with an explanation dialog first when Android recommends one. The grant arrives
     * in onRequestPermissionsResult, which reads pendingTrackIndex and then clears both fields.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {

        boolean needPermission = true;

        // Stored before the check so that the explanation dialog's listener and the later
        // permission result know which sound type and track were asked for.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int grantResult = ContextCompat.checkSelfPermission(this, permission);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {

            // requestCode picks the RingtoneManager type. An unknown code sets nothing but still
            // clears the stored request below.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the permission request, since it won't be used
            permissionRequestCode = -1;
            pendingTrackIndex = -1;

            needPermission = false;
        }

        if (needPermission) {

            // The permission check failed, so we need to ask for permission
            boolean explainPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            // Android recommends an explanation after an earlier refusal. The prompt appears
            // first, and only OK opens the system request.
            if (explainPermission) {

                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than requestCode, so the
                                        // field must still hold the code set above when the user
                                        // answers the dialog.
                                        ActivityCompat.requestPermissions(
                                                Audio517272.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The request was declined, so reset the permission request
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The dialog was canceled, so reset the permission request
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation is due, so the system prompt opens straight away with the
                // caller's code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Asks the user to allow this app to change system settings. From API level M this is granted
     * on a settings screen, not in a runtime prompt. The code and track wait in fields until
     * onActivityResult returns under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the settings screen to grant the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.mivorio.dev842139.app956582"));
                                // The package uri opens the settings screen on this app's entry.
                                // onActivityResult checks canWriteSettings again before
                                // continuing.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The request was declined, so reset the permission request
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog was canceled, so reset the permission request
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * -1 in both means no request is waiting. Every path sets the two together and clears them
     * together, and onActivityResult requires both to be set.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3, so
     * onActivityResult can recognise it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Permission request codes. Each maps to one RingtoneManager sound type, both in
     * setSoundWithPermission and in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    //</editor-fold>

    // Context menu groups
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
    /**
     * Context menu group ids. Each item is added with its group as the action and the track index
     * as the item id, and onContextItemSelected dispatches on the group. The values must not clash
     * with groups the base class handles.
     */
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int AUDIO_CONTEXT_MENU_QUEUE_PLAY_NOW_GROUP = 11;
    private static final int AUDIO_CONTEXT_MENU_QUEUE_PLAY_LATER_GROUP = 12;
    private static final int AUDIO_CONTEXT_MENU_REMOVE_FROM_QUEUE_GROUP = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int AUDIO_CONTEXT_MENU_RESTART_GROUP = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
    private static final int AUDIO_CONTEXT_MENU_STOP_AND_RESET_GROUP = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE_ITEM_GROUP = 19;

    // Member vars
    private SyncCacheTask cacheSyncTask;
    /**
     * Inflated afresh for each info dialog built in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * View lookups cached on first use by the setters. onStop clears titleView and seekBar, and
     * playTrack clears titleView, so they are looked up again when next needed.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list shown by the adapter and handed to AudioService. It is built in onCreate for simple
     * lists, replaced by manager replies, or swapped for the service's own copy on connect.
     */
    private Playlist playlist;
    private ActiveTask trackInfoLoader;
    /**
     * Set on connection and cleared only in onDestroy. Callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the download and delete menu actions
     * start AudioCacheService with intents instead.
     */
    private AudioCacheService cacheService;
    boolean showingTrackInfo;
    /**
     * A single Toast reused by showToast, so each message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors. activeColor keeps this initial value only when
     * no color is passed and no toolbar theme is set.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is compared with the no-track string to tell
     * whether a track title is shown, and it is saved across recreation.
     */
    private String statusText;
    private boolean shareMenuEnabled = true;
    /**
     * -1 until onCreate asks AppLabels for the label resource. The label is used in the fallback
     * share text.
     */
    int appLabelResId = -1;

    // Read-once config flags
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate the ringtone, notification, alarm and share entries twice: when the context
     * menu is built, and again when an entry is chosen.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Null until the options menu is created with a refresh item. While it is null,
     * showRefreshAction records the request in showingProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress request made before the menu existed. onCreateOptionsMenu replays it, and it is
     * saved across recreation.
     */
    private boolean showingProgress;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * The visibility to apply on the next blink tick. Each tick flips it, so the label alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the current-time label while this list's track is paused. stopTitleBlink stops it and
     * leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick before the label has been looked up does nothing and leaves blinkVisible
            // unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Preference file for the shuffle and repeat modes, separate from the activity preferences
     * that hold the list position.
     */
    private static final String PREFS_KEY  = "com.mivorio.dev842139.app956582.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers only when
     * the field is null, and onStop unregisters and clears it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean serviceBound = false;
    /**
     * serviceBound follows the connection callbacks and onStop. bindRequested stops onStart from
     * binding again while a bind is pending, and onStop resets both after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Created along with the activity on the UI thread, so runnables posted here may touch views.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1. It is played once,
     * when the service connects or the list refreshes with a bound service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When the service connects, this syncs the controls and reconciles the two lists. A service
     * holding no list, or an empty one, gets this screen's list with autoplay off. A service
     * holding the same list supplies its own copy to the screen and the adapter. A pending
     * auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // A null from the reference is allowed for: refreshPlaybackState and the checks below
            // test audioService before use.
            audioService = ((ServiceBinder<AudioService>)binder).serviceReference.get();
            serviceBound = true;
            // This runs before the reconciliation below, so it reflects the service's state
            // against whatever list this screen held when the connection came up.
            refreshPlaybackState();

            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // With autoplay off, binding alone never starts playback. Only the auto-play
                // checks below, or a user action, do.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // The service's copy becomes the shared list, so index and state changes the
                    // service makes show in the rows without copying.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific track takes priority over autoStartPending. Both are cleared, so a
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;

                } else if (autoStartPending) {

                    playTrack(0);
                    autoStartPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // audioService stays set after a disconnect. Only onDestroy clears it.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    /**
     * On connect, names the cache data file and requests a merge of this screen's own cache file.
     * On disconnect, it clears the bound flag so onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = ((ServiceBinder<AudioCacheService>)binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.requestMerge("Audio517272_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Worked example: title T, artist A and year Y on a remote item at uri U give the listening_to
     * text wrapped around "T (A, Y) U". With no title, the uri alone is used. A null item, or one
     * with no title and no uri, passes an empty description.
     */
    private String getTrackDescription(AudioItem audioItem) {

        String trackDesc = "";

        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                // Try to make things a little prettier
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        // Only has year
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also carry their uri after a space, so shared text includes where
                // the stream comes from.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                trackDesc = title;
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackDesc = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id. Dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(Audio517272.this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API level M there is no runtime check for writing settings, so the code treats it as
     * allowed.
     */
    private boolean canWriteSettings() {

        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * True only for the fully mounted state. A read-only mount has its own state constant, so it
     * counts as not mounted.
     */
    private static boolean isStorageMounted() {

        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result = true;
        }

        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE means there is
     * no phone radio; this hides and refuses the ringtone entry.
     */
    private boolean hasCellularRadio() {

        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return  result;
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise it checks
     * that the file exists in the service's cache folder.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCacheFolder(), fileName).exists();
    }

    /**
     * Copies the service's current track position and state onto newPlaylist, then makes
     * newPlaylist the service's list. If the service holds a list that differs in content and is
     * not the same list, the method returns without changing anything. A service holding no list
     * simply gets newPlaylist.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {

                // Make sure the shuffle order is current
                Playlist.checkConsistency();

                if (!currentPlaylist.contentEquals(playlist)) {

                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is reused as is when its item at that index matches
                    // the service's current item. Otherwise the current item is looked up in
                    // newPlaylist by item, then by uri. For example, a stale index with the
                    // current item found at 4 in newPlaylist makes 4 the current index.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !currentPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service holds a list, so the rows show the service's
                // playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks external storage, the playlist, the index, live streams and the phone radio, in that
     * order. The first failure shows a toast and stops. Otherwise the item, the playlist folder
     * and the sound type go to SetRingtoneService, which does the work.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {

        if (isStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone radio. Notification and alarm sounds
                    // pass this check on any device.
                    if (!hasCellularRadio()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder is sent along with the item. onPrepareDialog resolves asset uris
                    // against the same folder.
                    intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType){
        int typeStringId;
        switch(ringtoneType){
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeStringId);
    }

    /**
     * The single test for whether the service is on this screen's list. It is false while either
     * side is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playing is true and this list is the service's list. In
     * every other case the play button shows. Once both views are found, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling the screen list
     * first. The service's list is reshuffled only when hasSameOrder says its order differs. The
     * mode is then saved to preferences, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;
            // With no screen list, the service's list is always reshuffled when shuffle is turned
            // on.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Write back to prefs
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            // commit writes before returning, so a later getShuffleMode reads the new mode.
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode restore the plain shuffle drawable and tint it with the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and every other mode uses the plain repeat drawable.
     * The colorPrimary filter that ALL_TRACKS sets first is replaced by the active tint at the
     * end, because setColorFilter replaces the previous filter.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (repeatMode) {

                case OFF:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its own setter, while the screen list's field and the
     * preference are updated directly. The toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Write back to prefs
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString(REPEAT_MODE_KEY, mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText follows the given text even before titleView is found, so later checks against
     * the no-track string see it.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the screen list's index, hands the list to the service and sends a play intent for
     * that index. If the service is not bound yet, the same intent binds it, and
     * onServiceConnected syncs the controls. Nothing is sent when the adapter has no item at the
     * index, but the list index has already moved by then.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The action comes from the service and the intent targets the service's own class, so
            // the service receives it as a start command.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio517272.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", index);
            startService(intent);

            // With titleView cleared, the next refreshPlaybackState takes the title from the
            // service's now-playing text.
            titleView = null; // Flush title view on new track

            if (!serviceBound) {

                // Once the audio service is started to play, bind to it now.
                bindRequested = true;
                // Binding with the play intent starts the connection the rest of the screen needs.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * When the service is on this list, this copies its state into the seek bar, times, title and
     * buttons. Otherwise it disables the seek bar, resets everything to zero and the no-track
     * text, and redraws the rows. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackState() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null
                    && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // The seek bar runs from 0 to the duration, so positions from the service,
                    // from broadcasts and from progressUpdater apply directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it shows the no-track
                    // text, so an error message from the ERROR broadcast stays visible.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeStr;
                    // -1 means the position is not known. The bar goes to 0 and the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int duration = audioService.getDuration();
                    timeStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeStr);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop. progressUpdater reposts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every refresh. Only user drags seek the service,
                // and only when this list is playing; the time label follows a drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if (b && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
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

                // Not this list: the controls are disabled and reset, the blinking stops, and the
                // rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position plays
     * that track.
     */
    @Override
    public final void onItemClick(int pos) {

        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu only for a valid index, using the track index as every item's id. Track info
     * needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {

        if (playlist != null && playlist.isValidIndex(i)) {

            AudioItem item = playlist.getItem(i);
            if (item != null) {

                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP, i, 0, R.string.audio_context_menu_track_info);

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasCellularRadio()) {
                    contextMenu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP, i, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                contextMenu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(AUDIO_CONTEXT_MENU_ALARM_GROUP, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP, i, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19: the download and playback entries, each only where its handler acts.
            AudioListAdapter.addTrackActions(contextMenu, i, item, playlist, audioService, cacheService);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * start intents. Previous and next go to the service only while it plays this list; otherwise
     * they move the screen list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this list to the service first, so it switches the service to
                // this screen's list at the list's current index, or index 0 when there is no
                // list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio517272.this, audioService.getClass());
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", pos);
                intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio517272.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio517272.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // When the service is not on this list, previous and next only move the selection in
            // the screen list. No playback starts.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio517272.this, audioService.getClass());
                startService(intent);
            } else
            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(Audio517272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio517272.this, audioService.getClass());
                startService(intent);
            } else
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(Audio517272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, so a tap
            // turns it off.
            Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that names the
            // new mode.
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.PlaylistRepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves the first fully visible row and the list's playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        isRetainingConfig = false;
    }

    /**
     * On returning from the stopped state, the ad refreshes. An expandable list is expanded again
     * if the manager's last status was EXPANDED, or reloaded if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio517272_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, the same as
                // LATEST_PLAYLIST_MAX_AGE.
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Sets the manager's current playlist to a new one carrying the id, the current modes and the
     * owner class. It then asks the manager to fill that playlist from the four track resource
     * arrays and save the result to the JSON file. The reply arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517272_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio517272/" + "playlist_1";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio517272_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517272_track_files);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio517272_track_titles);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio517272_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio517272_track_types);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517272_playlist.json");

        // Save the expanded playlist
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh action stays expanded until the receiver's hideRefreshAction runs on the
        // reply.
        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Order of lookup: the preference, then the screen list, then the service, then OFF.
     * getSavedRepeatMode returns a mode whenever preferences exist (OFF when none is saved), so
     * the later steps apply only without preferences.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {

        Playlist.PlaylistRepeatMode mode = getSavedRepeatMode();

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {

        Playlist.PlaylistShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
        Playlist.PlaylistRepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for text that is not a constant name, so
            // only mode.name() values may be stored under this key.
            result = Playlist.PlaylistRepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.PlaylistRepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        Playlist.PlaylistShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Keys in the activity's own preferences (getPreferences), which are separate from the
     * PREFS_KEY file.
     */
    final static String KEY_LIST_INDEX = "listIndex";
    final static String KEY_PLAYER_STATE = "playerState";
    final static String KEY_CURRENT_TRACK = "currentTrack";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    static private boolean verboseLogging = true;

    final static int LATEST_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day in millisecs

    /**
     * Inflates the control bar, wires its buttons to onClick and sets up the list. On recreation
     * it restores the track-info, title and refresh state from the bundle. Then it gets a list: an
     * expandable one through the manager, unless a load is already running, or a simple one built
     * here from the track resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio517272_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // Inflating replaces the stub with the control bar. A null view hides the stub.
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The lookup result is used without a check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabels.getLabelResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {

            // gettingTrackInfo also becomes true when a fetch was pending, which changes the max
            // age passed to loadPlaylist below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // Restore track info values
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

            showingProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack. A recreated screen keeps autoPlayTrack at -1, so
        // it does not play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // While the manager reports a load in progress, no new request is sent. Only the flags and
        // the refresh progress are restored.
        if (!Audio517272_PlaylistManager.isLoading(this)) {

            // See if the playlist is expandable or simple
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio517272_track_types,
                    R.array.Audio517272_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Worked example: a fresh start with no dialog passes LATEST_PLAYLIST_MAX_AGE, one
                // day. With the info dialog shown or its fetch pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? LATEST_PLAYLIST_MAX_AGE : 0;
                loadPlaylist(maxAge);

            } else {

                // A simple list is built straight from the four resource arrays with the current
                // modes, with no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio517272" + "/" + "playlist_1";
                builder = builder.withResources(
                        this,
                        R.array.Audio517272_track_files,
                        R.array.Audio517272_track_titles,
                        R.array.Audio517272_track_descriptions,
                        R.array.Audio517272_track_types);

                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }

        } else {

            // Check the playlist flag
            if (savedInstanceState == null) {

                // After recreation these flags come from the bundle, so only a fresh start
                // recomputes them.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio517272_track_types,
                        R.array.Audio517272_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Make sure the refresh action shows progress while expanding
            if (Audio517272_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set up the initial drawable states of the controls
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the manager to load the saved JSON list, passing maxAgeInMillis. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver start an
     * expansion.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.action.LOAD", null, this, Audio517272_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517272_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        this.startService(intent);
    }

    /**
     * The manager saves its static current playlist, so this screen's list is set there before the
     * save request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.action.SAVE", null, this, Audio517272_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517272_playlist.json");

        Audio517272_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and later swaps its list, then scrolls to the saved
     * row. With a list and a service reference, it runs a pending auto-play once.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio517272));
        } else {

            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {

            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Auto-play starts only while the service is stopped, or paused on another playlist.
            // The flags are cleared regardless, so it is tried once.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {

                // A track was specified, so auto-play that track specifically
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoStartPending = false;

        } else {
            // Without a specific track, track 0 plays only when autoStartPending was set, under
            // the same service-state test.
            if (!autoStartPending) {
                return;
            }

            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {

                playTrack(0);
            }

            autoStartPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info fields, the dialog and refresh flags, the expandable flag and the title
     * for onCreate to restore. The scroll offset is read from the live dialog only while it shows;
     * otherwise onCreate gets 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when set. onCreate reads its presence as a fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showingProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers unless that is already done, then
     * refreshes the controls from whatever state is known. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio player service
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed. The START action and player type go
            // with the binding.
            Intent intent = new Intent("com.mivorio.dev842139.app956582.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the offline cache service: cacheConnection hands it the cache files
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcast events sent by the audio player service
        if (audioServiceReceiver == null) {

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

        // Register for broadcast events sent by the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure to sync up with the latest playback state of the audio player
        refreshPlaybackState();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers, and drops the cached views and the blinking, so
     * this hidden screen is not updated.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio517272_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel any sync cache task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset along with the unbind, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, a posted progressUpdater returns without reposting, which ends the
        // progress loop.
        titleView = null;
        seekBar = null;
        titleBlinker.stop();

        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null){
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to the top if none is stored.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = null;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, meaning no row is fully visible, is stored as 0. The list's playback state and
     * current index are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences = null;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void stopTitleBlink() {

        // Nothing happens until currentTimeView has been looked up. The view stays visible when
        // blinking ends.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time label to the service position, reposting itself one second later
     * only while the service plays, so a pause or stop ends the loop. A position of -1 is passed
     * to the seek bar, which clamps it to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu and either pins share as an always-visible action or removes it.
     * The refresh item is kept only when needed, and a progress request made before the menu
     * existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showingProgress) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With -1, the active color becomes the text color of the toolbar theme if one is set; any
     * other value is used directly. The inactive color is derived from the active one through the
     * toolbar theme. The transport buttons, title and time labels take the active color, and the
     * shuffle and repeat indicators start inactive.
     */
    private void applyThemeColors(int themeColor) {

        // Derive the active and inactive colors from the toolbar theme
        if (themeColor == -1) {

            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context c = ThemeUtils.createThemedContext(this, toolbarTheme);
                themeColor = ThemeUtils.getTextColor(c);
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        // Without a toolbar theme the two colors stay equal, so the mode indicators look the same
        // in both states.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            Context c = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(c, activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the control bar's background as it is, but the colors are still
     * reapplied. A foreground of -1 falls back to the toolbar theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int foreground) {

        if (swatch != -1) {

            toolbarColor = swatch;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }

    /**
     * Repeat entries need a list. Shuffle entries are applied but reported as not handled, so the
     * base class sees them too. Stop, refresh and share report handled, and the go-to-track entry
     * always returns true after its toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isActionHandled = false;

        int r = item.getItemId();
        if (r == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                isActionHandled = true;
            }

        } else if (r == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                isActionHandled = true;
            }

        } else if (r == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                isActionHandled = true;
            }

        } else if (r == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);

        } else if (r == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);

        } else if (r == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio517272.this, audioService.getClass());
                startService(intent);
            }
            isActionHandled = true;

        } else if (r == R.id.goto_current_track) {
            Toast.makeText(Audio517272.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        } else
        if (r == R.id.refresh) {
            // The scroll row is saved first, because expanding replaces the list and
            // refreshPlaylistView scrolls back to the saved row.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            isActionHandled = true;
        } else
        if (r == R.id.share) {

            String desc =  "";
            // While a track is prepared, share text comes from the service's now-playing text,
            // with a remote item's uri appended. Otherwise it describes the list's current item.
            // Worked example: text N for a remote item at U gives listening_to wrapped around N,
            // then a space and U.
            if (audioService != null && audioService.isPrepared()) {

                desc = audioService.getNowPlayingText();
                if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, desc);
                } else {
                    desc = "";
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = getTrackDescription(playlist.getCurrentItem());
                } else {
                    desc = "";
                }
            }

            // An empty text falls back to listening_to with the app label.
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(intent);
            isActionHandled = true;
        }

        return isActionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index and the group id is the action, as set when the menu was
     * built. Id -1 and unknown groups go to the base class, and every other case reports handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem audioItem;
        int trackIndex = item.getItemId();
        switch (trackIndex) {
            case -1: // The value returned from "getItemId()" when there's no item
                return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {

            case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP:
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
                break;

            case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
                if (!ringtoneAllowed) {
                    break;
                }
                // Settings write access is checked first. If it is missing, the settings screen is
                // requested, and onActivityResult resumes with the storage permission step.
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                }
                break;

            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                }
                break;

            case AUDIO_CONTEXT_MENU_ALARM_GROUP:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                }
                break;

            case AUDIO_CONTEXT_MENU_SHARE_GROUP:
            {
                if (!shareAllowed) {
                    break;
                }

                Intent intent = null;
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        String trackDesc = getTrackDescription(audioItem);
                        if (trackDesc.length() == 0) {
                            trackDesc = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case AUDIO_CONTEXT_MENU_QUEUE_PLAY_NOW_GROUP:
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {

                        // A fresh request code for each PendingIntent keeps it from matching an
                        // earlier one with the same action and target. With flags 0, a match would
                        // reuse that one's extras.
                        int requestCode = IdGenerator.nextId();

                        Playlist p = playlist;
                        String title = audioItem.title;

                        Intent actionIntent = new Intent("com.mivorio.dev842139.app956582.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", trackIndex);
                        actionIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            actionIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_ID", p.id);
                        }
                        actionIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX", Audio517272_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.mivorio.dev842139.app956582.extra.TITLE", title);
                        }

                        // A PendingIntent that loads this list's JSON file is attached to the play
                        // request, along with the list id and the manager's action prefix.
                        Intent loadIntent = Audio517272_PlaylistManager.createLoadIntent(this, "Audio517272_playlist.json");
                        actionIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);

                        if (playIntent != null) {
                            // A bound cache service takes the download and play request directly.
                            // Otherwise an intent starts AudioCacheService with the same uri and
                            // play request.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {

                                // Start the service to enqueue a download
                                Context appContext = getApplicationContext();

                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", audioItem.uri);

                                // The pending intent starts playback once downloaded
                                serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT", playIntent);

                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_QUEUE_PLAY_LATER_GROUP:
                // Play later queues the same download without a play request, and with AUTOPLAY
                // false when the service is not bound.
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {

                        if (cacheService != null) {

                            cacheService.download(audioItem.uri);

                        } else {

                            Context appContext = getApplicationContext();

                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
                                    null, appContext, AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_REMOVE_FROM_QUEUE_GROUP:
                // Removing from the queue needs the bound service. Without it, nothing happens.
                if (playlist != null
                        && cacheService != null) {

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_DELETE_ITEM_GROUP:
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // Delete works whether or not the service is bound, falling back to a
                        // DELETE intent.
                        if (cacheService == null) {

                            Context appContext = getApplicationContext();

                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev842139.app956582.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", audioItem.uri);

                            startService(serviceIntent);

                        } else {

                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Play and restart both call playTrack with the chosen index.
            case AUDIO_CONTEXT_MENU_PLAY_GROUP:
            case AUDIO_CONTEXT_MENU_RESTART_GROUP:
            {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this list and the index is valid.
            // They do not check that the chosen track is the one playing.
            case AUDIO_CONTEXT_MENU_PAUSE_GROUP: {
                boolean doPause = false;
                if ( audioService != null && playlist != null) {

                    Playlist p = audioService.getPlaylist();
                    doPause = playlist.isSamePlaylist(p) && playlist.isValidIndex(trackIndex);
                }
                if (doPause) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio517272.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case AUDIO_CONTEXT_MENU_STOP_GROUP: {
                boolean doStop = false;
                if (audioService != null && playlist != null) {

                    Playlist p = audioService.getPlaylist();
                    doStop = playlist.isSamePlaylist(p) && playlist.isValidIndex(trackIndex);
                }
                if (doStop) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio517272.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // On this list, the service seeks to 0 and the cache record's progress resets. On
            // another list, only the stored progress resets. Either change redraws the rows.
            case AUDIO_CONTEXT_MENU_STOP_AND_RESET_GROUP: {
                if (audioService != null && playlist != null) {

                    boolean listChanged = false;
                    Playlist p = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(p) && playlist.isValidIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the two managed dialogs. The info dialog wraps a new trackInfoView, and its OK and
     * cancel clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it
     * aborts a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id){

        Dialog dialog;

        switch (id){
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                Audio517272.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                Audio517272.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {

                        // With no task running, cancelling only closes the dialog. With a task
                        // running, the dialog is also removed, so the next request builds a new
                        // one.
                        if (Audio517272.this.pendingTask != null) {
                            Audio517272.this.pendingTask.cancel(true);
                            Audio517272.this.pendingTask = null;
                            Audio517272.this.pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the title, then shows artist, album, year, stream info and
     * description, each with its heading and divider, only when it has text. For the progress
     * dialog, starts the fetch for pendingItem each time the dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        TextView text;
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows track_has_no_title instead.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so that the scroll runs after layout, once the text height is
                        // known. The saved offset is applied only when a description is shown.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_TRACK_INFO_PROGRESS) {

            final AudioItem item = pendingItem;
            if (item != null) {

                // Live items are fetched with ItemPicker unless their uri equals lastBadHtml. In
                // that case the info dialog opens at once with empty stream info.
                if (item.type.isLive()) {

                    if (isNewBadHtml(item.uri)) {

                        // Setup pending task vars
                        pendingItem = item;
                        pendingTask = new ItemPicker(new Audio517272ItemCallback(this, item));

                        pendingTask.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {

                    // Setup pending task vars
                    pendingItem = item;

                    DialogCallback callback = new Audio517272InfoCallback(this, item);

                    // An asset is opened here and its descriptor passed to AssetMetadataTask. Any
                    // other item is fetched by uri in MetadataFetchTask.
                    if (item.isAsset()) {

                        pendingTask = new AssetMetadataTask(callback);
                        try {

                            // Assets are located relative to the playlist folder
                            String url = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Worked example: folder music and uri a.mp3 give music/a.mp3. A null
                            // or empty folder leaves the uri unchanged.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                url = assetFolder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);

                            pendingTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();

                            // The pending fields are cleared so that neither a recreation nor a
                            // cancel waits on the failed open.
                            pendingTask = null;
                            pendingItem = null;

                            // The info dialog replaces the progress, with title and description
                            if (uiHandler != null) {
                                uiHandler.post(new Audio517272InfoFallback(this, item));
                            }
                        }

                    } else {

                        pendingTask = new MetadataFetchTask(callback);
                        pendingTask.execute(new String[]{item.uri});
                    }
                }
            } else {

                // Make sure the progress indicator is dismissed
                if (uiHandler != null) {
                    uiHandler.post(new Audio517272ErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the checked modes match the current state, which the
        // audio service may have changed

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle entry that matches getShuffleMode, which reads the saved preference
        // first.
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {

                // OFF, and any mode not listed below, checks the off entry.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.PlaylistRepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the sound setting for the stored track when the first result is a grant. A denial or an
     * empty result does nothing. Both request fields are cleared for every code, including codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the permission request
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //<editor-fold desc="Refresh action">

    private void showRefreshAction() {
        // Expands the refresh item's action view. Without the menu item, showingProgress records
        // the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showingProgress = false;
        } else {
            // Show the progress once the menu item is available
            showingProgress = true;
        }
    }

    /**
     * showingProgress is cleared even without a menu item, so a progress request not yet shown is
     * dropped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showingProgress = false;
    }
    //</editor-fold>

    //<editor-fold desc="More permission stuff">

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen, a granted write permission continues to the storage
        // permission step with the stored code and track. A refusal clears both fields.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //</editor-fold>
}
