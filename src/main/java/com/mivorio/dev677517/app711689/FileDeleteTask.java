/*
 * Background task that deletes every given path and hands one combined success flag to an optional
 * listener on the main thread.
 */
package com.mivorio.dev677517.app711689;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread. A path whose file
 * is already gone counts as deleted; a null path does not.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        /** success is true when every given file is gone. */
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A null path cannot be checked, so it counts as a failure; the loop still goes on to
            // the remaining paths.
            if (path == null) {
                success = false;
            } else {
                File file = new File(path);
                // Checking exists first makes an already missing file a success; only a failed
                // delete of an existing file is a failure.
                if (file.exists() && !file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
