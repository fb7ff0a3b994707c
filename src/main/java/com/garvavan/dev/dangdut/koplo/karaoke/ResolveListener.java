package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Forwards stream-resolution callbacks for one AudioItem to the given Audio359376.
 */
final class ResolveListener
implements StreamInfoTask.DialogCallback
{
    final Audio359376 audio;

    final AudioItem item;

    ResolveListener(Audio359376 audio359376, AudioItem audioitem)
    {
        audio = audio359376;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only statuses -3 and -1 keep the received text.
        if (status != -3 && status != -1)
            return;
        // Other statuses leave lastBadHtml as it was, including any earlier value.
        audio.lastBadHtml = html;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }
}
