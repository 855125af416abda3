/*
 * Each instance is bound to one Audio517313 screen and one item. A success goes to showTrackInfo,
 * and certain errors keep the reported string in lastHtml.
 */
package com.mivorio.dev842139.app956582;

/**
 * Forwards picker results for one item to the outer activity.
 */
final class Audio517313ItemCallback implements ItemPicker.Callback {
    final Audio517313 outer;
    final AudioItem item;
    
    Audio517313ItemCallback(Audio517313 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        // The item captured at construction is passed on together with the info.
        this.outer.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(String url, int responseCode) {
        // Only response codes -3 and -1 record the url as bad. Other codes leave lastHtml as it
        // was.
        if (responseCode == -3 || responseCode == -1)
            this.outer.lastHtml = url;
    }
}
