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

    /** Downloaded tracks are kept and played from the cache: the app has no switch, so while it is available. */
    public static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    /** Queued downloads may start by themselves: the app has no switch, so while the cache is available. */
    public static boolean isDownloadEnabled() {
        return isCacheAvailable();
    }
}
