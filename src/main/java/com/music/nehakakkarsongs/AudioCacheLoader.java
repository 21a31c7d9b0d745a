/*
 * Turns one saved cache file into a live map on the IntentService worker thread, one request at a
 * time. The new map is published through AudioCacheService.putCacheMap before the outcome is
 * broadcast, so a receiver of LOADED can already look the map up by filename.
 */
package com.music.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new cache map, registers it under
 * that name and replies LOADED, FILE_NOT_FOUND or ERROR, with the MERGE_AND_DELETE extra it was
 * started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(filename)) {
            // The map gets no delete listener. If the saved file holds more unpinned items than
            // the default size, reading evicts the oldest and deletes their files without any
            // report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is the last part of the action, so receivers filter on the full action
        // string. MERGE_AND_DELETE is passed back as it came in, and is false when the request
        // lacked it.
        Intent reply = new Intent("com.music.nehakakkarsongs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(
                "com.music.nehakakkarsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.music.nehakakkarsongs.extra.MERGE_AND_DELETE", false)
        );
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
