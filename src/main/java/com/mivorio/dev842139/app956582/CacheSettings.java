package com.mivorio.dev842139.app956582;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache folder lies on external storage, so the cache is usable only while it is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads start again on their own whenever the cache can take them. */
    public static boolean isDownloadEnabled() {
        return isCacheAvailable();
    }
}
