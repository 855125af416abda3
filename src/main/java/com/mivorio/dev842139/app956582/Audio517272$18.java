package com.mivorio.dev842139.app956582;

final class Audio517272$18 implements Runnable {

    final AudioItem val$item;
    final Audio517272 owner;

    Audio517272$18(Audio517272 audio517272, AudioItem item) {
        owner = audio517272;
        val$item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideMessage();
        owner.updateApplicationTitle();
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.updateInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
