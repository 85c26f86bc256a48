package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import feedhost.FeedHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads as the screens offer them, against the feed host stand-in: download, download and
 * play, cancel and delete from the list's long-press menu and from the episode screen's menus,
 * the rows and the episode screen following the cache, and download errors shown to the user.
 *
 * The slow and failing downloads need episodes whose audio lives at other URLs than the stub
 * feed's. Those runs start from a saved list (the file the list screen itself saves after
 * reading the feed and loads on its next start), written from the stub feed by the app's own
 * feed parser and saver, with the episodes' enclosure URLs pointing at the slow path, a missing
 * file or an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private static final String CACHE_MAP = "audio_cache.dat";
    private static final String PLAYLIST_FILE = "Podcast35742_playlist.json";
    private static final File FILES = new File("stubs/feedhost/files");
    /** Rows of the stub feed: Episode 3, Episode 2, Episode 1. */
    private static final int EPISODE_2 = 1;
    private static final int EPISODE_1 = 2;

    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FeedHost.start();
        FeedHost.reset();
        AppHost.install();
        Podcast35742_PlaylistManager.setPlaylist(null);
        AudioCacheService.setCacheMap(CACHE_MAP, null);
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        AppHost.runUntil(() -> !Podcast35742_PlaylistManager.isLoadingOrExpanding(context()) &&
                !Podcast35742_PlaylistManager.isSavingOrExpanding(context()), 10000);
        AppHost.shutdown();
    }

    /** L12: Download on a row writes the served bytes to the episode's cache file; the row says so. */
    @Test
    public void downloadFromTheListWritesTheServedBytesAndTheRowShowsDownloaded() throws Exception {
        Podcast35742 list = openList();

        choose(row(list, EPISODE_1), R.string.audio_context_menu_download);
        AppHost.runUntil(() -> status(list, EPISODE_1).equals(text(R.string.status_downloaded)), 10000);

        assertEquals(text(R.string.status_downloaded), status(list, EPISODE_1));
        assertArrayEquals(served("episode1.wav"), Files.readAllBytes(cacheFile(url(list, EPISODE_1)).toPath()));
        assertEquals(1, FeedHost.hits("/audio/episode1.wav"));
        List<String> offered = offered(row(list, EPISODE_1));
        assertTrue(offered.contains(text(R.string.audio_context_menu_delete)));
        assertFalse(offered.contains(text(R.string.audio_context_menu_download)));
        assertEquals("", status(list, EPISODE_2));
    }

    /** L13: Download and play plays the episode from its cache file once it is there. */
    @Test
    public void downloadAndPlayFromTheListPlaysTheLocalFile() throws Exception {
        Podcast35742 list = openList();
        AudioService player = AppHost.service(AudioService.class);

        choose(row(list, EPISODE_2), R.string.audio_context_menu_download_and_play);
        AppHost.runUntil(player::isPlaying, 10000);

        File file = cacheFile(url(list, EPISODE_2));
        assertTrue(player.isPlaying());
        assertEquals(url(list, EPISODE_2), player.getCurrentItem().getFile());
        assertTrue(player.mPlayer.isDataSourceFromPath(file.getPath()));
        assertArrayEquals(served("episode2.wav"), Files.readAllBytes(file.toPath()));
        AppHost.runUntil(() -> status(list, EPISODE_2).startsWith(text(R.string.status_playing)), 5000);
        assertEquals(text(R.string.status_playing) + ", " + text(R.string.status_downloaded),
                status(list, EPISODE_2));
    }

    /** L14: Cancel stops a download in progress (shown with progress): no file, the row goes back. */
    @Test
    public void cancelStopsASlowDownloadShownWithProgress() throws Exception {
        saveListWith("/slow/episode1.wav", null);
        Podcast35742 list = openList();
        String url = url(list, EPISODE_1);
        NotificationManager notifications =
                (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

        choose(row(list, EPISODE_1), R.string.audio_context_menu_download);
        AppHost.runUntil(() -> progress(notifications) > 0, 5000);
        assertEquals(text(R.string.status_downloading), status(list, EPISODE_1));
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(served("episode1.wav").length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress(notifications) < served("episode1.wav").length);

        choose(row(list, EPISODE_1), R.string.audio_context_menu_cancel_download);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        AppHost.runUntil(() -> cache.getStatus(url) == CacheItem.Status.CANCELLED, 5000);
        AppHost.run(1000);

        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(cacheFile(url).exists());
        assertFalse(new File(cacheFile(url).getPath() + ".part").exists());
        assertEquals("", status(list, EPISODE_1));
        assertTrue(offered(row(list, EPISODE_1)).contains(text(R.string.audio_context_menu_download)));
    }

    /** L15: Delete on a downloaded row removes the file, says so, and the row goes back. */
    @Test
    public void deleteFromTheListRemovesTheFileAndTheRowGoesBack() throws Exception {
        Podcast35742 list = openList();
        downloadFromList(list, EPISODE_1);
        File file = cacheFile(url(list, EPISODE_1));
        assertTrue(file.exists());

        choose(row(list, EPISODE_1), R.string.audio_context_menu_delete);
        AppHost.runUntil(() -> !file.exists() && status(list, EPISODE_1).isEmpty(), 5000);

        assertFalse(file.exists());
        assertEquals("", status(list, EPISODE_1));
        assertEquals(text(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(offered(row(list, EPISODE_1)).contains(text(R.string.audio_context_menu_download)));
    }

    /**
     * L22: when the list comes back, its rows follow the files on disk: a downloaded episode stays
     * downloaded (Podcast35742.cacheFileExists finds the cache file by its name), one whose file
     * is gone goes back.
     */
    @Test
    public void rowsFollowTheFilesOnDiskWhenTheListComesBack() throws Exception {
        ActivityController<Podcast35742> controller = launchList();
        Podcast35742 list = controller.get();
        downloadFromList(list, EPISODE_1);
        String url = url(list, EPISODE_1);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);

        comeBack(controller);
        assertTrue(cache.isCached(url));
        assertEquals(text(R.string.status_downloaded), status(list, EPISODE_1));

        assertTrue(cacheFile(url).delete());
        comeBack(controller);
        assertFalse(cache.isCached(url));
        assertEquals("", status(list, EPISODE_1));
    }

    /** L23: a download answered 404, or with an HTML page, ends in ERROR with the reason shown. */
    @Test
    public void downloadErrorsAreShownOnTheList() throws Exception {
        saveListWith("/audio/missing.wav", "/page.html");
        Podcast35742 list = openList();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);

        choose(row(list, EPISODE_1), R.string.audio_context_menu_download);
        String notFound = context().getString(R.string.download_error_http, 404, "Not Found");
        AppHost.runUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(url(list, EPISODE_1)));

        choose(row(list, EPISODE_2), R.string.audio_context_menu_download);
        String html = context().getString(R.string.download_error_mime_type, "text/html");
        AppHost.runUntil(() -> html.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(html, ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(url(list, EPISODE_2)));
        assertFalse(cacheFile(url(list, EPISODE_2)).exists());
        assertEquals("", status(list, EPISODE_2));
    }

    /** E8 and E16: Download in the episode screen's menu; its status and menu then follow. */
    @Test
    public void downloadFromTheEpisodeScreen() throws Exception {
        Podcast35742_Episode episode = openEpisode(openList(), EPISODE_1);
        assertFalse(menuItem(episode, R.id.delete).isVisible());

        downloadFromEpisode(episode);

        assertEquals(text(R.string.status_downloaded), statusText(episode));
        assertArrayEquals(served("episode1.wav"), Files.readAllBytes(cacheFile(fileOf(EPISODE_1)).toPath()));
        assertFalse(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.cancel_download).isVisible());
        assertTrue(menuItem(episode, R.id.delete).isVisible());
    }

    /** E9: Download and play in the episode screen's long-press menu plays the local file. */
    @Test
    public void downloadAndPlayFromTheEpisodeScreenPlaysTheLocalFile() throws Exception {
        Podcast35742_Episode episode = openEpisode(openList(), EPISODE_2);
        AudioService player = AppHost.service(AudioService.class);

        choose(episode.findViewById(R.id.play), R.string.audio_context_menu_download_and_play);
        AppHost.runUntil(player::isPlaying, 10000);

        File file = cacheFile(fileOf(EPISODE_2));
        assertEquals(fileOf(EPISODE_2), player.getCurrentItem().getFile());
        assertTrue(player.mPlayer.isDataSourceFromPath(file.getPath()));
        assertArrayEquals(served("episode2.wav"), Files.readAllBytes(file.toPath()));
    }

    /** E10 and E16: the episode screen shows a slow download's progress, and Cancel stops it. */
    @Test
    public void cancelFromTheEpisodeScreenStopsASlowDownload() throws Exception {
        saveListWith("/slow/episode1.wav", null);
        Podcast35742_Episode episode = openEpisode(openList(), EPISODE_1);
        int size = served("episode1.wav").length;
        String[] downloading = context().getString(R.string.downloading_x_of_y_bytesize, "\n",
                Formatter.formatShortFileSize(context(), size)).split("\n");
        ProgressBar bar = episode.findViewById(R.id.download_progress);

        click(episode, R.id.download);
        AppHost.runUntil(() -> statusText(episode).startsWith(downloading[0]), 5000);
        assertTrue(statusText(episode).startsWith(downloading[0]));
        assertTrue(statusText(episode).endsWith(downloading[1]));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(size, bar.getMax());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < size);
        assertFalse(menuItem(episode, R.id.download).isVisible());

        click(episode, R.id.cancel_download);
        AppHost.runUntil(() -> statusText(episode).equals(text(R.string.status_cancelled)), 5000);
        AppHost.run(1000);

        assertEquals(text(R.string.status_cancelled), statusText(episode));
        assertFalse(cacheFile(fileOf(EPISODE_1)).exists());
        assertTrue(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.cancel_download).isVisible());
    }

    /** E11: Delete in the episode screen's menu removes the file; Download is offered again. */
    @Test
    public void deleteFromTheEpisodeScreenRemovesTheFile() throws Exception {
        Podcast35742_Episode episode = openEpisode(openList(), EPISODE_1);
        downloadFromEpisode(episode);
        File file = cacheFile(fileOf(EPISODE_1));

        click(episode, R.id.delete);
        AppHost.runUntil(() -> !file.exists() && menuItem(episode, R.id.download).isVisible(), 5000);

        assertFalse(file.exists());
        assertEquals(text(R.string.status_deleted), statusText(episode));
        assertEquals(text(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }

    /** E11 error path: a cache file that cannot be deleted is reported on the episode screen. */
    @Test
    public void aFailedDeleteIsShownOnTheEpisodeScreen() throws Exception {
        Podcast35742_Episode episode = openEpisode(openList(), EPISODE_1);
        downloadFromEpisode(episode);
        // A directory that is not empty cannot be deleted, whoever runs the test.
        File file = cacheFile(fileOf(EPISODE_1));
        assertTrue(file.delete() && file.mkdir() && new File(file, "keep").createNewFile());

        click(episode, R.id.delete);
        String error = context().getString(R.string.error_message,
                context().getString(R.string.unable_to_delete_file, file.getPath()));
        AppHost.runUntil(() -> statusText(episode).equals(error), 5000);

        assertEquals(error, statusText(episode));
        assertTrue(menuItem(episode, R.id.delete).isVisible());
    }

    /**
     * E16: after a cold start, the episode screen binds the cache before its saved map is loaded;
     * its menu follows the map once it is (Delete offered for the episode downloaded earlier).
     */
    @Test
    public void theEpisodeMenuFollowsTheMapLoadedAfterAColdStart() throws Exception {
        ActivityController<Podcast35742> controller = launchList();
        downloadFromList(controller.get(), EPISODE_1);
        controller.pause().stop().destroy();
        File map = context().getFileStreamPath(CACHE_MAP);
        AppHost.runUntil(map::exists, 5000);
        assertTrue(map.exists());

        // The app's process ends; the next start has none of its services or maps in memory.
        AppHost.shutdown();
        AudioCacheService.setCacheMap(CACHE_MAP, null);
        AppHost.install();
        Podcast35742_PlaylistManager.setPlaylist(Podcast35742_PlaylistManager.readPlaylist(context(), PLAYLIST_FILE));
        Podcast35742_Episode episode = launchEpisode(
                new Intent(context(), Podcast35742_Episode.class).putExtra("TRACK_INDEX", EPISODE_1));
        AppHost.runUntil(() -> menuItem(episode, R.id.delete).isVisible(), 5000);

        assertTrue(AppHost.service(AudioCacheService.class).isCached(fileOf(EPISODE_1)));
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        assertFalse(menuItem(episode, R.id.download).isVisible());
    }

    // ---------------------------------------------------------------------------------------

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int resId) {
        return context().getString(resId);
    }

    /** The stub feed with episode 1's and episode 2's audio at other paths, saved as the list. */
    private static void saveListWith(String episode1Path, String episode2Path) throws Exception {
        String feed = new String(Files.readAllBytes(new File(FILES, "feed.xml").toPath()), StandardCharsets.UTF_8);
        feed = feed.replace("/audio/episode1.wav", episode1Path);
        if (episode2Path != null) {
            feed = feed.replace("/audio/episode2.wav", episode2Path);
        }
        List<AudioItem> items = Podcast35742_PlaylistManager.parseFeed(
                new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        Playlist playlist = new Playlist.Builder(context())
                .setFolder("Podcast35742/podcast_playlist_915670_713938_35742")
                .setActivityClassName(Podcast35742_Episode.class.getName())
                .setItems(items)
                .build();
        Podcast35742_PlaylistManager.writePlaylist(context(), PLAYLIST_FILE, playlist);
    }

    /** Launches the list screen and runs it until its rows are there. */
    private ActivityController<Podcast35742> launchList() {
        ActivityController<Podcast35742> controller = Robolectric.buildActivity(Podcast35742.class).setup();
        mControllers.add(controller);
        Podcast35742 list = controller.get();
        AppHost.runUntil(() -> rowCount(list) > 0 &&
                !Podcast35742_PlaylistManager.isLoadingOrExpanding(list), 20000);
        AppHost.run(300);
        return controller;
    }

    private Podcast35742 openList() {
        return launchList().get();
    }

    /** Stops the list and brings it back, as when the user returns to it; its rows are refreshed. */
    private static void comeBack(ActivityController<Podcast35742> controller) {
        controller.pause().stop();
        AppHost.run(200);
        controller.restart().resume();
        AppHost.run(1000);
    }

    /** Taps the row and opens the episode screen it starts; the list is then covered and stops. */
    private Podcast35742_Episode openEpisode(Podcast35742 list, int position) {
        row(list, position).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (controller.get() == list) {
                controller.pause().stop();
            }
        }
        return launchEpisode(started);
    }

    private Podcast35742_Episode launchEpisode(Intent intent) {
        ActivityController<Podcast35742_Episode> controller =
                Robolectric.buildActivity(Podcast35742_Episode.class, intent).setup();
        mControllers.add(controller);
        AppHost.run(500);
        return controller.get();
    }

    private static void downloadFromList(Podcast35742 list, int position) {
        choose(row(list, position), R.string.audio_context_menu_download);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String url = url(list, position);
        AppHost.runUntil(() -> cache.isCached(url) &&
                status(list, position).equals(text(R.string.status_downloaded)), 10000);
        assertTrue(cache.isCached(url));
    }

    private static void downloadFromEpisode(Podcast35742_Episode episode) {
        click(episode, R.id.download);
        AppHost.runUntil(() -> statusText(episode).equals(text(R.string.status_downloaded)) &&
                menuItem(episode, R.id.delete).isVisible(), 10000);
        assertEquals(text(R.string.status_downloaded), statusText(episode));
    }

    /** Long-presses the view and picks the entry with the given title from its context menu. */
    private static void choose(View view, int titleResId) {
        AlertDialog menu = contextMenu(view);
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(text(titleResId))) {
                shadowOf(menu).clickOnItem(i);
                AppHost.run(100);
                return;
            }
        }
        throw new AssertionError("No " + text(titleResId) + " in " + offered(view));
    }

    /** The titles of the view's long-press menu. */
    private static List<String> offered(View view) {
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

    private static int rowCount(Podcast35742 list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static View row(Podcast35742 list, int position) {
        View decor = list.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String status(Podcast35742 list, int position) {
        TextView status = row(list, position).findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private static String url(Podcast35742 list, int position) {
        return ((PodcastAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter())
                .getItem(position).getFile();
    }

    /** The episode at the position of the list handed to the episode screen. */
    private static String fileOf(int position) {
        return Podcast35742_PlaylistManager.getPlaylist().getFile(position);
    }

    private static File cacheFile(String url) {
        String path = AppHost.service(AudioCacheService.class).getCacheFilePath(url);
        assertTrue(path.length() > 0);
        return new File(path);
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(new File(FILES, "audio"), name).toPath());
    }

    private static int progress(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        return notification == null ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** Selects the menu item as the user can: only while it is shown. */
    private static void click(Activity activity, int id) {
        MenuItem item = menuItem(activity, id);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
    }

    private static String statusText(Podcast35742_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }
}
