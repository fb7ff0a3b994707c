/*
 * Shows an item's own title and description in the owner's track-info dialog in place of the
 * waiting dialog, blanking artist, album, year and shoutcast because no metadata is fetched.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359390_ShowTrackRunnable implements Runnable
{
	final Audio359390 owner;
	final AudioItem item;

	Audio359390_ShowTrackRunnable(Audio359390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio359390.DIALOG_GETTING_TRACK_INFO);

		owner.clearTrackInfoState();

		// The dialog is prepared before the fields are filled, and refreshInfoViews then pushes
		// the filled fields into the views.
		owner.prepareInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum  = "";
		owner.trackInfoYear   = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshInfoViews();
		owner.showingTrackInfo = true;

		owner.showDialog(Audio359390.DIALOG_TRACK_INFO);
	}
}
