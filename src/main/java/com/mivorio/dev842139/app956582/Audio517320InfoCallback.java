/*
 * Writes the tag read for one Audio517320 file into the screen's track fields, taking the genre
 * rather than the year from the tags, and shows dialog 2.
 */
package com.mivorio.dev842139.app956582;

final class Audio517320InfoCallback implements DialogCallback {
    final Audio517320 activity;
    final AudioItem item;

    Audio517320InfoCallback(Audio517320 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Clears the fields before refilling them, so nothing from the previous track carries
        // over.
        activity.clearTrackInfoTask();
        activity.trackTitle =  item.title;
        // Without track info, the metadata fields are blanked. Title and path always come from the
        // item.
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            // The genre, not the year, is taken from the tags, because this screen shows the genre
            // in the year row.
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // A file has no stream status, so the comment field is blanked.
        activity.trackComment = "";
        activity.trackPath = item.uri;

        activity.scrollMainTextViewToTop();
        // Set before the dialog is prepared and shown.
        activity.trackInfoReady = true;
        // The pending item is cleared after the fields are set and before the dialog opens.
        activity.clearPendingItem();
        activity.showDialog(2);
    }
}
