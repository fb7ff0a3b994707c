/*
 * Copies four tags out of a prepared MediaMetadataRetriever when constructed, so the retriever can
 * be released right afterwards; a missing tag becomes an empty string, never null.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file; a missing tag is empty.
 */
public class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever)
    {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        final String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag the file lacks, which becomes "" here.
        return value != null ? value : "";
    }
}
