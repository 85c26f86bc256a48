package org.galvivik.podcastarmchairexpert;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags embedded in a local file or an http(s) URL with MediaMetadataRetriever, off the
 * main thread. The listener gets the result on the main thread, MediaMetadata.emptyItem() when
 * nothing could be read. A cancelled task does not call it.
 */
public class MediaMetadataTask extends CancellableTask<String, Void, MediaMetadata> {

    private final MediaMetadataTaskCompletedListener mListener;

    public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    /**
     * Runs on the thread pool, so a slow remote file does not hold up other tasks.
     */
    public void execute(String file) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    @Override
    protected MediaMetadata doInBackground(String... params) {
        String file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(file).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The String-only form takes file paths; URLs need the form with headers.
                retriever.setDataSource(file, new HashMap<String, String>());
            }
            else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(file).getPath());
            }
            else {
                retriever.setDataSource(file);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MediaMetadata.emptyItem();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        mListener.onCompleted(metadata);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. A file with
     * none of them gives MediaMetadata.emptyItem().
     */
    static MediaMetadata readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return MediaMetadata.emptyItem();
        }
        return new MediaMetadata(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
