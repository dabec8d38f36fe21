/*
 * Deletes one file on the AsyncTask background thread and reports the outcome on the main thread
 * through the callback given at construction.
 */
package com.sylarel.lasersounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback whether it went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onDeleteFinished(boolean fileDeleted);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false, rather than throwing, for a
        // missing file or one that cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted) {
        callback.onDeleteFinished(fileDeleted);
    }
}
