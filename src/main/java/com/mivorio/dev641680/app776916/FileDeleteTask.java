package com.mivorio.dev641680.app776916;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told whether every file is gone. */
    public interface FileDeleteCallback {
        void onResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /** Deletes the files at the paths; true when none of them is left, including ones that did not exist. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // A null path is skipped and does not make the result false.
            if (path == null)
                continue;
            File file = new File(path);
            // A file that does not exist counts as deleted; only a failed delete makes the result
            // false.
            if (file.exists() && !file.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With no callback the result is dropped.
        if (callback != null)
            callback.onResult(deleted);
    }
}
