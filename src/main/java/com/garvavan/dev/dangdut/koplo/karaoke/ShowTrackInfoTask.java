package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked so that
 * values from an earlier item do not show.
 */
final class ShowTrackInfoTask implements Runnable {

    ShowTrackInfoTask(final Audio359411 caller, final AudioItem audioItem) {
        this.outer = caller;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.removeProgressMessages();
        outer.dismissTrackInfoProgressView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoDialogTextViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }


    private final Audio359411
        outer;
    private final AudioItem
        item;

}
