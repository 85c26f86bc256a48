package org.galvivik.podcastarmchairexpert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes an audio cache map to its file on a worker thread. Each request names the file in
 * FILENAME; the map itself is the one registered under that name with
 * {@link AudioCacheService#setCacheMap}. Started as a foreground service. Every reply carries the
 * request's extras (FILENAME).
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.ERROR";

    private static final String TAG = "AudioCacheSaver";

    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private Cancellable mCanceller;
    private LocalBroadcastManager localBroadcastManager;
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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

    private void handleSave(final Intent inputIntent) {
        final String filename = inputIntent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast(BROADCAST_ERROR, inputIntent);
            return;
        }

        mCanceller = new SimpleCanceller();
        try {
            map.writeToFile(this, filename, mCanceller);
            if (mCanceller.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, inputIntent);
                return;
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            broadcast(BROADCAST_ERROR, inputIntent);
            return;
        } finally {
            mCanceller = null;
        }

        broadcast(BROADCAST_SAVED, inputIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The channel must exist before onStartCommand posts the foreground notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (mCanceller != null) {
            // If the service is destroyed mid-write, this cancels the write.
            mCanceller.cancel();
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * Requests carry no action: every request with an intent is a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            handleSave(intent);
        }
        // The foreground notification is removed after each request. The next onStartCommand
        // posts it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so on API 26 and up every request must put the
        // service in the foreground at once.
        if (intent != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification n = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            isForeground = true;
            startForeground(NOTIFICATION_ID, n);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
