/*
 * Runnable that Audio517313 builds for when a track info fetch fails. It removes a dialog and
 * shows a toast, so it belongs on the UI thread.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio517313ErrorToast implements Runnable {
    final Audio517313 outer;

    Audio517313ErrorToast(Audio517313 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
