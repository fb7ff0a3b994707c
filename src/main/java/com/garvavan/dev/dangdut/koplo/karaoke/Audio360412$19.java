package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

/**
 * Show a message if a general error occurs when getting song properties.
 */
final class Audio360412$19 implements Runnable {
    final Audio360412 this$0;

    Audio360412$19(Audio360412 audio360412) {
        this$0 = audio360412;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the failure is shown as a toast. No track info dialog follows.
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.garvavan.dev.dangdut.koplo.karaoke.R.string.unable_to_get_track_info, 1).show();
    }
}
