/*
 * Holds the mutable per-url record that AudioCacheMap stores, writes to its cache file and
 * parcels.
 */
package com.sylarel.lasersounds;

/**
 * What the cache knows of one url: its status, the path of its file, whether the file is
 * downloaded, and the progress (of the download, or the place reached in playing).
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A fresh item has status NONE, an empty path, downloaded false and progress 0.
     */
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public boolean downloaded;
    public int progress;

    /** An item for a url that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
