/*
 * Forwards the result of a stream info lookup for one Audio517272 item. A success goes to
 * showTrackInfo with the captured item, and an error may keep the returned HTML.
 */
package com.mivorio.dev842139.app956582;

final class Audio517272ItemCallback implements ItemPicker.Callback {

    final AudioItem item;
    final Audio517272 owner;

    Audio517272ItemCallback(Audio517272 audio517272, AudioItem item) {
        owner = audio517272;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        // Uses the item fixed at construction, not whichever item the screen is waiting on now.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int retCode) {
        // Only return codes -3 and -1 store the response as lastBadHtml. Other codes leave the
        // stored value unchanged.
        if (retCode == -3 || retCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
