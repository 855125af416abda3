/*
 * Removes the progress dialog 3, then shows a long toast saying the track's info could not be got.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517324ErrorToast
  implements Runnable
{
  final Audio517324 audio;

  Audio517324ErrorToast(Audio517324 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
