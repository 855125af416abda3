/*
 * Takes the tag read result for one Audio517313 item and writes it, with the item's title and
 * description, into the info* fields. It then shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev842139.app956582;

/**
 * Fills the track info dialog for one item from fetched metadata.
 */
final class Audio517313InfoCallback implements DialogCallback {
    final Audio517313 outer;
    final AudioItem item;
    
    Audio517313InfoCallback(Audio517313 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.outer.removeDialog(3);
        // The finished task is forgotten before any field changes.
        this.outer.clearTrackInfoTask();
        // The title is the item's, whether or not tags were read.
        this.outer.infoTitle = this.item.title;
        // A null result gives empty artist, album and year, so no values from a previous track
        // remain.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.outer.infoShoutcast = "";
        // The description never comes from the tags; the item's own text is used.
        this.outer.infoDescription = this.item.description;
        this.outer.scrollMainTextViewToTop();
        this.outer.showingTrackInfo = true;
        // Cleared only after every field is filled, just before the dialog opens.
        this.outer.clearPendingItem();
        this.outer.showDialog(2);
    }
}
