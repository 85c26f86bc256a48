package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import feedhost.FeedHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode list screen (Podcast35742) with its playlist manager, playlist and row adapter,
 * against the feed host stand-in: opening, refreshing, saving and reopening the list, its scroll
 * position, opening an episode, the playing episode, autoplay and the rows' status.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    private static final String PLAYLIST_FILE = "Podcast35742_playlist.json";
    private static final String FEED_PATH = "/feed.xml";
    private static final String EPISODE_1 = FeedHost.BASE + "/audio/episode1.wav";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String[] FEED_TITLES = {
            "Episode 3: On Listening", "Episode 2: Second Thoughts", "Episode 1: Hello"};

    private final List<ActivityController<Podcast35742>> mControllers = new ArrayList<>();
    private BroadcastReceiver mReceiver;

    @Before
    public void setUp() throws Exception {
        FeedHost.start();
        FeedHost.reset();
        AppHost.install();
        waitForIdleManager();
        Podcast35742_PlaylistManager.setPlaylist(null);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<Podcast35742> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        waitForIdleManager();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(context()).unregisterReceiver(mReceiver);
        }
        AppHost.shutdown();
        FeedHost.start();
    }

    /** L1: a first start expands the feed; the rows show each episode's title and date. */
    @Test
    public void openShowsTheFeedsEpisodesWithTitlesAndDates() {
        Podcast35742 activity = open(null);

        assertEquals(Arrays.asList(FEED_TITLES), texts(activity, R.id.row_title));
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        assertEquals(Arrays.asList(format.format(gmt(2026, Calendar.DECEMBER, 14)),
                format.format(gmt(2026, Calendar.DECEMBER, 7)),
                format.format(gmt(2026, Calendar.NOVEMBER, 30))), texts(activity, R.id.row_date));
        assertEquals(1, FeedHost.hits(FEED_PATH));
    }

    /** L3: stopping the screen saves the list; opening again within a day shows it unfetched. */
    @Test
    public void stopSavesTheListAndReopeningShowsItWithoutAFetch() {
        ActivityController<Podcast35742> first = launch(null);
        File saved = first.get().getFileStreamPath(PLAYLIST_FILE);
        assertTrue(saved.delete());

        first.pause().stop().destroy();
        AppHost.runUntil(saved::exists, 10000);
        assertTrue(saved.exists());

        Podcast35742 second = open(null);
        assertEquals(Arrays.asList(FEED_TITLES), texts(second, R.id.row_title));
        assertEquals(1, FeedHost.hits(FEED_PATH));
    }

    /** L2: refresh fetches the feed again and shows the episode it gained, then ends progress. */
    @Test
    public void refreshFetchesAgainAndShowsTheNewEpisode() {
        Podcast35742 activity = open(null);
        FeedHost.setFeed("feed-more.xml");

        MenuItem refresh = menuItem(activity, R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.runUntil(() -> rowCount(activity) == 4, 10000);
        layOut(activity, 800);

        assertEquals("Episode 4: Fresh News", texts(activity, R.id.row_title).get(0));
        assertEquals(2, FeedHost.hits(FEED_PATH));
        assertFalse(refresh.isActionViewExpanded());
    }

    /** L2 error path: with the feed host down, refresh ends its progress and the list stays. */
    @Test
    public void refreshWithTheHostDownEndsProgressAndKeepsTheList() {
        Podcast35742 activity = open(null);
        List<String> replies = listenToManager();
        FeedHost.stop();

        MenuItem refresh = menuItem(activity, R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.runUntil(() -> !replies.isEmpty(), 20000);

        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), replies);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(FEED_TITLES), texts(activity, R.id.row_title));
    }

    /**
     * L4: the first fully visible row is kept on pause and restored when the list reopens. The
     * screen is small enough that the list scrolls (the window's own layouts use its size too),
     * and in touch mode as a phone is, where a row takes no focus that would scroll it back.
     */
    @Test
    @Config(qualifiers = "w480dp-h300dp")
    public void reopeningKeepsTheScrollPosition() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<Podcast35742> first = launch(null);
        RecyclerView list = first.get().findViewById(R.id.recycler);
        list.scrollToPosition(2);
        layOut(first.get(), 300);
        int position = firstVisible(first.get());
        assertTrue(position > 0);
        first.pause().stop().destroy();

        Podcast35742 second = launch(null).get();
        layOut(second, 300);

        assertEquals(position, firstVisible(second));
    }

    /** L5: a tap on a row opens the episode screen on that episode, with the list handed over. */
    @Test
    public void tappingARowOpensTheEpisodeScreenOnIt() {
        Podcast35742 activity = open(null);

        row(activity, 1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast35742_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(FEED_TITLES[1], Podcast35742_PlaylistManager.getPlaylist().getItem(1).getTitle());
    }

    /**
     * L6: "go to current track" opens the playing episode; without one it only says so. The item
     * is updated when the screen binds again, as after a return from the episode screen.
     */
    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {
        ActivityController<Podcast35742> controller = launch(null);
        Podcast35742 activity = controller.get();
        MenuItem gotoCurrent = menuItem(activity, R.id.goto_current_track);
        assertFalse(gotoCurrent.isVisible());
        activity.onOptionsItemSelected(gotoCurrent);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        AudioService service = AppHost.service(AudioService.class);
        activity.startService(Podcast35742.getLoadAndPlayServiceIntent(
                activity, service.getPlaylist(), 2, 2, null));
        AppHost.runUntil(service::isPlaying, 10000);
        controller.pause().stop().restart().start().resume();
        AppHost.run(200);
        gotoCurrent = menuItem(activity, R.id.goto_current_track);
        assertTrue(gotoCurrent.isVisible());
        activity.onOptionsItemSelected(gotoCurrent);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast35742_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
    }

    /** L8: the track named by the AutoPlayTrack extra plays once the list is there. */
    @Test
    public void autoPlayTrackPlaysTheNamedEpisode() {
        Podcast35742 activity = open(new Intent().putExtra("AutoPlayTrack", 1));
        AudioService service = AppHost.service(AudioService.class);
        AppHost.runUntil(service::isPlaying, 10000);

        assertTrue(service.isPlaying());
        assertEquals(FEED_TITLES[1], service.getCurrentItem().getTitle());
        assertEquals(1, service.getPlaylist().getCurrentTrack());
    }

    /** L22: a row's status follows a finished download and the playback of its episode. */
    @Test
    public void rowStatusFollowsDownloadsAndPlayback() {
        Podcast35742 activity = open(null);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // The cache map outlives a test in this JVM: start from an episode that is not downloaded.
        cache.deleteAndRemoveFromCache(EPISODE_1);
        AppHost.runUntil(() -> !cache.isCached(EPISODE_1), 10000);
        String downloaded = activity.getString(R.string.status_downloaded);
        assertFalse(statusOf(activity, 2).contains(downloaded));

        cache.downloadAndAddToCache(EPISODE_1, false, false);
        AppHost.runUntil(() -> statusOf(activity, 2).contains(downloaded), 10000);
        assertTrue(statusOf(activity, 2).contains(downloaded));

        Playlist playlist = AppHost.service(AudioService.class).getPlaylist();
        activity.startService(Podcast35742.getLoadAndPlayServiceIntent(activity, playlist, 2, 2, null));
        String playing = activity.getString(R.string.status_playing);
        AppHost.runUntil(() -> statusOf(activity, 2).startsWith(playing), 10000);
        assertEquals(playing + ", " + downloaded, statusOf(activity, 2));
        assertFalse(statusOf(activity, 0).contains(playing));
        cache.deleteAndRemoveFromCache(EPISODE_1);
        AppHost.runUntil(() -> !cache.isCached(EPISODE_1), 10000);
    }

    /** Max age: a saved list older than a day is fetched again; a max age of 0 still takes it. */
    @Test
    public void aSavedListOlderThanADayIsFetchedAgainUnlessMaxAgeIsZero() {
        ActivityController<Podcast35742> first = launch(null);
        List<String> replies = listenToManager();
        first.pause().stop().destroy();
        AppHost.runUntil(() -> replies.contains("PLAYLIST_SAVED"), 10000);
        assertTrue(context().getFileStreamPath(PLAYLIST_FILE)
                .setLastModified(System.currentTimeMillis() - 2 * DAY));

        replies.clear();
        Podcast35742_PlaylistManager.setPlaylist(null);
        context().startService(Podcast35742_PlaylistManager.getLoadIntent(context(), PLAYLIST_FILE, 0L));
        AppHost.runUntil(() -> !replies.isEmpty(), 10000);
        assertEquals("PLAYLIST_LOADED", replies.get(0));
        assertEquals(3, Podcast35742_PlaylistManager.getPlaylist().size());

        Podcast35742 activity = open(null);
        assertTrue(replies.contains("PLAYLIST_NOT_LOADED"));
        assertEquals(2, FeedHost.hits(FEED_PATH));
        assertEquals(Arrays.asList(FEED_TITLES), texts(activity, R.id.row_title));
    }

    /** The feed's items: title, enclosure, date, description, duration, author and album. */
    @Test
    public void feedItemsCarryWhatTheScreensRead() throws Exception {
        String feed = "<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><image><title>Logo</title></image>"
                + "<item><title>A</title><description>About A</description>"
                + "<pubDate>Mon, 14 Dec 2026 08:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://h/a.mp3\" type=\"audio/mpeg\"/>"
                + "<itunes:duration>1:02:03</itunes:duration><itunes:author>Host</itunes:author></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>B</title><enclosure url=\"http://h/b.mp3\"/>"
                + "<itunes:duration>45:30</itunes:duration><author>Guest</author></item>"
                + "</channel></rss>";
        List<AudioItem> items = Podcast35742_PlaylistManager.parseFeed(
                new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, items.size());
        AudioItem a = items.get(0);
        assertEquals("A", a.getTitle());
        assertEquals("http://h/a.mp3", a.getFile());
        assertEquals("About A", a.getDescription());
        assertEquals(gmt(2026, Calendar.DECEMBER, 14), DateHelper.parseDate(a.getDate()).getTime());
        assertEquals(3723, a.getDuration());
        assertEquals("Host", a.getArtist());
        assertEquals("Show", a.getAlbum());
        assertTrue(a.isStreaming());
        assertFalse(a.isShoutcast());
        AudioItem b = items.get(1);
        assertEquals(2730, b.getDuration());
        assertEquals("Guest", b.getArtist());
        assertEquals("Show", b.getAlbum());
    }

    /** The saved file gives back id, folder, activity, modes, player state, current track, items. */
    @Test
    public void theSavedFileRoundTrips() {
        Playlist playlist = new Playlist.Builder(context())
                .setFolder("Podcast35742/podcast_playlist_915670_713938_35742")
                .setActivityClassName(Podcast35742_Episode.class.getName())
                .setPlaybackMode(Playlist.PlaybackMode.MANUAL)
                .setPlaylistMode(Playlist.PlaylistMode.SHUFFLE)
                .setRepeatMode(Playlist.RepeatMode.ALL_TRACKS)
                .setItems(Arrays.asList(
                        new AudioItem.Builder().setFile(EPISODE_1).setTitle("One").setDuration(95)
                                .setDate("Mon, 30 Nov 2026 08:00:00 GMT").setArtist("Host").build(),
                        new AudioItem.Builder().setFile("http://h/live").setTitle("Live")
                                .setTrackType(AudioItem.TrackType.SHOUTCAST).build()))
                .build();
        playlist.setCurrentTrack(1);
        playlist.setPlayerState(AudioService.State.Paused);
        List<String> replies = listenToManager();

        Podcast35742_PlaylistManager.setPlaylist(playlist);
        context().startService(new Intent(Podcast35742_PlaylistManager.getPlaylistManagerPrefix()
                + "action.SAVE", null, context(), Podcast35742_PlaylistManager.class)
                .putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        AppHost.runUntil(() -> !replies.isEmpty(), 10000);
        Podcast35742_PlaylistManager.setPlaylist(null);
        context().startService(Podcast35742_PlaylistManager.getLoadIntent(context(), PLAYLIST_FILE, DAY));
        AppHost.runUntil(() -> replies.size() > 1, 10000);

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), replies);
        Playlist loaded = Podcast35742_PlaylistManager.getPlaylist();
        assertEquals("Podcast35742", loaded.getPlaylistId());
        assertTrue(loaded.equalsIgnorePlayerState(playlist));
        assertEquals(Playlist.PlaybackMode.MANUAL, loaded.getPlaybackMode());
        assertEquals(AudioService.State.Paused, loaded.getPlayerState());
        assertTrue(loaded.getItem(1).isShoutcast());
        assertSame(loaded, AudioService.getLoadedPlaylist("Podcast35742"));
    }

    /**
     * A refresh that adds an episode at the top while the first one plays keeps the playing
     * episode current at its new index (Podcast35742.synchronizeWithService).
     */
    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() {
        Podcast35742 activity = open(new Intent().putExtra("AutoPlayTrack", 0));
        AudioService service = AppHost.service(AudioService.class);
        AppHost.runUntil(service::isPlaying, 10000);
        assertEquals(FEED_TITLES[0], service.getCurrentItem().getTitle());
        FeedHost.setFeed("feed-more.xml");

        activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
        AppHost.runUntil(() -> rowCount(activity) == 4, 10000);
        layOut(activity, 800);

        assertEquals(1, service.getPlaylist().getCurrentTrack());
        assertEquals(FEED_TITLES[0], service.getPlaylist().getCurrentItem().getTitle());
        assertTrue(row(activity, 1).isActivated());
        assertFalse(row(activity, 0).isActivated());
    }

    // ---------------------------------------------------------------------------------------

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the list screen and runs it until its rows are there. */
    private ActivityController<Podcast35742> launch(Intent extras) {
        Intent intent = new Intent(context(), Podcast35742.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<Podcast35742> controller =
                Robolectric.buildActivity(Podcast35742.class, intent).setup();
        mControllers.add(controller);
        Podcast35742 activity = controller.get();
        AppHost.runUntil(() -> rowCount(activity) > 0 &&
                !Podcast35742_PlaylistManager.isLoadingOrExpanding(activity), 20000);
        AppHost.run(200);
        return controller;
    }

    private Podcast35742 open(Intent extras) {
        return launch(extras).get();
    }

    private static int rowCount(Podcast35742 activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static void layOut(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, height);
    }

    private static View row(Podcast35742 activity, int position) {
        layOut(activity, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String statusOf(Podcast35742 activity, int position) {
        TextView status = row(activity, position).findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private static List<String> texts(Podcast35742 activity, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rowCount(activity); i++) {
            texts.add(((TextView) row(activity, i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private static int firstVisible(Podcast35742 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static MenuItem menuItem(Podcast35742 activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /**
     * The playlist manager's replies in order of arrival: the last part of the action, and for
     * ERROR its status, e.g. "ERROR ERROR_EXPANDING". They come with the default category, as
     * the screens' filters have it.
     */
    private List<String> listenToManager() {
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Podcast35742_PlaylistManager.getPlaylistManagerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(
                        "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.STATUS");
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(context()).registerReceiver(mReceiver, filter);
        return replies;
    }

    /** Waits for requests of an earlier screen or test to end: a busy manager gets no LOAD. */
    private static void waitForIdleManager() {
        AppHost.runUntil(() -> !Podcast35742_PlaylistManager.isLoadingOrExpanding(context()) &&
                !Podcast35742_PlaylistManager.isSavingOrExpanding(context()), 10000);
    }

    private static long gmt(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, month, day, 8, 0, 0);
        return calendar.getTimeInMillis();
    }
}
