/*
 * Bridges a stream-info lookup back to Audio360433. onMetadata passes the metadata and the bound
 * item to showShoutcastInfo, and onError writes nothing for any other code. Neither method touches
 * a dialog.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Metadata callback bound to one AudioItem. Received metadata is shown for that item, and errors
 * only record the url.
 */
final class Audio360433_StreamInfoCallback implements StreamInfoTask.DialogCallback
{
	final Audio360433 owner;
	final AudioItem item;

	Audio360433_StreamInfoCallback(Audio360433 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata)
	{
		owner.showShoutcastInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Keep the url only for the codes -3 and -1
		if ((errorCode == StreamInfoTask.ERROR_BAD_URL) || (errorCode == StreamInfoTask.ERROR_NO_STATUS_PAGE))
		{
			owner.lastBadUrl = url;
		}
	}
}
