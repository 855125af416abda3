package com.mivorio.dev842139.app956582;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background playback of a screen's playlist. For now only what the playlist managers call:
 * they hand over each freshly loaded playlist and each playlist they expanded.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The playlist of the last fresh load. */
    static volatile Playlist loadedPlaylist = null;
    /** The playlist as it was before its last expansion; the expanded one replaces it. */
    static volatile Playlist expandedPlaylist = null;

    /** Called by a playlist manager when a saved playlist was read while fresh. */
    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it expanded, as it was before expansion. */
    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
