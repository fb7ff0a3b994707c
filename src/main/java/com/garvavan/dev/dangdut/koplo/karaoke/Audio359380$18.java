package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380$18
implements Runnable {
    final AudioItem val$item;
    final Audio359380 this$0;

    Audio359380$18(Audio359380 audio359380, AudioItem audioItem) {
        this.this$0 = audio359380;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without metadata: the title and description come from the item, and every other
        // field is cleared before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null; this.this$0.pendingTrackItem = null;
        this.this$0.removeDialog(2);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
