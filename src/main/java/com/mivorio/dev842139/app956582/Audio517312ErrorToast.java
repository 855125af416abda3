/*
 * Removes the owner's dialog 3 when run, then shows the unable_to_get_track_info string as a long
 * toast, using the owner as the Context.
 */
package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517312ErrorToast implements Runnable
{
    final Audio517312 owner;

    Audio517312ErrorToast(Audio517312 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
