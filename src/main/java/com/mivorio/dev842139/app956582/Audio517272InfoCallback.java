/*
 * Receives the tag read result for one Audio517272 item, copies it and the item's own text into
 * the screen's track info fields, and opens dialog 2.
 */
package com.mivorio.dev842139.app956582;

final class Audio517272InfoCallback implements DialogCallback {

    final AudioItem item;
    final Audio517272 owner;

    Audio517272InfoCallback(Audio517272 audio517272, AudioItem item) {
        owner = audio517272;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track info fields before showing dialog 2. A null result
     * clears artist, album and year, so values from a previous track do not remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Drops the screen's handle on the finished task before any field is written.
        owner.clearTrackInfoTask();
        // The title and description always come from the item, even when tags were read.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag read carries no Shoutcast status, so that field is blanked on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollMainTextViewToTop();
        owner.showingTrackInfo = true;
        // Here the title update runs after showingTrackInfo is set. In Audio517272InfoFallback it runs
        // before.
        owner.clearPendingItem();
        // Runs last, once every field is set and the pending item has been cleared.
        owner.showDialog(2);
    }
}
