/*
 * Shows one screen's audio playlist in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and passes user actions to a bound AudioService as intents sent with
 * startService. The playlist is either built at once from string-array resources in onCreate or,
 * when it can be expanded, obtained through Audio517325_PlaylistManager, whose LOAD, EXPAND and
 * SAVE intents reply with local broadcasts that PlaylistManagerReceiver turns into a new playlist,
 * a synced service playlist and a refreshed adapter. onStart sets up the player and cache service
 * connections, the three receivers and the seek-bar poller, and onStop tears them down, so UI
 * updates only arrive between those calls. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and copied into both the local and the service playlist. Per-track
 * context menus lead to ringtone setting behind permission prompts, sharing, a track-info dialog
 * and cache download actions.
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

public class Audio517325 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" navigation target.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    /**
     * Background color from onToolbarSwatchReady, applied to the music_controls bar; it is only
     * replaced when the swatch gives a value other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateControls
     * compares it to the no_track string to decide whether the service's now-playing text may
     * replace it, and it is saved across recreation under "StatusText".
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection connecting and onStop unbinding, so onStart binds the cache
     * service only once per start.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset, so both do nothing while it is
     * null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved and restored so a recreated dialog
     * reopens at the same place; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, and a
     * non-null value on restore makes onCreate treat track info as restored, which sets the
     * playlist load age to 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL compared by isNewBadUrl; a live item whose URI equals it skips the fetch and
     * shows empty stream info. Declared volatile so a value written on another thread is seen by
     * the UI thread, and saved across recreation under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Whether the track list can be expanded by the playlist manager; it decides between the
     * manager path and the direct resource build in onCreate, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected or refreshAdapter consumes it, whichever runs with both present.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item, and hideRefreshItem clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel, so a recreated screen knows
     * the dialog was open and restores its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so index changes made by either side are then seen
     * by both.
     */
    private Playlist playlist;
    private ActiveTask activeTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource of the app label used in share messages; -1 until onCreate resolves it
     * through AppLabels.
     */
    int appLabel = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission or
     * write-settings prompt; -1 means nothing is pending. The same code is used as the permission
     * request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track position that goes with pendingPermissionRequest; both are reset to -1 together
     * whenever a prompt is declined, cancelled or finished.
     */
    private int pendingPermissionArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for controls that are active; it keeps this initial value until applyToolbarTheme gets
     * a tint or finds a toolbar theme.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators whose mode is off, derived from activeColor in
     * applyToolbarTheme.
     */
    private int inactiveColor = -536870913;
    /**
     * True while playerConnection is connected; it chooses between binding in playTrack and
     * updating controls directly.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and cleared in onStop, so onStart does not bind again while
     * a bind is still connecting.
     */
    private boolean serviceStarted = false;
    /**
     * The menu flags guard both adding an entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected, so clearing one hides and disables that action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is shown as a toolbar action with its icon; when false it is
     * removed from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Built while the activity object is constructed on the main thread, so runnables posted to it
     * run on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to play automatically, read from the launching intent's "AutoPlayTrack" extra only on
     * a fresh start; -1 means none, and whichever of onServiceConnected or refreshAdapter handles
     * it resets it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int title;
        title = R.string.Audio517325_activity_title;
        return getString(title);
    }

    private static String analyticsEventName() {
        // Yields "audio_event": the lower-cased "Audio" plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. This named file holds the shuffle and repeat modes, while the
        // scroll position lives in the per-activity file from getPreferences.
        return getSharedPreferences("com.mivorio.dev842139.app956582.AudioActivity", 0);
    }

    /**
     * The stored preference wins. Because loadSavedShuffleMode supplies SEQUENTIAL when no value
     * is stored, the playlist, service and default fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Same order as getShuffleMode: stored value, then the local playlist, then the service, then
     * OFF; a stored preference with no value already yields OFF.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode mode = loadSavedRepeatMode();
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

    private Playlist.PlaylistShuffleMode loadSavedShuffleMode() {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // shuffle mode.
            mode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.PlaylistRepeatMode loadSavedRepeatMode() {
        Playlist.PlaylistRepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must match a repeat mode constant exactly, or valueOf throws.
            mode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Scrolls the list to the row saved by saveScrollPosition, or to the top (0) when nothing was
     * saved; it does nothing until the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefsx = getPreferences(0);
        if (prefsx != null) {
            int selection = prefsx.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selection);
            }
        }
    }

    /**
     * Records the first fully visible row so the list reopens at the same place; when no row is
     * fully visible (NO_POSITION) it stores 0.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int selection = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (selection == RecyclerView.NO_POSITION) {
            selection = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", selection);
                if (playlist != null) {
                    // Playback state and current track are stored next to the list position
                    // whenever a playlist exists.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service is playing this
     * same playlist; receivers, seek handling and the prev/next buttons use it to ignore another
     * screen's playback.
     */
    private boolean isCurrentPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Selects the track, hands this playlist to the service and sends the service's play action
     * with the index. If the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected refreshes the controls; otherwise they are refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter lookup is the index check: when no item exists at index, the method stops
        // after only updating the local selection.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex goes back to 0 and auto-play is turned off before each explicit play
            // request, as everywhere else this screen hands the service a playlist.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes setTrackTitle look the view up again and lets the next
            // updateControls replace the title with the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType) {
        int labelResource;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(labelResource);
    }

    /**
     * From API 23 on, changing system settings needs a user grant; below that the permission is
     * given at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Song", artist "A", no album,
     * year "1999", remote URI "u" gives "Song (A, 1999) u". With an empty title the URI alone is
     * used and artist, album and year are skipped; a null item passes "" to the format string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                String desc = item.uri;
                if (desc == null || desc.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            } else {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist;
                String album;
                String year;
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The parenthesis is only added when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URI is appended only for remote items, separated by one space when there is
                // already text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Used to decide whether the ringtone action makes sense; a missing TelephonyManager counts as
     * having a phone radio, and only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony;
        boolean hasRadio;
        telephony = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        hasRadio = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasRadio;
    }

    /**
     * One listener serves both buttons and tells them apart by the "which" argument; the cancel
     * listener covers back and outside taps, where no button is reported.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a ringtone. The pending fields are stored first
     * so that the permission result, whose request code is the type code 1 to 3, can find the
     * track position later. When permission is already held, it sets the ringtone at once and
     * clears the pending state.
     */
    private void requestStorageThenSetAs(final int ringtoneType, final int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionArg = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, a rationale dialog comes first; only its OK button
            // makes the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking again.
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any button other than OK or Cancel also clears the pending request,
                            // so a stale position cannot be used later.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // which still holds the type code set above.
                                ActivityCompat.requestPermissions(Audio517325.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }
        // Type codes 1 to 3 map to the ringtone, notification and alarm types; any other code sets
        // nothing but still clears the pending state.
        switch (ringtoneType) {
            case 1: setAsMedia(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsMedia(position, RingtoneManager.TYPE_ALARM); break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this app. Code 50 brings the
     * result back to onActivityResult, which continues with requestStorageThenSetAs when
     * permission was granted.
     */
    private void requestWriteSettingsThenSetAs(final int ringtoneType, int ringtonePosition) {
        final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
        pendingPermissionRequest = ringtoneType;
        pendingPermissionArg = ringtonePosition;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app956582"));
                        Audio517325.this.startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. When this
     * screen's playlist is not the one playing, everything is reset and the list is redrawn so no
     * row shows a playing state. Otherwise progress is read from the service and, while it plays,
     * progressUpdater is scheduled in one second.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                String text;
                // The title is only replaced when the view was cleared, no status is known, or "no
                // track" is shown, so an error or custom title set by a broadcast stays until
                // then.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }
                // getPosition and getDuration return -1 when unknown; both then show "0:00" and
                // the bar stays at 0.
                int progress = audioService.getPosition();
                text = "0:00";
                int total;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(text);
                total = audioService.getDuration();
                text = "0:00";
                if (total != -1) {
                    text = TimeFormatter.format(total);
                }
                setTotalTime(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call; only changes made by the user's finger
            // seek, and only when this playlist is the one the service plays, but the time label
            // follows the finger either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }

                    if (audioService == null) {
                        return;
                    }

                    if (isCurrentPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The playing flag from the service decides which of play or pause is shown.
            boolean faded = audioService.isPlaying();
            updatePlayPauseButtons(faded);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons; pause appears only when the service plays
     * and its playlist is this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlaying = playing && isCurrentPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses a single Toast so quick toggles replace its text instead of queuing one toast per
     * change; empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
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
     * statusText is updated even when the view cannot be found, so later checks and saved state
     * still see the latest title.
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

    /**
     * Resets the bar and the current time to zero, looking the bar up again when onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the blink also makes the time visible again, since a tick may have left it hidden;
     * it does nothing until the time view was looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With -1 the tint comes from the toolbar theme's text color, and activeColor keeps its old
     * value if no theme attribute resolves. The inactive tint is derived from the active one.
     * Transport buttons and time labels get the active tint, while the shuffle and repeat
     * indicators start with the inactive tint until their update methods recolor them.
     */
    private void applyToolbarTheme(int tintColor) {
        // -1 means no color was given, so derive it from the toolbar theme
        if (tintColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = tintColor;
            }
        } else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint, SHUFFLE keeps the current icon
     * in the active tint, and any other mode falls back to the plain icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * indicator, stores the choice and toasts the optional message. When both hold the same
     * object, the local shuffle already changed the order, hasSameOrder is true and the service
     * copy is not shuffled a second time; a separate service copy is only shuffled when its order
     * differs.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean changed = true;
                if (playlist != null) {
                    changed = !audioPlaylist.hasSameOrder(playlist);
                }
                if (changed) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Storing the mode makes getShuffleMode return it on every later call and after a restart.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; OFF is tinted
     * inactive and the other two active.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The color filter set here is replaced by the active tint at the end of the
                    // method.
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, the local playlist through its field; then
     * the indicator is redrawn and the choice stored.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Validates the request, then starts SetRingtoneService with the item, the playlist folder and
     * the ringtone type. The checks run in order (external storage mounted, playlist present,
     * valid index, not a live stream, phone radio present for ringtones) and each failure shows a
     * long toast and returns.
     */
    private void setAsMedia(int ringtonePosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(ringtonePosition)) {
            item = playlist.getItem(ringtonePosition);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds can be set on
        // devices without one.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Static because it only queries Environment; "mounted" means the shared storage can be read
     * and written.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file in the service's cache folder.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFolder(), fileName).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is not older than
     * maxAgeInMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.action.LOAD", null,
                this, Audio517325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517325_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static holder before the service starts,
     * because the SAVE intent only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.action.SAVE", null,
                this, Audio517325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517325_playlist.json");
        Audio517325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist list) {
        // Does nothing until both the service and a list exist. If the service's playlist has the
        // same content as this screen's playlist, only the playback state is copied. If the
        // content differs but it is still the same playlist, the current track is located again in
        // the new list; a different playlist makes the method return without touching the service.
        if (audioService != null && list != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                if (!audioPlaylist.contentEquals((Object) playlist)) {
                    // Another screen's playlist is playing, so the service keeps it.
                    if (!audioPlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    int selectedTrack = audioPlaylist.getCurrentIndex();
                    // The selection is rebuilt when the service has none or its index no longer
                    // points at the playing item. Example: the service plays an item that moved
                    // from index 3 to 5 in the new list; indexOf finds 5, or indexOfUri finds it
                    // when the item compares unequal, and the new list selects 5.
                    if (selectedTrack == -1 || !audioPlaylist.getItem(selectedTrack).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedTrack = list.indexOf(currentItem);
                            if (selectedTrack == -1) {
                                selectedTrack = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the list's own
                    // selection as it was.
                    if (list.isValidIndex(selectedTrack)) {
                        list.setCurrentIndex(selectedTrack);
                    }
                }
                // Copies the service's playback state into the list so rows show the right status.
                list.playbackState = audioService.getState();
            }
            // startIndex goes back to 0, as everywhere else this screen hands the service a
            // playlist.
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback, on a background
     * thread, and returns whether anything changed. The activity field must be set before execute,
     * because doInBackground reads everything through it. onPostExecute redraws the list only when
     * something changed and the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio517325 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableDownloads = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder stands in for the playing item when another playlist
                        // plays, so matches is run against it instead of a real item.
                        playingItem = AudioItem.empty();
                    }
                    int len = activity.playlist.size();

                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String currentUri = item.uri;
                            boolean isEqual = item.matches(playingItem);
                            if (activity.cacheService.hasItem(currentUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(currentUri);
                                // An entry flagged as cached loses the flag when caching is off or
                                // its file has gone.
                                if (cacheItem.cached) {
                                    if (!(enableCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(currentUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(currentUri, true);
                                    } else {
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.READY);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are enabled and
                                // the item is downloadable and not a live stream.
                                if (enableDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isEqual)) {
                                    activity.cacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The playing item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; other states leave it unchanged.
                            if (isPlaying && isEqual) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(currentUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback status is changed.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here, so the result must not be null.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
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

    /**
     * On connect the binder gives the service instance, controls are refreshed and the time blinks
     * if this playlist is paused. The playlists are then matched up: the service's copy is adopted
     * when it is the same playlist, or this screen's playlist is given to a service that has none.
     * A pending auto-play runs last, since it needs both the service and the playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only holds a reference to the service, and get may return null, which is
            // why later steps test audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isCurrentPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // the service already has a playlist
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Adopting the service's instance makes this screen and the service share
                        // one object, and the adapter is pointed at it so rows show the service's
                        // selection.
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // the service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes precedence over the generic
                // start at track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn once the service is known, because getShuffleMode and
            // getRepeatMode may fall back to its modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is told to use the shared "audio_cache.dat" file and to
     * merge this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.requestMerge("Audio517325_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The task reference is dropped together with the connection.
            activeTask = null;
        }
    };

    /**
     * Each tick shows or hides the current time, which makes it blink while paused; blinkState
     * only flips when the view exists, so ticks before the view is known change nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the seek bar and time once per second while the service plays; each run schedules the
     * next one only while playing, so pausing or stopping ends the chain. onStop clears seekBar,
     * which also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 is clamped to 0 by the SeekBar, and the time shows "0:00".
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Sets up the controls, list and playlist. Order matters: the control bar stub is inflated
     * before its buttons get click listeners, and the RecyclerView and its layout manager exist
     * before refreshAdapter or restoreScrollPosition can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio517325_activity_title);

        ViewStub stub;

        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            int layout = R.layout.music_controls;
            stub.setLayoutResource(layout);
            // NO_ID keeps the ID defined in the inflated layout itself, which onToolbarSwatchReady
            // uses to find the bar.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        boolean restoredTrackInfo = false;
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabel == -1) {
            appLabel = AppLabels.getLabelResId(this);
        }

        // Restores the track-info dialog contents, its scroll offset, the title text and the
        // refresh and expandable flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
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
        }
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so recreating the screen, for example
        // on rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is still loading or expanding for an earlier instance of this screen,
        // no new request is sent; the result broadcast will reach the receiver registered in
        // onStart. Only the flags and the refresh progress are brought back in line.
        if (Audio517325_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio517325_track_types,
                        R.array.Audio517325_track_files);
            }
            if (Audio517325_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio517325_track_types,
                    R.array.Audio517325_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted; a
                // value of 0 is passed when the track-info dialog is being restored.
                long maxAge = (!showingTrackInfo && !restoredTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with the stored shuffle and repeat modes, and shown without going through the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio517325/playlist_10";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio517325_track_files,
                        R.array.Audio517325_track_titles,
                        R.array.Audio517325_track_descriptions,
                        R.array.Audio517325_track_types);
                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshAdapter();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display;
        display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The first theme pass takes colors from the toolbar theme; onToolbarSwatchReady may
        // recolor later with a given tint.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Taps on a row play that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group ID names the action and its item ID carries the row position, which
     * onContextItemSelected reads back. Track info is only offered when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also left out on devices without a phone radio, matching the
            // check in setAsMedia.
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
            AudioListAdapter.addTrackActions(menu, position, item, playlist, audioService, cacheService);
        }
    }

    /**
     * Code 50 is the result of the write-settings screen opened by requestWriteSettingsThenSetAs.
     * If writing is now allowed and a request is pending, it continues with the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStorageThenSetAs(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ringtone type codes used as request codes, so a grant sets the pending
     * track as that sound. A denial sets nothing, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows fetched information for an item in the info dialog. It can be called from fetch
     * callbacks, so the work is posted to the UI thread, where the progress dialog (id 3) is
     * removed, the dialog fields are filled and the info dialog (id 2) is shown. Artist, album and
     * year are cleared, so only title, stream info and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    String shoutcast = "";

                    if (info == null || info == ShoutcastInfo.empty()) {
                        // no stream metadata, just use the item title
                        trackInfoTitle = item.title;
                    } else {
                        // Example: title "Station" and song "Tune" give "Station", two line
                        // breaks, then "Tune"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else trackInfoTitle = item.title;
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, each on its own line.
                        String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        status += newline;
                        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += newline + getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display the retrieved info
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /** The finished fetch's task is dropped, as showTrackInfo does. */
    static void clearTrackInfoTask(Audio517325 audio) {
        audio.metadataTask = null;
    }

    /** New track info starts at the top, as in showTrackInfo. */
    static void scrollMainTextViewToTop(Audio517325 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** The shown item is no longer pending, so a recreated screen does not fetch it again. */
    static void clearPendingItem(Audio517325 audio) {
        audio.pendingItem = null;
    }

    /**
     * Builds the two managed dialogs: id 3 is the indeterminate progress shown while info is
     * fetched, and id 2 is the track-info dialog built around trackInfoView. The framework keeps a
     * created dialog, so onPrepareDialog fills in the contents on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item, so
                        // a recreated screen will not restart it; nothing happens when no task is
                        // running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog clears the flag, so a recreated screen does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For id 2 it fills the title, or a "no title" text, and shows the
     * heading, separator and text of each section only when its value is non-empty. For id 3 it
     * starts the fetch that belongs to pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title;
                        title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            int resourceId = R.string.track_has_no_title;
                            title = getString(resourceId);
                        }
                        text.setText(title);
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    // The same show-or-hide pattern repeats below for album, year, stream info and
                    // description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    artistLine = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    artistLine = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    artistLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    artistLine = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted because the text is not laid out yet, so
                                // scrolling right away could be clamped to the old height.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            // Live streams go to ItemPicker unless their URL equals lastBadUrl, assets are read
            // through an asset file descriptor, and any other item goes to MetadataFetchTask. The
            // callbacks later hand the results to showTrackInfo.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            ItemPicker.Callback eventHandler = new Audio517325ItemCallback(this, item);
                            ItemPicker task = new ItemPicker(eventHandler);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // known bad
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    DialogCallback eventHandler = new Audio517325InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(eventHandler);
                        metadataTask = task;
                        try {
                            String asset = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and asset "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the state is cleared and the progress
                            // dialog is swapped for the item's own title and description on a later
                            // message rather than during prepare.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        break;
                    }
                    MetadataFetchTask task = new MetadataFetchTask(eventHandler);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // With nothing to fetch, the progress dialog is removed and the failure
                    // reported once prepare has finished.
                    if (handler != null) {
                        // The posted toast runs after prepare has finished.
                        handler.post(new Audio517325ErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null URL and for the last URL saved as bad; true otherwise.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Binds the player service unless it is bound or already binding, binds the cache service, and
     * registers the three local receivers. Each receiver is created only while its field is null,
     * and onStop unregisters it and clears the field, so each start registers one of each.
     * updateControls then shows the current state before any broadcast arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerType p = PodcastPreferences.getPlayerType(this);
        playerType = p;

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent audioIntent = new Intent("com.mivorio.dev842139.app956582.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with the start intent, while the playerType field read above
            // is kept separately.
            audioIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the offline cache service: cacheConnection hands it the cache files.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Attach the AudioService broadcasts
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Attach the PlaylistManager broadcasts
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }

        updateControls();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the list menu. The share item becomes a toolbar action or is removed, and the
     * refresh item is kept only when needRefreshAction is set. If showRefreshItem ran before the
     * menu existed, its progress is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true without reaching super. The repeat items count as handled
     * only when a playlist exists, and the shuffle items leave doDefault true, so super is still
     * called for them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doDefault = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doDefault = false;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                doDefault = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                doDefault = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    doDefault = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    doDefault = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    doDefault = false;
                }
                break;
            case R.id.share: {
                String message = "";
                // While the service has a prepared track, the share text is its now-playing title
                // plus the URI of a remote item, e.g. "listening to Song u". Otherwise the
                // selected local item is described, and as a last resort the app label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = describeItem(current);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                doDefault = false;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
        }
        if (doDefault) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes each time the menu
     * opens; repeat modes other than ONE_TRACK and ALL_TRACKS mark "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item ID is the row position set in onCreateItemContextMenu, so -1 means the entry did
     * not come from there. The group ID picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean notifyAdapter = false;
        Intent intent = null;
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Groups 1 to 3 ask for write-settings access first when it is missing, and for
                // the storage permission otherwise; both paths end in setAsMedia.
                if (ringtoneMenuEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet) {
                        requestStorageThenSetAs(1, menuId);
                    } else {
                        requestWriteSettingsThenSetAs(1, menuId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet) {
                        requestStorageThenSetAs(2, menuId);
                    } else {
                        requestWriteSettingsThenSetAs(2, menuId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet) {
                        requestStorageThenSetAs(3, menuId);
                    } else {
                        requestWriteSettingsThenSetAs(3, menuId);
                    }
                }
                break;
            }
            // A missing playlist shows an error and still reports the selection as handled.
            case 4:
                if (shareMenuEnabled) {
                    AudioItem selected = null;
                    if (playlist != null) {
                        selected = playlist.getItem(menuId);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (selected != null) {
                        String message = describeItem(selected);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, appLabel));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // The info fetch itself starts in onPrepareDialog for id 3, which reads pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuId);
                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a track and then plays it. A PendingIntent for the service's play action,
            // with the track index, playlist ID, manager prefix, title and a playlist-load
            // PendingIntent, is passed to the cache service to fire once the download ends.
            // Separate IdGenerator request codes keep the two PendingIntents from being merged
            // into one.
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        int requestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        String title = selected.title;

                        intent = new Intent("com.mivorio.dev842139.app956582.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", menuId);
                        intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            String playlistId = currentPlaylist.id;
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_ID", playlistId);
                        }
                        String prefix = Audio517325_PlaylistManager.getPrefix();
                        intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio517325_PlaylistManager.createLoadIntent(this, "Audio517325_playlist.json");
                        int loadRequestCode = IdGenerator.nextId();
                        PendingIntent loadPending = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // Without a bound cache service the download is started through an
                            // intent carrying the same auto-play PendingIntent.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            } else {
                                cacheService.download(selected.uri, false, true, playIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // A download without auto-play, sent through the bound service or, when none is bound,
            // through a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(selected.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(menuId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(menuId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Restarts a track from its beginning: the playing track is sought to 0, and its saved
            // progress in the cache, or that of any other track, is reset to 0 so the row redraws
            // from the start.
            case 18: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(menuId), 0);
                        }
                        notifyAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(menuId), 0);
                        notifyAdapter = true;
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the downloaded file, through the bound cache service or a DELETE intent when
            // none is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuId);
                    if (selected != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI", selected.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteDownload(selected.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The scroll offset is read from the live dialog view only while it is open; otherwise the
     * last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Clearing seekBar and
     * titleView makes progressUpdater stop and the next start look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio517325_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing serviceStarted lets the next onStart bind again.
            serviceStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        blinkTimer.stop();
        hideRefreshItem();
    }

    /**
     * A background color other than -1 recolors the control bar; the icon color then drives
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist: expanded on the manager's
     * side means expanding again, saved means reloading with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio517325_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to expand the track resources into a full playlist and save it
     * afterwards. A playlist carrying this screen's ID, modes and owner class is published through
     * the static holder first, and the resource IDs travel as extras. The result arrives as
     * PLAYLIST_EXPANDED, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio517325_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio517325/playlist_10";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio517325_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio517325_track_files);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio517325_track_titles);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio517325_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio517325_track_types);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517325_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Collapses the refresh action and forgets any deferred start of its progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the menu item does not exist yet, the progress start is deferred by setting
     * startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshItem() {
        boolean isUpdating = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            isUpdating = false;
        }
        startProgressWhenReady = isUpdating;
    }

    /**
     * Creates the adapter on first use and afterwards only hands it the current playlist; then the
     * saved scroll position is restored. With both a playlist and a service, a requested or
     * pending auto-play runs only when the service is stopped, or paused on another playlist, so
     * current playback is not cut off.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio517325);
            recyclerView.setAdapter(adapter);
        } else {
            // Adapter created, but the playlist may have been modified.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it is only
                // attempted once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Play sends the service's play action for the current index, or 0 without a playlist.
     * Previous and next go to the service when this playlist is playing; otherwise they only move
     * the local selection and redraw the list. Shuffle toggles between sequential and shuffled,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int buttonId = v.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // The screen's playlist is handed over first so the index refers to the same list
                // the service will play.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (buttonId == R.id.prev) {
            if (isCurrentPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isCurrentPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            Playlist.PlaylistShuffleMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.PlaylistRepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, and returns at once while another screen's
     * playlist is playing. STATE_CHANGED maps each playback state to buttons, blink and progress
     * and then redraws the list; POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that is not a PlaybackState, and for a missing
                // extra.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, pause is offered already and the position starts from
                        // zero.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is emptied unless it already says "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // A paused track shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app956582.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text becomes "no track". A non-empty text received while the
            // service is stopped and a title is shown becomes an empty title.
            if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            if ("com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's
     * playlist, keep the current shuffle and repeat modes, sync it to the service and redraw the
     * list; LOADED also saves it again and refreshes the controls. NOT_LOADED falls back to
     * expanding, and an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // playlist with the old one; true when the service has no playlist or the same
                // one.
                boolean usingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.PlaylistRepeatMode repeat = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio517325_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was on this playlist or had none, it is handed the new
                    // instance so both keep using the same object.
                    if (usingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused track keeps blinking after the list is replaced.
                    if (audioService != null && isCurrentPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.PlaylistRepeatMode repeat = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio517325_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (usingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Refresh progress stops after any EXPANDED broadcast, even when the manager had
                // no playlist to hand over.
                hideRefreshItem();
                return;
            }
            if ("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws when the status text is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
