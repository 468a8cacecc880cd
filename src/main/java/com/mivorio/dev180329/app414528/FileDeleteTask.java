package com.mivorio.dev180329.app414528;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it was removed.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is absent or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(deleted);
    }
}
