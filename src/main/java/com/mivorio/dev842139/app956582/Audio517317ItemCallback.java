/*
 * Bound to one Audio517317 screen and one item. A success passes the info to the screen's static
 * onShoutcastInfoLoaded.
 */
package com.mivorio.dev842139.app956582;

final class Audio517317ItemCallback implements ItemPicker.Callback  {
    final Audio517317 owner;
    final AudioItem item;
    
    Audio517317ItemCallback(Audio517317 audio, final AudioItem val) {
        owner = audio;
        item = val;
    }
    
    @Override
    public final void onInfoReceived(ShoutcastInfo sci)  {
            // The item is the one captured at construction, not the screen's current one.
            Audio517317.onShoutcastInfoLoaded(owner, item, sci);
        
    }
    
    @Override
    public final void onError(String html, int httpStatus)  {
            // The returned page is kept only for status codes -3 and -1. Other load errors change
            // no state.
            if (httpStatus == -3 || httpStatus == -1)  {
                    owner.lastBadHtml = html;
            }
        
    }
}
