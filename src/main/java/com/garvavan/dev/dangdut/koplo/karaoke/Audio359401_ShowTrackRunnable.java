package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359401_ShowTrackRunnable implements Runnable {
    final Audio359401 audio;
    final AudioItem item;

    Audio359401_ShowTrackRunnable(Audio359401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. It blanks the artist, album, year
     * and shoutcast fields so no values from an earlier item remain.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio359401.DIALOG_GET_TRACK_INFO);
        audio.infoTask = null; audio.gettingTrackInfo = null;
        audio.removeDialog(Audio359401.DIALOG_TRACK_INFO);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio359401.DIALOG_TRACK_INFO);
    }
}
