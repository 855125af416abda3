package com.mivorio.dev842139.app956582;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Activity activity;
		
	TrackInfoErrorRunnable(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Close the track info dialog and tell the user it failed:
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
