package com.garvavan.dev.dangdut.koplo.karaoke;

final class TrackInfoCallback
implements TrackInfoListener
{
    final Audio359376 audio;

    final AudioItem item;

    TrackInfoCallback(Audio359376 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, the fields are filled, and dialog 2 is shown last.
        audio.removeDialog(Audio359376.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null; audio.gettingTrackInfo = null;
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else
        {
            // A null trackInfo gives empty strings rather than nulls for artist, album and year.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(DIALOG_TRACK_INFO) so the flag is already true when the dialog is shown.
        audio.showingTrackInfo = true;
        audio.removeDialog(Audio359376.DIALOG_TRACK_INFO);
        audio.showDialog(Audio359376.DIALOG_TRACK_INFO);
    }
}
