/*
 * Deletes one file on an AsyncTask background thread and passes the outcome to a callback on the
 * main thread.
 */
package com.altero.mcbruninhofullsongalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) off the main thread, then reports on the
 * main thread whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false for a missing file as well as for
        // a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
