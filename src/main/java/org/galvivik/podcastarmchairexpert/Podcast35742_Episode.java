/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. The activity binds to AudioService for playback and to
 * AudioCacheService for downloaded files and stored seek positions. It listens to local broadcasts
 * from those services and from the file downloader to keep the status line, seek bar, play/pause
 * buttons and menus in step. The shown track index mTrack and the playlist mPlaylist are the
 * shared state the handlers check before touching the UI, so events for other files or playlists
 * are ignored. Binding and receiver registration happen in onStart and are undone in onStop, so
 * both service references can be null whenever the activity is stopped or a connection has not
 * arrived yet.
 */
package org.galvivik.podcastarmchairexpert;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Service references arrive asynchronously after onStart and are cleared in onStop, so the code
 * paths here test mService and mAudioCacheService for null before using them, and view fields are
 * looked up lazily because the controls come from an inflated ViewStub.
 */
public class Podcast35742_Episode extends AndromoActivity {
	/**
	 * Category string passed to the analytics calls for play events and returned by
	 * getActivityTypeForAnalytics.
	 */
	private static final String ACTIVITY_TYPE = "Podcast Episode";

	/* CONSTANTS */
	private static final String TAG = "EpisodeActivity";
	/**
	 * Name of the private SharedPreferences file opened by getPreferences.
	 */
	private static final String PREFS_NAME = "org.galvivik.podcastarmchairexpert.EpisodeActivity";

	/**
	 * Map file the cache service is pointed at whenever the cache connection is made or re-made; a
	 * LOADED broadcast naming this file or OLD_CACHE_FILENAME refreshes the download menu items.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Older map file name handed to mergeAndDeleteAudioCacheMapFile, always after the current map
	 * file has been set.
	 */
	private static final String OLD_CACHE_FILENAME = "Podcast35742_cache.dat";

	/**
	 * onContextItemSelected switches on these ids and addIfNotInContextMenu looks them up to avoid
	 * adding an item twice, so each one must be distinct.
	 */
	private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int ID_CONTEXT_MENU_STREAM = 14;
	private static final int ID_CONTEXT_MENU_PLAY = 15;
	private static final int ID_CONTEXT_MENU_PAUSE = 16;
	private static final int ID_CONTEXT_MENU_STOP = 17;
	private static final int ID_CONTEXT_MENU_REWIND = 18;
	private static final int ID_CONTEXT_MENU_DELETE = 19;

	// Name of Bundle key for a playlist (used for passing a Playlist in a Bundle
	//	to a play intent)
	public static final String PLAYLIST = "org.galvivik.podcastarmchairexpert.EpisodeActivity.PLAYLIST";

	/* MEMBER VARIABLES */
	private Toast mToast;
	/**
	 * Index of the home activity; looked up once in onCreate while still -1 and used to build the
	 * analytics title in showTrack.
	 */
	int mHomeActivityIndex = -1;

	/**
	 * Playback service, set by mConnection when the bind completes and cleared on disconnect or on
	 * unbind.
	 */
	private AudioService mService;
	/**
	 * mBound turns true when a connection arrives; mBinding turns true when a bind is requested,
	 * and together they stop a second bind request until onStop unbinds and clears both.
	 */
	private boolean mBound;
	private boolean mBinding;
	/**
	 * Playlist shown here; taken from Podcast35742_PlaylistManager, or adopted from the service
	 * when the service already holds a matching playlist.
	 */
	private Playlist mPlaylist;
	/**
	 * Index of the shown track within mPlaylist, with -1 meaning none is shown yet; showTrack
	 * changes it only after finding an item at the new index, and it is saved under the key Track.
	 */
	private int mTrack = -1;

	/**
	 * Static switch read when building the context menu and preparing the options menu; while it
	 * is false the download-related items are not offered.
	 */
	private static boolean mDownloadEnabled = true;
	/**
	 * Cache service that holds the per-file download status and stored seek position used
	 * throughout this screen.
	 */
	private AudioCacheService mAudioCacheService;
	private boolean mBoundToCache;
	private boolean mBindingToCache;
	private FileDownloaderReceiver mFileDownloaderReceiver;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

	/**
	 * Player type sent to AudioService when binding and playing, and compared with the PLAYER_TYPE
	 * extra of state broadcasts and with the service's current type, so this screen reacts only to
	 * its own kind of player.
	 */
	private static final int mPlayerType = 2;

	private TextView mTimeCurrent;
	private TextView mTimeTotal;
	private ProgressBar mProgressBar;
	private SeekBar mSeekBar;
	private TextView mStatusView;

	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;

	private View mButtonBox;

	/**
	 * Phase flag for mBlinker; each blink run sets the counter visible or invisible from the old
	 * value and then flips it.
	 */
	private boolean blinkOn;

	private AudioServiceReceiver mAudioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu exists,
	 * and the update methods skip null ones.
	 */
	private MenuItem mGotoCurrentTrackMenuItem;
	private MenuItem mDownloadMenuItem;
	private MenuItem mCancelDownloadMenuItem;
	private MenuItem mDeleteMenuItem;

	/**
	 * When true the share item is shown as an action with an icon; when false it is removed from
	 * the menu.
	 */
	private boolean bOptionsMenuShareEnabled = true;

	/**
	 * Mode used by the play button and the context Play item; replaced in onStart with the value
	 * from PodcastPreferences.
	 */
	private PlayMode mDefaultPlayMode = PlayMode.STREAM;

	/**
	 * Counter text used when the position is zero or the bar is reset.
	 */
	private static final String INITIAL_COUNTER_STRING = "0:00";

	/**
	 * Static, so one checker serves every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

	/**
	 * Main-thread handler used to delay the status restore after a DELETED broadcast.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Tint for the play and pause icons and colour for the time, status, track and date texts;
	 * kept as the default until setMediaControlColors replaces it.
	 */
	private int mediaControlsColor = 0xDFFFFFFF;
	/**
	 * Background for the controls and header layouts, set only when the toolbar swatch is not
	 * white.
	 */
	private int mediaControlsBackgroundColor;

	/* CLASS METHODS */

	private class OnClickPlayListener implements View.OnClickListener {
		/**
		 * Starts the shown track in the default mode and then records a Play analytics event; the
		 * event is recorded even when playCurrentTrack returns early.
		 */
		@Override
		public void onClick(View v) {
			playCurrentTrack(mDefaultPlayMode);

			AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name",
					getActivityTitleForAnalytics(), "action", "Play");
			AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast35742",
					null);
		}
	}

	/**
	 * A single listener instance lets updatePlayPauseMediaButtons switch the button box between
	 * the play and pause handlers.
	 */
	private OnClickPlayListener mOnClickPlay = new OnClickPlayListener();

	private class OnClickPauseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Does nothing unless the bound service is on this playlist's shown track.
			pauseCurrentTrack();
		}
	}

	private OnClickPauseListener mOnClickPause = new OnClickPauseListener();

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		// Runs when the bind completes. It first syncs the seek bar, then reconciles playlists:
		// with no local playlist it adopts the service's playlist when the player type matches and
		// the playlist belongs to this class; with a local playlist it reuses the service's object
		// when the ids match, or hands the local playlist over unless the service is preparing,
		// playing or paused on another one.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			mService = (AudioService) binder.getService();

			// A null service leaves mBound false and changes nothing else.
			if (mService == null) {
				return;
			}

			mBound = true;

			// When mPlaylist is still null here, attachSeekBar finds no item and zeroes the bar;
			// showTrack below then applies the stored position after adoption.
			attachSeekBar();

			if (mPlaylist == null) {
				// Get the current Playlist from the Service (if any)
				Playlist current = mService.getPlaylist();

				// The service's playlist is accepted only when it is non-empty, belongs to this
				// player type, and either names this class as its activity or has an id contained
				// in this class name; showTrack then displays its current track.
				if ((current != null) && (current.size() > 0) && (mService.getPlayerType() == mPlayerType)) {
					String episodeClassName = Podcast35742_Episode.this.getClass().getName();
					if (episodeClassName.equals(current.getActivityClassName()) || episodeClassName.contains(current.getPlaylistId()))
					{
						mPlaylist = current;
						showTrack(mPlaylist.getCurrentTrack());
					}
				}
			} else {
				Playlist current = mService.getPlaylist();

				if ((current != null) && (current.size() != 0)) {
					// With the same id the service's instance is taken, so the current track and
					// player state match what the service is doing.
					if (mPlaylist.hasSamePlaylistId(current)) {
						// Already the correct Playlist;
						mPlaylist = current;
					} else if ((current.getPlayerState() != AudioService.State.Preparing)
							&& (current.getPlayerState() != AudioService.State.Playing)
							&& (current.getPlayerState() != AudioService.State.Paused)) {
						// Correct Playlist not already playing;
						// Pass it to the Service to be started.
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}
				} else {
					// An empty or missing service playlist is replaced by the local one, so the
					// next play request indexes into this episode list.
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);
				}
				// Redraws the options menu so the goto-current-track and download items reflect
				// the new binding.
				supportInvalidateOptionsMenu();

				// When the service is paused on the very track shown here, the counter starts
				// blinking to mark the paused position.
				if ((mService != null) && (mPlaylist.getCurrentTrack() == mTrack)
						&& (mService.mState == AudioService.State.Paused)) {
					AudioItem item = mPlaylist.getCurrentItem();
					if ((item != null)
							&& (item.hasSameFileAs(mService.getCurrentItem())))
						startTimeBlink();
				}
			}
		}

		// Android calls this only when the service connection is lost unexpectedly; a deliberate
		// unbind goes through unbindFromAudioService instead.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
			mService = null;
		}
	};

	/**
	 * Defines callbacks for AudioCache binding, passed to bindService()
	 */
	private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

		private static final String TAG = "mAudioCacheConnection";

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			// On bind, the cache is pointed at the current map file and the old one is merged,
			// then the status line, stored position and download items are refreshed for the shown
			// track.
			mAudioCacheService = (AudioCacheService) binder.getService();

			mBoundToCache = true;
			if (mAudioCacheService != null) {
				mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
				mAudioCacheService.mergeAndDeleteAudioCacheMapFile(
						OLD_CACHE_FILENAME);
			} else {
				return;
			}

			if (mPlaylist != null) {
				AudioItem item = mPlaylist.getItem(mTrack);
				if (item != null) {
					showStatusFor(item.getFile());

					// The stored seek position is applied only when the playback service is not on
					// this track, because attachSeekBar has then already taken the live position
					// from the player; with no playback service the stored position is applied.
					boolean isSameFile = false;
					if (mService != null) {
						if ((mPlaylist.hasSameIds(mService.getPlaylist()))
								&& (mService.getCurrentTrack() == mTrack)) {
							isSameFile = true;
						} else {
							isSameFile = false;
						}
					}

					if (!isSameFile) {
						setSeekFromAudioCache(item.getFile());
					}
				}
				// Runs even when no item was found, which hides Download and Cancel because the
				// item is not downloadable.
				updateDownloadMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundToCache = false;
			mAudioCacheService = null;
		}
	};

	/**
	 * Receives playback broadcasts from AudioService through the local broadcast manager;
	 * registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("org.galvivik.podcastarmchairexpert.broadcast.STATE_CHANGED".equals(action)) {
				String state =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.STATE");
				int type =
						intent.getIntExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", 0);
				AudioItem item =
						intent.getParcelableExtra("org.galvivik.podcastarmchairexpert.extra.CURRENT_ITEM");

				// The UI follows the broadcast only when it is for this player type and the
				// playlist's current track is the shown one with the same file; otherwise the bar,
				// buttons and blink are reset to the idle look. The STATE extra must be the name
				// of an AudioService.State constant, since valueOf throws for anything else.
				if ((type == mPlayerType)
						&& (mPlaylist != null)
						&& (item != null)
						&& (mPlaylist.getCurrentTrack() == mTrack)
						&& item.hasSameFileAs(mPlaylist.getCurrentItem())
						) {
					updateMediaControls(AudioService.State.valueOf(state));

					// Refreshes the goto item, which hides itself once the playing track is the
					// one shown.
					if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
						updateGotoPlayingTrackMenuItem();
					}
				} else {
					stopSeekBar();
					updatePlayPauseMediaButtons(false);
					stopTimeBlink();
				}
			} else if ("org.galvivik.podcastarmchairexpert.broadcast.POSITION_CHANGED"
					.equals(action)) {

				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FILE");

                // Position updates for other files are ignored; a matching one moves the bar and
                // counter and is stored in the cache, so a later visit resumes at the same place.
                // Positions are in milliseconds, for example 65000 puts the bar at 65000 of a max
                // set from the player's duration.
                if (isCurrentFile(file)) {
                    int seekPosition =
                            intent.getIntExtra("org.galvivik.podcastarmchairexpert.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        mSeekBar.setProgress(seekPosition);
                        setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(seekPosition));
                    }

                    if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(file, seekPosition);
                    }
                }
			} else if ("org.galvivik.podcastarmchairexpert.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update for now-playing text
			} else if ("org.galvivik.podcastarmchairexpert.broadcast.TRACK_CHANGED"
					.equals(action)) {

				// A different index means the service moved on, so the screen follows it to the
				// new track.
				int trackIndex = intent.getIntExtra("org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX", -1);
				if (trackIndex != mTrack) {
					// Current track changed; update UI
					showTrack(trackIndex);
				}
			} else if ("org.galvivik.podcastarmchairexpert.broadcast.ERROR"
					.equals(action)) {
				// The error status is shown only while the playback service is bound.
				if (mService != null) {
					showStatus(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Each branch acts only when the broadcast names the shown file, and missing or empty names
	 * are rejected before the comparison, so nothing is updated while no track is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String fileName =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FILENAME");
				if (fileName != null) {
					// LOADED carries a map file name rather than an audio file; only this screen's
					// two map files refresh the menu.
					if ((fileName.equals(CACHE_FILENAME)) || (fileName.equals(OLD_CACHE_FILENAME))) {
						updateDownloadMenuItems();
					}
				}
			} else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						updateDownloadMenuItems();
					}
				}
			} else if (("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADED"
					.equals(action))
					|| ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action))) {
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
				// A finished or already cached download hides the progress bar, shows DOWNLOADED
				// and stores that status together with the player's position when one is
				// available.
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						hideDownloadProgressBar();
						updateDownloadMenuItems();
						showStatus(CacheItem.Status.DOWNLOADED);
						setStatusAndUpdateSeek(file, CacheItem.Status.DOWNLOADED);
					}
				}
			} else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DELETED"
					.equals(action)) {
				final String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						setStatusText(context.getString(R.string.status_deleted));

						// Shows the deleted text now and, 4500 ms later, replaces it with the live
						// player state or the cache status; the shown file is looked up again at
						// that time, so a track change in between is respected.
						if (mHandler != null) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mService != null) {
										if (mService.isPlaying()) {
											showStatus(CacheItem.Status.PLAYING);
										} else if (mService.isPaused()) {
											showStatus(CacheItem.Status.PAUSED);
										} else if (mAudioCacheService != null) {
											showStatus(mAudioCacheService.getStatus(getCurrentFile()));
										}
									} else if (mAudioCacheService != null) {
										showStatus(mAudioCacheService.getStatus(getCurrentFile()));
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}

						// The toast appears at once, independent of the delayed status restore.
						Toast.makeText(Podcast35742_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						showStatus(CacheItem.Status.CANCELLED);

						updateDownloadMenuItems();
					}
				}
			} else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ERROR"
					.equals(action)) {
				// Errors, like STATUS_CHANGE below, name the file in the FILE extra rather than
				// FROM_URI.
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						String errorMessage =
								intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.ERROR_MESSAGE");
						// A non-empty message is shown through the error_message format; otherwise
						// the generic ERROR status text appears.
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							showStatus(CacheItem.Status.ERROR);
						}

						updateDownloadMenuItems();
					}
				}
			} else if ("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						// STATUS must be the name of a CacheItem.Status constant; a missing extra
						// is skipped.
						String statusName = intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.STATUS");
						if (statusName != null) {
							showStatus(CacheItem.Status.valueOf(statusName));

							// Update the Download-related options menu items
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Tracks byte progress, cancellation and errors reported by the file downloader for the shown
	 * file; registered in onStart and unregistered in onStop.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						long progress =
								intent.getLongExtra("org.galvivik.podcastarmchairexpert.extra.PROGRESS_BYTES", 0);
						long total =
								intent.getLongExtra("org.galvivik.podcastarmchairexpert.extra.TOTAL_BYTES", 0);
						// With a known total the text shows progress of total and the bar
						// advances, for example 3,000,000 of 6,000,000 bytes leaves the bar
						// visible at half; a total of 0 means the size is unknown, so only the
						// byte count is shown.
						if (total > 0) {
							setStatusText(
									MathUtils.getProgressSizeString(context, progress, total,
											context.getString(R.string.downloading_x_of_y_bytesize)));

							setDownloadProgress(MathUtils.safeLongToInt(progress), MathUtils.safeLongToInt(total));
						} else {
							setStatusText(
									MathUtils.getSizeString(context, progress,
											context.getString(R.string.downloading_x_bytesize)));
						}

						updateDownloadMenuItems();
					}
				}
			} else if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						showStatus(CacheItem.Status.CANCELLED);
						hideDownloadProgressBar();
						updateDownloadMenuItems();
					}
				}
			} else if ("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String file =
						intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						String errorMessage =
								intent.getStringExtra("org.galvivik.podcastarmchairexpert.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							showStatus(CacheItem.Status.ERROR);
						}

						hideDownloadProgressBar();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Binds with BIND_AUTO_CREATE so the service is created if needed, sending the START action
	 * and this player type in the bind intent; mBinding blocks a second request until onStop
	 * unbinds.
	 */
	private void bindToAudioService() {
		if ((!mBound) && (!mBinding)) {
			mBinding = true;

			Intent bindServiceIntent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			bindServiceIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", mPlayerType);

			// Bind to AudioService
			bindService(bindServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void bindToAudioCache() {
		if ((!mBoundToCache) && (!mBindingToCache)) {
			mBindingToCache = true;

			// Starting the service before binding keeps it running after this activity unbinds,
			// and BIND_NOT_FOREGROUND stops this binding from raising the service to foreground
			// scheduling priority.
			Intent bindServiceIntent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(bindServiceIntent);

			// Bind to AudioCacheService
			bindService(bindServiceIntent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
		} else if ((mBoundToCache) && (mAudioCacheService != null)) {
			// When already bound, the map file and merge are re-applied just as the connection
			// callback does.
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
		}
	}

	/**
	 * A download is offered unless the file is queued, downloading, downloaded or playing; without
	 * the cache service nothing can be downloaded.
	 */
	private boolean canDownload(String file) {
		if (mAudioCacheService == null) {
			return false;
		}

		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return ((status != CacheItem.Status.QUEUED) &&
				(status != CacheItem.Status.DOWNLOADING) &&
				(status != CacheItem.Status.DOWNLOADED) &&
				(status != CacheItem.Status.PLAYING));
	}

	/**
	 * Streaming is offered unless the file is already streaming, downloading, downloaded, playing
	 * or paused; without the cache service it is not offered.
	 */
	private boolean canStream(String file) {
		if (mAudioCacheService == null) {
			return false;
		}

		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return ((status != CacheItem.Status.STREAMING) &&
				(status != CacheItem.Status.DOWNLOADING) &&
				(status != CacheItem.Status.DOWNLOADED) &&
				(status != CacheItem.Status.PLAYING) &&
				(status != CacheItem.Status.PAUSED));
	}

	/**
	 * Returns the shown item's file, or an empty string when there is no playlist or no item at
	 * mTrack.
	 */
	private String getCurrentFile() {
		if (mPlaylist != null) {
			AudioItem item = mPlaylist.getItem(mTrack);
			if (item != null) {
				return item.getFile();
			}
		}

		return "";
	}

	private SharedPreferences getPreferences() {
		// MODE_PRIVATE keeps the file readable only by this app.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Returns the cached status of the file, or the given fallback if there is none
	private CacheItem.Status getStatus(String file, CacheItem.Status fallbackStatus) {
		// Example: a file the cache does not know gives NONE, so getStatus(file, PLAYING) returns
		// PLAYING, while a file marked DOWNLOADED returns DOWNLOADED; an unbound cache also yields
		// the fallback.
		CacheItem.Status status = CacheItem.Status.NONE;
		if (mAudioCacheService != null) {
			status = mAudioCacheService.getStatus(file);
		}

		if (status != CacheItem.Status.NONE) {
			return status;
		}

		return fallbackStatus;
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.Status getStatusFor(String file) {
		CacheItem.Status status = CacheItem.Status.NONE;
		if (mAudioCacheService != null) {
			status = mAudioCacheService.getStatus(file);
		}

		return status;
	}

	/**
	 * Looks the bar up lazily because the controls are inflated from a ViewStub in onCreate.
	 */
	private void hideDownloadProgressBar() {
		if (mProgressBar == null) {
			mProgressBar = findViewById(R.id.download_progress);
		}

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Null or empty names are never treated as current, even though getCurrentFile returns an
	 * empty string when no track is shown.
	 */
	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) &&
				(file.equals(getCurrentFile())));
	}

	/**
	 * True when the playlist's own current-track pointer equals the shown track, regardless of
	 * what the service is doing.
	 */
	private boolean isCurrentTrackInPlaylist() {
		boolean result = false;

		if (mPlaylist != null) {
			int currentTrack = mPlaylist.getCurrentTrack();
			if (currentTrack == mTrack) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * True only when the service holds a playlist with the same ids and its current track is the
	 * shown one.
	 */
	private boolean isCurrentTrackInService() {
		boolean result = false;

		if (mService != null) {
			if ((mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist()))) {
				if (mService.getCurrentTrack() == mTrack) {
					result = true;
				}
			}
		}

		return result;
	}

	private boolean isDownloading(String file) {
		if (mAudioCacheService == null) {
			return false;
		}

		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return (status == CacheItem.Status.DOWNLOADING);
	}

	private boolean isDownloadingOrQueued(String file) {
		if (mAudioCacheService == null) {
			return false;
		}

		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return ((status == CacheItem.Status.QUEUED) ||
				(status == CacheItem.Status.DOWNLOADING));
	}

	/* Checks if external storage is available to at least read */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWriteable() {
		// Writing needs the fully mounted state; read-only media do not count.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isSamePlaylist() {
		return (mService != null) && (mPlaylist != null) &&
				(mPlaylist.hasSameIds(mService.getPlaylist()));
	}

	/**
	 * Scans the running services and compares class names; null or empty names return false
	 * without asking the ActivityManager.
	 */
	private boolean isServiceRunning(String fullyQualifiedClassName) {
		if (fullyQualifiedClassName == null) {
			return false;
		}

		if ("".equals(fullyQualifiedClassName)) {
			return false;
		}

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (fullyQualifiedClassName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The file is marked PAUSED in the cache before PAUSE is sent, so status readers see the new
	 * state at once; nothing happens when the service plays another track or playlist.
	 */
	private void pauseCurrentTrack() {
		if (mService == null) {
			return;
		}

		if (mPlaylist != null) {
			boolean isSameFile = true;
			if ((mPlaylist.hasSameIds(mService.getPlaylist())) &&
					(mService.getCurrentTrack() == mTrack)) {
				isSameFile = true;
			} else {
				isSameFile = false;
			}

			if (isSameFile) {
				if (mAudioCacheService != null) {
					mAudioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
				}

				startService(new Intent("org.galvivik.podcastarmchairexpert.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Chooses how to play the shown track. The playlist is handed to the service first so the
	 * TRACK_INDEX in the play intent refers to it; asset and external items play at once, uncached
	 * streaming items are streamed or queued for download by mode, cached items play from the
	 * cache, and other items are not played from here.
	 */
	private void playCurrentTrack(PlayMode defaultPlayMode) {
		if (mPlaylist == null) {
			return;
		}

		if (!mPlaylist.isValidTrack(mTrack)) {
			return;
		}

		if (mService != null) {
			mService.setPlaylist(mPlaylist);
			mService.setPlayerType(mPlayerType);
			mService.setUseAudioCache(true);
		}

		AudioItem item = mPlaylist.getItem(mTrack);
		if (item == null) {
			return;
		}

		// Asset and external items need no cache; they start at the seek bar position, which is
		// also stored in the cache when it is bound.
		if ((item.isAsset()) ||
				(item.isExternal())) {
			Intent playIntent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX", mTrack);
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", mPlayerType);

			// The bar uses milliseconds, so a bar at 90000 sends SEEK_TO 90000 and stores the same
			// value for this file.
			int seekTo = getSeekBarPosition();
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.SEEK_TO", seekTo);
			if (mAudioCacheService != null) {
				mAudioCacheService.setSeek(item.getFile(), seekTo);
			}

			showStatus(CacheItem.Status.PLAYING);

			startAndBindService(playIntent);

			return;
		}

		if ((item.isShoutcast()) || (!item.isStreaming())) {
			// Shoutcast and non-streaming items are not played from here
			return;
		}

		if (mAudioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

			// Nothing else to do
			return;
		}

		// A cached file plays from the cache; the status reads STREAMING instead only when the
		// service, already on the same file, reports a remote data source.
		if (mAudioCacheService.isCached(item.getFile())) {
			// File is cached; play it
			Intent playIntent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX", mTrack);
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", mPlayerType);

			int seekTo = getSeekBarPosition();
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.SEEK_TO", seekTo);
			mAudioCacheService.setSeek(item.getFile(), seekTo);

			CacheItem.Status playStartStatus = CacheItem.Status.PLAYING;
			if ((mService != null) && (isCurrentFile(mService.getCurrentItem().getFile()))) {
				if (mService.isRemoteDataSource()) {
					playStartStatus = CacheItem.Status.STREAMING;
				}
			}
			showStatus(playStartStatus);

			startAndBindService(playIntent);

			return;
		}

		// Stream mode starts network playback; the status reads PLAYING instead when the service,
		// already on the same file, reports an external data source.
		if (defaultPlayMode == PlayMode.STREAM) {
			// Not cached; stream it
			Intent playIntent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.TRACK_INDEX", mTrack);
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.PLAYER_TYPE", mPlayerType);

			int seekTo = getSeekBarPosition();
			playIntent.putExtra("org.galvivik.podcastarmchairexpert.extra.SEEK_TO", seekTo);
			mAudioCacheService.setSeek(item.getFile(), seekTo);

			CacheItem.Status streamStartStatus = CacheItem.Status.STREAMING;
			if ((mService != null) && (isCurrentFile(mService.getCurrentItem().getFile()))) {
				if (mService.isExternalDataSource()) {
					streamStartStatus = CacheItem.Status.PLAYING;
				}
			}
			showStatus(streamStartStatus);

			startAndBindService(playIntent);

			return;
		}

		// Otherwise the file is queued for download with a pending intent that reopens and plays
		// this track; this needs writable external storage and a non-empty URI, and a refused
		// queue request shows a toast.
		if (canDownload(getCurrentFile())) {
			// Not cached and not in stream mode; queue it for download.
			String fromUri = item.getFile();
			if ((fromUri != null) && (fromUri.length() > 0)) {
				if (FileUtils.isExternalStorageWriteable()) {
					mAudioCacheService.setSeek(item.getFile(), getSeekBarPosition());

					if (!mAudioCacheService.downloadAndAddToCache(fromUri, false, true,
							Podcast35742.getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType,
									mTrack, item.getTitle(), RequestCode.getNext(), 0))) {
						// File could not be queued for download
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registers at most once per start; the null check stops a second registration, and
	 * unregisterAudioCacheServiceReceiver clears the field again.
	 */
	private void registerAudioCacheServiceReceiver() {
		if (mAudioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.LOADED");
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.DELETED");
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.CANCELLED");
			filter.addAction("org.galvivik.podcastarmchairexpert.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (mAudioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
			}
		}
	}

	/**
	 * Same single-registration guard as the cache receiver, for the playback broadcasts.
	 */
	private void registerAudioServiceReceiver() {
		if (mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("org.galvivik.podcastarmchairexpert.broadcast.STATE_CHANGED");
			filter.addAction("org.galvivik.podcastarmchairexpert.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("org.galvivik.podcastarmchairexpert.broadcast.POSITION_CHANGED");
			filter.addAction("org.galvivik.podcastarmchairexpert.broadcast.TRACK_CHANGED");
			filter.addAction("org.galvivik.podcastarmchairexpert.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
			}
		}
	}

	/**
	 * Same single-registration guard, for the downloader broadcasts.
	 */
	private void registerFileDownloaderReceiver() {
		if (mFileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.PROGRESS");
			filter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.CANCELLED");
			filter.addAction("org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mFileDownloaderReceiver = new FileDownloaderReceiver();
			if (mFileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(mFileDownloaderReceiver, filter);
			}
		}
	}

	/**
	 * The bar shows while progress is below total, for example 400 of 1000 stays visible, and
	 * hides once progress reaches total, as at 1000 of 1000.
	 */
	private void setDownloadProgress(int progress, int total) {
		if (mProgressBar == null) {
			mProgressBar = findViewById(R.id.download_progress);
		}

		if (mProgressBar != null) {
			mProgressBar.setMax(total);
			mProgressBar.setProgress(progress);
			if (progress < total) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * WHITE means use the toolbar theme's primary text colour; when the theme attribute is missing
	 * the previous colour is kept. Any other value is used directly for both icons and texts.
	 */
	private void setMediaControlColors(int color) {
		if (color == Color.WHITE) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.mediaControlsColor = color;
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.mediaControlsColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.mediaControlsColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.mediaControlsColor);
		}

		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.mediaControlsColor);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.mediaControlsColor);
		}

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.mediaControlsColor);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.mediaControlsColor);
		}
	}

	/**
	 * White swatches are ignored, leaving the layout backgrounds unchanged.
	 */
	private void setMediaControlsBackgroundColor(int color) {
		if (color != Color.WHITE) {
			this.mediaControlsBackgroundColor = color;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.mediaControlsBackgroundColor);
			}

			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.mediaControlsBackgroundColor);
			}
		}
	}

	private void setSeekFromAudioCache() {
		// Convenience form for the shown track's file.
		setSeekFromAudioCache(getCurrentFile());
	}

	/**
	 * Only positive stored positions move the bar and counter; zero leaves them as they are.
	 */
	private void setSeekFromAudioCache(String currentFile) {
		if (mAudioCacheService != null) {
			int seek = mAudioCacheService.getSeek(currentFile);

			if (seek > 0) {
				if (getSeekBar() != null) {
					mSeekBar.setProgress(seek);
					setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(seek));
				}
			}
		}
	}

	/**
	 * Stores the status for the given file and, when the player is bound, its current position
	 * too; for example a position of 120000 gives setSeekAndStatus(file, 120000, status), while no
	 * service gives setStatus only.
	 */
	private void setStatusAndUpdateSeek(String file, CacheItem.Status status) {
		if ((file != null) && (mAudioCacheService != null) && (mPlaylist != null)) {
			// Get track position
			int seekPosition = -1;
			if (mService != null) {
				seekPosition = mService.getCurrentPosition();
			}

			if (seekPosition != -1) {
				mAudioCacheService.setSeekAndStatus(file, seekPosition, status);
			} else {
				mAudioCacheService.setStatus(file, status);
			}
		}
	}

	/**
	 * Same as the overload above, but for the shown file.
	 */
	private void setStatusAndUpdateSeek(CacheItem.Status status) {
		if ((mAudioCacheService != null) && (mPlaylist != null)) {
			// Get track position
			int seekPosition = -1;
			if (mService != null) {
				seekPosition = mService.getCurrentPosition();
			}

			if (seekPosition != -1) {
				mAudioCacheService.setSeekAndStatus(getCurrentFile(), seekPosition, status);
			} else {
				mAudioCacheService.setStatus(getCurrentFile(), status);
			}
		}
	}

	private void setStatusText(String text) {
		if (mStatusView == null) {
			mStatusView = findViewById(R.id.status_text);
		}

		if (mStatusView != null) {
			mStatusView.setText(text);
		}
	}

	private void setTimeCurrent(String time) {
		if (mTimeCurrent == null) {
			mTimeCurrent = findViewById(R.id.time_current);
		}

		if (mTimeCurrent != null) {
			mTimeCurrent.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (mTimeTotal == null) {
			mTimeTotal = findViewById(R.id.time_total);
		}

		if (mTimeTotal != null) {
			mTimeTotal.setText(time);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status is rendered by status.toString(this).
	 */
	private void showStatus(CacheItem.Status status) {
		if (mStatusView == null) {
			mStatusView = findViewById(R.id.status_text);
		}

		if (mStatusView != null) {
			if ((status == CacheItem.Status.STOPPED) ||
					(status == CacheItem.Status.READY)) {
				mStatusView.setText("");
			} else {
				mStatusView.setText(status.toString(this));
			}
		}
	}

	private void showStatusFor(String file) {
		if (mAudioCacheService != null) {
			showStatus(mAudioCacheService.getStatus(file));
		}
	}

	/**
	 * Central refresh: sets mTrack and redraws the title, position in the list, date, description,
	 * status, progress bar, stored position, duration, menus and controls. An index with no item
	 * leaves everything unchanged.
	 */
	private void showTrack(int track) {
		if (mPlaylist == null) {
			return;
		}

		AudioItem item = mPlaylist.getItem(track);
		if (item == null) {
			return;
		}

		mTrack = track;

		String title = item.getTitle();
		String description = item.getDescription();
		String dateText = "";
		String relatedText = "";

		// A parseable date becomes a relative span at minute resolution with abbreviated units; a
		// date that fails to parse is shown as given.
		if ((item.getDate() != null) && (item.getDate().length() > 0)) {
			Date itemDate = DateHelper.parseDate(item.getDate());
			Date nowDate = new Date();
			if (itemDate != null) {
				dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.getDate();
			}
		}

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = findViewById(R.id.track_text);
		// The zero-based index is shown one-based, for example track 0 in a 12-item playlist
		// passes 1 and 12 to x_of_y.
		if ((mTrack != -1) && (mPlaylist != null)) {
			String trackString = getString(R.string.x_of_y,
					mTrack + 1, mPlaylist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = findViewById(R.id.date_text);
		if ((dateText != null) && (dateText.length() > 0)) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A missing description shows the no_description text rather than an empty field.
			if (description == null) {
				descriptionText.setText(getString(R.string.no_description));
			} else {
				descriptionText.setText(description);
			}
		}

		TextView heading = findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		if (relatedText.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}

			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}

			if (artistText != null) {
				artistText.setText(relatedText);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}

			if (line != null) {
				line.setVisibility(View.GONE);
			}

			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		showStatusFor(item.getFile());

		// A download in progress keeps its bar; any other status hides it.
		if (getStatusFor(item.getFile()) != CacheItem.Status.DOWNLOADING) {
			hideDownloadProgressBar();
		}

		setSeekFromAudioCache(item.getFile());

		// Item durations are in seconds while the bar uses milliseconds, so 1800 s sets a max of
		// 1,800,000; items with no positive duration keep the previous max and total text.
		if (item.getDuration() > 0) {
			setTimeTotal(MathUtils.formatCounterString(item.getDuration()));

			if (getSeekBar() != null) {
				mSeekBar.setMax(item.getDuration() * 1000);
			}
		}

		updateGotoPlayingTrackMenuItem();
		updateDownloadMenuItems();
		updateMediaControls();

		// Each shown track is recorded in analytics under its title.
		AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name",
				getActivityTitleForAnalytics(), "show_track", title);
		AnalyticsUtils.trackUserEvent("Podcast (" +
						ActionBarUtils.getActivityTitleFromIndex(
								this, mHomeActivityIndex,
								R.array.activity_000_titles) +
						")",
				"Show Track", title, null);
	}

	/**
	 * Starting the service first keeps it running apart from this binding; when already bound only
	 * the seek bar is resynced, because the connection callback will not fire again.
	 */
	private void startAndBindService(Intent serviceIntent) {
		startService(serviceIntent);

		if (!mBound) {
			mBinding = true;
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			attachSeekBar();
		}
	}

	private void startProgress() {
	}

	/**
	 * The Blink toggles the current-time counter until stopTimeBlink is called.
	 */
	private void startTimeBlink() {
		if (mBlinker != null)
			mBlinker.start();

	}

	/**
	 * Reuses one toast so quick messages replace each other; null or empty text is ignored.
	 */
	private void statusToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text);
				mToast.show();
			}
		}
	}

	/**
	 * Mirrors pauseCurrentTrack: marks the file STOPPED and sends STOP only when the service is on
	 * the shown track.
	 */
	private void stopCurrentTrack() {
		if (mService == null) {
			return;
		}

		if (mPlaylist != null) {
			boolean isSameFile = true;
			if ((mPlaylist.hasSameIds(mService.getPlaylist())) &&
					(mService.getCurrentTrack() == mTrack)) {
				isSameFile = true;
			} else {
				isSameFile = false;
			}

			if (isSameFile) {
				if (mAudioCacheService != null) {
					mAudioCacheService.setStatus(getCurrentFile(), CacheItem.Status.STOPPED);
				}

				startService(new Intent("org.galvivik.podcastarmchairexpert.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}
		}
	}

	private void stopProgress() {
	}

	/**
	 * Resets the position display to zero; used when the service stops or reports a different
	 * track.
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
	 * Forces the counter visible after stopping, so it is not left hidden mid-cycle; nothing
	 * happens before the counter view has been looked up.
	 */
	private void stopTimeBlink() {
		if ((mBlinker != null) && (mTimeCurrent != null)) {
			mBlinker.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unbinds whenever a bind was requested, even if the connection has not arrived yet, then
	 * clears the flags so the next onStart can bind again.
	 */
	private void unbindFromAudioCache() {
		// Unbind from AudioCacheService
		if (mBoundToCache || mBindingToCache) {
			unbindService(mAudioCacheConnection);
			mBoundToCache = false;
			mBindingToCache = false;

			mAudioCacheService = null;
		}
	}

	/**
	 * Same pattern as unbindFromAudioCache, for the playback service.
	 */
	private void unbindFromAudioService() {
		// Unbind from AudioService
		if (mBound || mBinding) {
			unbindService(mConnection);
			mBound = false;
			mBinding = false;

			mService = null;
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

	private void unregisterFileDownloaderReceiver() {
		if (mFileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
			mFileDownloaderReceiver = null;
		}
	}

	/**
	 * Compares each item's visibility with what the cache state calls for and invalidates the menu
	 * only on a change. Download needs a streaming, uncached item the cache would accept; Cancel
	 * needs it to be downloading; Delete needs the file to be cached. Without the cache service or
	 * a playlist all three are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean needsInvalidate = false;

		if ((mAudioCacheService != null) && (mPlaylist != null)) {
			String fromUri = getCurrentFile();
			AudioItem item = mPlaylist.getItem(mTrack);
			boolean isDownloadable = ((item != null) && (item.isStreaming()) &&
					(!mAudioCacheService.isCached(fromUri)));

			if (mDownloadMenuItem != null) {
				boolean isDownloadVisible = (mDownloadMenuItem.isVisible());
				boolean isDownloadEnabled = (isDownloadable && (canDownload(fromUri)));
				if (isDownloadVisible != isDownloadEnabled) {
					mDownloadMenuItem.setVisible(isDownloadEnabled);
					needsInvalidate = true;
				}
			}

			if (mCancelDownloadMenuItem != null) {
				boolean isVisible = (mCancelDownloadMenuItem.isVisible());
				boolean isEnabled = (isDownloadable &&
						(isDownloading(fromUri)));
				if (isVisible != isEnabled) {
					mCancelDownloadMenuItem.setVisible(isEnabled);
					needsInvalidate = true;
				}
			}

			if (mDeleteMenuItem != null) {
				boolean isVisible = (mDeleteMenuItem.isVisible());
				boolean isEnabled = (mAudioCacheService.isCached(getCurrentFile()));
				if (isVisible != isEnabled) {
					mDeleteMenuItem.setVisible(isEnabled);
					needsInvalidate = true;
				}
			}
		} else {
			if (mDownloadMenuItem != null) {
				if (mDownloadMenuItem.isVisible()) {
					mDownloadMenuItem.setVisible(false);
					needsInvalidate = true;
				}
			}

			if (mCancelDownloadMenuItem != null) {
				if (mCancelDownloadMenuItem.isVisible()) {
					mCancelDownloadMenuItem.setVisible(false);
					needsInvalidate = true;
				}
			}

			if (mDeleteMenuItem != null) {
				if (mDeleteMenuItem.isVisible()) {
					mDeleteMenuItem.setVisible(false);
					needsInvalidate = true;
				}
			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Visible when bound with a track shown, the service holds this playlist, and the playlist's
	 * current track is a different one; the menu is invalidated only on a change.
	 */
	private void updateGotoPlayingTrackMenuItem() {
		if (mGotoCurrentTrackMenuItem != null) {
			boolean isVisible = mGotoCurrentTrackMenuItem.isVisible();
			boolean shouldBeVisible = ((mService != null) && (mTrack != -1) &&
					(isSamePlaylist())) && (!isCurrentTrackInPlaylist());
			if (isVisible != shouldBeVisible) {
				mGotoCurrentTrackMenuItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reads the state from the bound service; the overload below takes it from a broadcast
	 * instead.
	 */
	private void updateMediaControls() {
		if (mService == null)
			return;

		updatePlayPauseMediaButtons(mService.isPlaying());

		AudioService.State state = mService.getState();

		if (state == AudioService.State.Playing) {
			attachSeekBar();

			stopTimeBlink();
			// A known cache status wins over the generic label, so a DOWNLOADED file still reads
			// DOWNLOADED while playing.
			showStatus(getStatus(getCurrentFile(), CacheItem.Status.PLAYING));

		} else if (state == AudioService.State.Stopped) {
			stopSeekBar();
			stopTimeBlink();
			showStatus(getStatus(getCurrentFile(), CacheItem.Status.STOPPED));

		} else if (state == AudioService.State.Paused) {
			startTimeBlink();
			showStatus(CacheItem.Status.PAUSED);

		} else if (state == AudioService.State.Preparing) {
			stopTimeBlink();

			if (mPlaylist == null) {
				return;
			}

			AudioItem item = mPlaylist.getItem(mTrack);
			if (item == null) {
				return;
			}

			// Preparing a streaming item that is not cached shows the buffering text; cached or
			// local items keep their current status.
			if ((item.isStreaming()) && ((mAudioCacheService == null) || (!mAudioCacheService.isCached(item.getFile())))) {
				setStatusText(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Same handling as the service-reading form, driven by a broadcast state and returning after
	 * each case.
	 */
	private void updateMediaControls(AudioService.State state) {
		updatePlayPauseMediaButtons(state == AudioService.State.Playing);

		if (state == AudioService.State.Playing) {
			attachSeekBar();

			stopTimeBlink();

			showStatus(getStatus(getCurrentFile(), CacheItem.Status.PLAYING));

			return;
		} else if (state == AudioService.State.Stopped) {
			stopSeekBar();
			stopTimeBlink();

			showStatus(getStatus(getCurrentFile(), CacheItem.Status.STOPPED));

			return;
		} else if (state == AudioService.State.Paused) {
			startTimeBlink();

			showStatus(CacheItem.Status.PAUSED);

			return;
		} else if (state == AudioService.State.Preparing) {
			stopTimeBlink();

			if (mPlaylist == null) {
				return;
			}

			AudioItem item = mPlaylist.getItem(mTrack);
			if (item == null) {
				return;
			}

			if ((item.isStreaming()) && ((mAudioCacheService == null) || (!mAudioCacheService.isCached(item.getFile())))) {
				setStatusText(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Swaps the visible button and points the whole button box at the matching action, so a tap on
	 * the box pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseMediaButtons(boolean musicIsPlaying) {
		if (mPlayButton == null) {
			mPlayButton = findViewById(R.id.play);
		}

		if (mPauseButton == null) {
			mPauseButton = findViewById(R.id.pause);
		}

		if (mButtonBox == null) {
			mButtonBox = findViewById(R.id.buttons);
		}

		if (mButtonBox != null) {
			mButtonBox.setOnClickListener(
					musicIsPlaying ? mOnClickPause : mOnClickPlay);
		}

		if (mPlayButton != null) {
			mPlayButton.setVisibility(musicIsPlaying ? View.GONE : View.VISIBLE);
		}

		if (mPauseButton != null) {
			mPauseButton.setVisibility(musicIsPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/* OVERRIDDEN ACTIVITY CALLBACKS */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Download-and-play, Stream and Play break out of the switch and record a Play analytics
		// event; the other items return directly.
		Intent intent;

		switch (item.getItemId()) {
			case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (mPlaylist == null) {
					return true;
				}

				AudioItem audioItem = mPlaylist.getItem(mTrack);
				if (audioItem == null) {
					return true;
				}

				int requestCode = RequestCode.getNext();

				PendingIntent pendingIntent = Podcast35742.getPendingLoadAndPlayIntent(
						this, mPlaylist, mPlayerType,
						mTrack, audioItem.getTitle(), requestCode, 0);

				// Without a bound cache service the request goes as a DOWNLOAD intent carrying the
				// same autoplay pending intent.
				if (mAudioCacheService != null) {
					mAudioCacheService.downloadAndAddToCache(getCurrentFile(),
							false, true, pendingIntent);
				} else {
					intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI", getCurrentFile());
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.AUTOPLAY", true);
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.AUTOPLAY_INTENT",
							pendingIntent);
					startService(intent);
				}
				break;

			case ID_CONTEXT_MENU_DOWNLOAD:
				// A plain download, without autoplay, either directly or through a DOWNLOAD
				// intent.
				if (mAudioCacheService != null) {
					mAudioCacheService.downloadAndAddToCache(getCurrentFile(),
							false, false);
				} else {
					intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI", getCurrentFile());
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case ID_CONTEXT_MENU_DELETE:
				if (mAudioCacheService != null) {
					mAudioCacheService.deleteAndRemoveFromCache(getCurrentFile());
				} else {
					intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				return true;

			case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (mAudioCacheService != null) {
					mAudioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case ID_CONTEXT_MENU_STREAM:
				playCurrentTrack(PlayMode.STREAM);
				break;

			case ID_CONTEXT_MENU_PLAY:
				playCurrentTrack(mDefaultPlayMode);
				break;

			case ID_CONTEXT_MENU_PAUSE:
				if (isCurrentTrackInService()) {
					pauseCurrentTrack();
				}
				return true;

			case ID_CONTEXT_MENU_STOP:
				if (isSamePlaylist()) {
					intent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.STOP", null,
							this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Rewinds the service and clears the stored position of the playlist's current item;
			// the bar is reset only when the service is on the shown track.
			case ID_CONTEXT_MENU_REWIND:
				if (isSamePlaylist()) {
					mService.seekTo(0);

					if ((mAudioCacheService != null) && (mPlaylist != null)) {
						AudioItem currentItem = mPlaylist.getCurrentItem();
						if (currentItem != null) {
							mAudioCacheService.setSeek(currentItem.getFile(), 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentTrackInService())) {
						mSeekBar.setProgress(0);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name",
				getActivityTitleForAnalytics(), "action", "Play");
		AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Podcast35742",
				null);

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and their context menus, restores the track index,
	 * and sets the volume stream and initial colours; binding waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35742_activity_title);

		// The episode controls are inflated into the ViewStub; NO_ID keeps the inflated root's own
		// id instead of replacing it with the stub's.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the button box each get a long-press context menu.
		if (mPlayButton == null) {
			mPlayButton = findViewById(R.id.play);
		}

		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(mOnClickPlay);
			registerForContextMenu(mPlayButton);
		}

		if (mPauseButton == null) {
			mPauseButton = findViewById(R.id.pause);
		}

		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(mOnClickPause);
			registerForContextMenu(mPauseButton);
		}

		if (mButtonBox == null) {
			mButtonBox = findViewById(R.id.buttons);
		}

		if (mButtonBox != null) {
			registerForContextMenu(mButtonBox);
		}

		if (mHomeActivityIndex == -1) {
			mHomeActivityIndex = ActionBarUtils.getIndexFromFullyQualifiedClassName(this, "org.galvivik.podcastarmchairexpert.Podcast35742");
		}

		// A saved index restores the shown track.
		if (savedInstanceState != null) {
			mTrack = savedInstanceState.getInt("Track");

			if ((mPlaylist != null) && (mTrack != -1)) {
				showTrack(mTrack);
			}
		}

		if ((mPlaylist != null) && (mTrack == -1)) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int track = launchIntent.getIntExtra("TRACK_INDEX", -1);

				mPlaylist = Podcast35742_PlaylistManager.getPlaylist();
				showTrack(track);
			}
		}

		// Places a banner ad in the content layout.
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.insertBannerAd(this, layout, false);

		// Hardware volume keys adjust the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the theme's text colour until onToolbarSwatchReady supplies one.
		this.setMediaControlColors(Color.WHITE);
	}

	/**
	 * Items depend on whether the shown item is a streaming file not yet cached; without the cache
	 * service or a playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((mAudioCacheService != null) && (mPlaylist != null)) {
			AudioItem audioItem = mPlaylist.getItem(mTrack);
			if ((audioItem != null) && (audioItem.isStreaming()) &&
					(!mAudioCacheService.isCached(getCurrentFile()))) {
				if ((mDownloadEnabled) && (canDownload(this.getCurrentFile()))) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
				}
				if (isDownloadingOrQueued(getCurrentFile())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentFile())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STREAM,
							R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackInService() && (mService.isPlaying())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackInService() && ((mService.isPlaying()) || mService.isPaused())) {
					addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STOP,
							R.string.audio_context_menu_stop);
				}
			} else {
				// With no service bound, isCurrentTrackInService is false, so Play is added and
				// isPlaying is never reached.
				if (mService == null) {
					if (!isCurrentTrackInService() || !(mService.isPlaying())) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackInService() || !(mService.isPlaying())) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrackInService() && (mService.isPlaying())) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackInService() && ((mService.isPlaying()) || (mService.isPaused()))) {
						addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears once the bar has moved past zero.
			if ((mSeekBar != null) && (mSeekBar.getProgress() > 0)) {
				addIfNotInContextMenu(menu, ID_CONTEXT_MENU_REWIND,
						R.string.audio_context_menu_rewind);
			}

			if (mAudioCacheService.isCached(getCurrentFile())) {
				addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Prevents duplicate entries when several branches offer the same id.
	 */
	private void addIfNotInContextMenu(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept for updateDownloadMenuItems, updateGotoPlayingTrackMenuItem and
		// onPrepareOptionsMenu.
		mGotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		mDownloadMenuItem = menu.findItem(R.id.download);
		mCancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		mDeleteMenuItem = menu.findItem(R.id.delete);

		if (bOptionsMenuShareEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Builds the text placed into listening_to from the item title, an optional bracket of artist,
	 * album and date, and the file URI; with no playlist the activity title is used.
	 */
	private Intent createShareIntent() {
		String mailContents = "";

		String title = getTitle().toString();

		if (mPlaylist != null) {
			AudioItem item = mPlaylist.getItem(mTrack);
			if (item != null) {
				String itemTitle = item.getTitle();
				String artist = item.getArtist();
				String album = item.getAlbum();
				String date = item.getDate();

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasDate = ((date != null) && (date.length() > 0));

				// Example: artist A, album B and a parseable date give Title (A, B, formatted
				// date); album only gives Title (B).
				if ((hasArtist) || (hasAlbum) || (hasDate)) {
					itemTitle += " (";

					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasDate) {
							Date dateObj = DateHelper.parseDate(date);
							if (dateObj != null) {
								itemTitle += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasDate) {
							Date dateObj = DateHelper.parseDate(date);
							if (dateObj != null) {
								itemTitle += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasDate) {
						Date dateObj = DateHelper.parseDate(date);
						if (dateObj != null) {
							itemTitle += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}

					itemTitle += ")";
				}
				mailContents = itemTitle + " " + item.getFile();
			}
			title = mailContents;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

		return shareIntent;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.insertBannerAd(this, layout, false);
	}

	/**
	 * Nothing extra is released here; services and receivers are released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new launch intent replaces the playlist from the manager when one exists and shows the
	 * requested track; an index of -1 keeps the current one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast35742_PlaylistManager.getPlaylist();
			if (playlist != null) {
				mPlaylist = playlist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Jumps to the playlist's current track; -1 means none is set.
			case R.id.goto_current_track:
				if (mPlaylist != null) {
					int currentTrack = mPlaylist.getCurrentTrack();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// Share breaks out of the switch and returns true after starting the chooser.
			case R.id.share:
				intent = createShareIntent();
				startActivity(intent);
				break;

			case R.id.download:
				if (mAudioCacheService != null) {
					mAudioCacheService.downloadAndAddToCache(getCurrentFile(), false, false);
				} else {
					intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI", getCurrentFile());
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.delete:
				if (mAudioCacheService != null) {
					mAudioCacheService.deleteAndRemoveFromCache(getCurrentFile());
				} else {
					intent = new Intent("org.galvivik.podcastarmchairexpert.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("org.galvivik.podcastarmchairexpert.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (mAudioCacheService != null) {
					mAudioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Same rewind steps as the context menu item.
			case R.id.rewind:
				if (isSamePlaylist()) {
					mService.seekTo(0);

					if ((mAudioCacheService != null) && (mPlaylist != null)) {
						AudioItem currentItem = mPlaylist.getCurrentItem();
						if (currentItem != null) {
							mAudioCacheService.setSeek(currentItem.getFile(), 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentTrackInService())) {
						mSeekBar.setProgress(0);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.stop:
				if (isSamePlaylist()) {
					intent = new Intent("org.galvivik.podcastarmchairexpert.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recomputed each time the menu is shown. Goto appears when the service holds this playlist
	 * and its current track is set and differs from the shown one; Cancel shows while the file is
	 * queued or downloading.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mGotoCurrentTrackMenuItem != null) {
			if ((mPlaylist != null) && (mService != null)) {
				boolean hasSameIds = (mPlaylist.hasSameIds(mService.getPlaylist()));
				int currentTrack = mPlaylist.getCurrentTrack();
				mGotoCurrentTrackMenuItem.setVisible(
						(hasSameIds) &&
								(currentTrack != -1) &&
								(currentTrack != mTrack));
			} else {
				mGotoCurrentTrackMenuItem.setVisible(false);
			}
		}

		if ((mDownloadEnabled) && (mAudioCacheService != null) && (mPlaylist != null)) {
			String fromUri = getCurrentFile();
			AudioItem item = mPlaylist.getItem(mTrack);
			boolean isDownloadable = ((item != null) && (item.isStreaming()) &&
					(!mAudioCacheService.isCached(fromUri)));

			if (mDownloadMenuItem != null) {
				mDownloadMenuItem.setVisible(isDownloadable && (canDownload(fromUri)));
			}
			if (mCancelDownloadMenuItem != null) {
				mCancelDownloadMenuItem.setVisible(isDownloadable && (isDownloadingOrQueued(fromUri)));
			}
			if (mDeleteMenuItem != null) {
				mDeleteMenuItem.setVisible(mAudioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if (mDownloadMenuItem != null) {
				mDownloadMenuItem.setVisible(false);
			}
			if (mCancelDownloadMenuItem != null) {
				mCancelDownloadMenuItem.setVisible(false);
			}
			if (mDeleteMenuItem != null) {
				mDeleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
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
	 * Saves the shown index so onCreate can restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", mTrack);
	}

	/**
	 * Order matters: playlist and track are set before binding so the connection callbacks find
	 * them, the play mode is read before any play request, and receivers are registered before the
	 * seek bar sync.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mPlaylist == null) {
			mPlaylist = Podcast35742_PlaylistManager.getPlaylist();
		}

		if (mPlaylist != null) {
			if (mTrack != -1) {
				showTrack(mTrack);
			} else {
				// No track is set; check if the Intent has track data in an Extra
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		bindToAudioService();
		bindToAudioCache();

		registerAudioServiceReceiver();
		registerFileDownloaderReceiver();
		registerAudioCacheServiceReceiver();

		attachSeekBar();
	}

	/**
	 * Cache changes are saved while the cache service reference is still set, before unbinding
	 * clears it.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		AudioCacheService.saveAudioCacheIfChanged(this,
				mAudioCacheService);

		unbindFromAudioService();
		unbindFromAudioCache();

		unregisterAudioServiceReceiver();
		unregisterFileDownloaderReceiver();
		unregisterAudioCacheServiceReceiver();

		// Cached view references are dropped so they are looked up again after a restart.
		mStatusView = null;
		mSeekBar = null;

		stopProgress();
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return mParentCheck.isParentReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The swatch colours the controls background and the body text colour tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		setMediaControlsBackgroundColor(swatchColor);
		setMediaControlColors(bodyTextColor);
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Lazy lookup, since onStop clears the reference.
	 */
	private SeekBar getSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = findViewById(R.id.seekbar);
		}
		return mSeekBar;
	}

	/**
	 * Returns 0 when the bar cannot be found.
	 */
	private int getSeekBarPosition() {
		if (getSeekBar() != null) {
			return mSeekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Re-finds the bar, then with a live service on the shown track mirrors its duration and
	 * position and starts the one-second updater; otherwise it shows the cache's stored position.
	 * When both the bar and the service exist it also installs the user-seek listener and sets the
	 * buttons.
	 */
	private void attachSeekBar() {
		// Set up the Seek Bar UI
		mSeekBar = findViewById(R.id.seekbar);

		if ((mSeekBar == null) || (mService == null)) {
			return;
		}

		boolean isSameFile = true;
		if ((mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist()))) {
			if (mService.getCurrentTrack() == mTrack) {
				isSameFile = true;
			} else {
				isSameFile = false;
			}
		} else {
			isSameFile = false;
		}

		if ((mService.isAlive()) && (isSameFile)) {
			mSeekBar.setMax(mService.getDuration());

			int pos = mService.getCurrentPosition();
			String counterString;
			if (pos > 0) {
				mSeekBar.setProgress(pos);

				counterString = MathUtils.formatCounterStringFromMillisecs(pos);
			} else {
				mSeekBar.setProgress(0);

				counterString = INITIAL_COUNTER_STRING;
			}
			setTimeCurrent(counterString);

			String totalTimeString = INITIAL_COUNTER_STRING;
			int totalTime = mService.getDuration();
			if (totalTime > 0) {
				totalTimeString = MathUtils.formatCounterStringFromMillisecs(totalTime);
			}

			setTimeTotal(totalTimeString);

			if (mService.isPlaying()) {
				// Schedules onEverySecond, which reposts itself while playing.
				mSeekBar.postDelayed(onEverySecond, 1000);
			}
		} else {
			AudioItem item = null;
			if (mPlaylist != null) {
				item = mPlaylist.getItem(mTrack);
			}
			if ((mAudioCacheService != null) && (item != null)) {
				int seek = mAudioCacheService.getSeek(item.getFile());

				String counterString;
				if (seek > 0) {
					mSeekBar.setProgress(seek);

					counterString = MathUtils.formatCounterStringFromMillisecs(seek);
				} else {
					mSeekBar.setProgress(0);

					counterString = INITIAL_COUNTER_STRING;
				}

				setTimeCurrent(counterString);
			} else {
				mSeekBar.setProgress(0);
			}
		}

		// User drags seek the player only when it is on the shown track; with a bound service the
		// position is always stored in the cache, so a later playCurrentTrack starts from it.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (mService != null) {
						boolean isSameFile = true;
						if ((mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist()))) {
							if (mService.getCurrentTrack() == mTrack) {
								isSameFile = true;
							} else {
								isSameFile = false;
							}
						} else {
							isSameFile = false;
						}
						if (isSameFile) {
							mService.seekTo(progress);
						}

						setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(progress));

						if (mAudioCacheService != null) {
							mAudioCacheService.setSeek(getCurrentFile(), progress);
						}
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseMediaButtons(mService.isPlaying() && (isSameFile));
	}

	/**
	 * Each run copies the player position to the bar when the service is on the shown track and
	 * reposts itself one second later while playing; pausing ends the loop until attachSeekBar
	 * starts it again.
	 */
	private Runnable onEverySecond = new Runnable() {
		public void run() {
			if ((mSeekBar != null) && (mService != null) &&
					((mService.isPlaying()) || (mService.isPaused()))) {
				boolean isSameFile = true;
				if ((mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist()))) {
					if (mService.getCurrentTrack() == mTrack) {
						isSameFile = true;
					} else {
						isSameFile = false;
					}
				} else {
					isSameFile = false;
				}

				if (isSameFile) {
					int pos = mService.getCurrentPosition();

					if (pos > 0) {
						mSeekBar.setProgress(pos);

						setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(pos));
					} else {
						mSeekBar.setProgress(0);

						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
				}

				if (mService.isPlaying()) {
					mSeekBar.postDelayed(onEverySecond, 1000);
				}
			}
		}
	};

	// Toggles the current-time counter while playback is paused
	private Blink mBlinker = new Blink(500, new Runnable() {
		public void run() {
			// Does nothing until setTimeCurrent or another lookup has found the counter view.
			if (mTimeCurrent != null) {
				mTimeCurrent.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
}
