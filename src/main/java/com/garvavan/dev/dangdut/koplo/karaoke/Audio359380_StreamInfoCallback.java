/*
 * Connects a stream-status lookup to Audio359380. Metadata goes to its showTrackInfo along with
 * the item looked up, and a failed lookup of the two listed kinds records the stream address in
 * lastBadUrl.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380_StreamInfoCallback
implements StreamInfoTask.DialogCallback {
    final AudioItem item;
    final Audio359380 audio;

    Audio359380_StreamInfoCallback(Audio359380 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The item is the one captured when the callback was made, not whatever row the screen
        // shows now.
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // lastBadUrl is updated only for error codes -3 and -1; any other code leaves it
        // unchanged.
        if (errorCode == StreamInfoTask.ERROR_BAD_URL || errorCode == StreamInfoTask.ERROR_NO_STATUS_PAGE) {
            this.audio.lastBadUrl = url;
        }
    }
}
