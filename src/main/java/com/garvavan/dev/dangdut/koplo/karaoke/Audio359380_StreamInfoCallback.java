package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380_StreamInfoCallback
implements StreamInfoTask.DialogCallback {
    final AudioItem item;
    final Audio359380 audio;

    Audio359380_StreamInfoCallback(Audio359380 audio359380, AudioItem audioItem) {
        this.audio = audio359380;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // lastBadHtml is updated only for error codes -3 and -1; any other code leaves it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
