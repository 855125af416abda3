/*
 * Closes dialog 3 on the owning Audio517326, then shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev842139.app956582;

final class Audio517326ErrorToast implements Runnable {
    /**
     * Provides the dialog to remove and the context for the toast.
     */
    final Audio517326 owner;

    Audio517326ErrorToast(Audio517326 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG).show();
    }
}
