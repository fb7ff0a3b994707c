package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359401_StreamInfoCallback implements StreamInfoTask.DialogCallback {
    final Audio359401 audio;
    final AudioItem item;

    Audio359401_StreamInfoCallback(Audio359401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Status codes -3 and -1 both keep the returned HTML in the activity's lastHtml. All other
        // codes are ignored.
        switch (statusCode) {
            case -3:
                audio.lastHtml = html;
                break;

            case -1:
                audio.lastHtml = html;
        }
    }
}
