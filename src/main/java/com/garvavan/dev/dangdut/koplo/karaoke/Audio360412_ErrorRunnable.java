/*
 * Failure path of a song-properties lookup; it touches only dialog 3 and a toast, and leaves
 * pendingItem, currentTask and the trackInfo fields as they were.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

/**
 * Show a message if a general error occurs when getting song properties.
 */
final class Audio360412_ErrorRunnable implements Runnable {
    final Audio360412 audio;

    Audio360412_ErrorRunnable(Audio360412 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the failure is shown as a toast. No track info dialog follows.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
