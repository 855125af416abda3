/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the intent action, calls loadPlaylist or savePlaylist or drives a PlaylistExpander, and then
 * sends a BROADCAST_ intent carrying the file name, the playlist id or the status. Each step
 * records a PlaylistStatus through setStatus, which keeps it in a field and also in private shared
 * preferences, so the static is… helpers can query it from any context. The latest playlist lives
 * in a static field: loading and expanding replace it, and saving reads it. A cancel arrives
 * through onStartCommand on the main thread, which is why the fields it touches are volatile.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio517322_PlaylistManager extends IntentService
{
	/**
	 * An instance of the Android Compatibility Library local broadcast helper,
	 * used to broadcast intents to notify Activities of service events. 
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The instance of Playlist.PlaylistLoader used to load data
	 * from the input file and convert it into a Playlist, or to save a Playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	
	
	/**
	 * The instance of Playlist.PlaylistExpander used to expand
	 * the current playlist with the tracks listed in the resources. 
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Holds the last status passed to setStatus. onDestroy reads it to decide whether to leave a
	 * save running, and broadcastError copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by the load and
	 * expand branches. Once set, later load and expand intents handled by this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Actions that onHandleIntent dispatches on. ACTION_CANCEL is acted on in onStartCommand
	 * instead, before the intent reaches the worker queue.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.action.CANCEL";

	/**
	 * Extras read from incoming intents. The four resource id extras name string arrays that are
	 * passed to the expander in the order files, titles, descriptions, track types.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
	/**
	 * The age in milliseconds a loaded file may reach. Zero or less turns the age check off; when
	 * the extra is absent, the load branch uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager with the default category. BROADCAST_ERROR covers failed
	 * and cancelled work alike, and EXTRA_STATUS tells them apart.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Names the private preferences file that holds the persisted status under the key STATUS.
	 * getKeyPrefix also builds on it.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev842139.app956582.Audio517322.PlaylistManager";

	
	/**
	 * Create a Playlist Manager service.
	 */
	public Audio517322_PlaylistManager()
	{
		super("Audio517322_PlaylistManager");
	}

	
	/**
	 * Constructs a Load Playlist Intent.
	 * @param c a Context object for retrieving resources
	 * @param filename the file to load the playlist from.
	 * @return the assembled Intent
	 */
	static Intent buildLoadIntent(Context c, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio517322_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 disables the age check in loadPlaylist, so a load intent built here accepts a
		// file of any age. An intent that lacks this extra gets a one-day limit instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	
	/**
	 * Attempts to load a playlist from the specified file.
	 * @param filename the file from which to load the Playlist
	 * @return the loaded Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist returnValue = null;
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark
		// this load cancelled from the main thread while open or readPlaylist is running.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			long currentTimeMillis = System.currentTimeMillis();
			try
			{
				playlistFile.open(this, filename);
				// If the loader reports cancellation or failure after open, the method returns
				// null without changing the status, so the caller's LOADING stays in place.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					// let caller decide meaning of null
					returnValue = null;
				}
				else
				{
					// Example: with maxAgeMillis of one day (86,400,000) and a file stamped two
					// hours ago, ageMillis is 7,200,000 and the playlist is read. Stamped 30 hours
					// ago, it is 108,000,000, so the file is STALE and null is returned. A
					// timestamp later than now gives a negative age, which also counts as stale
					// unless the check is off.
					long ageMillis = currentTimeMillis - playlistFile.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						returnValue = playlistFile.readPlaylist(this);
						// FRESH is set only after readPlaylist returns, so an IOException thrown
						// while reading ends in ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnValue);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is its subclass. Both paths return null and leave the broadcast to
				// onHandleIntent.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}


	/**
	 * Lets any component with a context see the service state without a service instance. Returns
	 * UNKNOWN when nothing is stored. saveStatus writes status.name(), which is the form valueOf
	 * expects.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return returnValue;
	}
	
	
	/**
	 * Returns the playlist manager's preferences key prefix.  
	 * @return String prefixing preferences keys
	 */
	public static String getKeyPrefix()
	{
		return PREFERENCES_FILENAME + '.';
	}
	
	/**
	 * Sets our copy of the current playlist.
	 * @param playlist the playlist to set as our current one
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio517322_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves the specified playlist to the specified location.
	 * @param playlist the playlist to write to a file
	 * @param filename the location to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once. A null filename is simply
		// left out of the error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader untouched. A cancel through
		// onStartCommand marks it CANCELLED regardless of status.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null)
		{
			try
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the value readStatus returns stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename)
	{
		// broadcast that we're saved
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory("android.intent.category.DEFAULT");
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
        		editor.putString(key, status.name());
        		// commit writes before returning, unlike apply, so the status is stored by the
        		// time the next step runs.
        		editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory("android.intent.category.DEFAULT");
		// This reads the field, so each caller sets the failure status immediately before calling.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Obtains a reference to the copy of the current Playlist, that the PlaylistManager currently maintains.
	 * @return reference to the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio517322_PlaylistManager.currentPlaylist;
	}
	
	
	/**
	 * Like the two helpers below, this decides from the persisted status alone. It therefore
	 * reflects the last setStatus even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// getInstance needs a working context, which a service has by onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// The service can be destroyed while a playlist is being saved;
		// if this occurs, we allow the save to complete.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
				{
					playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, since the SAVING exemption above covers
		// only the loader.
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Persisted before any work, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && (!"".equals(filename)))
				{
					// The checks below run after the load returns, so a cancel that arrives
					// mid-load overrides any result. That includes a playlist already passed to
					// AudioService.onPlaylistLoaded. An expander left cancelled by an earlier
					// expand intent on this instance also counts.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// if cancelled, don't broadcast that the new playlist is loaded (or not loaded)
					if (cancelled 
							||  (playlistFile != null && playlistFile.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					}
					else
					{
						if (loadedPlaylist != null)
						{
							// broadcast that we've got a new playlist
							if (loadedPlaylist != null)
							{
								final Intent playlistBroadcast = new Intent();
								playlistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistBroadcast.addCategory("android.intent.category.DEFAULT");
								// The static copy is replaced before sending, so receivers that
								// call getCurrentPlaylist get this playlist.
								Audio517322_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
								playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(playlistBroadcast);
							}
						}
						else
						{
							final Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistBroadcast.addCategory("android.intent.category.DEFAULT");
							// Tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, or still LOADING when the loader reported failure
							// after open.
							playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
							playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(playlistBroadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist currentPlaylist = Audio517322_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// identifies the playlist in the error broadcasts
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					
					// A missing extra defaults to 0, which names no resource, so getStringArray
					// below throws Resources.NotFoundException. Callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);				
						return;
					}
					else if ( currentPlaylist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it from
							// the main thread while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null)
							{
								String[] newFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied so that the expander holds the same remote source, track
								// data, type and flags as the current playlist it extends.
								playlistExpander.remotePlaylistUrl = currentPlaylist.remotePlaylistUrl;
								playlistExpander.trackData = currentPlaylist.trackData;
								playlistExpander.remoteType = currentPlaylist.remoteType;
								playlistExpander.flags = currentPlaylist.flags;
								expandedPlaylist = playlistExpander.expand(newFiles, titles, descs, trackTypes).build();
							}
						}
					}

					// A cancel during expand wins over any result: the built playlist is dropped
					// and the static copy stays unchanged.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);				
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// If saveAfterExpanding holds, savePlaylist then moves this status on
							// to SAVING, and then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// passes the playlist the expanded one was built from
							AudioService.onPlaylistExpanded(currentPlaylist);
							// broadcast that we've expanded the current playlist
							if (expandedPlaylist != null)
							{
								final Intent playlistBroadcast = new Intent();
								playlistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistBroadcast.addCategory("android.intent.category.DEFAULT");
								Audio517322_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(playlistBroadcast);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Expanding needs a playlist from an earlier load or expand. Without one, the
					// error broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( ACTION_SAVE_PLAYLIST.equals(action) )
			{
				// A null current playlist or a null filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio517322_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if ( ACTION_CANCEL.equals(action) )
			{
				// handled in onStartCommand()
			}
		}
	}
	
	
	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread for each start, before IntentService queues the intent. A cancel
		// therefore reaches the loader and the expander while the worker thread is still busy with
		// an earlier intent.
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if (playlistFile != null)
				{
					// Unlike onDestroy, this marks the loader cancelled even during a save.
					playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels work that is still pending or
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
