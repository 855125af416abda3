/*
 * Fallback for an Audio517313 item with no tag data. It closes dialog 3, clears the task and the
 * pending item, and opens dialog 2 with only the title and description.
 */
package com.mivorio.dev842139.app956582;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio517313InfoFallback implements Runnable {
    final Audio517313 outer;
    final AudioItem item;
    
    Audio517313InfoFallback(Audio517313 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        // Here clearPendingItem runs before the fields are filled, while the callback in
        // Audio517313InfoCallback calls it after.
        this.outer.clearPendingItem();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        // Cleared here as well, so a Shoutcast status from an earlier stream never shows for this
        // item.
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.scrollMainTextViewToTop();
        // Set before showDialog(2), matching the tag read path.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
