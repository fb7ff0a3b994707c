/*
 * Handles a stream info lookup for one item: metadata is shown as that item's track info, while
 * errors only record the failing URL on the activity.
 */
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
    public final void onError(String url, int errorCode) {
        // ERROR_BAD_URL and ERROR_NO_STATUS_PAGE both keep the URL in lastBadUrl. All other
        // codes are ignored.
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_URL:
                audio.lastBadUrl = url;
                break;

            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
                // This is the last case, so the missing break has no effect.
                audio.lastBadUrl = url;
        }
    }
}
