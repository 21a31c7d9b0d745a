/*
 * An AsyncTask that runs File.delete for each path on a background thread and passes one combined
 * result to the listener on the main thread.
 */
package com.music.nehakakkarsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener, on the main thread, whether
 * all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= keeps the loop going after a failure, so every path is tried. A single failure
            // makes the result false, and an empty path list gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}
