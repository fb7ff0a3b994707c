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
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message, in lastBadHtml. Every other error code is
        // dropped.
        switch (code)
        {
            default:
                return;

            case -3:
            case -1:
                audio.lastBadHtml = message;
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
