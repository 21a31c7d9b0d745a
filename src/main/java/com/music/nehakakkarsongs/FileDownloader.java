/*
 * Streams one HTTP(S) resource to a local file per request on the IntentService worker thread, one
 * request at a time. Each stage is reported as a local broadcast whose action ends in the stage
 * name. reply copies all the request's extras into each broadcast, so receivers can match replies
 * to requests. The request may also carry an Accept header and a list of refused MIME types.
 */
package com.music.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI over HTTP(S) to EXTRA_TO_PATH. Replies DOWNLOADING, PROGRESS as bytes
 * arrive and DOWNLOADED, or ERROR with EXTRA_ERROR_MESSAGE, leaving no file at the target path.
 * Every reply carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the field is set by the time
        // onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private Intent reply(Intent intent, String result) {
        Intent reply = new Intent("com.music.nehakakkarsongs.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        return reply;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // DOWNLOADING is sent before the connection opens, so it also precedes the ERROR of a
        // request that fails.
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.music.nehakakkarsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Codes of 400 and above become an IOException, so
            // they take the same cleanup and ERROR path as network failures.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.music.nehakakkarsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lowercased. For
            // example, "Audio/MPEG; charset=x" matches a list entry "audio/mpeg". List entries
            // must already be lowercase.
            if ((type != null) && (unacceptable != null) &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no Content-Length, and receivers then get -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // One PROGRESS broadcast goes out per read of at most 8192 bytes, so a
                // 1,000,000-byte body sends at least 123 of them. PROGRESS_BYTES is the running
                // total.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = reply(intent, "PROGRESS");
                    progressIntent.putExtra("com.music.nehakakkarsongs.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.music.nehakakkarsongs.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            // Sent only after try-with-resources has closed both streams, so the file is complete
            // when receivers see DOWNLOADED.
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes a partial or empty target file, ignoring the result of delete. The error
            // message is the exception's toString, so it includes the class name.
            target.delete();
            Intent errorIntent = reply(intent, "ERROR");
            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            broadcastManager.sendBroadcast(errorIntent);
        } finally {
            // Runs on every path, so the connection is released after an error too.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
