/*
 * Declares the contract for background work tied to a screen. Its nested listener receives the
 * source URI and the new CacheState of each item the work handles.
 */
package com.mivorio.dev842139.app956582;

import com.mivorio.dev842139.app956582.CacheItem.CacheState;

/**
 * Work that runs on behalf of a screen (the cache service, a loader) and reports the cache state
 * of the items it handles to a StatusListener.
 */
public interface ActiveTask {

    interface StatusListener {

        void onStatusChanged(String fromUri, CacheState state);
    }
}
