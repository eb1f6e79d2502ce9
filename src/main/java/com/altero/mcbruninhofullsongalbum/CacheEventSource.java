/*
 * A source of per-item cache status changes, reported through StatusCallback.
 */
package com.altero.mcbruninhofullsongalbum;

/**
 * A source of per-item cache status changes.
 */
public interface CacheEventSource {
    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
