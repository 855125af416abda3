/*
 * Fills in the hooks of AudioListActivity for this screen. The hooks name the string and array
 * resources that describe its tracks and the playlist manager class that serves it, and say how to
 * reach that manager's prefix, status and playlist. Each track info request gets fresh callback
 * objects bound to this activity.
 */
package com.mivorio.dev842139.app956582;

/**
 * Audio list screen: its playlist (bundled tones, a live stream, a podcast feed and a download)
 * expanded by Audio517317_PlaylistManager, played through AudioService, with track info.
 */
public class Audio517317 extends AudioListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.Audio517317_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio517317_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio517317_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio517317_track_descriptions;
    }

    @Override
    protected int getTypesResId() {
        return R.array.Audio517317_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio517317_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audio517317_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status is read through the manager with this activity as the context.
        return Audio517317_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Both accessors are static on the manager class, so no manager instance is needed to
        // reach the playlist.
        return Audio517317_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audio517317_PlaylistManager.setSharedPlaylist(managerPlaylist);
    }

    @Override
    protected ItemPicker.Callback createStreamInfoCallback(AudioItem item) {
        // Every call makes a new callback that holds this activity and the given item, so an
        // earlier request's item is never reused.
        return new Audio517317ItemCallback(this, item);
    }

    @Override
    protected DialogCallback createTagInfoCallback(AudioItem item) {
        return new Audio517317InfoCallback(this, item);
    }

    @Override
    protected Runnable createInfoFallback(AudioItem item) {
        return new Audio517317InfoFallback(this, item);
    }

    @Override
    protected Runnable createInfoError() {
        return new Audio517317ErrorToast(this);
    }
}
