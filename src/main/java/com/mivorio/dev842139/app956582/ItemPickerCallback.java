/*
 * Passes ItemPicker results for one AudioItem to its Audio517326: received info goes to
 * showTrackInfo, and error messages with codes -3 or -1 are kept in lastBadHtml.
 */
package com.mivorio.dev842139.app956582;

final class ItemPickerCallback implements ItemPicker.Callback {
    final Audio517326 owner;
    final AudioItem item;

    ItemPickerCallback(Audio517326 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Messages with any other code are dropped.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
        }
    }
}
