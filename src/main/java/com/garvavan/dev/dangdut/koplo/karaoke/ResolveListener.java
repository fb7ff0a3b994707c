package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Forwards stream-resolution callbacks for one AudioItem to the given Audio359376.
 */
final class ResolveListener
implements StreamInfoTask.DialogCallback
{
    final Audio359376 audio;

    final AudioItem item;

    ResolveListener(Audio359376 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_BAD_URL and ERROR_NO_STATUS_PAGE keep the received URL.
        if (errorCode != StreamInfoTask.ERROR_BAD_URL && errorCode != StreamInfoTask.ERROR_NO_STATUS_PAGE)
            return;
        // Other error codes leave lastBadUrl as it was, including any earlier value.
        audio.lastBadUrl = url;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }
}
