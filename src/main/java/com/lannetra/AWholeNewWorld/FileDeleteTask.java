/*
 * Deletes files on the AsyncTask worker thread and passes one combined result to the callback on
 * the main thread.
 */
package com.lannetra.AWholeNewWorld;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as deleted, &= keeps trying every path after a
            // failure, and a call with no paths yields true.
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onResult(result);
    }
}
