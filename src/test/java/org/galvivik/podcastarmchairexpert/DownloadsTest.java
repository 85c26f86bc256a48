package org.galvivik.podcastarmchairexpert;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import feedhost.FeedHost;

import static org.galvivik.podcastarmchairexpert.Screens.CACHE_MAP;
import static org.galvivik.podcastarmchairexpert.Screens.cache;
import static org.galvivik.podcastarmchairexpert.Screens.choose;
import static org.galvivik.podcastarmchairexpert.Screens.clickMenu;
import static org.galvivik.podcastarmchairexpert.Screens.context;
import static org.galvivik.podcastarmchairexpert.Screens.heldIn;
import static org.galvivik.podcastarmchairexpert.Screens.menuItem;
import static org.galvivik.podcastarmchairexpert.Screens.offered;
import static org.galvivik.podcastarmchairexpert.Screens.playing;
import static org.galvivik.podcastarmchairexpert.Screens.row;
import static org.galvivik.podcastarmchairexpert.Screens.rowStatus;
import static org.galvivik.podcastarmchairexpert.Screens.savePlaylist;
import static org.galvivik.podcastarmchairexpert.Screens.service;
import static org.galvivik.podcastarmchairexpert.Screens.source;
import static org.galvivik.podcastarmchairexpert.Screens.string;
import static org.galvivik.podcastarmchairexpert.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/**
 * Downloads as the screens offer them, against the feed host stand-in: download, download and
 * play, cancel and delete from the list's long-press menu and from the episode screen's menus,
 * the rows and the episode screen following the cache, and download errors shown to the user.
 *
 * The slow and failing downloads need episodes whose audio lives at other URLs than the feed's.
 * Those runs start from a saved list (the file the list screen saves and loads on its next start
 * without a fetch) whose episodes' URLs point at the slow path, a missing file or an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private static final File FILES = new File("stubs/feedhost/files");
    /** Rows of the stub feed: Episode 3, Episode 2, Episode 1. */
    private static final int EPISODE_3 = 0;
    private static final int EPISODE_2 = 1;
    private static final int EPISODE_1 = 2;

    @Rule
    public final Screens screens = new Screens();

    /** Download on a row writes the served bytes to the episode's cache file; the row says so. */
    @Test
    public void downloadFromTheListWritesTheServedBytesAndTheRowShowsDownloaded() throws Exception {
        Podcast35742 list = screens.openList();
        File map = context().getFileStreamPath(CACHE_MAP);
        assertFalse(map.exists());

        downloadFromList(list, EPISODE_1);

        assertArrayEquals(served("episode1.wav"), Files.readAllBytes(cacheFile(url(EPISODE_1)).toPath()));
        assertEquals(1, FeedHost.hits("/audio/episode1.wav"));
        List<String> offered = offered(row(list, EPISODE_1));
        assertTrue(offered.contains(string(R.string.audio_context_menu_delete)));
        assertFalse(offered.contains(string(R.string.audio_context_menu_download)));
        assertEquals("", rowStatus(list, EPISODE_2));
        // The last download done, the cache service saves its map and leaves the foreground.
        assertTrue(AppHost.runUntil(map::exists, 5000));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Asked again (as an unbound screen asks), it is found in the cache and the service leaves the foreground.
        context().startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context(), AudioCacheService.class)
                .putExtra(AudioCacheService.FROM_URI, url(EPISODE_1)));
        AppHost.run(300);
        assertEquals(1, FeedHost.hits("/audio/episode1.wav"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /** Download and play plays the episode from its cache file; the row shows both. */
    @Test
    public void downloadAndPlayFromTheListPlaysTheLocalFile() throws Exception {
        Podcast35742 list = screens.openList();

        choose(row(list, EPISODE_2), R.string.audio_context_menu_download_and_play);
        playing();

        File file = cacheFile(url(EPISODE_2));
        assertEquals(url(EPISODE_2), service().getCurrentItem().getFile());
        assertEquals(toDataSource(file.getPath()), source());
        assertArrayEquals(served("episode2.wav"), Files.readAllBytes(file.toPath()));
        String status = string(R.string.status_playing) + ", " + string(R.string.status_downloaded);
        assertTrue(AppHost.runUntil(() -> rowStatus(list, EPISODE_2).equals(status), 5000));
    }

    /** Cancel stops a download in progress (shown with progress): no file, the row goes back. */
    @Test
    public void cancelStopsASlowDownloadShownWithProgress() throws Exception {
        saveListWith("/slow/episode1.wav", "/audio/episode2.wav");
        Podcast35742 list = screens.openList();
        String url = url(EPISODE_1);
        NotificationManager notifications =
                (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        int size = served("episode1.wav").length;

        choose(row(list, EPISODE_1), R.string.audio_context_menu_download);
        assertTrue(AppHost.runUntil(() -> progress(notifications) > 0, 5000));
        assertEquals(string(R.string.status_downloading), rowStatus(list, EPISODE_1));
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(size, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress(notifications) < size);

        choose(row(list, EPISODE_1), R.string.audio_context_menu_cancel_download);
        assertTrue(AppHost.runUntil(() -> cache().getStatus(url) == CacheItem.Status.CANCELLED, 5000));
        AppHost.run(1000);

        assertFalse(cache().isCached(url));
        assertFalse(cacheFile(url).exists());
        assertFalse(new File(cacheFile(url).getPath() + ".part").exists());
        assertEquals("", rowStatus(list, EPISODE_1));
        assertTrue(offered(row(list, EPISODE_1)).contains(string(R.string.audio_context_menu_download)));
    }

    /** Delete on a downloaded row removes the file, says so, and the row goes back. */
    @Test
    public void deleteFromTheListRemovesTheFileAndTheRowGoesBack() throws Exception {
        Podcast35742 list = screens.openList();
        downloadFromList(list, EPISODE_1);
        File file = cacheFile(url(EPISODE_1));

        choose(row(list, EPISODE_1), R.string.audio_context_menu_delete);
        assertTrue(AppHost.runUntil(() -> !file.exists() && rowStatus(list, EPISODE_1).isEmpty(), 5000));

        assertEquals(string(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(offered(row(list, EPISODE_1)).contains(string(R.string.audio_context_menu_download)));
    }

    /**
     * When the list comes back, its rows follow the files on disk: a downloaded episode stays
     * downloaded (Podcast35742.cacheFileExists finds the cache file by its name), one whose file
     * is gone goes back, also when the list is left again while it checks that row.
     */
    @Test
    public void rowsFollowTheFilesOnDiskWhenTheListComesBack() throws Exception {
        ActivityController<Podcast35742> controller = screens.launchList(null);
        Podcast35742 list = controller.get();
        downloadFromList(list, EPISODE_1);
        String url = url(EPISODE_1);

        comeBack(controller);
        assertTrue(cache().isCached(url));
        assertEquals(string(R.string.status_downloaded), rowStatus(list, EPISODE_1));

        assertTrue(cacheFile(url).delete());
        comeBack(controller);
        assertFalse(cache().isCached(url));
        assertEquals("", rowStatus(list, EPISODE_1));

        downloadFromList(list, EPISODE_3);   // the first row the check takes
        assertTrue(cacheFile(url(EPISODE_3)).delete());
        synchronized (AudioCacheService.getCacheMap(CACHE_MAP)) {   // the check waits for the map
            comeBack(controller);
            assertTrue(AppHost.runUntil(() -> heldIn(Podcast35742.RefreshAudioCacheTask.class.getName(),
                    AudioCacheMap.class.getName()), 5000));
            controller.pause().stop();
        }
        assertTrue(AppHost.runUntil(() -> !cache().isCached(url(EPISODE_3)), 5000));
    }

    /** A download answered 404, or with an HTML page, ends in ERROR with the reason shown. */
    @Test
    public void downloadErrorsAreShownOnTheList() throws Exception {
        saveListWith("/audio/missing.wav", "/page.html");
        Podcast35742 list = screens.openList();

        choose(row(list, EPISODE_1), R.string.audio_context_menu_download);
        String notFound = context().getString(R.string.download_error_http, 404, "Not Found");
        assertTrue(AppHost.runUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(CacheItem.Status.ERROR, cache().getStatus(url(EPISODE_1)));

        choose(row(list, EPISODE_2), R.string.audio_context_menu_download);
        String html = context().getString(R.string.download_error_mime_type, "text/html");
        assertTrue(AppHost.runUntil(() -> html.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(CacheItem.Status.ERROR, cache().getStatus(url(EPISODE_2)));
        assertFalse(cacheFile(url(EPISODE_2)).exists());
        assertFalse(new File(cacheFile(url(EPISODE_2)).getPath() + ".part").exists());
        assertEquals("", rowStatus(list, EPISODE_2));
    }

    /** Download in the episode screen's menu; its status and menu then follow. */
    @Test
    public void downloadFromTheEpisodeScreen() throws Exception {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), EPISODE_1);
        assertFalse(menuItem(episode, R.id.delete).isVisible());

        downloadFromEpisode(episode);

        assertArrayEquals(served("episode1.wav"), Files.readAllBytes(cacheFile(url(EPISODE_1)).toPath()));
        assertFalse(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.cancel_download).isVisible());
    }

    /** Download and play in the episode screen's long-press menu plays the local file. */
    @Test
    public void downloadAndPlayFromTheEpisodeScreenPlaysTheLocalFile() throws Exception {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), EPISODE_2);

        choose(episode.findViewById(R.id.play), R.string.audio_context_menu_download_and_play);
        playing();

        File file = cacheFile(url(EPISODE_2));
        assertEquals(url(EPISODE_2), service().getCurrentItem().getFile());
        assertEquals(toDataSource(file.getPath()), source());
        assertArrayEquals(served("episode2.wav"), Files.readAllBytes(file.toPath()));
    }

    /** The episode screen shows a slow download's progress, and Cancel stops it. */
    @Test
    public void cancelFromTheEpisodeScreenStopsASlowDownload() throws Exception {
        saveListWith("/slow/episode1.wav", "/audio/episode2.wav");
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), EPISODE_1);
        int size = served("episode1.wav").length;
        String[] downloading = context().getString(R.string.downloading_x_of_y_bytesize, "\n",
                Formatter.formatShortFileSize(context(), size)).split("\n");
        ProgressBar bar = episode.findViewById(R.id.download_progress);

        clickMenu(episode, R.id.download);
        assertTrue(AppHost.runUntil(() -> status(episode).startsWith(downloading[0]), 5000));
        assertTrue(status(episode).endsWith(downloading[1]));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(size, bar.getMax());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < size);
        assertFalse(menuItem(episode, R.id.download).isVisible());

        clickMenu(episode, R.id.cancel_download);
        assertTrue(AppHost.runUntil(() -> status(episode).equals(string(R.string.status_cancelled)), 5000));
        AppHost.run(1000);

        assertEquals(string(R.string.status_cancelled), status(episode));
        assertFalse(cacheFile(url(EPISODE_1)).exists());
        assertTrue(menuItem(episode, R.id.download).isVisible());
        assertFalse(menuItem(episode, R.id.cancel_download).isVisible());
    }

    /**
     * Delete with its error path: Delete in the episode screen's menu reports a cache file that
     * cannot be deleted and keeps offering Delete; once the file can go, Delete removes it and
     * Download is offered again.
     */
    @Test
    public void deleteFromTheEpisodeScreenRemovesTheFile() throws Exception {
        Podcast35742_Episode episode = screens.openEpisode(screens.openList(), EPISODE_1);
        downloadFromEpisode(episode);
        // A directory that is not empty cannot be deleted, whoever runs the test.
        File file = cacheFile(url(EPISODE_1));
        File keep = new File(file, "keep");
        assertTrue(file.delete() && file.mkdir() && keep.createNewFile());

        clickMenu(episode, R.id.delete);
        String error = context().getString(R.string.error_message,
                context().getString(R.string.unable_to_delete_file, file.getPath()));
        assertTrue(AppHost.runUntil(() -> status(episode).equals(error), 5000));
        assertTrue(menuItem(episode, R.id.delete).isVisible());

        assertTrue(keep.delete());
        clickMenu(episode, R.id.delete);
        assertTrue(AppHost.runUntil(() -> !file.exists() && menuItem(episode, R.id.download).isVisible(), 5000));
        assertEquals(string(R.string.status_deleted), status(episode));
        assertEquals(string(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }

    /**
     * After a cold start, the episode screen binds the cache before its saved map is loaded;
     * its menu follows the map once it is (Delete offered for the episode downloaded earlier).
     */
    @Test
    public void theEpisodeMenuFollowsTheMapLoadedAfterAColdStart() throws Exception {
        ActivityController<Podcast35742> controller = screens.launchList(null);
        downloadFromList(controller.get(), EPISODE_1);
        Playlist playlist = Podcast35742_PlaylistManager.getPlaylist();
        controller.pause().stop().destroy();
        File map = context().getFileStreamPath(CACHE_MAP);
        assertTrue(AppHost.runUntil(() -> map.exists()
                && !Podcast35742_PlaylistManager.isSavingOrExpanding(context()), 5000));

        // The app's process ends once the list is saved; the next start has none of its services or maps in memory.
        AppHost.shutdown();
        AudioCacheService.setCacheMap(CACHE_MAP, null);
        AppHost.install();
        Podcast35742_PlaylistManager.setPlaylist(playlist);
        Podcast35742_Episode episode = screens.launchEpisode(
                new Intent(context(), Podcast35742_Episode.class).putExtra("TRACK_INDEX", EPISODE_1));
        assertTrue(AppHost.runUntil(() -> menuItem(episode, R.id.delete).isVisible(), 5000));

        assertTrue(cache().isCached(url(EPISODE_1)));
        assertFalse(menuItem(episode, R.id.download).isVisible());
    }

    /** The feed's three episodes, with episode 1's and episode 2's audio at these paths, saved as the list. */
    private static void saveListWith(String episode1Path, String episode2Path) {
        List<AudioItem> items = new ArrayList<>();
        for (String path : new String[] {"/audio/episode3.wav", episode2Path, episode1Path}) {
            items.add(new AudioItem.Builder().setFile(FeedHost.BASE + path).setTitle(path)
                    .setTrackType(AudioItem.TrackType.URI).build());
        }
        savePlaylist(new Playlist.Builder(context()).setFolder("Podcast35742/podcast_playlist_915670_713938_35742")
                .setActivityClassName(Podcast35742_Episode.class.getName()).setItems(items).build());
    }

    /** Stops the list and brings it back, as when the user returns to it; its rows are refreshed. */
    private static void comeBack(ActivityController<Podcast35742> controller) {
        controller.pause().stop();
        AppHost.run(200);
        controller.restart().resume();
        AppHost.run(1000);
    }

    private static void downloadFromList(Podcast35742 list, int position) {
        choose(row(list, position), R.string.audio_context_menu_download);
        assertTrue(AppHost.runUntil(() -> cache().isCached(url(position))
                && rowStatus(list, position).equals(string(R.string.status_downloaded)), 10000));
    }

    private static void downloadFromEpisode(Podcast35742_Episode episode) {
        clickMenu(episode, R.id.download);
        assertTrue(AppHost.runUntil(() -> status(episode).equals(string(R.string.status_downloaded))
                && menuItem(episode, R.id.delete).isVisible(), 10000));
    }

    /** The episode at the position of the list the screens show. */
    private static String url(int position) {
        return Podcast35742_PlaylistManager.getPlaylist().getFile(position);
    }

    private static File cacheFile(String url) {
        String path = cache().getCacheFilePath(url);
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

    private static String status(Podcast35742_Episode episode) {
        return text(episode, R.id.status_text);
    }
}
