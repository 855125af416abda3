/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, keeps the result
 * in a static shared playlist and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the intent action. Load reads from storage with an optional age check. Save writes
 * the cached playlist. Expand rebuilds the cached playlist from four resource string arrays and
 * can save it afterwards. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so static helpers can query progress from other components.
 * Cancellation arrives through onStartCommand on the main thread, which flags the in-flight loader
 * or expander while the worker is still busy.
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

public class Audio517312_PlaylistManager extends IntentService {
	
	/**
	 * Request actions, compared against the incoming action in onHandleIntent and onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so getActionPrefix does
	 * not cover them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which setStatus persists the status name and readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Returns the leading part shared by every request and broadcast action name above.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app956582.Audio517312.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillisecs > 0; without this extra, onHandleIntent would default to 24 hours
	 * (86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio517312_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; save and expand both work from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load or save and read from the main thread so that the current file
	 * operation can be marked CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent and never reset, so later loads and expansions in the same
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio517312_PlaylistManager() {
		super("Audio517312_PlaylistManager");
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, missing or
	 * unreadable. On the cancelled or failed path the status is left at LOADING. Example:
	 * maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a timestamp in the
	 * future also gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null)
			return null;
		try	{
			// check the age of the playlist
			long currentTimeMillis = 0;
	        // The time is sampled before open, so the age is measured from when loading began.
	        currentTimeMillis = System.currentTimeMillis();
			storage.open(this, filename);
			if (storage.isCancelled() || storage.hasFailed())
				return null;
			long ageMillisecs = currentTimeMillis - storage.timestamp;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				// 		don't load a stale playlist
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// 		load the playlist
			playlist = storage.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told of the playlist here, before onHandleIntent checks for
			// cancellation.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast
	 * and no write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing because onDestroy skips cancelling the loader while in this
		// state, so a write already under way is not abandoned.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null)
			return;
		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String keyName, PlaylistStatus status) {
		// The file name must match the one in readStatus; commit writes synchronously, so a
		// following readStatus sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the in-memory and persisted status in step; broadcastError and the not-loaded
	 * broadcast report this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise maps the stored enum name back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app956582.Audio517312.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so nothing may broadcast before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving, but a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation reaches work
		// the worker is already doing; super still queues the cancel intent, which onHandleIntent
		// ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// These checks read the persisted status, not the field, so any context can call them
		// without a service instance.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
        		// LOADING is recorded before the filename is checked, so an empty name goes
        		// LOADING then ERROR_LOADING.
        		setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				    playlist = loadPlaylist(filename, maxAgeMillisecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
        		
        		// don't broadcast results when cancelled
        		if (cancelled || (storage != null && storage.isCancelled()) ||
        				(expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
        		else if (playlist != null) {
        			if (playlist != null) {
        				Intent intentOut = new Intent();
        				intentOut.setAction(ACTION_PLAYLIST_LOADED);
        				intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = playlist;
        				intentOut.putExtra(EXTRA_FILENAME, filename);
        				intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcaster.sendBroadcast(intentOut);
        			}
        		}
        		else {
        			// The status sent explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
        			// LOADING when the loader was cancelled or failed.
        			Intent intentOut = new Intent();
        			intentOut.setAction(ACTION_PLAYLIST_NOT_LOADED);
        			intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        			intentOut.putExtra(EXTRA_STATUS, status.name());
        			intentOut.putExtra(EXTRA_FILENAME, filename);
        			broadcaster.sendBroadcast(intentOut);
        		}
			} // ACTION_LOAD
			else if (ACTION_SAVE.equals(action)) {
				// just save the already cached playlist
        		setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist an earlier load or expand left cached, or fails if there
				// is none.
				savePlaylist(currentPlaylist, filename);
			} // ACTION_SAVE
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the already cached playlist
        		setStatus(PlaylistStatus.EXPANDING);
				// The cached playlist is copied to a local so a concurrent setCurrentPlaylist
				// cannot swap it during expansion.
				Playlist cachedPlaylist = currentPlaylist;
				if (cachedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = cachedPlaylist.id;
				// All four extras must name string-array resources; each one is read with
				// getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
	    		if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, cachedPlaylist.id);
	    			return;
	    		}
	    		// cached playlist exists
	    		else if (cachedPlaylist != null) {
	    			// build the expanded playlist from the resource arrays
	    			Resources resources = getResources();
	    			if (resources != null) {
	    				// The expander starts from the cached playlist's id and title and copies
	    				// its other metadata before expanding.
	    				expander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.title);
	    				if (expander != null) {
	    					String[] pkUrls = resources.getStringArray(filesResId);
		    				String[] pkTitles = resources.getStringArray(titlesResId);
		    				String[] pkDescriptions = resources.getStringArray(descriptionsResId);
		    				String[] pkTrackTypes = resources.getStringArray(trackTypesResId);
	    					expander.description = cachedPlaylist.description;
	    					expander.artwork = cachedPlaylist.artwork;
	    					expander.author = cachedPlaylist.author;
	    					expander.link = cachedPlaylist.link;
	    					playlist = expander.expand(pkUrls, pkTitles, pkDescriptions, pkTrackTypes).build();
	    				}
	    			}
	    		}
		        		
	    		// don't broadcast results when cancelled
	    		if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
	    		}
	    		else if (playlist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			// AudioService receives the playlist as it was before expansion, while
	    			// currentPlaylist and the broadcast use the expanded one.
	    			AudioService.onPlaylistExpanded(cachedPlaylist);
	        		if (playlist != null) {
	        			Intent intentOut = new Intent();
	        			intentOut.setAction(ACTION_PLAYLIST_EXPANDED);
	        			intentOut.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = playlist;
	        			intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcaster.sendBroadcast(intentOut);
	        		}
	        		// Saving follows the EXPANDED broadcast, so the status then moves on to SAVED
	        		// or ERROR_SAVING.
	        		if (saveAfterExpanding)
	        			savePlaylist(playlist, filename);
	    		}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
			} // ACTION_EXPAND
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			} // ACTION_CANCEL
		}
	}
}
