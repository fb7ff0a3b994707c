package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Holds the caller and the item so that stream metadata can be shown for the item that was asked
 * for.
 */
final class StreamDialogCallback implements StreamInfoTask.DialogCallback {

    StreamDialogCallback(final Audio359411 caller, final AudioItem audioItem) {
        this.owner = caller;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        owner.showStreamInfo(item, streamMetadata);
    }


    @Override
    public final void onError(final String itemUrl, final int errorCode) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastBadUrl unchanged.
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_URL :
            case StreamInfoTask.ERROR_NO_STATUS_PAGE :
                owner.lastBadUrl = itemUrl;
                break ;
        }
    }


    private final Audio359411
        owner;
    private final AudioItem
        item;

}
