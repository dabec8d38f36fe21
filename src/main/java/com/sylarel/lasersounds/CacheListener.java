/*
 * AudioCacheMap.setStatus calls it only on a real change, passing the url first.
 */
package com.sylarel.lasersounds;

/**
 * Told of each change of a cached file's status.
 */
public interface CacheListener {
    void onStatusChanged(String filePath, CacheItem.CacheStatus cacheStatus);
}
