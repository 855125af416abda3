/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome over LocalBroadcastManager. onHandleIntent handles load, expand and save intents one at
 * a time. They share the latest playlist through the static currentPlaylist, so a later expand or
 * save works on what an earlier load produced. Every status change goes both to a field and to
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can query it from
 * other components. Cancel intents skip the queue in onStartCommand, which flags the loader and
 * expander currently in use.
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

public class Audio517272_PlaylistManager extends IntentService {

  /**
   * These action and broadcast names are built from getActionPrefix when the class is initialised,
   * so senders and receivers must use the same prefix.
   */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app956582.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app956582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.PlaylistManager.extra.STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  private static final String PREFS_NAME = "com.mivorio.dev842139.app956582.Audio517272.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Static, so it outlives a single intent and any one service instance in the process; load and
   * expand set it, and expand and save read it.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager = null;
  /**
   * volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile com.mivorio.dev842139.app956582.Playlist.PlaylistExpander expander = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio517272_PlaylistManager() {
    super("Audio517272_PlaylistManager");
  }

  /**
   * A max age of 0 accepts a playlist of any age, whereas an intent without this extra gets the
   * 24-hour default in onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio517272_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev842139.app956582.Audio517272.PlaylistManager.";
  }

  /**
   * Returns null if the loader ends cancelled or failed, if the file is too old, or if reading
   * throws. In the cancelled or failed case the caller's LOADING status is left as it is. Only a
   * successful read sets FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
    Playlist newPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.open(this, fileName);
        if (loader.isCancelled() || loader.hasFailed()) {
          newPlaylist = null;
        } else {
          // Example: a timestamp 1000 ms before now passes a 24-hour limit. A negative age, from a
          // timestamp in the future, is rejected unless the limit is zero or less.
          final long playlistAge = now - loader.timestamp;
          // A max age of zero or less accepts a playlist of any age
          if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
            newPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
          } else {
            newPlaylist = null;
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (final FileNotFoundException fnfEx) {
        // FileNotFoundException must be caught before IOException, its superclass, so that a
        // missing file yields NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException ioEx) {
        ioEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  /**
   * Reads the value persisted by setStatus and yields UNKNOWN when the key is absent; a stored
   * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here, so this stays true for the whole of an expand.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here because onCreate runs before any intent is handled, and every broadcast helper
    // dereferences it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so the write is not marked cancelled; otherwise a
    // pending or running load is cancelled before the service goes away.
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
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, playlists older than 24 hours are rejected as STALE.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
        if (fileName != null && !"".equals(fileName)) {
          final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
          // Cancellation is checked after the load and takes precedence over any result, so a
          // cancelled load reports CANCELLED_LOADING even if a playlist was read.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (newPlaylist != null) {
            if (newPlaylist != null) {
              final Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              resultIntent.putExtra(EXTRA_FILENAME, fileName);
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(resultIntent);
            }
          } else {
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // loader reported failure without throwing.
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(resultIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        if (currentPlaylist != null) {
          final String playlistId = currentPlaylist.id;
          Playlist expandedPlaylist = null;
          // A missing resource-id extra leaves 0 for that array.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this check, but savePlaylist then rejects it with
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the current playlist's id and title, and the metadata
              // below is copied so the built playlist keeps it.
              expander = new com.mivorio.dev842139.app956582.Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = currentPlaylist.author;
                expander.description = currentPlaylist.description;
                expander.artwork = currentPlaylist.artwork;
                expander.link = currentPlaylist.link;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives currentPlaylist before it is replaced by the expanded playlist
            // a few lines below.
            AudioService.onPlaylistExpanded(currentPlaylist);
            if (expandedPlaylist != null) {
              final Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(resultIntent);
            }
            if (saveAfterExpanding) {
              // Saving runs on the same worker thread, so status moves on from EXPANDED to SAVING
              // and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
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
        // A null or empty file name, or no current playlist, ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * The write goes through a loader that wraps the playlist. It is stored in the shared loader
   * field, so a cancel can reach it; onDestroy skips it while the status is SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
        } catch (final IOException ioEx) {
          ioEx.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * The field supplies EXTRA_STATUS in broadcasts. commit writes synchronously, so readStatus in
   * another component sees the new value once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    putStatus(PREFS_STATUS, status);
  }

  private void putStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status is read from the field, so callers must call setStatus before broadcasting.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  //
  // Cancel requests are handled here at once instead of waiting in the onHandleIntent queue
  //
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is never reset, so it stays set for any intents this instance still handles.
        // The cancel intent itself is still queued by super.onStartCommand, and onHandleIntent
        // does nothing with it.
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
}
