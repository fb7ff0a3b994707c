/*
 * Fallback that ends a track-info lookup without details. pendingTask and pendingItem are cleared,
 * and the track info dialog reopens with the item's title and description and blank artist, album,
 * year and shoutcast text.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Same result as Audio360433_TrackInfoCallback without any track info. Here setDialogTrackInfo runs before the
 * fields are filled.
 */
final class Audio360433_ShowTrackRunnable implements Runnable
{
	final Audio360433 owner;
	final AudioItem item;

	Audio360433_ShowTrackRunnable(Audio360433 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio360433.ID_GETTING_TRACK_INFO_DIALOG);
		owner.pendingTask = null; owner.pendingItem = null;
		// Removing it makes showDialog build it afresh through onCreateDialog rather than reuse
		// the one made for an earlier item.
		owner.removeDialog(Audio360433.ID_TRACK_INFO_DIALOG);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio360433.ID_TRACK_INFO_DIALOG);
	}
}
