/*
 * Keeps a map from audio URIs to cached file paths and status, and starts separate downloader,
 * loader, saver and updater services through intents. It then updates that map from their local
 * broadcasts and re-broadcasts the outcomes to the rest of the app. Clients either send action
 * intents, handled by onStartCommand, or bind and call the public methods directly. The working
 * map lives in `cache` under `currentFilename`, and a static registry keyed by cache filename
 * passes maps between this service and the worker services. The guard fields savingFilename and
 * loadingFilename stop a second save or load of the same file until a result broadcast clears
 * them. Foreground state is held while activeDownloads is above zero.
 */
package com.mivorio.dev842139.app956582;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev842139.app956582.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the ActiveTask for audio downloads. All its mutable state is instance fields touched
 * from onStartCommand, bound-client calls and the inner receivers, apart from the static cacheMaps
 * registry, which any instance can reach.
 */
public class AudioCacheService extends Service implements ActiveTask {

    /**
     * Also names the SharedPreferences file that holds the not-found markers, so renaming it loses
     * those markers.
     */
    private static final String TAG = "AudioCacheService";

    /**
     * The same channel id is created in onCreate on API 26+ and passed to the notification
     * builder; on those versions a builder channel that was never created shows nothing.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Static, so maps stay registered across service instances until removed. It is created lazily
     * in putCacheMap. ConcurrentHashMap rejects null keys and values, which is why putCacheMap
     * removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Actions accepted by onStartCommand, compared with equals against the incoming intent's
     * action.
     */
    public static final String ACTION_START = "com.mivorio.dev842139.app956582.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app956582.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app956582.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app956582.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app956582.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev842139.app956582.AudioCache.action.DELETE";

    /**
     * Extras read from incoming intents or written into intents for the worker services; they
     * match only by these exact string values.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.extra.FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app956582.extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app956582.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_KEY = "com.mivorio.dev842139.app956582.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev842139.app956582.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev842139.app956582.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev842139.app956582.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app956582.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app956582.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app956582.extra.OVERWRITE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app956582.extra.MERGE_AND_DELETE";

    /**
     * Keys used only between this service and its worker services' intents and broadcasts.
     * Changing a value here changes what this side writes and reads.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app956582.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev842139.app956582.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app956582.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app956582.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app956582.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app956582.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app956582.extra.TOTAL_BYTES";

    /**
     * Broadcasts sent to the app through LocalBroadcastManager, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_DOWNLOAD_STATUS_CHANGE = "com.mivorio.dev842139.app956582.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_CACHED = "com.mivorio.dev842139.app956582.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app956582.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app956582.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app956582.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev842139.app956582.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev842139.app956582.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev842139.app956582.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.AudioCache.broadcast.ERROR";

    /**
     * Explicit actions sent to the updater and downloader services.
     */
    private static final String ACTION_UPDATER_SET_DOWNLOADED = "com.mivorio.dev842139.app956582.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_DOWNLOADER_CANCEL = "com.mivorio.dev842139.app956582.FileDownloader.action.CANCEL";

    /**
     * Broadcasts received from the worker services; onCreate registers one receiver per group
     * below.
     */
    private static final String BROADCAST_FILE_DOWNLOADED = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_FILE_DOWNLOADING = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_FILE_PROGRESS = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_FILE_CANCELLED = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_FILE_ERROR = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.ERROR";

    private static final String BROADCAST_SAVER_SAVED = "com.mivorio.dev842139.app956582.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_SAVER_CANCELLED = "com.mivorio.dev842139.app956582.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_SAVER_ERROR = "com.mivorio.dev842139.app956582.AudioCacheSaver.broadcast.ERROR";

    private static final String BROADCAST_LOADER_LOADED = "com.mivorio.dev842139.app956582.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_LOADER_FILE_NOT_FOUND = "com.mivorio.dev842139.app956582.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_LOADER_CANCELLED = "com.mivorio.dev842139.app956582.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOADER_ERROR = "com.mivorio.dev842139.app956582.AudioCacheLoader.broadcast.ERROR";

    private static final String BROADCAST_UPDATER_SAVED = "com.mivorio.dev842139.app956582.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_UPDATER_CANCELLED = "com.mivorio.dev842139.app956582.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_UPDATER_ERROR = "com.mivorio.dev842139.app956582.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Used by the progress handler to replace the foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update edits the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty string means no cache file has been chosen yet; setCurrentFilename then merges into
     * the first file instead of saving first.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. saveCache skips a request for the same name until a saver result
     * broadcast resets this to "". onCreate also sets it to "".
     */
    private String savingFilename;
    /**
     * Name of the load in flight. startLoad skips the same name until a loader result resets this
     * to "".
     */
    private String loadingFilename;
    /**
     * A filename whose load is deferred. Loads started by startLoad or finished by the loader
     * clear it, and each saver result starts a load for it when it is non-empty.
     */
    private String pendingFilename = "";

    /**
     * Number of download requests holding the service in the foreground.
     * startForegroundNotification raises it, and finishDownload lowers it and clamps it at 0.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads this service tracks. The field is null rather than empty when nothing
     * is pending.
     */
    private Set<String> pendingUrls;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock millis. The cache counts as changed while lastChangeTime > lastSaveTime, e.g. a
     * change at 1000 after a save at 900.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Turns a map's delete outcome into either BROADCAST_DELETED or an error broadcast carrying
     * the formatted "unable to delete" text.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }

    };

    /**
     * Declared after deleteListener because field initializers run in textual order; above it, the
     * listener would still be null here. onCreate replaces this map only when it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteListener);

    /**
     * Optional extra listener, told of each status change after the broadcast has gone out; null
     * means none.
     */
    private ActiveTask.StatusListener statusListener;

    /**
     * Attached to whichever map becomes current (onCreate, switchCache, mergeAndDelete). It routes
     * every status change to the change flag, the app broadcast and statusListener.
     */
    private ActiveTask.StatusListener cacheListener = new ActiveTask.StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheState state) {
            // Marks the data dirty so a later saveIfChanged or ONLY_IF_CHANGED save will write it.
            markChanged();

            broadcastDownloadStatusChange(fromUri, state);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }

    };

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * Counts each request before entering the foreground. Every call uses the same notification
     * id, so repeated calls update one notification, and each call needs a matching
     * finishDownload.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;

        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * The state travels as its enum name() string under EXTRA_STATUS, with the URI under
     * EXTRA_FILE.
     */
    private void broadcastDownloadStatusChange(String fromUri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOAD_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_CACHED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cancelled name goes under EXTRA_FILENAME for both cancelled loads and cancelled saves.
     */
    void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message extra.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message and the URI it concerns.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /** Records a finished download in another cache file through the updater service **/
    private void startUpdater(String audioCacheFilename, String fromUri, String toPath, Intent sourceIntent) {
        // All three values must be non-null and non-empty; otherwise nothing is started.
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
              fromUri != null && !fromUri.isEmpty() &&
              toPath != null && !toPath.isEmpty()) {

            Intent sendIntent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null,
                  getApplicationContext(), AudioCacheUpdater.class);

            // Copies every extra of the downloader's broadcast, e.g. the autoplay flag and
            // PendingIntent. The three explicit extras are added afterwards, so they override
            // same-named keys.
            if (sourceIntent != null) {
                sendIntent.putExtras(sourceIntent.getExtras());
            }

            sendIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
            sendIntent.putExtra(EXTRA_KEY, fromUri);
            sendIntent.putExtra(EXTRA_PATH, toPath);

            // Started as a foreground service. On API 26+ the platform expects the started service
            // to call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, sendIntent);
        }
    }

    /**
     * Ignores an empty or null filename. A null map unregisters the name, because the concurrent
     * map cannot hold null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for an empty name, an unknown name, or when no map has ever been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }

        return map;
    }

    /**
     * Stores a "notfound_" + filename flag in this service's private preferences. apply() writes
     * it asynchronously, but later reads in this process see the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or when no flag is stored; requestMerge uses this to
     * skip files known to be absent.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }


    /**
     * Registers the map under the filename before starting the saver, so getCacheMap(filename)
     * returns it while the save runs. A second request for the name already being saved is dropped
     * until a saver broadcast clears savingFilename.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * If no map is registered for the filename, a fresh empty map becomes current and a load is
     * started; the loader's result calls switchCache again with doMerge true. If a map exists, it
     * becomes current with this service's listeners attached.
     */
    private void switchCache(String filename, boolean doMerge) {
        AudioCacheMap newCache = getCacheMap(filename);

        // Check that there is a cache for the new id already, otherwise create a new one
        if (newCache == null) {
            // This branch discards the previous map without merging it; only the existing-map
            // branch below can merge.
            cache = new AudioCacheMap(cacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            AudioCacheService.putCacheMap(filename, cache);
            startLoad(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheListener;

            // Merge only when the registered map is a different object; merging a map into itself
            // is skipped by the identity check.
            if (doMerge) {
                // Put any downloaded items from the old cache into the new one
                if (cache != null && newCache != cache) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }

        // Updated in both branches, after `cache`, so currentFilename always names the map just
        // made current.
        currentFilename = filename;
    }

    /**
     * Requires a map registered under a non-empty filename other than the current one. The current
     * map's items are merged into that loaded map, which then becomes current and is re-registered
     * under currentFilename. Its file is deleted and its name marked not found and unregistered.
     * Returns true only when such a map existed.
     */
    private boolean mergeAndDelete(String filename) {
        boolean merged = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap newCache = getCacheMap(filename);

            if (newCache != null) {
                // Put any downloaded items from the old cache into the new one
                if (newCache != null) {
                    // Rewires listeners before the merge, so status changes from merged items
                    // reach this service's broadcasts.
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = cacheListener;
                    if (newCache != cache) {
                        if (cache != null) {
                            newCache.merge(cache);
                        }
                    }
                    cache = newCache;
                    // Re-registers under the current name so later saves and
                    // getCacheMap(currentFilename) find the merged map, not the one the current
                    // name held before.
                    putCacheMap(currentFilename, cache);
                }

                // Now we can delete the old cache file
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where cache files are looked up by name.
                final String oldCachePath = file.getAbsolutePath();
                if (file.exists()) {
                    // Deletion runs in a FileDeleteTask whose result is ignored; the map has
                    // already been merged either way.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public void onComplete(boolean success) {

                        }
                    }).execute(oldCachePath);
                }

                // Add file to not-found list - avoids checking constantly for cache file if it does not exist.
                markNotFound(this, filename);

                // Remove any reference to the cache map
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    // Unregisters the loaded name; the same map object stays registered under
                    // currentFilename.
                    cacheMaps.remove(filename);
                }

                merged = true;
            }
        }

        return merged;
    }

    /**
     * Saves only while lastChangeTime > lastSaveTime. lastSaveTime moves only when the saver
     * reports SAVED, so a cancelled or failed save leaves the data dirty and a later call tries
     * again.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            long now = System.currentTimeMillis();
            saveCache(currentFilename, cache);
        }
    }

    /**
     * Registers the current map under its own name, then saves it there.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cache);
        queueSave(currentFilename);
    }

    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use. setOnlyAlertOnce keeps progress updates silent, and setOngoing keeps
     * the user from swiping the notification away during downloads.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                  NOTIFICATION_CHANNEL_ID)
                  .setContentTitle(getString(R.string.status_downloading))
                  .setCategory(NotificationCompat.CATEGORY_SERVICE)
                  .setSmallIcon(android.R.drawable.stat_sys_download)
                  .setTicker("")
                  .setOnlyAlertOnce(true)
                  .setOngoing(true)
                  .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each of these forwarding methods does nothing while cache is null, as it is after onDestroy.
     */
    public void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public void setProgress(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgress(uri, progress, status);
        }
    }

    public void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public void setDownloaded(String uri, boolean inCache) {
        if (cache != null) {
            cache.setDownloaded(uri, inCache);
        }
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public String getCacheFolder() {
        if (cache != null) {
            return cache.getCacheFolder();
        }

        return "";
    }

    /** Saves the current cache under the given filename **/
    private void queueSave(String filename) {
        // Always writes the current map, even under a different name; e.g. a save request for "b"
        // while "a" is current registers the current map under "b" and saves it there.
        saveCache(filename, cache);
    }

    /** Track pending downloads */
    private void addPending(String uri) {
        // Created lazily; removePending sets it back to null once empty.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(uri);
    }

    /**
     * Dropping the set when empty keeps isPending a plain null check when nothing is tracked.
     */
    private void removePending(String uri) {
        if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Returns false for a null URI or when nothing is tracked.
     */
    boolean isPending(String uri) {
        return (pendingUrls != null && uri != null) ? pendingUrls.contains(uri) : false;
    }

    /**
     * Decrements the foreground count. At zero or below it clamps to 0 (e.g. 0 - 1 = -1 becomes
     * 0), saves unsaved changes and stops the foreground state. stopForeground(true) also removes
     * the notification.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();

            // Terminates foreground notification process
            stopForeground(true);
        }
    }

    /** Downloads a specific url into the cache folder **/
    public boolean download(String uri) {
        // Same as a full request with no overwrite, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    /** Attempts to download a file based on its url. **/
    public boolean download(String uri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If already in pending queue, we are already there...
        if (isPending(uri)) {
            // A URI already being tracked returns true without raising activeDownloads, so a
            // repeated request does not need a second finishDownload.
            return true;
        }

        // Every later path starts with foreground state. Each early return below calls
        // finishDownload to balance it; the path that starts the downloader leaves that to the
        // receivers.
        startForegroundNotification(notificationBuilder().setContentText("").build());

        // A missing map or an empty URI is rejected after the foreground start, so it must finish
        // explicitly.
        if (cache == null || uri == null || uri.length() <= 0) {
            finishDownload();
            return false;
        }

        // If not forcing overwrite, check if we have a saved file
        if (!forceOverwrite) {
            // A recorded download whose file is gone falls through and is downloaded again.
            if (cache.isDownloaded(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);

                if (file.exists()) {
                    // File already downloaded, so we can mark that.
                    cache.setStatus(uri, CacheState.READY);

                    // Reports the existing path instead of downloading; the status was just set to
                    // READY.
                    broadcastAlreadyCached(uri, path);

                    finishDownload();
                    return true;
                }
            }
        }

        // Stops here when CacheSettings reports no usable cache storage.
        if (!CacheSettings.isCacheAvailable()) {
            finishDownload();
            return false;
        }

        // Marks the item queued before the downloader runs; cancelDownload acts only on QUEUED or
        // DOWNLOADING items.
        cache.setStatus(uri, CacheState.QUEUED);

        // Ensure the cache folder exists...
        File cacheFolder = new File(cache.getCacheFolder());
        // Creates the folder and any missing parents; nothing happens when it already exists.
        cacheFolder.mkdirs();

        // The map chooses the target path and records it, and the extra below reads it back from
        // the map.
        String path = cache.createPath(uri);
        cache.setPath(uri, path);

        // Start the download.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the cache file it was requested for. FileDownloaderReceiver
        // compares this tag with currentFilename to pick between updating the current map and
        // starting the updater.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        // Request time sent along with the download.
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> acceptable = new ArrayList<>();
        acceptable.add("text/html");

        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, acceptable);

        // Started as a plain service, unlike the saver and updater, which use
        // startForegroundService.
        startService(intent);

        // Tracked after starting the downloader; the DOWNLOADING broadcast also calls addPending,
        // and the set ignores the duplicate.
        addPending(uri);

        return true;
    }

    /** Cancels any active download with a given uri **/
    public void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as
        // BROADCAST_FILE_CANCELLED, whose handler sets CANCELLED and finishes the foreground
        // count.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState status = cache.getStatus(uri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent(ACTION_DOWNLOADER_CANCEL, null,
                      getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /** Removes a downloaded file based on its url **/
    public boolean deleteDownload(final String uri) {
        // Acts only on items recorded as downloaded while cache storage is available. It returns
        // true once these checks pass, even if the path is empty; the delete outcome arrives later
        // by broadcast.
        if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable() && cache.isDownloaded(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public void onComplete(boolean success) {
                            // Runs after the asynchronous delete. On success the item is marked
                            // not downloaded and READY before BROADCAST_DELETED goes out; on
                            // failure only an error broadcast is sent.
                            if (success) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already gone only resets the flags; no deleted broadcast is
                    // sent on this path.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }

            return true;
        }
        return false;
    }

    public CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }

        // With no map, returns CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }

        return false;
    }

    public boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }

        return false;
    }

    public String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }

        return "";
    }

    public String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }

        return "";
    }

    /** Loads the cache stored in the given file. **/
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    public void setCurrentFilename(String filename) {
        // filename must be non-null. The same name does nothing. With a previous name, the old map
        // is saved under it and the switch does not merge. With no previous name, switchCache
        // merges anything gathered so far into the first file's map. With no map at all, it
        // switches without merging.
        if (filename.length() > 0) {
            if (cache != null) {
                // If we've not detected a change in file name, don't bother saving & re-loading
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    // Only save if we had a previous filename
                    saveCurrent();
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /** Loads another cache file to merge it into the current cache; the file is deleted afterwards. **/
    public void requestMerge(final String filename) {
        // filename must be non-null. Names marked not found, e.g. by an earlier merge, return at
        // once without starting the loader.
        if (filename.length() <= 0 || isNotFound(this, filename)) {
            return;
        }

        // Never merge the current cache into itself
        if (filename.equals(currentFilename)) {
            return;
        }

        // The merge flag sends the loader's result down the mergeAndDelete path in
        // AudioCacheLoaderReceiver. These loads do not set or check loadingFilename.
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Keeps the text after the last '/', or after the last '\' only when there is no '/'. E.g.
     * "/data/a/song.mp3" gives "song.mp3", "C:\x\b.mp3" gives "b.mp3", and "a/b\c" gives "b\c".
     * null gives "".
     */
    private static String baseName(String filePath) {
        if (filePath == null) {
            return "";
        }

        char forwardSlash = '/';
        int slash = filePath.lastIndexOf(forwardSlash);
        if (slash < 0) {
            char backSlash = '\\';
            slash = filePath.lastIndexOf(backSlash);
        }

        if (slash >= 0) {
            filePath = filePath.substring(slash + 1);
        }

        return filePath;
    }

    /**
     * Reacts to the downloader's broadcasts. A broadcast counts when it was tagged with the
     * current cache file or its URI is already in the current map. The action is checked with
     * separate ifs, but an intent has only one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = false;
            // The tag is the cache filename that was current when download() started this request.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                isCurrent = true;
            }

            if (BROADCAST_FILE_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Relies on cache being non-null whenever the broadcast is not tagged with the
                    // current file.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Mark that the file has started downloading
                        cache.setStatus(fromUri, CacheState.DOWNLOADING);

                        // Track that we are downloading this, so we can properly handle broadcasting when done.
                        addPending(fromUri);

                        // Tells the app the transfer has started and where the file will be
                        // written.
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if (BROADCAST_FILE_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Updates the current map only when the download belongs to it or the map
                    // already knows the URI. Downloads for other cache files go to the updater
                    // further down.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark that we now have this downloaded
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);

                        // Autoplay fires only when both the flag and a PendingIntent came along; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only finish the foreground download if this one was being tracked.
                        boolean pending = (isCurrent || isPending(fromUri));
                        // pending is read before this removal because isPending is false
                        // afterwards. Current-file downloads finish the foreground count even if
                        // not tracked.
                        removePending(fromUri);

                        // Be sure to notify subscribers that we downloaded the thing...
                        broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            finishDownload();
                        }
                    }

                    // Runs even when the current map also holds the URI. E.g. a download requested
                    // under "a" that ends while "b" is current updates map "b" here and also has
                    // the updater record it in "a".
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            if (BROADCAST_FILE_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Byte counts default to 0 and are cast to int for the progress bar; a
                        // total of 0 gives a bar with maximum 0.
                        long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = (toPath != null) ? baseName(toPath) : "";

                        Notification notification = notificationBuilder().setContentText(filename)
                              .setProgress((int) total, (int) downloaded, false)
                              .build();

                        // Reuses the foreground notification id, so this replaces the notification
                        // shown by startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if (BROADCAST_FILE_CANCELLED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {
                        // Marks the item cancelled even when this service was not tracking the
                        // download.
                        cache.setStatus(url, CacheState.CANCELLED);

                        // Only finish if we're tracking that this is pending.
                        if (isCurrent || isPending(url)) {
                            // Only tracked or current-file downloads release the foreground count,
                            // so one cancel cannot release a count that was never taken.
                            removePending(url);
                            finishDownload();
                        }
                    }
                }
            }

            if (BROADCAST_FILE_ERROR.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.hasItem(url)) {

                        cache.setStatus(url, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The downloader's message goes out as the EXTRA_FILE value of
                        // BROADCAST_ERROR; without a message, broadcastError sends an empty
                        // EXTRA_FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Only finish if we're tracking that this is pending.
                        if (isCurrent || isPending(url)) {
                            removePending(url);
                            finishDownload();
                        }
                    }
                }
            }
        }

    }

    /**
     * Reacts to the loader's broadcasts, keeping ordinary loads and merge-and-delete loads apart
     * by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache into this one, then delete its cache file.
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored here.
                        if (filename.equals(currentFilename)) {
                            // Makes the registered map for this name current with doMerge true, so
                            // a different object registered under the name receives the items held
                            // so far.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Marks the merged result dirty so the next save writes it.
                            markChanged();
                            broadcastLoaded(filename);
                            loadingFilename = ""; // Allow next load...
                        }
                    }
                }
            }

            if (BROADCAST_LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load being tracked is reported, so stale cancellations are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = ""; // Allow next load...
                }
            }

            if (BROADCAST_LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file for a merge request is flagged so requestMerge stops asking for
                // it; for an ordinary load it becomes an error broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Add file to not-found list - avoids checking constantly for cache file if it does not exist.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; // Allow next load...
                }
            }

            if (BROADCAST_LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge loads are not reported to the app.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = ""; // Allow next load...
                    }
                }
            }
        }

    }

    /**
     * Reacts to the saver's broadcasts. Each of the three results clears savingFilename when it
     * matches and then starts any load held in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save updates lastSaveTime; cancel and error leave the data
                    // dirty.
                    markSaved();
                    broadcastSaved(filename);
                    savingFilename = ""; // Allow next save...

                    // If we've postponed an attempt to change filenames, fire the load now...
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if (BROADCAST_SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Reports the cancelled save by filename and frees the guard so the same name
                    // can be saved again.
                    broadcastCancelled(filename);
                    savingFilename = ""; // Allow next save...

                    // If we've postponed an attempt to change filenames, fire the load now...
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if (BROADCAST_SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = ""; // Allow next save...

                    // If we've postponed an attempt to change filenames, fire the load now...
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Reacts to the updater's broadcasts, which report downloads recorded into cache files other
     * than the current one. Each result releases the foreground count if the URI was still
     * tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_UPDATER_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    // Fires the autoplay PendingIntent when the broadcast carries the flag and the
                    // intent; a cancelled one is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The downloaded broadcast is sent either way; only a tracked URI also
                    // releases the foreground count.
                    if (isPending(fromUri)) {
                        removePending(fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if (BROADCAST_UPDATER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed update sends nothing to the app and only releases a
                    // tracked URI's foreground count.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }

            if (BROADCAST_UPDATER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);

                        finishDownload();
                    }
                }
            }
        }

    }

    /** Returns a binder that gives clients direct access to this service. */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so bound clients call the
        // public methods directly.
        IBinder binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receiver registrations below and every broadcast helper use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This low-importance one hides content on
        // the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel
                  channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                  name,
                  NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map with a fresh one before attaching the status
        // listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }

        cache.statusListener = cacheListener;

        // Receiver for download broadcasts
        if (downloaderReceiver == null) {
            // The filter includes CATEGORY_DEFAULT because an intent matches only if every
            // category it carries is in the filter, and the worker broadcasts are expected to
            // carry that category.
            IntentFilter filter = new IntentFilter(BROADCAST_FILE_DOWNLOADED);
            filter.addAction(BROADCAST_FILE_DOWNLOADING);
            filter.addAction(BROADCAST_FILE_PROGRESS);
            filter.addAction(BROADCAST_FILE_CANCELLED);
            filter.addAction(BROADCAST_FILE_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Receiver for cache saver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SAVER_SAVED);
            filter.addAction(BROADCAST_SAVER_CANCELLED);
            filter.addAction(BROADCAST_SAVER_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Clears any stale save guard so the first save after creation is not skipped.
                savingFilename = "";
            }
        }

        // Receiver for cache loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_LOADER_LOADED);
            filter.addAction(BROADCAST_LOADER_FILE_NOT_FOUND);
            filter.addAction(BROADCAST_LOADER_CANCELLED);
            filter.addAction(BROADCAST_LOADER_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Clears any stale load guard so the first load after creation is not skipped.
                loadingFilename = "";
            }
        }

        // Receiver for cache updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_UPDATER_SAVED);
            filter.addAction(BROADCAST_UPDATER_CANCELLED);
            filter.addAction(BROADCAST_UPDATER_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /** The service is no longer used and is being destroyed */
    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance does not see the saver's
        // result for it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Ensure that any changes get saved.
        saveIfChanged();

        if (cache != null) {
            // Detaches listeners and drops the map; later public calls then return their empty
            // defaults.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Unknown actions fall through and only return the start
        // mode.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Initialization complete; do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to the current one. If both are empty,
            // saveCache ignores the request.
            if (filename == null || filename.length() == 0) {
                // Only use previous filename if we have one, otherwise...
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // When asked to save only if changed, skip the save unless there are unsaved changes.
            boolean shouldSave = false;
            boolean onlyIfUpdated = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfUpdated) {
                // With EXTRA_ONLY_IF_CHANGED set, the save runs only while lastChangeTime is past
                // lastSaveTime; otherwise it always runs.
                shouldSave = hasChanges();
            } else {
                shouldSave = true;
            }

            if (shouldSave) {
                queueSave(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // Only use previous filename if we have one, otherwise...
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // startLoad ignores an empty name and a name that is already loading.
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // Forwards the overwrite flag, autoplay flag and optional PendingIntent to download();
            // its boolean result is not used here.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                  overwrite, intent.getBooleanExtra(EXTRA_AUTOPLAY, false), autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // The delete outcome reaches the app only through the broadcasts sent by
            // deleteDownload.
            deleteDownload(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the platform does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
