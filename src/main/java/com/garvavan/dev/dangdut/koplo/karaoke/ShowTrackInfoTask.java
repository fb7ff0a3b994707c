/*
 * A Runnable that, when run, clears the owner's progress dialog and messages, fills the track-info
 * fields from the item's title and description with the other fields blank, and then shows the
 * track-info dialog.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class ShowTrackInfoTask implements Runnable {

    ShowTrackInfoTask(final Audio359411 caller, final AudioItem audioItem) {
        this.owner = caller;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio359411.DIALOG_GETTING_TRACK_INFO);
        owner.removeProgressMessages();
        owner.dismissTrackInfoProgressView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoDialogTextViews();
        // The flag is set before showDialog so that the owner already treats the dialog as
        // showing.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio359411.DIALOG_TRACK_INFO);
    }


    private final Audio359411
        owner;
    private final AudioItem
        item;

}
