package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class Audio359380_ErrorRunnable
implements Runnable {
    final Audio359380 audio;

    Audio359380_ErrorRunnable(Audio359380 audio359380) {
        this.audio = audio359380;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, then a long toast is shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
