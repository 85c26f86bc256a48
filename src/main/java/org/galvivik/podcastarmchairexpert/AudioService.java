package org.galvivik.podcastarmchairexpert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

/**
 * A service that plays audio persistently.
 */

public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, AudioFocusable {

    private static final String TAG = "AudioService";

    /**
     * These broadcast actions are sent only through the LocalBroadcastManager and always with the
     * DEFAULT category, so a receiver must register with that local manager, not with the system,
     * to get them.
     */
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "org.galvivik.podcastarmchairexpert.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "org.galvivik.podcastarmchairexpert.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_STATE_CHANGED = "org.galvivik.podcastarmchairexpert.broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "org.galvivik.podcastarmchairexpert.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.broadcast.ERROR";
    /**
     * Extra keys: the state is sent as the State constant's name, CURRENT_ITEM carries the item
     * itself and may be null, FILE is an empty string when no item is current, and AUDIO_ITEM,
     * TITLE and DESCRIPTION are read from incoming intents.
     */
    public static final String NOW_PLAYING_TEXT = "org.galvivik.podcastarmchairexpert.extra.NOW_PLAYING_TEXT";
    public static final String STATE = "org.galvivik.podcastarmchairexpert.extra.STATE";
    public static final String AUDIO_ITEM = "org.galvivik.podcastarmchairexpert.extra.AUDIO_ITEM";
    public static final String CURRENT_ITEM = "org.galvivik.podcastarmchairexpert.extra.CURRENT_ITEM";
    public static final String SEEK_POSITION = "org.galvivik.podcastarmchairexpert.extra.SEEK_POSITION";
    public static final String FILE = "org.galvivik.podcastarmchairexpert.extra.FILE";
    public static final String ERROR_MESSAGE = "org.galvivik.podcastarmchairexpert.extra.ERROR_MESSAGE";
    public static final String TITLE = "org.galvivik.podcastarmchairexpert.extra.TITLE";
    public static final String DESCRIPTION = "org.galvivik.podcastarmchairexpert.extra.DESCRIPTION";

    /**
     * Each action is routed by onStartCommand to one process method. ACTION_START only sets the
     * player type and cache use and does not play, and any action not listed here is ignored.
     */
    public static final String ACTION_PLAY = "org.galvivik.podcastarmchairexpert.audio.action.PLAY";
    public static final String ACTION_PAUSE = "org.galvivik.podcastarmchairexpert.audio.action.PAUSE";
    public static final String ACTION_PLAY_IF_PAUSED = "org.galvivik.podcastarmchairexpert.audio.action.PLAY_IF_PAUSED";
    public static final String ACTION_PAUSE_IF_PLAYING = "org.galvivik.podcastarmchairexpert.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_STOP = "org.galvivik.podcastarmchairexpert.audio.action.STOP";
    public static final String ACTION_SKIP = "org.galvivik.podcastarmchairexpert.audio.action.SKIP";
    public static final String ACTION_REWIND = "org.galvivik.podcastarmchairexpert.audio.action.REWIND";
    public static final String ACTION_START = "org.galvivik.podcastarmchairexpert.audio.action.START";
    public static final String ACTION_URL = "org.galvivik.podcastarmchairexpert.audio.action.URL";

    /**
     * PLAYER_TYPE defaults to -1, meaning not given. A value of 2 turns the audio cache on and any
     * other value turns it off. TRACK_INDEX -1 keeps the playlist's current track, and SEEK_TO in
     * milliseconds defaults to 0, which stores no pending seek. The prefix and load-intent extras
     * are used only when PLAYLIST_ID names a playlist other than the one already set.
     */
    public static final String PLAYER_TYPE = "org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE";
    public static final String PLAYLIST_ID = "org.galvivik.podcastarmchairexpert.extra.PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_PREFIX = "org.galvivik.podcastarmchairexpert.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String TRACK_INDEX = "org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX";
    public static final String SEEK_TO = "org.galvivik.podcastarmchairexpert.extra.SEEK_TO";
    public static final String IGNORE_PAUSE_IF_STOPPED = "org.galvivik.podcastarmchairexpert.extra.IGNORE_PAUSE_IF_STOPPED";
    public static final String PLAYLIST_LOAD_INTENT = "org.galvivik.podcastarmchairexpert.extra.PLAYLIST_LOAD_INTENT";

    // Below this playback position (in milliseconds) a rewind goes to the previous track.
    private static final int REWIND_THRESHOLD = 2500;

    /**
     * Delay before the next SevenTask run after one found a title: 10 s on an unconstrained
     * network and 15 s when NetUtils reports the network as constrained.
     */
    private static long SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED = 10000;
    private static long SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED = 15000;

    // The interval between IceCast metadata requests.
    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED = 10000;
    /**
     * The listener raises any interval under 10000 ms to 10000, so this 20 s value on a
     * constrained network passes unchanged.
     */
    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED = 20000;

    // The interval between IceCast metadata requests after a request returned no title.
    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY = 30000;
    /**
     * The listener caps the after-empty interval at 60000 ms, so both of these values, 30 s and 60
     * s, pass unchanged.
     */
    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY = 60000;

    /**
     * After this many consecutive empty answers no further IceCast request is scheduled. For
     * example, on an unconstrained network with requests 30 s apart, the ninth empty answer raises
     * the count to 9, which is not below 9, so polling stops about four minutes after the first
     * empty answer.
     */
    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED = 9;
    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED = 3;

    /**
     * Left and right volume while ducking, a tenth of full volume. configAndStartMediaPlayer
     * applies it when focus is NoFocusCanDuck and restores 1.0 when focus is regained.
     */
    private final float DUCK_VOLUME = 0.1f;

    /**
     * The channel is created in onCreate on API 26 and later, and both notification builders use
     * this id.
     */
    private final String CHANNEL_ID = "audio_playback";

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager mNotificationManager;
    /**
     * Shared by setUpAsForeground and updateNotification so that they update one notification.
     * cancelNotification nulls it, so the next call builds a fresh builder.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * The last track index that was broadcast. setCurrentTrack and updateCurrentTrack broadcast
     * only when the value changes, and playFromUrl sets it to -2.
     */
    private int mCurrentTrack;
    protected Playlist mPlaylist;

    /**
     * Registered only while a play request waits on a playlist load. It unregisters itself after a
     * loaded, not-loaded or error broadcast, and stays registered after a saved or expanded
     * broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction;

            // A null prefix means the receiver has been unregistered, and a broadcast under
            // another manager's prefix is not for this request, so both are dropped.
            if (mPlaylistManagerPrefix == null)
                return;

            intentAction = intent.getAction();
            if (intentAction == null ||
                    !intentAction.startsWith(mPlaylistManagerPrefix))
                return;

            // The loaded playlist is looked up by id in the static map that putLoadedPlaylist
            // fills. When it is found, setPlaylist swaps it in, stopping playback first if its ids
            // differ from the current playlist's.
            if (intentAction.endsWith("broadcast.PLAYLIST_LOADED")) {
                String playlistId;
                Playlist playlist;

                // With no request waiting, this returns before unregistering, so the receiver
                // keeps listening.
                if (mPendingPlayIntent == null)
                    return;

                playlistId = intent.getStringExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.PLAYLIST_ID");
                if (playlistId != null) {
                    playlist = getLoadedPlaylist(playlistId);
                    if (playlist != null)
                        setPlaylist(playlist);
                }

                // If we're not waiting to bind to the audio cache, continue processing
                // our pending play intent; otherwise onServiceConnected processes it.
                if (mBoundToCache || !mBindingToCache) {
                    // processPlayRequest checks the playlist id again. If the lookup found nothing
                    // and the set playlist has another id, the request takes the load path once
                    // more.
                    processPlayRequest(mPendingPlayIntent);
                    mPendingPlayIntent = null;
                }
            }
            else if (!intentAction.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // Together these tests let only an action ending in broadcast.ERROR through.
                // Saved, expanded and any other suffix reach the return below, which leaves the
                // receiver registered.
                if (!intentAction.endsWith("broadcast.PLAYLIST_EXPANDED") &&
                        !intentAction.endsWith("broadcast.PLAYLIST_SAVED") &&
                        intentAction.endsWith("broadcast.ERROR")) {
                    String statusString;
                    PlaylistManagerStatus status;

                    statusString = intent.getStringExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        status = PlaylistManagerStatus.valueOf(statusString);
                        switch (status) {
                        }
                    }

                    // A manager error drops the waiting request, so the playlist it asked for is
                    // never played.
                    mPendingPlayIntent = null;
                }
                else {
                    return;
                }
            }
            else {
                // A not-loaded answer drops the waiting request in the same way as an error.
                mPendingPlayIntent = null;
            }
            // Reached only after loaded, not-loaded or error answers. Unregistering also clears
            // mPlaylistManagerPrefix, which makes any broadcast still in flight return at the
            // prefix check.
            unregisterPlaylistManagerReceiver();
        }
    }

    /**
     * This is the state as the service tracks it, and it can differ from the wrapper's own state.
     * For example, the service is Paused while the wrapper is still preparing after a pause during
     * preparation.
     */
    enum State {
        Stopped,            // media player is stopped and not prepared to play
        Preparing,          // media player is preparing...
        Playing,            // playback active (media player ready!)
        Paused              // playback paused (media player ready!)
    }

    // Audio focus - we have none, no focus but can duck, and full focus
    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Non-null only while the cache service is connected, which is why every use is guarded by a
     * null check.
     */
    private AudioCacheService mAudioCacheService;

    /**
     * Changed through setState, which broadcasts and writes cache status, except where a preparing
     * player is discarded and the field is assigned directly without a broadcast.
     */
    protected State mState = State.Stopped;
    protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    protected AudioFocusHelper mAudioFocusHelper = null;
    protected AudioAttributes mPlaybackAttributes = null;
    protected AudioFocusRequest mFocusRequest = null;
    /**
     * Compared only with 2. Type 2 turns on the audio cache, leaves the description out of the
     * now-playing text and adds the track index to the notification's click intent.
     */
    private int mPlayerType;
    /**
     * Id of the playlist whose item was last started. Comparing it with the playlist's id shows a
     * switch to another playlist, which triggers a new foreground notification.
     */
    private String mCurrentPlaylistId;
    /**
     * May differ from the playlist's current item, for example after playFromUrl or during a track
     * switch. Title updates replace it with a rebuilt copy instead of changing it in place.
     */
    private AudioItem mCurrentItem;
    /**
     * Taken from the item when preparing begins. It decides whether the wifi lock is held, and
     * setState uses it without a player to pick the STREAMING or PLAYING cache status.
     */
    private boolean mIsStreaming;
    /**
     * One-shot retry flags: each allows one retry and makes the next failure an error. A
     * successful prepare or a new play request clears them.
     */
    private boolean mRetryingAfterError;
    private boolean mRetryingAfterIllegalState;
    /**
     * Set when a finished track hands over to the next one, so that onPrepared rebuilds the
     * foreground notification with ticker text.
     */
    private boolean mShowTickerText;

    // Whether playback was paused because audio focus was lost.
    private boolean mLostFocusWhilePlaying;

    // Handler
    private final Handler mHandler = new Handler();

    // Wifi lock that we hold when streaming files from the internet,
    // in order to prevent the device from shutting off the Wifi radio.
    private WifiManager.WifiLock mWifiLock;

    // The media player.
    protected MediaPlayerWrapper mPlayer;

    // The current file being played.
    private String mFileBeingPlayed;

    // The current file being prepared for playing.
    private String mFileBeingPrepared;

    /**
     * Set when a bind is requested and left true after the connection arrives. Only
     * unbindFromAudioCache clears both flags.
     */
    private boolean mBindingToCache;
    private boolean mBoundToCache;

    private boolean mUseAudioCache;

    /**
     * A play request waiting for its playlist to load or for the cache to bind. Whichever of the
     * receiver or onServiceConnected processes it also clears it.
     */
    private Intent mPendingPlayIntent;
    private String mPlaylistManagerPrefix;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    private IcyMetadataTask mIcyMetadataTask;
    /**
     * Spec of the most recent IceCast task start. A restart for the same spec keeps
     * mEmptyMetadataCounter, and a new spec resets it.
     */
    private String mIcyMetadataTaskLastSpec;
    /**
     * At most one delayed IceCast start is referenced. removeIcyMetadataTaskStarter cancels it on
     * the handler.
     */
    private Runnable mIcyMetadataTaskStarter;

    // The number of consecutive metadatas received with no title.
    private int mEmptyMetadataCounter;

    // A task to obtain a shoutcast stream's metadata from a full html page.
    private SevenTask mSevenTask;

    // If the task isn't successful in obtaining metadata in an html stream
    // we don't want to retry it.
    // We use this field to keep track of the last problem feed, and don't
    // retry if it's the same feed again.
    private volatile String mLastBad7Html;

    // Task reading the title from a file's embedded media metadata.
    private CancellableTask mMediaMetadataTask;

    // A Runnable that will start a new SevenTask.
    private Runnable mSevenTaskStarter;

    // Updates the title from IceCast metadata and schedules the next request.
    private IcyMetadataTask.OnCompletedListener mIcyMetadataListener =
            new IcyMetadataTask.OnCompletedListener() {
                @Override
                public void onCompleted(String streamTitle, String headerIcyName) {
                    // The interval picked here is used only when a title was found, because the
                    // empty branch overwrites it.
                    long interval;
                    boolean networkConstrained = NetUtils.isNetworkConstrained(AudioService.this);

                    if (networkConstrained)
                        interval = ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED;
                    else
                        interval = ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED;
                    // With the current constants of 10000 and 20000 this floor changes nothing. It
                    // only stops a smaller setting from polling more often than every 10 s.
                    if (interval < 10000) interval = 10000;

                    // A found title resets the count of consecutive blanks;
                    // otherwise keep looking, at a longer interval.
                    if (streamTitle != null && !"".equals(streamTitle) && !"unspecified".equalsIgnoreCase(streamTitle)) {
                        // Only a different title rebuilds the item, updates the notification and
                        // broadcasts, so repeating the same title causes no refresh.
                        if (mCurrentItem == null || !streamTitle.equals(mCurrentItem.getTitle())) {
                            mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(streamTitle).build();
                            updateNotification(getSongTitle());
                            broadcastNowPlayingTextChanged();
                        }
                        mEmptyMetadataCounter = 0;
                    }
                    else {
                        // Without a stream title the icy-name header becomes the title, but the
                        // answer still counts as empty, so polling slows down and eventually
                        // stops.
                        if (headerIcyName != null && !"".equals(headerIcyName) && !"unspecified".equalsIgnoreCase(headerIcyName)) {
                            if (mCurrentItem == null || !headerIcyName.equals(mCurrentItem.getTitle())) {
                                mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(headerIcyName).build();
                                updateNotification(getSongTitle());
                                broadcastNowPlayingTextChanged();
                            }
                        }
                        // For example, on a constrained network each empty answer waits 60 s, and
                        // the third one makes the count 3, equal to the maximum, so no further
                        // request follows.
                        ++mEmptyMetadataCounter;

                        if (networkConstrained)
                            interval = ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY;
                        else
                            interval = ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY;
                        if (interval > 60000) interval = 60000;
                    }

                    // Drops any starter posted earlier, so only the one registered below can be
                    // pending.
                    removeIcyMetadataTaskStarter();

                    // Once the maximum number of consecutive empty metadatas is
                    // reached, no further request is scheduled.
                    int max = (networkConstrained)
                        ? MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED
                        : MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
                    // The next request uses the current item's file, not the spec of the task that
                    // just finished, so polling follows a track change. It assumes mCurrentItem is
                    // set.
                    if (mEmptyMetadataCounter < max)
                        registerIcyMetadataTaskStarter(mCurrentItem.getFile(), interval);

                    // Clearing the finished task lets startIcyMetadataTask treat the next start as
                    // a fresh run instead of a duplicate.
                    mIcyMetadataTask = null;
                }
            };

    // Pauses playback when the audio output is about to become noisy.
    private BroadcastReceiver audioIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(
                    android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(ACTION_PAUSE, null,
                        context, AudioService.class);
                pauseIntent.putExtra(IGNORE_PAUSE_IF_STOPPED, true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    // Updates UI with data from the SevenTask.
    private SevenTask.Listener mSevenTaskListener =
            new SevenTask.Listener() {
                @Override
                public void onCompleted(SevenData sevenItem) {
                    long interval;
                    boolean foundTitle = false;

                    // The old starter is removed first, so success can register exactly one new
                    // delayed run below.
                    removeSevenTaskStarter();

                    // emptyItem is a shared sentinel compared by identity, and it counts as no
                    // data just like null.
                    if (sevenItem != null && sevenItem != SevenData.emptyItem()) {
                        String streamTitle = sevenItem.getSongTitle();
                        if (streamTitle != null && !"".equals(streamTitle)) {
                            if (mCurrentItem == null || !streamTitle.equals(mCurrentItem.getTitle())) {
                                mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(streamTitle).build();
                                updateNotification(getSongTitle());
                                broadcastNowPlayingTextChanged();
                            }
                            foundTitle = true;
                        }
                    }
                    // If no title was found, the service switches to IceCast requests on the same
                    // spec and stops SevenTask polling, because it returns before scheduling
                    // another run.
                    if (!foundTitle) {
                        if (mSevenTask != null) {
                            startIcyMetadataTask(mSevenTask.getSpec());
                            mSevenTask = null;
                        }
                        return;
                    }

                    mSevenTask = null;

                    // Polling continues only while the current file is not the one last marked
                    // bad. For example, on an unconstrained network the next run starts 10 s
                    // later.
                    if (canTry7Html(mCurrentItem.getFile())) {
                        interval = (NetUtils.isNetworkConstrained(AudioService.this))
                                ? SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED
                                : SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED;
                        registerSevenTaskStarter(mCurrentItem.getFile(), interval);
                    }
                }

                @Override
                public void onError(String spec, int errorCode) {
                    // Marking the spec bad makes canTry7Html false for it, so later startSevenTask
                    // calls go straight to IceCast and registerSevenTaskStarter refuses the spec.
                    // Other error codes change nothing here.
                    if (errorCode == SevenTask.ERROR_BAD_PAGE ||
                            errorCode == SevenTask.ERROR_BAD_URL) {
                        mLastBad7Html = spec;
                        removeSevenTaskStarter();
                    }
                }
            };

    /**
     * Posted after a failed prepare or an illegal player state to run playCurrentItem again.
     * onDestroy removes it so it cannot fire after shutdown.
     */
    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            playCurrentItem();
        }
    };

    // Playback position to seek to on next preparing of the media player.
    private int mSeekTo = -1;
    /**
     * Target of a seek still in progress: configAndStartMediaPlayer sets it and onSeekComplete
     * resets it to -1. While it is set, getCurrentPosition reports the target instead of the
     * player's position.
     */
    private int mSeekingTo = -1;

    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "mAudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            String playlistId;
            // The binder must be the LocalBinder returned by AudioCacheService, or this cast
            // fails.
            LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service;

            mAudioCacheService = binder.getService();
            mBoundToCache = true;

            // A parked request runs here only if its playlist is already set. Otherwise it keeps
            // waiting for the playlist manager receiver, which in turn defers to this method while
            // a bind is in progress.
            if (mPendingPlayIntent != null && mPlaylist != null) {
                playlistId = mPendingPlayIntent.getStringExtra(PLAYLIST_ID);
                if (playlistId != null && playlistId.equals(mPlaylist.getPlaylistId())) {
                    processPlayRequest(mPendingPlayIntent);
                    mPendingPlayIntent = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // mBindingToCache stays true, so bindToAudioCache won't bind again and
            // isUsingAudioCache still reports true until an unbind.
            mBoundToCache = false;
            mAudioCacheService = null;
        }
    };

    /**
     * Both names are compared with trailing slashes trimmed, so a file ending in a slash matches
     * the same file without it. An empty mFileBeingPlayed means nothing has been prepared and
     * started.
     */
    private boolean alreadyPlayingTheCurrentItem() {
        return mCurrentItem != null && mFileBeingPlayed != null && mFileBeingPlayed.length() != 0 &&
               AudioItem.trimTrailingSlash(mFileBeingPlayed).equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile()));
    }

    private boolean alreadyPreparingTheCurrentItem() {
        return mCurrentItem != null && mFileBeingPrepared != null && mFileBeingPrepared.length() != 0 &&
               AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile()));
    }

    /**
     * Same test as above, but against the playlist's current item, which a new play request may
     * already have changed while the item being prepared is older.
     */
    private boolean alreadyPreparingTheCurrentItemInPlaylist() {
        return mPlaylist != null && mPlaylist.getCurrentItem() != null && mFileBeingPrepared != null &&
                mFileBeingPrepared.length() != 0 &&
                AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(AudioItem.trimTrailingSlash(mPlaylist.getCurrentItem().getFile()));
    }

    /**
     * The service is started as well as bound, so it keeps running after this one unbinds. The
     * flags prevent a second bind while the first is pending or connected.
     */
    private void bindToAudioCache() {
        Intent intent;

        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * False for a null spec and for the single spec last marked bad. Only one bad spec is
     * remembered, so marking another makes the earlier one eligible again.
     */
    private boolean canTry7Html(String spec) {
        return spec != null && !spec.equals(mLastBad7Html);
    }

    void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastNowPlayingTextChanged() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the position together with the file it applies to, so a receiver can ignore positions
     * for another item. The file is an empty string when no item is current.
     */
    void broadcastPositionChanged(int seekTo) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_POSITION_CHANGED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(SEEK_POSITION, seekTo);
        intent.putExtra(FILE, (mCurrentItem != null) ? mCurrentItem.getFile() : "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also carries the player type and the current item, which may be null.
     */
    void broadcastStateChange(State state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATE_CHANGED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATE, state.name());
        intent.putExtra(PLAYER_TYPE, getPlayerType());
        intent.putExtra(CURRENT_ITEM, mCurrentItem);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastTrackChange(int trackIndex) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_TRACK_CHANGED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(TRACK_INDEX, trackIndex);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The starter is removed first so that a pending delayed start cannot launch a new task after
     * the cancel.
     */
    protected void cancelIcyMetadataTask() {
        removeIcyMetadataTaskStarter();
        if (mIcyMetadataTask != null) {
            mIcyMetadataTask.cancel(true);
            mIcyMetadataTask = null;
        }
    }

    protected void cancelMediaMetadataTask() {
        if (mMediaMetadataTask != null) {
            mMediaMetadataTask.cancel(true);
            mMediaMetadataTask = null;
        }
    }

    protected void cancelSevenTask() {
        removeSevenTaskStarter();
        if (mSevenTask != null) {
            mSevenTask.cancel(true);
            mSevenTask = null;
        }
    }

    /**
     * Nulling the builder forces the next notification to be built from scratch, which drops any
     * ticker set on the old builder.
     */
    private void cancelNotification() {
        mNotificationManager.cancel(getNotificationId());
        mNotificationBuilder = null;
    }

    /**
     * Called after a prepare, on resume and on focus changes. The steps run in order: a focus
     * check that may pause, then volume, looping and any pending seek, then start, and finally
     * title lookup.
     */
    void configAndStartMediaPlayer() {
        if (mPlayer == null)
            return;

        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                // The position is stored in the cache so that a later play of this file can resume
                // where focus was lost.
                if (mAudioCacheService != null && mCurrentItem != null) {
                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION))
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
                // Remembers that the pause came from losing focus, so that the next start through
                // this method restores the Playing state and notification.
                mLostFocusWhilePlaying = true;
                setState(State.Paused);
                updateNotification(getSongTitle() + " (" +
                        getString(R.string.audio_notification_paused) + ")");
            }
            // Returning here leaves mSeekTo untouched, so a pending seek is applied on the next
            // call that has focus.
            return;
        }

        if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME))
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);    // we'll be relatively quiet
        } else {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME))
                mPlayer.setVolume(1.0f, 1.0f); // we can be loud
        }

        // Looping follows the ONE_TRACK repeat mode. MediaPlayer doesn't call onCompletion while
        // looping, so the playlist does not advance.
        if (mPlaylist != null) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING))
                mPlayer.setLooping((mPlaylist.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK));
        }

        if (mSeekTo != -1) {
            // Only seek if the position actually changes.
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) &&
                    mPlayer.getCurrentPosition() != mSeekTo) {
                // Recording the target lets getCurrentPosition report it until onSeekComplete
                // arrives.
                mSeekingTo = mSeekTo;
                mPlayer.seekTo(mSeekTo);
            }
            // The pending seek is discarded even if no seek was made, for example when the player
            // is already at that position or cannot seek.
            mSeekTo = -1;
        }

        // Start is called only when the player is not playing, so a focus change during playback
        // only adjusts the volume.
        if (!mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.START))
        {
            mPlayer.start();

            // If playback was paused by a loss of audio focus, go back to the Playing state.
            if (mLostFocusWhilePlaying) {
                setState(State.Playing);
                updateNotification(getSongTitle() + " (" +
                        getString(R.string.audio_notification_playing) + ")");
                mLostFocusWhilePlaying = false;
            }
        }

        // Runs on every call. startSevenTask skips a spec that already has a running task, and
        // embedded metadata is read only while the item has no title.
        if (mCurrentItem != null) {
            if (mCurrentItem.getTrackType().isShoutcast()) {
                startSevenTask(mCurrentItem.getFile());
            } else if (mCurrentItem.getTitle() == null || mCurrentItem.getTitle().length() == 0) {
                setCurrentItemTitleFromMediaMetadata();
            }
        }
    }

    /**
     * A reused player is reset to idle when the wrapper allows it. Otherwise getNewMediaPlayer
     * replaces the player inside the wrapper, and the listeners set here are expected to carry
     * over.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayerWrapper();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            // We want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnInfoListener(this);
        } else {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET))
                mPlayer.reset();
            else
                mPlayer.getNewMediaPlayer();
        }
    }

    /**
     * Returns the empty item instead of null, so callers need no null check.
     */
    public AudioItem getCurrentItem() {
        if (mCurrentItem != null)
            return mCurrentItem;

        return AudioItem.emptyItem();
    }

    /*
     * Returns the current playback position in milliseconds.
     */
    public int getCurrentPosition() {
        // A pending seek comes first, then a seek in progress, then the player. For example,
        // seekTo(30000) while stopped makes this return 30000 until configAndStartMediaPlayer
        // applies it. Without a player it returns -1.
        if (mSeekTo >= 0) {
            return mSeekTo;
        }

        if (mSeekingTo >= 0) {
            return mSeekingTo;
        }

        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }

        return -1;
    }

    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    public String getCurrentTrackTitle() {
        return getSongTitle();
    }

    /*
     * Returns the playback duration in milliseconds, if it's a file being
     * played.  Otherwise it returns -1.
     */
    public int getDuration() {
        // A player that is preparing has no duration yet, so only the Playing and Paused states
        // ask the player.
        if (mPlayer != null && (mState == State.Playing || mState == State.Paused)) {
            return mPlayer.getDuration();
        }

        return -1;
    }

    /**
     * Built once and then reused, because abandonFocus on API 26 and later must receive the same
     * request object that was used to request focus. It needs mAudioFocusHelper from onCreate as
     * its listener, and delayed gain and will-pause-when-ducked are set so ducking is reported to
     * the helper.
     */
    AudioFocusRequest getFocusRequest() {
        if (mFocusRequest == null) {
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getPlaybackAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(mAudioFocusHelper)
                    .build();
        }

        return mFocusRequest;
    }

    /**
     * A single fixed id is shared by startForeground and notify, so every update replaces the same
     * notification.
     */
    int getNotificationId() {
        return 1;
    }

    /**
     * Unlike getSongTitle, this adds the description unless the player type is 2, so a title of
     * News with description Live gives News (Live). It shows the buffering text while preparing an
     * item that is neither an asset nor external.
     */
    String getNowPlayingText() {
        if (mCurrentItem == null ||
                mCurrentItem.getFile() == null || "".equals(mCurrentItem.getFile())) {
            return getString(R.string.no_track);
        }

        String trackName = mCurrentItem.getTitle();
        if (trackName == null || "".equals(trackName))
            trackName = mCurrentItem.getFile();

        if (mPlayerType != 2 &&
                mCurrentItem.getDescription() != null &&
                !"".equals(mCurrentItem.getDescription()))
        {
            trackName += (" (" + mCurrentItem.getDescription() + ")");
        }

        if (mState == State.Preparing && !mCurrentItem.isAsset() && !mCurrentItem.isExternal()) {
            return getString(R.string.buffering);
        }

        return trackName;
    }

    public String getPauseAction() {
        return AudioService.ACTION_PAUSE;
    }

    public String getPlayAction() {
        return AudioService.ACTION_PLAY;
    }

    /**
     * Music content for media usage, built once and shared by the player and the focus request.
     */
    AudioAttributes getPlaybackAttributes() {
        if (mPlaybackAttributes == null) {
            mPlaybackAttributes = (new AudioAttributes.Builder())
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }

        return mPlaybackAttributes;
    }

    int getPlayerType() {
        return mPlayerType;
    }

    Playlist getPlaylist() {
        return mPlaylist;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (mPlaylist != null)
                ? mPlaylist.getPlaylistMode()
                : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (mPlaylist != null) ? mPlaylist.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    public String getRewindAction() {
        return AudioService.ACTION_REWIND;
    }

    public String getSkipAction() {
        return AudioService.ACTION_SKIP;
    }

    String getSongTitle() {
        if (mCurrentItem == null ||
                mCurrentItem.getFile() == null || "".equals(mCurrentItem.getFile())) {
            return getString(R.string.no_track);
        }

        String trackName = mCurrentItem.getTitle();
        if (trackName == null || "".equals(trackName))
            trackName = mCurrentItem.getFile();

        return trackName;
    }

    public State getState() {
        return mState;
    }

    public String getStopAction() {
        return AudioService.ACTION_STOP;
    }

    public String getUrlAction() {
        return AudioService.ACTION_URL;
    }

    /**
     * Focus is abandoned only when held. If abandoning fails the state stays Focused, so the next
     * tryToGetAudioFocus will not request focus again.
     */
    void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocus == AudioFocus.Focused &&
                    mAudioFocusHelper != null &&
                    mAudioFocusHelper.abandonFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
        else if (mAudioFocus == AudioFocus.Focused &&
                mAudioFocusHelper != null &&
                mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /*
     * Returns true if the AudioService is neither stopped nor preparing.
     */
    public boolean isAlive() {
        return (mState != State.Stopped && mState != State.Preparing);
    }

    public boolean isAssetDataSource() {
        return (mPlayer != null) ? mPlayer.isAssetDataSource() : false;
    }

    public boolean isExternalDataSource() {
        return (mPlayer != null) ? mPlayer.isExternalDataSource() : false;
    }

    public boolean isPaused() {
        return (mPlayer != null && mPlayer.getState() == MediaPlayerWrapper.State.PAUSED);
    }

    /**
     * Asks the wrapper, not mState, so it is true only when a prepared player is actually playing
     * or paused.
     */
    private boolean isPlayingOrPaused() {
        return (mPlayer != null) ? (mPlayer.isPlaying() || mPlayer.isPaused()) : false;
    }

    public boolean isPlaying() {
        return (mPlayer != null) ? mPlayer.isPlaying() : false;
    }

    private boolean isPreparing() {
        return (mPlayer != null) ? (mPlayer.getState() == MediaPlayerWrapper.State.PREPARING) : false;
    }

    public boolean isRemoteDataSource() {
        return (mPlayer != null) ? mPlayer.isRemoteDataSource() : false;
    }

    private boolean isShoutcast() {
        return (mCurrentItem != null &&
                mCurrentItem.getTrackType() != null &&
                mCurrentItem.getTrackType().isShoutcast());
    }

    public boolean isStopped() {
        return (mState == State.Stopped);
    }

    /**
     * True while a bind is still pending, before the cache service is connected.
     */
    public boolean isUsingAudioCache() {
        return (mUseAudioCache && (mBoundToCache || mBindingToCache));
    }

    /**
     * Hands the service itself to same-process clients through a LocalBinder. onUnbind returns
     * true, so later binds get onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * The stored cache position is reset to 0 so the finished file starts from the beginning next
     * time. If the playlist reports another track to play, it is prepared with ticker text.
     * Otherwise playback stops and mCurrentItem follows the playlist, becoming null when the
     * playlist has no current track.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        cancelMediaMetadataTask();
        cancelSevenTask();

        if (mPlaylist == null)
            return;

        if (mAudioCacheService != null && mCurrentItem != null) {
            mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
        }
        if (mPlaylist.onTrackFinished()) {
            // The notification is cancelled so that onPrepared rebuilds it through startForeground
            // with the ticker for the new track.
            cancelNotification();
            mShowTickerText = true;
            playCurrentTrackInPlaylist();
        }
        else {
            processStopRequest();
            if (mPlaylist.getCurrentTrack() == -1) {
                mCurrentItem = null;
                return;
            }
            mCurrentItem = mPlaylist.getCurrentItem();
        }
    }

    /**
     * Receiver registration failures are swallowed. The wifi lock is not reference counted, so one
     * release drops it however many times playCurrentItem acquired it. Below API 8 no focus helper
     * exists, so focus is treated as always held.
     */
    @Override public void onCreate() {
        super.onCreate();
        try {
            getApplicationContext().registerReceiver(audioIntentReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppPlayer-AudioService");
        if (mWifiLock != null) {
            mWifiLock.setReferenceCounted(false);
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.status_playing),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),
                    this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always
            // "have" audio focus
        }

        if (this.mUseAudioCache) {
            bindToAudioCache();
        }
    }

    /**
     * Receivers, cache binding and tasks are released before the state changes. Because the cache
     * was unbound first, setState here writes no cache status and only broadcasts Stopped.
     */
    @Override
    public void onDestroy() {
        try {
            getApplicationContext().unregisterReceiver(audioIntentReceiver);
        } catch (Exception e) {
        }

        unbindFromAudioCache();
        unregisterPlaylistManagerReceiver();

        // Stop IceCast and 7-Stream Retriever Tasks and clear their starters.
        cancelIcyMetadataTask();
        removeIcyMetadataTaskStarter();

        cancelSevenTask();
        removeSevenTaskStarter();

        cancelMediaMetadataTask();

        // Service is being killed, so make sure we release our resources
        mHandler.removeCallbacks(mRetryRunnable);
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        super.onDestroy();
    }

    /*
     * Called when media player is done preparing.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Not preparing anymore.
        mFileBeingPrepared = "";
        // A completed prepare ends both retry cycles, so a later failure gets its own retry again.
        mRetryingAfterError = false;
        mRetryingAfterIllegalState = false;

        // If we were paused while the preparation was taking place,
        // playback is not started here.
        if (mState == State.Paused) {
            // Clearing the played file means alreadyPlayingTheCurrentItem stays false, so a later
            // play request that reaches playSameFile prepares the file again instead of resuming
            // it.
            cancelNotification();
            mFileBeingPlayed = "";
        }
        else {
            setState(State.Playing);
            // Recorded so that alreadyPlayingTheCurrentItem can recognise this file, with trailing
            // slashes ignored.
            mFileBeingPlayed = (mCurrentItem != null) ? mCurrentItem.getFile() : "";
            String title = "" + getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
            // Ticker text is shown only once, after a track finished and handed over, by
            // rebuilding the foreground notification.
            if (mShowTickerText) {
                cancelNotification();
                setUpAsForeground(title, title);
                mShowTickerText = false;
            }
            else
                updateNotification(title, null);
            configAndStartMediaPlayer();
        }
        // Broadcast in both branches so that receivers replace the buffering text.
        broadcastNowPlayingTextChanged();
    }

    /**
     * Only buffering start shows a toast. Returning true reports every info event as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Toast.makeText(this, R.string.buffering, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Only failures during prepareAsync get a retry, and only one. The first failure sets
     * mRetryingAfterError and posts mRetryRunnable, and a second failure clears the flag and falls
     * through to handleError.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mPlayer != null && mPlayer.getLastAction() == MediaPlayerWrapper.Action.PREPARE_ASYNC) {
            if (!mRetryingAfterError) {

                // For a shoutcast stream, first check with a 7-Stream HTML grab
                // whether the stream is online.  If it is, retry; otherwise
                // raise the error.
                if (isShoutcast() && canTry7Html(mCurrentItem.getFile())) {
                    // For a shoutcast item, a one-off SevenTask decides the outcome: an online
                    // stream is retried after 100 ms, an offline one or an empty answer is
                    // reported as an error, and until then the service stays as it is.
                    SevenTask.Listener sevenTaskListener =
                            new SevenTask.Listener() {
                                @Override
                                public void onCompleted(SevenData sevenItem) {
                                    if (sevenItem != null && sevenItem != SevenData.emptyItem()) {
                                        if (!sevenItem.isStreamOnline()) {
                                            handleError(getString(R.string.shoutcast_stream_offline));
                                        }
                                        else if (!mRetryingAfterError) {
                                            // The retry is posted before the player is replaced,
                                            // but it runs later on the same looper. mState is set
                                            // directly to Stopped, so playCurrentItem does not
                                            // skip the retry as a duplicate prepare.
                                            mHandler.postDelayed(mRetryRunnable, 100);
                                            mPlayer.getNewMediaPlayer();
                                            mState = State.Stopped;
                                            mRetryingAfterError = true;
                                        }
                                        else {
                                            handleError(getString(R.string.error_accessing_audio_file));
                                        }
                                    }
                                    else {
                                        handleError(getString(R.string.error_accessing_audio_file));
                                    }

                                    mSevenTask = null;
                                }

                                @Override
                                public void onError(String spec, int errorCode) {
                                    if (errorCode == SevenTask.ERROR_BAD_PAGE ||
                                            errorCode == SevenTask.ERROR_BAD_URL) {
                                        mLastBad7Html = spec;
                                        removeSevenTaskStarter();
                                    }
                                }
                            };

                    // Any earlier SevenTask reference is replaced by this one-off task. Its
                    // listener clears mSevenTask when it completes.
                    mSevenTask = new SevenTask(sevenTaskListener);
                    mSevenTask.execute(mCurrentItem.getFile());

                    return true;
                }

                // Retries if we're not playing from a shoutcast/IceCast/7-stream feed.
                mHandler.postDelayed(mRetryRunnable, 10);
                // A non-shoutcast item is retried 10 ms later on a fresh player, with the state
                // set directly to Stopped without a broadcast.
                mPlayer.getNewMediaPlayer();
                mState = State.Stopped;
                mRetryingAfterError = true;

                return true;
            }
            // The flag is cleared on the second failure so that the next request can retry once
            // again.
            mRetryingAfterError = false;
        }

        handleError(getString(R.string.error_accessing_audio_file));

        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called for it.
        return true;
    }

    /**
     * A null intent is ignored. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (AudioService.ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (AudioService.ACTION_PAUSE.equals(action)) {
                boolean ignorePauseIfStopped = intent.getBooleanExtra(IGNORE_PAUSE_IF_STOPPED, false);
                processPauseRequest(ignorePauseIfStopped);
            } else if (AudioService.ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (AudioService.ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (AudioService.ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (AudioService.ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (AudioService.ACTION_START.equals(action)) {
                // A value of -1 means no type was given, and type 2 turns the audio cache on.
                int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
                if (playerType != -1) {
                    setPlayerType(playerType);
                    setUseAudioCache(playerType == 2);
                }
            } else if (AudioService.ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (AudioService.ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Called when we have regained audio focus.
    @Override
    public void onGainedAudioFocus() {
        // Playback restarts only in the Playing state, so a paused player stays paused when focus
        // returns.
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mState == State.Playing) {
            configAndStartMediaPlayer();
        }
    }

    /*
     * Called when audio focus is lost; canDuck tells whether we may keep
     * playing at a lower volume.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Losing focus without ducking makes configAndStartMediaPlayer pause and set
        // mLostFocusWhilePlaying, while ducking only lowers the volume to DUCK_VOLUME.
        mAudioFocus = (canDuck) ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // Start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying())
            configAndStartMediaPlayer();
    }

    /*
     * Called when a seek operation has completed.
     */
    @Override
    public void onSeekComplete(MediaPlayer player) {
        mSeekingTo = -1;
    }

    /**
     * The main prepare path: it picks a data source, marks the service Preparing, shows the
     * loading notification and calls prepareAsync, and then onPrepared or onError continues. Audio
     * attributes are set before the data source and the prepare.
     */
    void playCurrentItem() {
        updateCurrentTrack();

        // If we're already preparing that same file, don't redo it.
        if (mState == State.Preparing && !mRetryingAfterIllegalState && !mRetryingAfterError &&
            alreadyPreparingTheCurrentItem() && isPreparing())
        {
            return;
        }

        // Cleared before starting, so if an exception aborts the prepare, no alreadyPreparing
        // check matches a half-started file.
        mFileBeingPrepared = "";

        mFileBeingPlayed = "";
        if (mCurrentItem != null) {
            tryToGetAudioFocus();
            try {
                String fileName = mCurrentItem.getFile();

                if (fileName != null) {
                    mIsStreaming = mCurrentItem.isStreaming();
                    createMediaPlayerIfNeeded();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mPlayer.setAudioAttributes(getPlaybackAttributes());
                    } else {
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    // The playlist folder is prefixed to asset names, so folder audio and file
                    // a.mp3 give audio/a.mp3. The descriptor is closed in finally whether or not
                    // setDataSource succeeds.
                    if (mCurrentItem.isAsset()) {
                        AssetFileDescriptor fd;
                        String folderName = (mPlaylist != null) ? mPlaylist.getFolder() : "";
                        String path = (folderName != null && !"".equals(folderName)) ? folderName + "/" + fileName : fileName;
                        fd = getAssets().openFd(path);
                        try {
                            mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        } finally {
                            fd.close();
                        }
                    }
                    else {
                        // A cached file plays from local storage and is marked PLAYING, using a
                        // path on API 16 and later and a URI before that. Otherwise the item's
                        // file is used directly and marked STREAMING.
                        if (mAudioCacheService != null && mAudioCacheService.isCached(fileName)) {
                            String path;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                path = mAudioCacheService.getCacheFilePath(fileName);
                            else
                                path = mAudioCacheService.getCacheFileUri(fileName);
                            mPlayer.setDataSource(path);
                            mAudioCacheService.setStatus(fileName, CacheItem.Status.PLAYING);
                        }
                        else {
                            mPlayer.setDataSource(fileName);
                            if (mAudioCacheService != null)
                                mAudioCacheService.setStatus(fileName, CacheItem.Status.STREAMING);
                        }
                        // Shoutcast title polling starts while the stream is still preparing.
                        if (mCurrentItem.getTrackType().isShoutcast())
                            startSevenTask(fileName);
                    }

                    // Preparing is set before the notification and broadcasts, so
                    // getNowPlayingText already reports buffering for remote items.
                    setState(State.Preparing);

                    setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_loading) + ")", null);

                    mFileBeingPrepared = fileName;
                    mPlayer.prepareAsync(); // prepare async to not block main thread

                    // Reaching this point means no illegal state arose, which ends that retry
                    // cycle.
                    mRetryingAfterIllegalState = false;

                    // If we're streaming from the internet, we want to keep Wifi alive.
                    try {
                        // The lock is not reference counted, so acquiring it again on each prepare
                        // needs only one release.
                        if (mIsStreaming) {
                            mWifiLock.acquire();
                        } else if (mWifiLock.isHeld()) {
                            mWifiLock.release();
                        }
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    handleError(getString(R.string.error_current_item_has_no_file));
                }
            } catch (IllegalStateException e) {
                // If it's not the first time, we don't want to keep retrying
                if (!mRetryingAfterIllegalState) {
                    // The first illegal state posts a retry in 100 ms and resets the player
                    // through unprotected(). If that reset also fails, a new player replaces it
                    // and the state becomes Stopped without a broadcast.
                    mRetryingAfterIllegalState = true;
                    mHandler.postDelayed(mRetryRunnable, 100); // Retry after 0.1 seconds.
                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                        try {
                            mPlayer.unprotected().reset(); // Restart over
                        }
                        catch (IllegalStateException ise) {
                            ise.printStackTrace();
                            mPlayer.getNewMediaPlayer();
                            mState = State.Stopped;
                        }
                    } else {
                        mPlayer.getNewMediaPlayer();
                        mState = State.Stopped;
                    }
                } else {
                    // A second consecutive illegal state becomes an error and clears the flag for
                    // later requests.
                    mRetryingAfterIllegalState = false;
                    e.printStackTrace();
                    handleError(getString(R.string.audio_stream_error));
                }
            } catch (IllegalArgumentException e) {
                // A bad argument or an I/O failure, such as a missing asset, is reported at once
                // without a retry.
                e.printStackTrace();
                handleError(getString(R.string.error_accessing_audio_file));
            } catch (IOException e) {
                e.printStackTrace();
                handleError(getString(R.string.error_accessing_audio_file));
            }
        }
        else {
            handleError(getString(R.string.no_track));
        }
    }

    /**
     * freshStart is true when the current item has the same file as the playlist's current item,
     * so that file can be reused rather than prepared again.
     */
    void playCurrentTrackInPlaylist() {
        playCurrentTrackInPlaylist((mPlaylist != null) &&
                AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
    }

    /**
     * Three outcomes: an identical item reuses the player, the same file with different details
     * refreshes the title and then reuses the file, and anything else cancels the old title tasks
     * and prepares the new item.
     */
    void playCurrentTrackInPlaylist(boolean freshStart) {
        if (mPlaylist == null) {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));
            return;
        }

        // Whether the playlist's current item is the very item we already have.
        boolean sameItem = freshStart &&
                (mCurrentItem != null && mCurrentItem.equals(mPlaylist.getCurrentItem()));

        // From here on the playlist's item is current, even if the branch taken below only reuses
        // the loaded file.
        mCurrentItem = mPlaylist.getCurrentItem();
        if (mCurrentItem != null) {
            boolean samePlaylist = (mCurrentPlaylistId != null && mCurrentPlaylistId.equals(mPlaylist.getPlaylistId()));
            mCurrentPlaylistId = mPlaylist.getPlaylistId();

            // Show the notification when switching to a different playlist.
            if (!samePlaylist) {
                setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            }

            // sameItem needs full equality, not just the same file, so a changed title or
            // description goes to the branch below to refresh it.
            if (sameItem) {
                playSameFile();
            }
            else {
                if (freshStart) {
                    updateNotification(getSongTitle());
                    if (mCurrentItem.getTrackType().isShoutcast())
                        startSevenTask(mCurrentItem.getFile());
                    else if (mCurrentItem.getTitle() == null || mCurrentItem.getTitle().length() == 0) {
                        setCurrentItemTitleFromMediaMetadata();
                    }
                    else {
                        broadcastNowPlayingTextChanged();
                    }
                    playSameFile();
                }
                else {
                    cancelIcyMetadataTask();
                    cancelMediaMetadataTask();
                    cancelSevenTask();
                    playCurrentItem();
                }
            }
        }
        else {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.no_current_track));
        }
    }

    /**
     * The URL becomes a URI-type item outside any playlist. The track index is set to -2 in both
     * the service and the playlist and broadcast.
     */
    void playFromUrl(String url, String title, String description) {
        mCurrentItem = new AudioItem.Builder()
                .setFile(url)
                .setTitle(title)
                .setDescription(description)
                .setTrackType(AudioItem.TrackType.URI)
                .build();

        setCurrentTrack(-2);

        tryToGetAudioFocus();

        // Tasks for the old item are cancelled so that their results cannot overwrite the new
        // item's title.
        cancelIcyMetadataTask();
        cancelMediaMetadataTask();
        cancelSevenTask();
        playCurrentItem();
    }

    /**
     * The playlist is advanced as a manual advance before the resulting item is played.
     */
    void playNextTrackInPlaylist() {
        if (mPlaylist == null) {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));
            return;
        }

        mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
        playCurrentTrackInPlaylist();
    }

    /**
     * Unlike processPauseRequest, a stopped service stays stopped. A pause during preparation lets
     * the prepare finish but keeps onPrepared from starting playback.
     */
    void processPauseIfPlayingRequest() {
        if (mState == State.Playing) {
            // Pause media player and cancel the 'foreground service' state.
            if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                setState(State.Paused);
                mPlayer.pause();
                if (mAudioCacheService != null && mCurrentItem != null) {
                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                    }
                }
                // Releases foreground status and its notification, the title tasks and the wifi
                // lock, but keeps the prepared player so resuming needs no new prepare.
                relaxResources(false, true); // while paused, we always retain the MediaPlayer
                giveUpAudioFocus();
            }
        }
        else if (mState == State.Preparing) {
            setState(State.Paused);
            relaxResources(false, true); // while paused, we always retain the MediaPlayer
            giveUpAudioFocus();
        }
    }

    /**
     * When stopped and not told to ignore it, this prepares the current item and then marks it
     * Paused, so onPrepared loads the file without starting it. Playing stores the position in the
     * cache, and Preparing only changes the state.
     */
    void processPauseRequest(boolean ignorePauseIfStopped) {
        if (mState == State.Playing) {
            // Pause media player and cancel the 'foreground service' state.
            if (mPlayer == null || (!mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE))) {
                return;
            }

            setState(State.Paused);
            mPlayer.pause();
            if (mAudioCacheService != null && mCurrentItem != null) {
                if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
            }
        }
        else if (mState == State.Preparing) {
            setState(State.Paused);
        }
        else if (mState == State.Stopped) {
            if (!ignorePauseIfStopped) {
                if (mPlaylist != null) {
                    mCurrentPlaylistId = mPlaylist.getPlaylistId();
                    mCurrentItem = mPlaylist.getCurrentItem();
                } else {
                    mCurrentPlaylistId = null;
                }
                playCurrentItem();
                setState(State.Paused);
            } else {
                return;
            }
        }
        else {
            return;
        }

        relaxResources(false, true); // while paused, we always retain the MediaPlayer
        giveUpAudioFocus();
    }

    /**
     * Resumes only when the intent's AUDIO_ITEM equals the current item. The position stored in
     * the cache is refreshed only for files the cache already holds.
     */
    void processPlayIfPausedRequest(Intent intent) {
        if (mState == State.Paused && mCurrentItem != null) {
            AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
            if (mCurrentItem.equals(audioItem)) {
                if (mAudioCacheService != null && isPlayingOrPaused() && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    if (mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                    }
                }
                tryToGetAudioFocus();
                mRetryingAfterError = false;
                mRetryingAfterIllegalState = false;
                setState(State.Playing);
                setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                configAndStartMediaPlayer();
            }
        }
    }

    /**
     * If PLAYLIST_ID is absent or matches the current playlist, the request is handled now.
     * Otherwise the playlist is loaded first through the playlist manager, and the request is
     * parked until it answers.
     */
    void processPlayRequest(Intent intent) {
        String playlistId = intent.getStringExtra(PLAYLIST_ID);

        if (playlistId == null || (mPlaylist != null && playlistId.equals(mPlaylist.getPlaylistId()))) {
            // Remember the current position of the current track in the cache.
            if (mAudioCacheService != null && mCurrentItem != null && isPlayingOrPaused()) {
                if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    if (mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                    }
                }
            }

            // For example, TRACK_INDEX 5 with SEEK_TO 90000 selects track 5 and resumes it at 90
            // s.
            int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(SEEK_TO, 0);

            int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
            if (playerType != -1) {
                setPlayerType(playerType);
                setUseAudioCache(playerType == 2);
            }
            // A seek of 0 or less is not stored, so a request that starts at the beginning leaves
            // any existing pending seek in place.
            if (seekTo > 0)
                mSeekTo = seekTo;
            tryToGetAudioFocus();
            mRetryingAfterError = false;
            mRetryingAfterIllegalState = false;

            // If preparing a different item than the playlist's current one, cancel it.
            if (mState == State.Preparing && mPlayer != null) {
                // A prepare already running for the playlist's current item is kept. Any other
                // prepare is dropped by replacing the player without a broadcast.
                if (!alreadyPreparingTheCurrentItemInPlaylist()) {
                    mPlayer.getNewMediaPlayer();
                    mState = State.Stopped;
                }
            }

            // For example, if the current item is at track 3 and track 5 names the same file,
            // newTrackHasSameFile is true and resumeSamePlaylistAtCurrentTrack is false, so the
            // loaded file is seeked rather than prepared again.
            boolean newTrackHasSameFile = (trackIndex != -1) && currentTrackHasSameFileAsPlaylistTrack(trackIndex);
            boolean resumeSamePlaylistAtCurrentTrack = (trackIndex == -1) ||
                    (mPlaylist != null && mPlaylist.getCurrentTrack() == trackIndex);
            if (mPlaylist != null && trackIndex != -1) {
                setCurrentTrack(trackIndex);
            }

            // When paused with no index, or with an index naming the same file, playback resumes.
            // A seek is made only when a different playlist position names that same file.
            if (mState == State.Paused && mCurrentItem != null && (trackIndex == -1 || newTrackHasSameFile)) {
                // If it's the same item we're playing, just continue
                if (newTrackHasSameFile && !resumeSamePlaylistAtCurrentTrack &&
                        !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) &&
                        seekTo >= 0) {
                    mPlayer.seekTo(seekTo);
                    broadcastPositionChanged(seekTo);
                }
                resumePlaybackFromPaused((trackIndex != -1), newTrackHasSameFile);
            }
            else if (mState == State.Playing) {
                // While Playing, a request without a track index only refreshes focus and the
                // retry flags.
                if (trackIndex != -1) {
                    boolean sameFile = newTrackHasSameFile && !resumeSamePlaylistAtCurrentTrack;
                    if (sameFile && !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) &&
                            seekTo >= 0) {
                        mPlayer.seekTo(seekTo);
                        broadcastPositionChanged(seekTo);
                    }
                    playCurrentTrackInPlaylist(newTrackHasSameFile);
                    // setState is called again while already Playing so that the Playing state and
                    // cache status are broadcast again after the track change.
                    if (mState == State.Playing)
                        setState(State.Playing);
                }
            }
            else if (mState == State.Stopped || mState == State.Preparing) {
                // Stopped or Preparing: if the playlist has no current track it is advanced first,
                // and then that track is played.
                advanceToNextIfNoTrack();
                playCurrentTrackInPlaylist();
            }
            // The playlist has changed
            else if (playlistHasChanged()) {
                // A paused service whose playlist id or current item changed plays the playlist's
                // track instead of resuming the old item.
                advanceToNextIfNoTrack();
                playCurrentTrackInPlaylist();
            }
        }
        else {
            // Load path: the prefix is joined directly to the broadcast suffixes the receiver
            // listens for. Both the prefix and the load intent must be present, or the request is
            // silently dropped.
            String playlistManagerPrefix = intent.getStringExtra(PLAYLIST_MANAGER_PREFIX);
            PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT);

            if (playlistManagerPrefix != null && loadIntent != null) {
                String title = intent.getStringExtra(TITLE);
                setUpAsForeground((title != null)
                        ? title + " (" + getString(R.string.audio_notification_loading) + ")"
                        : "(" + getString(R.string.audio_notification_loading) + ")", null);

                int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
                if (playerType != -1) {
                    setPlayerType(playerType);
                    setUseAudioCache(playerType == 2);
                }

                // The play request is processed once the playlist manager has loaded the playlist.
                mPendingPlayIntent = intent;
                registerPlaylistManagerReceiver(playlistManagerPrefix);
                try {
                    // The receiver is registered before the load intent is sent, so even a quick
                    // answer from the playlist manager is caught.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request, as a failed load does.
                    mPendingPlayIntent = null;
                    unregisterPlaylistManagerReceiver();
                    handleError();
                }
            }
        }
    }

    /**
     * Rewinding near the start goes to the previous track. For example, at 1800 ms, under the 2500
     * ms threshold, it goes back, while at 4000 ms the current track restarts at 0. Shoutcast
     * items always go back because their position has no meaning.
     */
    void processRewindRequest() {
        // Reset the preparing media player.
        if (mState == State.Preparing && mPlayer != null) {
            mPlayer.getNewMediaPlayer();
            mState = State.Stopped;
        }

        if (mState == State.Playing || mState == State.Paused) {
            if (mPlaylist != null && (isShoutcast() || mPlayer == null || mPlayer.getCurrentPosition() < REWIND_THRESHOLD)) {
                mPlaylist.goToPreviousTrack();
                // If the previous track has the same file, the player is sent to 0 and reused
                // instead of preparing the file again.
                boolean resumeTrackAtZero = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());
                if (resumeTrackAtZero && !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }
                playCurrentTrackInPlaylist(resumeTrackAtZero);
            } else {
                if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }
                // Restarting from paused also resumes playback.
                if (mState == State.Paused) {
                    tryToGetAudioFocus();
                    setState(State.Playing);
                    setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                    configAndStartMediaPlayer();
                }
            }
        }
        else {
            // When stopped, or after a prepare was dropped above, the service moves to the
            // previous track and plays it.
            if (mPlaylist != null) {
                mPlaylist.goToPreviousTrack();
                playCurrentTrackInPlaylist();
            }
        }
    }

    /**
     * While playing or paused the playlist advances, and a next track with the same file restarts
     * at 0 without a new prepare. Otherwise playNextTrackInPlaylist advances and plays, or reports
     * that nothing can be played.
     */
    void processSkipRequest() {
        // Reset the preparing media player.
        if (mState == State.Preparing && mPlayer != null) {
            mPlayer.getNewMediaPlayer();
            mState = State.Stopped;
        }

        if (mPlaylist != null && (mState == State.Playing || mState == State.Paused)) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
            boolean resumeTrackAtZero = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());
            if (resumeTrackAtZero && !isShoutcast() && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                mPlayer.seekTo(0);
                broadcastPositionChanged(0);
            }
            playCurrentTrackInPlaylist(resumeTrackAtZero);
        } else {
            playNextTrackInPlaylist();
        }
    }

    /**
     * Acts only when active. Stopped is set first so that the cache status and broadcast show the
     * stop, the stored position is reset to 0, resources and focus are released, and then the
     * service stops itself.
     */
    void processStopRequest() {
        if (mState == State.Playing || mState == State.Paused || mState == State.Preparing) {
            // let go of all resources...
            setState(State.Stopped);
            cancelIcyMetadataTask();
            cancelMediaMetadataTask();
            cancelSevenTask();
            if (mAudioCacheService != null && mCurrentItem != null) {
                mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
            }
            relaxResources(true, true);
            giveUpAudioFocus();

            // Service is no longer necessary. Will be started again if needed.
            stopSelf();

            broadcastNowPlayingTextChanged();
        }
    }

    /**
     * Ignored while Preparing. The URL is taken from the intent's data, which must be set.
     */
    void processUrlRequest(Intent intent) {
        if (mState == State.Playing || mState == State.Paused || mState ==State.Stopped) {
            tryToGetAudioFocus();

            // Create a new AudioItem from the data information in the intent.
            String url = intent.getData().toString();
            String title = intent.getStringExtra(TITLE);
            String description = intent.getStringExtra(DESCRIPTION);

            playFromUrl(url, title, description);
        }
    }

    /**
     * The same as the intent variant, for callers that hold the service through its binder.
     */
    void processUrlRequest(String url, String title, String description) {
        if (mState == State.Playing || mState == State.Paused || mState ==State.Stopped) {
            tryToGetAudioFocus();
            playFromUrl(url, title, description);
        }
    }

    /**
     * The field keeps only the newest runnable, so callers remove any earlier starter first, as
     * the metadata listener does.
     */
    protected void registerIcyMetadataTaskStarter(final String spec, long interval) {
        if (spec != null && interval > 0) {
            mIcyMetadataTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startIcyMetadataTask(spec);
                }
            };
            mHandler.postDelayed(mIcyMetadataTaskStarter, interval);
        }
    }

    /**
     * A spec marked bad is refused here too, so a failing page is never polled again.
     */
    protected void registerSevenTaskStarter(final String spec, long interval) {
        if (spec != null && interval > 0 && canTry7Html(spec)) {
            mSevenTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startSevenTask(spec);
                }
            };
            mHandler.postDelayed(mSevenTaskStarter, interval);
        }
    }

    // Releases resources used by the service for playback. This includes the
    // "foreground service" status, the metadata tasks, the wifi lock and
    // possibly the MediaPlayer.
    //
    //      releaseMediaPlayer - indicates whether the Media Player should also
    //              be released or not
    //
    //      removeForegroundStatus - passed to stopForeground(); whether the
    //              notification is removed as well
    void relaxResources(boolean releaseMediaPlayer, boolean removeForegroundStatus) {
        // Stop being a foreground service.
        stopForeground(removeForegroundStatus);

        // Stop IceCast and 7-Stream Retriever Tasks and clear their starters.
        removeIcyMetadataTaskStarter();
        // Tasks are cancelled after their starters are removed, so no delayed start can relaunch
        // them.
        cancelIcyMetadataTask();

        removeSevenTaskStarter();
        cancelSevenTask();

        // Stop and release the Media Player, if it's available.
        if (releaseMediaPlayer && mPlayer != null) {
            // The player is stopped only while playing and reset only where the wrapper allows,
            // but it is always released and then dropped.
            if (mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.STOP)) {
                mPlayer.stop();
            }

            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                mPlayer.reset();
            }

            mPlayer.release();
            mPlayer = null;
        }

        if (mWifiLock.isHeld())
            mWifiLock.release();
    }

    protected void removeIcyMetadataTaskStarter() {
        if (mIcyMetadataTaskStarter != null) {
            mHandler.removeCallbacks(mIcyMetadataTaskStarter);
            mIcyMetadataTaskStarter = null;
        }
    }

    protected void removeSevenTaskStarter() {
        if (mSevenTaskStarter != null) {
            mHandler.removeCallbacks(mSevenTaskStarter);
            mSevenTaskStarter = null;
        }
    }

    /**
     * Derives the second flag from whether the current item shares its file with the playlist's
     * current item.
     */
    private void resumePlaybackFromPaused(boolean freshStart) {
        boolean resumeSamePlaylistAtCurrentTrack =
                (mPlaylist != null) && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());
        resumePlaybackFromPaused(freshStart, resumeSamePlaylistAtCurrentTrack);
    }

    /**
     * freshStart takes the playlist's current item. If that item doesn't share the loaded file, or
     * there is no such item, it is prepared instead of resumed. Otherwise playback resumes with
     * focus, the Playing state, a foreground notification and a start.
     */
    private void resumePlaybackFromPaused(boolean freshStart, boolean resumeSamePlaylistAtCurrentTrack) {
        if (mPlaylist != null) {
            if (freshStart) {
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                mCurrentItem = mPlaylist.getCurrentItem();

                if (!resumeSamePlaylistAtCurrentTrack || mCurrentItem == null) {
                    advanceToNextIfNoTrack();
                    playCurrentTrackInPlaylist();
                    return;
                }

                if (mCurrentItem.getTrackType().isShoutcast()) {
                    // Cancel a running IceCast metadata task that is for a different file.
                    if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this) &&
                            mIcyMetadataTask != null &&
                            !mIcyMetadataTask.getSpec().equals(mCurrentItem.getFile()))
                    {
                        // An IceCast task still polling for another file is cancelled.
                        // configAndStartMediaPlayer then starts SevenTask polling for the current
                        // file.
                        cancelIcyMetadataTask();
                    }
                } else if (mCurrentItem.getTitle() != null && mCurrentItem.getTitle().length() > 0)
                    broadcastNowPlayingTextChanged();
            }

            tryToGetAudioFocus();

            setState(State.Playing);

            setUpAsForeground(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

            configAndStartMediaPlayer();
        }
        else {
            // Without a playlist this ends in playCurrentTrackInPlaylist, which reports that
            // nothing can be played.
            advanceToNextIfNoTrack();
            playCurrentTrackInPlaylist();
        }
    }

    /*
     * Seeks to the given time, if a media player is instantiated, is playing
     * or paused, and supports seeking.  Otherwise the time is kept for the
     * next start of playback.
     *
     * @param time  The given time (in milliseconds)
     */
    public void seekTo(int time) {
        // Seeks at once only on a player that is playing or paused. Otherwise the time is stored
        // in mSeekTo, which getCurrentPosition reports until configAndStartMediaPlayer applies it.
        if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) &&
                (mState == State.Playing || mState == State.Paused))
        {
            mPlayer.seekTo(time);
        }
        else
        {
            mSeekTo = time;
        }
    }

    /**
     * The listener replaces mCurrentItem with a copy that carries the metadata title, whichever
     * item is current when the task completes. cancelMediaMetadataTask is how track changes keep
     * an old result from being applied.
     */
    protected void setCurrentItemTitleFromMediaMetadata() {
        MediaMetadataTaskCompletedListener metadataTaskListener = new MediaMetadataTaskCompletedListener() {
            @Override
            public void onCompleted(MediaMetadata metadata) {
                // The shared empty sentinel, compared by identity, counts as no metadata and
                // leaves the title unchanged.
                if (metadata != null && metadata != MediaMetadata.emptyItem()) {
                    mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(metadata.getTitle()).build();
                    updateNotification(getSongTitle());
                    broadcastNowPlayingTextChanged();
                }
                mMediaMetadataTask = null;
            }
        };

        if (mCurrentItem.isAsset()) {
            AssetMediaMetadataTask mediaMetadataTask = new AssetMediaMetadataTask(metadataTaskListener);
            mMediaMetadataTask = mediaMetadataTask;
            try {
                AssetFileDescriptor fd;
                String fileName = mCurrentItem.getFile();
                // Assets use the same folder-prefix rule as playCurrentItem. The opened descriptor
                // is handed to the task and not closed here.
                String folderName = (mPlaylist != null) ? mPlaylist.getFolder() : "";
                String path = (folderName != null && !"".equals(folderName)) ? folderName + "/" + fileName : fileName;
                fd = getAssets().openFd(path);
                mediaMetadataTask.execute(fd);
            } catch (IOException e) {
                e.printStackTrace();
                mMediaMetadataTask = null;
            }
        }
        else {
            MediaMetadataTask mediaMetadataTask = new MediaMetadataTask(metadataTaskListener);
            mMediaMetadataTask = mediaMetadataTask;
            mediaMetadataTask.execute(mCurrentItem.getFile());
        }
    }

    void setPlayerType(int playerType) {
        this.mPlayerType = playerType;
    }

    /**
     * The playlist is updated even when the value is unchanged, but a track change is broadcast
     * only when the value differs. setCurrentTrackPrivately sets the same fields without
     * broadcasting.
     */
    private void setCurrentTrack(int value) {
        if (mPlaylist != null)
            mPlaylist.setCurrentTrack(value);

        if (value != mCurrentTrack) {
            mCurrentTrack = value;
            broadcastTrackChange(mCurrentTrack);
        }
    }

    private void setCurrentTrackPrivately(int value) {
        if (mPlaylist != null)
            mPlaylist.setCurrentTrack(value);

        mCurrentTrack = value;
    }

    /**
     * A playlist with different ids first stops playback and releases the player and focus. One
     * with the same ids replaces the object and keeps playback going. Either way the new playlist
     * receives the current state.
     */
    void setPlaylist(Playlist playlist) {
        if (mPlaylist != null && !mPlaylist.hasSameIds(playlist)) {
            setState(State.Stopped);
            relaxResources(true, true);
            giveUpAudioFocus();
        }

        mPlaylist = playlist;
        if (mPlaylist != null)
            mPlaylist.setPlayerState(mState);
    }

    public void setPlaylistMode(Playlist.PlaylistMode value) {
        if (mPlaylist != null)
            mPlaylist.setPlaylistMode(value);
    }

    /**
     * Stored in the playlist and applied to the player at once, so looping changes during
     * playback. An illegal player state is caught and printed.
     */
    public void setRepeatMode(Playlist.RepeatMode value) {
        if (mPlaylist != null) mPlaylist.setRepeatMode(value);

        if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
            try {
                mPlayer.setLooping(value == Playlist.RepeatMode.ONE_TRACK);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cache status per state: Stopped gives STOPPED, Playing gives STREAMING for a remote source
     * and PLAYING otherwise, and Paused stores the position with PAUSED when the player can report
     * it. Preparing writes nothing to the cache, but every state is broadcast.
     */
    protected void setState(State state) {
        mState = state;
        if (mPlaylist != null)
            mPlaylist.setPlayerState(mState);

        if (mCurrentItem != null && mAudioCacheService != null) {
            String fileName = mCurrentItem.getFile();
            if (fileName != null) {
                CacheItem.Status aiStatus;

                if (mState == State.Stopped) {
                    aiStatus = CacheItem.Status.STOPPED;
                    mAudioCacheService.setStatus(fileName, aiStatus);
                }
                else if (mState == State.Playing) {
                    if (mPlayer != null) {
                        // What type of source is the player being fed from, if any?
                        if (mPlayer.isAssetDataSource())
                            aiStatus = CacheItem.Status.PLAYING;
                        else if (mPlayer.isRemoteDataSource())
                            aiStatus = CacheItem.Status.STREAMING;
                        else {
                            if (!mPlayer.isExternalDataSource())
                                mPlayer.isDataSourceFromPath(mAudioCacheService.getCacheFolder());
                            aiStatus = CacheItem.Status.PLAYING;
                        }
                    }
                    else {
                        // Without a player the choice falls back to the flags: a non-streaming
                        // item or a cached file is PLAYING, and anything else is STREAMING.
                        aiStatus = (!mIsStreaming || mAudioCacheService.isCached(fileName)) ?
                                CacheItem.Status.PLAYING : CacheItem.Status.STREAMING;
                    }
                    mAudioCacheService.setStatus(fileName, aiStatus);
                }
                else if (mState == State.Paused) {
                    if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                        mAudioCacheService.setSeekAndStatus(fileName, mPlayer.getCurrentPosition(), CacheItem.Status.PAUSED);
                    }
                    else {
                        mAudioCacheService.setStatus(fileName, CacheItem.Status.PAUSED);
                    }
                }
            }
        }

        broadcastStateChange(state);
    }

    /* Sets the mediaplayer state without updating the cache or broadcasting it */
    protected void setStatePrivately(State state) {
        // Used where listeners and the cache must not see an intermediate state.
        mState = state;
        if (mPlaylist != null)
            mPlaylist.setPlayerState(mState);
    }

    void setUpAsForeground(String text) {
        setUpAsForeground(text, null);
    }

    /*
     * Runs this as a foreground service (supports background playback), with
     * the given text shown in its notification.
     */
    void setUpAsForeground(String text, String ticker) {
        // Needs a playlist to supply the activity class that the notification opens. If that class
        // can't be loaded, the exception is printed and the service is not made foreground.
        if (mPlaylist == null)
            return;

        String className = mPlaylist.getActivityClassName();

        try {
            Class<?> cls = Class.forName(className);
            // Create the Notification that will be displayed to let the user know
            // we're playing.
            // The PendingIntent is the intent to launch when the user clicks the
            // expanded notification.
            Intent clickIntent = new Intent(this, cls);
            // Clear-top and single-top reuse an activity already running. The track index is added
            // for player type 2 or an activity class name ending in _Episode, and the parent stack
            // gives the opened activity a back path.
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (mPlayerType == 2 || className.endsWith("_Episode"))
                clickIntent.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
            clickIntent.putExtra("fromNotification", true);
            PendingIntent pi = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(clickIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            if (mNotificationBuilder == null) {
                mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                        .setPriority(NotificationCompat.PRIORITY_LOW);
            }

            mNotificationBuilder.setTicker(ticker);
            mNotificationBuilder.setContentTitle(getString(R.string.app_name));
            mNotificationBuilder.setContentText(text);
            mNotificationBuilder.setContentIntent(pi);

            // Each call posts the rebuilt notification under the same id and keeps the service in
            // the foreground.
            startForeground(getNotificationId(), mNotificationBuilder.build());
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding and unbinding follow the flag at once, and both are no-ops when already in that
     * state.
     */
    public void setUseAudioCache(boolean value) {
        this.mUseAudioCache = value;
        if (this.mUseAudioCache) {
            bindToAudioCache();
        }
        else {
            unbindFromAudioCache();
        }
    }

    /**
     * A running task for the same spec, compared ignoring case, is left alone. A task for another
     * spec is cancelled and the empty count reset. A new task starts only while the count is under
     * the network-dependent maximum.
     */
    protected void startIcyMetadataTask(String spec) {
        if (spec != null) {
            boolean doStart = true;

            if (mIcyMetadataTask != null) {
                doStart = !spec.equalsIgnoreCase(mIcyMetadataTask.getSpec());
                if (doStart) {
                    // The listener is detached before cancelling so that the cancelled task cannot
                    // report into mIcyMetadataListener and schedule more requests.
                    mIcyMetadataTask.setOnCompletedListener(null);
                    mIcyMetadataTask.cancel(true);
                    mIcyMetadataTask = null;
                    mEmptyMetadataCounter = 0;
                }
            }

            if (doStart) {
                // If we're starting a new IceCast metadata task for the same item, don't
                // reset the consecutive empty metadatas count.
                if (!spec.equalsIgnoreCase(mIcyMetadataTaskLastSpec))
                    mEmptyMetadataCounter = 0;
                mIcyMetadataTaskLastSpec = spec;
                if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this)) {
                    mIcyMetadataTask = new IcyMetadataTask(mIcyMetadataListener,
                            getMaxIcyMetadataHeaderSearchTime(this));
                    mIcyMetadataTask.execute(spec);
                }
            }
        }
    }

    protected void startSevenTask(String spec) {
        if (spec == null)
            return;

        // If the 7.html page can't be used for this spec, try an IceCast
        // metadata task instead.
        if (canTry7Html(spec)) {
            // A SevenTask already running for this spec is kept, so repeated calls from
            // configAndStartMediaPlayer do not start duplicates.
            if (mSevenTask == null || !spec.equals(mSevenTask.getSpec())) {
                mSevenTask = new SevenTask(mSevenTaskListener);
                if (mSevenTask != null)
                    mSevenTask.execute(spec);
            }
        }
        else
            startIcyMetadataTask(spec);
    }

    /**
     * Requests focus only when it is not held, so a ducked or lost state asks again. A refused
     * request leaves the state unchanged.
     */
    void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocus != AudioFocus.Focused &&
                    mAudioFocusHelper != null &&
                    mAudioFocusHelper.requestFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
        else {
            if (mAudioFocus != AudioFocus.Focused &&
                    mAudioFocusHelper != null &&
                    mAudioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    /**
     * Does nothing unless bindService was called.
     */
    private void unbindFromAudioCache() {
        // Unbinds even while a bind is still pending, and clears both flags and the service
        // reference.
        if (mBoundToCache || mBindingToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * A different prefix replaces the old receiver, so only one manager is heard at a time. The
     * same prefix keeps the existing registration.
     */
    private void registerPlaylistManagerReceiver(String playlistManagerPrefix) {
        if (playlistManagerPrefix != null) {
            if (mPlaylistManagerReceiver != null &&
                    !playlistManagerPrefix.equals(mPlaylistManagerPrefix))
            {
                unregisterPlaylistManagerReceiver();
            }

            if (mPlaylistManagerReceiver == null) {
                IntentFilter playlistManagerFilter =
                        new IntentFilter(playlistManagerPrefix + "broadcast.PLAYLIST_LOADED");
                playlistManagerFilter.addAction(playlistManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                playlistManagerFilter.addAction(playlistManagerPrefix + "broadcast.PLAYLIST_SAVED");
                playlistManagerFilter.addAction(playlistManagerPrefix + "broadcast.PLAYLIST_EXPANDED");
                playlistManagerFilter.addAction(playlistManagerPrefix + "broadcast.ERROR");
                playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
                mPlaylistManagerReceiver = new PlaylistManagerReceiver();
                if (mPlaylistManagerReceiver != null) {
                    localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, playlistManagerFilter);
                    mPlaylistManagerPrefix = playlistManagerPrefix;
                }
            }
        }
    }

    /**
     * Also clears the prefix, which the receiver checks before handling any broadcast.
     */
    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
            mPlaylistManagerPrefix = null;
        }
    }

    /**
     * Takes over the playlist's current track index and broadcasts it if it
     * has changed.
     */
    private void updateCurrentTrack() {
        // Unlike setCurrentTrack, this copies the index from the playlist instead of setting it
        // there.
        if (mPlaylist != null) {
            int value = mPlaylist.getCurrentTrack();
            if (value != mCurrentTrack) {
                mCurrentTrack = value;
                broadcastTrackChange(mCurrentTrack);
            }
        }
    }

    void updateNotification(String text) {
        updateNotification(text, null);
    }

    /**
     * Builds the same notification as setUpAsForeground but posts it with notify, so foreground
     * status is not changed.
     */
    void updateNotification(String text, String ticker) {
        if (mPlaylist == null)
            return;

        String className = mPlaylist.getActivityClassName();
        try {
            Class<?> cls = Class.forName(className);
            Intent clickIntent = new Intent(this, cls);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (mPlayerType == 2 || className.endsWith("_Episode"))
                clickIntent.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
            clickIntent.putExtra("fromNotification", true);
            PendingIntent pi = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(clickIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            if (mNotificationBuilder == null) {
                mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                        .setPriority(NotificationCompat.PRIORITY_LOW);
            }

            mNotificationBuilder.setTicker(ticker);
            mNotificationBuilder.setContentTitle(getString(R.string.app_name));
            mNotificationBuilder.setContentText(text);
            mNotificationBuilder.setContentIntent(pi);

            mNotificationManager.notify(getNotificationId(), mNotificationBuilder.build());
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the playlist id differs from the one last played or the playlist's current item
     * differs from the current item. It is false without a playlist or a current item.
     */
    private boolean playlistHasChanged() {
        if (mPlaylist == null || mCurrentItem == null)
            return false;

        AudioItem playlistItem = mPlaylist.getCurrentItem();
        return (mCurrentPlaylistId != null &&
                !mCurrentPlaylistId.equals(mPlaylist.getPlaylistId())) ||
                !mCurrentItem.equals(playlistItem);
    }

    /**
     * Compares files only, so two entries with different titles but the same file count as a
     * match.
     */
    private boolean currentTrackHasSameFileAsPlaylistTrack(int trackIndex) {
        return mPlaylist != null && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getItem(trackIndex));
    }

    /**
     * Static, so it is shared by every instance and outlives a single service. It is created with
     * an expected size of 8 on the first put and dropped when its last entry is removed.
     */
    private static Map<String, Playlist> loadedPlaylists;
    static Playlist getLoadedPlaylist(String playlistId) {
        Playlist playlist = null;

        if (loadedPlaylists != null)
            playlist = loadedPlaylists.get(playlistId);

        return playlist;
    }

    static void putLoadedPlaylist(Playlist playlist) {
        String playlistId;

        // A null playlist or id is ignored, and a second put with the same id replaces the first.
        if (playlist != null && (playlistId = playlist.getPlaylistId()) != null) {
            if (loadedPlaylists == null) loadedPlaylists = MapUtils.newHashMapForExpectedSize(8);
            loadedPlaylists.put(playlistId, playlist);
        }
    }

    static void removeLoadedPlaylist(String playlistId) {
        if (loadedPlaylists != null) {
            loadedPlaylists.remove(playlistId);
            if (loadedPlaylists.isEmpty()) loadedPlaylists = null;
        }
    }

    /**
     * Replaces only ids already present and never adds a new one.
     */
    static void replaceLoadedPlaylist(Playlist playlist) {
        String playlistId;

        if (playlist != null && loadedPlaylists != null && (playlistId = playlist.getPlaylistId()) != null) {
            if (loadedPlaylists.containsKey(playlistId))
                loadedPlaylists.put(playlistId, playlist);
        }
    }

    /**
     * @return The maximum number of consecutive empty IceCast metadatas
     */
    private static int getMaxEmptyMetadatas(Context context) {
        // Read on every call, so a change in network conditions applies to the next check.
        return (NetUtils.isNetworkConstrained(context)) ?
                MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED :
                MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
    }

    /**
     * @return The maximum time in milliseconds to search the IceCast header stream
     */
    private static long getMaxIcyMetadataHeaderSearchTime(Context context) {
        // How long an IceCast task may search the stream header: 15 s on a constrained network and
        // 240 s otherwise.
        return (NetUtils.isNetworkConstrained(context)) ?
                15000L :
                240000L;
    }

    // Advances the playlist if it has no current track.
    private void advanceToNextIfNoTrack() {
        // A current track of -1 means none is selected, and a manual advance picks one.
        if (mPlaylist != null && mPlaylist.getCurrentTrack() == -1) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
        }
    }

    /**
     * A toast appears only for a non-empty message. Then the service stops, the player, foreground
     * status and focus are released, and the message is broadcast, null included.
     */
    private void handleError(String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        broadcastError(message);
    }

    /**
     * Used when the load intent was cancelled: it stops like handleError(String) but shows no
     * toast and broadcasts an empty message.
     */
    private void handleError() {
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        broadcastError("");
    }

    /**
     * Four cases: a file already playing only refreshes focus and the state, a paused file
     * resumes, a file not loaded or being prepared is prepared again and returns early, and a
     * prepare already running for it is left to finish. Every case except the early return then
     * broadcasts any track change.
     */
    private void playSameFile() {
        boolean trackAlreadyLoadedInPlayer = alreadyPlayingTheCurrentItem();
        if (mState == State.Playing && isPlaying() && trackAlreadyLoadedInPlayer) {
            tryToGetAudioFocus();
            setState(State.Playing);
        }
        else if (mState == State.Paused && isPaused() && trackAlreadyLoadedInPlayer) {
            resumePlaybackFromPaused(false, true);
        }
        else if (mState != State.Preparing || mPlayer == null || (mPlayer.getState() != MediaPlayerWrapper.State.PREPARING) ||
                !alreadyPreparingTheCurrentItem()) {
            playCurrentItem();
            return;
        }
        else {
            // The file is already being prepared.
            tryToGetAudioFocus();
        }
        updateCurrentTrack();
    }
}
