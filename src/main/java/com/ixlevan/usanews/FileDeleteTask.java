package com.ixlevan.usanews;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener on the main thread whether
 * all are gone.  A file that is already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onComplete(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onComplete(success);
    }
}
