/*
 * Shows Audio359380's track info dialog for an item when no tags or status are available. It ends
 * the pending lookup, fills the info fields from the item's title and description only, and opens
 * the dialog scrolled to the top.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

final class Audio359380_ShowTrackRunnable
implements Runnable {
    final AudioItem item;
    final Audio359380 audio;

    Audio359380_ShowTrackRunnable(Audio359380 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without metadata: the title and description come from the item, and every other
        // field is cleared before dialog 2 opens.
        this.audio.removeDialog(Audio359380.DIALOG_GETTING_TRACK_INFO);
        this.audio.metadataTask = null; this.audio.pendingTrackItem = null;
        // Discarding the managed dialog before showDialog makes the activity build it again
        // through onCreateDialog, instead of reshowing one made for an earlier track.
        this.audio.removeDialog(Audio359380.DIALOG_TRACK_INFO);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.infoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio359380.DIALOG_TRACK_INFO);
    }
}
