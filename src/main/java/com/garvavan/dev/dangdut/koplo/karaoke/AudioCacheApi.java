package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.PendingIntent;

/**
 * What a screen asks of the download cache; {@link AudioCacheService} answers it.
 */
public interface AudioCacheApi
{
    /**
     * Downloads a remote track into the cache; true once the download is under way or the track
     * is already cached.
     */
    boolean download(String path);

    /**
     * Downloads a remote track, past a cached copy when overwrite is set, and sends autoPlayIntent
     * when the file has landed and autoPlay is set.
     */
    boolean download(String path, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
}
