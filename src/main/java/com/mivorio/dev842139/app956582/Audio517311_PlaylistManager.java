/*
 * Background IntentService that loads a playlist from a file, expands the loaded playlist from
 * string-array resources, and saves it to a file, handling one intent at a time on its worker
 * thread. Each LOAD or EXPAND result is kept in the static loadedPlaylist, which EXPAND and SAVE
 * read. A LOAD or setLoadedPlaylist must therefore come first. The current PlaylistStatus is held
 * in a volatile field and also committed to private SharedPreferences, so readStatus, isLoading,
 * isSaving and isExpanding can report it from any context. Outcomes go out as local broadcasts
 * carrying filename, playlist id or status extras. CANCEL is acted on in onStartCommand on the
 * main thread.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist management operations
 * (specifically loading, expanding, and saving) in a background thread.
 */
public class Audio517311_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. A successful LOAD or EXPAND sets it, and so
     * does setLoadedPlaylist. When it is null, EXPAND ends in ERROR_EXPANDING and SAVE ends in
     * ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate; every broadcast below goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never reset in this instance, so any later LOAD or EXPAND it
     * handles ends with a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Name of the private preferences file, and the key under which the status enum name is
     * stored.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app956582.Audio517311.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Extra keys shared by the request intents and the result broadcasts.
     */
    protected static final String FILENAME_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
    protected static final String MAX_AGE_MS_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String STATUS_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";
    protected static final String PLAYLIST_ID_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String FILES_RES_ID_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
    protected static final String TITLES_RES_ID_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used when a LOAD intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    protected static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; //24 hrs

    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.action.";
    /**
     * Request actions; onHandleIntent handles LOAD, EXPAND and SAVE, and onStartCommand handles
     * CANCEL.
     */
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.broadcast.";
    /**
     * Result actions, sent only through the local broadcast manager.
     */
    protected static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    protected static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public Audio517311_PlaylistManager()
    {
        // The string becomes the name of the IntentService worker thread.
        super("Audio517311_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist skip the
     * age test, so a file that opens is always read, whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio517311_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_MS_KEY, 0L);  //Forces playlist to load if file is found
        return intent;
    }

    /**
     * Opens the file, measures the age of its stored timestamp and reads the playlist only when
     * that age is within maxAgeMS; otherwise it returns null. It leaves status FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. Status stays as the caller set it if the loader reports
     * cancelled or failed after open. Example: maxAgeMS 86,400,000 and a timestamp 2 hours old
     * give age 7,200,000, so the playlist is read. A timestamp later than now gives a negative age
     * and STALE.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMS)
    {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
                {
                    final long age = now - playlistLoader.timestamp;
                    if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS)))
                    {
                        playlist = playlistLoader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service gets the playlist here, before onHandleIntent stores
                        // it and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass, so a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the last status any instance committed, or UNKNOWN if none is stored. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(PREFS_STATUS_KEY))
            {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Both ACTION_PREFIX and ACTION_BROADCAST_PREFIX begin with the returned string.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev842139.app956582.Audio517311.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without running LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException from write sets ERROR_SAVING and broadcasts an error carrying
     * the filename. The success path returns early, so the error lines run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!("".equals(filename))))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field, which is why onDestroy leaves the loader alone
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together. commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so receivers can tell which failure ended the
     * request. Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String expandedPlaylistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(FILENAME_KEY, filename);
        }
        if (expandedPlaylistID != null)
        {
            broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here and in isSaving, so both return true while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /* Stops any loading or expanding still in progress; a running save is left alone. */
    @Override
    public void onDestroy()
    {
        // Status SAVING is excluded because savePlaylist puts its writing loader in the same
        // field.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending())  || (playlistLoader.isRunning())))
        {
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending())))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // LOAD, EXPAND and SAVE each set an in-progress status before doing any work, so the
        // static status checks report the work while it runs. Each branch then replaces that
        // status with a final one and broadcasts the result.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_KEY);
                // A missing extra falls back to 24 hours, while createLoadIntent always passes 0.
                long maxAgeMS = intent.getLongExtra(MAX_AGE_MS_KEY, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or absent filename fails at once, without opening anything.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // The result is treated as cancelled if a CANCEL arrived, if the loader is
                    // marked cancelled, or if the expander left in the field by an earlier EXPAND
                    // is marked cancelled.
                    if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast goes out, so a receiver reading
                                // getLoadedPlaylist finds the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME_KEY, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // A null playlist without cancellation means STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING if the loader reported failure; the status
                            // extra tells receivers which.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS_KEY, status.name());
                            broadcastIntent.putExtra(FILENAME_KEY, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Read once into a local, so the whole expand works on one playlist even if the
                // static field changes meanwhile.
                final Playlist localPlaylist = loadedPlaylist;
                if (localPlaylist != null)
                {
                    final int filesResID;
                    final int titlesResID;
                    final int descriptionsResID;
                    final int trackTypesResID;
                    final String failedFilename;
                    final boolean saveAfterExpanding;

                    final String loadedPlaylistId = localPlaylist.id;
                    // All four resource ids must be supplied. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    filesResID = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                    titlesResID = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    failedFilename = intent.getStringExtra(FILENAME_KEY);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(failedFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);

                    // A CANCEL that has already arrived stops the request before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (localPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Kept in the field so a CANCEL or onDestroy can call cancel on it
                                // while expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);

                                if (playlistExpander != null)
                                {
                                    String[] files = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypes = res.getStringArray(trackTypesResID);
                                    playlistExpander.description = localPlaylist.description;
                                    playlistExpander.author = localPlaylist.author;
                                    playlistExpander.artwork = localPlaylist.artwork;
                                    playlistExpander.category = localPlaylist.category;

                                    // The expander starts from the loaded playlist's id, title,
                                    // description, author, artwork and category, and adds the
                                    // entries from the four arrays.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // If the expander is marked cancelled, the result is dropped as a
                    // cancellation. Otherwise a null expandedPlaylist is reported as
                    // ERROR_EXPANDING.
                    if ((playlistExpander == null) || (!playlistExpander.isCancelled()))
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(localPlaylist);

                            if ((expandedPlaylist != null))
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the loaded playlist with the expanded one, so a later
                                // SAVE writes the expanded version.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast. Receivers therefore get
                            // PLAYLIST_EXPANDED, then PLAYLIST_SAVED or ERROR, and status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, failedFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Uses the id captured before expanding, so receivers know which
                            // playlist failed.
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist loaded there is neither a filename nor an id to send.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist holds at this moment, which is the expanded
                // playlist once an EXPAND has finished.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(FILENAME_KEY);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent for the worker, so CANCEL acts at
     * once instead of waiting behind earlier requests. It sets the flag, cancels the current
     * loader and expander, and calls stopSelf. The CANCEL intent is still passed to super, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    // Marks the loader cancelled by setting its state, as onDestroy does, but here
                    // with no check of the status.
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
