/*
 * Ends a track-info lookup in three steps: it clears pendingTask and pendingItem, fills the
 * trackInfo fields, and then removes and shows the track info dialog again.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Closes dialog 3 and opens dialog 2 for the item. Title and description always come from the
 * item, not from trackInfo.
 */
final class Audio360433_TrackInfoCallback implements TrackInfoListener
{
	final Audio360433 owner;
	final AudioItem item;

	Audio360433_TrackInfoCallback(Audio360433 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio360433.ID_GETTING_TRACK_INFO_DIALOG);
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Blank strings, not null, so no earlier item's artist, album or year shows.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Removed just before showDialog so the dialog is rebuilt through onCreateDialog from the
		// fields set above.
		owner.removeDialog(Audio360433.ID_TRACK_INFO_DIALOG);
		owner.showDialog(Audio360433.ID_TRACK_INFO_DIALOG);
	}
}
