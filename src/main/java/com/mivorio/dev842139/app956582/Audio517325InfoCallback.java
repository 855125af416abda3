/*
 * Takes a tag lookup's result for one item on an Audio517325 screen and turns it into that
 * screen's track-info dialog, clearing its pending task and item on the way.
 */
package com.mivorio.dev842139.app956582;

/**
 * Closes dialog 3, fills the track info fields from item and trackInfo, then shows dialog 2.
 */
final class Audio517325InfoCallback implements DialogCallback {
	
  Audio517325InfoCallback(Audio517325 audio517325,
      AudioItem item) {
    this.audio = audio517325;
    this.item = item;
  }
  
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {			  
    audio.removeDialog(3);
    // Only the reference to the finished task is dropped; nothing is cancelled.
    Audio517325.clearTrackInfoTask(audio);    
    audio.trackInfoTitle = item.title;
    // A null trackInfo blanks artist, album and year; Shoutcast text is always cleared.
    if (trackInfo != null) { 
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Resets the saved scroll offset, so the newly filled dialog opens at its top and not where
    // the previous one was left.
    Audio517325.scrollMainTextViewToTop(audio);
    // Views are refreshed only after every field is set.
    audio.showingTrackInfo = true;
    Audio517325.clearPendingItem(audio);
    audio.showDialog(2);
	}
	
	final AudioItem item;
	final Audio517325 audio;

}
