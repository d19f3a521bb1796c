/*
 * Deletes a batch of file paths on an AsyncTask background thread. It passes one combined success
 * flag to the callback on the main thread.
 */
package com.mivorio.dev614087.app991869;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread and reports on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        /** True when every file was deleted. */
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every file after a failure. Passing no paths at
            // all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
