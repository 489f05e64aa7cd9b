/*
 * An AsyncTask that deletes files on its worker thread and reports one combined result on the main
 * thread.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the listener whether all
 * of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that fails to delete but is already gone still counts as deleted, so missing
            // paths do not fail the task; no paths at all gives true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null listener the files are still deleted, but no one is told.
        if (listener != null) {
            listener.onFileDeleted(success);
        }
    }
}
