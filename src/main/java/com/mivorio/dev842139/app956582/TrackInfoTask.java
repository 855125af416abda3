package com.mivorio.dev842139.app956582;

import android.os.AsyncTask;

/**
 * A track-info fetch that runs off the UI thread and answers on it: a stream's status (ItemPicker)
 * or a file's or asset's tags (MetadataFetchTask, AssetMetadataTask). A screen holds the one in
 * progress so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
