/*
 * Keeps per-URL download state for one cache file. An entry is created on the first write for its
 * URL, and evict walks from the oldest end after each growth. Readers always get copies from
 * getItem, so no caller holds a live entry. Status changes are forwarded to statusListener, and
 * the outcome of each file deletion done by eviction goes to deleteListener. mergeFrom, write and
 * read move items between maps and a JSON byte stream.
 */
package com.music.nehakakkarsongs;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The items of one cache file, kept by URL, least recently used first. When an item takes the map
 * over maxSize, the least recently used unpinned items leave it and their files are deleted.
 *
 * The saver, loader and updater services use maps from their worker threads, so the methods are
 * synchronized. write and read hold the file format: a JSON array of the items.
 */
public class AudioCacheMap {
    /**
     * Called once for each file that eviction tried to delete, with the result of File.delete. It
     * is never called for an item with an empty path or for a file that no longer exists.
     */
    public interface DeleteListener {
        void onDeleteResult(
                String urlString,
                String path,
                boolean success
        );
    }

    /**
     * A map with a limit of zero. Any unpinned item that enters it is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set from another thread without the lock is seen by the thread
     * running the synchronized methods.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int maxSize;
    /**
     * The third argument, true, makes iteration follow access order: get and put move an entry to
     * the end. Iteration therefore starts at the least recently used item, which evict relies on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for the URL, created when needed.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        // A missing URL gets a new READY item with an empty path. Adding it can push the map over
        // maxSize, so eviction runs right after the put.
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Unpinned items are removed from the oldest end until the size is back at maxSize or the
        // items run out. Pinned items are skipped and stay, so the map can remain above maxSize.
        // Example: with maxSize 2 and items A (pinned), B, C in that order, only B is removed,
        // leaving A and C.
        while ((items.size() > maxSize) && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (!item.pinned) {
                // Removing through the iterator lets the walk continue without a
                // ConcurrentModificationException.
                iterator.remove();
                File file = new File(item.filePath);
                // Items that never got a path, or whose file is already gone, leave the map
                // without a listener call.
                if ((item.filePath.length() > 0) && file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(item.url, item.filePath, success);
                    }
                }
            }
        }
    }

    /**
     * Copies field by field, so a caller outside the lock gets a snapshot that later updates do
     * not change and that cannot change the map.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem(item.url);
        copy.filePath = item.filePath;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.pinned = item.pinned;
        return copy;
    }

    public synchronized void setStatus(String url, CacheItem.CacheStatus status) {
        item(url).status = status;
        // The listener runs on the caller's thread while this map's lock is still held.
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgressWithStatus(String url, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before setStatus notifies the listener, so a listener reacting to the
        // status reads the new progress. The nested synchronized call re-enters the same lock.
        item(url).progress = progress;
        setStatus(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        // No status changes here, so statusListener is not told.
        item(url).progress = progress;
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setFilePath(String url, String filePath) {
        item(url).filePath = filePath;
    }

    public synchronized String getFilePath(String url) {
        // This goes through getItem, so an unknown URL yields an empty path and no item is
        // created.
        return getItem(url).filePath;
    }

    public synchronized String getFileName(String url) {
        return new File(getItem(url).filePath).getName();
    }

    /**
     * Returns a copy of the item, or CacheItem.empty() when the URL has none.
     */
    public synchronized CacheItem getItem(String url) {
        // items.get counts as an access, so even a lookup makes the URL the most recently used and
        // protects it from the next eviction.
        CacheItem item = items.get(url);
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    public synchronized boolean isQueued(String url) {
        CacheItem.CacheStatus status = getItem(url).status;
        // QUEUED and DOWNLOADING both count as in progress. An unknown URL reads as READY, so it
        // is not queued.
        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = getItem(url);
        // READY is also the default status, so the non-empty path is what keeps a newly created
        // item from counting as cached.
        return (item.filePath.length() > 0) &&
                ((item.status == CacheItem.CacheStatus.DOWNLOADED) || (item.status == CacheItem.CacheStatus.READY));
    }

    /**
     * The folder of the audio files, in the public music directory.
     */
    public String getDirectory() {
        // Built fresh on each call from the public music directory. Nothing here creates the
        // folder.
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "audio_cache"
        ).getAbsolutePath();
    }

    /**
     * A path in getDirectory() whose file name is made from the URL.
     */
    public String generateFilePath(String url) {
        // nameUUIDFromBytes gives a name-based (version 3) UUID, so one URL always maps to the
        // same file name. Repeated downloads of a URL therefore target a single file, and the name
        // carries no extension.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Other's items come in, replacing this map's item for the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others = new ArrayList<>();
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken. The two locks are never held together, and this map owns the copies it
        // stores.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                others.add(copyOf(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // put replaces an existing URL's item whole, progress and pin included, and moves
                // it to the newest end. Merged items therefore end up newest, in the other map's
                // order.
                items.put(item.url, item);
            }
            // Eviction runs once, after the whole merge. It can delete the files of this map's own
            // older unpinned items.
            evict();
        }
    }

    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        // The snapshot is built under the lock so it is consistent. The bytes are written after
        // the lock is released, so a slow stream does not hold up other threads. Iterating values
        // does not change the access order.
        synchronized (this) {
            try {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("filePath", item.filePath)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("pinned", item.pinned));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole stream is buffered in memory until read returns -1, and only then parsed.
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                // Entries go through item(), so they merge into existing ones. Later array entries
                // end up most recently used, which matches the order write produced. Eviction can
                // run as each new URL arrives. If parsing fails partway, the entries already read
                // stay in the map.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = item(object.getString("url"));
                    item.filePath = object.getString("filePath");
                    // valueOf throws IllegalArgumentException for an unknown status name, and a
                    // missing key throws JSONException. Both are rethrown as IOException below.
                    item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    item.pinned = object.getBoolean("pinned");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
