/*
 * Called when a track-info lookup finishes. It clears the owner's progress dialog and messages,
 * copies the result into the owner's track-info fields, and shows the track-info dialog.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class TrackInfoReadyListener implements TrackInfoListener {

    TrackInfoReadyListener(final Audio359411 caller, final AudioItem audioItem) {
        this.owner = caller;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio359411.DIALOG_GETTING_TRACK_INFO);
        owner.removeProgressMessages();
        // The title and description always come from the item, whatever the lookup returned.
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving values from the previous
        // track.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoDialogTextViews();
        owner.showingTrackInfo = true;
        owner.dismissTrackInfoProgressView();
        owner.showDialog(Audio359411.DIALOG_TRACK_INFO);
    }


    private final Audio359411
        owner;
    private final AudioItem
        item;

}
