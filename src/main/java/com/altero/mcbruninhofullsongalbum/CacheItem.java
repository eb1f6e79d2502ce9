/*
 * One mutable entry of an AudioCacheMap. A new item has an empty path, is not cached, has status
 * READY and value 0.
 */
package com.altero.mcbruninhofullsongalbum;

/**
 * One entry of an {@link AudioCacheMap}: the source URL (key), the local file, whether that file
 * holds the download, the status and a value (the duration).
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean isCached;
    public CacheStatus status = CacheStatus.READY;
    public int value;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        // Returns a new object on each call, so a caller that changes the result affects nothing
        // else.
        return new CacheItem("");
    }
}
