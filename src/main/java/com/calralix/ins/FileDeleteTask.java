package com.calralix.ins;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. Gives false when the file is missing or can't be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is optional. When given, it runs on the main thread.
        if (callback != null) callback.onResult(deleted);
    }
}
