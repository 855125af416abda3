/*
 * Fills in the hooks of AudioListActivity for this screen. The hooks give its string and array
 * resources and tie it to Audio517324_PlaylistManager for the prefix, status and playlist. Each
 * track info request gets new callback objects that hold this activity and, except for the error
 * runnable, the item.
 */
package com.mivorio.dev842139.app956582;

/**
 * Audio list screen: its playlist (bundled tones, a live stream, an M3U playlist and a download)
 * expanded by Audio517324_PlaylistManager, played through AudioService, with track info.
 */
public class Audio517324 extends AudioListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.Audio517324_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio517324_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio517324_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio517324_track_descriptions;
    }

    @Override
    protected int getTypesResId() {
        return R.array.Audio517324_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio517324_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        // This manager's accessor is getPrefix, where the other screens' managers use
        // getActionPrefix.
        return Audio517324_PlaylistManager.getPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio517324_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Reached through static accessors on the manager class, with no manager instance.
        return Audio517324_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audio517324_PlaylistManager.setLoadedPlaylist(managerPlaylist);
    }

    @Override
    protected ItemPicker.Callback createStreamInfoCallback(AudioItem item) {
        // A new callback is made per request, so each one keeps the item it was asked for.
        return new Audio517324ItemCallback(this, item);
    }

    @Override
    protected DialogCallback createTagInfoCallback(AudioItem item) {
        return new Audio517324InfoCallback(this, item);
    }

    @Override
    protected Runnable createInfoFallback(AudioItem item) {
        return new Audio517324InfoFallback(this, item);
    }

    @Override
    protected Runnable createInfoError() {
        return new Audio517324ErrorToast(this);
    }
}
