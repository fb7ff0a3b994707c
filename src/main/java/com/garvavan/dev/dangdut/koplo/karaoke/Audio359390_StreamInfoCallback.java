package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Receives the result of a stream info lookup for one item and passes metadata on for display.
 */
final class Audio359390_StreamInfoCallback implements StreamInfoTask.DialogCallback
{
	final Audio359390 owner;
	final AudioItem item;

	Audio359390_StreamInfoCallback(Audio359390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL on the owner; other errors are
		// dropped.
		if (errorCode == StreamInfoTask.ERROR_BAD_URL || errorCode == StreamInfoTask.ERROR_NO_STATUS_PAGE)
		{
			owner.lastBadUrl = url;
		}
	}
}
