package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Shows the song properties dialog without track details.
 */
final class Audio360412$18 implements Runnable {
    final Audio360412 this$0;
    final AudioItem val$item;

    Audio360412$18(Audio360412 audio360412, AudioItem audioitem) {
        this$0 = audio360412;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.currentTask = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
