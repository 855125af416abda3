/*
 * Used when an item's tags cannot be read: the track-info dialog still opens, showing the item's
 * own text.
 */
package com.mivorio.dev842139.app956582;

/**
 * Shows only the item's title and description. Artist, album, year and the Shoutcast field are
 * cleared.
 */
final class Audio517324InfoFallback
  implements Runnable
{
  final Audio517324 audio;
  final AudioItem item;

  Audio517324InfoFallback(Audio517324 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio517324.clearTrackInfoTask(this.audio);
    Audio517324.clearPendingItem(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio517324.scrollMainTextViewToTop(this.audio);
    // Must come before showDialog(2), or the prepare step leaves the view with its old text.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
