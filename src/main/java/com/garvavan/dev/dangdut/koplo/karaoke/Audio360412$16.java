package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Callback to show the stream properties of an item.
 */
final class Audio360412$16 implements StreamInfoTask.DialogCallback {
    final Audio360412 this$0;
    final AudioItem val$item;

    Audio360412$16(Audio360412 audio360412, AudioItem audioitem) {
        this$0 = audio360412;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this$0.showTrackInfo(val$item, streamMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 store s in lastUrl. Every other code is ignored.
        switch (i) {
            default:
                break;
            case -3:
            case -1:
                this$0.lastUrl = s;
        }
    }
}
