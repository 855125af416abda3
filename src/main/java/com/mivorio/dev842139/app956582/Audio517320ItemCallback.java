/*
 * Bound to one Audio517320 screen and one item. Received info goes to showTrackInfo, and certain
 * error codes store the message in trackInfoError, which isNewHtml compares against.
 */
package com.mivorio.dev842139.app956582;

final class Audio517320ItemCallback implements ItemPicker.Callback {
    final Audio517320 activity;
    final AudioItem item;

    Audio517320ItemCallback(Audio517320 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoReceived(ShoutcastInfo info) {
        // Passes the item fixed at construction along with the info.
        activity.showTrackInfo(item, info);
    }

    @Override
    public void onError(String msg, int status) {
        // Only statuses -3 and -1 record the message. Other error statuses are ignored.
        if(status == -3 || status == -1)
            activity.trackInfoError = msg;
    }
}
