package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedhost.FeedHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share. As a rule, it starts each test as a new app process against the feed host
 * stand-in and closes the screens the test opened after it; its static methods are the user's
 * steps on the screens and what the tests read back from the screens and the services.
 */
public final class Screens extends ExternalResource {

    static final String PLAYLIST_FILE = "Podcast35742_playlist.json";
    static final String CACHE_MAP = "audio_cache.dat";

    /** The MediaPlayer created last: the one AudioService's wrapper holds. */
    private static MediaPlayer sPlayer;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        FeedHost.start();
        FeedHost.reset();
        AppHost.install();
        // What an earlier test in this JVM left and a new process would not have.
        AudioCacheService.setCacheMap(CACHE_MAP, null);
        Podcast35742_PlaylistManager.setPlaylist(null);
        sPlayer = null;
        // A call that MediaPlayer does not allow in its state fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            sPlayer = player;
        });
    }

    /**
     * Closes the screens, lets the playlist manager finish (a busy manager takes no next LOAD)
     * and ends the process; a feed host a test stopped is started again.
     */
    @Override
    protected void after() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            mScreens.get(i).close();
        }
        AppHost.runUntil(() -> !Podcast35742_PlaylistManager.isLoadingOrExpanding(context()) &&
                !Podcast35742_PlaylistManager.isSavingOrExpanding(context()), 10000);
        AppHost.shutdown();
        try {
            FeedHost.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the screen to close it after the test. */
    <T extends Activity> ActivityController<T> add(ActivityController<T> screen) {
        mScreens.add(screen);
        return screen;
    }

    /** Launches the list screen and runs it until its rows are there and the manager is done. */
    ActivityController<Podcast35742> launchList(Intent intent) {
        ActivityController<Podcast35742> list = add(Robolectric.buildActivity(Podcast35742.class, intent).setup());
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        assertTrue(AppHost.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                && !Podcast35742_PlaylistManager.isLoadingOrExpanding(context()), 20000));
        AppHost.run(300);
        return list;
    }

    Podcast35742 openList() {
        return launchList(null).get();
    }

    /** Taps the row and opens the episode screen it starts; the list is then covered and stops. */
    Podcast35742_Episode openEpisode(Podcast35742 list, int position) {
        row(list, position).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast35742_Episode.class.getName(), started.getComponent().getClassName());
        controller(list).pause().stop();
        return launchEpisode(started);
    }

    /** The controller of a screen the test opened, to move it through its lifecycle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> screen : mScreens) {
            if (screen.get() == activity) {
                return (ActivityController<T>) screen;
            }
        }
        throw new AssertionError("not opened by the test: " + activity);
    }

    Podcast35742_Episode launchEpisode(Intent intent) {
        Podcast35742_Episode episode = add(Robolectric.buildActivity(Podcast35742_Episode.class, intent).setup()).get();
        AppHost.run(500);
        layout(episode, 800);
        return episode;
    }

    /** Saves the playlist as the list's saved file, through the playlist manager's SAVE request. */
    static void savePlaylist(Playlist playlist) {
        Podcast35742_PlaylistManager.setPlaylist(playlist);
        context().startService(new Intent(Podcast35742_PlaylistManager.getPlaylistManagerPrefix() + "action.SAVE",
                null, context(), Podcast35742_PlaylistManager.class)
                .putExtra("org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        assertTrue(AppHost.runUntil(() -> !Podcast35742_PlaylistManager.isSavingOrExpanding(context())
                && context().getFileStreamPath(PLAYLIST_FILE).exists(), 10000));
        Podcast35742_PlaylistManager.setPlaylist(null);
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static String string(int resId) {
        return context().getString(resId);
    }

    static void layout(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, height);
    }

    static View row(Podcast35742 list, int position) {
        layout(list, 800);
        return ((RecyclerView) list.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    static String rowStatus(Podcast35742 list, int position) {
        TextView status = row(list, position).findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses the view and picks the entry with this title from its context menu. */
    static void choose(View view, int titleResId) {
        AlertDialog menu = contextMenu(view);
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(string(titleResId))) {
                shadowOf(menu).clickOnItem(i);
                AppHost.run(200);
                return;
            }
        }
        throw new AssertionError("No " + string(titleResId) + " in " + offered(view));
    }

    /** The titles of the view's long-press menu. */
    static List<String> offered(View view) {
        AlertDialog menu = contextMenu(view);
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        menu.dismiss();
        return titles;
    }

    private static AlertDialog contextMenu(View view) {
        assertTrue(view.performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static MenuItem menuItem(Activity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** Selects the toolbar's item as the user can: only while it is shown. */
    static void clickMenu(Activity activity, int id) {
        assertTrue(menuItem(activity, id).isVisible());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    static AudioService service() {
        return AppHost.service(AudioService.class);
    }

    static AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    static void playing() {
        assertTrue(AppHost.runUntil(() -> service().getState() == AudioService.State.Playing, 10000));
    }

    static MediaPlayer player() {
        return sPlayer;
    }

    /** What the player plays: an episode's URL or a cache file's path. */
    static DataSource source() {
        return shadowOf(sPlayer).getDataSource();
    }

    /** Lets playback time pass on the main looper's clock. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.run(100);
    }

    /**
     * Robolectric's clock may move on a little while the host waits for background work, so a
     * playback position is checked to be at the expected one or slightly past it.
     */
    static void assertAbout(int expected, int position) {
        assertTrue(position + " is not about " + expected, position >= expected && position < expected + 1000);
    }

    /** Whether another thread stands in methods of all these classes: background work the test holds up. */
    static boolean heldIn(String... classNames) {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(classNames).allMatch(name -> Arrays.stream(e.getValue())
                        .anyMatch(frame -> frame.getClassName().equals(name))));
    }

    /** The text of the playback notification, or null without one. */
    static String notificationText() {
        Notification notification = shadowOf((NotificationManager) context()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
