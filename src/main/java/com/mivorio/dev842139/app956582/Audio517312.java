package com.mivorio.dev842139.app956582;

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

import com.mivorio.dev842139.app956582.AudioService.PlaybackState;
import com.mivorio.dev842139.app956582.Playlist.PlaylistRepeatMode;
import com.mivorio.dev842139.app956582.Playlist.PlaylistShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar, and also the adapter's row-click and
 * row context-menu listener, so control taps, row taps and long presses all end in methods of this
 * class that share the playlist and service fields below.
 */
public class Audio517312 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * Parent activity navigation checker
     */
    private static NavigationChecker parentChecker = new NavigationChecker();
    private static boolean defaultFlag = true;
    /**
     * Built on the thread that creates the activity, which is the main thread, so runnables posted
     * to it from fetch callbacks (showTrackInfo, the asset fallback and the error toast) run where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once from
     * AppLabels, and both share paths use it for the fallback text when no track text can be
     * built.
     */
    int appLabelResId = -1; // needed by share intent
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list's playlist. It stays null until it is built from the resource arrays in onCreate or
     * delivered by a playlist manager broadcast. It may be swapped for the service's own instance
     * when both are the same playlist, so that both sides then share one current index and one
     * play state.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when there is no title view. It is saved as
     * StatusText and compared with the no_track string to decide whether a new title may overwrite
     * it.
     */
    private String statusText;
    private Toast toast = null;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ActiveTask loadingState;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track arrays make the playlist expandable. The list then comes from
     * Audio517312_PlaylistManager instead of being built here, the refresh menu item is offered,
     * onRestart re-checks the saved copy and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * normalTint colours the controls and labels, and activeTint colours the shuffle and repeat
     * indicators in their SEQUENTIAL or OFF look. Both keep the literal start value until
     * applyToolbarColor derives them from the toolbar theme or a swatch colour.
     */
    private int toolbarColor, normalTint = 0xdfffffff, activeTint = 0xdfffffff;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
     * records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can expand the item later; both flags survive recreation through the bundle.
     */
    private boolean needRefreshAction, startProgressWhenReady;
    /**
     * Null whenever the menu has no refresh item; showRefreshAction then defers the progress and
     * hideRefreshAction only clears the flag.
     */
    private MenuItem refreshItem;
    /**
     * True between onServiceConnected and onStop or a disconnect; onStart and playTrack call
     * bindService only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called but before the connection is reported, so onStart does
     * not bind a second time in that gap; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Receives the AudioService binding requested in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on each connection, and the order matters: the UI is first refreshed from the
        // service's current state, then the service and activity playlists are reconciled, and
        // only then is a pending track played, so playTrack works on the playlist the service will
        // use. Indicator refresh comes last because the mode getters fall back on the playlist and
        // the service, which are now set. audioService is checked for null before each use below.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // bind and update display
            serviceBound = true;
            updatePlaybackUi();
            // A player already paused on this playlist starts the time-label blink at once, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Playlists are reconciled only when both the list and the service exist; an
            // expandable list still loading is handed over later by PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is filled with ours, with startIndex 0 and
                // autoplay off, so the service holds the tracks without starting playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so the current index, play state and shuffle order on screen are
                    // the ones the service uses; a different playlist in the service is left in
                    // place.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start. It is
                // reset to -1 after use, so a later reconnection does not start the same track
                // again, and restorePending is cleared because the explicit track takes its place.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy, so a
        // non-null audioService alone does not tell whether the binding is live.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // unbind
            serviceBound = false;
        }
    };
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, onCreate restores it, and onPrepareDialog scrolls back to it; showTrackInfo resets it
     * to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The text fields from here to the description fill the info dialog. Each is saved and
     * restored with the instance state. In onPrepareDialog a null or empty value hides that
     * section's heading, divider and text, except the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as
     * GettingTrackInfo so a recreated activity knows a fetch was running, and it is cleared when
     * the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be visible; OK and cancel clear it. It is saved so that,
     * on recreation, onCreate passes a max age of 0 instead of 86400000 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * On connection the cache service receives two fixed file names, one through
     * setCurrentFilename and one through requestMerge. On disconnection cacheBound is cleared, so
     * the next onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // bind and update display
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.requestMerge("Audio517312_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // unbind
            cacheBound = false;
            loadingState = null;
        }
    };
    /**
     * When set, the first list refresh or service connection that has a playlist starts track 0;
     * refreshList does so only if the service is stopped or paused on another playlist. onCreate
     * clears it.
     */
    private boolean restorePending;
    private int rotationIndex = -1;
    /**
     * The ringtone, notification, alarm and share flags gate both the context-menu entries in
     * onCreateItemContextMenu and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is shown as an always-visible action or removed from
     * the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Bound cache service, null until cacheConnection reports it. When it is null, the download,
     * delete and play-from-cache actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Index to play once both a service and a playlist are available; -1 means none.
     * onServiceConnected or refreshList consumes it, whichever sees both first.
     */
    private int autoPlayTrack = -1;
    /**
     * URL for which live-stream info is not fetched: isNewUrl rejects it, and onPrepareDialog then
     * shows empty stream info. volatile makes a write on one thread visible to reads on another,
     * and the value survives recreation through the bundle.
     */
    volatile String lastBadUrl;
    /**
     * Cache sync task; onStop cancels and drops it, so its result is not applied after the
     * activity stops.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Cached after the first lookup; updatePlayPauseButtons shows one of them and hides the other.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Visibility that the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set-as request code (1 ringtone, 2 notification sound, 3 alarm sound, as the context-menu
     * groups use them) and track index waiting for a permission; -1 means nothing is waiting.
     * Grant results, refusals and dismissed dialogs reset both.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Root view of the info dialog. It is inflated in onCreateDialog and reused by onPrepareDialog
     * to fill the fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Toggles the current-time label while playback is paused. The Paused state starts it;
     * startTitleBlink stops it and makes the label visible again, and onStop also stops it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        // toggles the current time display while paused

        @Override
        public final void run() {
            // If the label is missing, the tick does nothing, and blinkVisible is not flipped
            // either.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run reposts itself through the seek
     * bar, so the chain ends on the first run after playback stops, or once onStop has cleared
     * seekBar, because the null check then skips the whole body including the repost.
     */
    private Runnable progressUpdater = new Runnable() {

        // update progress bar

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means the service reports no position, so the time label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // update once
                    // a second
                }
            }
        }
    };

    /**
     * Request 50 is the system write-settings screen opened by requestSettingsPermission. The
     * result code is ignored and the permission is read again instead. If it is now granted and a
     * set-as request is waiting, that request continues to the storage-permission step; otherwise
     * the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {

        // check for activity result we were looking for
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // handle activity result if not handled here
        super.onActivityResult(request, result, data);
    }

    // looks for expired playlists
    @Override
    protected void onRestart() {
        // Only expandable playlists are checked again on return from the background. If the
        // manager reports EXPANDED, the expansion runs again; if it reports SAVED, the saved file
        // is loaded with a maximum age of 86400000 ms, which is 24 hours. Any other status leaves
        // the list as it is.
        super.onRestart();
        // if playlist expandable do checks and actions to ensure playlist is current
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio517312_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds the screen in a fixed order: control bar, list, restored state, intent extras, then
     * the playlist. refreshList needs the recycler view, and the restored flags decide how the
     * playlist is obtained. Tints are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // allow base class to create activity
        super.onCreate(savedInstanceState);

        // set up local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set activity title
        setToolbarTitle(R.string.Audio517312_activity_title);

        // install music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID makes the inflated root keep
        // whatever id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only after inflation, and each null check lets a layout leave out
        // that control.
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

        // set up recycler view
        recyclerView = findViewById(R.id.recycler);
        // improves performance
        recyclerView.setHasFixedSize(true);
        // linear layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while the value is still -1.
        if (appLabelResId == -1) {
            appLabelResId = AppLabels.getLabelResId(this);
        }

        // True when the activity is recreated behind the info dialog or a running info fetch; it
        // makes the playlist load below use a max age of 0 rather than 86400000 ms.
        boolean runningBehindDialog = false;
        // get saved bundle values, if any
        if (savedInstanceState != null) {
            // get state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            runningBehindDialog = showingTrackInfo;
            // remember these so we don't fetch a playlist file that was not found
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // get track if getting info
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // we are getting metadata for a track
                runningBehindDialog = true;
            }
            // get track info data fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // get scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            // title
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the control bar; a null value leaves the layout's
            // default.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // show refresh icon
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // The restored expandability is what remains in effect if the manager is busy below,
            // because that branch recomputes it only on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get intent extras
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not restart the same
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // restore playlist variables
        restorePending = false;

        // see if playlist is being expanded
        if (!Audio517312_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio517312_track_types,
                            R.array.Audio517312_track_files);

            // expandable menus need a way to reset the list
            if (playlistExpandable) {
                // Expandable lists are filled later. loadPlaylist asks the manager for the saved
                // copy; PLAYLIST_LOADED installs it, and PLAYLIST_NOT_LOADED starts
                // expandPlaylist, whose PLAYLIST_EXPANDED broadcast installs the result. Example:
                // a fresh start loads with 86400000, while a recreation with the info dialog up
                // loads with 0.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !runningBehindDialog ? 86400000L : 0L);
            } else {
                // set up playlist from resource arrays
                // track title, description, and url will be in lists defined above
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes. They use the same id that expandPlaylist
                // uses, and refreshList shows them at once.
                expander.id = "Audio517312/playlist_3";
                expander = expander.withResources(this, R.array.Audio517312_track_files,
                        R.array.Audio517312_track_titles,
                        R.array.Audio517312_track_descriptions,
                        R.array.Audio517312_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // set up list to show playlist
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so no second request is sent; its
            // broadcast will install the playlist. Expandability is recomputed only on a fresh
            // start, because a recreation has already restored it.
            if (savedInstanceState == null) {
                // save playlist is expandable for use in refresh
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio517312_track_types,
                                R.array.Audio517312_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh progress is shown again; if the menu does not exist
            // yet, showRefreshAction defers it.
            if (Audio517312_PlaylistManager.isExpanding(this)) {
                // show refresh action
                showRefreshAction();
            }

        }

        // set stream for media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // maybe load ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save rotation index for comparison on return
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves rotationIndex at -1.
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        // apply theme
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, and id 3 is the progress dialog shown while
     * info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so the flag saved in onSaveInstanceState
            // no longer reports the dialog after the user closes it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // prevent non-async activity from reappearing
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Cancelling the progress dialog while a task runs cancels the task and forgets the
            // item. removeDialog(3) then discards this dialog, so the next showDialog(3) builds
            // and prepares a fresh one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Share becomes an always-visible action when enabled and is removed otherwise. The refresh
     * item is kept only when needRefreshAction is set; if refresh progress was requested before
     * the menu existed, it is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // process menu
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // handle share menu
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
            // remove menu item
            menu.removeItem(R.id.share);
        }

        // save refresh item
        if (needRefreshAction) {
            // Holding the item lets showRefreshAction and hideRefreshAction expand and collapse
            // its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // handle parent
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * The ad container is filled again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the fetch before the base class runs means AsyncTask reports onCancelled for it
     * instead of onPostExecute.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even when no task is running, so no state still points at a track after destroy.
        trackInfoItem = null;
        // allow service reference to be garbage collected
        audioService = null;

        // allow base class to handle destroy
        super.onDestroy();
    }

    /**
     * processed starts true, and every case that sets it false is also passed to the base class.
     * The shuffle items are applied here and still passed on; the repeat items need a playlist,
     * and without one the base class gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // return flag
        boolean processed = true;

        // process menu choice
        switch (item.getItemId()) {
            // Stop is sent through startService with the stop action the service itself supplies,
            // not as a direct method call.
            case R.id.stop:
                // stop music playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            // Share text, in order of preference. With a prepared player, listening_to is filled
            // with the now-playing text (skipped when empty or equal to no_track), and the item
            // URI is added when the item is remote. Otherwise the share text of the playlist's
            // current track is used. Otherwise listening_to gets the app label. Example: now
            // playing Song from remote URI u gives listening_to(Song), a space, then u.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                // Fallback when neither path produced text, for example a prepared player with no
                // title playing a local item.
                if (text.length() == 0) {
                    String label = AppLabels.getLabel(this, appLabelResId);
                    text = getString(R.string.listening_to, label);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // The scroll position is saved before expanding, so refreshList scrolls back to it
            // when PLAYLIST_EXPANDED replaces the list.
            case R.id.refresh:
                saveListState();
                // expand playlist
                expandPlaylist();

                // event for analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                // let parent handle message
                processed = false;
                break;
        }

        // check for menu selection we didn't handle
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause records the list position, play state and current track in the activity's private
     * preferences, which restoreScrollPosition later reads.
     */
    @Override
    public void onPause() {
        // call base class
        super.onPause();

        // save app state
        saveListState();

        // be ready to stop expanding if retaining instance state
        retainingInstance = false;
    }

    /**
     * Runs each time showDialog shows a managed dialog. Id 2 copies the saved fields into the info
     * dialog's views; id 3 starts the fetch whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo holds; otherwise the dialog keeps
                // whatever it showed before.
                if (showingTrackInfo && trackInfoView != null) {

                    // fill data in dialog
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream status and description follow one pattern: a
                    // non-empty value shows the heading, divider and text, and a null or empty
                    // value hides all three, so no section shows an empty heading.
                    View hdr = trackInfoView.findViewById(R.id.artist_heading);
                    View div = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    div = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    div = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    div = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    div = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved offset is applied only when a description exists. It is
                            // posted to the scroll view, so it runs after this setup has finished
                            // and the new text can be measured.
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
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by track kind. Live streams use ItemPicker unless the URL is the
            // last bad one, in which case empty stream info is shown at once. Other tracks read
            // file metadata: assets through an asset file descriptor, and everything else by URL
            // through MetadataFetchTask. The running task goes into trackInfoTask, so cancel and
            // onDestroy can stop it.
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLive()) {
                        if (isNewUrl(item.uri)) {
                            ItemPicker picker = new ItemPicker(new Audio517312ItemCallback(this, item));
                            trackInfoTask = picker;
                            picker.execute(new String[]{item.uri});
                        } else {
                            // no data was found, so fake up empty info
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // not a live stream, so get MP3 metadata
                        DialogCallback callback = new Audio517312InfoCallback(this, item);
                        if (item.isAsset()) {
                            // asset uses path in tile
                            AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            try {
                                // get path and name
                                String path = item.uri;
                                // Asset paths are relative to the playlist's folder when one is
                                // set. Example: folder audio and uri a.mp3 give audio/a.mp3, while
                                // a null or empty folder leaves a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which sends control to the fallback below.
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The task never started, so its state is cleared here and the
                                // info dialog opens with the title and description only.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio517312InfoFallback(this, item));
                                }
                            }
                        } else {
                            // other urls use web address in title
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            // Stored before execute, so cancelling the progress dialog reaches
                            // this task.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // no track to get info for
                    if (handler != null) {
                        handler.post(new Audio517312ErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu is about to show, ticks the submenu entries that match the current modes,
     * so changes made with the indicator buttons appear here too. Example: repeat ONE_TRACK ticks
     * repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // set shuffle menu items
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                PlaylistShuffleMode mode = getShuffleMode();
                int shuffleItemId = (mode == PlaylistShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // set repeat item
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                PlaylistRepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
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

        // prepare base class
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setAsWithPermission and map to set-as types 1, 2 and 4,
     * named ringtone, notification sound and alarm sound by getRingtoneTypeName. The track index
     * is the one stored when the request was made. Pending state is cleared after every code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the last bad URL, the refresh flags, the expandability and the
     * title, so onCreate can rebuild the screen. trackInfoItem is written only while a fetch runs.
     * The scroll offset is read from the live view only while the dialog shows; otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // call base class
        super.onSaveInstanceState(bundle);

        // preserve track with info we are getting
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // save most recent bad url
        bundle.putString("LastBad7Html", lastBadUrl);

        // get current track info
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // get track info data fields
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; each receiver is created and
     * registered only while its field is null, and onStop nulls it again. The UI refresh at the
     * end uses whatever service reference exists; with none it shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev842139.app956582.audio.action.START", null, this,
                    AudioService.class);
            // The START action with player type 0 serves as the binding intent. BIND_AUTO_CREATE
            // creates the service if needed, and onServiceConnected continues the setup.
            intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the offline cache service: cacheConnection hands it the cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register local broadcast receivers
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error;
            // AudioServiceReceiver ignores all of them unless the service plays this playlist.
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
        // SetRingtoneService reports success or an error through these two actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The playlist manager's answers to LOAD, EXPAND and SAVE requests, plus its errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache task, unbinds both services, unregisters the receivers, drops the cached seek bar and
     * title views, stops the blink and hides the refresh progress. audioService itself is kept
     * until onDestroy.
     */
    @Override
    public void onStop() {
        // call base class
        super.onStop();

        // save playlist unless one of the PlaylistManager actions is happening
        if (playlistExpandable &&
                !Audio517312_PlaylistManager.isSavingOrExpanding(this)) {
            // run service to save
            savePlaylist();
        }

        // stop cache update
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // close player service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister broadcast receivers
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

        // clean up views
        titleView = null;
        // Cleared so that the next updatePlaybackUi or setTrackTitle looks them up again; the time
        // labels stay cached.
        seekBar = null;
        progressBlinker.stop();

        // hide refresh progress
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * primaryColor -1 means no swatch colour. The control bar background changes only for a real
     * colour, while the tints are recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // colors controls background
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // apply new colors
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        // save playlist
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.action.SAVE", null, this,
                Audio517312_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517312_playlist" +
                ".json");
        Audio517312_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service. A shell
     * playlist with the list's id, origin, modes and owner becomes the manager's current playlist,
     * the array resource ids go in the intent, and SAVE_AFTER_EXPANDING asks for the result to be
     * saved. PlaylistManagerReceiver hides the progress on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // expand playlist
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio517312_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio517312/playlist_3";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio517312_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID", R.array.Audio517312_track_files);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio517312_track_titles);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio517312_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio517312_track_types);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517312_playlist" +
                ".json");
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // show refresh action
        showRefreshAction();
    }

    /**
     * Asks the manager for the saved playlist file with a maximum age. onCreate passes 86400000
     * ms, which is 24 hours, or 0 when recreated behind the info dialog; onRestart passes
     * 86400000. PlaylistManagerReceiver installs the list on PLAYLIST_LOADED and starts an
     * expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.action.LOAD", null,
                this, Audio517312_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME", "Audio517312_playlist" +
                ".json");
        intent.putExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // fills list and sets up adapter
    private void refreshList() {
        if (recyclerView == null) {
            // list not set up yet
            return;
        }
        // see if need new adapter
        if (recyclerView.getAdapter() == null) {
            // set up adapter
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio517312));
        } else {
            // set new playlist
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            // Later calls reuse the adapter and only give it the new playlist.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved scroll position
        restoreScrollPosition();

        // Starts playback only when both a playlist and a service exist. The requested track plays
        // if the service is stopped, or paused on a different playlist; a service paused on this
        // one is left alone. Example: autoPlayTrack 3 with the service paused on this playlist
        // plays nothing, yet autoPlayTrack is still reset to -1. Without a service nothing is
        // consumed, and onServiceConnected handles the track instead.
        if (playlist != null) {
            // starting playback?
            if (audioService != null) {
                // play track if service is active or paused on another playlist
                if (autoPlayTrack >= 0) {
                    boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without a pending restore the method ends here and leaves restorePending
                    // unchanged.
                    if (!restorePending) {
                        return;
                    }
                    boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                        playTrack(0);
                    }
                }
                restorePending = false;
            }
        }
    }

    /**
     * One preference file holds PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app956582.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadShufflePref returns null only when getPrefs does, and
     * only then are the playlist's mode, the service's mode and finally SEQUENTIAL tried, in that
     * order.
     */
    private PlaylistShuffleMode getShuffleMode() {
        // start with saved preference
        PlaylistShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                // playlist has shuffle mode
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // use playlist default
                mode = PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private PlaylistShuffleMode loadShufflePref() {
        PlaylistShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE",
                    PlaylistShuffleMode.SEQUENTIAL.name());
            // A missing value reads as SEQUENTIAL. A stored name that is not a PlaylistShuffleMode
            // constant makes valueOf throw IllegalArgumentException.
            mode = PlaylistShuffleMode.valueOf(shuffle);
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the preference, then the playlist, then the service, and OFF
     * when nothing else is available.
     */
    private PlaylistRepeatMode getRepeatMode() {
        // start with saved preference
        PlaylistRepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                // playlist has repeat mode
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // use playlist default
                mode = PlaylistRepeatMode.OFF;
            }
        }
        return mode;
    }

    private PlaylistRepeatMode loadRepeatPref() {
        PlaylistRepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE",
                    PlaylistRepeatMode.OFF.name());
            // A missing value reads as OFF. An unknown stored name makes valueOf throw
            // IllegalArgumentException.
            mode = PlaylistRepeatMode.valueOf(repeat);
        }
        return mode;
    }

    // restore scroll position
    private void restoreScrollPosition() {
        // Reads listIndex from the activity's private preferences, 0 when absent, and scrolls so
        // that row comes into view.
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // get list index to display
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current state of the activity.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Only fully visible rows count. The call returns -1 when no row is fully visible, for
            // example with an empty list, and 0 is stored instead, so restoreScrollPosition never
            // reads -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Play state and current track are saved beside the position only when a
                        // playlist exists.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service and a playlist that isSamePlaylist matches against the service's
     * playlist. AudioServiceReceiver, the seek bar, the pause button and the previous and next
     * buttons all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadUrl, which may itself
     * be null.
     */
    private boolean isNewUrl(String url) {
        // url is okay if does not match bad one
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only with a bound cache service and a non-empty path that exists as a file inside its
     * cache folder.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFolder(), path).exists();
    }

    // moves the playing position of the service playlist to a new playlist and hands it to the service
    private void replacePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // When the service playlist's content equals the activity's playlist, the new
                // playlist keeps its own index; only changed content triggers the position search.
                if (!currentPlaylist.contentEquals(playlist)) {
                    // Changed content that belongs to a different playlist means the service is
                    // playing something else, so the service keeps its own playlist and nothing is
                    // handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used when its item at that index is the one
                    // playing. Otherwise the playing item is searched in the new playlist, first
                    // by item and then by URI. Example: old index -1 with the playing item at
                    // position 6 of the new list gives 6; no playing item gives -1.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !currentPlaylist.getItem(index).matches(
                            audioService.getCurrentItem())) {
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
                    // Invalid indices, including -1, leave the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's play state, whether or not its index
                // was moved.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is set to 0 after the hand-over, as at every other setPlaylist call in
            // this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Stream status fetched for item by ItemPicker (an empty info after a failed fetch). */
    void onShoutcastInfoLoaded(AudioItem item, ShoutcastInfo info) {
        // Uses the same showTrackInfo as the empty-info path in onPrepareDialog, so a live stream
        // opens the same dialog whether or not its info could be fetched.
        showTrackInfo(item, info);
    }

    /** The info dialog opens scrolled to its top. */
    void scrollMainTextViewToTop() {
        trackInfoScrollY = 0;
    }

    /** A track without a description shows none. */
    void ensureDescription() {
        if (trackInfoDescription == null) {
            trackInfoDescription = "";
        }
    }

    /** The fetch is over once its dialog shows, so Back and a recreation leave it alone. */
    void endTrackInfoFetch() {
        // With both cleared, onSaveInstanceState no longer writes GettingTrackInfo, so a
        // recreation after this point does not see a fetch in progress.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // sets up small view to show shoutcast metadata and track info
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // set up shoutcast info if any
                    if (info == null
                            || info == ShoutcastInfo.empty()) {
                        // The comparison is by identity with the shared empty instance, which
                        // onPrepareDialog passes for a bad URL.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: track Radio with song Tune gives Radio, two line separators,
                        // then Tune; an empty song title leaves just Radio.
                        String lf = System.getProperty("line.separator");
                        trackInfoTitle =
                                (info.getSongTitle().length() > 0) ?
                                        (item.title + lf + lf + info
                                                .getSongTitle()) :
                                        item.title;
                        // status 0 reads as offline and any other value as online. The five lines
                        // are joined with the platform line separator, with no trailing separator.
                        String statusDisplay =
                                getString((info.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String currentListenersDisplay =
                                (getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners));
                        String peakListenersDisplay =
                                (getString(R.string.metadata_peak_listeners, info.peakListeners));
                        String maxListenersDisplay =
                                (getString(R.string.metadata_max_listeners, info.maxListeners));
                        String bitrateDisplay =
                                (getString(R.string.metadata_bitrate, info.bitrate));
                        StringBuilder sb = new StringBuilder();
                        sb.append(statusDisplay).append(lf)
                                .append(currentListenersDisplay).append(lf)
                                .append(peakListenersDisplay).append(lf)
                                .append(maxListenersDisplay).append(lf)
                                .append(bitrateDisplay);
                        trackInfoShoutcast = sb.toString();
                    }
                    // track info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself; a null value hides its section
                    // in onPrepareDialog.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), so onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    // show dialog
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, shows the shuffle icon in activeTint; SHUFFLE keeps the
     * current icon and tints it normalTint. Layouts without the indicator skip all of this.
     */
    private void updateShuffleIndicator(PlaylistShuffleMode mode) {
        // set shuffle indicator
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) {
            // not using indicators
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it, and
     * shows the toast if one is given. Shuffling reorders the list, so a service playlist whose
     * order already matches ours is not shuffled a second time.
     */
    private void setShuffleMode(PlaylistShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == PlaylistShuffleMode.SHUFFLE) {
                // order list will change
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == PlaylistShuffleMode.SHUFFLE) {
                // order list will change, if not already shuffled above
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }
        // update indicator
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in activeTint, ONE_TRACK shows the repeat-one icon in normalTint,
     * and ALL_TRACKS shows the repeat icon in normalTint; any other value looks like OFF.
     */
    private void updateRepeatIndicator(PlaylistRepeatMode mode) {
        // set repeat indicator
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button == null) {
            // not using indicators
            return;
        }
        switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
     * through its playlist. The activity playlist, the indicator and the REPEAT_MODE preference
     * are updated after that.
     */
    private void setRepeatMode(PlaylistRepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // update indicator
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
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

    // stops blinking and shows the current time
    private void startTitleBlink() {
        // Called whenever playback is not paused, so a stop or resume never leaves the time label
        // hidden halfway through a blink.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only while the service plays this playlist. Example: isPlaying true
     * while the service is on another list shows the play button, and pressing it hands this
     * playlist over.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // show play button or pause button, not both

        // show pause if playing and playing same playlist
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Looked up on every call, because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            // music controls not shown
            return;
        }
        // Without a service playing this playlist, the bar is reset to a disabled, empty state,
        // the blink stops and the rows are redrawn.
        if (audioService == null || !isPlayingThisPlaylist()) {
            // service disconnected or not playing this playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        // An unprepared player leaves the bar enabled at 0 and changes neither the times nor the
        // title.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView != null) {
                // An existing title view is overwritten only when it shows nothing or no_track, so
                // an error message, or a blank set after stopping, is kept. A null titleView, as
                // after playTrack or onStop, forces the now-playing text.
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
            } else {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // Starts the once-a-second updater while playing; the updater stops rescheduling once
            // playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000); // update once a
                // second
            }
        } else {
            // no track to be shown
            seekBar.setProgress(0);
        }

        // The listener is installed again on every call. A user drag seeks only when this playlist
        // is playing, but the time label follows the thumb whenever a service exists; changes made
        // by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // update current time display
                        setCurrentTime(TimeFormatter.format(progress));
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Both time setters look up their label once and reuse it afterwards; a missing label turns
     * them into no-ops.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            // get display
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            // get display
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's index even when playback cannot start. With a row item and a service,
     * the playlist is handed over with startIndex 0 and autoplay off, and a PLAY intent carrying
     * the index is started. If the service is not bound, the same intent is used to bind and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // set current index
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing plays before refreshList has installed one.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // set playlist for service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // start service
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", index);
            startService(intent);
            // update view
            titleView = null;
            // bind if not already bound
            if (!serviceBound) {
                // The PLAY intent doubles as the bind intent, and serviceStarting stops onStart
                // from binding again before the connection arrives.
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view at once if the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu expands the item later. After an
     * immediate expand the flag is false.
     */
    private void showRefreshAction() {
        // show refresh progress now or when the menu item is ready
        boolean saveToStart;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            saveToStart = false;
        } else {
            saveToStart = true;
        }
        startProgressWhenReady = saveToStart;
    }

    /**
     * Collapses the action view if present and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        // return to start state
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even without a title view, so the text is saved and applied later.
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
     * Builds listening_to with a description of the item. A title gets album, artist and year in
     * parentheses, comma separated, with empty ones skipped, and a remote item appends its URI.
     * Without a title only the URI is used; with neither, or a null item, listening_to gets an
     * empty string. Example: title T, album A, no artist, year 1999 and remote URI u give T (A,
     * 1999) u.
     */
    private String buildShareText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title, album, artist, year;
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * True only when external storage is mounted for reading and writing; read-only media count as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        // see if external storage is mounted for read/write
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid index, a non-live item and, for
     * type 1, a phone radio. Each failure shows a toast. On success the item, the playlist folder
     * and the type go to SetRingtoneService, which reports back through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int type) {
        if (isExternalStorageMounted()) {
            // see if there is a playlist
            if (playlist != null) {
                // see if index is valid
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
                        : null;
                if (item != null) {
                    // see if item is live stream
                    if (!item.type.isLive()) {
                        // ringtones need a phone
                        if (!hasPhoneRadio() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // pass track to service for setting
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    } else {
                        // resource is a stream
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // no item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage not ready
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names, and any other value throws IllegalArgumentException, so
     * callers must pass the mapped type and not request code 3.
     */
    private String getRingtoneTypeName(int type) {
        int ringtoneTypeResId;
        switch (type) {
            case 1:
                ringtoneTypeResId = R.string.ringtone;
                break;
            case 2:
                ringtoneTypeResId = R.string.notification_sound;
                break;
            case 4:
                ringtoneTypeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(ringtoneTypeResId);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneRadio() {
        boolean found = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            found = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } // else assume phone can make calls

        return found;
    }

    /**
     * Each entry uses its group id as the action and the track index as the item id, and
     * onContextItemSelected reads both back. Example: long-pressing row 5 adds entries with item
     * id 5 in groups 6, 1, 2, 3 and 4, as far as each is enabled. An invalid index or a missing
     * playlist gives no entries at all. Track info needs a real item, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // track actions
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
            // Groups 11-19: the download and playback entries, each only where its handler acts.
            AudioListAdapter.addTrackActions(menu, index, item, playlist, audioService, audioCacheService);
        }
    }

    /**
     * The group id names the action and the item id is the track index; item id -1 belongs to the
     * base class. Set-as groups 1 to 3 check the write-settings permission first, then either
     * continue to the storage check or ask the user to open system settings.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog, whose onPrepareDialog starts
        // the fetch. It returns true even without a playlist.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioFile = playlist.getItem(itemId);
                if (audioFile != null) {
                    trackInfoItem = audioFile;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share sends a plain-text intent with buildShareText's result, or shows a toast when
            // there is no playlist or no item.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(itemId);
                        if (audioFile != null) {
                            String text = buildShareText(audioFile);
                            if (text.length() == 0) {
                                // use default message
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Play from cache, for downloadable non-live tracks only. The cache service downloads
            // the track and is handed a PendingIntent that starts AudioService with the PLAY
            // action, the track index, player type 0, the playlist id, the manager's action prefix
            // and, when present, the title. A second PendingIntent inside it carries the manager's
            // load intent for the saved playlist file.
            case 11:
                // play this track immediately from the cache
                if (playlist != null) {
                    AudioItem audioFile = playlist.getItem(itemId);
                    if (audioFile != null && audioFile.isDownloadable() && !audioFile.type.isLive()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart.
                        // PendingIntent matching ignores extras, so with flags 0 a reused code
                        // could return an earlier PendingIntent with its old extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioFile.title;
                        Intent playServiceIntent = new Intent("com.mivorio.dev842139.app956582.audio.action.PLAY",
                                null, this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", itemId);
                        playServiceIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playServiceIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio517312_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            // add the title so service does not have to load the playlist
                            playServiceIntent.putExtra("com.mivorio.dev842139.app956582.extra.TITLE", title);
                        }
                        // build intent for service to use when playlist needs loading
                        Intent loadPlaylistIntent = Audio517312_PlaylistManager.createLoadIntent(this,
                                "Audio517312_playlist.json");
                        playServiceIntent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode,
                                playServiceIntent, 0);
                        if (autoPlayPending != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI, the autoplay flag and the PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioFile.uri, false, true, autoPlayPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI",
                                        audioFile.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT",
                                        autoPlayPending);
                                startService(downloadIntent);
                            }
                            // track use
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, for downloadable non-live tracks, through the bound
            // service or a DOWNLOAD intent.
            case 12:
                // download track
                if (playlist != null) {
                    AudioItem audioFile = playlist.getItem(itemId);
                    if (audioFile != null && audioFile.isDownloadable() && !audioFile.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI",
                                    audioFile.uri);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioFile.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioFile = playlist.getItem(itemId);
                    if (audioFile != null) {
                        audioCacheService.cancelDownload(audioFile.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track the same way as a row tap.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service plays this playlist and the index is
            // valid. They reach the service as intents with its own actions, after startIndex is
            // reset and autoplay turned off.
            case 16:
                // pause the track if it is playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop the track if it is playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: if this playlist is playing, the player seeks to 0 and the cached progress
            // is reset; for another playlist only the cached progress is reset, which needs the
            // cache service. The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        // target track is playing, so play from start
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes a download through the bound service, or through a DELETE intent when it is
            // not bound.
            case 19:
                // delete downloaded track
                if (playlist != null) {
                    AudioItem audioFile = playlist.getItem(itemId);
                    if (audioFile != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app956582.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app956582.extra.FROM_URI",
                                    audioFile.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(audioFile.uri);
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
     * Negative indices are dropped, and any other index goes to playTrack.
     */
    @Override
    public void onItemClick(int index) {
        // ignore spurious events
        if (index < 0) {
            return;
        }
        // play the track
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517312_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts it at the
     * playlist's current index; pause and stop send the service's own actions. Previous and next
     * control the service when it plays this playlist, and otherwise move the list's own cursor
     * and redraw. The indicators cycle the shuffle and repeat modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // set playlist for service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // start service
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // 0 without a playlist; with a playlist, its current index is sent unchanged.
                int playlistTrackIndex = 0;
                if (playlist != null) {
                    playlistTrackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev842139.app956582.extra.TRACK_INDEX", playlistTrackIndex);
                intent.putExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                startService(intent);
                // track use
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // The service's previous and next actions are used only for this playlist; for another
            // one, the list's cursor moves locally and nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            PlaylistShuffleMode mode = getShuffleMode();
            // SEQUENTIAL toggles to SHUFFLE, and any other mode toggles to SEQUENTIAL.
            if (mode == PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(PlaylistShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // handle choice
            PlaylistRepeatMode mode = getRepeatMode();
            // toggle off, single, all
            switch (mode) {
                // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                case OFF:
                    setRepeatMode(PlaylistRepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(PlaylistRepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(PlaylistRepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records the request first, so the permission callbacks can finish it. Without storage
     * permission, a rationale dialog or the system request follows, using request code 1, 2 or 3.
     * With it, the track is set at once with type 1, 2 or 4, and the pending state is cleared.
     */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode because the dialog
                                        // outlives this call; the grant arrives in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio517312.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Requesting the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling the
     * dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * swatchColor -1 means the toolbar theme's text colour becomes normalTint; otherwise the
     * swatch colour does. activeTint is derived from it through getInactiveColor when the theme
     * attribute exists, and equals normalTint otherwise. Play, pause, previous and next, plus the
     * title and time labels, get normalTint; the shuffle and repeat indicators get activeTint
     * until their next update.
     */
    private void applyToolbarColor(int swatchColor) {

        // get control color from toolbar theme when no swatch color is given
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            normalTint = swatchColor;
        }

        // tint indicators with light or dark value
        activeTint = normalTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), normalTint);
        }

        // control icons like toolbar
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(normalTint);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(normalTint);
        }
        // prev and next buttons use normal tint
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView time = findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(normalTint);
        }
    }

    /**
     * Reuses one Toast, so quick indicator taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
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
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for the package named in the URI, the same as this file's package, with request code 50,
     * which onActivityResult handles. Cancel or dismissal drops the request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app956582"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Registered for both SetRingtoneService broadcasts; neither leads to any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev842139.app956582.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from player broadcasts, but only while the service plays this
     * playlist; otherwise every broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // client does not do controls when not playing same audio service content
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app956582.broadcast.STATE_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("com.mivorio.dev842139.app956582.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app956582.extra.PLAYER_TYPE", 0);
                // The name from the STATE extra becomes a PlaybackState; a name that is not one of
                // its constants makes valueOf throw.
                PlaybackState state = PlaybackState.valueOf(txt);
                switch (state) {
                    // Preparing already shows the pause button and clears position and time before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again. A
                    // title other than no_track is blanked, and an existing title view keeps that
                    // blank in updatePlaybackUi.
                    case Stopped:
                        // reset progress
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also starts the once-a-second updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused shows the play button and starts the time-label blink, which the
                    // other states stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        // ignore other cases
                        break;
                }
                // Rows are redrawn after each state change, so the list shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app956582.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changes update only an existing seek bar; the SEEK_POSITION extra
                // defaults to 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app956582.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev842139.app956582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev842139.app956582.extra.NOW_PLAYING_TEXT");

                // Empty text reads as no_track. While the player is stopped and a title other than
                // no_track is shown, the title is blanked instead, as in the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev842139.app956582.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app956582.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE");
                // Only the ERROR action reaches this branch, and TRACK_CHANGED gets no handling. A
                // non-null error message replaces the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Installs playlists sent by Audio517312_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist with the user's modes, give it to the player and refresh the
     * list. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // switch to player of new tracks only if we had been playing
            boolean doingAutoPlay = false;
            if ("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if service has no playlist or matches current playlist we will need to start it
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // Decided before the playlist is replaced: the service takes the new list when
                    // it has no playlist or holds the same playlist as the old one.
                    doingAutoPlay = true;
                }

                // save repeat and shuffle modes
                PlaylistRepeatMode repeatMode = getRepeatMode();
                // The modes are read before the new playlist is assigned, so they come from the
                // preferences or the old list, and they override whatever modes the loaded
                // playlist carried.
                PlaylistShuffleMode shuffleMode = getShuffleMode();

                // set new playlist
                Playlist newPlaylist = Audio517312_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // replacePlaylist moves the service's playing position into the new list;
                    // refreshList then shows it and may start a pending track.
                    replacePlaylist(playlist);
                    refreshList();

                    // pull shuffle and repeat from playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save playlist
                    savePlaylist();

                    // set playback data if auto playing
                    if (doingAutoPlay) {
                        // audioService is non-null here because doingAutoPlay required it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update display
                    updatePlaybackUi();
                    // blink while paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // create playlist if no saved version
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if service has no playlist or matches current playlist we will need to start it
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // Same decision as for LOADED, made against the old playlist.
                    doingAutoPlay = true;
                }

                // save repeat and shuffle modes
                PlaylistRepeatMode repeatMode = getRepeatMode();
                PlaylistShuffleMode shuffleMode = getShuffleMode();

                // set new playlist
                Playlist newPlaylist = Audio517312_PlaylistManager.getCurrentPlaylist();
                // Unlike LOADED, no save is started here because the EXPAND request already asked
                // for one, and the playback UI is not refreshed.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshList();

                    // pull shuffle and repeat from playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // set playback data if auto playing
                    if (doingAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Refresh progress ends even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so the track title is not touched. Only
                // ERROR reaches this branch; PLAYLIST_SAVED gets no handling.
                String statusText = intent.getStringExtra("com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // can return to idle state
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
     * Reconciles cache entries in the background with the kept files on disk and with the player's
     * state, walking the playlist once and reporting whether any entry changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Must be set before execute, because doInBackground and onPostExecute reach the playlist,
         * the services and the list through it.
         */
        Audio517312 activity;

        /**
         * Runs off the main thread and returns true when any entry was changed. It checks
         * isCancelled between items, so the cancel in onStop ends the walk early.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // sync cache entries with the playlist and the player state
            boolean modified = false;
            // Nothing is done without a playlist and a bound cache service, and false is returned.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // The two settings are used as named: autoDownload must hold for a kept file to
                // count as present, and wifiOnly starts downloads of QUEUED entries.
                boolean autoDownload = CacheSettings.isCacheAvailable();
                boolean wifiOnly = CacheSettings.isDownloadEnabled();
                // With a service, entries are also matched against the playing item; without one,
                // only the kept-file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, the comparison item is the empty item, and
                    // isCurrent is only acted on together with playlistIsPlaying below.
                    AudioItem current = playlistIsPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.matches(current);
                        // Entries marked cached lose the downloaded flag when their file is
                        // missing or autoDownload is off. DOWNLOADED entries are marked downloaded
                        // if their file exists and autoDownload holds, and otherwise return to
                        // READY.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem entry = activity.audioCacheService.getItem(url);
                            if (entry.cached) {
                                if (!(autoDownload && activity.cachedFileExists(entry.fileName))) {
                                    // kept file cannot be found
                                    activity.audioCacheService.setDownloaded(url, false);
                                    modified = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoDownload && activity.cachedFileExists(entry.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = entry.state;
                            // QUEUED entries are downloaded when wifiOnly holds and the item is
                            // downloadable and not live. PLAYING or STREAMING entries that are not
                            // the current item of this playlist are set to STOPPED.
                            if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsPlaying || !isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current item's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; other player states leave it as it is.
                        // This runs even when the item has no cache entry yet.
                        if (playlistIsPlaying && isCurrent) {
                            // save state for current
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the kept-file checks run. A cached entry whose file
                    // is present with autoDownload on is skipped, and any other cached entry is
                    // unmarked; a DOWNLOADED entry becomes downloaded or READY; all other entries
                    // are skipped.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem entry = activity.audioCacheService.getItem(url);
                            if (entry.cached) {
                                if (autoDownload && activity.cachedFileExists(entry.fileName)) {
                                    continue;
                                }
                                // kept file cannot be found
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoDownload && activity.cachedFileExists(entry.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // refresh list so the cache state is shown
            if (!this.isCancelled() && modified && activity.recyclerView != null) {
                // Redraws the list only for a run that changed an entry, was not cancelled and
                // still has a recycler view.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
