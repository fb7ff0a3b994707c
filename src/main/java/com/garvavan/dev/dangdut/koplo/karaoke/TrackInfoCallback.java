package com.garvavan.dev.dangdut.koplo.karaoke;

final class TrackInfoCallback
implements TrackInfoListener
{
    final Audio359376 audio;

    final AudioItem item;

    TrackInfoCallback(Audio359376 audio359376, AudioItem audioitem)
    {
        audio = audio359376;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, the fields are filled, and dialog 2 is shown last.
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.gettingTrackInfo = null;
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            // A null trackinfo gives empty strings rather than nulls for artist, album and year.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        audio.showingTrackInfo = true;
        audio.removeDialog(2);
        audio.showDialog(2);
    }
}
