package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Holds the caller and the item so that stream metadata can be played for the item that was asked
 * for.
 */
final class StreamDialogCallback implements StreamInfoTask.DialogCallback {

    StreamDialogCallback(final Audio359411 caller, final AudioItem audioItem) {
        this.outer = caller;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        outer.tryPlayShoutcastStream(item, streamMetadata);
    }


    @Override
    public final void onError(final String itemUrl, final int httpResp) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastFailedUrl unchanged.
        switch (httpResp) {
            case -3 :
            case -1 :
                outer.lastFailedUrl = itemUrl;
                break ;
        }
    }


    private final Audio359411
        outer;
    private final AudioItem
        item;

}
