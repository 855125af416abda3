/*
 * Drives one audio screen through its lifecycle. onCreate picks the playlist source from the
 * manager's status; onStart binds AudioService and registers the service and manager receivers;
 * onStop saves an expandable playlist, unbinds and unregisters. Each new playlist is offered to
 * the service by syncServicePlaylist, and the controls read the service only while
 * isPlayingThisPlaylist holds. Track info runs as a chain: the context menu sets pendingTrackItem
 * and shows dialog 3. Dialog 3's prepare step starts a fetch, whose callback removes dialog 3,
 * fills the fields and shows dialog 2.
 */
package com.mivorio.dev842139.app956582;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The part Audio517317, Audio517320 and Audio517324 share: a playlist built from the screen's
 * track arrays, loaded, expanded, refreshed and saved through the screen's own playlist manager,
 * its list (tap to play), the music controls driving AudioService, the shuffle and repeat modes
 * kept in preferences, and the track-info dialogs (2: the info, 3: progress while it is fetched).
 * Dialog 2's fields and what the track-info helpers (ItemCallback, InfoCallback, InfoFallback,
 * ErrorToast) of Audio517317 and Audio517324 call live here too; Audio517320 fills its own fields
 * through the hooks it overrides.
 */
public abstract class AudioListActivity extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    /**
     * Shared start of the manager extras' keys and of the mode preferences file's name.
     */
    private static final String APP = "com.mivorio.dev842139.app956582.";
    /**
     * Every screen's manager extras use this prefix, whatever that manager's own action prefix is.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    /** A saved playlist older than a day is expanded again. */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so all audio screen instances share one checker.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

    /**
     * Created on the main thread with the screen: the track-info callbacks post their dialog work
     * here.
     */
    final Handler handler = new Handler();

    /**
     * Null while an expandable screen waits for its manager. After binding, it may be the very
     * object the service holds.
     */
    protected Playlist playlist;
    /**
     * Set when the binding connects and cleared in onDestroy.
     */
    protected AudioService audioService;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only if both are false; onStop unbinds if either is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart registers it when null,
     * and onStop unregisters it and sets it back to null.
     */
    private BroadcastReceiver serviceReceiver;
    private BroadcastReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Tints for the shuffle and repeat indicators, for on and off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast;

    /**
     * Set once in onCreate. It decides loading through the manager, saving in onStop, the refresh
     * item and the re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is built, and always null on a screen that is not expandable.
     */
    private MenuItem refreshItem;
    /** A refresh began before the menu was built: its spinner is shown once the menu is. */
    private boolean progressWhenReady;

    /** The track-info fetch in progress and the track it is for; null when none. */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the context menu before dialog 3 is shown, and read by dialog 3's prepare step.
     */
    AudioItem pendingTrackItem;
    /** Dialog 2's view, built in onCreateDialog; a newly filled dialog opens at this scroll offset. */
    View trackInfoView;
    /**
     * Set to 0 by scrollMainTextViewToTop before each fill.
     */
    int trackInfoScrollY;

    /** Dialog 2's content. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * prepareTrackInfoView fills dialog 2 only while this is true; closing the dialog clears it.
     */
    boolean showingTrackInfo;
    /** The last stream whose server gave no status: asked again only once another one failed. */
    volatile String lastBadHtml;

    /**
     * Whether the next blink tick shows the time.
     */
    private boolean blinkOn;
    /** Blinks the current time while playback is paused. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the time between shown and hidden; stopBlinking makes it visible
                // again.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /** The screen's title and track arrays. */
    protected abstract int getTitleResId();

    /**
     * Resource ids of the screen's track arrays, read when the playlist is built from them or
     * expanded.
     */
    protected abstract int getFilesResId();

    protected abstract int getTitlesResId();

    protected abstract int getDescriptionsResId();

    protected abstract int getTypesResId();

    /** The screen's playlist manager: its class, its action prefix, its status and playlist. */
    protected abstract Class<?> getManagerClass();

    /**
     * Start of the manager's action and broadcast names, as in prefix + "action.LOAD"; the
     * receiver strips it by its length.
     */
    protected abstract String getManagerPrefix();

    /**
     * Read in onCreate, onRestart and onStop, so that no work the manager is already doing is
     * started again.
     */
    protected abstract PlaylistStatus readManagerStatus();

    protected abstract Playlist getManagerPlaylist();

    /**
     * The manager's playlist is set in memory before a SAVE or EXPAND request is started, and read
     * back on LOADED or EXPANDED.
     */
    protected abstract void setManagerPlaylist(Playlist managerPlaylist);

    /** The screen's track-info callbacks (ItemCallback, InfoCallback, InfoFallback, ErrorToast). */
    protected abstract ItemPicker.Callback createStreamInfoCallback(AudioItem item);

    /**
     * Used by onPrepareDialog: the tag callback for non-live items, the fallback when an asset
     * cannot be opened, and the error when no item is pending.
     */
    protected abstract DialogCallback createTagInfoCallback(AudioItem item);

    protected abstract Runnable createInfoFallback(AudioItem item);

    protected abstract Runnable createInfoError();

    /** Whether a stream's status is worth fetching: not the stream last found without one. */
    protected boolean isNewHtml(String uri) {
        // A null uri counts as known, so no status is fetched for it. For example, when
        // lastBadHtml equals the uri, the stream goes straight to showTrackInfo with the empty
        // info.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** A stream's status arrived (ItemPicker's answer through the ItemCallback). */
    static void onShoutcastInfoLoaded(AudioListActivity screen, AudioItem item, ShoutcastInfo info) {
        // Goes through showTrackInfo, so the dialog work always runs on the handler's thread,
        // whoever calls this.
        screen.showTrackInfo(item, info);
    }

    /** Dialog 2 opens at the top. */
    static void scrollMainTextViewToTop(AudioListActivity screen) {
        // fillTrackInfoView scrolls dialog 2 to this offset once its text is laid out.
        screen.trackInfoScrollY = 0;
    }

    /** The fetch has answered: no task is pending. */
    static void clearTrackInfoTask(AudioListActivity screen) {
        // Only the reference is dropped; the task itself is not cancelled.
        screen.trackInfoTask = null;
    }

    /** No track waits for its info any more. */
    static void clearPendingItem(AudioListActivity screen) {
        screen.pendingTrackItem = null;
    }

    /**
     * In place of dialog 3: dialog 2 with the stream's status, or with its title alone when its
     * server gave none.
     */
    protected void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once on the caller's thread, so a cancel arriving before the post finds no
        // task.
        clearTrackInfoTask(this);
        clearPendingItem(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // Only the very empty() instance counts as no status, since this compares
                // references.
                boolean hasStatus = info != null && info != ShoutcastInfo.empty();
                // Without a status, the dialog shows the item's title and no status rows.
                setStreamInfo(item, hasStatus ? getStreamTitle(item, info) : item.title,
                        hasStatus ? getShoutcastText(info) : "");
                // Dialog 2's prepare step fills the view, because setStreamInfo has set
                // showingTrackInfo.
                showDialog(2);
            }
        });
    }

    /** Dialog 2's content for a stream: its title and status, no tags, the track's description. */
    protected void setStreamInfo(AudioItem item, String title, String shoutcast) {
        // The tag rows are blanked, so a stream never shows tags left from an earlier track.
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        scrollMainTextViewToTop(this);
        // Lets prepareTrackInfoView fill the view on the next showDialog(2).
        showingTrackInfo = true;
    }

    /** Dialog 2 was closed. */
    protected void onTrackInfoClosed() {
        // Called on OK and on cancel alike; a later prepare of dialog 2 then leaves the view
        // unfilled until a new fill sets the flag.
        showingTrackInfo = false;
    }

    /** Fills dialog 2 from the screen's track-info fields. */
    protected void prepareTrackInfoView() {
        // Without the flag, the view keeps whatever text it had.
        if (showingTrackInfo) {
            fillTrackInfoView(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                    trackInfoDescription);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    private String getPlaylistFileName() {
        // One file per screen class, such as Audio517324_playlist.json, shared by LOAD, SAVE and
        // EXPAND.
        return getClass().getSimpleName() + "_playlist.json";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleResId());

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout gives its root, instead of replacing it.
            musicControls.setInflatedId(View.NO_ID);
            // Inflated before the lookups below, so they can find views held by the controls
            // layout.
            musicControls.inflate();
        }
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            View button = findViewById(id);
            // A layout may lack some of these buttons; missing ones are skipped.
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        seekBar = findViewById(R.id.seekbar);
        currentTimeView = findViewById(R.id.time_current);
        titleView = findViewById(R.id.track_title);
        activeColor = ThemeUtils.getTextColor(this);
        inactiveColor = ThemeUtils.getInactiveColor(this, activeColor);

        recyclerView = findViewById(R.id.recycler);
        // Adapter changes are taken not to change the list's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        playlistExpandable = Playlist.isExpandable(this, getTypesResId(), getFilesResId());
        // The manager's status decides whether this screen waits, starts a load, or builds the
        // playlist at once.
        PlaylistStatus status = readManagerStatus();
        // While the manager is loading or expanding, its broadcast brings the list.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            if (status == PlaylistStatus.EXPANDING) {
                // An expansion already running shows its spinner; progressWhenReady carries the
                // request until the menu exists.
                showRefreshAction();
            }
        } else if (playlistExpandable) {
            // The manager replies PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
            // receiver start an expansion.
            loadPlaylist(ONE_DAY_MILLISECS);
        } else {
            // A screen that is not expandable builds its playlist here and never uses the manager.
            playlist = newPlaylistBuilder()
                    .withResources(this, getFilesResId(), getTitlesResId(), getDescriptionsResId(), getTypesResId())
                    .build();
            refreshList();
        }

        // While this screen is shown, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The indicators start from the stored modes, before any playlist exists.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** The screen's playlist, its id and modes set: from the arrays, or a template to expand. */
    private Playlist.PlaylistExpander newPlaylistBuilder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // A fixed id per screen class, such as Audio517324/playlist.
        builder.id = getClass().getSimpleName() + "/playlist";
        builder.title = getString(getTitleResId());
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // The modes come from preferences, so a newly built playlist starts in the stored modes.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        return builder;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is brought up to date when the screen comes back.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Only an expandable screen refreshes: EXPANDED starts a new expansion and SAVED
            // starts a reload, while other states start nothing.
            PlaylistStatus status = readManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both flags are checked, so onStart does not bind twice when it runs again before the
        // first connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the answer arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }
        if (playlistReceiver == null) {
            String prefix = getManagerPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.ERROR");
            // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it; intents
            // without categories match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // This usually runs before the connection arrives, so the controls start disabled until
        // onServiceConnected updates them again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expansion saves by itself when it is done.
        PlaylistStatus status = readManagerStatus();
        // Saving needs a playlist, and a manager that is already saving is not asked a second
        // time.
        if (playlistExpandable && playlist != null && status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
            savePlaylist();
        }
        if (serviceBound || serviceBinding) {
            // Also unbinds while the binding is still pending, since bindService has already
            // registered the connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the ticks; the time view keeps whatever visibility the last tick left.
        blinker.stop();
        // Clears the spinner and the pending flag; onCreate shows the spinner again for an
        // expansion that is still running.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // A fetch that is still running is cancelled and forgotten.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, through the receiver
        // registered in onStart.
        Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass());
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFileName());
        // A saved playlist older than maxAgeMillis does not count as loaded.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, getManagerClass());
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFileName());
        // The manager saves the playlist it holds.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /** The manager expands the arrays into the template handed to it, then saves the result. */
    private void expandPlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getManagerClass());
        // Must be set before startService, because the manager handles the request later and
        // expands the template it holds.
        setManagerPlaylist(newPlaylistBuilder().build());
        intent.putExtra(EXTRA + "FILES_RES_ID", getFilesResId());
        intent.putExtra(EXTRA + "TITLES_RES_ID", getTitlesResId());
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", getDescriptionsResId());
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", getTypesResId());
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFileName());
        // The manager saves the expanded result itself, which is why onStop skips saving while the
        // status is EXPANDING.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshAction();
    }

    private void refreshList() {
        // The first playlist creates the adapter, with this screen as click and context-menu
        // listener; later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    android.R.layout.simple_list_item_activated_2));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void redrawList() {
        // Repaints the rows when the current track or the state changes on the same playlist
        // object.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through serviceReference, which may yield null.
            audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
            serviceBound = true;
            // With no playlist yet, the manager's broadcast syncs it later through
            // syncServicePlaylist.
            if (audioService != null && playlist != null) {
                // The service's copy of this playlist carries the playback; a service with no
                // playlist gets this one. Another screen's playlist keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        refreshList();
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }
            updateSeekBar();
            // A paused track of this playlist starts the time blinking at once.
            if (isPlayingThisPlaylist() && audioService.isPaused()) {
                blinker.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value; only the flag records that the connection was
            // lost.
            serviceBound = false;
        }
    };

    boolean isPlayingThisPlaylist() {
        // False when no service is bound, when no playlist is loaded, or when the service plays
        // another screen's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Hands a newly loaded or expanded playlist to the service when it holds this screen's one. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            // Not bound yet: onServiceConnected hands the playlist over later.
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // Another screen's playlist keeps playing untouched.
            if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                return;
            }
            // Carries the playback over. If the playing track sits at index 7 in the new list, 7
            // becomes its current index; a track missing from the new list leaves the current
            // index as it was.
            int index = newPlaylist.indexOf(audioService.getCurrentItem());
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            // The new playlist also takes the service's playback state.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView.NO_POSITION is -1, so taps on rows that have no position are dropped.
        if (position >= 0) {
            playTrack(position);
        }
    }

    private void playTrack(int trackIndex) {
        // Needs a playlist, a valid index and a bound service; otherwise the tap does nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex) || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        // Tapping a row makes this screen's playlist the service's, replacing any other screen's.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        startService(intent);
        // Repaints the rows so that the new current track is marked.
        redrawList();
    }

    private void sendToService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onClick(View button) {
        int id = button.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current track, as chosen
            // by the list or by next and previous.
            if (audioService != null && playlist != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent to the service whatever playlist it plays.
                sendToService(audioService.getPauseAction());
            }
        } else if (id == R.id.next || id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                sendToService(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
            } else if (playlist != null) {
                // Not playing: only the list's current track moves.
                if (id == R.id.next) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                redrawList();
            } else {
                // No playlist yet, as while an expandable screen is still loading.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off.
            if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then the current track, then all tracks, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /** The controls as the service has them, when it plays this screen's playlist. */
    private void updateSeekBar() {
        if (seekBar == null) {
            // A screen without a seek bar leaves its controls as they are.
            return;
        }
        // The controls are reset when another playlist plays or the track is not prepared yet.
        if (!isPlayingThisPlaylist() || !audioService.isPrepared()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTime(R.id.time_current, 0);
            setTime(R.id.time_total, 0);
            // While this playlist's track is preparing, the title and the blinking stay as they
            // are.
            if (!isPlayingThisPlaylist() || audioService.isStopped()) {
                setTrackTitle(getString(R.string.no_track));
                blinker.stop();
            }
            return;
        }
        seekBar.setEnabled(true);
        seekBar.setMax(audioService.getDuration());
        seekBar.setProgress(audioService.getPosition());
        setTime(R.id.time_current, audioService.getPosition());
        setTime(R.id.time_total, audioService.getDuration());
        setTrackTitle(audioService.getNowPlayingText());
        // The listener is set anew on each update; only user drags seek, and only while this
        // playlist plays.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                    setTime(R.id.time_current, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        // Removed first, so at most one updater chain runs on the seek bar.
        seekBar.removeCallbacks(progressUpdater);
        if (audioService.isPlaying()) {
            // The first tick comes one second later; progressUpdater then reschedules itself.
            seekBar.postDelayed(progressUpdater, 1000);
        }
    }

    /** Moves the seek bar and the current time each second while the track plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once playback pauses or stops, or the service switches to another
            // playlist.
            if (isPlayingThisPlaylist() && audioService.isPlaying()) {
                seekBar.setProgress(audioService.getPosition());
                setTime(R.id.time_current, audioService.getPosition());
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private void setTime(int viewId, int millis) {
        TextView view = findViewById(viewId);
        if (view != null) {
            // Negative times are shown as 0.
            view.setText(TimeFormatter.format(Math.max(millis, 0)));
        }
    }

    private void setTrackTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while this playlist plays.
        boolean showPause = playing && isPlayingThisPlaylist();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void stopBlinking() {
        blinker.stop();
        if (currentTimeView != null) {
            // Leaves the time shown, since the blinking may have stopped while the time was
            // hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** The shuffle and repeat modes every audio screen keeps in one preferences file. */
    private SharedPreferences getModePreferences() {
        // One file for all screens, so a mode set on one screen applies on every other screen.
        return getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
    }

    Playlist.PlaylistRepeatMode getRepeatMode() {
        // Stored by enum name. Nothing stored means OFF, and a stored name that is no mode makes
        // valueOf throw.
        return Playlist.PlaylistRepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE",
                Playlist.PlaylistRepeatMode.OFF.name()));
    }

    Playlist.PlaylistShuffleMode getShuffleMode() {
        // Shuffle is stored under the key PLAYLIST_MODE; nothing stored means SEQUENTIAL.
        return Playlist.PlaylistShuffleMode.valueOf(getModePreferences().getString("PLAYLIST_MODE",
                Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String popupText) {
        if (audioService != null) {
            // The service, this playlist and the preferences all take the mode, so the next
            // playlist built or loaded starts with it too.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes at once, on this thread.
        getModePreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateRepeatIndicator(mode);
        // Menu choices pass null, so they show no toast.
        showToast(popupText);
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String popupText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles at once; turning it off only changes the mode.
                playlist.shuffle();
            }
        }
        // The service's playlist, when another object, follows too.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        getModePreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateShuffleIndicator(mode);
        showToast(popupText);
    }

    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Shuffle on is tinted active, and off is tinted inactive.
            indicator.setColorFilter(mode == Playlist.PlaylistShuffleMode.SHUFFLE ? activeColor : inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK has its own icon; ALL_TRACKS and OFF share one icon and differ only by
            // tint.
            indicator.setImageResource(mode == Playlist.PlaylistRepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            indicator.setColorFilter(mode == Playlist.PlaylistRepeatMode.OFF ? inactiveColor : activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /** One toast reused, so quick taps replace its text. */
    private void showToast(String message) {
        // Null or empty text shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Nothing of these screens is shared.
        menu.removeItem(R.id.share);
        // The refresh item exists only on expandable screens; a spinner requested before the menu
        // existed is shown now.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the entries matching the stored modes each time the menu opens, so changes made
        // with the buttons show up here.
        checkSubItem(menu, R.id.shuffle_mode, getShuffleMode() == Playlist.PlaylistShuffleMode.SHUFFLE
                ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
        checkSubItem(menu, R.id.repeat_mode, repeatMode == Playlist.PlaylistRepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.PlaylistRepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    private static void checkSubItem(Menu menu, int menuId, int itemId) {
        MenuItem menuItem = menu.findItem(menuId);
        SubMenu subMenu = menuItem != null ? menuItem.getSubMenu() : null;
        // Missing menus, submenus and items are ignored.
        MenuItem item = subMenu != null ? subMenu.findItem(itemId) : null;
        if (item != null) {
            item.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.goto_current_track) {
            // Only the service's current index counts, and only while it plays this playlist; -1
            // means there is nothing to scroll to.
            int index = isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
            if (index >= 0) {
                layoutManager.scrollToPosition(index);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                sendToService(audioService.getStopAction());
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Menu choices change the modes without a toast.
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The refresh item's spinner runs while the manager expands. */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // Remembered until onCreateOptionsMenu can show it.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared, so a menu built later does not show a spinner for a refresh that has ended.
        progressWhenReady = false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this entry, and its item id is the row's position, which
            // onContextItemSelected turns back into the track.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == 6) {
            // Dialog 3 fetches the track's info when it is shown.
            pendingTrackItem = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
            // A null item still shows dialog 3; its prepare step then posts the error runnable.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept so fillTrackInfoView can fill it; the dialog is built once and refilled by
                // each onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing, so the old fill is not used
                                // again.
                                onTrackInfoClosed();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onTrackInfoClosed();
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removed, so the next showDialog(3) builds a fresh dialog with this
                            // listener.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the screen's track-info fields. Dialog 3 starts the fetch for the pending
     * track: a live stream's status (unless it is the stream last found without one), a file's or
     * bundled track's tags; with no track, the error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfoView();
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // Posted rather than run here, so the removal of dialog 3 happens after
                // showDialog(3) has finished with it.
                handler.post(createInfoError());
            } else if (item.type.isLive()) {
                if (isNewHtml(item.uri)) {
                    ItemPicker picker = new ItemPicker(createStreamInfoCallback(item));
                    // Kept, so that cancelling dialog 3 or destroying the screen can cancel it.
                    trackInfoTask = picker;
                    picker.execute(new String[] { item.uri });
                } else {
                    // A stream already found without a status skips the fetch and shows its title
                    // alone.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                DialogCallback callback = createTagInfoCallback(item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        // Asset paths are relative to the playlist's folder.
                        String path = item.uri;
                        if (playlist.folder != null && !"".equals(playlist.folder)) {
                            // For example, folder "music" and uri "intro.mp3" give
                            // "music/intro.mp3"; a null or empty folder leaves the uri as it is.
                            path = playlist.folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The dialog still opens, with the track's own title and description.
                        handler.post(createInfoFallback(item));
                    }
                } else {
                    // Other non-live items are fetched from their uri.
                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                }
            }
        }
    }

    /** A stream's title, with the song the server names now on a line of its own. */
    String getStreamTitle(AudioItem item, ShoutcastInfo info) {
        String newLine = System.getProperty("line.separator");
        // For example, title "Radio" and song "Tune" give "Radio", a blank line, then "Tune"; an
        // empty song leaves the title alone.
        return info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
    }

    /** A stream's status lines: on or off the air, listeners, peak, limit and bitrate. */
    String getShoutcastText(ShoutcastInfo info) {
        String newLine = System.getProperty("line.separator");
        // Any nonzero status reads as online.
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                + getString(R.string.metadata_bitrate, info.bitrate);
    }

    /** Fills dialog 2's rows; a row with no text is hidden with its heading and line. */
    void fillTrackInfoView(String title, String artist, String album, String year, String shoutcast, String description) {
        if (trackInfoView == null) {
            // Before dialog 2 is first created, there is no view to fill.
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        // Empty tag rows disappear, so a stream shows only its title, status and description.
        fillRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        fillRow(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        fillRow(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        fillRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        fillRow(R.id.description_heading, R.id.description_line, R.id.description_text, description);
        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
        // Posted so the offset applies once the new text is laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Reads trackInfoScrollY when the post runs, after layout, not when it is queued.
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void fillRow(int headingId, int lineId, int textId, String text) {
        // Null and empty text hide the row alike.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Takes the manager's loaded or expanded playlist (with the modes the preferences hold); a
     * missing or stale saved playlist is expanded again; a failed expansion ends the refresh.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager prefix; the filter admits only actions that start with it.
            String action = intent.getAction().substring(getManagerPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist managerPlaylist = getManagerPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The stored modes override whatever the manager's playlist carried.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // Offered to the service first, so that a service playing this screen's
                    // playlist continues on the new copy.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateSeekBar();
                }
                if ("broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Only an expansion ends the spinner; a plain load never showed one.
                    hideRefreshAction();
                }
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt from the arrays.
                expandPlaylist();
            } else if ("broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only expansion errors end the spinner; other errors leave it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            }
        }
    }

    /** Mirrors the service into the controls while it plays this screen's playlist. */
    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                // Broadcasts about another screen's playlist leave these controls alone.
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and blinks the time.
                        blinker.start();
                        break;
                    case Preparing:
                        stopBlinking();
                        // Preparing shows the pause button and zeroes the position before the
                        // duration is known.
                        updatePlayPauseButtons(true);
                        seekBar.setProgress(0);
                        setTime(R.id.time_current, 0);
                        break;
                    default:
                        stopBlinking();
                        // Any other state redraws the controls from the service.
                        updateSeekBar();
                        break;
                }
                // The rows are repainted, so the current track's marking follows the state.
                redrawList();
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                seekBar.setProgress(position);
                setTime(R.id.time_current, position);
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // An empty text falls back to the no-track title.
                setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    // The error text replaces the title; a missing message changes nothing.
                    setTrackTitle(message);
                }
            }
        }
    }
}
