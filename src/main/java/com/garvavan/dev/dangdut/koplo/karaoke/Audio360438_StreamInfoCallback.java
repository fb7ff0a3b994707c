/*
 * Receives the outcome of a stream-info lookup for one item. onMetadata forwards the metadata with
 * that item to showTrackInfo, and onError at most records the url. Neither method closes a dialog
 * or shows a message.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Callback bound to one item. Received metadata is handed to the outer activity together with that
 * item.
 */
final class Audio360438_StreamInfoCallback
        implements StreamInfoTask.DialogCallback
{

    final Audio360438 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_BAD_URL and ERROR_NO_STATUS_PAGE keep the URL, in lastBadUrl. Every other
        // error code is dropped.
        switch (code)
        {
            default:
                // Other codes leave lastBadUrl unchanged, so it keeps any url stored by an earlier
                // error.
                return;

            case StreamInfoTask.ERROR_BAD_URL:
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
                audio.lastBadUrl = url;
                return;
        }
    }

    Audio360438_StreamInfoCallback(Audio360438 audio360438, AudioItem audioitem)
    {
        super();
        audio = audio360438;
        item = audioitem;
    }
}
