package org.galvivik.podcastarmchairexpert;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import feedhost.FeedHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as a user meets them: titles, toolbars and menus, share, preferences and the play
 * mode they set, Up, and opening an episode from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The feed's first two rows, and the author and feed title every episode has. */
    private static final String TITLE_0 = "Episode 3: On Listening";
    private static final String URL_0 = FeedHost.BASE + "/audio/episode3.wav";
    private static final String TITLE_1 = "Episode 2: Second Thoughts";
    private static final String URL_1 = FeedHost.BASE + "/audio/episode2.wav";
    private static final String ARTIST_ALBUM = "The Sample Hosts, Sample Talks";

    /** The list's context menu groups (Podcast35742 ID_CONTEXT_MENU_*). */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_STREAM = 14;

    /** Every screen a test opens, closed after it so none hears the next test's broadcasts. */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FeedHost.start();
        FeedHost.reset();
        AppHost.install();
        // What an earlier test in this JVM left and a new process would not have.
        AudioCacheService.setCacheMap("audio_cache.dat", null);
        Podcast35742_PlaylistManager.setPlaylist(null);
    }

    @After
    public void tearDown() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            mScreens.get(i).close();
        }
    }

    @Test
    public void listOpensWithTitleAndMenu() {
        ActivityController<Podcast35742> list = openList();
        Toolbar toolbar = list.get().findViewById(R.id.toolbar);
        assertEquals(string(R.string.Podcast35742_activity_title), toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.share).isVisible());
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        assertTrue(menu.findItem(R.id.preferences).isVisible());
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());

        // Once an episode plays, the list offers to go to it when the user comes back.
        streamFromList(list, 0);
        list.pause().stop().restart().start().resume();
        AppHost.run(300);
        assertTrue(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        ActivityController<Podcast35742> list = openList();
        row(list.get(), 1).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Podcast35742_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

        ActivityController<Podcast35742_Episode> episode =
                Robolectric.buildActivity(Podcast35742_Episode.class, intent).setup();
        mScreens.add(episode);
        AppHost.run(300);
        assertEquals(TITLE_1, ((TextView) episode.get().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void episodeScreenShowsTitleWithUpAndUpReturnsToList() {
        Podcast35742_Episode episode = openEpisode(openList(), 0).get();
        Toolbar toolbar = episode.findViewById(R.id.toolbar);
        assertEquals(string(R.string.Podcast35742_activity_title), toolbar.getTitle().toString());
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(toolbar.getMenu().findItem(R.id.share).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.preferences).isVisible());

        navigationButton(toolbar).performClick();
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast35742.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void listContextMenuSharesTheEpisode() {
        ActivityController<Podcast35742> list = openList();
        selectContextItem(list.get(), 0, GROUP_SHARE);
        String text = sharedText(list.get());
        // The date's wording depends on the time zone, so only its place is checked.
        assertTrue(text, text.startsWith("Listening to " + TITLE_0 + " (" + ARTIST_ALBUM + ", "));
        assertTrue(text, text.endsWith(") " + URL_0));
    }

    @Test
    public void listMenuSharesWhatIsPlaying() {
        ActivityController<Podcast35742> list = openList();
        streamFromList(list, 1);
        clickMenu(list.get(), R.id.share);
        assertEquals("Listening to " + TITLE_1 + " " + URL_1, sharedText(list.get()));
    }

    @Test
    public void episodeMenuSharesTheEpisode() {
        Podcast35742_Episode episode = openEpisode(openList(), 1).get();
        clickMenu(episode, R.id.share);
        String text = sharedText(episode);
        assertTrue(text, text.startsWith("Listening to " + TITLE_1 + " (" + ARTIST_ALBUM + ", "));
        assertTrue(text, text.endsWith(") " + URL_1));
    }

    @Test
    public void listMenuOpensPreferences() {
        ActivityController<Podcast35742> list = openList();
        clickMenu(list.get(), R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The episode screen's preferences item opens the settings; the play mode chosen there decides
     * whether Play streams an uncached episode or queues its download.
     */
    @Test
    public void playModeFromPreferencesDecidesWhatPlayDoes() {
        ActivityController<Podcast35742> list = openList();
        ActivityController<Podcast35742_Episode> episode = openEpisode(list, 0);
        choosePlayMode(episode, "STREAM");
        episode.get().findViewById(R.id.play).performClick();
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(AppHost.runUntil(() -> service.isPlaying()
                && URL_0.equals(service.getCurrentItem().getFile()), 10000));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertFalse(cache.isCached(URL_0));

        episode.close();
        list.restart().start().resume();
        episode = openEpisode(list, 1);
        choosePlayMode(episode, "DOWNLOAD_FIRST");
        episode.get().findViewById(R.id.play).performClick();
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(URL_1));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), next.getComponent().getClassName());
        assertEquals(URL_0, service.getCurrentItem().getFile());
    }

    // --- helpers ---

    private static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Launches the list and waits for its rows and bound services. */
    private ActivityController<Podcast35742> openList() {
        ActivityController<Podcast35742> list = Robolectric.buildActivity(Podcast35742.class).setup();
        mScreens.add(list);
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        assertTrue(AppHost.runUntil(() -> recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() > 0, 20000));
        AppHost.run(300);
        return list;
    }

    /** Taps a row and starts the episode screen with the intent the list sent. */
    private ActivityController<Podcast35742_Episode> openEpisode(ActivityController<Podcast35742> list,
                                                                 int position) {
        row(list.get(), position).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        ActivityController<Podcast35742_Episode> episode =
                Robolectric.buildActivity(Podcast35742_Episode.class, intent).setup();
        mScreens.add(episode);
        AppHost.run(300);
        return episode;
    }

    /** Opens the settings from the episode screen, picks the mode, and comes back. */
    @SuppressWarnings("deprecation")
    private void choosePlayMode(ActivityController<Podcast35742_Episode> episode, String mode) {
        clickMenu(episode.get(), R.id.preferences);
        Intent intent = shadowOf(episode.get()).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        episode.pause();
        ActivityController<PodcastPreferences> prefs =
                Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        mScreens.add(prefs);
        // The user taps the setting and then the mode in its dialog.
        prefs.get().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListPreference playMode = (ListPreference) prefs.get().findPreference("default_play_mode");
        ((AlertDialog) playMode.getDialog()).getListView()
                .performItemClick(null, playMode.findIndexOfValue(mode), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mode, playMode.getValue());
        episode.stop();
        prefs.pause().stop().destroy();
        episode.restart().start().resume();
        AppHost.run(300);
    }

    private static void streamFromList(ActivityController<Podcast35742> list, int position) {
        selectContextItem(list.get(), position, GROUP_STREAM);
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(AppHost.runUntil(service::isPlaying, 10000));
    }

    private static void layout(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private static View row(Podcast35742 list, int position) {
        layout(list);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds a row's long-press menu as the adapter does and selects the item of the action. */
    private static void selectContextItem(Podcast35742 list, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(list.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    /** Selects an options item from the toolbar's menu. */
    private static void clickMenu(android.support.v7.app.AppCompatActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        assertTrue(item.isVisible());
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                return child;
            }
        }
        throw new AssertionError("no Up button");
    }

    /** The text of the ACTION_SEND text/plain the screen started. */
    private static String sharedText(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
