/*
 * Receives the stream info lookup result for one Audio517314 item and passes successes to the
 * screen's static onShoutcastInfoLoaded.
 */
package com.mivorio.dev842139.app956582;

final class Audio517314ItemCallback implements ItemPicker.Callback {

    final Audio517314 outer;

    final AudioItem item;

    Audio517314ItemCallback(Audio517314 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        // Sends the screen, the captured item and the info to the static handler together.
        Audio517314.onShoutcastInfoLoaded(outer, item, shoutcastInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = badHtml;
        }
    }
}
