/*
 * Shows the tags a track lookup found in Audio359380's track info dialog. The progress dialog is
 * removed and the pending lookup forgotten. The title and description come from the item, artist,
 * album and year come from the tags, and the stream status is always blanked. The dialog is then
 * rebuilt, scrolled to the top.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380_TrackInfoCallback
implements TrackInfoListener {
    final AudioItem item;
    final Audio359380 audio;

    Audio359380_TrackInfoCallback(Audio359380 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and year
        // are blanked so no value from an earlier item remains.
        this.audio.removeDialog(Audio359380.DIALOG_GETTING_TRACK_INFO);
        this.audio.metadataTask = null; this.audio.pendingTrackItem = null;
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.infoScrollY = 0;
        // Marked ready only after the fields and views are updated, just before prepareTrackInfo
        // and showDialog.
        this.audio.showingTrackInfo = true;
        // Removing dialog 2 first makes showDialog create it anew through onCreateDialog, rather
        // than reshowing one built for an earlier track.
        this.audio.removeDialog(Audio359380.DIALOG_TRACK_INFO);
        this.audio.showDialog(Audio359380.DIALOG_TRACK_INFO);
    }
}
