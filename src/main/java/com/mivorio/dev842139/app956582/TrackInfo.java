/*
 * Holds a track's text tags, copied once from a MediaMetadataRetriever into public fields that
 * callers read directly. A null field means the tag is missing.
 */
package com.mivorio.dev842139.app956582;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as its file names them; a field is null where the file has no such tag.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** The tags of the source the retriever was set to. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Each extractMetadata call reads one key, so the retriever must already have a data
        // source. It is not released here, so the caller still owns it.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
