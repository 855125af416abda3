/*
 * Opens one audio source with MediaMetadataRetriever in the task's background step and reads its
 * tags into a TrackInfo. onPostExecute hands the result, or null, to a DialogCallback. The
 * retriever is released on every path.
 */
package com.mivorio.dev842139.app956582;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https URL) or local (path) audio file and hands them to its
 * callback; null when the file could not be read.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {

    private final DialogCallback callback;

    public MetadataFetchTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The release failure is caught here, so an exception thrown in this finally block
            // cannot replace the result already returned.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
