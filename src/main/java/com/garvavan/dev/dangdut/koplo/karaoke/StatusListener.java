/*
 * Callback that receives a cache entry's key and its new CacheItem state.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Hears of each change of an entry of an {@link AudioCacheMap}.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
