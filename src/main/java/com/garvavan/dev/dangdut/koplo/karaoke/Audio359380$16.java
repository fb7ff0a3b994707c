package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380$16
implements StreamInfoTask.DialogCallback {
    final AudioItem val$item;
    final Audio359380 this$0;

    Audio359380$16(Audio359380 audio359380, AudioItem audioItem) {
        this.this$0 = audio359380;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // lastBadHtml is updated only for error codes -3 and -1; any other code leaves it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
