/*
 * Fills the trackInfo* fields of an Audio517317 screen from the tag read for one item, takes the
 * title and description from the item, and shows dialog 2.
 */
package com.mivorio.dev842139.app956582;

final class Audio517317InfoCallback implements DialogCallback  {
    final Audio517317 owner;
    final AudioItem item;
    
    Audio517317InfoCallback(Audio517317 audio, final AudioItem val) {
        owner = audio;
        item = val;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)  {
        owner.removeDialog(3);
        // The helpers are static methods on Audio517317 that take the screen as an argument.
        Audio517317.clearTrackInfoTask(owner);
        // The title always comes from the item, not from the tags.
        owner.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year, so the dialog never shows values from a
        // previously viewed item.
        if (trackInfo != null)  {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }  else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whether or not track info was found.
        owner.trackInfoShoutcast = "";
        // The description is the item's own text; tags never supply one.
        owner.trackInfoDescription = item.description;
        Audio517317.scrollMainTextViewToTop(owner);
        owner.showingTrackInfo = true;
        // Cleared only after every field is written.
        Audio517317.clearPendingItem(owner);
        // showingTrackInfo is set before dialog 2 is shown.
        owner.showDialog(2);
    }
}
