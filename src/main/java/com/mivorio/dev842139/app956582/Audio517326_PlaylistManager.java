/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. Loading
 * opens a file through a PlaylistLoader and checks its age, expanding builds a fuller playlist
 * from string-array resources, and saving writes the shared playlist. The current playlist sits in
 * a static field that outlives each service instance. Every status change is also persisted to
 * private SharedPreferences, so the static isExpanding-style helpers can read it without a running
 * service.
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
 * An {@link IntentService} subclass that handles playlist loading, expanding and saving requests
 * on a separate handler thread.
 */
public class Audio517326_PlaylistManager extends IntentService {
	/**
	 * Shared with onStartCommand and onDestroy on the main thread, hence volatile. It holds the
	 * reader during a load and the writer during a save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the persisted status; broadcastError sends its name, so callers set it
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request; nothing shown clears it, so every later request
	 * on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that an expand or save handled by a later service instance still finds the
	 * playlist loaded by an earlier one.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio517326_PlaylistManager() {
		super("Audio517326_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			Playlist expandedPlaylist;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			Resources res;
			String filename;
			int filesResId;
			int titlesResId;
			int descriptiosResId;
			int trackTypesResId;
			long maxAge;
			boolean saveAfterExpanding;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always passes 0,
				// which accepts any age.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					// This local shadows the static field, which changes only through
					// setLoadedPlaylist on success.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked in order: service flag, then loader state, then
					// expander state. Any hit gives CANCELLED_LOADING and an error broadcast
					// naming the file.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistFile != null && playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers stale, missing, unreadable and failed opens. A failed open leaves
						// the status at LOADING, so the status extra is the only reason a receiver
						// gets.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// filename unknown so being 'loaded' from where?
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the static field currently holds, so a load
				// must have succeeded first.
				Playlist unexpandedPlaylist = Audio517326_PlaylistManager.getLoadedPlaylist();

				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptiosResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables the save. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						expandedPlaylist = null;
						// Returns without broadcasting an expansion or touching the shared
						// playlist.
						return;
					} else if (unexpandedPlaylist != null) {
						res = getResources();
						if (res != null) {
							// Stored in the field before expansion starts, so a cancel arriving on
							// the main thread can stop it midway.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

							if (playlistExpander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptiosResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// Metadata the constructor does not take is copied across so the
								// expanded playlist keeps it.
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.artwork = unexpandedPlaylist.artwork;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.link = unexpandedPlaylist.link;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A cancel during expansion wins over any result that expand produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the unexpanded playlist, before the shared
						// field is replaced.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later save writes the expanded
							// version.
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread right after the broadcast, moving
						// the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getLoadedPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null shared playlist or a missing filename is reported as ERROR_SAVING by
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// see onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running loader or expander at once instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Still queues the intent, which is why onHandleIntent also sees ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During SAVING, playlistFile holds the writer, so its state is left alone; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Assigned to the field rather than a local so cancel and onDestroy can mark it.
		playlistFile = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;

		try {
			if (playlistFile != null) {
				// Taken before open, so time spent opening does not add to the age.
				long tNow = System.currentTimeMillis();

				playlistFile.open(this, filename);

				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasFailed()) {
						// a non-positive max age accepts any copy; otherwise a copy that is too old or dated in the future is stale
						long age = tNow - playlistFile.timestamp;

						if ((maxAgeMilliSecs <= 0)
								|| ((age >= 0) && (age <= maxAgeMilliSecs))) {
							loadedPlaylist = playlistFile.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// FRESH and the AudioService callback come before onHandleIntent sends
							// the LOADED broadcast.
							AudioService.onPlaylistLoaded(loadedPlaylist);
						} else {
							loadedPlaylist = null;
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						loadedPlaylist = null;
					}
				} else {
					loadedPlaylist = null;
				}
			}
		} catch (FileNotFoundException x) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader in the field, which is why onDestroy checks for SAVING before
			// cancelling it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * 86,400,000 ms, small enough for the int multiplication not to overflow.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Without its trailing dot, this also names the SharedPreferences file that holds the status.
	 */
	private static final String PLAYLISTMANAGER_ACTION_PREFIX = "com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app956582.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app956582.Audio517326.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Creates an intent that makes this service load the playlist from the given file,
	 * accepting a stored copy of any age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio517326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist skip the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored. A stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Same file name as putStatus: the action prefix with its final dot removed.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_ACTION_PREFIX.substring(0, PLAYLISTMANAGER_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it reflects the last status written even when no service
	 * instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return PLAYLISTMANAGER_ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		// Written by the worker thread after a successful load or expand.
		Audio517326_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Every status change goes through here, keeping the field and the stored value equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(final String statusKey, final PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_ACTION_PREFIX.substring(0, PLAYLISTMANAGER_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(statusKey, playlistStatus.name());
				// commit writes synchronously; this normally runs on the worker thread, so the
				// write does not hold up the main thread.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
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
