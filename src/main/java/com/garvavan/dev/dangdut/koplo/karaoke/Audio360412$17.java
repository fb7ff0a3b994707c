package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Callback to show song properties.
 */
final class Audio360412$17 implements TrackInfoListener {
    final Audio360412 this$0;
    final AudioItem val$item;

    Audio360412$17(Audio360412 audio360412, AudioItem audioitem) {
        this$0 = audio360412;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the progress dialog dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo clears artist, album and year, so values from an earlier item never
        // carry over into this dialog.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the flag.
        this$0.showingTrackInfo = true;
        this$0.currentTask = null;
        this$0.showDialog(2);
    }
}
