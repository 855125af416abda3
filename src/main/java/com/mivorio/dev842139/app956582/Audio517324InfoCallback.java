/*
 * Takes a tag lookup's result for one item and turns it into the track-info dialog. It removes
 * progress dialog 3, clears the screen's task and pending item, fills the track-info fields, and
 * then opens dialog 2 on them.
 */
package com.mivorio.dev842139.app956582;

/**
 * When trackInfo is null, artist, album and year are blanked so no values from an earlier track
 * remain. Title and description always come from the item.
 */
final class Audio517324InfoCallback
  implements DialogCallback
{
  final Audio517324 audio;
  final AudioItem item;

  Audio517324InfoCallback(Audio517324 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    // Only the reference is dropped; the finished task is not cancelled.
    Audio517324.clearTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio517324.scrollMainTextViewToTop(this.audio);
    // Set before showDialog(2), because the dialog's prepare step fills the view only while
    // showingTrackInfo is true.
    this.audio.showingTrackInfo = true;
    Audio517324.clearPendingItem(this.audio);
    this.audio.showDialog(2);
  }
}
