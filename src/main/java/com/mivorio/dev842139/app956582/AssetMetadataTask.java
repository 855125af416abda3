/*
 * Reads the tags of one asset in the background with MediaMetadataRetriever and delivers the
 * resulting TrackInfo to a DialogCallback when the task finishes. The task owns the descriptor:
 * whatever happens, the finally block releases the retriever and closes the descriptor. A
 * RuntimeException while reading becomes a null result rather than a crash.
 */
package com.mivorio.dev842139.app956582;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the screen as an AssetFileDescriptor (closed here),
 * and hands them to its callback; null when the asset could not be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final DialogCallback callback;

    public AssetMetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read; an empty argument list throws before the try block is
        // entered.
        AssetFileDescriptor afd = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length restrict reading to this asset's bytes within the file the
            // descriptor refers to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Each close has its own catch, so a failed release still lets the descriptor be
                // closed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Null is passed through unchanged, which leaves the callback to handle a failed read.
        callback.onTrackInfo(trackInfo);
    }
}
