package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Metadata callback bound to one AudioItem. Received metadata is shown for that item, and errors
 * only record the response text.
 */
final class Audio360433_StreamInfoCallback implements StreamInfoTask.DialogCallback
{
	final Audio360433 owner;
	final AudioItem item;

	Audio360433_StreamInfoCallback(Audio360433 dvaInstance, AudioItem audioItem)
	{
		owner = dvaInstance;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata)
	{
		owner.showShoutcastInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String content, int responseCode)
	{
		// Keep the response text only for the codes -3 and -1
		if ((responseCode == -3) || (responseCode == -1))
		{
			owner.lastHtml = content;
		}
	}
}
