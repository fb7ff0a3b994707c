/*
 * Ends a track-info lookup for one item by filling the activity's trackInfo fields and opening
 * dialog 2. Title and description always come from the item, and only artist, album and year
 * depend on the TrackInfo. Clearing pendingItem and currentTask marks the lookup finished before
 * the dialog appears.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Callback to show song properties.
 */
final class Audio360412_TrackInfoCallback implements TrackInfoListener {
    final Audio360412 audio;
    final AudioItem item;

    Audio360412_TrackInfoCallback(Audio360412 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the progress dialog dismissed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo clears artist, album and year, so values from an earlier item never
        // carry over into this dialog.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blank on this path, which carries no stream metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Opens the dialog scrolled to the top.
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the flag.
        audio.showingTrackInfo = true;
        audio.currentTask = null;
        audio.showDialog(2);
    }
}
