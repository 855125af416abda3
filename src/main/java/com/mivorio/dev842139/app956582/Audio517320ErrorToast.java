/*
 * Tells the user that track info for an Audio517320 item could not be fetched, after closing
 * dialog 3.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517320ErrorToast implements Runnable {
    final Audio517320 activity;

    Audio517320ErrorToast(Audio517320 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed and a long toast is shown. No track fields are changed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
