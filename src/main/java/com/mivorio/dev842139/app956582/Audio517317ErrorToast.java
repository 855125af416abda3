/*
 * Runnable that Audio517317 runs when track info can't be fetched; it shows a toast and changes no
 * track field.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517317ErrorToast implements Runnable  {
    final Audio517317 owner;
    
    Audio517317ErrorToast(Audio517317 audio) {
        owner = audio;
    }
    
    @Override
    public final void run()  {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
