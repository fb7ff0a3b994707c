/*
 * Receives fetched track info for an item and shows it in the owner's track-info dialog. The
 * waiting dialog is removed and state is cleared; the title and description come from the item,
 * while artist, album and year come from the info.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359390_TrackInfoCallback implements TrackInfoListener
{
	final Audio359390 owner;
	final AudioItem item;

	Audio359390_TrackInfoCallback(Audio359390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 waits for the track info, dialog 2 shows it
		owner.removeDialog(Audio359390.DIALOG_GETTING_TRACK_INFO);

		owner.clearTrackInfoState();

		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with only the item's title and description filled
		// in.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum  = info.album;
			owner.trackInfoYear   = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshInfoViews();
		owner.showingTrackInfo = true;

		owner.prepareInfoDialog();
		owner.showDialog(Audio359390.DIALOG_TRACK_INFO);
	}
}
