package org.galvivik.podcastarmchairexpert;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import feedhost.FeedHost;

import static org.galvivik.podcastarmchairexpert.Screens.advance;
import static org.galvivik.podcastarmchairexpert.Screens.assertAbout;
import static org.galvivik.podcastarmchairexpert.Screens.cache;
import static org.galvivik.podcastarmchairexpert.Screens.choose;
import static org.galvivik.podcastarmchairexpert.Screens.clickMenu;
import static org.galvivik.podcastarmchairexpert.Screens.context;
import static org.galvivik.podcastarmchairexpert.Screens.menuItem;
import static org.galvivik.podcastarmchairexpert.Screens.notificationText;
import static org.galvivik.podcastarmchairexpert.Screens.player;
import static org.galvivik.podcastarmchairexpert.Screens.playing;
import static org.galvivik.podcastarmchairexpert.Screens.row;
import static org.galvivik.podcastarmchairexpert.Screens.rowStatus;
import static org.galvivik.podcastarmchairexpert.Screens.service;
import static org.galvivik.podcastarmchairexpert.Screens.source;
import static org.galvivik.podcastarmchairexpert.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/**
 * The screens' playback jobs: the list's long-press menu and the episode screen's controls,
 * through AudioService and the cache as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {

    private static final String EPISODE_1 = FeedHost.BASE + "/audio/episode1.wav";
    private static final String EPISODE_2 = FeedHost.BASE + "/audio/episode2.wav";
    private static final String EPISODE_3 = FeedHost.BASE + "/audio/episode3.wav";

    @Rule
    public final Screens screens = new Screens();

    /** Pause from the list keeps the player and the position, and the row shows it. */
    @Test
    public void pauseFromListPausesAndKeepsThePosition() {
        Podcast35742 list = screens.openList();
        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        advance(5000);
        choose(row(list, 1), R.string.audio_context_menu_pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertAbout(5000, cache().getSeek(EPISODE_2));
        assertEquals(player().getCurrentPosition(), cache().getSeek(EPISODE_2));
        assertEquals("Paused, 0:05", rowStatus(list, 1));
    }

    /** Stop from the list releases the player and the service, resets the saved position and ends the notification. */
    @Test
    public void stopFromListStopsAndForgetsThePosition() {
        Podcast35742 list = screens.openList();
        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        advance(5000);
        choose(row(list, 1), R.string.audio_context_menu_stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertNull(service().mPlayer);
        assertNull(notificationText());
        assertTrue(shadowOf(service()).isStoppedBySelf());
        assertEquals(0, cache().getSeek(EPISODE_2));
        assertEquals("", rowStatus(list, 1));
    }

    /**
     * Rewind on the playing row seeks it to 0; on another row it clears the saved position
     * that switching episodes left there.
     */
    @Test
    public void rewindFromListRestartsThePlayingRowAndClearsAnother() {
        Podcast35742 list = screens.openList();
        choose(row(list, 0), R.string.audio_context_menu_stream);
        playing();
        advance(20000);
        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        advance(5000);
        assertEquals("0:20", rowStatus(list, 0));

        choose(row(list, 1), R.string.audio_context_menu_rewind);
        assertAbout(0, player().getCurrentPosition());
        assertEquals(0, cache().getSeek(EPISODE_2));
        choose(row(list, 0), R.string.audio_context_menu_rewind);
        assertEquals(0, cache().getSeek(EPISODE_3));
        assertEquals("", rowStatus(list, 0));
    }

    /**
     * Stream with the resume point: Stream on a row plays the episode, shown in the notification and
     * the row; an episode streamed before another is offered Stream again, and plays from where
     * switching away left it.
     */
    @Test
    public void anEpisodeStreamedEarlierStreamsAgain() {
        Podcast35742 list = screens.openList();
        choose(row(list, 0), R.string.audio_context_menu_stream);
        playing();
        assertEquals(toDataSource(EPISODE_3), source());
        assertEquals("Episode 3: On Listening (playing)", notificationText());
        assertEquals("Streaming", rowStatus(list, 0));
        advance(7000);
        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        int kept = cache().getSeek(EPISODE_3);
        assertAbout(7000, kept);

        choose(row(list, 0), R.string.audio_context_menu_stream);
        playing();
        assertEquals(toDataSource(EPISODE_3), source());
        assertAbout(kept, player().getCurrentPosition());
    }

    /** The play button streams the shown episode (default play mode). */
    @Test
    public void playButtonPlaysTheShownEpisode() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 2);
        episode.findViewById(R.id.play).performClick();
        playing();
        assertEquals(toDataSource(EPISODE_1), source());
        assertEquals("Episode 1: Hello (playing)", notificationText());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /** The play button before the screen is bound to the cache: a toast, and nothing plays. */
    @Test
    public void playBeforeTheCacheIsBoundShowsAnError() {
        Podcast35742 list = screens.openList();
        row(list, 2).performClick();
        Podcast35742_Episode episode = screens.add(Robolectric.buildActivity(
                Podcast35742_Episode.class, shadowOf(list).getNextStartedActivity())).create().start().resume().get();
        episode.findViewById(R.id.play).performClick();
        assertEquals(episode.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
        AppHost.run(300);
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    /** The pause button pauses the shown episode; both screens show it. */
    @Test
    public void pauseButtonPausesTheShownEpisode() {
        Podcast35742 list = screens.openList();
        Podcast35742_Episode episode = screens.openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        playing();
        episode.findViewById(R.id.pause).performClick();
        AppHost.run(200);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        screens.controller(list).restart().start().resume();
        AppHost.run(300);
        assertTrue(rowStatus(list, 0).startsWith("Paused"));
    }

    /** Stop in the episode screen's long-press menu resets its controls. */
    @Test
    public void stopFromEpisodeScreenResetsTheControls() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 0);
        episode.findViewById(R.id.play).performClick();
        playing();
        advance(3000);
        choose(episode.findViewById(R.id.buttons), R.string.audio_context_menu_stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(0, cache().getSeek(EPISODE_3));
    }

    /** Dragging the seek bar moves the playing episode and keeps the position. */
    @Test
    public void seekBarMovesThePosition() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 0);
        episode.findViewById(R.id.play).performClick();
        playing();
        SeekBar bar = episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertEquals(AppHost.MEDIA_DURATION_MS / 2, bar.getProgress());
        assertEquals(bar.getProgress(), player().getCurrentPosition());
        assertEquals(bar.getProgress(), cache().getSeek(EPISODE_3));
        assertEquals("0:30", text(episode, R.id.time_current));
    }

    /** Seeking on an episode that is not playing: only the resume point moves, and play starts there. */
    @Test
    public void seekBarOnAnotherEpisodeSetsWherePlayStarts() {
        Podcast35742 list = screens.openList();
        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        Podcast35742_Episode episode = screens.openEpisode(list, 2);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertEquals(toDataSource(EPISODE_2), source());
        assertEquals(bar.getProgress(), cache().getSeek(EPISODE_1));

        episode.findViewById(R.id.play).performClick();
        playing();
        assertEquals(toDataSource(EPISODE_1), source());
        assertAbout(bar.getProgress(), player().getCurrentPosition());
    }

    /** Stream in the episode screen's long-press menu, then Rewind there goes back to the start. */
    @Test
    public void rewindFromEpisodeScreenGoesToTheStart() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 0);
        choose(episode.findViewById(R.id.buttons), R.string.audio_context_menu_stream);
        playing();
        assertEquals(toDataSource(EPISODE_3), source());
        assertEquals("Streaming", text(episode, R.id.status_text));
        advance(4000);
        choose(episode.findViewById(R.id.buttons), R.string.audio_context_menu_rewind);
        assertAbout(0, player().getCurrentPosition());
        assertAbout(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, cache().getSeek(EPISODE_3));
    }

    /** Go to the playing episode from another one. */
    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() {
        Podcast35742 list = screens.openList();
        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        Podcast35742_Episode episode = screens.openEpisode(list, 2);
        clickMenu(episode, R.id.goto_current_track);
        AppHost.run(100);
        assertEquals("Episode 2: Second Thoughts", text(episode, R.id.title_text));
        assertFalse(menuItem(episode, R.id.goto_current_track).isVisible());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /** The notification's click opens the episode screen on the playing episode. */
    @Test
    public void notificationClickOpensThePlayingEpisode() throws Exception {
        Podcast35742 list = screens.openList();
        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(1).contentIntent.send();
        Podcast35742_Episode episode = screens.launchEpisode(shadowOf(context()).getNextStartedActivity());
        assertEquals("Episode 2: Second Thoughts", text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /**
     * The episode screen's controls, seek bar and counter follow playback started, paused
     * and stopped elsewhere (here by the service's own requests, as from a headset).
     */
    @Test
    public void episodeControlsFollowPlayback() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 1);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        context().startService(Podcast35742.getLoadAndPlayServiceIntent(
                context(), Podcast35742_PlaylistManager.getPlaylist(), 2, 1, null));
        playing();
        advance(3500);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertAbout(3000, bar.getProgress());
        assertEquals("0:03", text(episode, R.id.time_current));
        assertEquals("1:00", text(episode, R.id.time_total));

        audioRequest(AudioService.ACTION_PAUSE);
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        audioRequest(AudioService.ACTION_STOP);
        assertEquals(0, bar.getProgress());
    }

    private static void audioRequest(String action) {
        context().startService(new Intent(action, null, context(), AudioService.class));
        AppHost.run(200);
    }

    /** A touch at this fraction of the bar's track, as a user's finger puts it. */
    private static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(200);
    }
}
