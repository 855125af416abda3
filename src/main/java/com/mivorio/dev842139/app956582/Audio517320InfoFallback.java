/*
 * Fallback for an Audio517320 file without a tag read. Dialog 2 shows only the item's title and
 * location, with genre, artist, album and comment blank.
 */
package com.mivorio.dev842139.app956582;

final class Audio517320InfoFallback implements Runnable {
    final Audio517320 activity;
    final AudioItem item;

    Audio517320InfoFallback(Audio517320 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Cleared before the fields are written, while Audio517320InfoCallback clears it after
        // them.
        activity.clearPendingItem();

        // Title and path come from the item. All other metadata is left blank.
        activity.trackTitle =  item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.uri;
        activity.scrollMainTextViewToTop();
        // Marks the fields complete, so prepareTrackInfoView fills the dialog that opens next.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
