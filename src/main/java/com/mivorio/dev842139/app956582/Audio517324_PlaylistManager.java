/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can answer
 * from any context. The loaded or expanded playlist sits in a static field, so EXPAND and SAVE act
 * on whatever the last LOAD or EXPAND left there, and they fail when it is empty. CANCEL is caught
 * in onStartCommand on the main thread, where it flags the worker, the loader and the expander
 * while a request is still running.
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

public class Audio517324_PlaylistManager extends IntentService {
	
	/**
	 * Base for every action and broadcast name; getPrefix exposes it so receivers can build
	 * filters such as PREFIX + "broadcast.ERROR".
	 */
	private static final String PREFIX 			= "com.mivorio.dev842139.app956582.Audio517324.PlaylistManager.";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX 	= "com.mivorio.dev842139.app956582.PlaylistManager.";
	private static final String ACTION_LOAD 		= PREFIX + "action.LOAD";	
	private static final String ACTION_EXPAND 	= PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 		= PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME 					= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";   	
	private static final String EXTRA_FILES_RES_ID 				= EXTRA_PREFIX + "extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID 				= EXTRA_PREFIX + "extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID 		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * These volatile fields are written by the worker thread in onHandleIntent and read or changed
	 * on the main thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
		
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports a cancelled result.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives each service instance; LOAD, EXPAND and setLoadedPlaylist replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
			
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
	 * read.
	 */
	static Intent loadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio517324_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
      	
    public Audio517324_PlaylistManager() {
		super("Audio517324_PlaylistManager");		
	}
	    
    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is young enough.
     * Each null path records its reason in status, except a cancelled or failed open, which leaves
     * status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	fileStore = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (fileStore != null) {
	    	try {
	    		long loadTimeMillisecs = System.currentTimeMillis();
	    		fileStore.open(this, filename);
	    		
	    		if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
		    		// Age is the load start minus the file's stored timestamp. For example, a max
		    		// of 86,400,000 ms and a timestamp 90,000,000 ms earlier gives STALE; a
		    		// timestamp later than now gives a negative age, which is also STALE.
		    		long playlistAgeMillisecs = loadTimeMillisecs - fileStore.timestamp;
		    		if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
			    		playlist = fileStore.readPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(playlist);
		    		}
	    		}
	    	} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {							
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Reads the value setStatus last stored under the same file name and key; this is UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app956582.Audio517324.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final String STATUS = "STATUS";
			if (prefs.contains(STATUS)) {
				String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}	
		return status;
	}
    
   public static String getPrefix() {
	   String prefix = PREFIX;
	   return prefix;
   }
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio517324_PlaylistManager.loadedPlaylist = playlist;
	}    
    
    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev842139.app956582.Audio517324.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
    }   
    
	/**
	 * Keeps the field and the stored copy in step. broadcastError reads the field, so callers set
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		writeStatus("STATUS", newStatus);
    }
    
    /**
     * Any path that does not return after a successful write ends as ERROR_SAVING with an error
     * broadcast: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			// While status is SAVING, onDestroy leaves the loader running, so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);			
    }
    
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(PREFIX + "broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	localBroadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}    
    
    static boolean isExpanding(ContextWrapper context) {
  		PlaylistStatus status = readStatus(context);
  		return status == PlaylistStatus.EXPANDING;
  	}
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {	
    	if (status != PlaylistStatus.SAVING) {	// don't halt file save in progress
	    	if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
	    		fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED; 
	    	}
    	}
    	// A running or pending expander is cancelled whatever the status is, unlike the loader
    	// above.
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {				
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
				// loadIntent always passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel flag, a cancelled loader, or a cancelled expander sends
				// CANCELLED_LOADING instead of a result.
				if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&	(expander == null || !expander.isCancelled())) {				
					// The playlist is stored as loadedPlaylist before the broadcast goes out, so a
					// receiver can fetch it with getLoadedPlaylist.
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio517324_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_LOADING);				
				broadcastError(filename, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// EXPAND needs a prior LOAD or setLoadedPlaylist; without one it fails at once.
				Playlist playlist = loadedPlaylist;											
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}				
				String playlistId = playlist.id;	
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename keeps saveAfterExpanding false. A null one still reads the
				// flag, and savePlaylist then ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {										
						// The expander gets the four resource string arrays, plus folder, path,
						// extension and sort order copied from the loaded playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {				
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(tracksTypesResId);
							expander.folder = playlist.folder;
							expander.path = playlist.path;
							expander.extension = playlist.extension;
							expander.sortOrder = playlist.sortOrder;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand() is checked before the result is used, so
				// the output of a cancelled expander is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces loadedPlaylist, so a later SAVE writes
						// the expanded version.
						Audio517324_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);		
					}
				} else {																							
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever loadedPlaylist holds at this moment; if that is null, the
				// request ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist;											
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches work already running
	 * on the worker. super still queues the CANCEL intent, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {				
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which applies its own cancel rules to the loader
				// and expander again.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
