/*
 * Runnable that Audio517314 runs when track info can't be fetched; it shows a long toast to report
 * it and changes no track field.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517314ErrorToast implements Runnable {

    final Audio517314 outer;

    Audio517314ErrorToast(Audio517314 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after the failure.
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
