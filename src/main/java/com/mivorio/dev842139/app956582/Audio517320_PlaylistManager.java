/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so the static isLoading, isExpanding and isSaving checks can read it
 * from any context. A static current playlist links the actions. A successful load or expansion
 * replaces it, and expand and save act on it, so they need a prior load or setCurrentPlaylist. A
 * cancel intent is handled in onStartCommand, which marks the active loader or expander cancelled
 * while a request is still being handled.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each start intent and hands them to onHandleIntent one after another on one
 * worker thread, so load, expand and save never overlap within an instance.
 */
public class Audio517320_PlaylistManager extends IntentService {

    // constants for actions to handle:

    private static final String ACTION_LOAD = "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.action.CANCEL";

    // constants used in intents regarding data passed and for broadcasts:

    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell
     * STALE, NOT_FOUND, the cancellations and the error kinds apart.
     */
    private static final String EXTRA_STATUS =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read by the load action; zero or below turns the age check off, and a missing extra defaults
     * to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.broadcast.ERROR";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes each new loader or expander visible to the cancel path.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent; the load action checks it after loading, and the expand action
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate before any intent is handled, and used by every broadcast method.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio517320_PlaylistManager() {
        super("Audio517320_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Create an intent to load the given playlist:
        Intent result = new Intent(ACTION_LOAD, null, context, Audio517320_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist and overrides the one-day default that
        // onHandleIntent uses when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status, so this works from another component; EXPANDING counts as
        // loading here, and isSaving counts it as saving too.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Holds only the STATUS key, written by setStatus and read by readStatus; the name equals
     * getActionPrefix() without its trailing dot.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager";

    /**
     * Updates both the field used in broadcasts and the preference read by the static checks;
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // With no stored STATUS the result stays UNKNOWN; valueOf throws IllegalArgumentException
        // if the stored text names no PlaylistStatus constant.
        if (null != pref && pref.contains("STATUS")) {
            final String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    private void saveStatusPref(final String key, final PlaylistStatus value) {

        SharedPreferences pref = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string; the EXTRA_ keys start differently.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app956582.Audio517320.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio517320_PlaylistManager.lastPlaylist;
    }

    /*
     * The playlist most recently loaded, expanded or set, which the expand and
     * save actions work on.
     * */
    static void setCurrentPlaylist(Playlist pl) {
        Audio517320_PlaylistManager.lastPlaylist = pl;
    }

    /**
     * Static, so it outlives each service instance and is reachable through getCurrentPlaylist
     * without one; set by setCurrentPlaylist and by the loaded and expanded broadcasts.
     */
    private static Playlist lastPlaylist;

    /**
     * Reports SAVED with a saved broadcast on success. It reports ERROR_SAVING with an error
     * broadcast (filename, no playlist id) when the playlist is null, the filename is null or
     * empty, or the write throws IOException.
     */
    private void savePlaylist(Playlist pl, String filename) {

        if (pl != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in the loader field lets a cancel intent reach it, while
            // onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below, which every other path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the local broadcast manager for sending intents
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as the intent arrives, before it is queued, so a cancel acts while
     * the worker is busy with an earlier intent; the queued cancel intent is then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is skipped; an open or running loader and a pending or
        // running expander are marked cancelled.
        if (status != PlaylistStatus.SAVING
                && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by the system to process the playlist loading, as well as the expanding and saving
     * of playlists: the behavior will depend on the action in the Intent that is passed
     * to this method. The outcome is reported through a local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            /* ----------- Load playlist
             * Expects file name of persistent playlist as part of the intent extra data.
            */
            if (ACTION_LOAD.equals(action)) {

                // Set before the extras are read, so isLoading is true from the start of the
                // request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms (one day) default applies only when the extra is missing;
                // createLoadIntent always sends 0.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {

                    final Playlist pl = loadPlaylist(filename, maxPlaylistAge);

                    // Loading was cancelled: report that instead of the result.

                    if (this.cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result means the file was stale, missing or unreadable, or the loader
                    // failed (the status then stays LOADING). The not-loaded broadcast carries
                    // whichever status loadPlaylist left, e.g. STALE for a file saved two days ago
                    // under the one-day default.
                    if (pl != null) {
                        broadcastPlaylistLoaded(filename, pl);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename gives ERROR_LOADING without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast an error, let the client know we couldn't do it:
                    broadcastError(filename, null);
                }
                return;

                // end of if ACTION_LOAD

                /* ----------- Expand playlist
                 * Expects resource IDs for arrays of strings as part of the intent extra data.
                */
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist, expansion fails at once with ERROR_EXPANDING and a
                // broadcast that has no filename or id.
                final Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                // Each missing resource id extra reads as 0 and is passed as is to getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving follows only when the flag is set and the filename is not empty. A null
                // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
                final boolean persist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist processedPlaylist = null;

                // Report a cancellation requested before the expansion started:

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();

                    if (null != resources) {
                        // The expander starts from the current playlist's id and title. The lines
                        // below copy its creation time, remote type, URL and track data before the
                        // resource arrays are added.
                        this.expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.title);

                        if (null != expander) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);

                            expander.created = currentPlaylist.created;
                            expander.remoteType = currentPlaylist.remoteType;
                            expander.remotePlaylistUrl = currentPlaylist.remotePlaylistUrl;
                            expander.trackData = currentPlaylist.trackData;

                            processedPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Don't do any more with the expanded playlist, the expander was cancelled:

                if (this.expander != null && expander.isCancelled()) {
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result and reports CANCELLED_EXPANDING with the playlist id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (processedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the playlist as it was before expansion, while the
                    // broadcast and lastPlaylist get the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    // let the client know we are finished successfully:

                    broadcastPlaylistExpanded(processedPlaylist);

                    // savePlaylist moves the status on from EXPANDED to SAVED or ERROR_SAVING and
                    // sends its own broadcast after the expanded one.
                    if (persist) {
                        savePlaylist(processedPlaylist, filename);
                    }
                } else {
                    // let the client know we are NOT finished successfully:

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and it reports ERROR_SAVING if no playlist has
                // been loaded, expanded or set.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // no action, handled by onStartCommand.
            }
        }
    }

    /* -------------------------------------------
     * Methods that send broadcasts after a task is completed: a successful
     * expansion, loading or saving of a playlist, an unsuccessful expansion, loading or saving.
     */

    private void broadcastError(String filename, String playlistId) {
        // Sent for every failure and cancellation; the cause is in the status extra, and the
        // filename and playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Besides broadcasting, this makes pl the current playlist, and it is the only place where the
     * load action does so; a null pl sends nothing and changes nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist pl) {
        if (pl != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // remember the loaded playlist as the current one
            Audio517320_PlaylistManager.lastPlaylist = pl;

            intent.putExtra(EXTRA_FILENAME, filename);

            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Besides broadcasting, this makes the expanded playlist current, so later expand or save
     * intents use it.
     */
    private void broadcastPlaylistExpanded(Playlist pl) {
        if (pl != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // remember the expanded playlist as the current one
            Audio517320_PlaylistManager.lastPlaylist = pl;

            // identify the expanded playlist:
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /* -------------------------------------------
    * Methods to load and handle persistent playlists.
     */

    /**
     * Loads the playlist stored in the given file.
     * <p>
     * If a positive maximum age is given and the stored playlist is older than
     * that (or its time lies in the future), the status becomes STALE and
     * nothing is returned.
     *
     * @return The loaded playlist, or <code>null</code> if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long max_playlist_age) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so the age counts from the start of the request.
                final long started_at_mils = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled or failed open returns null without changing the status. It stays
                // LOADING unless the caller's cancellation check replaces it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                final long saved_at_mils = loader.timestamp;

                // the age of the stored playlist:

                final long current_file_age =
                        started_at_mils - saved_at_mils;

                // Example: with a max age of 86,400,000 and a file saved 90,000,000 ms before the
                // start, the result is STALE. A file stamped 1,000 ms after the start has a
                // negative age and is also STALE.
                if (max_playlist_age > 0) {

                    if (current_file_age < 0
                            || current_file_age > max_playlist_age) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                }

                // FRESH is set only after readPlaylist returns, so an IOException while reading
                // leaves ERROR_LOADING.
                pl = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(pl);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first; a missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
}
