/*
 * Leaves pendingTask, pendingItem and the trackInfo fields as they are; only the
 * getting-track-info dialog is closed before the toast.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: it closes dialog 3 and tells the user with a long toast.
 */
final class Audio360433_ErrorRunnable implements Runnable
{
	final Audio360433 owner;

	Audio360433_ErrorRunnable(Audio360433 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio360433.ID_GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
