/*
 * Dismisses dialog 3 on the held Audio517325 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517325ErrorToast implements Runnable {
	public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
	}
	
	Audio517325ErrorToast(Audio517325 audio) {
    this.audio = audio;
	}
	
	final Audio517325 audio;
}
