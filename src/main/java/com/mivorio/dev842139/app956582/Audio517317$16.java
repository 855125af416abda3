package com.mivorio.dev842139.app956582;

final class Audio517317$16 implements ItemPicker.Callback  {
    final Audio517317 this$0;
    final AudioItem val$item;
    
    Audio517317$16(Audio517317 audio, final AudioItem val) {
        this$0 = audio;
        val$item = val;
    }
    
    @Override
    public final void onInfoReceived(ShoutcastInfo sci)  {
            Audio517317.access$3300(this$0, val$item, sci);
        
    }
    
    @Override
    public final void onError(String html, int httpStatus)  {
            // The returned page is kept only for status codes -3 and -1. Other load errors change
            // no state.
            if (httpStatus == -3 || httpStatus == -1)  {
                    this$0.lastBadHtml = html;
            }
        
    }
}
