package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app956582.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app956582.Playlist.PlaylistLoader;
import com.mivorio.dev842139.app956582.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Service that loads, expands and saves playlists on a background thread, so that the UI is not
 * blocked while this potentially lengthy process is performed.
 */
public class Audio517314_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share the prefix returned by getActionPrefix(); the EXTRA_ names
	 * below use a shorter prefix without "Audio517314".
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.broadcast.ERROR";

	/** Tracks the last known status of the PlaylistManager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The currently loaded playlist */
	private static Playlist currentPlaylist = null;
	
	/** The PlaylistExpander instance */
	private volatile PlaylistExpander playlistExpander = null;

	/** The PlaylistLoader instance */
	private volatile PlaylistLoader playlistLoader = null;

	/** Flag that indicates if the current operations have been cancelled */
	private volatile boolean cancelled = false;

	/** The LocalBroadcastManager used to report results */
	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates an intent to load a playlist from a specified file.
	 *
	 * @param context		Base context (activity or service).
	 * @param filename		The name of the file from which the playlist will be loaded.
	 * @return				Intent for loading the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio517314_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The explicit 0 overrides the one-day default that onHandleIntent applies when this extra
		// is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 = no constraint on loading age
		return intent;
	}

	/**
	 * Reads the last known status that was persisted to the shared preferences.
	 * 
	 * @param contextWrapper  Base context (activity or service).
	 * @return				The last known status of the PlaylistManager, or UNKNOWN if unknown.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		// This preferences file name must stay identical to the one in writeStatusPref, or reads
		// will never see written status.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant, for example after a rename.
				statusValue = PlaylistStatus.valueOf(statusStr);
			}
		}
		return statusValue;
	}

	/** @return  The context-specific prefix for playlist management actions. */
	public static String getActionPrefix() {
		// Must match the prefix of every ACTION_ and BROADCAST_ACTION_ constant above.
		return "com.mivorio.dev842139.app956582.Audio517314.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist	The currently in-use playlist, or null if no playlist is currently loaded.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives this service instance and is shared by every caller in
		// the process.
		currentPlaylist = playlist;
	}

	/**
	 * Creates a new IntentService.
	 */
	public Audio517314_PlaylistManager() {
		super("Audio517314_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		//results are reported through local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		//if load still in progress, stop it
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = FileState.CANCELLED;
			}
		}
		//if expansion still in progress, stop it
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the filename is checked, so even an empty filename
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//Get the maximum age of the file that defaults to 24 hours, unless a different max age is
				//provided in the intent
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation can come from three sources: the service flag, the loader or an
					// expander left by an earlier expand. Any of them ends in CANCELLED_LOADING
					// plus an error broadcast.
					if (!cancelled) {
						if (playlistLoader == null || !playlistLoader.isCancelled()) {
							if (playlistExpander == null || !playlistExpander.isCancelled()) {
								if (playlist != null) {
									if (playlist != null) {
										final Intent loadedIntent = new Intent();
										loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
										loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

										//the loaded playlist becomes the current one
										Audio517314_PlaylistManager.currentPlaylist = playlist;
										//pass the filename and playlist ID to the receiver
										loadedIntent.putExtra(Audio517314_PlaylistManager.EXTRA_FILENAME, filename);
										loadedIntent.putExtra(Audio517314_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
										broadcastManager.sendBroadcast(loadedIntent);
									}
								} else {
									final Intent notLoadedIntent = new Intent();
									notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
									notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The status here is the reason loadPlaylist left, such as
									// STALE or NOT_FOUND, so receivers can tell an old file from a
									// missing one.
									notLoadedIntent.putExtra(Audio517314_PlaylistManager.EXTRA_STATUS, status.name());
									notLoadedIntent.putExtra(Audio517314_PlaylistManager.EXTRA_FILENAME, filename);
									broadcastManager.sendBroadcast(notLoadedIntent);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				// The static field is read once, so a concurrent setCurrentPlaylist cannot swap
				// the playlist mid-expansion.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				final String filename;
				final boolean saveAfterExpand;

				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids are effectively required. The 0 default is not a valid
					// resource, and getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables saving. A null filename still honours the flag,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpand = (("".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// another thread while expand() blocks.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] filenameFormats = resources.getStringArray(filesResId);
								final String[] titleFormats = resources.getStringArray(titlesResId);
								final String[] descriptionFormats = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArr = resources.getStringArray(trackTypesResId);

								//copy the playlist's properties to the expander
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								playlistExpander.artwork = playlist.artwork;

								PlaylistExpander result = playlistExpander.expand(
										filenameFormats, titleFormats, descriptionFormats, trackTypesArr);
								expandedPlaylist = result.build();
							}
						}
					}
				} else {
					//Current playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				//a cancelled expansion takes precedence over its result
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						//the expanded playlist becomes the current one
						Audio517314_PlaylistManager.currentPlaylist = expandedPlaylist;
						//pass the playlist ID to the receiver
						expandedIntent.putExtra(Audio517314_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs only after the EXPANDED broadcast, so receivers see EXPANDED
					// before SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This local shadows the static field. A null playlist or filename ends in
				// ERROR_SAVING.
				final Playlist currentPlaylist = Audio517314_PlaylistManager.currentPlaylist;
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the worker
	 * thread at once through the flags. The CANCEL intent is still queued by super and ignored
	 * there.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		//cancel requests take effect immediately instead of waiting in the work queue
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any pending loader or expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Blocking call that loads the specified playlist, or returns null if loading is unsuccessful.
	 * 
	 * @param filename		The filename to load.
	 * @param maxAgeMs		The maximum age of the file for it to qualify to be loaded.
	 * @return				The loaded playlist, or null if the operation is unsuccessful.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist result = null;

		// Stored in a field so a cancel from onStartCommand can reach it while open or read
		// blocks.
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			long currentTimeMs;
			PlaylistStatus createStatus;
			try {
				// The time is taken before open, so time spent opening does not add to the file's
				// age.
				currentTimeMs = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				// If the loader was cancelled or failed without an exception, null is returned and
				// the status stays LOADING.
				if (!playlistLoader.isCancelled() &&  !playlistLoader.hasFailed()) {
					//a file older than maxAgeMs, or with a modification time in the future, is stale
					final long lastModifiedMs  = playlistLoader.timestamp;
					final long deltaMs = (currentTimeMs - lastModifiedMs);
					// With maxAgeMs = 86,400,000, a file modified 25 hours ago gives deltaMs =
					// 90,000,000, which is STALE, and null is returned. A maxAgeMs of 0 or less
					// disables the check.
					if (maxAgeMs > 0 && (deltaMs < 0 || deltaMs > maxAgeMs)) {
						createStatus = PlaylistStatus.STALE;
						setStatus(createStatus);
						return result;
					}
					result = playlistLoader.readPlaylist(this);
					createStatus = PlaylistStatus.FRESH;
					setStatus(createStatus);
					// AudioService is notified before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				createStatus = PlaylistStatus.NOT_FOUND;
				setStatus(createStatus);
			} catch (IOException e) {
				e.printStackTrace();
				createStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(createStatus);
			}
		}

		return result;
	}

	/**
	 * Attempts to save the specified playlist to a given destination.
	 *
	 * @param playlist	Playlist instance to save.
	 * @param filename	The full path destination, including filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure, including a null playlist, a null or empty filename or an IOException,
		// ends in ERROR_SAVING plus an error broadcast. SAVED is broadcast only after write
		// returns.
		boolean savedSuccessfully = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				//reuse existing PlaylistLoader methods to write the playlist
				playlistLoader = new PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						savedSuccessfully = true;
					} catch (IOException e) {
						savedSuccessfully = false;
						e.printStackTrace();
					}
				}
			}
		}
		if (!savedSuccessfully) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * @return The currently loaded playlist, or null if no playlist is currently loaded.
	 */
	static Playlist getCurrentPlaylist() {
		final Playlist playlist = Audio517314_PlaylistManager.currentPlaylist;
		return playlist;
	}

	/**
	 * Convenience method to return whether the status of the Playlist Manager is currently set to
	 * EXPANDING.
	 * 
	 * @param contextWrapper  Base context (activity or service).
	 * @return  True if the last known status of the PlaylistManager is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus statusValue = readStatus(contextWrapper);
		return (statusValue == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method to return whether the status of the Playlist Manager is currently set to
	 * LOADING or EXPANDING.
	 *
	 * @param contextWrapper  Base context (activity or service).
	 * @return  True if the last known status of the PlaylistManager is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus statusValue = readStatus(contextWrapper);
		return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method to return whether the status of the Playlist Manager is currently set to
	 * SAVING or EXPANDING.
	 * 
	 * @param contextWrapper  Base context (activity or service).
	 * @return  True if the last known status of the PlaylistManager is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus statusValue = readStatus(contextWrapper);
		return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status is kept in memory for broadcasts and persisted so that readStatus can see it from
	 * other components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent expandedIntent = new Intent();
		expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		expandedIntent.putExtra(Audio517314_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(expandedIntent);
	}

	private void writeStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app956582.Audio517314.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(Audio517314_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio517314_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio517314_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
