/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class Audio359401_ErrorRunnable implements Runnable {
    final Audio359401 audio;

    Audio359401_ErrorRunnable(Audio359401 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio359401.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
