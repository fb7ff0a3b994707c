package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message when no track info could be fetched.
 */
final class Audio360438$19 implements Runnable {
    
    final Audio360438 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio360438$19(Audio360438 audio360438)
    {
        super();
        this$0 = audio360438;
    }
}
