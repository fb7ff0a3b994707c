/*
 * A Runnable that removes the owner's getting-track-info dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(final Audio359411 caller) {
        this.owner = caller;
    }


    @Override
    public final void run() {
        owner.removeDialog(Audio359411.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }


    private final Audio359411
        owner;

}
