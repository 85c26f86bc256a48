package org.galvivik.podcastarmchairexpert;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedhost.FeedHost;

import static org.galvivik.podcastarmchairexpert.Screens.advance;
import static org.galvivik.podcastarmchairexpert.Screens.cache;
import static org.galvivik.podcastarmchairexpert.Screens.context;
import static org.galvivik.podcastarmchairexpert.Screens.notificationText;
import static org.galvivik.podcastarmchairexpert.Screens.player;
import static org.galvivik.podcastarmchairexpert.Screens.savePlaylist;
import static org.galvivik.podcastarmchairexpert.Screens.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService's own requests (the audio.action.* intents) and the rules they rest on, where no
 * screen test takes their path: loading the playlist first, what cannot be played, pause and play
 * in other states, skip, rewind, URL, advance at an episode's end, audio focus, headphones,
 * buffering and the lifecycle. Requests go in as the app sends them, through startService and the
 * host (AppHost); the service binds the cache service itself because the screens ask for player
 * type 2.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Podcast35742/podcast_playlist_915670_713938_35742";
    private static final String EPISODE_SCREEN = "org.galvivik.podcastarmchairexpert.Podcast35742_Episode";

    @Rule
    public final Screens screens = new Screens();

    private AudioService mService;
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private final BroadcastReceiver mRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(Podcast35742_PlaylistManager.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(mRecorder, filter);
        mService = AppHost.service(AudioService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context()).unregisterReceiver(mRecorder);
    }

    /**
     * Play with the list's load-and-play request (as for a download's autoplay): the service has no
     * playlist yet, so it asks the playlist manager to load the saved one; without one it drops the request.
     */
    @Test
    public void playLoadsTheSavedPlaylistFirst() {
        Playlist saved = episodes();
        Intent request = Podcast35742.getLoadAndPlayServiceIntent(context(), saved, 2, 2, "Episode 3");

        context().startService(request);
        assertTrue(AppHost.runUntil(() -> last(Podcast35742_PlaylistManager.getPlaylistManagerPrefix()
                + "broadcast.PLAYLIST_NOT_LOADED") != null, 10000));
        assertNull(mService.getPlaylist());
        assertEquals(AudioService.State.Stopped, mService.getState());

        savePlaylist(saved);
        context().startService(request);
        assertTrue(AppHost.runUntil(() -> mService.isPlaying(), 10000));

        assertTrue(mService.getPlaylist().hasSameIds(saved));
        assertEquals(2, mService.getCurrentTrack());
        assertEquals(episode(3), mService.getCurrentItem());
    }

    /** Play's error paths: nothing to play, no current track, an item without a file or with a missing one. */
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

    /** Play's error paths: a player error while preparing, or an illegal state while setting up, is retried once and then reported. */
    @Test
    public void aFailedSetUpIsRetriedOnceThenReported() {
        // An unreachable stream: the player reports an error while preparing.
        prepareTakes(-1);
        play(episodes(), 0);
        assertEquals(AudioService.State.Preparing, mService.getState());
        // The wrapper answers while the player cannot.
        assertFalse(mService.isPlaying());
        assertEquals(0, mService.getCurrentPosition());
        assertEquals(-1, mService.getDuration());

        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        advance(10);
        assertEquals(AudioService.State.Preparing, mService.getState());
        assertNull(ShadowToast.getLatestToast());
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertError(R.string.error_accessing_audio_file);

        prepareTakes(0);
        ShadowToast.reset();
        ShadowMediaPlayer.addException(DataSource.toDataSource(file(2)), new IllegalStateException("test"));
        play(episodes(), 1);
        assertNull(ShadowToast.getLatestToast());
        advance(100);
        assertError(R.string.audio_stream_error);
    }

    /** Load while preparing or stopped: the episode is loaded and stays silent. */
    @Test
    public void pauseBeforePlaybackLeavesTheEpisodeLoadedButSilent() {
        prepareTakes(1000);
        play(episodes(), 0);
        send(new Intent(AudioService.ACTION_PAUSE));
        advance(1000);
        assertEquals(AudioService.State.Paused, mService.getState());
        assertFalse(shadowOf(player()).isReallyPlaying());

        // From Stopped, a pause loads the playlist's current episode paused.
        send(new Intent(AudioService.ACTION_STOP));
        mService.getPlaylist().setCurrentTrack(1);
        send(new Intent(AudioService.ACTION_PAUSE));
        advance(1000);
        assertEquals(AudioService.State.Paused, mService.getState());
        assertEquals(DataSource.toDataSource(file(2)), source());
        assertFalse(shadowOf(player()).isReallyPlaying());
    }

    /** Load with nothing loaded: ignored when asked so, otherwise "no track" is reported. */
    @Test
    public void pauseWhileStoppedIgnoresOrReportsNoTrack() {
        send(new Intent(AudioService.ACTION_PAUSE).putExtra(AudioService.IGNORE_PAUSE_IF_STOPPED, true));
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertTrue(mBroadcasts.isEmpty());

        send(new Intent(AudioService.ACTION_PAUSE));
        assertEquals(context().getString(R.string.no_track), ShadowToast.getTextOfLatestToast());
        assertEquals(context().getString(R.string.no_track),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.ERROR_MESSAGE));
        assertEquals(AudioService.State.Paused, mService.getState());
    }

    /** Pause-if-playing pauses only playback. */
    @Test
    public void pauseIfPlayingPausesOnlyPlayback() {
        mService.setPlaylist(episodes());
        send(new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertNull(player());

        play(mService.getPlaylist(), 0);
        send(new Intent(AudioService.ACTION_PAUSE_IF_PLAYING));
        assertEquals(AudioService.State.Paused, mService.getState());
        assertFalse(shadowOf(player()).isReallyPlaying());
    }

    /** Play-if-paused resumes only the same episode. */
    @Test
    public void playIfPausedResumesOnlyTheSameEpisode() {
        play(episodes(), 0);
        send(new Intent(AudioService.ACTION_PAUSE));

        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.AUDIO_ITEM, episode(2)));
        assertEquals(AudioService.State.Paused, mService.getState());

        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.AUDIO_ITEM, episode(1)));
        assertEquals(AudioService.State.Playing, mService.getState());
        assertTrue(shadowOf(player()).isReallyPlaying());
        assertEquals("Episode 1 (playing)", notificationText());
    }

    /** Skip plays the next episode; with nothing to play it says so. */
    @Test
    public void skipPlaysTheNextEpisode() {
        send(new Intent(AudioService.ACTION_SKIP));
        assertError(R.string.error_nothing_to_play);

        play(episodes(), 0);
        send(new Intent(AudioService.ACTION_SKIP));

        assertEquals(1, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(DataSource.toDataSource(file(2)), source());
    }

    /** Rewind past the first 2.5 s starts the episode over, and within them goes back one. */
    @Test
    public void rewindRestartsTheEpisodeThenGoesBackOne() {
        play(episodes(), 1);
        advance(5000);
        send(new Intent(AudioService.ACTION_PAUSE));

        // A paused episode plays again.
        send(new Intent(AudioService.ACTION_REWIND));
        assertEquals(1, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertTrue(mService.getCurrentPosition() < 1000);
        assertEquals(0, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.SEEK_POSITION, -1));

        send(new Intent(AudioService.ACTION_REWIND));
        assertEquals(0, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(DataSource.toDataSource(file(1)), source());
    }

    /** A URL request plays a stream outside the playlist; another is ignored while one prepares. */
    @Test
    public void urlRequestPlaysAStreamOutsideThePlaylist() {
        send(new Intent(AudioService.ACTION_URL, Uri.parse(file(2))).putExtra(AudioService.TITLE, "Live"));

        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(-2, mService.getCurrentTrack());
        assertEquals("Live", mService.getCurrentItem().getTitle());
        assertEquals(DataSource.toDataSource(file(2)), source());

        prepareTakes(-1);
        send(new Intent(AudioService.ACTION_URL, Uri.parse(file(1))));
        send(new Intent(AudioService.ACTION_URL, Uri.parse(file(3))));
        assertEquals(AudioService.State.Preparing, mService.getState());
        assertEquals(DataSource.toDataSource(file(1)), source());
    }

    /** At an episode's end playback advances as the repeat and playback modes say. */
    @Test
    public void episodeEndFollowsTheRepeatAndPlaybackModes() {
        // OFF: the next episode plays from its start and the finished one's place is forgotten.
        play(episodes(), 0);
        advance(10000);
        advance(AppHost.MEDIA_DURATION_MS - 10000 + 100);
        assertEquals(1, mService.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(DataSource.toDataSource(file(2)), source());
        assertEquals(0, cache().getSeek(file(1)));
        assertEquals("Episode 2 (playing)", notificationText());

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
        assertTrue(player().isLooping());
        assertTrue(shadowOf(player()).isReallyPlaying());

        // MANUAL playback: the finished episode stays current and playback stops.
        Playlist manual = new Playlist.Builder(context()).setFolder(FOLDER).setActivityClassName(EPISODE_SCREEN)
                .setPlaybackMode(Playlist.PlaybackMode.MANUAL)
                .setItems(Arrays.asList(episode(1), episode(2))).build();
        play(manual, 0);
        advance(AppHost.MEDIA_DURATION_MS + 100);
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertEquals(episode(1), mService.getCurrentItem());
    }

    /** The notification's error path: without the playlist's screen to open, there is no notification. */
    @Test
    public void noNotificationWhenThePlaylistScreenCannotBeFound() {
        Playlist playlist = new Playlist.Builder(context()).setFolder(FOLDER)
                .setActivityClassName("org.galvivik.podcastarmchairexpert.Missing")
                .setItems(Arrays.asList(episode(1))).build();
        play(playlist, 0);

        assertEquals(AudioService.State.Playing, mService.getState());
        assertNull(notificationText());
    }

    /**
     * A transient loss of audio focus pauses and keeps the place, and focus coming back does
     * not restart; a loss that allows ducking lowers the volume until focus returns.
     */
    @Test
    public void focusLossPausesAndDuckingLowersTheVolume() {
        play(episodes(), 0);
        ShadowAudioManager.AudioFocusRequest request = audioManager().getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.audioFocusRequest.getFocusGain());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0.001f);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0.001f);
        advance(3000);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.run(0);
        assertEquals(AudioService.State.Paused, mService.getState());
        assertFalse(shadowOf(player()).isReallyPlaying());
        assertEquals(3000, cache().getSeek(file(1)));
        assertEquals("Episode 1 (paused)", notificationText());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, mService.getState());

        send(playIntent(-1));
        assertEquals(AudioService.State.Playing, mService.getState());
        send(new Intent(AudioService.ACTION_STOP));
        assertSame(request.audioFocusRequest, audioManager().getLastAbandonedAudioFocusRequest());
    }

    /** Unplugging headphones pauses playback; while stopped, nothing is loaded. */
    @Test
    public void unpluggingHeadphonesPauses() {
        play(episodes(), 0);
        context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.run(0);
        assertEquals(AudioService.State.Paused, mService.getState());

        send(new Intent(AudioService.ACTION_STOP));
        context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.run(0);
        assertEquals(AudioService.State.Stopped, mService.getState());
        assertNull(mService.mPlayer);
    }

    /** Buffering is shown. */
    @Test
    public void bufferingIsShown() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 0);
            info.scheduleBufferUnderrunAtOffset(1000, 500);
            return info;
        });
        play(episodes(), 0);
        advance(1200);

        assertEquals(context().getString(R.string.buffering), ShadowToast.getTextOfLatestToast());
    }

    /** Creating the service sets up its channel and headphone receiver; destroying it releases everything. */
    @Test
    public void lifecycleSetsUpAndReleasesEverything() {
        int receivers = noisyReceivers();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotificationChannel("audio_playback").getImportance());
        assertEquals(receivers + 1, noisyReceivers());

        service.setPlaylist(episodes());
        controller.withIntent(playIntent(0)).startCommand(0, 1);
        AppHost.run(0);
        assertTrue(service.isPlaying());

        controller.destroy();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.mPlayer);
        assertNotNull(audioManager().getLastAbandonedAudioFocusRequest());
        assertEquals(receivers, noisyReceivers());
    }

    private static AudioItem episode(int n) {
        return new AudioItem.Builder().setFile(file(n)).setTitle("Episode " + n).build();
    }

    private static String file(int n) {
        return FeedHost.BASE + "/audio/episode" + n + ".wav";
    }

    private static Playlist playlist(AudioItem... items) {
        return new Playlist.Builder(context()).setFolder(FOLDER).setActivityClassName(EPISODE_SCREEN)
                .setItems(Arrays.asList(items)).build();
    }

    private static Playlist episodes() {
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
    private static void send(Intent intent) {
        context().startService(intent.setClass(context(), AudioService.class));
        AppHost.run(0);
    }

    /** Preparing any source then takes this long on the player's clock; -1 never ends. */
    private static void prepareTakes(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, millis));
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
        assertEquals(context().getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(context().getString(message),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.ERROR_MESSAGE));
        assertEquals(AudioService.State.Stopped, mService.getState());
    }

    private static ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) context().getSystemService(Context.AUDIO_SERVICE));
    }

    private static int noisyReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(context()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                count++;
            }
        }
        return count;
    }
}
