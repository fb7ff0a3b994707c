/*
 * When track info arrives, clears the activity's pending lookup, copies the title, artist, album,
 * year and description into its fields, and shows the track info dialog.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359401_TrackInfoCallback implements TrackInfoListener {
    final Audio359401 audio;
    final AudioItem item;

    Audio359401_TrackInfoCallback(Audio359401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio359401.DIALOG_GET_TRACK_INFO);
        // Clearing both references marks the lookup as finished.
        audio.infoTask = null; audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result still opens the dialog, with empty artist, album and year.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The old dialog is removed before showing so that it is rebuilt with the new fields
        // instead of being reused.
        audio.removeDialog(Audio359401.DIALOG_TRACK_INFO);
        audio.showDialog(Audio359401.DIALOG_TRACK_INFO);
    }
}
