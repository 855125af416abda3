package com.mivorio.dev842139.app956582;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
	}
	
	TrackInfoErrorRunnable(Activity audio) {
    this.audio = audio;
	}
	
	final Activity audio;
}
