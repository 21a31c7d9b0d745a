/*
 * Runs an Android service that keeps one current audio cache map, queues downloads and deletes
 * against it, and reports each outcome as a local broadcast. The actual work goes to other
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents.
 * Their replies come back to four inner BroadcastReceivers registered in onCreate, which update
 * the map and mostly re-broadcast under this class's own action names. Maps are kept in a static
 * registry keyed by cache file name, and switchCache and loadCache choose which one is current.
 * The service stays in the foreground while foregroundCount is above zero: startDownload raises
 * it, the receivers lower it, and at zero any unsaved changes are saved and the notification is
 * removed.
 */
package com.music.nehakakkarsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that manages audio cache maps.
 *
 * An AudioCacheMap holds the file paths of downloaded audio files and the
 * state of each file (queued, downloading, downloaded, cancelled, error).
 * Cache maps are loaded and saved through AudioCacheLoader and
 * AudioCacheSaver, and downloads run through FileDownloader.
 *
 * When bound, calls to the service act on the currently loaded cache map.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheControl {
    //
    // Intent actions:
    //
    public static final String ACTION_START = "com.music.nehakakkarsongs.AudioCache.action.START";


    /**
     * Handled in onStartCommand: the save goes to EXTRA_FILENAME, or to currentFilename when that
     * extra is missing or empty. With the boolean ONLY_IF_CHANGED extra set, it saves only when
     * hasUnsavedChanges is true.
     */
    public static final String ACTION_SAVE_CACHE = "com.music.nehakakkarsongs.AudioCache.action.SAVE_CACHE";


    /**
     * Handled in onStartCommand with the same fallback to currentFilename, then passed to
     * loadCache, which drops an empty name and a name whose load is already in flight.
     */
    public static final String ACTION_LOAD_CACHE = "com.music.nehakakkarsongs.AudioCache.action.LOAD_CACHE";


    public static final String ACTION_SET_ITEM = "com.music.nehakakkarsongs.AudioCache.action.SET_ITEM";


    /**
     * onStartCommand reads EXTRA_FROM_URI plus the OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras
     * and hands them to startDownload; missing booleans default to false.
     */
    public static final String ACTION_DOWNLOAD = "com.music.nehakakkarsongs.AudioCache.action.DOWNLOAD";


    /**
     * onStartCommand passes EXTRA_FROM_URI to delete, which removes the downloaded file for that
     * URL in the current map.
     */
    public static final String ACTION_DELETE = "com.music.nehakakkarsongs.AudioCache.action.DELETE";

    //
    // Broadcast action codes:
    //
    public static final String BROADCAST_STATUS_CHANGE =
            "com.music.nehakakkarsongs.AudioCache.broadcast.STATUS_CHANGE";


    /**
     * Sent with EXTRA_FILENAME only when AudioCacheSaver reports SAVED for the same name as
     * savingFilename; replies for any other name are dropped.
     */
    public static final String BROADCAST_SAVED =
            "com.music.nehakakkarsongs.AudioCache.broadcast.SAVED";


    /**
     * Sent with EXTRA_FILENAME after a load of currentFilename has been switched in, or after a
     * merge-and-delete load has been folded into the current map.
     */
    public static final String BROADCAST_LOADED =
            "com.music.nehakakkarsongs.AudioCache.broadcast.LOADED";


    /**
     * Relays the downloader's DOWNLOADING broadcast, with EXTRA_FROM_URI and EXTRA_TO_PATH copied
     * from it, for a reply about the current cache file or a URL queued in the current map.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.music.nehakakkarsongs.AudioCache.broadcast.DOWNLOADING";


    /**
     * Sent by both the downloader receiver and the updater receiver, with the source URL under
     * EXTRA_FROM_URI and the written file under EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.music.nehakakkarsongs.AudioCache.broadcast.DOWNLOADED";

    /**
     * Sent by startDownload when overwrite is false, the URL is cached and its file still exists,
     * so no download is queued.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.music.nehakakkarsongs.AudioCache.broadcast.ALREADY_IN_CACHE";


    /**
     * Carries EXTRA_FILENAME of a cancelled save or load; a cancelled download is recorded only as
     * a CANCELLED status on its item.
     */
    public static final String BROADCAST_CANCELLED =
            "com.music.nehakakkarsongs.AudioCache.broadcast.CANCELLED";


    /**
     * Sent when a file delete succeeds, either through delete or through deleteListener, with the
     * URL and the deleted path.
     */
    public static final String BROADCAST_DELETED =
            "com.music.nehakakkarsongs.AudioCache.broadcast.DELETED";


    /**
     * Carries EXTRA_ERROR_MESSAGE and the URL under the FILE extra when they are known;
     * broadcastError sends it with an empty FILE extra and no message.
     */
    public static final String BROADCAST_ERROR =
            "com.music.nehakakkarsongs.AudioCache.broadcast.ERROR";

    //
    // Intent/Broadcast extra parameter names:
    //
    public static final String EXTRA_FILENAME =
            "com.music.nehakakkarsongs.extra.FILENAME";


    /**
     * Holds CacheItem.CacheStatus.name(), so a receiver can turn it back into the enum with
     * valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.music.nehakakkarsongs.extra.STATUS";


    public static final String EXTRA_ERROR_MESSAGE =
            "com.music.nehakakkarsongs.extra.ERROR_MESSAGE";


    /**
     * Used both as an extra on intents to FileDownloader and on the broadcasts this service sends,
     * so one key serves requests and replies alike.
     */
    public static final String EXTRA_FROM_URI =
            "com.music.nehakakkarsongs.extra.FROM_URI";


    public static final String EXTRA_TO_PATH =
            "com.music.nehakakkarsongs.extra.TO_PATH";



    /**
     * Key prefix in the "AudioCacheService" preferences: a cache file named "a.cache" is recorded
     * under the key "notfound_a.cache".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";


    /**
     * Process-wide registry of cache maps keyed by cache file name. Being static, it outlives any
     * one service instance; putCacheMap creates it lazily, so it stays null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passed to every AudioCacheMap this service creates: in the field initializer, in onCreate
     * and in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Name of the cache file the cache field belongs to; empty until switchCache sets it. It is
     * sent to FileDownloader with each download so that replies can be matched by comparing
     * against it.
     */
    String currentFilename = "";
    /**
     * Name of the save now in flight, or empty when there is none. startSaving refuses a second
     * save of the same name, and saver replies for other names are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load now in flight, or empty. loadCache skips a repeat request for it, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR replies act only when they name it.
     */
    private String loadingFilename;
    /**
     * A load to start once the current save finishes. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and it is cleared whenever that name gets loaded.
     */
    private String pendingLoadFilename = "";

    /**
     * Turns each delete result from a cache map into a DELETED broadcast on success, or an ERROR
     * broadcast whose message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {

                @Override
                public final void onDeleteResult(
                        String urlString,
                        String path,
                        boolean success
                ) {
                    if (success) {
                        broadcastDeleted(urlString, path);
                    } else {
                        broadcastErrorMessage(
                                urlString,
                                getString(
                                        R.string.unable_to_delete_file,
                                        path
                                )
                        );
                    }
                }

            };
    /**
     * Current cache map; every AudioCacheControl call acts on it. It is null only after onDestroy,
     * which is why each delegating method checks it first.
     */
    AudioCacheMap cache =
            new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );




    /**
     * Used both to create the channel on API 26 and later in onCreate and to build the
     * notification, so the two uses must stay the same.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";


    /**
     * Set in onCreate. Every broadcast goes through it, so broadcasts are delivered only inside
     * this app's process, and each broadcast helper needs onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so each
     * build carries the last values set on it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs whose download this service is tracking and holding a foreground count for. It is null
     * rather than empty, because each removal path sets it back to null when the set empties.
     */
    private Set<String> pendingUrls;

    /**
     * Number of foreground holds. startDownload adds one per call that gets past the pending
     * check, and each finished, cancelled or failed tracked download takes one off. At zero the
     * service saves and leaves the foreground, and the count is clamped so it never goes below
     * zero.
     */
    private int foregroundCount;
    /**
     * lastActivityTime, lastSaveTime and savingStartTime are wall-clock milliseconds. All start at
     * 0, so nothing counts as unsaved until the first status change or load.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Optional extra receiver of status changes; statusListener forwards to it after sending its
     * broadcast.
     */
    private StatusListener listener;

    /**
     * Attached to the current map as its status listener. Each change stamps lastActivityTime,
     * which makes hasUnsavedChanges true, then sends STATUS_CHANGE, and finally calls listener if
     * one is set.
     */
    private StatusListener statusListener =
            new StatusListener() {
                @Override
                public final void onStatusChanged(
                        String urlString,
                        CacheItem.CacheStatus status
                ) {
                    lastActivityTime = System.currentTimeMillis();
                    broadcastStatusChange(
                            urlString,
                            status
                    );
                    if (AudioCacheService.this.listener != null) {
                        AudioCacheService.this.listener.onStatusChanged(
                                urlString,
                                status
                        );
                    }
                }
            };

    /**
     * Every call takes one foreground hold. Calling startForeground again with the same
     * notification id replaces the shown notification instead of adding another.
     */
    private void startForegroundWith(
                 Notification notification
    ) {
        foregroundCount++;
        startForeground(
                R.id.audio_download_notification,
                notification
        );
    }

    /**
     * Saves cache under currentFilename only when something has changed since the last completed
     * save. startSaving then drops the call if currentFilename is empty or is already being saved.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(
                    currentFilename,
                    cache
            );
        }
    }
    /**
     * Creates the set on first use, because the removal paths reset it to null when it empties.
     */
    private void addPending(String urlString) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(urlString);
    }
    /**
     * The URL goes under the literal FILE extra, not EXTRA_FROM_URI, and the status goes as its
     * enum name.
     */
    final void broadcastStatusChange(
            String urlString,
            CacheItem.CacheStatus status
    ) {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_STATUS,
                status.name()
        );
        intent.putExtra(
                "com.music.nehakakkarsongs.extra.FILE",
                urlString
        );
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(
            String sourceURI,
            String targetPath
    ) {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_FROM_URI,
                sourceURI
        );
        intent.putExtra(
                AudioCacheService.EXTRA_TO_PATH,
                targetPath
        );

        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(
            String sourceURI,
            String targetPath
    ) {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_FROM_URI,
                sourceURI
        );
        intent.putExtra(
                AudioCacheService.EXTRA_TO_PATH,
                targetPath
        );
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * broadcastLoaded and broadcastCancelled use the same EXTRA_FILENAME layout as the SAVED
     * broadcast.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_FILENAME,
                filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_FILENAME,
                filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(
            String sourceURI,
            String targetPath
    ) {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_FROM_URI,
                sourceURI
        );
        intent.putExtra(
                AudioCacheService.EXTRA_TO_PATH,
                targetPath
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no message is known. The FILE extra is set to empty, so listeners cannot tell
     * which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.nehakakkarsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(
            String urlString,
            String errorMessage
    ) {
        Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_ERROR_MESSAGE,
                errorMessage
        );
        intent.putExtra(
                "com.music.nehakakkarsongs.extra.FILE",
                urlString

        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The builder is tied to NOTIFICATION_CHANNEL_ID, which onCreate creates on API 26 and later.
     * Ongoing and only-alert-once keep the notification in place and quiet while progress updates
     * rebuild it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            NOTIFICATION_CHANNEL_ID
                    )
                            .setContentTitle(
                                    getString(R.string.status_downloading)
                            )
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(
                                    android.R.drawable.stat_sys_download
                            )
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Null-safe: a null set or a null URL gives false, so callers need not check either one.
     */
    final boolean isPending(String urlString) {
        return (pendingUrls != null) &&
                (urlString != null) &&
                (pendingUrls.contains(urlString));
    }




    /**
     * Return whether there are changes that need saving.
     *
     * @return true if there are unsaved changes, false otherwise
     */
    private boolean hasUnsavedChanges() {
        // Example: a save starts at 100 ms and a status change lands at 150 ms. When SAVED
        // arrives, lastSaveTime becomes 100, and 150 > 100 keeps this true until the next save.
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Saves unconditionally, skipping only the cases startSaving rejects; it also registers cache
     * under filename.
     */
    final void saveCache(String filename) {
        startSaving(
                filename,
                cache
        );
    }

    /**
     * Hands the file name to the AudioCacheLoader service and records it as loadingFilename; the
     * result comes back through AudioCacheLoaderReceiver. Null, empty and already-loading names
     * are ignored.
     */
    final void loadCache(String newFilename) {
        if ((newFilename != null) &&
                (newFilename.length() > 0)) {
            if (!newFilename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(
                        this,
                        AudioCacheLoader.class
                );
                loadIntent.putExtra(
                        AudioCacheService.EXTRA_FILENAME,
                        newFilename
                );
                loadingFilename = newFilename;
                startService(loadIntent);
                // A load requested directly satisfies any deferred request for the same name, so
                // the saver receiver will not start it a second time.
                if (newFilename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. With the MERGE_AND_DELETE extra, a loaded file other than
     * the current one is folded into the current map and then removed. Otherwise only a load of
     * currentFilename is switched in. Cancel and failure replies act only on the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedPath =
                        intent.getStringExtra(
                                EXTRA_FILENAME
                        );
                if ((loadedPath != null) &&
                        (loadedPath.length() > 0)) {
                    if (intent.getBooleanExtra(
                            "com.music.nehakakkarsongs.extra.MERGE_AND_DELETE",
                            false
                    )) {
                        boolean deleted = false;
                        // A merge-and-delete of the current file itself, or of a name with no
                        // registered map, does nothing and sends no LOADED broadcast.
                        if (!loadedPath.equals(currentFilename)) {
                            AudioCacheMap loadedMap =
                                    getCacheMap(loadedPath);
                            if (loadedMap != null) {
                                loadedMap.deleteListener =
                                        deleteListener;
                                loadedMap.statusListener =
                                        statusListener;
                                // The loaded map takes in the current entries, then replaces cache
                                // and is registered under currentFilename, so the current file
                                // name now maps to the merged result.
                                if ((loadedMap != cache) &&
                                        (cache != null)) {
                                    loadedMap.mergeFrom(
                                            cache
                                    );
                                }
                                cache = loadedMap;
                                putCacheMap(
                                        currentFilename,
                                        cache
                                );
                                // getFileStreamPath resolves the name inside this app's private
                                // files directory. The source file is deleted there only if it
                                // exists, and the delete result is not used.
                                File cacheFile =
                                        getFileStreamPath(loadedPath);
                                String cacheFilePath =
                                        cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(
                                                    new FileDeleteTask.DeleteResultListener() {
                                                        @Override
                                                        public final void onDeleteResult(
                                                                boolean result
                                                        ) {
                                                        }
                                                    }
                                            );
                                    deleteTask.execute(
                                            cacheFilePath
                                    );
                                }
                                // Recording the name as not found and dropping its registry entry
                                // stops the merged-away file from being looked up again by that
                                // name.
                                markNotFound(
                                        AudioCacheService.this,
                                        loadedPath
                                );
                                putCacheMap(
                                        loadedPath,
                                        null
                                );
                                deleted = true;
                            }
                        }
                        // The merge counts as a change, so hasUnsavedChanges becomes true and the
                        // next save writes the merged map under currentFilename.
                        if (deleted) {
                            lastActivityTime =
                                    System.currentTimeMillis();
                            broadcastLoaded(loadedPath);
                        }
                    } else {
                        // A load result for a name other than currentFilename is not switched in.
                        // switchCache with merge true folds the old map's entries into the
                        // registered one when the two are different objects.
                        if (loadedPath.equals(currentFilename)) {
                            switchCache(loadedPath, true);
                            if (loadedPath.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastActivityTime =
                                    System.currentTimeMillis();
                            broadcastLoaded(loadedPath);
                            // Clearing it lets loadCache request the same file again later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedPath =
                        intent.getStringExtra(
                                EXTRA_FILENAME
                        );
                // Only the load in flight is reported as cancelled; a cancel for any other name is
                // dropped.
                if ((loadedPath != null) &&
                        (loadedPath.equals(loadingFilename))) {
                    broadcastCancelled(loadedPath);
                    loadingFilename = "";
                }
            } else if ("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingPath =
                        intent.getStringExtra(
                                EXTRA_FILENAME
                        );
                // With MERGE_AND_DELETE, a missing file is just recorded as not found, with no
                // broadcast. Otherwise an ERROR broadcast is sent only when it is the load in
                // flight.
                if (intent.getBooleanExtra(
                        "com.music.nehakakkarsongs.extra.MERGE_AND_DELETE",
                        false
                )) {
                    AudioCacheService.markNotFound(
                            AudioCacheService.this,
                            missingPath
                    );
                } else {
                    if (missingPath != null) {
                        if (missingPath.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedPath =
                        intent.getStringExtra(
                                EXTRA_FILENAME
                        );
                // Errors during a merge-and-delete load are silent; a normal load that fails sends
                // a generic ERROR and frees loadingFilename.
                if (!intent.getBooleanExtra(
                        "com.music.nehakakkarsongs.extra.MERGE_AND_DELETE",
                        false
                )) {
                    if (loadedPath != null) {
                        if (loadedPath.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }
    /**
     * The AudioCacheControl methods from here to setPinned forward to cache. With no cache, which
     * is the case after onDestroy, setters do nothing and getters return false, an empty string or
     * an empty item.
     */
    public final void setProgress(
            String uri,
            int progress
    ) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setProgressWithStatus(
            String uri,
            int progress,
            CacheItem.CacheStatus status
    ) {
        if (cache != null) {
            cache.setProgressWithStatus(
                    uri,
                    progress,
                    status
            );
        }
    }

    public final void setStatus(
            String uri,
            CacheItem.CacheStatus status
    ) {
        if (cache != null) {
            cache.setStatus(
                    uri,
                    status
            );
        }
    }

    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    public final boolean isQueued(String urlString) {
        if (cache != null) {
            return cache.isQueued(urlString);
        } else {
            return false;
        }
    }

    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        } else {
            return false;
        }
    }

    public final String getFilePath(String urlString) {
        if (cache != null) {
            return cache.getFilePath(urlString);
        } else {
            return "";
        }
    }

    public final String getFileName(String urlString) {
        if (cache != null) {
            return cache.getFileName(urlString);
        } else {
            return "";
        }
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String urlString) {
        return startDownload(
                urlString,
                false,
                false,
                null
        );
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * queued with FileDownloader. It returns false for a null cache, an empty URL or no network.
     * The file itself arrives later through FileDownloaderReceiver.
     */
    public final boolean startDownload(
            String urlString,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        boolean started = false;

        // A second request for a pending URL returns at once, so it neither takes another
        // foreground hold nor queues another download.
        if (isPending(urlString)) {
            started = true;
        } else {
            // Runs before every check below, and each call adds one to foregroundCount. The
            // downloader and updater receivers release the counts of queued downloads; the others
            // are released at the end of this branch.
            startForegroundWith(
                    getNotificationBuilder()
                            .setContentText("")
                            .build()
            );
            if ((cache != null) &&
                    (urlString != null) &&
                    (urlString.length() > 0)) {
                // A cached entry whose file has gone from disk falls through and is downloaded
                // again; overwrite forces a new download even when the file exists.
                if ((!overwrite) &&
                        (cache.isCached(urlString))) {
                    String filePath = cache.getFilePath(urlString);
                    if (new File(filePath).exists()) {
                        cache.setStatus(
                                urlString,
                                CacheItem.CacheStatus.READY
                        );
                        broadcastAlreadyInCache(
                                urlString,
                                filePath
                        );
                        started = true;
                    }
                }
                if (!started) {
                    // Without a network nothing is queued and started stays false; the hold taken
                    // above is released at the end of this method.
                    if (NetworkUtils.isNetworkAvailable()) {
                        cache.setStatus(
                                urlString,
                                CacheItem.CacheStatus.QUEUED
                        );
                        // The cache directory is created first. A fresh path is then generated and
                        // stored before the intent reads it back through getFilePath.
                        new File(cache.getDirectory()).mkdirs();
                        String filePath = cache.generateFilePath(urlString);
                        cache.setFilePath(urlString, filePath);
                        Intent downloadIntent = new Intent(
                                this,
                                FileDownloader.class
                        );
                        downloadIntent.putExtra(
                                EXTRA_FROM_URI,
                                urlString
                        );
                        downloadIntent.putExtra(
                                EXTRA_TO_PATH,
                                cache.getFilePath(urlString)
                        );
                        downloadIntent.putExtra(
                                "com.music.nehakakkarsongs.extra.ACCEPT_HEADER",
                                "audio/*"
                        );
                        downloadIntent.putExtra(
                                "com.music.nehakakkarsongs.extra.AUTOPLAY",
                                autoplay
                        );
                        // currentFilename is sent along so the downloader's replies can be matched
                        // against the current cache and, for another file, forwarded to
                        // AudioCacheUpdater.
                        downloadIntent.putExtra(
                                "com.music.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME",
                                currentFilename
                        );
                        downloadIntent.putExtra(
                                "com.music.nehakakkarsongs.extra.TIMESTAMP",
                                System.currentTimeMillis()
                        );
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra(
                                    "com.music.nehakakkarsongs.extra.AUTOPLAY_INTENT",
                                    autoplayIntent
                            );
                        }
                        // The downloader always gets OVERWRITE false, whatever this method was
                        // given; the overwrite parameter only decides above whether the cached
                        // copy is skipped.
                        downloadIntent.putExtra(
                                "com.music.nehakakkarsongs.extra.OVERWRITE",
                                false
                        );
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra(
                                "com.music.nehakakkarsongs.extra.UNACCEPTABLE_MIME_TYPES",
                                mimeTypes
                        );
                        startService(downloadIntent);
                        // Marking the URL pending keeps its foreground hold past the check below;
                        // the hold is released when a receiver sees the download end.
                        addPending(urlString);
                        started = true;
                    }
                }
            }
            // Example: with one download running, foregroundCount is 1. A cached hit raises it to
            // 2 and drops it back to 1 here, leaving the notification up. With nothing running, it
            // falls to 0, so unsaved changes are saved and stopForeground(true) removes the
            // notification.
            if (!isPending(urlString)) {
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }

        return started;
    }

   
    /**
     * Returns true whenever the URL is cached in the current map and the network is available,
     * even if its path is empty or its file is gone. The actual delete result arrives later
     * through the listener below.
     */
    public final boolean delete(String urlString) {
        boolean success = false;
        if ((cache != null) &&
                (urlString != null) &&
                (urlString.length() > 0)) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (cache.isCached(urlString)) {
                    String filePath = cache.getFilePath(urlString);
                    if (filePath != null) {
                        if (filePath.length() > 0) {
                            // For an existing file, the item is unpinned, set READY and DELETED is
                            // broadcast only after the delete task reports success; a failure
                            // sends an ERROR naming the path.
                            if (new File(filePath).exists()) {
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(
                                                new FileDeleteTask.DeleteResultListener() {
                                                    @Override
                                                    public final void onDeleteResult(
                                                            boolean result
                                                    ) {
                                                        if (result) {
                                                            cache.setPinned(
                                                                    urlString,
                                                                    false
                                                            );
                                                            cache.setStatus(
                                                                    urlString,
                                                                    CacheItem.CacheStatus.READY
                                                            );
                                                            broadcastDeleted(
                                                                    urlString,
                                                                    filePath
                                                            );
                                                        } else {
                                                            broadcastErrorMessage(
                                                                    urlString,
                                                                    getString(
                                                                            R.string.unable_to_delete_file,
                                                                            filePath
                                                                    )
                                                            );
                                                        }
                                                    }
                                                }
                                        );
                                deleteTask.execute(filePath);
                            } else {
                                // A missing file needs no delete, so the item is reset at once and
                                // no broadcast is sent.
                                cache.setPinned(
                                        urlString,
                                        false
                                );
                                cache.setStatus(
                                        urlString,
                                        CacheItem.CacheStatus.READY
                                );
                            }
                        }
                    }
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Never null: without a cache it returns CacheItem.empty().
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final void setPinned(
            String urlString,
            boolean isPinned
    ) {
        if (cache != null) {
            cache.setPinned(
                    urlString,
                    isPinned
            );
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. This channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Replaces a null cache or the shared EMPTY map with a fresh one. It then attaches
        // statusListener, which the field initializer cannot do, because statusListener is
        // declared after cache and is still null when cache is built.
        if ((cache == null) ||
                (cache == AudioCacheMap.EMPTY)) {
            cache =
                    new AudioCacheMap(
                            getDefaultCacheSize(),
                            deleteListener
                    );
        }
        cache.statusListener = statusListener;
        // Each receiver is registered once, and only if its field is null. onDestroy unregisters
        // them and sets the fields to null, so a new onCreate registers them again.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.nehakakkarsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.nehakakkarsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.nehakakkarsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver =
                    new FileDownloaderReceiver();
            broadcastManager.registerReceiver(
                    downloaderReceiver,
                    filter
            );
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.nehakakkarsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.nehakakkarsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.nehakakkarsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver =
                    new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(
                    saverReceiver,
                    filter
            );
            // savingFilename and loadingFilename start empty, meaning no save or load is in
            // flight.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.nehakakkarsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver =
                    new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(
                    loaderReceiver,
                    filter
            );
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver =
                    new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(
                    updaterReceiver,
                    filter
            );
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no reply is handled while the state below is torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are saved under currentFilename before cache is dropped. The saver's
        // reply can no longer be received, so lastSaveTime is not updated for this save.
        saveCurrentIfChanged();
        // A map in the static registry outlives this instance; clearing its listeners stops it
        // from calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // Each action is matched against the ACTION constants; an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) ||
                    (filename.length() == 0)) &&
                    (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // hasUnsavedChanges is true.
            if ((!intent.getBooleanExtra(
                    "com.music.nehakakkarsongs.extra.ONLY_IF_CHANGED",
                    false
            )) ||
                    (hasUnsavedChanges())) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) ||
                    (filename.length() == 0)) &&
                    (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            startDownload(
                    intent.getStringExtra(
                            EXTRA_FROM_URI
                    ),
                    intent.getBooleanExtra(
                            "com.music.nehakakkarsongs.extra.OVERWRITE",
                            false
                    ),
                    intent.getBooleanExtra(
                            "com.music.nehakakkarsongs.extra.AUTOPLAY",
                            false
                    ),
                    intent.getParcelableExtra(
                            "com.music.nehakakkarsongs.extra.AUTOPLAY_INTENT"
                    )
            );
        }
        else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY tells the system not to recreate this service after its process is
        // killed unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Handles FileDownloader replies. A reply counts when it names currentFilename or when its URL
     * is queued in the current map. DOWNLOADED replies for other cache files are also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isCurrent compares the cache file name sent with the download against
            // currentFilename, so switching the cache mid-download makes later replies
            // non-current.
            String filename =
                    intent.getStringExtra("com.music.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = ((filename != null) &&
                    (filename.equals(currentFilename)));
            if ("com.music.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((sourceURI != null) &&
                        (sourceURI.length() > 0)) {
                    if ((isCurrent) ||
                            (cache.isQueued(sourceURI))) {
                        String targetPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                            cache.setStatus(
                                    sourceURI,
                                    CacheItem.CacheStatus.DOWNLOADING
                            );
                            // Marks the URL pending, so the end-of-download branches treat it as
                            // tracked.
                            addPending(sourceURI);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(
                                EXTRA_FROM_URI,
                                sourceURI
                        );
                        downloadingIntent.putExtra(
                                EXTRA_TO_PATH,
                                targetPath
                        );
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.music.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((sourceURI != null) &&
                        (sourceURI.length() > 0)) {
                    if ((isCurrent) ||
                            (cache.isQueued(sourceURI))) {
                        String targetPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                            cache.setPinned(
                                    sourceURI,
                                    true
                            );
                            cache.setStatus(
                                    sourceURI,
                                    CacheItem.CacheStatus.DOWNLOADED
                            );
                        // The hold is released unless the reply is for another cache file and the
                        // URL is not pending. isPending must be read before the URL is removed
                        // from the set below.
                        boolean decrement = true;
                        // With AUTOPLAY, the PendingIntent supplied with the download request is
                        // fired now. If that PendingIntent has been cancelled, the exception is
                        // swallowed and playback does not start.
                        if (intent.getBooleanExtra("com.music.nehakakkarsongs.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra("com.music.nehakakkarsongs.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // Ignored
                                }
                            }
                        }
                        if ((!isCurrent) &&
                                (!isPending(sourceURI))) {
                            decrement = false;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(sourceURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(
                                sourceURI,
                                targetPath
                        );
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the URL was queued in the current map. For another cache
                    // file with a non-empty name, URL and path, AudioCacheUpdater is started to
                    // record the download in that file.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH
                        );
                        if ((filename != null) &&
                                (!filename.isEmpty()) &&
                                (sourceURI != null) &&
                                (!sourceURI.isEmpty()) &&
                                (toPath != null) &&
                                (!toPath.isEmpty())) {
                            Intent updateIntent =
                                    new Intent(
                                            "com.music.nehakakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                            // All of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied, and then the file name, KEY and PATH
                            // are set; the updater's SAVED reply reads these back.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(
                                    "com.music.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME",
                                    filename
                            );
                            updateIntent.putExtra(
                                    "com.music.nehakakkarsongs.extra.KEY",
                                    sourceURI
                            );
                            updateIntent.putExtra(
                                    "com.music.nehakakkarsongs.extra.PATH",
                                    toPath
                            );
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later, and startService before that.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                    updateIntent
                            );
                        }
                    }
                }
            } else if ("com.music.nehakakkarsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) &&
                        (fromUri.length() > 0)) {
                    if ((isCurrent) ||
                            (cache.isQueued(fromUri))) {
                        // Progress and total default to 0 when missing; both are cast to int for
                        // the notification.
                        long progress = intent.getLongExtra(
                                "com.music.nehakakkarsongs.extra.PROGRESS_BYTES",
                                0L
                        );
                        long total = intent.getLongExtra(
                                "com.music.nehakakkarsongs.extra.TOTAL_BYTES",
                                0L
                        );
                        String filePath = intent.getStringExtra(
                                EXTRA_TO_PATH
                        );
                        // Show only the last path segment
                        String displayName = "";
                        // Example: "/files/audio/song.mp3" shows "song.mp3"; "C:\a\b.mp3" has no
                        // '/', so the backslash gives "b.mp3"; "song.mp3" has neither and is shown
                        // whole.
                        if (filePath != null) {
                            displayName = filePath;
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) {
                                index = filePath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                displayName = filePath.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress(
                                        (int) total,
                                        (int) progress,
                                        false
                                )
                                .build();
                        // Posting with the same id that startForeground used updates the
                        // foreground notification in place.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                        );
                    }
                }
            } else if ("com.music.nehakakkarsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((sourceURI != null) &&
                        (sourceURI.length() > 0)) {
                    if ((isCurrent) ||
                            (cache.isQueued(sourceURI))) {
                            cache.setStatus(
                                    sourceURI,
                                    CacheItem.CacheStatus.CANCELLED
                            );
                        // Releases a hold only for a current-file download or a pending URL, read
                        // before the removal below, the same way the DOWNLOADED branch does.
                        boolean decrement = false;
                        if ((isCurrent) ||
                                (isPending(sourceURI))) {
                            decrement = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(sourceURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.music.nehakakkarsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((sourceURI != null) &&
                        (sourceURI.length() > 0)) {
                    if ((isCurrent) ||
                            (cache.isQueued(sourceURI))) {
                            cache.setStatus(
                                    sourceURI,
                                    CacheItem.CacheStatus.ERROR
                            );
                        // A non-empty message from the downloader is passed on; otherwise the
                        // generic error is sent with an empty FILE extra.
                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) &&
                                (errorMessage.length() > 0)) {
                            broadcastErrorMessage(
                                    sourceURI,
                                    errorMessage
                            );
                        } else {
                            broadcastError();
                        }
                        boolean decrement = false;
                        if ((isCurrent) ||
                                (isPending(sourceURI))) {
                            decrement = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(sourceURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    private FileDownloaderReceiver downloaderReceiver;

    
/**
 * Handles AudioCacheUpdater replies for downloads recorded into other cache files. SAVED fires any
 * autoplay intent and sends DOWNLOADED; every reply releases the hold for a URL that is still
 * pending.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
@Override
    public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String urlName =
                    intent.getStringExtra("com.music.nehakakkarsongs.extra.KEY");
            if ((urlName != null) &&
                    (urlName.length() > 0)) {
                String path =
                        intent.getStringExtra("com.music.nehakakkarsongs.extra.PATH");
                if (intent.getBooleanExtra("com.music.nehakakkarsongs.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent =
                            intent.getParcelableExtra("com.music.nehakakkarsongs.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException exc) {
                            // Ignored
                        }
                    }
                }
                boolean decrement = false;
                // The pending check comes before the removal, so only a tracked URL gives back its
                // hold.
                if (isPending(urlName)) {
                    decrement = true;
                    if (pendingUrls != null) {
                        pendingUrls.remove(urlName);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                }
                broadcastDownloaded(
                        urlName,
                        path
                );
                if (decrement) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        } else if ("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String urlName = intent.getStringExtra("com.music.nehakakkarsongs.extra.KEY");
            if ((urlName != null) &&
                    (urlName.length() > 0)) {
                // CANCELLED and ERROR from the updater send no broadcast; they only release a
                // pending URL's hold.
                if (isPending(urlName)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(urlName);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                        foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }  else if ("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String urlName = intent.getStringExtra("com.music.nehakakkarsongs.extra.KEY");
            if ((urlName != null) &&
                    (urlName.length() > 0)) {
                if (isPending(urlName)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(urlName);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                        foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}


private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;

/**
 * Handles AudioCacheSaver replies. Each reply acts only for the name in savingFilename, then
 * clears it and starts any deferred load.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.music.nehakakkarsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String savedPath =
                    intent.getStringExtra(EXTRA_FILENAME);
            if (
                    (savedPath != null) &&
                            (savedPath.equals(savingFilename))
                   ) {
                // lastSaveTime moves only when the reply matches the save in flight, and takes the
                // time that save started, so changes made while it ran stay unsaved.
                // hasUnsavedChanges compares it with lastActivityTime.
                lastSaveTime = savingStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(
                        EXTRA_FILENAME,
                        savedPath
                );
                broadcastManager.sendBroadcast(savedIntent);
                // Clearing savingFilename lets startSaving accept the same name again.
                savingFilename = "";
                // A load deferred behind this save starts only now, after the save has finished.
                if ((pendingLoadFilename != null) &&
                     (pendingLoadFilename.length() > 0)) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        } else if  ("com.music.nehakakkarsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String savedPath =
                    intent.getStringExtra(EXTRA_FILENAME);
            if (
                    (savedPath != null) &&
                            (savedPath.equals(savingFilename))
                   ) {
                // CANCELLED and ERROR leave lastSaveTime unchanged, so hasUnsavedChanges stays
                // true and a later save can write the changes.
                broadcastCancelled(savedPath);
                savingFilename = "";
                if ((pendingLoadFilename != null) &&
                     (pendingLoadFilename.length() > 0)) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        } else if  ("com.music.nehakakkarsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String savedPath =
                    intent.getStringExtra(EXTRA_FILENAME);
            if (
                    (savedPath != null) &&
                            (savedPath.equals(savingFilename))
                   ) {
                broadcastError();
                savingFilename = "";
                if ((pendingLoadFilename != null) &&
                     (pendingLoadFilename.length() > 0)) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }
}

    /**
     * Records in the "AudioCacheService" preferences that a cache file was missing or merged away;
     * isNotFound reads the flag back. Null and empty names are ignored.
     */
    private static void markNotFound(
                Context context,
                String filename
          ) {
        if ((filename != null) &&
                (filename.length() > 0)) {
            // apply writes asynchronously.
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(
                            NOTFOUND_PREFIX + filename,
                            true
                    );
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null. An empty name, or a name never recorded, gives false.
     */
    static boolean isNotFound(
                Context context,
                String filename
          ) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // A name with no stored flag reads as false.
                notFound =
                    prefs.getBoolean(
                        NOTFOUND_PREFIX + filename,
                        false
                    );
            }
        }
        return notFound;
    }

    
/**
 * Start saving an audio cache map to disk.
 *
 * @param filename name of the file to save to
 * @param map cache map to save
 */
private void startSaving(String filename, AudioCacheMap map) {
    // Rejects a null or empty name, a null map, and a name already being saved, so at most one
    // save per name is in flight.
    if (
            (filename != null) &&
                    (filename.length() > 0) &&
                    (map != null) &&
                    (!filename.equals(savingFilename))
       ) {
        Intent saveIntent =
                new Intent(
                        this,
                        AudioCacheSaver.class
                );
        // The map is registered under the name before the saver is started; the intent itself
        // carries only the name, not the map.
        putCacheMap(
                filename,
                map
        );
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        // This start time, not the finish time, becomes lastSaveTime when SAVED arrives.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(
                this,
                saveIntent
        );
    }
}

/**
 * Set the cache map for a specific file, or remove it when map is null.
 */
public static void putCacheMap(String filename, AudioCacheMap map) {
    // Null and empty names are ignored, which also keeps null keys away from ConcurrentHashMap,
    // which rejects them.
    if ((filename != null) && (filename.length() > 0)) {
        if (cacheMaps == null) {
        	cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }
}

/**
 * Return the cache map for the given filename.
 */
public static AudioCacheMap getCacheMap(String filename) {
    // Returns null for a null or empty name, before the first put, and for a name never registered
    // or since removed.
    AudioCacheMap result = null;
    if ((filename != null) && (filename.length() > 0)) {
        if (cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
    }
    return result;
}

    /**
     * Makes newFilename the current cache. A registered map is reused and wired to this service's
     * listeners; with merge set, the outgoing map's entries are merged into it. A name with no
     * registered map gets a fresh empty map, which is registered at once, and a load from disk is
     * requested.
     */
    final void switchCache(String newFilename, boolean merge) {
        AudioCacheMap map = getCacheMap(newFilename);
        if (map == null) {
            cache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
            cache.statusListener = statusListener;
            putCacheMap(newFilename, cache);
            // The empty map is registered before the load is requested. The LOADED reply is
            // handled only once currentFilename, set below, matches the loaded name.
            loadCache(newFilename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The merge is skipped when the registered map is already cache, so a map is never
            // merged into itself.
            if ((merge) &&
                    (cache != null) &&
                    (map != cache)) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // currentFilename changes only after cache has been replaced, and it is set whether or not
        // a map was already registered.
        currentFilename = newFilename;
    }

}
