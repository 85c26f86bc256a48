package org.galvivik.podcastarmchairexpert;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags embedded in an asset with MediaMetadataRetriever, off the main thread. The task
 * closes the descriptor it is given once it has read it. The listener gets the result on the main
 * thread, MediaMetadata.emptyItem() when nothing could be read. A cancelled task does not call it.
 */
public class AssetMediaMetadataTask extends CancellableTask<AssetFileDescriptor, Void, MediaMetadata> {

    private final MediaMetadataTaskCompletedListener mListener;

    public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    public void execute(AssetFileDescriptor afd) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, afd);
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MediaMetadataTask.readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MediaMetadata.emptyItem();
        } finally {
            MediaMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        mListener.onCompleted(metadata);
    }
}
