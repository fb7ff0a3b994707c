/*
 * A plain mutable record keyed by the track's remote uri, holding its protection flag, state,
 * cached file and episode progress. The copy constructor detaches a snapshot, and empty() stands
 * in for a track with no entry.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * One entry of the download cache: a remote track, its cached file and what is being done with
 * it.
 */
public class CacheItem
{
    public enum CacheState
    {
        /**
         * Download and playback states share one field, which starts at NONE.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /** The remote uri of the track: the key of the entry. */
    public final String path;
    /** Whether the cached copy is kept; an entry is cached while this is set. */
    public boolean isProtected;
    public CacheState state = CacheState.NONE;
    /** The cached file. */
    String cachePath = "";
    /** Where playback of a podcast episode stands, in milliseconds. */
    int progress;

    CacheItem(String path)
    {
        this.path = path;
    }

    /**
     * A snapshot of another entry, which later changes of that entry leave as it is.
     */
    CacheItem(CacheItem item)
    {
        this(item.path);
        isProtected = item.isProtected;
        state = item.state;
        cachePath = item.cachePath;
        progress = item.progress;
    }

    /**
     * The entry of an untracked track.
     */
    public static CacheItem empty()
    {
        // The empty path never equals a real uri key.
        return new CacheItem("");
    }
}
