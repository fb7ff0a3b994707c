package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Opens the track info dialog with only the title and description, leaving the other fields empty.
 */
final class Audio360438$18
        implements Runnable
{

    final Audio360438 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Removes dialog 3 before showing dialog 2, the same order as the track info callback.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        this$0.removeDialog(2);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio360438$18(Audio360438 audio360438, AudioItem audioitem)
    {
        super();
        this$0 = audio360438;
        val$item = audioitem;
    }
}
