/*
 * Runs playlist load, expand and save jobs as a background service, one queued request at a time,
 * and reports each outcome to the rest of the app through local broadcasts. Callers start it with
 * an action intent; onHandleIntent dispatches LOAD, EXPAND or SAVE, and CANCEL is acted on
 * earlier, in onStartCommand, so it can interrupt running work. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static is/read helpers can check
 * progress from any context without a service instance. A successful load or expand replaces the
 * static current playlist, which a later EXPAND or SAVE then works on.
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
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * arrival order, while onStartCommand runs on the main thread.
 */
public class Audio517313_PlaylistManager extends IntentService
{
	// Commands
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.action.CANCEL";

	// Command parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Command results
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";

	// Broadcast actions
	private static final String PLAYLIST_SAVED = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager.broadcast.ERROR";

	// Shared preferences holding the stored status
	private static final String PREFS_NAME = "com.mivorio.dev842139.app956582.Audio517313.PlaylistManager";

	// Current state of playlist
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Written only through updateStatus, which also persists it; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Currently loaded playlist
	private static Playlist currentPlaylist;

	// Playlist loading and expanding state
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The loader and expander are kept in fields so that onStartCommand and onDestroy, on another
	 * thread, can cancel the job that is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and then checked by the load and expand paths.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers in this app process get
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio517313_PlaylistManager()
	{
		super("Audio517313_PlaylistManager");
	}

	/**
	 * Strips the trailing "action.LOAD" (11 characters) from ACTION_LOAD, leaving the prefix
	 * ending in "PlaylistManager." that all four command actions share.
	 */
	public static String getActionPrefix()
	{
		return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * These checks read the persisted value rather than the field, so they work from any context
	 * even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio517313_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel must be handled here because onHandleIntent would only see it after the running job
	 * ends; the intent still goes to super, and its CANCEL branch there does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the writer, so it is left alone to let the write
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used only when the caller set no max age.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after the load returns, so a cancel that arrived mid-load reports
				// CANCELLED_LOADING instead of a result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the file was stale, missing, unreadable or cancelled inside the
					// loader; the status extra tells these apart, and stays LOADING when the
					// loader stopped without an exception.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever a previous load or expand left as the current playlist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				boolean savePlaylist = false;

				// Each extra names a string-array resource; the four arrays are passed together to
				// the expander.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if ("".equals(filename)) {
					savePlaylist = false;
				} else {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;
				if (cancelled) {
					// Reported here, once; the checks below are skipped.
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is built from the current playlist's id and title, and its
						// author, category, album and artwork are copied over before expanding.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// Read in the arrays for expanding.
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);

							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.album = playlist.album;
							expander.artwork = playlist.artwork;

							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// Catches a cancel that reached the expander while expand was running.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					// Send a broadcast saying our playlist has been expanded.
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// As with loading, the current playlist is replaced before the broadcast
						// goes out.
						setCurrentPlaylist(expandedPlaylist);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs on this same worker thread, so the SAVED or error broadcast
					// follows the EXPANDED one.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist; savePlaylist sets SAVING again and rejects a null
				// playlist or filename.
				updateStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when it opened, was not cancelled or failed, and is fresh enough.
	 * Example: max age 86400000 and a file timestamp 90000000 ms before now give age 90000000, so
	 * the status becomes STALE and null is returned. A timestamp later than now gives a negative
	 * age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		
		// Stored in the field before opening so a cancel request can reach it while open runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus stat;
			try {
				// Taken before open, so time spent opening does not count toward the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						updateStatus(PlaylistStatus.STALE);
						return result;
					}

					result = loader.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND.
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}

			updateStatus(stat);
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// Replacing the loader with one wrapping the playlist lets onDestroy recognise, through
		// the SAVING status, that it must not cancel the write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves broadcasts from this instance; the stored copy serves the static helpers.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which is acceptable on the worker thread and means
				// the status is stored before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status, so callers must call updateStatus first; the filename and playlist
	 * id extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
