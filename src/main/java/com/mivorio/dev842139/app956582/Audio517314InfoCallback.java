/*
 * Copies the tag read result for one Audio517314 item, plus the item's title and description, into
 * the screen's trackInfo* fields, then shows dialog 2.
 */
package com.mivorio.dev842139.app956582;

final class Audio517314InfoCallback implements DialogCallback {

    final Audio517314 outer;

    final AudioItem item;

    Audio517314InfoCallback(Audio517314 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and every track-info field is filled before dialog 2 is
        // shown.
        outer.removeDialog(3);
        // The screen's helpers are reached as static methods that take the activity, not as
        // instance calls.
        Audio517314.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Tags carry no Shoutcast status, so this field is always blanked here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio517314.scrollMainTextViewToTop(outer);
        outer.showingTrackInfo = true;
        // The pending item is cleared only after all fields are written.
        Audio517314.clearPendingItem(outer);
        outer.showDialog(2);
    }
}
