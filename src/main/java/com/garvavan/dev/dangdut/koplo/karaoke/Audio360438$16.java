package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Callback bound to one item. Received metadata is handed to the outer activity together with that
 * item.
 */
final class Audio360438$16
        implements StreamInfoTask.DialogCallback
{

    final Audio360438 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        this$0.showTrackInfo(val$item, metadata);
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
                this$0.lastBadHtml = message;
                return;
        }
    }

    Audio360438$16(Audio360438 audio360438, AudioItem audioitem)
    {
        super();
        this$0 = audio360438;
        val$item = audioitem;
    }
}
