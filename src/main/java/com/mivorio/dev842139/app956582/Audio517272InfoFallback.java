/*
 * Shows dialog 2 for an Audio517272 item without tag data. It closes dialog 3, clears the task and
 * the pending item, and keeps only the title and description.
 */
package com.mivorio.dev842139.app956582;

final class Audio517272InfoFallback implements Runnable {

    final AudioItem item;
    final Audio517272 owner;

    Audio517272InfoFallback(Audio517272 audio517272, AudioItem item) {
        owner = audio517272;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollMainTextViewToTop();
        // Set just before showDialog(2), the final step, as on the tag read path.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
