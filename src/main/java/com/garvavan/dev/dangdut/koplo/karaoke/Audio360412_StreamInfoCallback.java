/*
 * Receives the result of a stream-info lookup for one item. Metadata goes, together with that
 * item, to the activity's showTrackInfo, while an error can at most leave its url in lastUrl.
 * Neither method closes dialog 3 or shows a message.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Callback to show the stream properties of an item.
 */
final class Audio360412_StreamInfoCallback implements StreamInfoTask.DialogCallback {
    final Audio360412 audio;
    final AudioItem item;

    Audio360412_StreamInfoCallback(Audio360412 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_BAD_URL and ERROR_NO_STATUS_PAGE store url in lastUrl. Every other code is ignored.
        switch (errorCode) {
            default:
                break;
            case StreamInfoTask.ERROR_BAD_URL:
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
                audio.lastUrl = url;
        }
    }
}
