/*
 * Failure path of a track-info lookup. trackInfoTask, pendingTrackItem and the trackInfo fields
 * stay untouched, and only the fetching dialog closes before the long toast.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message when no track info could be fetched.
 */
final class Audio360438_ErrorRunnable implements Runnable {
    
    final Audio360438 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(Audio360438.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio360438_ErrorRunnable(Audio360438 audio360438)
    {
        super();
        audio = audio360438;
    }
}
