/*
 * Closes the owner's waiting-for-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

final class Audio359390_ErrorRunnable implements Runnable
{
	final Audio359390 owner;

	Audio359390_ErrorRunnable(Audio359390 owner) {
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio359390.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
