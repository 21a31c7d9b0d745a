/*
 * Declares the operations a client can call on the audio cache, all keyed by URL string: setting a
 * URL's progress, status and pin flag, looking up its queued or cached state, file path and name,
 * and asking for it to be downloaded or deleted.
 */
package com.music.nehakakkarsongs;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on AudioCacheService. They act on the current cache map.
 */
public interface AudioCacheControl {
    void setProgress(String uri, int progress);

    void setProgressWithStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    String getDirectory();

    boolean isQueued(String urlString);

    boolean isCached(String url);

    String getFilePath(String urlString);

    String getFileName(String urlString);

    boolean download(String urlString);

    boolean startDownload(String urlString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String urlString);

    CacheItem getItem(String url);

    void setPinned(String urlString, boolean isPinned);
}
