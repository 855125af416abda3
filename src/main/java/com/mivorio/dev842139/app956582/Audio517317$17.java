package com.mivorio.dev842139.app956582;

final class Audio517317$17 implements DialogCallback  {
    final Audio517317 this$0;
    final AudioItem val$item;
    
    Audio517317$17(Audio517317 audio, final AudioItem val) {
        this$0 = audio;
        val$item = val;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)  {
        this$0.removeDialog(3);
        Audio517317.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo clears artist, album and year, so the dialog never shows values from a
        // previously viewed item.
        if (trackInfo != null)  {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }  else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whether or not track info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio517317.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio517317.access$5500(this$0);
        // showingTrackInfo is set before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
