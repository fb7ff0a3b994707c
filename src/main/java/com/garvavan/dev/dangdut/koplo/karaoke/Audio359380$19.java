package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class Audio359380$19
implements Runnable {
    final Audio359380 this$0;

    Audio359380$19(Audio359380 audio359380) {
        this.this$0 = audio359380;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, then a long toast is shown.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
