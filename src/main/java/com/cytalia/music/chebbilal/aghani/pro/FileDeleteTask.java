/*
 * Wraps File.delete in an AsyncTask so the main thread never waits on storage. The listener may be
 * null.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean fileDeleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is deleted, so execute needs at least one path. delete returns false for a
        // missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted) {
        if (listener != null)
            listener.onDeleted(fileDeleted);
    }
}
