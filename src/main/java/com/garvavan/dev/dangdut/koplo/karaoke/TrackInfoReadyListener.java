package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Fills the caller's track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

    TrackInfoReadyListener(final Audio359411 caller, final AudioItem audioItem) {
        this.outer = caller;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.removeProgressMessages();
        outer.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so that values from the previous item do not
        // show.
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
        // Runs after every field is set so that the views pick up the new values.
        outer.resetTrackInfoDialogTextViews();
        outer.showingTrackInfo = true;
        outer.dismissTrackInfoProgressView();
        outer.showDialog(2);
    }


    private final Audio359411
        outer;
    private final AudioItem
        item;

}
