package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Shows track info with only the item's title and description. All other fields are empty.
 */
final class ShowTrackRunnable
implements Runnable
{
    final Audio359376 audio;

    final AudioItem item;

    ShowTrackRunnable(Audio359376 audio359376, AudioItem audioitem)
    {
        audio = audio359376;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.gettingTrackInfo = null;
        // Here refreshTrackInfo runs before the fields are set, whereas TrackInfoCallback runs it
        // after.
        audio.removeDialog(2);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
