package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Callback to show the stream properties of an item.
 */
final class Audio360412_StreamInfoCallback implements StreamInfoTask.DialogCallback {
    final Audio360412 audio;
    final AudioItem item;

    Audio360412_StreamInfoCallback(Audio360412 audio360412, AudioItem audioitem) {
        audio = audio360412;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 store s in lastUrl. Every other code is ignored.
        switch (i) {
            default:
                break;
            case -3:
            case -1:
                audio.lastUrl = s;
        }
    }
}
