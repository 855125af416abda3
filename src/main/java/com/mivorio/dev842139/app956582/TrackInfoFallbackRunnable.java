/*
 * Shows track info built only from the item's title and description, after dismissing dialog 3 and
 * clearing the track-info task and pending item; the other fields are blanked, then dialog 2
 * opens.
 */
package com.mivorio.dev842139.app956582;

final class TrackInfoFallbackRunnable implements Runnable {  
  public final void run() {
    audio.removeDialog(3);
    Audio517325.clearTrackInfoTask(audio);
    // The item stops pending here, before the fields change.
    Audio517325.clearPendingItem(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio517325.scrollMainTextViewToTop(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  
  TrackInfoFallbackRunnable(Audio517325 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  final Audio517325 audio;
  final AudioItem item;
  
}
