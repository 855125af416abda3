/*
 * Records one finished download per request on the worker thread, reading, changing and writing
 * the whole index each time. When AudioCacheService has a map published under the file name, that
 * shared map is changed, so its statusListener, if set, hears of it. Otherwise a private map is
 * read from the file, or made empty, and only the file changes. Every SET_DOWNLOADED request gets
 * exactly one broadcast; other actions get none.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app956582.CacheItem.CacheState;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY: its URI, PATH: its file) in the cache index
 * file AUDIO_CACHE_FILENAME: in the map published under that name if there is one, else in the
 * file's own entries, and writes the file. SAVED or ERROR is broadcast with the request's extras,
 * so KEY, PATH and the autoplay extras travel back to the cache service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app956582.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app956582.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app956582.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app956582.extra.PATH";

    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app956582.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reuses the saver's notification under its own id, so the two services' notifications
            // are kept apart.
            startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);

            String action = BROADCAST_ERROR;
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A missing file starts an empty index of the configured size instead of
                    // failing.
                    map = getFileStreamPath(filename).exists()
                          ? AudioCacheLoader.readCacheFile(this, filename)
                          : new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
                // setPath creates the entry when needed, which may evict the least recently used
                // download and delete its file.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                // The three calls together mark the entry finished: its file name, the cached flag
                // and the DOWNLOADED state.
                map.setStatus(key, CacheState.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, so the reply carries them whether it is SAVED or
            // ERROR.
            result.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }
}
