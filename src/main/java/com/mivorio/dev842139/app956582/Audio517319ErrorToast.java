/*
 * Runnable for Audio517319 that removes dialog 3 and shows a long toast saying track info could
 * not be fetched, leaving the track fields as they were.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517319ErrorToast
	implements Runnable
{

	Audio517319ErrorToast(Audio517319 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration argument of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio517319 outer;
}
