/*
 * Keeps an in-memory map of audio items keyed by source URI, starts their downloads, saves and
 * loads the map through helper services, and reports outcomes as local broadcasts. Requests arrive
 * either as start intents in onStartCommand or as direct calls through the binder. The work is
 * handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose replies
 * come back to four inner receivers registered in onCreate. Maps are registered by filename in a
 * static table, and the map in use, mAudioCache, is tied to the filename in mAudioCacheFile. A
 * reference count keeps the service in the foreground while downloads run, and change and save
 * timestamps decide whether a save is due.
 */
package org.galvivik.podcastarmchairexpert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements AudioCache by forwarding each call to mAudioCache. When that field is null, which is
 * the case after onDestroy, the calls fall back to empty values.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Actions of the local broadcasts this service sends. Listeners filter on these exact strings,
     * so renaming one stops any receiver that matches on it.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.STATUS_CHANGE";

    // Actions
    public static final String ACTION_START = "org.galvivik.podcastarmchairexpert.AudioCache.action.START";
    /**
     * onStartCommand dispatches on these actions. START and SET_ITEM do nothing beyond starting
     * the service. SAVE_CACHE and LOAD_CACHE fall back to the current map file when FILENAME is
     * absent or empty.
     */
    public static final String ACTION_SAVE_CACHE = "org.galvivik.podcastarmchairexpert.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "org.galvivik.podcastarmchairexpert.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "org.galvivik.podcastarmchairexpert.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "org.galvivik.podcastarmchairexpert.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "org.galvivik.podcastarmchairexpert.AudioCache.action.DELETE";

    /**
     * Shared preferences file that holds one boolean per map file found absent, stored under the
     * key notfound_ followed by the filename.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Intent extra keys shared with the helper services and with listeners. FILENAME names a map
     * file, FROM_URI is the cache key and TO_PATH is the local file path.
     */
    public static final String FILENAME = "org.galvivik.podcastarmchairexpert.extra.FILENAME";
    public static final String ONLY_IF_CHANGED = "org.galvivik.podcastarmchairexpert.extra.ONLY_IF_CHANGED";
    public static final String STATUS = "org.galvivik.podcastarmchairexpert.extra.STATUS";
    public static final String KEY = "org.galvivik.podcastarmchairexpert.extra.KEY";
    public static final String FROM_URI = "org.galvivik.podcastarmchairexpert.extra.FROM_URI";
    public static final String OVERWRITE = "org.galvivik.podcastarmchairexpert.extra.OVERWRITE";
    public static final String FILE = "org.galvivik.podcastarmchairexpert.extra.FILE";
    public static final String TO_PATH = "org.galvivik.podcastarmchairexpert.extra.TO_PATH";
    public static final String ERROR_MESSAGE = "org.galvivik.podcastarmchairexpert.extra.ERROR_MESSAGE";
    // Intent extra boolean to indicate whether to autoplay a specific item after it was downloaded and updated
    public static final String AUTOPLAY = "org.galvivik.podcastarmchairexpert.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT = "org.galvivik.podcastarmchairexpert.extra.AUTOPLAY_INTENT";
    /**
     * Marks a loader request, and the replies to it, as a merge of an old map file into the
     * current one. Such replies take the merge path instead of being matched against
     * mAudioCacheLoaderFilename.
     */
    public static final String MERGE_AND_DELETE = "org.galvivik.podcastarmchairexpert.extra.MERGE_AND_DELETE";

    /**
     * Carried on download requests and their replies to name the map file that was current when
     * the download started. FileDownloaderReceiver compares it with mAudioCacheFile to decide
     * which map the reply updates.
     */
    public static final String AUDIO_CACHE_FILENAME = "org.galvivik.podcastarmchairexpert.extra.AUDIO_CACHE_FILENAME";

    private AudioCacheSaverReceiver mAudioCacheSaverReceiver;
    private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;
    private FileDownloaderReceiver mFileDownloaderReceiver;
    private AudioCacheUpdaterReceiver mAudioCacheUpdaterReceiver;


    /**
     * Static registry of maps by filename, created on the first setCacheMap call. Because it is
     * static it outlives a service instance, so maps registered earlier in the same process can
     * still be found with getCacheMap.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Filename of the current map. It stays empty until switchToMap sets it, and save and load
     * commands use it as their default name.
     */
    private String mAudioCacheFile = "";
    /**
     * Filename of the save in flight. saveAudioCache refuses a second save under the same name
     * until a matching SAVED, CANCELLED or ERROR reply clears this field to empty.
     */
    private String mAudioCacheSaverFilename;
    /**
     * Filename of the load in flight. It is matched against loader replies and blocks a repeated
     * loadAudioCache for the same name until a reply clears it.
     */
    private String mAudioCacheLoaderFilename;
    private boolean wasStarted;
    private boolean isForeground;
    /**
     * Number of outstanding foreground requests. Each startForegroundRefCounted adds one and each
     * stopForegroundRefCounted removes one. Foreground mode ends only when the count reaches zero.
     */
    private int refCountForeground;
    private static final String TAG = "AudioCacheService";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * hasChanged compares this with lastSaveTimestamp: the cache counts as changed while the last
     * change is later than the last successful save.
     */
    private long lastChangeTimestamp;
    private long lastSaveTimestamp;
    /**
     * A map file to load once the pending save has replied. The saver receiver loads it and then
     * clears it.
     */
    private String mNextAudioCacheFile = "";
    /**
     * Keys whose download this instance started or saw reported as DOWNLOADING. The set is null
     * whenever it is empty, so access goes through isDownloading, setIsDownloading and
     * removeIsDownloading.
     */
    private Set<String> downloading;

    /**
     * Attached to each map that becomes current. An eviction from the map in use is reported as
     * DELETED when its file was removed, and as ERROR with the path in the message when it was
     * not.
     */
    private AudioCacheMap.LruDeletedListener lruDeletedListener = new AudioCacheMap.LruDeletedListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built during field initialisation with the LRU listener only; onCreate then attaches the
     * status forwarder. getMaxSize is static and needs no Context, so it can run before the
     * service is attached.
     */
    private AudioCacheMap mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
    /**
     * External listener set through setOnStatusChangeListener. It is stored on the service, not on
     * a map, so it survives map switches; onStatusChangeForwarder calls it after broadcasting.
     */
    private AudioCache.OnStatusChangeListener mOnStatusChangeListener;
    /**
     * Built once and then reused. Each download notification changes only the text and progress on
     * this shared builder before building.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    /**
     * Handles saver replies. A reply counts only when its FILENAME equals
     * mAudioCacheSaverFilename. For SAVED, CANCELLED and ERROR alike, the pending name is then
     * cleared and any queued next map file is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheSaverReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                    // Only a successful save moves lastSaveTimestamp. After a cancelled or failed
                    // save, hasChanged stays true and a later saveAudioCacheIfChanged tries again.
                    onSaved();
                    broadcastSaved(filename);
                    mAudioCacheSaverFilename = "";

                    // Loading the queued file from here makes it start only after the pending save
                    // has replied.
                    if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                    broadcastCancelled(filename);
                    mAudioCacheSaverFilename = "";

                    if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                    // The no-argument broadcastError sends an empty FILE, so listeners are not
                    // told which map file failed to save.
                    broadcastError();
                    mAudioCacheSaverFilename = "";

                    if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles loader replies. Merge replies (MERGE_AND_DELETE) never consult
     * mAudioCacheLoaderFilename. A plain LOADED reply is accepted only for the current map file,
     * while CANCELLED, FILE_NOT_FOUND and ERROR must match the pending load name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheLoaderReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge path: the old file's map is folded into the current map and its file is
                // deleted. Nothing is broadcast when no map is registered under that filename.
                if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    if (mergeAndDeleteLoadedMap(filename)) {
                        // Mark cache as changed
                        onChanged();

                        // Broadcast loaded event
                        broadcastLoaded(filename);
                    }
                }
                else {
                    // A LOADED reply for a file that is no longer current is ignored, so a late
                    // reply cannot replace the map in use. If no map is registered under filename,
                    // switchToMap starts an empty one. Its loadAudioCache call is then skipped
                    // whenever the pending load name still equals filename.
                    if (filename.equals(mAudioCacheFile)) {
                        mergeToMap(filename);
                        if (filename.equals(mNextAudioCacheFile)) {
                            mNextAudioCacheFile = "";
                        }

                        // Mark cache as changed
                        onChanged();

                        // Broadcast loaded event
                        broadcastLoaded(filename);

                        // Cleared only after mergeToMap, so during that call the load still counts
                        // as pending and no second load of the same file is started.
                        mAudioCacheLoaderFilename = "";
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                    broadcastCancelled(filename);
                    mAudioCacheLoaderFilename = "";
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(FILENAME);
                // For a merge request, the absent file is recorded in preferences, so
                // mergeAndDeleteAudioCacheMapFile skips that filename from then on.
                if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    // Remember "file not found"
                    rememberFileNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                    broadcastError();
                    mAudioCacheLoaderFilename = "";
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(FILENAME);
                // Errors on merge requests are dropped without a broadcast, and the pending load
                // name is left untouched.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                    broadcastError();
                    mAudioCacheLoaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply updates mAudioCache when it was started for the current
     * map file or when its key exists in mAudioCache. A DOWNLOADED reply for another map file is
     * also passed to AudioCacheUpdater, so the map it belongs to is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // True only when the reply names the map file that is current now. A download started
            // before a later setCurrentMapFile no longer matches.
            final boolean isCurrentMap = filename != null && filename.equals(mAudioCacheFile);
            if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || mAudioCache.containsKey(fromUri)) {
                        String path = intent.getStringExtra(TO_PATH);

                        // Update status
                        mAudioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Adding a key that is already present changes nothing. This keeps one
                        // entry per key when downloadAndAddToCache has already marked it.
                        setIsDownloading(fromUri);

                        // Broadcast status
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || mAudioCache.containsKey(fromUri)) {
                        String path = intent.getStringExtra(TO_PATH);

                        // Update cached status
                        mAudioCache.setIsCached(fromUri, true);

                        // Update status
                        mAudioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay?
                        if (intent.getBooleanExtra(AUTOPLAY, false)) {
                            // The PendingIntent travels in the reply's extras. If it has been
                            // cancelled, the exception is ignored so the rest of the status update
                            // still runs.
                            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Read before removeIsDownloading clears the key; afterwards isDownloading
                        // would return false for it.
                        boolean removeForegroundRef = isCurrentMap || isDownloading(fromUri);

                        removeIsDownloading(fromUri);

                        broadcastDownloaded(fromUri, path);

                        // Releases the reference taken in downloadAndAddToCache. When that was the
                        // last one, a changed cache is saved and foreground mode ends with the
                        // notification removed.
                        if (removeForegroundRef) {
                            // Remove foreground
                            stopForegroundRefCounted(true);
                        }
                    }

                    // A reply for another map file reaches AudioCacheUpdater even when the key
                    // also exists in mAudioCache, so both maps record the download.
                    // updateDownloadStatusInBackground does nothing if the filename, key or path
                    // is empty.
                    if (!isCurrentMap) {
                        String path = intent.getStringExtra(TO_PATH);

                        // Update status in background thread, without competing with current map
                        updateDownloadStatusInBackground(filename, fromUri, path, intent);
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || mAudioCache.containsKey(fromUri)) {
                        // Absent extras default to 0, and setProgress with a max of 0 and not
                        // indeterminate shows no progress bar.
                        long progress = intent.getLongExtra("org.galvivik.podcastarmchairexpert.extra.PROGRESS_BYTES", 0);
                        long maxBytes = intent.getLongExtra("org.galvivik.podcastarmchairexpert.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra(TO_PATH);
                        String downloadFilename = path != null ? getFilenameFromPath(path) : "";

                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(downloadFilename)
                                .setProgress((int) maxBytes, (int) progress, false)
                                .build();
                        // Uses the same id that startForeground gets in downloadAndAddToCache, so
                        // each progress update replaces the foreground notification in place.
                        mNotificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || mAudioCache.containsKey(fromUri)) {
                        mAudioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // The key is dropped and a reference released only for the current map or
                        // for a key still marked as downloading. Other replies change only the
                        // status.
                        if (isCurrentMap || isDownloading(fromUri)) {
                            removeIsDownloading(fromUri);

                            // Remove foreground
                            stopForegroundRefCounted(true);
                        }
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || mAudioCache.containsKey(fromUri)) {
                        // Update status
                        mAudioCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // With an error message, the broadcast carries the key under FILE. Without
                        // one, the generic error is sent with an empty FILE.
                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE);;
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrentMap || isDownloading(fromUri)) {
                            removeIsDownloading(fromUri);

                            // Remove foreground
                            stopForegroundRefCounted(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished while another map file was
     * current. SAVED fires autoplay and always broadcasts DOWNLOADED. All three actions release a
     * foreground reference only when the key is still marked as downloading.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheUpdaterReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.PATH");

                    // Autoplay?
                    if (intent.getBooleanExtra(AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // If the key was also in mAudioCache, FileDownloaderReceiver has already
                    // removed it and released its reference. This check keeps the count from being
                    // decremented twice for one download.
                    if (isDownloading(key)) {
                        removeIsDownloading(key);

                        broadcastDownloaded(key, path);

                        // Remove foreground
                        stopForegroundRefCounted(true);
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeIsDownloading(key);

                    // Remove foreground
                    stopForegroundRefCounted(true);
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeIsDownloading(key);

                    // Remove foreground
                    stopForegroundRefCounted(true);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this instance, so clients call the public
        // methods directly on the running service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. This one has low importance, is hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null or EMPTY_ITEM map with a new one. The forwarder is attached here in
        // either case, because the field initialiser gives the map only the LRU listener.
        if (mAudioCache == null || mAudioCache == AudioCacheMap.EMPTY_ITEM) {
            mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
        }
        mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);

        // Listen for FileDownloader broadcasts
        registerFileDownloaderReceiver();

        // Listen for AudioCacheSaver broadcasts
        registerAudioCacheSaverReceiver();

        // Listen for AudioCacheLoader broadcasts
        registerAudioCacheLoaderReceiver();

        // Each register method does nothing if its receiver already exists. onDestroy unregisters
        // all four.
        registerAudioCacheUpdaterReceiver();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Each status change in a map it is attached to marks the cache changed, broadcasts
     * STATUS_CHANGE and then calls the external listener. So a status change alone is enough to
     * make saveAudioCacheIfChanged save.
     */
    private AudioCache.OnStatusChangeListener onStatusChangeForwarder = new AudioCache.OnStatusChangeListener() {
        @Override
        public void onStatusChange(String fromUri, CacheItem.Status status) {
            onChanged();

            // Broadcast
            broadcastStatusChange(fromUri, status);

            if (mOnStatusChangeListener != null) {
                mOnStatusChangeListener.onStatusChange(fromUri, status);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if ((filename == null || filename.length() == 0) && mAudioCacheFile != null && mAudioCacheFile.length() > 0) {
                filename = mAudioCacheFile;
            }
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last save.
            // Otherwise it always goes to saveAudioCache, which still skips an empty name or a
            // save of the same file already in flight.
            if (!intent.getBooleanExtra(ONLY_IF_CHANGED, false) || hasChanged()) {
                saveAudioCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if ((filename == null || filename.length() == 0) && mAudioCacheFile != null && mAudioCacheFile.length() > 0) {
                filename = mAudioCacheFile;
            }
            // loadAudioCache ignores a null or empty name, so LOAD_CACHE does nothing when neither
            // the extra nor mAudioCacheFile is set.
            loadAudioCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
            // downloadAndAddToCache returns at once for a key already marked as downloading, so
            // repeating this command does not start a second download.
            downloadAndAddToCache(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(FROM_URI);
            // The boolean result is discarded. Unwritable storage or an uncached key makes this
            // command do nothing, with no broadcast.
            deleteAndRemoveFromCache(fromUri);
        }

        // START_NOT_STICKY: after killing the service, the system does not restart it on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so this instance never receives the
        // SAVED reply for it and lastSaveTimestamp is not updated.
        unregisterFileDownloaderReceiver();
        unregisterAudioCacheSaverReceiver();
        unregisterAudioCacheLoaderReceiver();
        unregisterAudioCacheUpdaterReceiver();

        // saveAudioCache registers the current map in the static table before starting the saver,
        // so the map stays reachable through getCacheMap after mAudioCache is nulled below.
        saveAudioCacheIfChanged();

        if (mAudioCache != null) {
            // Maps can outlive this instance in the static table. Detaching both listeners stops
            // them from calling back into a destroyed service.
            mAudioCache.setOnStatusChangeListener(null);
            mAudioCache.setLruDeletedListener(null);
        }

        mAudioCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Register receiver of FileDownloader broadcasts.
     * Unregister in onDestroy()
     */
    private void registerFileDownloaderReceiver() {
        if (mFileDownloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.ERROR");

            // Every category on a broadcast intent must be listed in the filter for it to match.
            // Adding CATEGORY_DEFAULT lets broadcasts that carry it through.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mFileDownloaderReceiver = new FileDownloaderReceiver();
            if (mFileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mFileDownloaderReceiver, intentFilter
                );
            }
        }
    }

    /**
     * Unregister receiver of FileDownloader broadcasts.
     */
    private void unregisterFileDownloaderReceiver() {
        if (mFileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
            mFileDownloaderReceiver = null;
        }
    }

    /**
     * Register receiver of AudioCacheSaver broadcasts.
     * Unregister in onDestroy()
     */
    private void registerAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();
            if (mAudioCacheSaverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mAudioCacheSaverReceiver, intentFilter
                );
                // Registering resets the pending save name, so a leftover filename cannot block
                // the first save.
                mAudioCacheSaverFilename = "";
            }
        }
    }

    /**
     * Unregister receiver of AudioCacheSaver broadcasts.
     */
    private void unregisterAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheSaverReceiver);
            mAudioCacheSaverReceiver = null;
            mAudioCacheSaverFilename = "";
        }
    }

    /**
     * Register receiver of AudioCacheLoader broadcasts.
     * Unregister in onDestroy()
     */
    private void registerAudioCacheLoaderReceiver() {
        if (mAudioCacheLoaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mAudioCacheLoaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mAudioCacheLoaderReceiver, intentFilter
                );
                // Registering resets the pending load name, so the first loadAudioCache for any
                // file goes ahead.
                mAudioCacheLoaderFilename = "";
            }
        }
    }

    /**
     * Unregister receiver of AudioCacheLoader broadcasts.
     */
    private void unregisterAudioCacheLoaderReceiver() {
        if (mAudioCacheLoaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheLoaderReceiver);
            mAudioCacheLoaderReceiver = null;
            mAudioCacheLoaderFilename = "";
        }
    }

    /**
     * Register receiver of AudioCacheUpdater broadcasts.
     * Unregister in onDestroy()
     */
    private void registerAudioCacheUpdaterReceiver() {
        if (mAudioCacheUpdaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mAudioCacheUpdaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mAudioCacheUpdaterReceiver, intentFilter
                );
            }
        }
    }

    /**
     * Unregister receiver of AudioCacheUpdater broadcasts.
     */
    private void unregisterAudioCacheUpdaterReceiver() {
        if (mAudioCacheUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheUpdaterReceiver);
            mAudioCacheUpdaterReceiver = null;
        }
    }

    /**
     * Reports that no download was started because the file at path already exists.
     */
    void broadcastAlreadyInCache(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancels only items that are QUEUED or DOWNLOADING, by sending FileDownloader a CANCEL
     * request tagged with the current map file. The status and the foreground reference are
     * updated by the handler for the CANCELLED reply.
     */
    public void cancelDownload(String fromUri) {
        if (mAudioCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status prevStatus = mAudioCache.getStatus(fromUri);
            if (prevStatus == CacheItem.Status.QUEUED || prevStatus == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "org.galvivik.podcastarmchairexpert.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra(FROM_URI, fromUri);
                intent.putExtra("org.galvivik.podcastarmchairexpert.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
                startService(intent);
            }
        }

    }

    /**
     * Passes a DOWNLOADED reply for a non-current map to AudioCacheUpdater, started as a
     * foreground service. All three strings must be non-empty; otherwise nothing is started.
     */
    private void updateDownloadStatusInBackground(String filename, String fromUri, String path, Intent intent) {
        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || path == null || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent(
                "org.galvivik.podcastarmchairexpert.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
        );
        if (intent != null) {
            // Copying the reply's extras passes AUTOPLAY, AUTOPLAY_INTENT and the other download
            // extras on to the updater.
            updaterIntent.putExtras(intent.getExtras());
        }
        // Written after the copy, so these values win over any same-named extras taken from the
        // reply.
        updaterIntent.putExtra(AUDIO_CACHE_FILENAME, filename);

        updaterIntent.putExtra(KEY, fromUri);
        updaterIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.PATH", path);

        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * The first call builds the shared builder; later calls return the same one, so a content text
     * stays until another caller sets a new one.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return mNotificationBuilder;
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash when there is no
     * forward slash. For example, /sdcard/cache/ep12.mp3 gives ep12.mp3, and a name without
     * separators is returned unchanged.
     */
    private String getFilenameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            path = path.substring(separatorIndex + 1);
        }
        return path;
    }

    private static final int NOTIFICATION_ID_DOWNLOAD = R.id.audio_download_notification;


    /**
     * Every call adds a reference and calls startForeground again. With the same id, this only
     * replaces the notification once the service is already in the foreground.
     */
    private void startForegroundRefCounted(int notificationId, Notification notification) {
        refCountForeground++;
        startForeground(notificationId, notification);
    }

    /**
     * Clamps at zero, so an extra release cannot push the count negative. For example, going from
     * 1 to 0 saves a changed cache and stops foreground mode, and going from 0 to -1 is reset to 0
     * and does the same again.
     */
    private void stopForegroundRefCounted(boolean removeNotification) {
        refCountForeground--;
        if (refCountForeground <= 0) {
            refCountForeground = 0;
            saveAudioCacheIfChanged();
            stopForeground(removeNotification);
        }

    }

    /**
     * False for a null key, or when no download is recorded at all.
     */
    boolean isDownloading(String fromUri) {
        return downloading != null && fromUri != null && downloading.contains(fromUri);
    }

    /**
     * The ArraySet is created on first use.
     */
    private void setIsDownloading(String fromUri) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(fromUri);
    }

    /**
     * The set is set back to null once it is empty, matching the null check in isDownloading.
     */
    private void removeIsDownloading(String fromUri) {
        if (downloading != null) {
            downloading.remove(fromUri);
            if (downloading.isEmpty()) {
                downloading = null;
            }
        }
    }

    /**
     * The AudioCache methods below delegate to mAudioCache. After onDestroy nulls it, they return
     * false, empty strings, NONE, -1 or an empty item, and the setters do nothing.
     */
    @Override
    public boolean isCached(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public boolean containsKey(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.containsKey(fromUri);
        }
        return false;
    }

    @Override
    public String getUniqueCacheFilename(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.getUniqueCacheFilename(fromUri);
        }
        return "";
    }

    @Override
    public void setIsCached(String fromUri, boolean isCached) {
        if (mAudioCache != null) {
            mAudioCache.setIsCached(fromUri, isCached);
        }
    }

    @Override
    public String getCacheFileUri(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.getCacheFileUri(fromUri);
        }
        return "";
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.getStatus(fromUri);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (mAudioCache != null) {
            mAudioCache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setOnStatusChangeListener(AudioCache.OnStatusChangeListener listener) {
        mOnStatusChangeListener = listener;
    }

    @Override
    public int getSeek(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.getSeek(fromUri);
        }
        return -1;
    }

    @Override
    public void setSeek(String fromUri, int playbackPosition) {
        if (mAudioCache != null) {
            mAudioCache.setSeek(fromUri, playbackPosition);
        }
    }

    @Override
    public void setSeekAndStatus(String fromUri, int playbackPosition, CacheItem.Status status) {
        if (mAudioCache != null) {
            mAudioCache.setSeekAndStatus(fromUri, playbackPosition, status);
        }
    }


    @Override
    public String getCacheFilePath(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.getCacheFilePath(fromUri);
        }
        return "";
    }

    @Override
    public String getCacheFolder() {
        if (mAudioCache != null) {
            return mAudioCache.getCacheFolder();
        }
        return "";
    }

    @Override
    public String getNearestFilePath(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.getNearestFilePath(fromUri);
        }
        return "";
    }

    @Override
    public void setCacheFile(String fromUri, String filename) {
        if (mAudioCache != null) {
            mAudioCache.setCacheFile(fromUri, filename);
        }
    }

    /**
     * Same null guard as the interface methods, but this method is public on the service only and
     * is not part of the AudioCache overrides.
     */
    public void setCacheFileFromPath(String fromUri, String path) {
        if (mAudioCache != null) {
            mAudioCache.setCacheFileFromPath(fromUri, path);
        }
    }

    @Override
    public String getCacheFile(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.getCacheFile(fromUri);
        }
        return "";
    }

    @Override
    public CacheItem get(String fromUri) {
        if (mAudioCache != null) {
            return mAudioCache.get(fromUri);
        }
        return CacheItem.emptyItem();
    }

    /**
     * Formats a duration and leaves out leading zero units. For example, 3723004 ms gives
     * 01:02:03.004, 62500 gives 01:02.500 and 900 gives 00.900. Hours wrap at 24, so whole days
     * are not shown.
     */
    private static String millisToString(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis % 1000);
        }
        else if (minutes > 0) {
            return String.format("%02d:%02d.%03d", minutes, seconds, millis % 1000);
        }
        return String.format("%02d.%03d", seconds, millis % 1000);
    }

    private void dumpCacheMap(String filename) {
        if (caches != null) {
            for (final Map.Entry<String, AudioCacheMap> entry : caches.entrySet()) {
            }
        }
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the key or filename under FILE. The next overload adds ERROR_MESSAGE,
     * and the no-argument one sends an empty FILE.
     */
    void broadcastError(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError(final String filename, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        intent.putExtra(FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a listener can restore it with
     * CacheItem.Status.valueOf. The key goes under FILE, not FROM_URI.
     */
    void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Size argument passed to each AudioCacheMap this class creates.
     */
    static int getMaxSize() {
        return 1024;
    }

    /**
     * Returns true when the key was cached, whether or not a delete was needed. Returns false for
     * no map, an empty key, unwritable storage or an uncached key. DeleteFileTask performs the
     * delete, and its listener marks the item uncached and READY only after success.
     */
    public boolean deleteAndRemoveFromCache(final String fromUri) {
        if (mAudioCache != null && fromUri != null && fromUri.length() > 0) {
            if (!FileUtils.isExternalStorageWriteable()) {
                return false;
            }
            if (mAudioCache.isCached(fromUri)) {
                final String cacheFilePath = mAudioCache.getCacheFilePath(fromUri);
                if (cacheFilePath != null && cacheFilePath.length() > 0) {
                    File file = new File(cacheFilePath);
                    // A file that is already gone needs no delete, so the entry is reset right
                    // away and no DELETED broadcast is sent.
                    if (file.exists()) {
                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {
                            @Override
                            public void onCompleted(final boolean deleted) {
                                if (deleted) {
                                    mAudioCache.setIsCached(fromUri, false);
                                    mAudioCache.setStatus(fromUri, CacheItem.Status.READY);

                                    broadcastDeleted(fromUri, cacheFilePath);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, cacheFilePath));
                                }
                            }
                        });
                        task.execute(cacheFilePath);
                        return true;
                    } else {
                        mAudioCache.setIsCached(fromUri, false);
                        mAudioCache.setStatus(fromUri, CacheItem.Status.READY);
                        return true;
                    }
                }
                // A cached item without a file path is left unchanged and still reported as
                // handled.
                return true;
            }
        }
        return false;
    }

    public boolean downloadAndAddToCache(String fromUri, boolean overwrite, boolean autoplay) {
        return downloadAndAddToCache(fromUri, overwrite, autoplay, null);
    }

    /**
     * Returns true when a download was started, is already running, or is not needed because the
     * cached file exists. Returns false when the map is gone, the key is empty, or storage is not
     * writable.
     */
    public boolean downloadAndAddToCache(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        // Takes one foreground reference before any of the checks below. The download receivers
        // release a reference when the key's final reply arrives; a request that starts no
        // download releases it here.
        startForegroundRefCounted(
                NOTIFICATION_ID_DOWNLOAD,
                getDownloadNotificationBuilder()
                        .setContentText("")
                        .build()
        );

        if (mAudioCache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite skips this check. A cached entry whose file has disappeared falls through
            // and is downloaded again.
            if (!overwrite && mAudioCache.isCached(fromUri)) {
                final String cacheFilePath = mAudioCache.getCacheFilePath(fromUri);
                File file = new File(cacheFilePath);
                if (file.exists()) {
                    mAudioCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cacheFilePath);
                    stopForegroundRefCounted(true);
                    return true;
                }
            }

            if (FileUtils.isExternalStorageWriteable()) {
                mAudioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(mAudioCache.getCacheFolder());
                // Creates the cache folder if needed, before a target file inside it is chosen.
                dir.mkdirs();

                // Add to cache
                String cacheFilePath = mAudioCache.getUniqueCacheFilename(fromUri);
                // The unique name is stored before the request is built, so TO_PATH below, read
                // back through getCacheFilePath, points at it.
                mAudioCache.setCacheFile(fromUri, cacheFilePath);

                // Download to cache
                Intent intent = new Intent(
                        this,
                        FileDownloader.class
                );
                intent.putExtra(FROM_URI, fromUri);
                intent.putExtra(TO_PATH, mAudioCache.getCacheFilePath(fromUri));
                intent.putExtra("org.galvivik.podcastarmchairexpert.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AUTOPLAY, autoplay);
                // Tags the request with the current map file. Matching replies then update
                // mAudioCache, and the others are routed to AudioCacheUpdater.
                intent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
                intent.putExtra("org.galvivik.podcastarmchairexpert.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
                }
                // The caller's overwrite flag only decides whether the cached-file check above
                // runs. The downloader always receives false.
                intent.putExtra(OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Audio is requested through the Accept header, and text/html responses are listed
                // as unacceptable.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("org.galvivik.podcastarmchairexpert.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Marked as downloading so that the reply handlers find the key and release the
                // reference taken above.
                setIsDownloading(fromUri);

                return true;
            }
        }

        // Releases the reference taken at the top of the method when no download was started.
        stopForegroundRefCounted(true);
        return false;
    }

    /**
     * Saves the current map under mAudioCacheFile. Nothing happens while that name is empty.
     */
    public void saveAudioCache() {
        saveAudioCache(mAudioCacheFile, mAudioCache);
    }

    private void saveAudioCache(String filename) {
        saveAudioCache(filename, mAudioCache);
    }

    /**
     * Starts AudioCacheLoader for filename unless the same file is already loading. The name is
     * recorded so the receiver can match the reply. A queued next file with the same name is
     * cleared, because this request covers it.
     */
    void loadAudioCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(mAudioCacheLoaderFilename)) {
            Intent intent = new Intent(
                    this,
                    AudioCacheLoader.class
            );
            intent.putExtra(FILENAME, filename);
            mAudioCacheLoaderFilename = filename;
            startService(intent);

            if (filename.equals(mNextAudioCacheFile)) {
                mNextAudioCacheFile = "";
            }
        }
    }

    /**
     * Asks the loader to read an old map file and merge it into the current map. Skipped for the
     * current file itself and for names already recorded as not found, so after a FILE_NOT_FOUND
     * reply that file is not requested again.
     */
    public void mergeAndDeleteAudioCacheMapFile(String filename) {
        if (filename != null && filename.length() > 0 && !checkFileNotFound(AudioCacheService.this, filename)) {
            if (!filename.equals(mAudioCacheFile)) {
                Intent intent = new Intent(
                        this,
                        AudioCacheLoader.class
                );
                intent.putExtra(FILENAME, filename);
                intent.putExtra(MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Reads the notfound_ flag written by rememberFileNotFound. Returns false for an empty name or
     * a file that was never recorded.
     */
    static boolean checkFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences update at once, so
     * checkFileNotFound sees the flag immediately.
     */
    private static void rememberFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes filename the current map. With no current file yet, it merges into the map for
     * filename. Otherwise it first saves the current map under its old name, then switches without
     * merging. With a null mAudioCache it goes straight to switchToMap.
     */
    public void setCurrentMapFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (mAudioCache != null) {
            if (filename.equals(mAudioCacheFile)) {
                return;
            }

            if (mAudioCacheFile != null && mAudioCacheFile.length() > 0) {
                saveCurrentMap();
            }
            else {
                // If a map is already registered under filename, the entries gathered before any
                // file was set are merged into it. Otherwise switchToMap starts an empty map and
                // asks for a load.
                mergeToMap(filename);
                return;
            }
        }
        switchToMap(filename);
    }

    /**
     * The explicit registration matters when saveAudioCache skips because a save of this file is
     * already in flight. Either way, the old map stays registered under its file after switchToMap
     * replaces mAudioCache.
     */
    private void saveCurrentMap() {
        // Make sure it's saved as current map
        setCacheMap(mAudioCacheFile, mAudioCache);

        saveAudioCache(mAudioCacheFile);
    }

    /**
     * Does nothing when no map is registered under filename.
     */
    private void prepend(String filename) {
        prepend(getCacheMap(filename));
    }

    /**
     * Makes the given map current while keeping every entry of the previous current map. A null
     * map leaves the state unchanged.
     */
    private void prepend(AudioCacheMap map) {
        if (map == null) {
            return;
        }

        // Set LRU callback to the added map
        map.setLruDeletedListener(lruDeletedListener);

        // Set OnStatusChangeListener to the added map
        map.setOnStatusChangeListener(onStatusChangeForwarder);

        // When map is already the current map nothing is copied; in both branches map ends up
        // current.
        if (map != mAudioCache && mAudioCache != null) {
            // Add current map to the given map
            map.putAll(mAudioCache);

            // Switch to the given map
            mAudioCache = map;
        }
        else {
            mAudioCache = map;
        }

        // Update current map
        setCacheMap(mAudioCacheFile, mAudioCache);
    }

    /**
     * Keeps the previous current map's entries. Used after a LOADED reply and when the first map
     * file is set.
     */
    private void mergeToMap(String filename) {
        switchToMap(filename, true);
    }

    /**
     * Replaces the previous map without copying. Used by setCurrentMapFile after the old map has
     * been saved under its own file.
     */
    private void switchToMap(String filename) {
        switchToMap(filename, false);
    }

    /**
     * Makes the map registered under filename current. With merge, entries of the previous current
     * map are copied in and overwrite equal keys; without it, the previous map is simply replaced.
     */
    private void switchToMap(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        // No map is registered yet, so this starts from an empty one, registers it under filename
        // and asks the loader to fill it. Entries added before the LOADED reply are kept, because
        // that handler merges the current map into whatever is then registered under filename.
        if (map == null) {

            // Create empty map
            mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
            mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);

            // Make sure to set current map
            setCacheMap(filename, mAudioCache);

            // Load current map
            loadAudioCache(filename);
        }
        else {
            // Set LRU callback to the added map
            map.setLruDeletedListener(lruDeletedListener);

            // Set OnStatusChangeListener to the added map
            map.setOnStatusChangeListener(onStatusChangeForwarder);

            // merge is false when called through switchToMap(String). The old entries are then not
            // copied, but they remain in the map registered under the old file.
            if (merge && mAudioCache != null && map != mAudioCache) {
                // Add current map to the registered map - update existing items
                map.putAll(mAudioCache);
            }

            // Switch to existing map
            mAudioCache = map;
        }

        // Set in both branches, after the map is chosen, so the LOADED reply for filename is
        // accepted as being for the current file.
        mAudioCacheFile = filename;

    }

    /**
     * Returns true only when a map registered under filename was merged into the current map. That
     * result makes the loader receiver mark the cache changed and broadcast LOADED.
     */
    private boolean mergeAndDeleteLoadedMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }

        if (filename.equals(mAudioCacheFile)) {
            // mAudioCacheFile should not be the file to delete
            return false;
        }

        // Only a map already registered under filename can be merged. Without one, the reply is
        // not reported as loaded.
        AudioCacheMap map = getCacheMap(filename);

        if (map != null) {
            // prepend copies the current map's entries into the registered map, so the current
            // map's item wins for keys present in both. It then makes it current under
            // mAudioCacheFile.
            prepend(map);

            // Delete file
            File f = getFileStreamPath(filename);
            // getFileStreamPath resolves the name inside the app's private files directory, and
            // throws for a name containing a path separator.
            final String path = f.getAbsolutePath();
            if (f.exists()) {
                // The delete result is ignored. The notfound_ flag set below keeps the name from
                // being merged again in either case.
                new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {
                    @Override
                    public void onCompleted(boolean deleted) {
                        // nothing to do
                    }
                }).execute(path);
            }

            // Remember that the file is gone, so it is not merged again
            rememberFileNotFound(this, filename);

            // Remove map
            removeCacheMap(filename);

            return true;
        }

        return false;
    }

    /**
     * Registers cache under filename and starts AudioCacheSaver. A save of the same name already
     * in flight blocks a new one. A different name replaces the pending name, so replies for the
     * earlier save are then ignored.
     */
    void saveAudioCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(mAudioCacheSaverFilename)) {
            Intent intent = new Intent(
                    this,
                    AudioCacheSaver.class
            );
            // Make sure to set current map
            setCacheMap(filename, cache);

            intent.putExtra(FILENAME, filename);
            mAudioCacheSaverFilename = filename;
            // From API 26 on, a service started this way has to call startForeground soon after it
            // starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Lets code without a bound instance ask for a save. With a service instance it saves
     * directly; otherwise it starts this service with SAVE_CACHE and ONLY_IF_CHANGED. A null
     * context does nothing.
     */
    static void saveAudioCacheIfChanged(Context context, AudioCacheService service) {
        if (context == null) {
            return;
        }

        if (service != null) {
            // Save only if changed
            service.saveAudioCacheIfChanged();
        }
        else {
            // Save only if changed
            Intent intent = new Intent(
                    ACTION_SAVE_CACHE,
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class
            );
            intent.putExtra(ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Saves only when a change is newer than the last successful save.
     */
    public void saveAudioCacheIfChanged() {
        if (hasChanged()) {
            saveAudioCache();

        }
    }

    /**
     * ConcurrentHashMap does not accept null values, so a null map removes the filename's entry
     * instead. An empty filename is ignored.
     */
    @SuppressWarnings("SameParameterValue")
    public static void setCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or an unregistered file. switchToMap treats null as not
     * loaded yet and starts a load.
     */
    public static AudioCacheMap getCacheMap(String mapFilename) {
        if (mapFilename != null && mapFilename.length() > 0) {
            if (caches != null) {
                return caches.get(mapFilename);
            }
        }
        return null;
    }

    private static void removeCacheMap(String mapFilename) {
        if (mapFilename != null && mapFilename.length() > 0) {
            if (caches != null) {
                caches.remove(mapFilename);
            }
        }
    }

    /**
     * Called for status changes and merged or loaded maps. Together with onSaved, it moves the
     * timestamps that hasChanged compares.
     */
    private void onChanged() {
        lastChangeTimestamp = System.currentTimeMillis();
    }

    private void onSaved() {
        lastSaveTimestamp = System.currentTimeMillis();
    }

    /**
     * Builds a three-line summary of how long ago the last save and the last change were. The sign
     * of the difference shows which one came later.
     */
    private String getTimestampsForLog() {
        long now = System.currentTimeMillis();
        if (hasChanged()) {
            return "lastSaved: " + millisToString(now - lastSaveTimestamp) + " ago"
                    + "\r\n" + "lastChanged: " + millisToString(now - lastChangeTimestamp) + " ago"
                    + "\r\n" + "hasChanged: true, difference: +" + millisToString(lastChangeTimestamp - lastSaveTimestamp);
        }
        else {
            return "lastSaved: " + millisToString(now - lastSaveTimestamp) + " ago"
                    + "\r\n" + "lastChanged: " + millisToString(now - lastChangeTimestamp) + " ago"
                    + "\r\n" + "hasChanged: false, difference: -" + millisToString(lastSaveTimestamp - lastChangeTimestamp);
        }
    }

    /**
     * For example, a change at 1000 and a save at 900 give true. A save reply at 1200 makes it
     * false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTimestamp > lastSaveTimestamp;
    }

}
