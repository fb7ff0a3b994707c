package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380_ShowTrackRunnable
implements Runnable {
    final AudioItem item;
    final Audio359380 audio;

    Audio359380_ShowTrackRunnable(Audio359380 audio359380, AudioItem audioItem) {
        this.audio = audio359380;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without metadata: the title and description come from the item, and every other
        // field is cleared before dialog 2 opens.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null; this.audio.pendingTrackItem = null;
        this.audio.removeDialog(2);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.infoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
