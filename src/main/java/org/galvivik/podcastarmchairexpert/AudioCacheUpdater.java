/*
 * Records in an audio cache map file that a key is downloaded to a given path, then reports the
 * outcome by local broadcast. onStartCommand runs on the main thread for each intent: on Android O
 * and later it first moves the service to the foreground with a notification on the channel made
 * in onCreate, and it acts on a cancel request at once. Other intents are queued to onHandleIntent
 * on the worker thread, which reads the map, updates one entry and writes it back. The two threads
 * share the volatile mCanceller, which is set around each read or write, and the isForeground
 * flag.
 */
package org.galvivik.podcastarmchairexpert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_CANCEL = "org.galvivik.podcastarmchairexpert.AudioCacheUpdater.action.CANCEL";
    public static final String ACTION_SET_DOWNLOADED = "org.galvivik.podcastarmchairexpert.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Each of these replies copies all extras of the request that caused it, so a receiver can
     * match the result to its key and path.
     */
    public static final String BROADCAST_CANCELLED = "org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_MAP_NOT_FOUND = "org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.MAP_NOT_FOUND";

    /**
     * Extra names read by handleSetDownloaded; all three must be present and non-empty, otherwise
     * only an error broadcast is sent.
     */
    public static final String AUDIO_CACHE_FILENAME = "org.galvivik.podcastarmchairexpert.extra.AUDIO_CACHE_FILENAME";
    public static final String KEY = "org.galvivik.podcastarmchairexpert.extra.KEY";
    public static final String PATH = "org.galvivik.podcastarmchairexpert.extra.PATH";

    private static final String TAG = "AudioCacheUpdater";

    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;


    /**
     * Canceller of the read or write now running on the worker; it is volatile because
     * onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Cancellable mCanceller;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by onStartCommand on the main thread; cleared by the worker after each request, by a
     * cancel request, or by onDestroy.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }


    /**
     * The broadcast carries only the action, the default category and the request's extras.
     */
    private void broadcastError(String filename, final Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename, final Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String filename, final Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks the three extras, loads the existing map, marks the key downloaded with the given
     * path and hands the map to saveAudioCache, which sends the final reply.
     */
    private void handleSetDownloaded(final Intent inputIntent) {
        // Verify parameters required.
        final String audioCacheFilename = inputIntent.getStringExtra(
                AudioCacheUpdater.AUDIO_CACHE_FILENAME);
        // A missing or empty filename, key or path skips the nested blocks and reaches the error
        // broadcast at the end.
        if ((audioCacheFilename != null) &&
                (audioCacheFilename.length() > 0))
        {
            String key = inputIntent.getStringExtra(AudioCacheUpdater.KEY);
            if ((key != null) &&
                    (key.length() > 0))
            {
                String path = inputIntent.getStringExtra(AudioCacheUpdater.PATH);
                if ((path != null) &&
                        (path.length() > 0))
                {
                    // Starts empty; if the file does not exist yet, the FileNotFoundException
                    // branch keeps it empty, so the first save creates a map holding only this
                    // key.
                    AudioCacheMap map = new AudioCacheMap();

                    // Read the audio cache map from its file. The worker keeps its own reference:
                    // onDestroy nulls mCanceller on the main thread.
                    final Cancellable canceller = new SimpleCanceller();
                    mCanceller = canceller;
                    try {
                        map.readFromFile(this, audioCacheFilename, canceller);
                        // Cancellation is checked only after readFromFile returns; a cancelled
                        // read discards the map, so nothing is written.
                        if (canceller.isCancelled()) {
                            broadcastCancelled(audioCacheFilename, inputIntent);
                            mCanceller = null;
                            return;
                        }
                        mCanceller = null;
                    } catch (FileNotFoundException exc) {
                        // Not an error.
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        broadcastError(audioCacheFilename, inputIntent);
                        mCanceller = null;
                        return;
                    }

                    // Mark the item downloaded.
                    map.setCacheFileFromPath(key, path);
                    map.setIsCached(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // Write the map.
                    saveAudioCache(map, audioCacheFilename, inputIntent);
                    // Returning here skips the error broadcast below; saveAudioCache has already
                    // sent exactly one saved, error or cancelled reply.
                    return;
                }
            }
        }
        // "<null>" is passed when the filename extra is missing.
        broadcastError((audioCacheFilename == null) ? "<null>" : audioCacheFilename,
                inputIntent);
    }

    private void handleSetStatus(final Intent inputIntent) {
    }

    private void handleSet(final Intent inputIntent) {
    }

    /**
     * Writes the map to the named file and sends one broadcast: error for a null map or an empty
     * filename, or when the write throws; cancelled if a cancel arrived; saved otherwise.
     */
    private void saveAudioCache(AudioCacheMap map, String filename,
                                final Intent inputIntent)
    {
        if ((map == null) || (filename == null) || (filename.length() <= 0)) {
            broadcastError((filename == null) ? "<null>" : filename,
                    inputIntent);
            return;
        }


        // A new canceller is published before the write, so an ACTION_CANCEL arriving during the
        // write reaches this operation.
        final Cancellable canceller = new SimpleCanceller();
        mCanceller = canceller;
        try {
            map.writeToFile(this, filename, canceller);
            if (canceller.isCancelled()) {
                broadcastCancelled(filename, inputIntent);
                return;
            }
            mCanceller = null;
        } catch (IOException exc) {
            // Will become an error broadcast.
            exc.printStackTrace();
            broadcastError(filename, inputIntent);
            return;
        }

        // Reached only when the write finished without an exception and without being cancelled.
        broadcastSaved(filename, inputIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onStartCommand or onHandleIntent, so the
        // broadcast helpers never see it unset.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the notification channel.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the same version check guards
        // startForeground, so the channel is registered before its id is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, light or vibration: a quiet indicator
            // while the file is saved.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // should be null by now....
        Cancellable canceller = mCanceller;
        if (canceller != null) {
            canceller.cancel();
            mCanceller = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, but the foreground state is still dropped below.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                handleSetDownloaded(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // handle in onStartCommand
            }
        }
        // Removes the notification after every request, whether or not more intents are queued.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // On O and later every incoming intent, including a cancel, promotes the service
                // to foreground before its action is examined.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);

            }

            final String action = intent.getAction();
            if (action == null) {
                ;
            } else if (action.equals(ACTION_CANCEL)) {
                // With no read or write in flight the canceller is null, and the request only
                // leaves foreground and stops the service.
                Cancellable canceller = mCanceller;
                if (canceller != null) {
                    canceller.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            } else {
                // do nothing
            }

        }
        // The superclass queues the intent for onHandleIntent; a cancel intent is queued too, and
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
