package com.mivorio.dev842139.app956582;

/**
 * One entry of the audio cache, keyed by its source URI in AudioCacheMap. fileName is the name of
 * the downloaded file inside the cache folder; cached tells whether that file holds the whole
 * download.
 */
public class CacheItem {

    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        // Play states the screens mark on their rows' entries.
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.READY;
    public String fileName = "";
    public boolean cached;
    public int progress;

    /** A new entry for a URI the cache does not hold; changing it changes no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
