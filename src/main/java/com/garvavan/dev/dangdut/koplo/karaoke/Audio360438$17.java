package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Fills the track info fields for one item and opens dialog 2 once the info arrives.
 */
final class Audio360438$17
        implements TrackInfoListener
{

    final Audio360438 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Null track info leaves artist, album and year as empty strings rather than null, so the
        // dialog shows blank fields.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built in track info mode.
        this$0.showingTrackInfo = true;
        this$0.removeDialog(2);
        this$0.showDialog(2);
    }

    Audio360438$17(Audio360438 audio360438, AudioItem audioitem)
    {
        super();
        this$0 = audio360438;
        val$item = audioitem;
    }
}
