package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Hears the tags of a track read by AssetInfoTask or UrlInfoTask.
 */
public interface TrackInfoListener
{
    /**
     * @param trackInfo the track's tags; null when its file can't be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
