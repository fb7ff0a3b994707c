/*
 * Tag reader for a remote track; its only step is to point the retriever at the URL.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class UrlInfoTask extends TagTask<String>
{
    public UrlInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url)
    {
        // The empty map adds no request headers to the retriever's request.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
