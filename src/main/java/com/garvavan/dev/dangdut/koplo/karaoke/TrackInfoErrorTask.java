package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(final Audio359411 caller) {
        this.outer = caller;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }


    private final Audio359411
        outer;

}
