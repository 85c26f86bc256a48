package org.galvivik.podcastarmchairexpert;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import feedhost.FeedHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' playback jobs: the list's context menu and the episode screen's controls, through
 * AudioService and the cache as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {

    private static final String EPISODE_1 = FeedHost.BASE + "/audio/episode1.wav";
    private static final String EPISODE_2 = FeedHost.BASE + "/audio/episode2.wav";
    private static final String EPISODE_3 = FeedHost.BASE + "/audio/episode3.wav";

    // Context menu actions, the same values on both screens: the list uses them as the group and
    // the row as the item id, the episode screen uses group 0 and the action as the item id.
    private static final int STREAM = 14;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;

    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private Podcast35742 mList;

    @Before
    public void setUp() throws Exception {
        FeedHost.start();
        FeedHost.reset();
        AppHost.install();
        // Static state an earlier test in this JVM left: the cache maps and the shared playlist.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Podcast35742_PlaylistManager.setPlaylist(null);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        AppHost.shutdown();
    }

    /** L7: stream an episode from the list's context menu. */
    @Test
    public void streamFromListPlaysTheEpisodeAndShowsItsTitle() {
        openList();
        select(row(1), STREAM, 1);
        playing();
        assertEquals(DataSource.toDataSource(EPISODE_2), source());
        assertTrue(notificationText().contains("Episode 2: Second Thoughts"));
        assertEquals("Streaming", rowStatus(1));
    }

    /** L9: pause from the list keeps the player and the position, and the row shows it. */
    @Test
    public void pauseFromListPausesAndKeepsThePosition() {
        openList();
        select(row(1), STREAM, 1);
        playing();
        advance(5000);
        select(row(1), PAUSE, 1);
        assertEquals(AudioService.State.Paused, service().getState());
        assertAbout(5000, cache().getSeek(EPISODE_2));
        assertEquals(player().getCurrentPosition(), cache().getSeek(EPISODE_2));
        assertEquals("Paused, 0:05", rowStatus(1));
    }

    /** L10: stop from the list releases the player and resets the saved position. */
    @Test
    public void stopFromListStopsAndForgetsThePosition() {
        openList();
        select(row(1), STREAM, 1);
        playing();
        advance(5000);
        select(row(1), STOP, 1);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertNull(service().mPlayer);
        assertEquals(0, cache().getSeek(EPISODE_2));
        assertEquals("", rowStatus(1));
    }

    /**
     * L11: rewind on the playing row seeks it to 0; on another row it clears the saved position
     * that switching episodes left there.
     */
    @Test
    public void rewindFromListRestartsThePlayingRowAndClearsAnother() {
        openList();
        select(row(0), STREAM, 0);
        playing();
        advance(20000);
        select(row(1), STREAM, 1);
        playing();
        advance(5000);
        assertEquals("0:20", rowStatus(0));

        select(row(1), REWIND, 1);
        assertAbout(0, player().getCurrentPosition());
        assertEquals(0, cache().getSeek(EPISODE_2));
        select(row(0), REWIND, 0);
        assertEquals(0, cache().getSeek(EPISODE_3));
        assertEquals("", rowStatus(0));
    }

    /** L7: an episode streamed before another is offered Stream again, and plays when chosen. */
    @Test
    public void anEpisodeStreamedEarlierStreamsAgain() {
        openList();
        select(row(0), STREAM, 0);
        playing();
        select(row(1), STREAM, 1);
        playing();
        select(row(0), STREAM, 0);
        playing();
        assertEquals(DataSource.toDataSource(EPISODE_3), source());
    }

    /** Resume point: a paused episode's position is kept, and its next play starts there. */
    @Test
    public void playFromListResumesAtTheKeptPosition() {
        openList();
        select(row(1), STREAM, 1);
        playing();
        advance(7000);
        select(row(1), PAUSE, 1);
        int kept = cache().getSeek(EPISODE_2);
        assertAbout(7000, kept);
        select(row(0), STREAM, 0);
        playing();
        assertEquals(DataSource.toDataSource(EPISODE_3), source());

        select(row(1), STREAM, 1);
        playing();
        assertEquals(DataSource.toDataSource(EPISODE_2), source());
        assertAbout(kept, player().getCurrentPosition());
    }

    /** E1: a tap on a row opens the episode screen on that episode. */
    @Test
    public void tapOnRowShowsTheEpisode() {
        openList();
        Podcast35742_Episode episode = openEpisode(2);
        assertEquals("Episode 1: Hello", text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("The first episode.", text(episode, R.id.description_text));
        assertEquals("1:35", text(episode, R.id.time_total));
    }

    /** E2: the play button streams the shown episode (default play mode). */
    @Test
    public void playButtonPlaysTheShownEpisode() {
        openList();
        Podcast35742_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        playing();
        assertEquals(DataSource.toDataSource(EPISODE_1), source());
        assertTrue(notificationText().contains("Episode 1: Hello"));
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /** E2 before the screen is bound to the cache: a toast, and nothing plays. */
    @Test
    public void playBeforeTheCacheIsBoundShowsAnError() {
        openList();
        row(2).performClick();
        ActivityController<Podcast35742_Episode> screen = Robolectric.buildActivity(
                Podcast35742_Episode.class, shadowOf(mList).getNextStartedActivity());
        mScreens.add(0, screen);
        Podcast35742_Episode episode = screen.create().start().resume().get();
        episode.findViewById(R.id.play).performClick();
        assertEquals(episode.getString(R.string.error_unable_to_access_cache),
                ShadowToast.getTextOfLatestToast());
        AppHost.run(300);
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    /**
     * E2 in download-first mode: play downloads the episode, and when the download is done
     * AudioService plays the cached file.
     */
    @Test
    public void playInDownloadFirstModePlaysTheDownloadedFile() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("default_play_mode", PlayMode.DOWNLOAD_FIRST.name()).commit();
        openList();
        Podcast35742_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = cache();
        assertTrue(AppHost.runUntil(() -> cache.isCached(EPISODE_1), 10000));
        playing();
        String path = cache.getCacheFilePath(EPISODE_1);
        assertTrue(new File(path).isFile());
        assertEquals(DataSource.toDataSource(path), source());
        assertEquals(1, FeedHost.hits("/audio/episode1.wav"));
    }

    /** E3: stream from the episode screen's context menu. */
    @Test
    public void streamFromEpisodeScreenPlaysTheEpisode() {
        openList();
        Podcast35742_Episode episode = openEpisode(0);
        select(episode.findViewById(R.id.buttons), 0, STREAM);
        playing();
        assertEquals(DataSource.toDataSource(EPISODE_3), source());
        assertEquals("Streaming", text(episode, R.id.status_text));
    }

    /** E4: the pause button pauses the shown episode; both screens show it. */
    @Test
    public void pauseButtonPausesTheShownEpisode() {
        openList();
        Podcast35742_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        playing();
        episode.findViewById(R.id.pause).performClick();
        AppHost.run(200);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertTrue(rowStatus(0).startsWith("Paused"));
    }

    /** E5: stop from the episode screen resets its controls. */
    @Test
    public void stopFromEpisodeScreenResetsTheControls() {
        openList();
        Podcast35742_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        playing();
        advance(3000);
        select(episode.findViewById(R.id.buttons), 0, STOP);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(0, cache().getSeek(EPISODE_3));
    }

    /** E6: dragging the seek bar moves the playing episode and keeps the position. */
    @Test
    public void seekBarMovesThePosition() {
        openList();
        Podcast35742_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        playing();
        SeekBar bar = episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertEquals(AppHost.MEDIA_DURATION_MS / 2, bar.getProgress());
        assertEquals(bar.getProgress(), player().getCurrentPosition());
        assertEquals(bar.getProgress(), cache().getSeek(EPISODE_3));
        assertEquals("0:30", text(episode, R.id.time_current));
    }

    /** E6 on an episode that is not playing: only the resume point moves, and play starts there. */
    @Test
    public void seekBarOnAnotherEpisodeSetsWherePlayStarts() {
        openList();
        select(row(1), STREAM, 1);
        playing();
        Podcast35742_Episode episode = openEpisode(2);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertEquals(DataSource.toDataSource(EPISODE_2), source());
        assertEquals(bar.getProgress(), cache().getSeek(EPISODE_1));

        episode.findViewById(R.id.play).performClick();
        playing();
        assertEquals(DataSource.toDataSource(EPISODE_1), source());
        assertAbout(bar.getProgress(), player().getCurrentPosition());
    }

    /** E7: rewind on the episode screen goes back to the start. */
    @Test
    public void rewindFromEpisodeScreenGoesToTheStart() {
        openList();
        Podcast35742_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        playing();
        advance(4000);
        select(episode.findViewById(R.id.buttons), 0, REWIND);
        assertAbout(0, player().getCurrentPosition());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, cache().getSeek(EPISODE_3));
    }

    /** E13: go to the playing episode from another one. */
    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() {
        openList();
        select(row(1), STREAM, 1);
        playing();
        Podcast35742_Episode episode = openEpisode(2);
        MenuItem gotoItem = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.goto_current_track);
        assertTrue(gotoItem.isVisible());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        AppHost.run(100);
        assertEquals("Episode 2: Second Thoughts", text(episode, R.id.title_text));
        assertFalse(gotoItem.isVisible());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /** The notification's click opens the episode screen on the playing episode. */
    @Test
    public void notificationClickOpensThePlayingEpisode() throws Exception {
        openList();
        select(row(1), STREAM, 1);
        playing();
        notification().contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Podcast35742_Episode episode = launch(intent);
        assertEquals("Episode 2: Second Thoughts", text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /** E15: the episode screen's controls, seek bar and counter follow playback started elsewhere. */
    @Test
    public void episodeControlsFollowPlayback() {
        openList();
        Podcast35742_Episode episode = openEpisode(1);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        select(row(1), STREAM, 1);
        playing();
        advance(3500);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertAbout(3000, bar.getProgress());
        assertEquals("0:03", text(episode, R.id.time_current));
        assertEquals("1:00", text(episode, R.id.time_total));

        select(row(1), PAUSE, 1);
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        select(row(1), STOP, 1);
        assertEquals(0, bar.getProgress());
    }

    // ---------------------------------------------------------------------------------------

    private void openList() {
        mList = open(Robolectric.buildActivity(Podcast35742.class));
        RecyclerView rows = mList.findViewById(R.id.recycler);
        assertTrue(AppHost.runUntil(
                () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3, 20000));
        AppHost.run(300);
        layout(mList);
    }

    private <T extends android.app.Activity> T open(ActivityController<T> screen) {
        mScreens.add(0, screen);
        return screen.setup().get();
    }

    private static void layout(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        RecyclerView rows = mList.findViewById(R.id.recycler);
        layout(mList);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    private String rowStatus(int position) {
        TextView status = row(position).findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Long-presses the view and picks the context menu entry with this group and item id. */
    private static void select(View view, int group, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group && item.getItemId() == id) {
                assertTrue(activity(view).onContextItemSelected(item));
                AppHost.run(200);
                return;
            }
        }
        throw new AssertionError("the context menu offers no " + group + "/" + id);
    }

    private Podcast35742_Episode openEpisode(int position) {
        row(position).performClick();
        return launch(shadowOf(mList).getNextStartedActivity());
    }

    private Podcast35742_Episode launch(Intent intent) {
        Podcast35742_Episode episode =
                open(Robolectric.buildActivity(Podcast35742_Episode.class, intent));
        AppHost.run(300);
        layout(episode);
        return episode;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A touch at this fraction of the bar's track, as a user's finger puts it. */
    private static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft()
                + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(200);
    }

    /** Lets playback time pass on the main looper's clock. */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.run(100);
    }

    /**
     * Robolectric's clock may move on a little while the host waits for background work, so a
     * playback position is checked to be at the expected one or slightly past it.
     */
    private static void assertAbout(int expected, int position) {
        assertTrue(position + " is not about " + expected,
                position >= expected && position < expected + 1000);
    }

    private static AudioService service() {
        return AppHost.service(AudioService.class);
    }

    private static AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    private static android.app.Activity activity(View view) {
        Context context = view.getContext();
        while (!(context instanceof android.app.Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return (android.app.Activity) context;
    }

    private static void playing() {
        AudioService service = service();
        assertTrue(AppHost.runUntil(() -> service.getState() == AudioService.State.Playing, 5000));
    }

    /** The MediaPlayer inside AudioService's wrapper. */
    private static MediaPlayer player() {
        return ReflectionHelpers.getField(service().mPlayer, "mMediaPlayer");
    }

    private static DataSource source() {
        return shadowOf(player()).getDataSource();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String notificationText() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
