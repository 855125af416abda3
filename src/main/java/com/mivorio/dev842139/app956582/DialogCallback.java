/*
 * The interface through which a metadata task hands its tag result back to a screen.
 */
package com.mivorio.dev842139.app956582;

/**
 * Receives, on the UI thread, the tags a metadata task read for the track-info dialog; null when
 * they could not be read.
 */
public interface DialogCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
