package com.mivorio.dev842139.app956582;

/**
 * Forwards picker results for one item to the outer activity.
 */
final class Audio517313$16 implements ItemPicker.Callback {
    final Audio517313 outer;
    final AudioItem item;
    
    Audio517313$16(Audio517313 this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio517313.showTrackInfo(this.outer, this.item, info);
    }
    
    @Override
    public final void onStatus(String url, int responseCode) {
        // Only response codes -3 and -1 record the url as bad. Other codes leave lastBadUrl as it
        // was.
        if (responseCode == -3 || responseCode == -1)
            this.outer.lastBadUrl = url;
    }
}
