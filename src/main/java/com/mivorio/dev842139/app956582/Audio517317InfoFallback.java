/*
 * Fallback for an Audio517317 item with no tag read. It closes dialog 3, clears the task and the
 * pending item, and shows dialog 2 with the item's own text only.
 */
package com.mivorio.dev842139.app956582;

final class Audio517317InfoFallback implements Runnable  {
    final Audio517317 owner;
    final AudioItem item;
    
    Audio517317InfoFallback(Audio517317 audio, final AudioItem val) {
        owner = audio;
        item = val;
    }
    
    @Override
    public final void run()  {
        owner.removeDialog(3);
        Audio517317.clearTrackInfoTask(owner);
        // The task and the pending item are cleared before any field is written, unlike the tag
        // read path, which clears the item last.
        Audio517317.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        // With no track info, everything except title and description is cleared, so stale values
        // from an earlier item never appear in dialog 2.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio517317.scrollMainTextViewToTop(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
