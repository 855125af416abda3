package com.mivorio.dev842139.app956582;

final class Audio517317$18 implements Runnable  {
    final Audio517317 this$0;
    final AudioItem val$item;
    
    Audio517317$18(Audio517317 audio, final AudioItem val) {
        this$0 = audio;
        val$item = val;
    }
    
    @Override
    public final void run()  {
        this$0.removeDialog(3);
        Audio517317.access$5300(this$0);
        Audio517317.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no track info, everything except title and description is cleared, so stale values
        // from an earlier item never appear in dialog 2.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio517317.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
