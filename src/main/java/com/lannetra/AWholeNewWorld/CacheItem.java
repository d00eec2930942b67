/*
 * Holds one track's cache record, a plain mutable bundle of status, download flag, file name and
 * saved position that callers read and change directly.
 */
package com.lannetra.AWholeNewWorld;

/**
 * One entry of an AudioCacheMap: the state of a track's cached file, kept under the track's key.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    // set by a finished download, cleared when the file is deleted
    public boolean downloaded;
    // the file's name inside the cache directory
    public String cachedName = "";
    // the stored playback position, in milliseconds
    public int count;

    /**
     * Gives a fresh NONE record on each call, so a caller may change it without affecting anyone
     * else.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
