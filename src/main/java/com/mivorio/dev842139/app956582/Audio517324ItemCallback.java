/*
 * Routes ItemPicker's answer for one stream item. A status goes to the screen's shared handler
 * together with that item, and the two listed error codes record their text.
 */
package com.mivorio.dev842139.app956582;

/**
 * Picker callback bound to one item; loaded info is forwarded together with that item.
 */
final class Audio517324ItemCallback
  implements ItemPicker.Callback
{
  final Audio517324 audio;
  final AudioItem item;

  Audio517324ItemCallback(Audio517324 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    Audio517324.onShoutcastInfoLoaded(this.audio, this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // keep the response for these error codes
    if ((code == -3) || (code == -1))
    {
      // isNewHtml compares a stream's uri with this value, so a matching stream is shown without a
      // new fetch.
      this.audio.lastBadHtml = html;
    }
  }
}
