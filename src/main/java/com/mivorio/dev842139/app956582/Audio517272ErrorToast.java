/*
 * Removes dialog 3 from its Audio517272 screen and shows a long toast saying track info could not
 * be fetched; no track info field changes.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517272ErrorToast implements Runnable {

    final Audio517272 owner;

    Audio517272ErrorToast(Audio517272 audio517272) {
        owner = audio517272;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
