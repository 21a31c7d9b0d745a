/*
 * A mutable per-URL record that AudioCacheMap changes in place and copies for readers. New items
 * start READY, with an empty path, zero progress and unpinned.
 */
package com.music.nehakakkarsongs;

/**
 * One URL's entry in an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String url;
    public String filePath = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean pinned;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * An item with no URL and no file.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
