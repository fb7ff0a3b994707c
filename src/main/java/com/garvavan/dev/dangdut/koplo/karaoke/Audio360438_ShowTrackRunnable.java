/*
 * Ends a track-info lookup without details. The fetching dialog closes and trackInfoTask and
 * pendingTrackItem are cleared. DIALOG_TRACK_INFO is then rebuilt from the item's title and
 * description with the other fields blank.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Opens the track info dialog with only the title and description, leaving the other fields empty.
 */
final class Audio360438_ShowTrackRunnable
        implements Runnable
{

    final Audio360438 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Removes dialog 3 before showing dialog 2, the same order as the track info callback.
        audio.removeDialog(Audio360438.DIALOG_FETCHING_TRACK_INFO);
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        // Removing it first makes showDialog create it anew through onCreateDialog, so it shows
        // the fields set below rather than an earlier item's.
        audio.removeDialog(Audio360438.DIALOG_TRACK_INFO);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio360438.DIALOG_TRACK_INFO);
    }

    Audio360438_ShowTrackRunnable(Audio360438 audio360438, AudioItem audioitem)
    {
        super();
        audio = audio360438;
        item = audioitem;
    }
}
