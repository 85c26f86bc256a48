package org.galvivik.podcastarmchairexpert;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map file on a worker thread. Each request names the file in FILENAME;
 * the map read is registered with {@link AudioCacheService#setCacheMap} before LOADED is sent,
 * so the receiver finds it there. Every reply carries the request's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.ERROR";

    private static final String TAG = "AudioCacheLoader";

    private Cancellable mCanceller;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private boolean isCancelled() {
        // A null canceller means no map read is running, so this reports not cancelled.
        return !(mCanceller == null) && mCanceller.isCancelled();
    }

    private void broadcast(String action, final Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bundle = inputIntent.getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void handleLoad(final Intent inputIntent) {
        final String filename = inputIntent.getStringExtra(AudioCacheService.FILENAME);
        if ((filename == null) || (filename.length() <= 0)) {
            broadcast(BROADCAST_ERROR, inputIntent);
            return;
        }

        // A new map is filled, never the one in use, so the entries already in memory win when
        // the service merges the two.
        AudioCacheMap map = new AudioCacheMap();
        mCanceller = new SimpleCanceller();
        try {
            map.readFromFile(this, filename, mCanceller);
            if (isCancelled()) {
                broadcast(BROADCAST_CANCELLED, inputIntent);
                return;
            }
        } catch (FileNotFoundException exc) {
            broadcast(BROADCAST_FILE_NOT_FOUND, inputIntent);
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
            broadcast(BROADCAST_ERROR, inputIntent);
            return;
        } finally {
            mCanceller = null;
        }

        AudioCacheService.setCacheMap(filename, map);
        broadcast(BROADCAST_LOADED, inputIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (mCanceller != null) {
            // If the service is destroyed mid-read, this cancels the read.
            mCanceller.cancel();
        }
        super.onDestroy();
    }

    /**
     * Requests carry no action: every request with an intent is a load.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            handleLoad(intent);
        }
    }
}
