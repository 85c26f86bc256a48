package org.galvivik.podcastarmchairexpert;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedhost.FeedHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService's own requests (the audio.action.* intents), its binder and the rules they rest
 * on: advance at an episode's end, resume positions, audio focus. Requests go in as the app sends
 * them, through startService and the host (AppHost); the service binds the cache service itself
 * because the screens ask for player type 2.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Podcast35742/podcast_playlist_915670_713938_35742";
    private static final String EPISODE_SCREEN = "org.galvivik.podcastarmchairexpert.Podcast35742_Episode";

    private Application mApp;
    private AudioService mService;
    /** The MediaPlayer created last: the one the service's wrapper holds. */
    private MediaPlayer mPlayer;
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private final BroadcastReceiver mRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        AppHost.install();
        mApp = RuntimeEnvironment.getApplication();
        // A call that MediaPlayer does not allow in its state fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            mPlayer = player;
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(Podcast35742_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mRecorder, filter);
        mService = AppHost.service(AudioService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mRecorder);
        AppHost.shutdown();
    }

    // ---- S1 play ------------------------------------------------------------------------------

    @Test
    public void playStreamsTheChosenEpisode() {
        play(episodes(), 1);

        assertEquals(AudioService.State.Playing, mService.getState());
        assertTrue(mService.isPlaying());
        assertEquals(DataSource.toDataSource(file(2)), shadowOf(mPlayer).getDataSource());
        assertEquals(CacheItem.Status.STREAMING, cache().getStatus(file(2)));
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.TRACK_INDEX, -1));
        assertEquals("Episode 2 (playing)", notificationText());
    }

    @Test
    public void playTakesAnEpisodeFromTheCacheWhenItIsThere() {
        cache().setCacheFile(file(1), "episode1.wav");
        cache().setIsCached(file(1), true);

        play(episodes(), 0);

        assertEquals(DataSource.toDataSource(cache().getCacheFilePath(file(1))), shadowOf(mPlayer).getDataSource());
        assertEquals(CacheItem.Status.PLAYING, cache().getStatus(file(1)));
    }

    @Test
    public void playLoadsTheSavedPlaylistFirst() throws Exception {
        // The request the list screen builds for a download's autoplay (P:613-640): the service
        // has no playlist yet, so it asks the playlist manager to load the saved one.
        Playlist saved = episodes();
        Intent request = Podcast35742.getLoadAndPlayServiceIntent(mApp, saved, 2, 2, "Episode 3");

        // Nothing saved yet: the manager answers NOT_LOADED and the request is dropped.
        mApp.startService(request);
        assertTrue(AppHost.runUntil(
                () -> last(Podcast35742_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED) != null, 10000));
        assertNull(mService.getPlaylist());
        assertEquals(AudioService.State.Stopped, mService.getState());

        Podcast35742_PlaylistManager.writePlaylist(mApp, "Podcast35742_playlist.json", saved);
        mApp.startService(request);
        assertTrue(AppHost.runUntil(() -> mService.isPlaying(), 10000));

        assertSame(AudioService.getLoadedPlaylist(saved.getPlaylistId()), mService.getPlaylist());
        assertEquals(2, mService.getCurrentTrack());
        assertEquals(episode(3), mService.getCurrentItem());
    }

    @Test
    public void playReportsWhatCannotBePlayed() {
        send(playIntent(-1));
        assertError(R.string.error_nothing_to_play);

        mService.setPlaylist(playlist());
        send(playIntent(-1));
        assertError(R.string.no_current_track);

        mService.setPlaylist(playlist(new AudioItem.Builder().setTitle("No file").build()));
        send(playIntent(0));
        assertError(R.string.error_current_item_has_no_file);

        mService.setPlaylist(playlist(new AudioItem.Builder().setFile("missing.mp3")
                .setTrackType(AudioItem.TrackType.ASSET).build()));
        send(playIntent(0));
        assertError(R.string.error_accessing_audio_file);

        // Another playlist's id without the manager prefix and load intent is ignored.
        int count = mBroadcasts.size();
        send(playIntent(0).putExtra(AudioService.PLAYLIST_ID, "Other"));
        assertEquals(count, mBroadcasts.size());
        assertEquals(AudioService.State.Stopped, mService.getState());
    }

    @Test
    public void failedPreparationIsRetriedOnceThenReported() {
        // An unreachable stream: the player reports an error while preparing.
        prepareTakes(-1);
        play(episodes(), 0);
        assertEquals(AudioService.State.Preparing, mService.getState());
        // The wrapper answers while the player cannot.
        assertFalse(mService.isPlaying());
        assertEquals(0, mService.getCurrentPosition());
        assertEquals(-1, mService.getDuration());

        shadowOf(mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        advance(10);
        assertEquals(AudioService.State.Preparing, mService.getState());
        assertNull(ShadowToast.getLatestToast());

        shadowOf(mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertError(R.string.error_accessing_audio_file);
    }

    @Test
    public void illegalStateWhileSettingUpIsRetriedOnceThenReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(file(1)), new IllegalStateException("test"));

        play(episodes(), 0);
        assertNull(ShadowToast.getLatestToast());

        advance(100);
        assertError(R.string.audio_stream_error);
    }

    // ---- S2 pause, S3 pause if playing, S4 play if paused ------------------------------------

    @Test
    public void pauseSilencesAndKeepsThePlace() {
        play(episodes(), 0);
        advance(5000);

        send(new Intent(AudioService.ACTION_PAUSE));

        assertEquals(AudioService.State.Paused, mService.getState());
        assertTrue(mService.isPaused());
        assertFalse(shadowOf(mPlayer).isReallyPlaying());
        assertEquals(5000, cache().getSeek(file(1)));
        assertEquals(CacheItem.Status.PAUSED, cache().getStatus(file(1)));
        assertNull(notificationText());
    }

    @Test
    public void pauseBeforePlaybackLeavesTheEpisodeLoadedButSilent() {
        prepareTakes(1000);
        play(episodes(), 0);
        send(new Intent(AudioService.ACTION_PAUSE));
        advance(1000);
        assertEquals(AudioService.State.Paused, mService.getState());
        assertFalse(shadowOf(mPlayer).isReallyPlaying());

        // From Stopped, a pause loads the playlist's current episode paused.
        send(new Intent(AudioService.ACTION_STOP));
        mService.getPlaylist().setCurrentTrack(1);
        send(new Intent(AudioService.ACTION_PAUSE));
        advance(1000);
        assertEquals(AudioService.State.Paused, mService.getState());
        assertEquals(DataSource.toDataSource(file(2)), shadowOf(mPlayer).getDataSource());
        assertFalse(shadowOf(mPlayer).isReallyPlaying());
    }

    @Test
    public void pauseWhileStoppedIgnoresOrReportsNoTrack() {
        send(new Intent(AudioService.ACTION_PAUSE).putExtra(AudioService.IGNORE_PAUSE_IF_STOPPED, true));
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertTrue(mBroadcasts.isEmpty());

        send(new Intent(AudioService.ACTION_PAUSE));
        assertEquals(mApp.getString(R.string.no_track), ShadowToast.getTextOfLatestToast());
        assertEquals(mApp.getString(R.string.no_track),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.ERROR_MESSAGE));
        assertEquals(AudioService.State.Paused, mService.getState());
    }

    @Test
    public void pauseIfPlayingPausesOnlyPlayback() {
        mService.setPlaylist(episodes());
        send(new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertNull(mPlayer);

        play(mService.getPlaylist(), 0);
        send(new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        assertEquals(AudioService.State.Paused, mService.getState());
        assertFalse(shadowOf(mPlayer).isReallyPlaying());
    }

    @Test
    public void playIfPausedResumesOnlyTheSameEpisode() {
        play(episodes(), 0);
        send(new Intent(AudioService.ACTION_PAUSE));

        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.AUDIO_ITEM, episode(2)));
        assertEquals(AudioService.State.Paused, mService.getState());

        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.AUDIO_ITEM, episode(1)));
        assertEquals(AudioService.State.Playing, mService.getState());
        assertTrue(shadowOf(mPlayer).isReallyPlaying());
        assertEquals("Episode 1 (playing)", notificationText());
    }

    // ---- S5 stop, S6 skip, S7 rewind, S8 URL --------------------------------------------------

    @Test
    public void stopReleasesThePlayerAndForgetsThePlace() {
        play(episodes(), 0);
        advance(5000);

        send(new Intent(AudioService.ACTION_STOP));

        assertEquals(AudioService.State.Stopped, mService.getState());
        assertNull(mService.mPlayer);
        assertEquals(0, cache().getSeek(file(1)));
        assertEquals(CacheItem.Status.STOPPED, cache().getStatus(file(1)));
        assertNull(notificationText());
        assertTrue(shadowOf(mService).isStoppedBySelf());

        // Stopping again does nothing.
        int count = mBroadcasts.size();
        send(new Intent(AudioService.ACTION_STOP));
        assertEquals(count, mBroadcasts.size());
    }

    @Test
    public void skipPlaysTheNextEpisode() {
        send(new Intent(AudioService.ACTION_SKIP));
        assertError(R.string.error_nothing_to_play);

        play(episodes(), 0);
        send(new Intent(AudioService.ACTION_SKIP));

        assertEquals(1, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(DataSource.toDataSource(file(2)), shadowOf(mPlayer).getDataSource());
    }

    @Test
    public void rewindRestartsTheEpisodeThenGoesBackOne() {
        play(episodes(), 1);
        advance(5000);
        send(new Intent(AudioService.ACTION_PAUSE));

        // Past the first 2.5 s the episode starts over, and a paused one plays again.
        send(new Intent(AudioService.ACTION_REWIND));
        assertEquals(1, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertTrue(mService.getCurrentPosition() < 1000);
        assertEquals(0, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.SEEK_POSITION, -1));

        send(new Intent(AudioService.ACTION_REWIND));
        assertEquals(0, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(DataSource.toDataSource(file(1)), shadowOf(mPlayer).getDataSource());
    }

    @Test
    public void urlRequestPlaysAStreamOutsideThePlaylist() {
        send(new Intent(AudioService.ACTION_URL, Uri.parse(file(2))).putExtra(AudioService.TITLE, "Live"));

        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(-2, mService.getCurrentTrack());
        assertEquals("Live", mService.getCurrentItem().getTitle());
        assertEquals(DataSource.toDataSource(file(2)), shadowOf(mPlayer).getDataSource());

        // A URL is ignored while another is being prepared.
        prepareTakes(-1);
        send(new Intent(AudioService.ACTION_URL, Uri.parse(file(1))));
        send(new Intent(AudioService.ACTION_URL, Uri.parse(file(3))));
        assertEquals(AudioService.State.Preparing, mService.getState());
        assertEquals(DataSource.toDataSource(file(1)), shadowOf(mPlayer).getDataSource());
    }

    // ---- S9 binder ----------------------------------------------------------------------------

    @Test
    public void binderGivesTheServiceAndItsQueries() {
        final AudioService[] bound = new AudioService[1];
        mApp.bindService(new Intent(AudioService.ACTION_START, null, mApp, AudioService.class),
                new ServiceConnection() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = ((LocalBinder<AudioService>) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        AppHost.run(0);
        AudioService service = bound[0];
        assertSame(mService, service);

        assertTrue(service.isStopped());
        assertSame(AudioItem.emptyItem(), service.getCurrentItem());
        assertEquals(mApp.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
        service.seekTo(30000);
        assertEquals(30000, service.getCurrentPosition());

        prepareTakes(1000);
        play(episodes(), 0);
        assertFalse(service.isAlive());
        assertEquals(mApp.getString(R.string.buffering), service.getNowPlayingText());

        advance(1000);
        assertTrue(service.isAlive());
        assertTrue(service.isRemoteDataSource());
        assertEquals("Episode 1", service.getNowPlayingText());
        assertEquals(AppHost.MEDIA_DURATION_MS, service.getDuration());
        assertEquals(30000, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(mPlayer.isLooping());
    }

    // ---- S10 advance at an episode's end ------------------------------------------------------

    @Test
    public void episodeEndMovesToTheNextEpisode() {
        play(episodes(), 0);
        advance(10000);

        advance(AppHost.MEDIA_DURATION_MS - 10000 + 100);

        assertEquals(1, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(DataSource.toDataSource(file(2)), shadowOf(mPlayer).getDataSource());
        assertEquals(0, cache().getSeek(file(1)));
        assertEquals("Episode 2 (playing)", notificationText());
    }

    @Test
    public void episodeEndFollowsTheRepeatAndPlaybackModes() {
        // OFF: after the last episode playback stops with no current episode.
        play(episodes(), 2);
        advance(AppHost.MEDIA_DURATION_MS + 100);
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertSame(AudioItem.emptyItem(), mService.getCurrentItem());

        // ALL_TRACKS: after the last episode the first one plays.
        Playlist all = episodes();
        all.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(all, 2);
        advance(AppHost.MEDIA_DURATION_MS + 100);
        assertEquals(0, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());

        // ONE_TRACK: the player loops the episode.
        all.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(all, 1);
        advance(AppHost.MEDIA_DURATION_MS + 100);
        assertEquals(1, mService.getCurrentTrack());
        assertTrue(mPlayer.isLooping());
        assertTrue(shadowOf(mPlayer).isReallyPlaying());

        // MANUAL playback: the finished episode stays current and playback stops.
        Playlist manual = new Playlist.Builder(mApp).setFolder(FOLDER).setActivityClassName(EPISODE_SCREEN)
                .setPlaybackMode(Playlist.PlaybackMode.MANUAL)
                .setItems(Arrays.asList(episode(1), episode(2))).build();
        play(manual, 0);
        advance(AppHost.MEDIA_DURATION_MS + 100);
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertEquals(episode(1), mService.getCurrentItem());
    }

    // ---- S11 notification ---------------------------------------------------------------------

    @Test
    public void notificationReturnsToTheEpisodeScreen() {
        Playlist playlist = episodes();
        play(playlist, 2);

        Notification notification = notificationManager().getNotification(1);
        assertEquals(mApp.getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Episode 3 (playing)", notificationText());
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent click = intents[intents.length - 1];
        assertEquals(EPISODE_SCREEN, click.getComponent().getClassName());
        assertEquals(2, click.getIntExtra("TRACK_INDEX", -1));
        assertTrue(click.getBooleanExtra("fromNotification", false));

        // The list screen has handed the playlist over (L5); the click opens that episode.
        Podcast35742_PlaylistManager.setPlaylist(playlist);
        ActivityController<Podcast35742_Episode> screen =
                Robolectric.buildActivity(Podcast35742_Episode.class, click).setup();
        assertEquals("Episode 3", ((TextView) screen.get().findViewById(R.id.title_text)).getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void noNotificationWhenThePlaylistScreenCannotBeFound() {
        Playlist playlist = new Playlist.Builder(mApp).setFolder(FOLDER)
                .setActivityClassName("org.galvivik.podcastarmchairexpert.Missing")
                .setItems(Arrays.asList(episode(1))).build();
        play(playlist, 0);

        assertEquals(AudioService.State.Playing, mService.getState());
        assertNull(notificationText());
    }

    // ---- S12 audio focus, S13 becoming noisy, S16 buffering ----------------------------------

    @Test
    public void focusLossPausesPlayback() {
        play(episodes(), 0);
        ShadowAudioManager.AudioFocusRequest request = audioManager().getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.audioFocusRequest.getFocusGain());
        advance(3000);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.run(0);
        assertEquals(AudioService.State.Paused, mService.getState());
        assertFalse(shadowOf(mPlayer).isReallyPlaying());
        assertEquals(3000, cache().getSeek(file(1)));
        assertEquals("Episode 1 (paused)", notificationText());

        // Focus coming back does not restart a paused player; the next play request does.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, mService.getState());
        send(playIntent(-1));
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals("Episode 1 (playing)", notificationText());

        send(new Intent(AudioService.ACTION_STOP));
        assertSame(request.audioFocusRequest, audioManager().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void duckingLowersTheVolumeUntilFocusReturns() {
        play(episodes(), 0);
        AudioManager.OnAudioFocusChangeListener listener = audioManager().getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(0.1f, shadowOf(mPlayer).getLeftVolume(), 0.001f);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(mPlayer).getLeftVolume(), 0.001f);
        assertTrue(shadowOf(mPlayer).isReallyPlaying());
    }

    @Test
    public void unpluggingHeadphonesPauses() {
        play(episodes(), 0);
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.run(0);
        assertEquals(AudioService.State.Paused, mService.getState());

        // While stopped, nothing is loaded.
        send(new Intent(AudioService.ACTION_STOP));
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.run(0);
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertNull(mService.mPlayer);
    }

    @Test
    public void bufferingIsShown() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 0);
            info.scheduleBufferUnderrunAtOffset(1000, 500);
            return info;
        });
        play(episodes(), 0);
        advance(1200);

        assertEquals(mApp.getString(R.string.buffering), ShadowToast.getTextOfLatestToast());
    }

    // ---- S17 resume positions, S18 registry, S19 lifecycle -----------------------------------

    @Test
    public void resumePositionsAreKeptPerEpisode() {
        Playlist playlist = episodes();
        play(playlist, 0);
        advance(10000);

        // Switching episodes saves where the last one was.
        play(playlist, 1);
        assertEquals(10000, cache().getSeek(file(1)));
        advance(4000);
        send(new Intent(AudioService.ACTION_PAUSE));
        assertEquals(4000, cache().getSeek(file(2)));

        // The list sends the saved place back with the play request (P:1234-1237).
        send(playIntent(0).putExtra(AudioService.SEEK_TO, cache().getSeek(file(1))));
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(10000, mPlayer.getCurrentPosition());
    }

    @Test
    public void loadedPlaylistRegistryKeepsOnePlaylistPerId() {
        Playlist first = episodes();
        Playlist second = episodes();
        Playlist other = new Playlist.Builder(mApp).setFolder("Other/list").build();
        AudioService.removeLoadedPlaylist(first.getPlaylistId());
        AudioService.removeLoadedPlaylist(other.getPlaylistId());

        AudioService.replaceLoadedPlaylist(first);
        assertNull(AudioService.getLoadedPlaylist(first.getPlaylistId()));

        AudioService.putLoadedPlaylist(first);
        AudioService.putLoadedPlaylist(other);
        AudioService.replaceLoadedPlaylist(second);
        assertSame(second, AudioService.getLoadedPlaylist(first.getPlaylistId()));
        assertSame(other, AudioService.getLoadedPlaylist("Other"));

        AudioService.removeLoadedPlaylist("Other");
        assertNull(AudioService.getLoadedPlaylist("Other"));
        assertSame(second, AudioService.getLoadedPlaylist(first.getPlaylistId()));
        AudioService.removeLoadedPlaylist(first.getPlaylistId());
        assertNull(AudioService.getLoadedPlaylist(first.getPlaylistId()));
    }

    @Test
    public void lifecycleSetsUpAndReleasesEverything() {
        int receivers = noisyReceivers();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotificationChannel("audio_playback").getImportance());
        assertEquals(receivers + 1, noisyReceivers());
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());

        service.setPlaylist(episodes());
        controller.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.TRACK_INDEX, 0))
                .startCommand(0, 1);
        AppHost.run(0);
        assertTrue(service.isPlaying());

        controller.destroy();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.mPlayer);
        assertNotNull(audioManager().getLastAbandonedAudioFocusRequest());
        assertEquals(receivers, noisyReceivers());
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static AudioItem episode(int n) {
        return new AudioItem.Builder().setFile(file(n)).setTitle("Episode " + n).build();
    }

    private static String file(int n) {
        return FeedHost.BASE + "/audio/episode" + n + ".wav";
    }

    private Playlist playlist(AudioItem... items) {
        return new Playlist.Builder(mApp).setFolder(FOLDER).setActivityClassName(EPISODE_SCREEN)
                .setItems(Arrays.asList(items)).build();
    }

    private Playlist episodes() {
        return playlist(episode(1), episode(2), episode(3));
    }

    /** Plays a track the way the list screen does (P:1206-1254). */
    private void play(Playlist playlist, int track) {
        mService.setPlaylist(playlist);
        mService.setPlayerType(2);
        mService.setUseAudioCache(true);
        send(playIntent(track));
    }

    private static Intent playIntent(int track) {
        return new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.TRACK_INDEX, track);
    }

    /** Starts the service with a request and lets the host run it. */
    private void send(Intent intent) {
        mApp.startService(intent.setClass(mApp, AudioService.class));
        AppHost.run(0);
    }

    /** Lets the player's clock run. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.run(0);
    }

    /** Preparing any source then takes this long on the player's clock; -1 never ends. */
    private static void prepareTakes(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, millis));
    }

    private AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    private Intent last(String action) {
        for (int i = mBroadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(mBroadcasts.get(i).getAction())) {
                return mBroadcasts.get(i);
            }
        }
        return null;
    }

    private void assertError(int message) {
        AppHost.run(0);
        assertEquals(mApp.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(mApp.getString(message),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.ERROR_MESSAGE));
        assertEquals(AudioService.State.Stopped, mService.getState());
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));
    }

    private String notificationText() {
        Notification notification = notificationManager().getNotification(1);
        return (notification != null) ? notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() : null;
    }

    private int noisyReceivers() {
        int count = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                count++;
            }
        }
        return count;
    }
}
