/*
 * Persists a published cache index on a worker thread, one request at a time, and answers each
 * request with one broadcast carrying the file name. savingNotification and writeCacheFile are
 * shared with AudioCacheUpdater, which saves the same way. The map must be published with
 * AudioCacheService.putCacheMap before the request runs; otherwise the request ends in ERROR and
 * no file is written.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap published with AudioCacheService.putCacheMap under a file name to that
 * file in the app's files folder, and broadcasts SAVED or ERROR. It is started as a foreground
 * service, so it shows a notification on the cache service's channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The notification is posted on this channel id; the same id is used for both cache services'
     * notifications.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app956582.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app956582.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
              .setContentTitle(context.getString(R.string.status_saving_cache))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setShowWhen(false)
              .build();
    }

    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // Serialized before the file is opened, because opening with MODE_PRIVATE truncates the
        // file: a JSONException therefore leaves the old file whole.
        String json = map.toJson().toString();
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O on, a service started with startForegroundService must call
        // startForeground promptly, so it is called here, before any request is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        // With no published map there is nothing to write, and the reply is ERROR.
        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
