package com.mivorio.dev842139.app956582;

import android.widget.Toast;

final class Audio517317$19 implements Runnable  {
    final Audio517317 this$0;
    
    Audio517317$19(Audio517317 audio) {
        this$0 = audio;
    }
    
    @Override
    public final void run()  {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
