/*
 * A callback keyed by the cache entry's URL that receives the entry's new CacheItem.Status.
 */
package com.lannetra.AWholeNewWorld;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener
{
    void onStatusChanged(String url, CacheItem.Status status);
}
