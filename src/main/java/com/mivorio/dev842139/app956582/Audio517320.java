/*
 * Configures AudioListActivity for this screen and keeps its own dialog 2 content in fields that
 * the per-item callbacks write and prepareTrackInfoView reads. For a file, the callback or
 * fallback fills them from the tags or the item. For a stream, setStreamInfo fills them.
 * trackInfoReady marks the fields complete until onTrackInfoClosed. isNewHtml compares a stream
 * URI with the one last recorded after a failed lookup.
 */
package com.mivorio.dev842139.app956582;

import android.widget.TextView;

/**
 * Audio list screen: its playlist (bundled tones, a live stream, a PLS playlist and a download)
 * expanded by Audio517320_PlaylistManager, played through AudioService, with track info that
 * names a file's genre and location.
 */
public class Audio517320 extends AudioListActivity {

    /** Dialog 2's content. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    /**
     * Shown under the year heading, which prepareTrackInfoView relabels as genre; blank for
     * streams and for untagged files.
     */
    String trackGenre;
    /**
     * Holds a stream's status from setStreamInfo; every file path sets it to an empty string.
     */
    String trackComment;
    /**
     * Always the item's uri, shown under the description heading, which is relabeled as the path.
     */
    String trackPath;
    /**
     * True from the moment all fields are filled until onTrackInfoClosed; while it is false,
     * prepareTrackInfoView changes nothing.
     */
    boolean trackInfoReady;
    /** The last stream whose server gave no status: asked again only once another one failed. */
    volatile String trackInfoError;

    @Override
    protected int getTitleResId() {
        return R.string.Audio517320_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio517320_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio517320_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio517320_track_descriptions;
    }

    @Override
    protected int getTypesResId() {
        return R.array.Audio517320_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio517320_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audio517320_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio517320_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio517320_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audio517320_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    protected ItemPicker.Callback createStreamInfoCallback(AudioItem item) {
        return new Audio517320ItemCallback(this, item);
    }

    @Override
    protected DialogCallback createTagInfoCallback(AudioItem item) {
        return new Audio517320InfoCallback(this, item);
    }

    @Override
    protected Runnable createInfoFallback(AudioItem item) {
        return new Audio517320InfoFallback(this, item);
    }

    @Override
    protected Runnable createInfoError() {
        return new Audio517320ErrorToast(this);
    }

    @Override
    protected boolean isNewHtml(String uri) {
        // Example: after onError records "x", isNewHtml("x") is false and isNewHtml("y") is true;
        // a null uri is never new.
        return uri != null && !uri.equals(trackInfoError);
    }

    /** The fetch has answered: no task is pending. */
    void clearTrackInfoTask() {
        // Only the reference is dropped; the task itself is not cancelled here.
        trackInfoTask = null;
    }

    /** No track waits for its info any more. */
    void clearPendingItem() {
        pendingTrackItem = null;
    }

    /** Dialog 2 opens at the top. */
    void scrollMainTextViewToTop() {
        trackInfoScrollY = 0;
    }

    /** A stream's dialog 2 names its title and status, no tags, and its location. */
    @Override
    protected void setStreamInfo(AudioItem item, String title, String shoutcast) {
        // The title comes from the argument, not from item.title.
        trackTitle = title;
        trackComment = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        // The location is the item's uri for streams as well as for files.
        trackPath = item.uri;
        scrollMainTextViewToTop();
        trackInfoReady = true;
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoReady = false;
    }

    /** The year and description rows show the genre and the location. */
    @Override
    protected void prepareTrackInfoView() {
        if (trackInfoReady) {
            // The headings are set after fillTrackInfoView on every prepare, so the year and
            // description rows read as genre and location each time the dialog is prepared.
            fillTrackInfoView(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.Audio517320_metadata_genre);
            ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio517320_metadata_path);
        }
    }
}
