package org.galvivik.podcastarmchairexpert;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import feedhost.FeedHost;

import static org.galvivik.podcastarmchairexpert.Screens.PLAYLIST_FILE;
import static org.galvivik.podcastarmchairexpert.Screens.choose;
import static org.galvivik.podcastarmchairexpert.Screens.clickMenu;
import static org.galvivik.podcastarmchairexpert.Screens.context;
import static org.galvivik.podcastarmchairexpert.Screens.layout;
import static org.galvivik.podcastarmchairexpert.Screens.menuItem;
import static org.galvivik.podcastarmchairexpert.Screens.playing;
import static org.galvivik.podcastarmchairexpert.Screens.row;
import static org.galvivik.podcastarmchairexpert.Screens.service;
import static org.galvivik.podcastarmchairexpert.Screens.string;
import static org.galvivik.podcastarmchairexpert.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode list screen (Podcast35742) with its playlist manager, playlist and row adapter,
 * against the feed host stand-in: opening, refreshing, saving and reopening the list, its scroll
 * position, opening an episode, the playing episode and autoplay.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    private static final String FEED_PATH = "/feed.xml";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final List<String> FEED_TITLES = Arrays.asList(
            "Episode 3: On Listening", "Episode 2: Second Thoughts", "Episode 1: Hello");

    @Rule
    public final Screens screens = new Screens();

    /**
     * A first start fetches the feed; the screen shows its title, its menu and each episode's
     * title and date, and the episodes carry the feed's durations (h:mm:ss, mm:ss and seconds).
     */
    @Test
    public void openShowsTheFeedsEpisodesWithTitlesAndDates() {
        Podcast35742 list = screens.openList();

        assertEquals(string(R.string.Podcast35742_activity_title),
                ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        for (int id : new int[] {R.id.share, R.id.refresh, R.id.preferences}) {
            assertTrue(menuItem(list, id).isVisible());
        }
        assertFalse(menuItem(list, R.id.goto_current_track).isVisible());
        assertEquals(FEED_TITLES, texts(list, R.id.row_title));
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        assertEquals(Arrays.asList(format.format(gmt(2026, Calendar.DECEMBER, 14)),
                format.format(gmt(2026, Calendar.DECEMBER, 7)),
                format.format(gmt(2026, Calendar.NOVEMBER, 30))), texts(list, R.id.row_date));
        Playlist playlist = Podcast35742_PlaylistManager.getPlaylist();
        assertEquals(Arrays.asList(3723, 2730, 95), Arrays.asList(playlist.getItem(0).getDuration(),
                playlist.getItem(1).getDuration(), playlist.getItem(2).getDuration()));
        assertEquals(1, FeedHost.hits(FEED_PATH));
    }

    /** Stopping the screen saves the list; opening it again within a day shows it unfetched. */
    @Test
    public void stopSavesTheListAndReopeningShowsItWithoutAFetch() {
        ActivityController<Podcast35742> first = screens.launchList(null);
        Playlist shown = Podcast35742_PlaylistManager.getPlaylist();
        File saved = context().getFileStreamPath(PLAYLIST_FILE);
        assertTrue(saved.delete());

        first.pause().stop().destroy();
        assertTrue(AppHost.runUntil(saved::exists, 10000));
        Podcast35742 second = screens.openList();

        assertEquals(FEED_TITLES, texts(second, R.id.row_title));
        assertTrue(Podcast35742_PlaylistManager.getPlaylist().equalsIgnorePlayerState(shown));
        assertEquals(1, FeedHost.hits(FEED_PATH));
    }

    /** Refresh fetches the feed again and shows the episode it gained, then ends progress. */
    @Test
    public void refreshFetchesAgainAndShowsTheNewEpisode() {
        Podcast35742 list = screens.openList();
        FeedHost.setFeed("feed-more.xml");

        clickMenu(list, R.id.refresh);
        MenuItem refresh = menuItem(list, R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(AppHost.runUntil(() -> rowCount(list) == 4 && !refresh.isActionViewExpanded(), 10000));

        assertEquals("Episode 4: Fresh News", texts(list, R.id.row_title).get(0));
        assertEquals(2, FeedHost.hits(FEED_PATH));
        // The trailer without audio is left out; a plain author stands in for itunes:author, and
        // the album is the channel's title, not its image's.
        AudioItem fresh = Podcast35742_PlaylistManager.getPlaylist().getItem(0);
        assertEquals("The Sample Hosts", fresh.getArtist());
        assertEquals("Sample Talks", fresh.getAlbum());
    }

    /** Refresh's error path: with the feed host down, refresh ends its progress and the list stays. */
    @Test
    public void refreshWithTheHostDownEndsProgressAndKeepsTheList() {
        Podcast35742 list = screens.openList();
        FeedHost.stop();

        clickMenu(list, R.id.refresh);
        MenuItem refresh = menuItem(list, R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(AppHost.runUntil(() -> !refresh.isActionViewExpanded(), 20000));

        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Podcast35742_PlaylistManager.getStatus(list));
        assertEquals(FEED_TITLES, texts(list, R.id.row_title));
    }

    /**
     * The first fully visible row is kept on pause and restored when the list reopens. The
     * screen is small enough that the list scrolls (the window's own layouts use its size too),
     * and in touch mode as a phone is, where a row takes no focus that would scroll it back.
     */
    @Test
    @Config(qualifiers = "w480dp-h300dp")
    public void reopeningKeepsTheScrollPosition() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<Podcast35742> first = screens.launchList(null);
        ((RecyclerView) first.get().findViewById(R.id.recycler)).scrollToPosition(2);
        layout(first.get(), 300);
        int position = firstVisible(first.get());
        assertTrue(position > 0);
        first.pause().stop().destroy();

        Podcast35742 second = screens.openList();
        layout(second, 300);

        assertEquals(position, firstVisible(second));
    }

    /**
     * A tap on a row opens, through the ad stand-in, the episode screen on that
     * episode, with the list handed over; it shows the episode's title, place, description and length.
     */
    @Test
    public void tappingARowOpensTheEpisodeScreenOnIt() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 2);

        assertEquals(2, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertTrue((episode.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Episode 1: Hello", text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("The first episode.", text(episode, R.id.description_text));
        assertEquals("1:35", text(episode, R.id.time_total));
    }

    /**
     * "go to current track" opens the playing episode. The item is shown when the screen
     * binds again, as after a return from the episode screen.
     */
    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {
        ActivityController<Podcast35742> controller = screens.launchList(null);
        Podcast35742 list = controller.get();
        assertFalse(menuItem(list, R.id.goto_current_track).isVisible());
        choose(row(list, 2), R.string.audio_context_menu_stream);
        playing();
        controller.pause().stop().restart().start().resume();
        AppHost.run(200);

        clickMenu(list, R.id.goto_current_track);

        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast35742_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
    }

    /** The track named by the AutoPlayTrack extra plays once the list is there. */
    @Test
    public void autoPlayTrackPlaysTheNamedEpisode() {
        screens.launchList(new Intent(context(), Podcast35742.class).putExtra("AutoPlayTrack", 1));
        playing();

        assertEquals(FEED_TITLES.get(1), service().getCurrentItem().getTitle());
        assertEquals(1, service().getPlaylist().getCurrentTrack());
    }

    /** Max age: a saved list older than a day is fetched again; a LOAD with max age 0 still takes it. */
    @Test
    public void aSavedListOlderThanADayIsFetchedAgainUnlessMaxAgeIsZero() {
        screens.launchList(null).pause().stop().destroy();
        assertTrue(AppHost.runUntil(() -> !Podcast35742_PlaylistManager.isSavingOrExpanding(context()), 10000));
        assertTrue(context().getFileStreamPath(PLAYLIST_FILE).setLastModified(System.currentTimeMillis() - 2 * DAY));

        Podcast35742_PlaylistManager.setPlaylist(null);
        context().startService(Podcast35742_PlaylistManager.getLoadIntent(context(), PLAYLIST_FILE, 0L));
        assertTrue(AppHost.runUntil(() -> Podcast35742_PlaylistManager.getPlaylist() != null, 10000));
        assertEquals(3, Podcast35742_PlaylistManager.getPlaylist().size());

        Podcast35742 list = screens.openList();
        assertEquals(2, FeedHost.hits(FEED_PATH));
        assertEquals(FEED_TITLES, texts(list, R.id.row_title));
    }

    /**
     * A refresh that adds an episode at the top while the first one plays keeps the playing
     * episode current at its new index (Podcast35742.synchronizeWithService).
     */
    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() {
        Podcast35742 list = screens.launchList(
                new Intent(context(), Podcast35742.class).putExtra("AutoPlayTrack", 0)).get();
        playing();
        FeedHost.setFeed("feed-more.xml");

        clickMenu(list, R.id.refresh);
        assertTrue(AppHost.runUntil(() -> rowCount(list) == 4, 10000));

        assertEquals(1, service().getPlaylist().getCurrentTrack());
        assertEquals(FEED_TITLES.get(0), service().getPlaylist().getCurrentItem().getTitle());
        assertTrue(row(list, 1).isActivated());
        assertFalse(row(list, 0).isActivated());
    }

    private static int rowCount(Podcast35742 list) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static List<String> texts(Podcast35742 list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rowCount(list); i++) {
            texts.add(((TextView) row(list, i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private static int firstVisible(Podcast35742 list) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        return ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static long gmt(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, month, day, 8, 0, 0);
        return calendar.getTimeInMillis();
    }
}
