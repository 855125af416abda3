/*
 * Answers the cache's on/off questions from the external storage state alone. Download depends on
 * enabled, which depends on available, so all three are true while storage is mounted and false
 * otherwise.
 */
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

    /** Cached files are played instead of their sources while the cache is usable. */
    public static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    /** Queued downloads start by themselves while there is a cache to download into. */
    public static boolean isDownloadEnabled() {
        return isCacheEnabled();
    }
}
