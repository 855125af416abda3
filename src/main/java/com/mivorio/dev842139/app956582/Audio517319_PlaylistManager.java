/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a status name in SharedPreferences and announces results through local
 * broadcasts. A load reads a file through Playlist.PlaylistLoader, rejects it when too old, and
 * stores the result in a static current playlist. Expand and save both work on that static
 * playlist, so they only succeed after a load (or an earlier expand) has set it. Cancel intents
 * are caught in onStartCommand on the main thread, which sets volatile flags that the worker
 * thread checks between steps.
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

public class Audio517319_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file holding the persisted status, so other components can query progress
	 * through the static readers without binding to the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.Audio517319.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status set, read when building broadcast extras; setStatus keeps
	 * it in step with the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by a cancel intent and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, created by loadPlaylist or savePlaylist, so onStartCommand and
	 * onDestroy can mark it cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * any caller of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio517319_PlaylistManager() {
		super("Audio517319_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio517319_PlaylistManager.ACTION_LOAD, null, context, Audio517319_PlaylistManager.class);
        intent.putExtra(Audio517319_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAge > 0; without this extra, onHandleIntent would default to 86400000 ms (24 hours).
        intent.putExtra(Audio517319_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus pls = readStatus(ctxWrapper);
		return (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus pls = readStatus(ctxWrapper);
		return (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(KEY_STATUS)) {
				String stored = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(stored);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio517319_PlaylistManager.currentPlaylist = playlist;
	}

	private void saveStatus(String key, PlaylistStatus pStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, pStatus.name());
				// commit writes synchronously, so the new status is on disk before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status before broadcasting, because broadcastError and the not-loaded intent
	 * copy the current status name into their extras.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Returns null on a stale, missing or unreadable file, or when the loader is cancelled or
	 * fails; in that last case the status is left at the LOADING value set by the caller.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if(maxAge > 0) {
						// Example: now = 10,000, timestamp = 4,000, maxAge = 5,000 gives age
						// 6,000, so the playlist is marked STALE and null is returned; a timestamp
						// later than now gives a negative age and is also treated as stale.
						if(age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is notified here, before onHandleIntent stores the
					// playlist as current and broadcasts.
					AudioService.onPlaylistLoaded(result);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null or empty playlist or filename skips the write and ends as ERROR_SAVING with an error
	 * broadcast, just like an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				saved = true;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		if(saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always includes the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Appends a "." to PREFS_NAME, so the returned string differs from the file name used by
	 * readStatus and saveStatus.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is flagged cancelled unless a save is in progress, so an interrupted
        // write is not reported as a cancelled load.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;

		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the default is 86400000 ms (24 hours); createLoadIntent
				// always passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// SANITY CHECK
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAge);

				// Cancellation is checked before the null result, so a load cancelled through the
				// cancel intent, the loader or the expander reports CANCELLED_LOADING rather than
				// PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (result == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				if (result != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					Audio517319_PlaylistManager.setCurrentPlaylist(result);

					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				String playlistId = null;

				// Missing resource-id extras default to 0, which getStringArray rejects by
				// throwing Resources.NotFoundException.
				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int paramsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get the filename for saving, in case they have requested that, and
				// if it proves to be a good idea to do so
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename also passes this test, so with the save flag set savePlaylist is
				// called with null and ends as ERROR_SAVING.
				boolean willSave = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist currentPlaylist = Audio517319_PlaylistManager.getCurrentPlaylist();

				// SANITY CHECK
				if(currentPlaylist != null) {
					playlistId = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A cancel that arrives before the expander exists is caught here; one that
				// arrives during expand is caught by the expander check below.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if(currentPlaylist != null) {
					res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if(expander != null) {
							String[] trackFilenames = res.getStringArray(fileResId);
							String[] trackTitles = res.getStringArray(titlesResId);
							String[] trackParams = res.getStringArray(paramsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							// The new playlist takes its id, title and metadata from the current
							// playlist; only the tracks come from the four resource arrays.
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.link = currentPlaylist.link;
							result = expander.expand(trackFilenames, trackTitles, trackParams, trackTypes).build();
						}
					}
				}

				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the playlist as it was before expansion, because the static current
					// playlist is replaced by result only below.
					AudioService.onPlaylistExpanded(currentPlaylist);

					if(result != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Audio517319_PlaylistManager.setCurrentPlaylist(result);

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
					if(willSave) {
						savePlaylist(result, filename);
					}
				} else { // result == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Saves whatever is the static current playlist; if none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = Audio517319_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// target action is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here, not in onHandleIntent, because the worker thread handles queued
			// intents one at a time and would only reach the cancel after the running job had
			// finished.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and it has no effect when it later
		// reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
