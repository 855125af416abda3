/*
 * Clears the owner's pending track-info work, fills its track fields from the item's title and
 * description with the rest blanked, and shows dialog 2.
 */
package com.mivorio.dev842139.app956582;

final class TrackInfoRunnable implements Runnable {
    final Audio517326 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio517326 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio517326.clearTrackInfoTask(owner);
        Audio517326.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio517326.scrollMainTextViewToTop(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
