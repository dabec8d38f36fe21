/*
 * Declares the operations on a cache of downloaded files keyed by source url. It tracks each url's
 * status, progress, path and downloaded flag, reports status changes to one listener, and chooses
 * where new files go.
 */
package com.sylarel.lasersounds;

/**
 * A cache of downloaded files, keyed by the url each came from.
 */
public interface AudioCache {
    void setListener(CacheListener listener);

    /**
     * A url can be held before its file exists, so hasFile is the narrower test.
     */
    boolean containsItem(String fileUrl);

    /** True when the url's file has been downloaded into the cache. */
    boolean hasFile(String fileUrl);

    CacheItem.CacheStatus getStatus(String fileUrl);

    String getFilePath(String fileUrl);

    CacheItem getItem(String fileUrl);

    String getDisplayName(String fileUrl);

    void setProgress(String fileUrl, int progress);

    void setProgressAndStatus(String fileUrl, int progress, CacheItem.CacheStatus status);

    void setStatus(String fileUrl, CacheItem.CacheStatus status);

    void setPath(String fileUrl, String filePath);

    void setDownloaded(String fileUrl, boolean isDownloaded);

    /** A path inside the cache directory for the url's file. */
    String generatePath(String fromUri);

    String getCacheDirectory();
}
