/*
 * Shows dialog 2 for an Audio517314 item when no tag read takes place, using only what the item
 * itself holds.
 */
package com.mivorio.dev842139.app956582;

final class Audio517314InfoFallback implements Runnable {

    final Audio517314 outer;

    final AudioItem item;

    Audio517314InfoFallback(Audio517314 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the item's title and description are kept; artist, album, year and shoutcast are
        // cleared before dialog 2 is shown.
        outer.removeDialog(3);
        Audio517314.clearTrackInfoTask(outer);
        // The task and the pending item are both cleared before any field is written.
        Audio517314.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio517314.scrollMainTextViewToTop(outer);
        // Set just before the dialog opens, as on the tag read path.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
