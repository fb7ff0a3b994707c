package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359401$18 implements Runnable {
    final Audio359401 audio;
    final AudioItem item;

    Audio359401$18(Audio359401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. It blanks the artist, album, year
     * and shoutcast fields so no values from an earlier item remain.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio359401.access$5300(audio);
        Audio359401.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio359401.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
