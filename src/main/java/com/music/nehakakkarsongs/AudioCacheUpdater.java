/*
 * Applies one finished download to a cache file on the worker thread. It prefers the map
 * registered under the filename and otherwise works on a temporary copy read from the file. The
 * whole file is then rewritten, so the registered map, when there is one, and the file agree.
 */
package com.music.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that ended after the current cache changed in the cache file it belongs to
 * (AUDIO_CACHE_FILENAME): KEY is set downloaded to PATH and the file is written back. Replies
 * SAVED with the extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra("com.music.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.nehakakkarsongs.extra.KEY");
        String path = intent.getStringExtra("com.music.nehakakkarsongs.extra.PATH");
        // The ERROR reply is built first and replaced only after the write succeeds. Any
        // IOException, a missing file included, therefore sends ERROR carrying only KEY.
        Intent reply = new Intent("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.ERROR");
        reply.putExtra("com.music.nehakakkarsongs.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // An unregistered map is only a working copy: it is read, changed, written back
                // and dropped. Having no delete listener, it deletes files evicted during reading
                // without reporting them.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            map.setFilePath(key, path);
            // Pinning protects the downloaded item from eviction. The status is set last, so a
            // statusListener on a registered map sees the path and pin already in place.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            reply = new Intent("com.music.nehakakkarsongs.AudioCacheUpdater.broadcast.SAVED");
            // putExtras copies every extra of the request, so the receiver gets
            // AUDIO_CACHE_FILENAME, KEY and PATH back.
            reply.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
