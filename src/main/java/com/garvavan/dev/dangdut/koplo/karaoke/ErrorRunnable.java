/*
 * A Runnable that reports a failed track-info lookup on the given activity, by dismissing the
 * progress dialog and then showing a long toast.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class ErrorRunnable
implements Runnable
{
    final Audio359376 audio;

    ErrorRunnable(Audio359376 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio359376.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
