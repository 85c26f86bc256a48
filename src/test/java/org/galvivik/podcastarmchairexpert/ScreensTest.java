package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import feedhost.FeedHost;

import static org.galvivik.podcastarmchairexpert.Screens.cache;
import static org.galvivik.podcastarmchairexpert.Screens.choose;
import static org.galvivik.podcastarmchairexpert.Screens.clickMenu;
import static org.galvivik.podcastarmchairexpert.Screens.menuItem;
import static org.galvivik.podcastarmchairexpert.Screens.playing;
import static org.galvivik.podcastarmchairexpert.Screens.row;
import static org.galvivik.podcastarmchairexpert.Screens.source;
import static org.galvivik.podcastarmchairexpert.Screens.string;
import static org.galvivik.podcastarmchairexpert.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/** The screens' menus as a user meets them: Up, share, and the preferences with the play mode they set. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The feed's first two rows, and the author and feed title every episode has. */
    private static final String TITLE_0 = "Episode 3: On Listening";
    private static final String URL_0 = FeedHost.BASE + "/audio/episode3.wav";
    private static final String TITLE_1 = "Episode 2: Second Thoughts";
    private static final String URL_1 = FeedHost.BASE + "/audio/episode2.wav";
    private static final String ARTIST_ALBUM = "The Sample Hosts, Sample Talks";

    @Rule
    public final Screens screens = new Screens();

    /** Up: the episode screen shows the title with Up, share and preferences; Up returns to the list. */
    @Test
    public void episodeScreenShowsTitleWithUpAndUpReturnsToList() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 0);
        Toolbar toolbar = episode.findViewById(R.id.toolbar);
        assertEquals(string(R.string.Podcast35742_activity_title), toolbar.getTitle().toString());
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(menuItem(episode, R.id.share).isVisible());
        assertTrue(menuItem(episode, R.id.preferences).isVisible());

        navigationButton(toolbar).performClick();
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast35742.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    /** A row's long-press menu shares that episode; the toolbar's share shares what is playing. */
    @Test
    public void listSharesAnEpisodeAndWhatIsPlaying() {
        Podcast35742 list = screens.openList();
        choose(row(list, 0), R.string.audio_context_menu_share);
        String text = sharedText(list);
        // The date's wording depends on the time zone, so only its place is checked.
        assertTrue(text, text.startsWith("Listening to " + TITLE_0 + " (" + ARTIST_ALBUM + ", "));
        assertTrue(text, text.endsWith(") " + URL_0));

        choose(row(list, 1), R.string.audio_context_menu_stream);
        playing();
        clickMenu(list, R.id.share);
        assertEquals("Listening to " + TITLE_1 + " " + URL_1, sharedText(list));
    }

    /** The episode screen's share item shares the shown episode. */
    @Test
    public void episodeMenuSharesTheEpisode() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 1);
        clickMenu(episode, R.id.share);
        String text = sharedText(episode);
        assertTrue(text, text.startsWith("Listening to " + TITLE_1 + " (" + ARTIST_ALBUM + ", "));
        assertTrue(text, text.endsWith(") " + URL_1));
    }

    /** The list's preferences item opens the settings. */
    @Test
    public void listMenuOpensPreferences() {
        Podcast35742 list = screens.openList();
        clickMenu(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * In download-first mode: the episode screen's preferences item opens the
     * settings; with "download first" chosen there, Play downloads the episode, and AudioService
     * plays the downloaded file once it is there.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void playModeFromPreferencesDecidesWhatPlayDoes() {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), 0);
        clickMenu(episode, R.id.preferences);
        Intent intent = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        screens.controller(episode).pause().stop();
        PodcastPreferences prefs = screens.add(Robolectric.buildActivity(PodcastPreferences.class, intent)).setup().get();
        // The user taps the setting and then the mode in its dialog, and comes back.
        prefs.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListPreference playMode = (ListPreference) prefs.findPreference("default_play_mode");
        ((AlertDialog) playMode.getDialog()).getListView()
                .performItemClick(null, playMode.findIndexOfValue("DOWNLOAD_FIRST"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOAD_FIRST", playMode.getValue());
        screens.controller(prefs).pause().stop().destroy();
        screens.controller(episode).restart().start().resume();
        AppHost.run(300);

        episode.findViewById(R.id.play).performClick();

        assertTrue(AppHost.runUntil(() -> cache().isCached(URL_0), 10000));
        playing();
        String path = cache().getCacheFilePath(URL_0);
        assertTrue(new File(path).isFile());
        assertEquals(toDataSource(path), source());
        assertEquals(1, FeedHost.hits("/audio/episode3.wav"));
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no Up button");
    }

    /** The text of the ACTION_SEND text/plain the screen started. */
    private static String sharedText(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
