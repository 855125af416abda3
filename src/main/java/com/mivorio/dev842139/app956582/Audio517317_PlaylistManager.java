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
 * IntentService that loads, saves and expands playlists one intent at a time on a worker thread.
 * It reports results through local broadcasts and persists its status in shared preferences.
 */
public class Audio517317_PlaylistManager extends IntentService
{
	/**
	 * Shared preferences name
	 */
	private static final String PM_PREFS_NAME	        	   = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager";
	
	/*
	 * Preferences keys
	 */
	private static final String PREF_STATUS				       = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Current status of playlist loading/saving/expanding tasks
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Current playlist held in memory.
	 */
	private static Playlist sharedPlaylist = null;
	
	// action intents
	/**
	 * Action intent to load a playlist from disk.
	 */
	private static final String ACTION_LOAD	               = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.action.LOAD";
	/**
	 * Action intent to save a playlist to disk.
	 */
	private static final String ACTION_SAVE	               = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.action.SAVE";
	/**
	 * Action intent to expand the audio files at the specified resource IDs and
	 * add them to the current playlist.
	 */
	private static final String ACTION_EXPAND	           = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.action.EXPAND";
	/**
	 * Action intent to cancel a load, save or expand operation that is in
	 * progress.
	 */
	private static final String ACTION_CANCEL	           = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.action.CANCEL";
	
	// broadcast intents
	/**
	 * Intent to send when a playlist has been successfully loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED  = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Intent to send when a playlist has not been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Intent to send when a playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED   = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Intent to send when a playlist has been expanded and the resulting new
	 * playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED= "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Intent to send when an error has occurred.
	 */
	private static final String BROADCAST_ERROR			   = "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.broadcast.ERROR";
	
	// intent extras
	/**
	 * Intent extra key for filename of playlist being loaded or saved.
	 */
	private static final String EXTRA_FILENAME	           = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
	/**
	 * Intent extra key for playlist ID of playlist being loaded or saved.
	 */
	private static final String EXTRA_PLAYLIST_ID		   = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";	
	/**
	 * Intent extra key for ID of resource where array of audio files is stored.
	 */
	private static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Intent extra key for ID of resource where array of titles is stored.
	 */
	private static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Intent extra key for ID of resource where array of descriptions is stored.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent extra key for ID of resource where array of track list section types is stored.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent extra key for whether saving should be performed directly after
	 * expanding.
	 */
	private static final String EXTRA_SAVE = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Intent extra key for maximum age of a playlist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Intent extra key for the playlist manager status.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";
	
	public Audio517317_PlaylistManager() 
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio517317_PlaylistManager");
	}
	
	/**
	 * Passes 0 as the maximum age, meaning no limit. Without this extra, onHandleIntent applies
	 * its one-day default.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio517317_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Static so the playlist outlives each service instance. The load and expand broadcast helpers
	 * replace it.
	 */
	static void setSharedPlaylist(Playlist p)
	{
		sharedPlaylist = p;
	}
	
	/**
	 * Loads a playlist from disk.
	 * 
	 * @param filename
	 *            File name of playlist
	 * @param maxAgeMillis
	 *            Maximum age of playlist in milliseconds. If playlist is older
	 *            than this, it will be deemed stale and not returned. Set to 0
	 *            for no maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null when cancelled, aborted, stale, missing or unreadable. Only a cancel or
		// abort leaves the status unchanged.
		Playlist playlist = null;
		
		// Create a new parser class
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{	
			try
			{
				PlaylistStatus status = PlaylistStatus.UNKNOWN;
				long timeNow = System.currentTimeMillis();
				
				// The age check below uses loader.timestamp after open but before read, so a stale
				// file is rejected without calling read.
				loader.open(this, filename);
				
				// Return null if cancelled or aborted
				if(loader.isCancelled() || loader.hasFailed())
				{
					return null;
				}
				
				long fileAge = timeNow - loader.timestamp;
				
				// If playlist was loaded successfully, check if it is stale
				if (maxAgeMillis > 0)
				{
					// A negative age means the timestamp lies in the future and also counts as
					// stale. For example, with maxAgeMillis 86400000, a file written 90000000 ms
					// ago is stale.
					if (fileAge < 0 || fileAge > maxAgeMillis)
					{
						status = PlaylistStatus.STALE;
						setStatus(status);
						
						return playlist;
					}
				}
				
				playlist = loader.readPlaylist(this);
				status = PlaylistStatus.FRESH;
				setStatus(status);
				
				// Notify the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Unable to open file for reading. May have io problem.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component can query it without a running service. Returns
	 * UNKNOWN if it was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pmPrefs = cw.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
		if (pmPrefs != null && pmPrefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(pmPrefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		
		return status;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
	 * lack the Audio517317 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app956582.Audio517317.PlaylistManager.";
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		boolean isSaved = false;
		
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING without ever
		// setting SAVING.
		if (p != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Create a new playlist saver
				loader = new Playlist.PlaylistLoader(p);
				if (loader != null)
				{
					try
					{
						// Do the saving
						loader.write(this, filename);
						
						isSaved = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					}
					catch (IOException e)
					{
						// Unable to open file for writing. May have io problem
						e.printStackTrace();
					}
				}
			}
		}
		
		// Also reached when save throws IOException.
		if (!isSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates both the in-memory field and the persisted copy that the static is... helpers read.
	 */
	private void setStatus(PlaylistStatus st)
	{
		status = st;
		
		saveStatusPref(PREF_STATUS, st);
	}
	
	/*
	 *  Used to notify other components that a playlist has been saved to the 
	 * filesystem.
	 */	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences pmPrefs = getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
		if (pmPrefs != null)
		{
			android.content.SharedPreferences.Editor editor = pmPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Used to notify other components that an error occurred while processing
	 * a playlist.
	 * 
	 * @param filename File name of playlist being processed.
	 * @param playlistId ID of playlist being processed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so callers must call setStatus with the failure status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;			
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);	
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Start up the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel the loader unless a save is in progress
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		
		// Cancel the playlist expander
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles load, save and expand playlist actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// ACTION_CANCEL is also queued here after any earlier intents, but all its work is done in
		// onStartCommand.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// 24 h × 60 min × 60 s × 1000 ms = 86400000. Used only when the intent carries no
				// max-age extra.
				final long oneDayInMilliseconds = 86400000;
				final long maxPlaylistAgeInMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, oneDayInMilliseconds);
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist
					Playlist p = loadPlaylist(filename,
							maxPlaylistAgeInMilliseconds);
					// Report the result if:
					// 1) Task not cancelled AND
					// 2) Loader not cancelled AND
					// 3) Expander not cancelled
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						// Send the appropriate broadcast message
						if (p != null)
						{
							broadcastPlaylistLoaded(p, filename);
						}
						else
						{
							// Covers stale, missing and unreadable files. EXTRA_STATUS tells
							// receivers which case applied.
							broadcastPlaylistNotLoaded(filename);
						}						
					}
					else
					{
						// Task was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Reports CANCELLED_LOADING even if a playlist was read before the cancel
						// arrived.
						broadcastError(filename, null);
					}
					
				}
				else
				{
					// Nothing else to do. Filename was empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist that was loaded by the user earlier
				Playlist playlist = getSharedPlaylist();
				
				Playlist sharedPlaylist = playlist;
				
				if (sharedPlaylist != null)
				{
					// Get the ID of the XML file that stores the filenames to be
					// expanded.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing extra leaves the ID at 0, and getStringArray then throws
					// Resources.NotFoundException.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean toBeSaved = false;
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, in which case savePlaylist later
					// reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						// Get whether playlist will be saved directly after
						// expansion
						toBeSaved = intent.getBooleanExtra(EXTRA_SAVE, false);
					}
					
					// Expand the playlist if the task was not cancelled
					if (!cancelled)
					{
						// Cleared so that a missing Resources object ends in ERROR_EXPANDING
						// below.
						playlist = null;
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
							if(expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Carries the playback state over so the expanded playlist resumes
								// at the same track, position, shuffle and repeat.
								expander.currentIndex = sharedPlaylist.getCurrentIndex();
								expander.shuffleMode = sharedPlaylist.shuffleMode;
								expander.currentPosition = sharedPlaylist.currentPosition;
								expander.repeatMode = sharedPlaylist.repeatMode;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else
					{
						// Playlist expanding has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						playlist = null;
						return;
					}
					
					if(expander == null || !expander.isCancelled())
					{
						if (playlist != null)
						{
							// Expansion appears to have worked. Now check if it
							// needs to be saved
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the pre-expansion playlist.
							// broadcastPlaylistExpanded then replaces the shared reference with
							// the expanded one.
							AudioService.onPlaylistExpanded(sharedPlaylist);
							broadcastPlaylistExpanded(playlist);
							
							if (toBeSaved)
							{
								// Saving happens after the expanded broadcast, so receivers see
								// EXPANDED first, then SAVED or ERROR.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							// Unable to expand playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sharedPlaylist.id);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
					}
				}
				else
				{
					// No playlist has been loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid. Otherwise it
				// overwrites this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a task that is
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Set the cancelled flag to true if requested from the other actions
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
								
				if(expander != null)
				{
					// Cancel the playlist expander
					expander.cancel();
				}
				
				// Immediately stop the service
				stopSelf();
			}
		}
		
		// Queues the intent for onHandleIntent, including ACTION_CANCEL, which is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistExpanded(Playlist p)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Side effect: the expanded playlist becomes the shared playlist before receivers are
		// notified.
		if (p != null)
		{
			// Update the global shared playlist
			setSharedPlaylist(p);
			
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * Used to notify other components that a playlist has been loaded from the
	 * filesystem.
	 */
	private void broadcastPlaylistLoaded(Playlist p, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Side effect: the loaded playlist becomes the shared playlist before receivers are
		// notified.
		if (p != null)
		{
			// Update the global shared playlist
			setSharedPlaylist(p);
				
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
}
