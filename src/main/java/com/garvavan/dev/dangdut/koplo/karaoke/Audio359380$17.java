package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380$17
implements TrackInfoListener {
    final AudioItem val$item;
    final Audio359380 this$0;

    Audio359380$17(Audio359380 audio359380, AudioItem audioItem) {
        this.this$0 = audio359380;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and year
        // are blanked so no value from an earlier item remains.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null; this.this$0.pendingTrackItem = null;
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.infoScrollY = 0;
        // Marked ready only after the fields and views are updated, just before prepareTrackInfo
        // and showDialog.
        this.this$0.showingTrackInfo = true;
        this.this$0.removeDialog(2);
        this.this$0.showDialog(2);
    }
}
