package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class ErrorRunnable
implements Runnable
{
    final Audio359376 audio;

    ErrorRunnable(Audio359376 audio359376)
    {
        audio = audio359376;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
