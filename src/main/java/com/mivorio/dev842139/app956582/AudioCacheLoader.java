/*
 * Loads a saved cache index in the background and hands the result to whoever listens for its
 * local broadcasts. Requests are handled one at a time on the IntentService's worker thread.
 * readCacheFile is also called directly by AudioCacheUpdater when no map is published under the
 * name. Every request ends in exactly one broadcast carrying the requested file name, so a
 * listener can match each reply to its request.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (in the app's files folder) into an AudioCacheMap, publishes it with
 * AudioCacheService.putCacheMap under the file's name and broadcasts LOADED; a missing file is
 * broadcast as FILE_NOT_FOUND, a bad one as ERROR. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app956582.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "com.mivorio.dev842139.app956582.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app956582.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Collects the whole file first, since JSONArray parses from complete text.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Entries beyond the cache size are evicted as they are put, and an evicted downloaded
            // entry has its file deleted.
            return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")), AudioCacheService.cacheSize());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a null or empty file name and for every failure other than a missing
        // file.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.putCacheMap(filename, readCacheFile(this, filename));
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT for this to match, since every category
        // of an intent has to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Echoed unchanged; it is false when the request carried none.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
