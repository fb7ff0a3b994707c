/*
 * Ends a song-properties lookup that yields no track details. Dialog 3 goes and pendingItem and
 * currentTask are cleared. Dialog 2 then opens with the item's title and description and every
 * other field blank.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Shows the song properties dialog without track details.
 */
final class Audio360412_ShowTrackRunnable implements Runnable {
    final Audio360412 audio;
    final AudioItem item;

    Audio360412_ShowTrackRunnable(Audio360412 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Opens the dialog scrolled to its top rather than at an earlier item's scroll position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
