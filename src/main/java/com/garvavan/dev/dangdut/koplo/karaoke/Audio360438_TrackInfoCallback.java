/*
 * Ends a track-info lookup for one item: the fetching dialog closes, trackInfoTask and
 * pendingTrackItem are cleared, the trackInfo fields are filled, and DIALOG_TRACK_INFO is removed
 * and shown again. Title and description always come from the item and shoutcast text is always
 * blank. Only artist, album and year depend on the TrackInfo.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Fills the track info fields for one item and opens dialog 2 once the info arrives.
 */
final class Audio360438_TrackInfoCallback
        implements TrackInfoListener
{

    final Audio360438 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(Audio360438.DIALOG_FETCHING_TRACK_INFO);
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // Null track info leaves artist, album and year as empty strings rather than null, so the
        // dialog shows blank fields.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Opens the dialog scrolled to its top.
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built in track info mode.
        audio.showingTrackInfo = true;
        // Removing first makes showDialog rebuild the dialog through onCreateDialog from these
        // fields.
        audio.removeDialog(Audio360438.DIALOG_TRACK_INFO);
        audio.showDialog(Audio360438.DIALOG_TRACK_INFO);
    }

    Audio360438_TrackInfoCallback(Audio360438 audio360438, AudioItem audioitem)
    {
        super();
        audio = audio360438;
        item = audioitem;
    }
}
