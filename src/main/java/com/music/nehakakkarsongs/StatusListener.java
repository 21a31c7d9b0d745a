/*
 * Gets the item's URL string and the CacheStatus it was just given.
 */
package com.music.nehakakkarsongs;

/**
 * Told by an AudioCacheMap when an item's status is set.
 */
public interface StatusListener {
    void onStatusChanged(
            String urlString,
            CacheItem.CacheStatus status
    );
}
