/*
 * Closes Audio359380's getting-track-info progress dialog and reports, in a long toast, that no
 * track info could be got.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class Audio359380_ErrorRunnable
implements Runnable {
    final Audio359380 audio;

    Audio359380_ErrorRunnable(Audio359380 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, then a long toast is shown.
        this.audio.removeDialog(Audio359380.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
