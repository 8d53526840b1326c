package com.dravabex.diamondplatnumzsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths on a worker thread and tells the callback, on the UI
 * thread, whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
