package com.ixlerel.dev500880.app740109;

/**
 * Hears each status change of a cache map, on the thread that made it.
 */
public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.Status status);
}
