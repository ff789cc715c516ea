/*
 * One-shot AsyncTask that deletes a file on a background thread and passes whether the delete
 * worked to a DeleteCallback on the main thread. The path is given as the single argument to
 * execute.
 */
package com.evvenia.tembang.jawa;

import android.os.AsyncTask;

import java.io.File;

/**
 * File delete task
 *
 * Deletes a file off the main thread and reports the result on it.
 *
 */

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Callback for the delete result
     */
    public interface DeleteCallback
    {
        /**
         * Called on the main thread when the delete ends
         * @param result boolean True if the file was deleted
         */
        void onDeleteFinished(boolean result);
    }

    // result callback
    private final DeleteCallback callback;

    /**
     * File delete task constructor
     * @param callback DeleteCallback Result callback
     */
    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Delete the given path
     * @param paths String[] The path to delete
     * @return Boolean
     */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false for a missing file or a non-empty
        // directory, and that false reaches the callback.
        return new File(paths[0]).delete();
    }

    /**
     * Hand the result on
     * @param result Boolean
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread after doInBackground, and it calls the callback unconditionally,
        // so the callback must not be null.
        callback.onDeleteFinished(result);
    }
}
