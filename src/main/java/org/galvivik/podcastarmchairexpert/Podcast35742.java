/*
 * Shows a podcast episode list and drives playback, downloads, sharing and track details for it
 * through three background components. AudioService plays tracks, AudioCacheService downloads
 * episode files and records their status, and Podcast35742_PlaylistManager loads, expands and
 * saves the playlist JSON. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so results reach this
 * screen only while it is started. The playlist is either built from resource arrays in onCreate
 * or delivered by PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and synchronizeWithService and
 * initializeList then attach it to the service and the adapter. RefreshAudioCacheTask checks cache
 * entries against files on disk and live playback in the background, then redraws the list.
 */
package org.galvivik.podcastarmchairexpert;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.galvivik.podcastarmchairexpert.Playlist.PlaybackMode;
import org.galvivik.podcastarmchairexpert.Playlist.PlaylistMode;
import org.galvivik.podcastarmchairexpert.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The list adapters report row taps through itemClicked and long presses through
 * createContextMenu, passing the row position, and onClick handles the media control buttons by
 * view id. Every screen-level decision is also routed through the isIn...Mode predicates, of which
 * only isInPodcastMode returns true.
 */
public class Podcast35742 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {

    /**
     * Used as the analytics category and as the base of the analytics event name:
     * getFirebaseActivityTypeEventName lowercases it and appends "_event", giving "podcast_event".
     */
    private static final String ACTIVITY_TYPE = "Podcast";
    /**
     * getPreferences picks this file unless isInAudioMode returns true; since it returns false,
     * the playlist mode and repeat mode keys are read from and written to this file.
     */
    public static final String SOUNDBOARD_PREFS_NAME =
            "org.galvivik.podcastarmchairexpert.SoundBoardActivity";
    /**
     * Selected by getPreferences only in audio mode, which this screen never enters, so nothing
     * here reads or writes this file.
     */
    public static final String AUDIO_PREFS_NAME =
            "org.galvivik.podcastarmchairexpert.AudioActivity";
    /**
     * Key under which the PlaylistMode enum name is stored; getPlaylistModeFromPrefs turns the
     * stored string back into the enum with valueOf.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which the RepeatMode enum name is stored; written by saveRepeatModeToPrefs and
     * read back with valueOf in getRepeatModeFromPrefs.
     */
    public static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String TAG = "AudioActivity";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, because onPrepareDialog calls
     * getTrackInfo for it.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate looks this class up in the activity_000_classes array; the index
     * picks this screen's title when the share text falls back to "listening to <title>".
     */
    int mActivityIndex = -1;

    /**
     * When the cache service connects, CACHE_FILENAME becomes the current map file and this older
     * file is merged into it and deleted; a LOADED broadcast for either name triggers a cache
     * refresh.
     */
    private static final String OLD_CACHE_FILENAME = "Podcast35742_cache.dat";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String PLAYLIST = "PLAYLIST";

    private static final int EPISODE_ACTIVITY_RESULT = 1;
    // Permission requests
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * These three codes serve as the pending request type, as the runtime permission request code
     * and as the switch key in onRequestPermissionsResult, so they must stay distinct from each
     * other and from other request codes the base class handles.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * The request waiting on the write-settings screen or the storage permission prompt; -1 in
     * both fields means no request is pending, and each way a request ends (cancel, denial,
     * completion) resets them.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;


    /**
     * Context menu group ids: each entry is added with its action as group id and the row position
     * as item id, and onContextItemSelected reads both back, so these values must stay unique
     * among the groups.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    /**
     * The track-info dialog's contents, saved in onSaveInstanceState and restored in onCreate so
     * the dialog survives a rotation; onPrepareDialog hides each section whose field is null or
     * empty.
     */
    private View mTrackInfoView;
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;

    /**
     * The last URL whose info fetch failed with ERROR_BAD_URL or ERROR_BAD_PAGE; canTry7Html
     * refuses only this one URL, and a failure on another URL replaces it. It is also saved with
     * the instance state.
     */
    private volatile String mLastBad7Html;
    /**
     * The item whose info is being fetched; saved as a parcelable so the fetch state survives a
     * rotation, and onCreate loads the playlist with a maximum age of 0 when it is restored.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; each completion and error path clears it.
     */
    private CancellableTask mTrackInfoMetadataTask;

    /**
     * Set when the audio service binding connects; cleared only in onDestroy, so it can still
     * refer to the service after onStop unbinds.
     */
    private AudioService mService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * Replaced on every PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcast, and replaced by the
     * object the service returns when both have the same playlist id at connection time.
     */
    private Playlist mPlaylist;

    /**
     * One toast reused by statusToast, so a new status message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast mToast = null;

    /**
     * Looked up lazily by setStatusText; onStop and playTrack set it to null so the next call
     * finds the view again, and attachCurrentTime uses null as its cue to set the now-playing
     * text.
     */
    private TextView mTitle;
    /**
     * Kept even when the title view is absent, so onSaveInstanceState can save it and onCreate can
     * show it again.
     */
    private String mStatusText;

    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;

    /**
     * Shown when the service reports position -1, when the service is not alive, and when
     * stopSeekBar resets the counter.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    private int mediaControlsColor = -536870913;
    private int mediaControlsColorDisabled = -536870913;
    private int mediaControlsBackgroundColor;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /**
     * The refresh action from the options menu; null until onCreateOptionsMenu runs, and also null
     * when the menu drops the refresh item. startProgress expands its action view as the busy
     * indicator.
     */
    private MenuItem mRefresh;

    /**
     * mBinding means bindService was called but onServiceConnected has not run yet; checking both
     * flags stops bindToAudioService from binding twice, and unbindFromAudioService clears both.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * Keeps the refresh item in the options menu; set when the resource arrays contain expandable
     * items that the playlist manager must fetch.
     */
    private boolean mNeedRefreshAction;
    private boolean mOrientationChanging;
    /**
     * True when the playlist comes from the manager's load and expand path rather than straight
     * from resource arrays; it makes onStop save the playlist and onRestart reload it.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * True while the track-info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and onCreate uses it to request a fresh load.
     */
    private boolean mShowingTrackInfo;
    private boolean mAutoplayFirstTrack;
    /**
     * Remembers a startProgress call made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found, and it is saved across rotation.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Scroll offset of the track-info description, read from the view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    private int mTrackInfoScrollY;

    /**
     * Switches for context menu entries, read in createContextMenu and checked again in
     * onContextItemSelected before acting; the three sound-setting entries are built only outside
     * podcast mode.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;
    private static boolean mDownloadEnabled = true;

    /**
     * The four receivers are registered with LocalBroadcastManager only while the screen is
     * started; null means unregistered, and each register method creates one only when the field
     * is null, so a second onStart cannot register a duplicate.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // AudioCache
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    private AudioCache mAudioCache;
    /**
     * Set when the cache binding connects and cleared by unbindFromAudioCache, so cache calls
     * elsewhere check it for null and some fall back to sending an intent to the cache service.
     */
    private AudioCacheService mAudioCacheService;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    /**
     * Same pairing as mBound and mBinding, for the cache service binding.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;

    /**
     * Player type sent to AudioService as the PLAYER_TYPE extra and through setPlayerType on each
     * play, pause, stop and rewind request.
     */
    private static final int mPlayerType = 2;

    /**
     * Toggled on each mBlinker tick to alternate the time counter between visible and invisible.
     */
    private boolean blinkOn = false;
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
    /**
     * Created with the activity, so it posts to the main thread; metadata results and errors go
     * through it before they touch dialogs or toasts.
     */
    private final Handler mHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int mOriginalRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; onServiceConnected or
     * initializeList consumes it once and resets it to -1.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new ParentCheck();

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, sent as the MAX_AGE_MILLISECS
     * extra with the playlist LOAD request.
     */
    static final long MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Stores the pending request, then asks the user to allow system-settings writes. OK opens the
     * write-settings screen for this package with SYSTEM_SETTINGS_WRITE_REQUEST, and
     * onActivityResult resumes the storage permission step; Cancel, any other button and dismissal
     * clear the pending request.
     */
    private void askToModifySystemSettings(final int type, int position) {
        mPermissionRequestType = type;
        mPermissionRequestPosition = position;
        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showMessageOKCancel attaches this one listener to both buttons, so the
                        // button id in which decides the outcome.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled.
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens this app's own entry in the write-settings
                                // screen rather than the general list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:org.galvivik.podcastarmchairexpert"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Runs only in radio mode when the service holds this playlist. A position of -1 shows 0:00;
     * while the service plays, onEverySecond is posted on the counter view after 1000 ms and keeps
     * rescheduling itself until playback stops.
     */
    private void attachCurrentTime() {
        if (isInRadioMode() && mService != null && isSamePlaylist()) {
            if (mService.isAlive()) {
                if (mTitle == null) {
                    setStatusText(mService.getNowPlayingText());
                }
                int position = mService.getCurrentPosition();
                if (position != -1) {
                    setTimeCurrent(formatCounterString(position));
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }
                if (mService.isPlaying()) {
                    if (mTimeCurrent != null) mTimeCurrent.postDelayed(onEverySecond, 1000);
                }
            } else {
                setTimeCurrent(INITIAL_COUNTER_STRING);
            }
            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    private void attachSeekBar() {
    }

    /**
     * Starts the cache service before binding so that it keeps running after this screen unbinds
     * in onStop. When a binding already exists, it repeats the map-file setup that
     * onServiceConnected otherwise performs.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without starting the service, with BIND_AUTO_CREATE creating it if needed; playTrack
     * and the control buttons start it with startService when playback is requested.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Resolves the name against the cache service's cache folder. A null service, a null or empty
     * name or a file that does not exist all give false. RefreshAudioCacheTask calls it on its
     * background thread.
     */
    private boolean cacheFileExists(AudioCacheService audioCacheService, String audioCacheFilename) {
        boolean bResult = false;
        if (audioCacheService != null) {
            if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                String filePath = new File(audioCacheService.getCacheFolder(), audioCacheFilename).getPath();
                File file = new File(filePath);
                if (file != null) {
                    if (file.exists()) {
                        bResult = true;
                    }
                }
            }
        }
        return bResult;
    }

    /**
     * False while the cache service is unbound. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, so an item with status NONE or STREAMING can still
     * be downloaded.
     */
    private boolean canDownload(String remoteFilename) {
        boolean bResult = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(remoteFilename);
            if (status != CacheItem.Status.QUEUED &&
                    status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED &&
                    status != CacheItem.Status.PLAYING) {
                bResult = true;
            }
        }
        return bResult;
    }

    private boolean canModifySystemSettings() {
        boolean bResult = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bResult = Settings.System.canWrite(this);
        }
        return bResult;
    }

    /**
     * Like canDownload but with a different exclusion set: STREAMING, DOWNLOADING, DOWNLOADED and
     * PLAYING block streaming, while QUEUED does not, so a queued episode can still be streamed.
     */
    private boolean canStream(String remoteFilename) {
        boolean bResult = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(remoteFilename);
            if (status != CacheItem.Status.STREAMING &&
                    status != CacheItem.Status.DOWNLOADING &&
                    status != CacheItem.Status.DOWNLOADED &&
                    status != CacheItem.Status.PLAYING) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Null gives false, and so does the URL stored in mLastBad7Html. For example, after a bad-page
     * error on URL A, A is refused until some other URL fails, while URL B is still tried.
     */
    private boolean canTry7Html(String foundUrl) {
        boolean bCanTry = false;
        if (foundUrl != null) {
            bCanTry = true;
            if (foundUrl.equals(mLastBad7Html)) {
                bCanTry = false;
            }
        }
        return bCanTry;
    }

    /**
     * Builds the options-menu share text in order of preference. With a live service it takes the
     * now-playing text, unless that text is empty or the no_track string, and in podcast mode
     * appends the current item's file URL. Without a live service it uses the playlist's current
     * item through getShareTextForItem. If the text is still empty, it falls back to "listening
     * to" plus this screen's title.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (mService != null && mService.isAlive()) {
            String nowPlaying = mService.getNowPlayingText();
            String noTrack = getString(R.string.no_track);
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(noTrack)) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = mService.getCurrentItem();
            if (item != null) {
                boolean addUrl = isInPodcastMode() || item.isShoutcast();
                if (addUrl) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.getFile();
                }
            }
        } else if (mPlaylist != null) {
            int index = mPlaylist.getCurrentTrack();
            if (index != -1) {
                AudioItem item = mPlaylist.getCurrentItem();
                shareText = getShareTextForItem(item);
            }
        }
        if (shareText.length() == 0) {
            String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex,
                    R.array.activity_000_titles);
            shareText = getString(R.string.listening_to, activityTitle);
        }
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return i;
    }

    /**
     * Builds the share text for one context-menu row. It returns null after showing a toast when
     * there is no playlist or no item at the index, so the caller must check for null before
     * starting an activity.
     */
    private Intent createShareIntent(int index) {
        if (mPlaylist != null) {
            AudioItem item = mPlaylist.getItem(index);
            if (item != null) {
                String shareText = getShareTextForItem(item);
                if (shareText.length() == 0) {
                    String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex,
                            R.array.activity_000_titles);
                    shareText = getString(R.string.listening_to, activityTitle);
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                return i;
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The ALL_TRACKS case calls
     * setRepeatMode itself and returns early, because it needs no messageId lookup. getRepeatMode
     * reports OFF in podcast mode, so from here the step taken is OFF to ONE_TRACK.
     */
    private void cycleRepeatMode() {
        RepeatMode repeatMode = getRepeatMode();
        RepeatMode newRepeatMode = repeatMode;
        int messageId = 0;
        switch (repeatMode) {
            case OFF:
                newRepeatMode = RepeatMode.ONE_TRACK;
                messageId = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newRepeatMode = RepeatMode.ALL_TRACKS;
                messageId = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                String message = getString(R.string.repeat_is_off);
                setRepeatMode(RepeatMode.OFF, message);
                return;
            default:
                return;
        }
        String message = getString(messageId);
        setRepeatMode(newRepeatMode, message);
    }

    /**
     * Asks the playlist manager to fetch the remote items. The playlist handed over carries only
     * the folder and the modes, and the intent carries the resource array ids and the JSON
     * filename for the manager to fill and save it. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and both end the progress indicator started here.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast35742_PlaylistManager.class);
        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Podcast35742/podcast_playlist_915670_713938_35742")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        if (playlist != null) {
            // The playlist object goes through a static setter because the intent carries only ids
            // and names, so it must be set before startService.
            Podcast35742_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast35742_track_files);
            intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast35742_track_titles);
            intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast35742_track_descriptions);
            intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast35742_track_types);
            intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILENAME",
                    "Podcast35742_playlist.json");
            intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startProgress();
        } else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // When no playlist can be built, the list is redrawn with whatever mPlaylist already
            // holds.
            initializeList();
        }
    }

    /**
     * Converts a position in milliseconds into the counter text shown beside the seek bar.
     */
    private static String formatCounterString(int ms) {
        return MathUtils.formatCounterStringFromMillisecs(ms);
    }

    /**
     * The class stored in the playlist: in podcast mode the episode screen's class name, otherwise
     * this class.
     */
    private String getActivityClassNameForPlaylist() {
        String prefix = "org.galvivik.podcastarmchairexpert.";
        if (isInPodcastMode()) {
            return prefix + "Podcast35742_Episode";
        } else {
            return getClass().getName();
        }
    }

    private String getFirebaseActivityTypeEventName() {
        String eventName = "activity_type";
        String activityType = ACTIVITY_TYPE;
        if (activityType != null) {
            eventName = activityType.toLowerCase() + "_event";
        }
        return eventName;
    }

    /**
     * Static so callers without an instance can build it. It creates a PLAY intent for
     * AudioService with the track index, player type, playlist id, manager prefix and optional
     * title. When the manager provides a load intent for the playlist JSON (maximum age 0), that
     * intent is wrapped in a service PendingIntent and attached as PLAYLIST_LOAD_INTENT.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist,
                                              int playerType, int trackIndex, String track) {
        Intent intent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35742_PlaylistManager.getPlaylistManagerPrefix());
        if (track != null && !track.isEmpty()) {
            intent.putExtra("org.galvivik.podcastarmchairexpert.extra.TITLE", track);
        }
        Intent loadIntent = Podcast35742_PlaylistManager.getLoadIntent(context, "Podcast35742_playlist.json", 0L);
        if (loadIntent != null) {
            PendingIntent pendingIntent =
                    PendingIntent.getService(context,
                    RequestCode.getNext(),
                    loadIntent,
                    0);
            intent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        }
        return intent;
    }

    /**
     * Wraps the load-and-play intent in a service PendingIntent with the caller's request code and
     * flags; download-and-play hands it to AudioCacheService as the autoplay intent.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist,
                                                     int playerType, int trackIndex,
                                                     String track, int requestId,
                                                     int flags) {
        PendingIntent pendingIntent = null;
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, track);
        if (intent != null) {
            pendingIntent = PendingIntent.getService(context,
                    requestId, intent, flags);
        }
        return pendingIntent;
    }

    /**
     * Looks up the episode screen by name; if the class cannot be loaded, it falls back to this
     * class, so a tap reopens this list instead of failing.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                String name = "org.galvivik.podcastarmchairexpert.Podcast35742_Episode";
                return Class.forName(name);
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                return Podcast35742.class;
            }
        } else {
            return Podcast35742.class;
        }
    }

    /**
     * AUTOMATIC only in audio mode, so this playlist is always built with MANUAL.
     */
    private PlaybackMode getPlaybackMode() {
        if (isInAudioMode()) {
            return PlaybackMode.AUTOMATIC;
        } else {
            return PlaybackMode.MANUAL;
        }
    }

    /**
     * Only music mode reads the saved mode; every other mode, podcast included, gets SEQUENTIAL at
     * once. The fallback chain (playlist, then service, then SEQUENTIAL) is reached only when the
     * preferences read gives null.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        } else {
            playlistMode = PlaylistMode.SEQUENTIAL;
        }
        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * The default name SEQUENTIAL applies when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistMode constant.
     */
    private PlaylistMode getPlaylistModeFromPrefs() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String playlistModeString = prefs.getString(PLAYLIST_MODE,
                    PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(playlistModeString);
        }
        return playlistMode;
    }

    /**
     * This no-argument overload picks the shared preferences file by mode. It differs from
     * Activity.getPreferences(int), which saveListPositionToPrefs and setListPositionFromPrefs use
     * for this activity's own file.
     */
    private SharedPreferences getPreferences() {
        String prefsName = SOUNDBOARD_PREFS_NAME;
        if (isInAudioMode()) {
            prefsName = AUDIO_PREFS_NAME;
        }
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Radio and podcast modes ignore saved preferences and always report OFF; the other modes read
     * the preference and fall back to playlist, service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        if (isInRadioMode() || isInPodcastMode()) {
            return RepeatMode.OFF;
        } else {
            RepeatMode repeatMode = getRepeatModeFromPrefs();
            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                } else if (mService != null) {
                    repeatMode = mService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
            return repeatMode;
        }
    }

    private RepeatMode getRepeatModeFromPrefs() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String repeatModeString = prefs.getString(REPEAT_MODE,
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Turns a RingtoneManager type into its display string for error toasts. Callers pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int type) {
        String typeString = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Builds "listening to" text as "title (artist, album, date)", using only the parts that are
     * present, and in podcast mode formats the date as an abbreviated date. For example, title "Ep
     * 1", no artist, album "Show" and a date give "Ep 1 (Show, <formatted date>)" followed by the
     * file URL, because podcast mode always appends the file. An item with no title uses its file
     * alone.
     */
    private String getShareTextForItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                boolean bHasArtist = (artist != null && artist.length() > 0);
                boolean bHasAlbum = (album != null && album.length() > 0);
                boolean bHasDate = (date != null && date.length() > 0);
                if (bHasArtist || bHasAlbum || bHasDate) {
                    String metadata = title + " (";
                    if (bHasArtist) {
                        metadata += artist;
                        if (bHasAlbum) {
                            metadata += ", " + album;
                        }
                        if (bHasDate) {
                            if (isInPodcastMode()) {
                                Date parsedDate = DateHelper.parseDate(date);
                                metadata += ", " + DateUtils.formatDateTime(this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                metadata += ", " + date;
                            }
                        }
                    } else if (bHasAlbum) {
                        metadata += album;
                        if (bHasDate) {
                            if (isInPodcastMode()) {
                                Date parsedDate = DateHelper.parseDate(date);
                                metadata += ", " + DateUtils.formatDateTime(this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                metadata += ", " + date;
                            }
                        }
                    } else if (bHasDate) {
                        if (isInPodcastMode()) {
                            Date parsedDate = DateHelper.parseDate(date);
                            metadata += DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        } else {
                            metadata += date;
                        }
                    }
                    metadata += ")";
                    title = metadata;
                }
                // The file URL is appended in podcast mode or for isShoutcast items, separated by
                // one space from any text already built.
                if (isInPodcastMode() || item.isShoutcast()) {
                    if (title.length() > 0) title += " ";
                    title += item.getFile();
                }
            } else {
                title = "";
                String file = item.getFile();
                if (file != null && file.length() > 0) title = item.getFile();
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Fetches details for one item and ends by showing DIALOG_TRACK_INFO. isShoutcast items run a
     * SevenTask unless their URL is marked bad; bad URLs go straight to showShoutcastTrackInfo
     * with an empty SevenData. Other items run a metadata task, opening assets through an
     * AssetFileDescriptor and anything else by file string. A null item only removes the progress
     * dialog and shows a toast.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                String foundUrl = audioItem.getFile();
                if (canTry7Html(foundUrl)) {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener listener =
                            new SevenTask.Listener() {
                                @Override
                                public void onCompleted(SevenData sevenData) {
                                    showShoutcastTrackInfo(audioItem, sevenData);
                                }

                                @Override
                                public void onError(String foundUrl, int errorStatus) {
                                    // Only a bad URL or a bad page marks the URL as bad. Other
                                    // errors leave it open for another try.
                                    if (errorStatus == SevenTask.ERROR_BAD_URL ||
                                            errorStatus == SevenTask.ERROR_BAD_PAGE) {
                                        mLastBad7Html = foundUrl;
                                    }
                                }
                            };
                    SevenTask sevenTask = new SevenTask(listener);
                    // Stored so that cancelling the progress dialog or destroying the activity can
                    // cancel the running task.
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                } else {
                    SevenData sevenData = SevenData.emptyItem();
                    showShoutcastTrackInfo(audioItem, sevenData);
                }
            } else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener =
                        new MediaMetadataTaskCompletedListener() {
                            // Clears the progress dialog and the fetch state, then copies the
                            // title and description from the item and artist, album and year from
                            // the metadata, with empty strings when the metadata is null.
                            @Override
                            public void onCompleted(MediaMetadata mediaMetadata) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                mGettingTrackInfo = null;
                                mTrackInfoTitle = audioItem.getTitle();
                                if (mediaMetadata != null) {
                                    mTrackInfoArtist = mediaMetadata.getArtist();
                                    mTrackInfoAlbum = mediaMetadata.getAlbum();
                                    mTrackInfoYear = mediaMetadata.getYear();
                                } else {
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                }
                                mTrackInfoShoutcast = "";
                                mTrackInfoDescription = audioItem.getDescription();
                                mTrackInfoScrollY = 0;
                                mShowingTrackInfo = true;
                                mTrackInfoMetadataTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                                        "MediaMetadata", null);
                            }
                        };
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask mediaMetadataTask = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = mediaMetadataTask;
                    try {
                        String audioFilename = audioItem.getFile();
                        String audioFolder = mPlaylist.getFolder();
                        String assetPath = audioFilename;
                        // The asset path joins the playlist folder and the file name with "/", for
                        // example "<folder>/episode.mp3"; a null or empty folder leaves the bare
                        // file name.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetPath = audioFolder + "/" + audioFilename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        mediaMetadataTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;
                        if (mHandler != null) {
                            // Posted rather than run inline because getTrackInfo is called from
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, and this runnable
                            // removes that same dialog.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    mGettingTrackInfo = null;
                                    mTrackInfoMetadataTask = null;
                                    mTrackInfoTitle = audioItem.getTitle();
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                    mTrackInfoShoutcast = "";
                                    mTrackInfoDescription = audioItem.getDescription();
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                                            "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask mediaMetadataTask =
                            new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = mediaMetadataTask;
                    mediaMetadataTask.execute(audioItem.getFile());
                }
            }
        } else {
            // Also posted, for the same reason as the asset error path: the progress dialog being
            // prepared is the one removed here.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Podcast35742.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                    "Error (AudioItem null)", null);
        }
    }

    /**
     * In audio mode, replaces the music_controls stub with an empty layout and hides the stub if
     * nothing was inflated; in other modes, this one included, the layout is left as is.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.no_controls);
                stub.setInflatedId(View.NO_ID);
                View mainView = stub.inflate();
                if (mainView == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initializeIndicators() {
    }

    /**
     * The adapter is created on the first call only; later calls hand the current playlist (and
     * the cache service in podcast mode) to the existing adapter, so rows redraw without being
     * rebuilt. It then restores the scroll position and runs any pending autoplay.
     */
    private void initializeList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                if (isInPodcastMode()) {
                    mRecyclerView.setAdapter(new PodcastAdapter(this, this, this,
                            mPlaylist, mAudioCacheService, R.layout.podcast_list_row_podcast35742));
                } else {
                    mRecyclerView.setAdapter(new AudioAdapter(this, this, this,
                            mPlaylist, R.layout.podcast_list_row_podcast35742));
                }
            } else {
                if (isInPodcastMode()) {
                    PodcastAdapter podcastAdapter =
                            (PodcastAdapter) mRecyclerView.getAdapter();
                    if (podcastAdapter != null) {
                        podcastAdapter.setPlaylist(mPlaylist);
                        if (mAudioCacheService != null) {
                            podcastAdapter.setAudioCache(mAudioCacheService);
                        }
                    }
                } else {
                    AudioAdapter audioAdapter =
                            (AudioAdapter) mRecyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(mPlaylist);
                    }
                }
            }
            setListPositionFromPrefs();
            if (mPlaylist != null && mService != null) {
                if (mAutoPlayTrack >= 0) {
                    boolean sameList = mPlaylist.hasSameIds(mService.getPlaylist());
                    // Only start if nothing else from another playlist is paused
                    if (mService.isStopped() || (mService.isPaused() && !sameList)) {
                        playTrack(mAutoPlayTrack);
                    }
                    // Cleared even when the track was not started, so a later reload of the
                    // playlist does not start it again.
                    mAutoPlayTrack = -1;
                } else if (mAutoplayFirstTrack) {
                    boolean sameList = mPlaylist.hasSameIds(mService.getPlaylist());
                    if (mService.isStopped() || (mService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                mAutoplayFirstTrack = false;
            }
        }
    }

    /**
     * True only for DOWNLOADING; a QUEUED item does not count here, which is why the Cancel entry
     * appears only for a download already in progress.
     */
    private boolean isDownloading(String remoteFilename) {
        boolean bResult = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(remoteFilename);
            if (status == CacheItem.Status.DOWNLOADING) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Unlike isDownloading, also counts QUEUED as in progress; false while the cache service is
     * unbound.
     */
    private boolean isDownloadingOrQueued(String remoteFilename) {
        boolean bResult = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(remoteFilename);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                bResult = true;
            }
        }
        return bResult;
    }

    /* Checks if external storage is available for reading */
    private static boolean isExternalStorageReadable() {
        boolean bResult = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            bResult = true;
        }
        return bResult;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWriteable() {
        boolean bResult = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * The mode predicates are constants. With only isInPodcastMode true, each mode test in this
     * class resolves to its podcast branch or to no action.
     */
    private boolean isInAudioMode() {
        return false;
    }

    private boolean isInMusicMode() {
        return false;
    }

    /**
     * Returns true, so taps open the episode screen, the context menu uses cache status, the
     * podcast options menu is inflated and AudioService is told to use the audio cache.
     */
    private boolean isInPodcastMode() {
        return true;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInSoundBoardMode() {
        return false;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a
     * non-phone device. setAsRingtone and createContextMenu use it to refuse phone ringtones on
     * such devices.
     */
    private boolean isPhone() {
        boolean bIsPhone = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    bIsPhone = false;
                    break;
                default:
                    break;
            }
        }
        return bIsPhone;
    }

    /**
     * Compares the screen's playlist with the service's by ids. A null service or a null local
     * playlist gives false, which also guards the mService uses that follow a true result in
     * onClick.
     */
    private boolean isSamePlaylist() {
        boolean bResult = false;
        if (mService != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (mPlaylist != null && mPlaylist.hasSameIds(servicePlaylist)) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Scans the running services for one whose class name matches; null or empty names return
     * false without querying the system.
     */
    private boolean isServiceRunning(String serviceClassName) {
        if (serviceClassName == null || "".equals(serviceClassName)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the playlist manager to load the saved JSON with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandRemotePlaylistItems.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.action.LOAD",
                null, this, Podcast35742_PlaylistManager.class);
        intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILENAME",
                "Podcast35742_playlist.json");
        intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Marks the track as current in the playlist, then takes the item from the adapter, so the
     * adapter must already be set. With an item and a bound service, it pushes the playlist and
     * settings to the service, starts the PLAY action for the index and binds with the same intent
     * if not yet bound. Without a service, only the current-track mark changes.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }
        AudioItem audioItem = null;
        if (isInPodcastMode()) {
            PodcastAdapter podcastAdapter =
                    (PodcastAdapter) mRecyclerView.getAdapter();
            if (podcastAdapter != null) {
                audioItem = podcastAdapter.getItem(position);
            }
        } else {
            AudioAdapter audioAdapter =
                    (AudioAdapter) mRecyclerView.getAdapter();
            if (audioAdapter != null) {
                audioItem = audioAdapter.getItem(position);
            }
        }
        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());
            Intent intent = new Intent(mService.getPlayAction(), null,
                    this, mService.getClass());
            intent.putExtra("org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX", position);
            if (isInPodcastMode() && mAudioCacheService != null) {
                // A saved position of 0 or more from the cache service becomes SEEK_TO, so an
                // episode resumes where it stopped; the rewind action stores 0 to restart it, and
                // a negative value starts without a seek extra.
                int seekTo = mAudioCacheService.getSeek(audioItem.getFile());
                if (seekTo >= 0) {
                    intent.putExtra("org.galvivik.podcastarmchairexpert.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Reset so the next setStatusText looks the title view up again and attachCurrentTime
            // refreshes the now-playing text.
            mTitle = null;
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                if (isInRadioMode()) {
                    attachCurrentTime();
                }
            }
        }
    }

    /**
     * Each new task snapshots the current playlist and services when it is constructed, so this
     * must run after those fields are set; the field then refers to the newest task only.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Listens for cache-service broadcasts; LocalBroadcastManager delivers only broadcasts sent
     * within this app's process.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DELETED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.LOADED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, intentFilter);
            }
        }
    }

    /**
     * Listens for player state, now-playing text, position, track change and error broadcasts; the
     * receiver ignores them unless the service holds this playlist.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.galvivik.podcastarmchairexpert.broadcast.STATE_CHANGED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.broadcast.POSITION_CHANGED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.broadcast.TRACK_CHANGED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
    }

    /**
     * Listens for the playlist manager's load, not-loaded, save, expand and error results, which
     * are how a playlist reaches mPlaylist on the expandable path.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
    }

    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.galvivik.podcastarmchairexpert.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("org.galvivik.podcastarmchairexpert.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
    }

    /**
     * Records the request and, when storage permission is already granted, sets the sound at once
     * and clears the request. Otherwise it shows a rationale dialog when the platform asks for
     * one, or goes straight to the system prompt; either way the request type is the request code,
     * and onRequestPermissionsResult finishes the work.
     */
    private void requestWriteExternalStoragePermission(int type, int position) {
        mPermissionRequestType = type;
        mPermissionRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancelled.
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast35742.this,
                                                new String[] {android.Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestType);
                                        break;
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mPermissionRequestType);
            }
        } else {
            switch (mPermissionRequestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the player state and
     * current track, into this activity's own preferences file. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands mPlaylist to the manager through the static setter and starts SAVE for the JSON file;
     * the PLAYLIST_SAVED result needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.action.SAVE",
                null, this, Podcast35742_PlaylistManager.class);
        intent.putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILENAME",
                "Podcast35742_playlist.json");
        // Must be set before startService, because the intent names only the file.
        Podcast35742_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    private void savePlaylistModeToPrefs(PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Checks, in order, writable external storage, a playlist, a valid item and a non-isShoutcast
     * track type, and reports each failure with a toast. Phone ringtones are refused on devices
     * without telephony, while notification and alarm sounds are still allowed there. The actual
     * work runs in SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidTrack(position)) {
                    item = mPlaylist.getItem(position);
                }
                if (item != null) {
                    if (!item.getTrackType().isShoutcast()) {
                        boolean canSet = true;
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            canSet = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("org.galvivik.podcastarmchairexpert.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("org.galvivik.podcastarmchairexpert.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.getFolder());
                            intent.putExtra("org.galvivik.podcastarmchairexpert.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeAsString(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeAsString(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the row saved by saveListPositionToPrefs, or to row 0 when none was saved.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) mLayoutManager.scrollToPosition(listIndex);
        }
    }

    private void setMediaControlColors(int color) {
    }

    /**
     * A value of -1 leaves the stored background color unchanged.
     */
    private void setMediaControlsBackgroundColor(int color) {
        if (color != -1) {
            this.mediaControlsBackgroundColor = color;
        }
    }

    /**
     * Acts only in music and radio modes, so in podcast mode the shuffle items do nothing. In
     * music mode, shuffle shuffles the local playlist first and the service's playlist then copies
     * that order, so both play the same sequence; if the copy fails or there is no local list, the
     * service shuffles on its own.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            if (mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);
                    if (playlistMode == PlaylistMode.SHUFFLE) {
                        if (mPlaylist != null) {
                            if (!servicePlaylist.copySequence(mPlaylist)) {
                                servicePlaylist.shuffleSequence();
                            }
                        } else {
                            servicePlaylist.shuffleSequence();
                        }
                    }
                }
            }
            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (message != null && message.length() > 0) statusToast(message);
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }
            if (mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);
                }
            }
            savePlaylistModeToPrefs(playlistMode);
            if (message != null && message.length() > 0) statusToast(message);
        }
    }

    private void setRepeatIndicator(RepeatMode repeatMode) {
    }

    /**
     * Applies the mode to the service and the local playlist, saves it to preferences and shows
     * the message only when it is non-empty; the options-menu items pass null to stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);
        if (message != null && message.length() > 0) statusToast(message);
    }

    private void setShuffleIndicator(PlaylistMode playlistMode) {
    }

    /**
     * The text is stored before the view lookup, so it is saved with the instance state even when
     * the title view does not exist.
     */
    private void setStatusText(String text) {
        mStatusText = text;
        if (mTitle == null) {
            mTitle = findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(text);
        }
    }

    /**
     * The emptiness check compares with SevenData.emptyItem() using ==, which tests object
     * identity. With data, the title gains two line breaks and the song title, and the details
     * block lists online or offline status (any non-zero stream status is online), current and
     * unique listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            String lineBreak = System.getProperty("line.separator");
            mTrackInfoTitle = audioItem.getTitle();
            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle += lineBreak + lineBreak + sevenData.getSongTitle();
            }
            String status = getString(sevenData.getStreamStatus() != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            mTrackInfoShoutcast = status + lineBreak +
                    getString(R.string.metadata_current_listeners,
                            sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) +
                    lineBreak +
                    getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) +
                    lineBreak +
                    getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) +
                    lineBreak +
                    getString(R.string.metadata_bitrate, sevenData.getBitrate());
        } else {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        }
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * One listener serves both buttons, and cancelling through back or an outside tap goes to the
     * separate cancel listener.
     */
    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener okAndCancelListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okAndCancelListener)
                .setNegativeButton(android.R.string.cancel, okAndCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread. That covers
     * SevenTask callbacks and the direct call made from getTrackInfo while onPrepareDialog is
     * still preparing the progress dialog that the runnable removes.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromSevenData(audioItem, sevenData);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String extraInfo;
                    // The analytics label reflects whether the URL is marked bad at the moment the
                    // dialog is shown, so a failed fetch is logged as invalid.
                    if (canTry7Html(audioItem.getFile())) {
                        extraInfo = "Valid 7.html";
                    } else {
                        extraInfo = "Invalid 7.html";
                    }
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                            extraInfo, null);
                }
            });
        }
    }

    /**
     * Shows the busy indicator by expanding the refresh item's action view. If the menu is not
     * built yet, the request is remembered in mStartProgressWhenActionReady for
     * onCreateOptionsMenu to replay.
     */
    private void startProgress() {
        boolean bResult = false;
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
        } else {
            bResult = true;
        }
        mStartProgressWhenActionReady = bResult;
    }

    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Ignores null or empty text; the single reused toast is created on first use with empty text
     * and then updated.
     */
    private void statusToast(String text) {
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * Also clears the pending flag, so a rebuilt menu does not restart the indicator after the
     * work has finished.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the seek bar to 0 and the counter to 0:00, finding the seek bar view on first use.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Leaves the counter visible after the blinking stops, whatever phase the last tick left it
     * in.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings a freshly delivered playlist in line with what the service is playing. If the
     * service's list already equals ours apart from player state, the index is kept. If the ids
     * differ, it returns before changing anything, so the service keeps its own list. Otherwise
     * the service's index is kept when that row still holds the service's current file, or else
     * the item is searched by identity and then by file. Example: the service plays file X at
     * index 3, a refresh adds one episode at the top, row 3 now holds another file, the search
     * finds X at 4, and 4 becomes current.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist serviceList = mService.getPlaylist();
            if (serviceList != null) {
                Playlist.logOutGuts(playlist, serviceList);
                if (!serviceList.equalsIgnorePlayerState(mPlaylist)) {
                    if (!serviceList.hasSameIds(playlist)) {
                        return;
                    } else {
                        int currentTrack = serviceList.getCurrentTrack();
                        if (currentTrack == -1 ||
                                !AudioItem.haveSameFile(playlist.getItem(currentTrack),
                                        mService.getCurrentItem())) {
                            AudioItem serviceItem = mService.getCurrentItem();
                            if (serviceItem != null) {
                                currentTrack = playlist.find(serviceItem);
                                if (currentTrack == -1) {
                                    currentTrack = playlist.findByFile(serviceItem.getFile());
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the playlist's current track as it
                        // was.
                        if (playlist.isValidTrack(currentTrack)) {
                            playlist.setCurrentTrack(currentTrack);
                        }
                    }
                }
                // Copies the service's player state so rows and menus show the right play or pause
                // state, then gives the service this playlist object.
                playlist.setPlayerState(mService.getState());
            }
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Unbinds whether the binding has connected or is still pending, and clears mAudioCacheService
     * so later code sends intents instead of calling the service directly.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache || mBindingToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * mService itself is left set here; onDestroy clears it.
     */
    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    private void unregisterSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    private void updatePlayPauseMediaButtons(boolean playing) {
    }

    /**
     * Builds the long-press menu for one row; every entry carries the row position as its item id.
     * In podcast mode, items that are local, not streaming, isShoutcast or already cached get
     * play, pause, stop, rewind and delete entries, while remote items not yet cached get
     * download, stream, cancel, pause, stop and rewind entries. Example: a remote episode with
     * status NONE, not the current track and a saved position of 120000 ms shows Download and
     * play, Download, Stream, Rewind and Share.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
                                  int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (isInPodcastMode()) {
                // Without a bound cache service, no playback or download entries are added and
                // only Share remains.
                if (mAudioCacheService != null) {
                    if (audioItem == null || !audioItem.isStreaming()
                            || audioItem.isShoutcast()
                            || mAudioCacheService.isCached(audioItem.getFile())) {
                        boolean bIsCurrentTrack = false;
                        if (mService != null &&
                                mPlaylist.hasSameIds(mService.getPlaylist())) {
                            if (mPlaylist.isCurrentTrack(position)) {
                                bIsCurrentTrack = true;
                            }
                        }
                        AudioService.State playerState = mPlaylist.getPlayerState();
                        // Play appears unless this row is the service's current track and is
                        // actually playing.
                        if (!bIsCurrentTrack || playerState != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (bIsCurrentTrack) {
                            if (playerState == AudioService.State.Playing ||
                                    playerState == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            // Stop appears for the current track in any state except Stopped, and
                            // Rewind appears once the service reports a position above 0.
                            if (playerState != AudioService.State.Stopped) {
                                menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        if (audioItem != null) {
                            if (mAudioCacheService.isCached(audioItem.getFile())) {
                                menu.add(ID_CONTEXT_MENU_DELETE, position, 0,
                                        R.string.audio_context_menu_delete);
                            }
                        }
                    } else {
                        // Download and play is left out while the file is streaming, because
                        // canDownload lets STREAMING through but starting playback again would
                        // duplicate it.
                        if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                            if (mAudioCacheService.getStatus(audioItem.getFile()) !=
                                    CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                        if (isDownloading(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0,
                                    R.string.audio_context_menu_stream);
                        }
                        boolean bIsCurrentTrack = false;
                        if (mService != null &&
                                mPlaylist.hasSameIds(mService.getPlaylist())) {
                            if (mPlaylist.isCurrentTrack(position)) {
                                bIsCurrentTrack = true;
                            }
                        }
                        // For the current row, Pause requires active playback and Stop requires
                        // playing or paused; other rows get Rewind only when the cache service
                        // holds a saved position above 0.
                        if (bIsCurrentTrack && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (bIsCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                }
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            } else {
                if (bContextRingtoneEnabled && isPhone()) {
                    menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (bContextNotificationSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (bContextAlarmSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35742_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions are ignored. In podcast mode the tap opens the episode screen for that
     * index after an interstitial ad, handing the playlist over through the manager's static
     * setter; FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the back stack.
     */
    @Override
    public void itemClicked(int position) {
        if (position < 0) {
            return;
        }
        if (isInPodcastMode()) {
            Class<?> nextActivity = getPlayActivityClass();
            Intent intent = new Intent(this, nextActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast35742_PlaylistManager.setPlaylist(mPlaylist);
            Runnable nextActionRunnable = new ActivityLauncher(this, intent);
            AdManager.showInterstitialAndRun(this, nextActionRunnable);
        } else {
            playTrack(position);
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                    "activity_name", getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent("Podcast", "Play", "Podcast35742", null);
        }
    }

    /**
     * On return from the write-settings screen, a pending sound request continues to the storage
     * permission step only if writing is now allowed; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType,
                            mPermissionRequestPosition);
                }
            } else {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the playlist's current track. Previous and next go to the service when it holds
     * this playlist; otherwise they only move the local current-track mark and redraw the rows.
     * The shuffle and repeat indicators reach setPlaylistMode and cycleRepeatMode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (mService != null) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        Intent intent = new Intent(mService.getPlayAction(), null,
                                this, mService.getClass());
                        // trackIndex stays 0 when there is no playlist and otherwise takes the
                        // playlist's current track.
                        int trackIndex = 0;
                        if (mPlaylist != null) {
                            trackIndex = mPlaylist.getCurrentTrack();
                        }
                        intent.putExtra("org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", mPlayerType);
                        startService(intent);
                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                        AnalyticsUtils.trackUserEvent("Podcast", "Play", "Podcast35742", null);
                    }
                    break;
                case R.id.pause:
                    if (mService != null) {
                        Intent intent = new Intent(mService.getPauseAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (mService != null) {
                        Intent intent = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isSamePlaylist()) {
                        Intent intent = new Intent(mService.getRewindAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.goToPreviousTrack();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isSamePlaylist()) {
                        Intent intent = new Intent(mService.getSkipAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // getPlaylistMode reports SEQUENTIAL here, so the toggle computes SHUFFLE, and
                // setPlaylistMode then acts only in music or radio mode.
                case R.id.indicator_shuffle: {
                    PlaylistMode playlistMode = getPlaylistMode();
                    String message;
                    if (playlistMode == PlaylistMode.SEQUENTIAL) {
                        playlistMode = PlaylistMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        playlistMode = PlaylistMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setPlaylistMode(playlistMode, message);
                    break;
                }
                case R.id.indicator_repeat:
                    cycleRepeatMode();
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, as added in
     * createContextMenu. Cases that break out of the switch still reach the final return true, so
     * only an unknown group or a position of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        // Writing a system sound first needs the write-settings grant, and only
                        // then the storage permission; askToModifySystemSettings resumes that
                        // chain through onActivityResult.
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                    position);
                        }
                        return true;
                    }
                    break;
                case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                    position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                    position);
                        }
                        return true;
                    }
                    break;
                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                    position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                    position);
                        }
                        return true;
                    }
                    break;
                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isShoutcast();
                            mGettingTrackInfo = audioItem;
                            // Showing the progress dialog is what starts the fetch, because
                            // onPrepareDialog passes mGettingTrackInfo to getTrackInfo.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        // Only remote, non-isShoutcast items can be downloaded; the PendingIntent
                        // lets the cache service start playback of this index once the file is
                        // ready.
                        if (audioItem != null && audioItem.isStreaming() &&
                                !audioItem.getTrackType().isShoutcast()) {
                            int requestCode = RequestCode.getNext();
                            PendingIntent pendingIntent =
                                    getPendingLoadAndPlayIntent(this,
                                            mPlaylist,
                                            mPlayerType,
                                            position,
                                            audioItem.getTitle(),
                                            requestCode,
                                            0);
                            if (pendingIntent != null) {
                                // Without a bound cache service, the same request goes as a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                                // AUTOPLAY_INTENT.
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                            false, true,
                                            pendingIntent);
                                } else {
                                    Intent intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI",
                                            audioItem.getFile());
                                    intent.putExtra("org.galvivik.podcastarmchairexpert.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "org.galvivik.podcastarmchairexpert.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                        "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                                AnalyticsUtils.trackUserEvent("Podcast", "Play", "Podcast35742", null);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isStreaming() &&
                                !audioItem.getTrackType().isShoutcast()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                        false, false);
                            } else {
                                Intent intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI",
                                        audioItem.getFile());
                                intent.putExtra("org.galvivik.podcastarmchairexpert.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getFile());
                            return true;
                        }
                    }
                    break;
                // Stream and Play share one path: playTrack either resumes from the saved position
                // or, for an uncached remote file, lets the service stream it.
                case ID_CONTEXT_MENU_STREAM:
                case ID_CONTEXT_MENU_PLAY:
                    playTrack(position);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent("Podcast", "Play", "Podcast35742", null);
                    return true;
                case ID_CONTEXT_MENU_PAUSE:
                    boolean bIsCurrentTrack = false;
                    if (mService != null && mPlaylist != null &&
                            mPlaylist.hasSameIds(mService.getPlaylist())) {
                        if (mPlaylist.isCurrentTrack(position)) {
                            bIsCurrentTrack = true;
                        }
                    }
                    // Pause and Stop act only when the row is the service's current track in this
                    // same playlist; for any other row they do nothing.
                    if (bIsCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getPauseAction(), null,
                                this, mService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case ID_CONTEXT_MENU_STOP:
                    bIsCurrentTrack = false;
                    if (mService != null && mPlaylist != null &&
                            mPlaylist.hasSameIds(mService.getPlaylist())) {
                        if (mPlaylist.isCurrentTrack(position)) {
                            bIsCurrentTrack = true;
                        }
                    }
                    if (bIsCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // For the service's current track, playback seeks to 0 and the saved position is
                // reset too; for any other row only the saved position is reset, so its next play
                // starts from the beginning. The rows are then redrawn to show the change.
                case ID_CONTEXT_MENU_REWIND:
                    if (mService != null && mPlaylist != null) {
                        boolean bResult = false;
                        if (mPlaylist.hasSameIds(mService.getPlaylist()) &&
                                mPlaylist.isCurrentTrack(position)) {
                            bResult = true;
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            mService.seekTo(0);
                            if (mAudioCacheService != null) {
                                String file = mPlaylist.getFile(position);
                                mAudioCacheService.setSeek(file, 0);
                            }
                        } else {
                            if (mAudioCacheService != null) {
                                String file = mPlaylist.getFile(position);
                                mAudioCacheService.setSeek(file, 0);
                                bResult = true;
                            }
                        }
                        if (bResult) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through the bound cache service, or through a
                // DELETE intent when unbound; the DELETED broadcast then shows a toast.
                case ID_CONTEXT_MENU_DELETE:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            } else {
                                Intent intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI",
                                        audioItem.getFile());
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved track-info and menu state, then decides where the playlist
     * comes from. If the manager is idle and the arrays hold expandable items, it requests a load
     * and waits for broadcasts; with no expandable items it builds the playlist from the arrays
     * and fills the list at once. If the manager is busy, it only restores the refresh flags and
     * shows progress while expanding. The receivers that take the results are registered later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, whose register methods use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35742_activity_title);

        initializeActivity();

        // Look up the RecyclerView in the layout
        mRecyclerView = findViewById(R.id.recycler);

        // Allows for optimizations if all item views are of the same size:
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this,
                    R.array.activity_000_classes);
        }

        boolean bTrackInfoInitialized = false;

        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                bTrackInfoInitialized = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoplayFirstTrack = false;

        if (!Podcast35742_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable =
                    Playlist.arrayContainsExpandableItems(this,
                            R.array.Podcast35742_track_types,
                            R.array.Podcast35742_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // A load normally accepts a saved playlist up to one day old; when track info was
                // showing or being fetched before a rotation, it sends 0 instead.
                long maxAgeMillisecs = MAX_AGE_MILLISECS;
                if (mShowingTrackInfo || bTrackInfoInitialized) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Podcast35742/podcast_playlist_915670_713938_35742")
                        .setItems(this, R.array.Podcast35742_track_files,
                                R.array.Podcast35742_track_titles,
                                R.array.Podcast35742_track_descriptions,
                                R.array.Podcast35742_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                initializeList();
            }
        } else {
            // On a fresh start the expandable flag is computed from the arrays; after a rotation
            // the saved values restored above are kept.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable =
                        Playlist.arrayContainsExpandableItems(this,
                                R.array.Podcast35742_track_types,
                                R.array.Podcast35742_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            if (Podcast35742_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable Ad
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, ad, false);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        setMediaControlColors(Color.WHITE);
    }

    /**
     * Builds the managed dialogs: the track-info view with an OK button, and an indeterminate
     * progress dialog. Both OK and cancel on the info dialog clear mShowingTrackInfo, so a later
     * rotation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mShowingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress =
                        new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a fresh one; without a running task, the cancel
                // leaves the state as it is.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Inflates the podcast menu, pins Share to the action bar when enabled, and keeps the refresh
     * item only when the playlist is expandable. A startProgress call that came before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();

        int options_menu;
        if (isInMusicMode()) {
            options_menu = R.menu.audio_list_options_menu;
        } else if (isInRadioMode()) {
            options_menu = R.menu.radio_list_options_menu;
        } else if (isInPodcastMode()) {
            options_menu = R.menu.podcast_list_options_menu;
        } else {
            options_menu = R.menu.soundboard_list_options_menu;
        }
        inflater.inflate(options_menu, menu);

        if (bOptionsMenuShareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // In podcast mode the base menu handling is always allowed; in other modes it depends on
        // the global preferences switch.
        boolean allowed = isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled();
        return super.onCreateOptionsMenu(inflater, menu, allowed);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, ad, false);
    }

    /**
     * Cancels any running metadata fetch so its callback cannot show a dialog on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
        super.onDestroy();
    }

    /**
     * Go-to-current-track opens the episode screen only when the service holds this playlist and a
     * track is current; otherwise it shows a toast and still counts as handled. Refresh saves the
     * scroll position before expanding, so the rebuilt list returns to the same row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean sameList = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (sameList && currentTrack != -1) {
                        Class<?> nextActivity = getPlayActivityClass();
                        Intent intent = new Intent(this, nextActivity);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast35742_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share always builds an intent, falling back to the screen title when nothing is
                // playing.
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                        getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent("Podcast", "Refresh", "Podcast35742", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                handled = true;
                break;
            case R.id.stop:
                if (mService != null) {
                    Intent i = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * For the info dialog, fills each section and hides the heading, divider and text of any empty
     * field. The description scroll is restored in a posted runnable, because scrollTo has no
     * effect before the view is laid out. For the progress dialog, each preparation starts a fetch
     * for mGettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleText = mTrackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ?
                                mTrackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artist_heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                        if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(mTrackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                        if (artist_line != null) artist_line.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View album_heading = mTrackInfoView.findViewById(R.id.album_heading);
                    View album_line = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumText = mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                        if (album_line != null) album_line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(mTrackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) album_heading.setVisibility(View.GONE);
                        if (album_line != null) album_line.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View year_heading = mTrackInfoView.findViewById(R.id.year_heading);
                    View year_line = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearText = mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
                        if (year_line != null) year_line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(mTrackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) year_heading.setVisibility(View.GONE);
                        if (year_line != null) year_line.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcast_heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                        if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(mTrackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                        if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View description_heading = mTrackInfoView.findViewById(R.id.description_heading);
                    View description_line = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
                        if (description_line != null) description_line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(mTrackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    public void run() {
                                        scrollview.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) description_heading.setVisibility(View.GONE);
                        if (description_line != null) description_line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                getTrackInfo(mGettingTrackInfo);
                break;
            }
        }
    }

    /**
     * In podcast mode, shows Go-to-current-track only when the service holds this playlist and it
     * has a current track; onServiceConnected and the playlist receivers invalidate the menu so
     * this is re-evaluated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu subMenu = shuffleItem.getSubMenu();
                if (subMenu != null) {
                    PlaylistMode playlistMode = getPlaylistMode();
                    int shuffleModeItem;
                    if (playlistMode == PlaylistMode.SEQUENTIAL) {
                        shuffleModeItem = R.id.shuffle_mode_off;
                    } else {
                        shuffleModeItem = R.id.shuffle_mode_on;
                    }
                    shuffleItem = subMenu.findItem(shuffleModeItem);
                    if (shuffleItem != null) shuffleItem.setChecked(true);
                }
            }
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    int repeatModeItem;
                    repeatItem = null;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            repeatModeItem = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            repeatModeItem = R.id.repeat_mode_all;
                            break;
                        default:
                            repeatModeItem = R.id.repeat_mode_off;
                            break;
                    }
                    repeatItem = subMenu.findItem(repeatModeItem);
                    if (repeatItem != null) repeatItem.setChecked(true);
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
            if (gotoCurrentTrack != null) {
                boolean visible = false;
                if (mPlaylist != null && mService != null) {
                    boolean sameList = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (sameList && currentTrack != -1) {
                        visible = true;
                    }
                }
                gotoCurrentTrack.setVisible(visible);
            }
        } else if (isInSoundBoardMode()) {
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    int repeatModeItem;
                    repeatItem = null;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            repeatModeItem = R.id.repeat_mode_single;
                            break;
                        default:
                            repeatModeItem = R.id.repeat_mode_off;
                            break;
                    }
                    repeatItem = subMenu.findItem(repeatModeItem);
                    if (repeatItem != null) repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle results of the request to set ringtone permission
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * When interstitial ads are enabled and the playlist is expandable, the playlist is refreshed
     * on return: a manager that last expanded expands again, and one that last saved reloads with
     * a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled()) {
            PlaylistManagerStatus managerStatus = Podcast35742_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (managerStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change before the activity is destroyed; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll offset is read from the live view only while the info dialog shows;
     * otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollview = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                mTrackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Binds both services and registers all receivers each time the screen becomes visible,
     * undoing what onStop did; the default play mode is reread because the preferences screen can
     * change it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        bindToAudioService();
        bindToAudioCache();
        registerAudioCacheServiceReceiver();
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();
        if (isInRadioMode()) {
            attachCurrentTime();
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * refresh, and tears down bindings and receivers. The cache is saved before
     * unbindFromAudioCache because that call clears mAudioCacheService, and the adapter drops its
     * cache reference so rows do not call into an unbound service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistIsExpandable) {
            if (!Podcast35742_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }
        unbindFromAudioService();
        PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
        if (podcastAdapter != null) {
            podcastAdapter.setAudioCache(null);
        }
        AudioCacheService.saveAudioCacheIfChanged(this, mAudioCacheService);
        unbindFromAudioCache();
        unregisterAudioCacheServiceReceiver();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();
        mTitle = null;
        mSeekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // For setting the ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.galvivik.podcastarmchairexpert.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("org.galvivik.podcastarmchairexpert.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED both install the manager's
     * playlist with the repeat and playlist modes read from preferences, sync it with the service
     * and redraw. Only LOADED saves it again, and only EXPANDED ends the progress indicator.
     * NOT_LOADED starts an expand, and an ERROR for expanding also ends the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sameList is computed against the previous mPlaylist before it is replaced, and
                // also counts a service with no playlist; in that case the new playlist is pushed
                // to the service.
                boolean sameList = false;
                if (mService != null && (mService.getPlaylist() == null
                        || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    sameList = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Podcast35742_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    savePlaylist();
                    if (sameList) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInMusicMode()) {
                        attachSeekBar();
                    } else if (isInRadioMode()) {
                        attachCurrentTime();
                    } else if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandRemotePlaylistItems();
            }
            else if ("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameList = false;
                if (mService != null && (mService.getPlaylist() == null
                        || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    sameList = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Podcast35742_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    if (sameList) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                stopProgress();
            }
            else if ("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistManagerStatus constant.
                    PlaylistManagerStatus playlistManagerStatus =
                            PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Acts only in podcast mode. A status change redraws the rows, a deletion of a file in this
     * playlist shows a toast, a LOADED broadcast for either cache map file reruns the refresh task
     * and redraws, and an error shows its message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();
                if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String remoteFilename = intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
                    if (remoteFilename != null && remoteFilename.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(remoteFilename);
                        }
                    }
                }
                else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DELETED".equals(action)) {
                    String remoteFilename = intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
                    if (remoteFilename != null && remoteFilename.length() > 0) {
                        if (mPlaylist != null) {
                            int index = mPlaylist.findByFile(remoteFilename);
                            if (index != -1) {
                                Toast.makeText(Podcast35742.this,
                                        R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FILENAME");
                    if (filename != null) {
                        if (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME)) {
                            refreshAudioCache();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.CANCELLED".equals(action)) {
                }
                else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "org.galvivik.podcastarmchairexpert.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast35742.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // For updating the now-playing text in the activity
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isSamePlaylist()) return;
            if ("org.galvivik.podcastarmchairexpert.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.STATE");
                intent.getIntExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "org.galvivik.podcastarmchairexpert.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setTimeCurrent(formatCounterString(seekPosition));
                } else if (isInRadioMode()) {
                    int seekPosition = intent.getIntExtra(
                            "org.galvivik.podcastarmchairexpert.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(seekPosition));
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String nowPlayingText = intent.getStringExtra(
                            "org.galvivik.podcastarmchairexpert.extra.NOW_PLAYING_TEXT");
                    // In audio mode an empty now-playing text shows no_track, and once the service
                    // has stopped, a real text is blanked unless no_track is already shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (mService != null &&
                                mService.getState() == AudioService.State.Stopped &&
                                mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setStatusText(nowPlayingText);
                }
            }
            else if ("org.galvivik.podcastarmchairexpert.broadcast.TRACK_CHANGED".equals(action)) {
                refreshAudioCache();
            }
            else if ("org.galvivik.podcastarmchairexpert.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "org.galvivik.podcastarmchairexpert.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * When the audio service connects: an empty service receives this playlist; a service already
     * holding one with the same playlist id has its playlist adopted here and given to the
     * adapter. It then refreshes cache statuses, runs any pending autoplay and rebuilds the menu.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;
            if (isInRadioMode()) {
                attachCurrentTime();
            }
            if (mPlaylist != null) {
                if (mService != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                    }
                    else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                        // mPlaylist becomes the object the service returns, so the rows show the
                        // service's current track and state.
                        mPlaylist = servicePlaylist;
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        if (isInPodcastMode()) {
                            PodcastAdapter podcastAdapter =
                                    (PodcastAdapter) mRecyclerView.getAdapter();
                            if (podcastAdapter != null) {
                                podcastAdapter.setPlaylist(servicePlaylist);
                            }
                        } else {
                            AudioAdapter audioAdapter =
                                    (AudioAdapter) mRecyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    if (isInPodcastMode()) {
                        refreshAudioCache();
                    }
                    if (mAutoPlayTrack >= 0) {
                        playTrack(mAutoPlayTrack);
                        mAutoPlayTrack = -1;
                        mAutoplayFirstTrack = false;
                    } else if (mAutoplayFirstTrack) {
                        playTrack(0);
                        mAutoplayFirstTrack = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mService keeps its last value until onDestroy.
            mBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at the current map file, the old map file is
     * merged in, and in podcast mode the adapter gets the service and a refresh task starts. A
     * service already playing this playlist is told to use the cache.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null &&
                        mPlaylist.hasSameIds(mService.getPlaylist())) {
                    mService.setUseAudioCache(true);
                }
                PodcastAdapter podcastAdapter =
                        (PodcastAdapter) mRecyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setAudioCache(mAudioCacheService);
                }
                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundToCache = false;
            mAudioCache = null;
            if (isInPodcastMode()) {
                PodcastAdapter podcastAdapter =
                        (PodcastAdapter) mRecyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * Ticks every 500 ms, alternating the counter between visible and invisible; startTimeBlink
     * and stopTimeBlink control it.
     */
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and counter from the service, then reposts itself after 1000 ms only
     * while the service is playing, so the loop ends by itself when playback stops. Without a seek
     * bar it updates the counter only in radio mode.
     */
    private Runnable onEverySecond = new Runnable() {

        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int pos = mService.getCurrentPosition();
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(formatCounterString(pos));
                    } else {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                }
                else if (isInRadioMode()) {
                    int pos = mService.getCurrentPosition();
                    if (pos != -1) {
                        setTimeCurrent(formatCounterString(pos));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        if (mTimeCurrent != null) mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;

    /**
     * Reconciles cache entries for every playlist item with files on disk and with live playback.
     * It runs in doInBackground, off the main thread, on the playlist and services that the screen
     * held when the task was made. Only the latest task is kept, and onStop cancels it.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "RefreshAudioCacheTask";

        // Taken on the main thread, which nulls the screen's fields in onStop and onDestroy.
        private final Playlist mPlaylist = Podcast35742.this.mPlaylist;
        private final AudioCacheService mAudioCacheService = Podcast35742.this.mAudioCacheService;
        private final AudioService mService = Podcast35742.this.mService;

        /**
         * Walks the playlist and corrects each cache entry. A cached entry whose file is gone, or
         * whose storage is unreadable, is marked not cached. A DOWNLOADED entry becomes cached if
         * its file exists, or returns to NONE. With a service, QUEUED entries are requeued when
         * storage is writable, stale PLAYING or STREAMING marks become STOPPED, and the service's
         * current file gets STREAMING, PLAYING or PAUSED. The loop stops early when the task is
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bChanged = false;
            if (mPlaylist != null && mAudioCacheService != null) {
                boolean extStorageAvailable = FileUtils.isExternalStorageReadable();
                boolean extStorageWriteable = FileUtils.isExternalStorageWriteable();
                if (mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // emptyItem stands in when the service plays another playlist, so
                    // hasSameFileAs is false for every row and no row receives a live status.
                    AudioItem serviceItem = AudioItem.emptyItem();
                    if (samePlaylist) {
                        serviceItem = mService.getCurrentItem();
                    }
                    int playlistSize = mPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String remoteFilename = audioItem.getFile();
                            boolean sameFilename = audioItem.hasSameFileAs(serviceItem);
                            if (mAudioCacheService.containsKey(remoteFilename)) {
                                CacheItem cacheItem =
                                        mAudioCacheService.get(remoteFilename);
                                // Example: an episode cached earlier whose file was deleted
                                // outside the app fails cacheFileExists, is marked not cached and
                                // sets bChanged, so the row later redraws as not downloaded.
                                if (cacheItem.isCached()) {
                                    boolean isCached = false;
                                    if (extStorageAvailable) {
                                        String cacheFilename = cacheItem.getCacheFile();
                                        if (cacheFileExists(mAudioCacheService, cacheFilename)) {
                                            isCached = true;
                                        } else {
                                            isCached = false;
                                        }
                                    }
                                    if (!isCached) {
                                        mAudioCacheService.setIsCached(remoteFilename, false);
                                        bChanged = true;
                                    }
                                } else if (cacheItem.getStatus() ==
                                        CacheItem.Status.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (extStorageAvailable) {
                                        String cacheFilename = cacheItem.getCacheFile();
                                        if (cacheFileExists(mAudioCacheService, cacheFilename)) {
                                            isDownloaded = true;
                                        } else {
                                            isDownloaded = false;
                                        }
                                    }
                                    if (isDownloaded) {
                                        mAudioCacheService.setIsCached(remoteFilename, true);
                                    } else {
                                        mAudioCacheService.setStatus(remoteFilename, CacheItem.Status.NONE);
                                    }
                                    bChanged = true;
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                if (extStorageWriteable && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isStreaming()) {
                                        if (!audioItem.getTrackType().isShoutcast()) {
                                            mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                                    false, false);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any file other than the one
                                    // the service holds in this playlist is left from earlier
                                    // playback and is set to STOPPED.
                                    if (!samePlaylist || !sameFilename) {
                                        mAudioCacheService.setStatus(remoteFilename,
                                                CacheItem.Status.STOPPED);
                                        bChanged = true;
                                    }
                                }
                            }
                            if (samePlaylist && sameFilename) {
                                if (mService.isPlaying()) {
                                    // Playback from a remote source is marked STREAMING and from a
                                    // local file PLAYING, so createContextMenu offers the right
                                    // entries for that row.
                                    if (mService.isRemoteDataSource()) {
                                        mAudioCacheService.setStatus(remoteFilename, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        mAudioCacheService.setStatus(remoteFilename, CacheItem.Status.PLAYING);
                                    }
                                    bChanged = true;
                                }
                                else if (mService.isPaused()) {
                                    mAudioCacheService.setStatus(remoteFilename, CacheItem.Status.PAUSED);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-on-disk checks run; play statuses are left
                    // unchanged.
                    int playlistSize = mPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String remoteFilename = audioItem.getFile();
                            if (mAudioCacheService.containsKey(remoteFilename)) {
                                CacheItem cacheItem =
                                        mAudioCacheService.get(remoteFilename);
                                if (cacheItem.isCached()) {
                                    boolean isCached = false;
                                    if (extStorageAvailable) {
                                        String cacheFilename = cacheItem.getCacheFile();
                                        if (cacheFileExists(mAudioCacheService, cacheFilename)) {
                                            isCached = true;
                                        } else {
                                            isCached = false;
                                        }
                                    }
                                    if (!isCached) {
                                        mAudioCacheService.setIsCached(remoteFilename, false);
                                        bChanged = true;
                                    }
                                } else if (cacheItem.getStatus() ==
                                        CacheItem.Status.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (extStorageAvailable) {
                                        String cacheFilename = cacheItem.getCacheFile();
                                        if (cacheFileExists(mAudioCacheService, cacheFilename)) {
                                            isDownloaded = true;
                                        } else {
                                            isDownloaded = false;
                                        }
                                    }
                                    if (isDownloaded) {
                                        mAudioCacheService.setIsCached(remoteFilename, true);
                                    } else {
                                        mAudioCacheService.setStatus(remoteFilename, CacheItem.Status.NONE);
                                    }
                                    bChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return bChanged;
        }

        /**
         * Redraws the list once, on the main thread, only when something changed and the task was
         * not cancelled, so a task cancelled in onStop does not touch the view.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (mRecyclerView != null) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
