package com.lorlavio.tflow;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    /** True when every path was deleted. */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onDeleteResult(success);
    }
}
