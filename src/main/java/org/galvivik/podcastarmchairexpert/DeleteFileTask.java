package org.galvivik.podcastarmchairexpert;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on the main thread
 * whether every one of them was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "DeleteFileTask";

    public interface OnCompletedListener {
        void onCompleted(boolean deleted);
    }

    private final OnCompletedListener mListener;

    public DeleteFileTask(OnCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        mListener.onCompleted(deleted);
    }
}
