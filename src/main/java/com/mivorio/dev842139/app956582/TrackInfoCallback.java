/*
 * Takes the result of a track-info fetch for one AudioItem and copies it into the owning
 * Audio517326's trackInfo fields. The title and description always come from the item. Artist,
 * album and year come from the tags, or are empty strings when the fetch gave null. Dialog 3 is
 * closed first, and dialog 2 is shown only after every field is set.
 */
package com.mivorio.dev842139.app956582;

final class TrackInfoCallback implements DialogCallback {
    final Audio517326 owner;
    final AudioItem item;

    TrackInfoCallback(Audio517326 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio517326.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A file's tags carry no stream status, so this field is always blanked on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio517326.scrollMainTextViewToTop(owner);
        owner.showingTrackInfo = true;
        Audio517326.clearPendingItem(owner);
        owner.showDialog(2);
    }
}
