/*
 * A Runnable that shows the track-info dialog for an audio item using only its title and
 * description. It dismisses the progress dialog, clears the pending-task references, blanks the
 * artist, album, year and shoutcast fields, and resets the scroll position before reopening the
 * dialog.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class ShowTrackRunnable
implements Runnable
{
    final Audio359376 audio;

    final AudioItem item;

    ShowTrackRunnable(Audio359376 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio359376.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null; audio.gettingTrackInfo = null;
        // Here the info dialog is removed before the fields are set, whereas TrackInfoCallback does it
        // after.
        audio.removeDialog(Audio359376.DIALOG_TRACK_INFO);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Because removeDialog discarded the cached instance, showDialog builds a fresh dialog
        // from the fields just set.
        audio.showDialog(Audio359376.DIALOG_TRACK_INFO);
    }
}
