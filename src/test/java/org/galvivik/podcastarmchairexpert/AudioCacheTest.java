/*
 * Drives the audio cache service, its loader, saver, updater and downloader under Robolectric,
 * with AppHost standing in for the Android host, and checks their results through the maps, the
 * files and the local broadcasts they send. setUp registers mRecorder for a fixed list of actions,
 * and the helpers count and pick from the recorded intents by action and extra. Each test begins
 * with newProcess, which resets AppHost, drops the maps registered for the test's file names and
 * clears the record. A test then calls bindCache, and usually openMap, before using the service,
 * because openMap waits for both map files to be reported absent.
 */
package org.galvivik.podcastarmchairexpert;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import feedhost.FeedHost;

import static org.galvivik.podcastarmchairexpert.Screens.heldIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache service's jobs (with the updater's, and the screens' bind and migrate) through
 * the services as the app joins them, and the rules of the cache map and the downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * CACHE is the name the service saves under, as the FILENAME of its SAVED broadcast shows;
     * OLD_CACHE is the file that is merged and then deleted.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Podcast35742_cache.dat";
    private static final String OTHER = "other.dat";
    private static final String EP1 = FeedHost.BASE + "/audio/episode1.wav";
    private static final String EP2 = FeedHost.BASE + "/audio/episode2.wav";
    private static final String EP3 = FeedHost.BASE + "/audio/episode3.wav";
    private static final String SLOW1 = FeedHost.BASE + "/slow/episode1.wav";
    private static final String SLOW2 = FeedHost.BASE + "/slow/episode2.wav";
    /**
     * Prefixes the action names that have no constant here, so that PFX +
     * "AudioCacheLoader.broadcast.LOADED" is the full action.
     */
    private static final String PFX = "org.galvivik.podcastarmchairexpert.";

    private Application mApp;
    /**
     * Intents are kept in arrival order, which last() relies on; newProcess empties the list.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private final BroadcastReceiver mRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent);
        }
    };

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        // Must run first, since it sets mApp, which is used below.
        newProcess();
        IntentFilter filter = new IntentFilter();
        // A broadcast whose action is not listed here is never recorded, so count() gives 0 for
        // it.
        for (String action : new String[] {"AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheUpdater.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(PFX + action);
        }
        // A filter matches an intent only if it has every category the intent carries, so
        // broadcasts sent with the default category are still recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mRecorder, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager outlives a test, so a receiver left registered would also
        // record the next test's broadcasts.
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mRecorder);
    }

    /** The screens start the service before binding, so it outlives their unbind. */
    @Test
    public void startKeepsTheServiceForLaterClients() {
        AudioCacheService service = bindCache();
        service.setSeek(EP1, 700);
        mApp.unbindService(mConnection);
        // Gives the service time to stop itself if the unbind were going to end it.
        AppHost.run(100);

        assertFalse(shadowOf(service).isStoppedBySelf());
        assertSame(service, bindCache());
        // The same instance, still holding the seek set before the unbind, shows the service was
        // not recreated.
        assertEquals(700, service.getSeek(EP1));
    }

    /** Delete's branches: a DELETE leaves an entry that is not cached alone; one whose file is gone goes back to READY. */
    @Test
    public void deleteLeavesUncachedEntriesAlone() {
        AudioCacheService service = openMap(bindCache());
        service.setStatus(EP1, CacheItem.Status.STOPPED);
        // No file named "gone.wav" is created, so EP2 is marked cached with a file that does not
        // exist.
        markCached(service, EP2, "gone.wav");

        mApp.startService(request(AudioCacheService.ACTION_DELETE, EP1));
        mApp.startService(request(AudioCacheService.ACTION_DELETE, EP2));
        // Waiting on EP2 also gives the DELETE for EP1, which was started first, time to be
        // handled.
        assertTrue(AppHost.runUntil(() -> service.getStatus(EP2) == CacheItem.Status.READY, 5000));

        assertEquals(CacheItem.Status.STOPPED, service.getStatus(EP1));
        assertFalse(service.isCached(EP2));
        // No file was actually removed, so no DELETED broadcast is expected.
        assertEquals(0, count(AudioCacheService.BROADCAST_DELETED));
    }

    /** A cancel stops the queued or running download of that URI only. */
    @Test
    public void cancelStopsOnlyThatDownload() {
        AudioCacheService service = openMap(bindCache());
        // The three downloads queue in this order, and only SLOW1 is running when the waits below
        // finish.
        service.downloadAndAddToCache(SLOW1, false, false);
        service.downloadAndAddToCache(SLOW2, false, false);
        service.downloadAndAddToCache(EP3, false, false);
        AppHost.runUntil(() -> service.getStatus(SLOW1) == CacheItem.Status.DOWNLOADING, 5000);

        // SLOW2 is still queued, so this cancels a download that has not started.
        service.cancelDownload(SLOW2);
        AppHost.runUntil(() -> service.getStatus(SLOW2) == CacheItem.Status.CANCELLED, 5000);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(SLOW1));
        service.cancelDownload(SLOW1);
        // Once SLOW1 is cancelled, the queue moves on to EP3.
        AppHost.runUntil(() -> service.getStatus(EP3) == CacheItem.Status.DOWNLOADED, 10000);
        // EP3 has already finished, so this cancel must change nothing, and the check below
        // expects no extra reply.
        service.cancelDownload(EP3);
        // Leaves time for any late reply to reach the recorder.
        AppHost.run(300);

        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(SLOW1));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(EP3));
        assertFalse(new File(service.getCacheFilePath(SLOW1)).exists());
        // Neither the finished file nor its ".part" file may be left behind.
        assertFalse(new File(service.getCacheFilePath(SLOW1) + ".part").exists());
        assertTrue(new File(service.getCacheFilePath(EP3)).exists());
        // Exactly one final reply per URL, whether DOWNLOADED, CANCELLED or ERROR.
        for (String url : new String[] {SLOW1, SLOW2, EP3}) {
            assertEquals(url, 1, finalReplies(url));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A screen stopping unbound sends SAVE_CACHE with ONLY_IF_CHANGED; the saver writes the map. */
    @Test
    public void saveWritesTheMapOnlyWhenChanged() throws IOException {
        AudioCacheService service = openMap(bindCache());
        // The change is what marks the map as changed, so the first save writes it.
        service.setSeekAndStatus(EP1, 1234, CacheItem.Status.PAUSED);

        AudioCacheService.saveAudioCacheIfChanged(mApp, null);
        AppHost.runUntil(() -> count(AudioCacheService.BROADCAST_SAVED) == 1, 5000);

        assertEquals(CACHE, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.FILENAME));
        assertEquals(R.id.audio_cache_save_notification,
                shadowOf(AppHost.service(AudioCacheSaver.class)).getLastForegroundNotificationId());
        AudioCacheMap saved = readMap(CACHE);
        assertEquals(1234, saved.getSeek(EP1));
        assertEquals(CacheItem.Status.PAUSED, saved.getStatus(EP1));

        // Nothing has changed since the last save, so no second SAVED may arrive within the 500
        // ms.
        AudioCacheService.saveAudioCacheIfChanged(mApp, null);
        AppHost.run(500);
        assertEquals(1, count(AudioCacheService.BROADCAST_SAVED));
    }

    /** Merging the old map file keeps what was set meanwhile, and the file, once gone, is not asked for again. */
    @Test
    public void oldMapIsMergedOnceUnderWhatWasSetMeanwhile() throws IOException {
        // The old file gives EP2 seek 5000 with STOPPED and gives EP1 seek 10.
        AudioCacheMap old = new AudioCacheMap();
        old.setSeekAndStatus(EP2, 5000, CacheItem.Status.STOPPED);
        old.setSeek(EP1, 10);
        writeMap(OLD_CACHE, old);
        AudioCacheService service = bindCache();

        service.setCurrentMapFile(CACHE);
        service.mergeAndDeleteAudioCacheMapFile(OLD_CACHE);
        // Runs before the looper is pumped, so this value is set before the merge result is
        // applied; the check below expects 20, not 10, so the merge does not overwrite it.
        service.setSeek(EP1, 20);
        assertTrue(AppHost.runUntil(() -> loaded(OLD_CACHE) == 1 && !mApp.getFileStreamPath(OLD_CACHE).exists(), 5000));

        assertEquals(5000, service.getSeek(EP2));
        assertEquals(CacheItem.Status.STOPPED, service.getStatus(EP2));
        assertEquals(20, service.getSeek(EP1));
        // The old file is gone, so a second merge request should reach the loader no more.
        service.mergeAndDeleteAudioCacheMapFile(OLD_CACHE);
        AppHost.run(300);
        // Only one loader reply in total, LOADED or FILE_NOT_FOUND, shows the second request was
        // not sent.
        assertEquals(1, loaderReplies("LOADED", OLD_CACHE) + loaderReplies("FILE_NOT_FOUND", OLD_CACHE));
    }

    /** Map rules of the service: a load merges with what was set meanwhile; a switch saves and swaps. */
    @Test
    public void switchingMapsSavesTheOldOneAndMergesOnLoad() throws IOException {
        // On disk EP1 has seek 100 and EP2 has seek 200.
        AudioCacheMap disk = new AudioCacheMap();
        disk.setSeek(EP1, 100);
        disk.setSeek(EP2, 200);
        writeMap(CACHE, disk);
        AudioCacheService service = bindCache();

        service.setCurrentMapFile(CACHE);
        // Set before the load is applied; the load then fills in EP1 from disk but leaves EP2 at
        // 250.
        service.setSeekAndStatus(EP2, 250, CacheItem.Status.PAUSED);
        AppHost.runUntil(() -> loaded(CACHE) == 1, 5000);
        assertEquals(100, service.getSeek(EP1));
        assertEquals(250, service.getSeek(EP2));

        // The switch saves CACHE, which is why SAVED is awaited, and swaps in a map without EP1.
        service.setCurrentMapFile(OTHER);
        AppHost.runUntil(() -> count(AudioCacheService.BROADCAST_SAVED) == 1, 5000);
        assertFalse(service.containsKey(EP1));
        assertEquals(250, readMap(CACHE).getSeek(EP2));
        service.setSeek(EP3, 300);

        // Checked with no pumping: the CACHE map comes back at once, and EP3, set in OTHER's map,
        // is not in it.
        service.setCurrentMapFile(CACHE);
        assertEquals(250, service.getSeek(EP2));
        assertFalse(service.containsKey(EP3));
    }

    /**
     * Past getMaxSize entries the least recently used one (a read counts as use) is evicted
     * and its file deleted; a file that cannot be deleted is reported.
     */
    @Test
    public void evictedEntriesLoseTheirFiles() {
        AudioCacheService service = openMap(bindCache());
        // Gives EP1 a real cache file, so that its eviction can be seen on disk.
        download(EP1);
        String path = service.getCacheFilePath(EP1);
        String stuckUrl = FeedHost.BASE + "/audio/stuck.wav";
        // The cache file "stuck" is made a directory with a child, so deleting it fails.
        markCached(service, stuckUrl, "stuck");
        File stuck = new File(FileUtils.getCacheFolder(), "stuck");
        assertTrue(new File(stuck, "child").mkdirs());
        // Reading EP1 makes it more recent than stuckUrl, so stuckUrl becomes the least recently
        // used entry.
        service.getSeek(EP1);

        // The map was empty after openMap, so EP1, stuckUrl and these getMaxSize()-1 keys make
        // getMaxSize()+1 entries and cause one eviction. With a maximum of 10, x1..x9 give 11
        // entries, and stuckUrl goes.
        for (int i = 1; i < AudioCacheService.getMaxSize(); i++) {
            service.setSeek(FeedHost.BASE + "/audio/x" + i + ".wav", i);
        }
        AppHost.run(200);
        assertFalse(service.containsKey(stuckUrl));
        assertEquals("Unable to delete the file " + stuck.getPath(),
                errorFor(stuckUrl).getStringExtra(AudioCacheService.ERROR_MESSAGE));
        assertTrue(new File(path).exists());

        // One key more evicts EP1, now the least recently used, and deletes its file.
        service.setSeek(FeedHost.BASE + "/audio/x0.wav", 0);
        AppHost.run(200);
        assertFalse(service.containsKey(EP1));
        assertFalse(new File(path).exists());
        Intent deleted = last(AudioCacheService.BROADCAST_DELETED);
        assertEquals(EP1, deleted.getStringExtra(AudioCacheService.FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.TO_PATH));
    }

    /** The map file keeps key, seek, status, cached flag, cache file and order; its failures differ. */
    @Test
    public void mapFileRoundTripsEveryField() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // One key per status, so every Status value is written and read back.
        CacheItem.Status[] all = CacheItem.Status.values();
        for (int i = 0; i < all.length; i++) {
            String key = key(i);
            // For i = 0 the seek is -1, so a negative seek must survive the file too.
            map.setSeekAndStatus(key, i * 1000 - 1, all[i]);
            map.setIsCached(key, i % 2 == 0);
            // Every third key has no cache file, so an absent cache file is written and read as
            // well.
            if (i % 3 != 0) {
                map.setCacheFile(key, "file " + i + ".wav");
            }
        }

        writeMap(CACHE, map);
        // The capacity equals the number of keys, so the one added below forces an eviction.
        AudioCacheMap read = new AudioCacheMap(all.length, null);
        read.readFromFile(mApp, CACHE, new SimpleCanceller());

        for (int i = 0; i < all.length; i++) {
            String key = key(i);
            assertEquals(all[i], read.getStatus(key));
            assertEquals(i * 1000 - 1, read.getSeek(key));
            assertEquals(i % 2 == 0, read.isCached(key));
            assertEquals(map.getCacheFile(key), read.getCacheFile(key));
        }
        // The eviction takes key(0), the first key written, which shows the file keeps the
        // entries' order.
        read.setStatus("new", CacheItem.Status.QUEUED);
        assertFalse(read.containsKey(key(0)));
        assertTrue(read.containsKey(key(1)));

        try {
            read.readFromFile(mApp, "absent.dat", new SimpleCanceller());
            fail();
        } catch (FileNotFoundException expected) {
            // the loader answers FILE_NOT_FOUND
        }
        // The file exists but its content is not a map, so this failure must not be a
        // FileNotFoundException.
        try (FileOutputStream out = mApp.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes());
        }
        // FileNotFoundException is caught first, so only another IOException passes.
        try {
            read.readFromFile(mApp, "bad.dat", new SimpleCanceller());
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            // the loader answers ERROR
        }
    }

    /** A download that finishes after the service switched maps is written into its own map file. */
    @Test
    public void finishedDownloadIsWrittenIntoItsOwnMapFile() throws IOException {
        AudioCacheService service = bindCache();
        service.setCurrentMapFile(OTHER);
        // OTHER does not exist yet, so its load answers FILE_NOT_FOUND and leaves an empty map.
        AppHost.runUntil(() -> count(PFX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 1, 5000);
        service.downloadAndAddToCache(SLOW1, false, false);
        AppHost.runUntil(() -> service.getStatus(SLOW1) == CacheItem.Status.DOWNLOADING, 5000);

        // The switch happens while SLOW1 is still downloading into OTHER's map.
        service.setCurrentMapFile(CACHE);
        AppHost.runUntil(() -> count(AudioCacheService.BROADCAST_DOWNLOADED) == 1, 15000);

        AudioCacheMap other = readMap(OTHER);
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(SLOW1));
        assertTrue(other.isCached(SLOW1));
        assertTrue(new File(other.getCacheFilePath(SLOW1)).isFile());
        // One updater SAVED shows the finished download was written into OTHER through the
        // updater.
        assertEquals(1, count(PFX + "AudioCacheUpdater.broadcast.SAVED"));
        // The map now current, CACHE's, does not receive the entry.
        assertFalse(service.containsKey(SLOW1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * SET_DOWNLOADED marks the key downloaded in the named file, an absent file counting as
     * empty; a request without PATH is an error and leaves the file alone.
     */
    @Test
    public void updaterMarksTheItemDownloadedInTheFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.setSeek(EP2, 70);
        writeMap(OTHER, map);
        String path = new File(FileUtils.getCacheFolder(), "episode1.wav").getPath();

        // The file exists, so EP1 is added to it and EP2's seek of 70 is kept.
        updateRequest(OTHER, EP1, path);
        // "new.dat" does not exist and is taken as an empty map.
        updateRequest("new.dat", EP1, path);
        // Sent without PATH, so the updater answers ERROR naming EP3.
        updateRequest(OTHER, EP3, null);

        for (String file : new String[] {OTHER, "new.dat"}) {
            AudioCacheMap read = readMap(file);
            assertEquals(CacheItem.Status.DOWNLOADED, read.getStatus(EP1));
            assertTrue(read.isCached(EP1));
            assertEquals(path, read.getCacheFilePath(EP1));
            assertFalse(read.containsKey(EP3));
        }
        assertEquals(70, readMap(OTHER).getSeek(EP2));
        assertEquals(2, count(PFX + "AudioCacheUpdater.broadcast.SAVED"));
        assertEquals(EP3, last(PFX + "AudioCacheUpdater.broadcast.ERROR").getStringExtra(AudioCacheUpdater.KEY));
    }

    /**
     * The updater cancelled: a CANCEL that ends the updater while it writes the map is answered CANCELLED.
     * The map file is a named pipe, so the updater's read and write each wait for the test.
     */
    @Test
    public void updaterEndedWhileWritingAnswersCancelled() throws Exception {
        File pipe = mApp.getFileStreamPath("new.dat");
        // An open of a FIFO for reading blocks until a writer opens it, and the reverse, so each
        // of the updater's steps waits on the test.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        String updater = AudioCacheUpdater.class.getName();
        mApp.startForegroundService(updaterIntent("new.dat", EP1, new File(FileUtils.getCacheFolder(), "episode1.wav").getPath()));
        assertTrue(AppHost.runUntil(() -> heldIn(updater, "java.io.FileInputStream"), 5000));
        // This write is the writer that the updater's read waits for, and it gives it an empty
        // map.
        writeMap("new.dat", new AudioCacheMap());
        // The updater now blocks opening the pipe for writing until the test reads.
        assertTrue(AppHost.runUntil(() -> heldIn(updater, "java.io.FileOutputStream"), 5000));

        mApp.startService(new Intent(AudioCacheUpdater.ACTION_CANCEL, null, mApp, AudioCacheUpdater.class));
        AppHost.run(100);
        // The test ends the service itself after the CANCEL, as the system would after stopSelf.
        AppHost.service(AudioCacheUpdater.class).onDestroy();   // as the system does after its stopSelf
        // Opening the pipe for reading lets the updater's write through, and the map it wrote has
        // EP1 cached.
        assertTrue(readMap("new.dat").isCached(EP1));
        assertTrue(AppHost.runUntil(() -> count(PFX + "AudioCacheUpdater.broadcast.CANCELLED") == 1, 5000));
    }

    /** The list screen binds the cache on start, merges the old map file and saves on stop; the map survives a restart. */
    @Test
    public void listScreenMigratesTheOldMapAndSavesOnStop() throws IOException {
        screenMigratesAndSaves(Robolectric.buildActivity(Podcast35742.class));
    }

    /** The episode screen, opened first (e.g. from the notification), does the same. */
    @Test
    public void episodeScreenMigratesTheOldMapAndSavesOnStop() throws IOException {
        // TRACK_INDEX 0 opens the episode screen on the first track.
        Intent intent = new Intent(mApp, Podcast35742_Episode.class).putExtra("TRACK_INDEX", 0);
        screenMigratesAndSaves(Robolectric.buildActivity(Podcast35742_Episode.class, intent));
    }

    private void screenMigratesAndSaves(ActivityController<?> screen) throws IOException {
        AudioCacheMap old = new AudioCacheMap();
        old.setSeekAndStatus(EP2, 5000, CacheItem.Status.STOPPED);
        writeMap(OLD_CACHE, old);
        // Runs the screen through create, start and resume, so it binds the cache and asks for the
        // merge.
        screen.setup();
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        assertTrue(AppHost.runUntil(() -> loaded(OLD_CACHE) == 1 && !mApp.getFileStreamPath(OLD_CACHE).exists(), 10000));
        assertEquals(5000, service.getSeek(EP2));

        // Stopping the screen, which is then unbound, is what sends the save.
        screen.pause().stop().destroy();
        // Also waits for the playlist manager to finish, so no work of the old process is still
        // running when newProcess is called.
        assertTrue(AppHost.runUntil(() -> count(AudioCacheService.BROADCAST_SAVED) == 1
                && !Podcast35742_PlaylistManager.isSavingOrExpanding(mApp), 5000));
        assertEquals(CACHE, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.FILENAME));

        // Destroys the services and drops the registered maps, so the map below can only come from
        // the file on disk.
        newProcess();
        AudioCacheService again = bindCache();
        // A different instance proves the service was created anew.
        assertNotSame(service, again);
        again.setCurrentMapFile(CACHE);
        assertTrue(AppHost.runUntil(() -> loaded(CACHE) == 1, 5000));
        assertEquals(5000, again.getSeek(EP2));
        assertEquals(CacheItem.Status.STOPPED, again.getStatus(EP2));
    }

    // ---- helpers ----

    private AudioCacheService mBound;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder from AppHost's registration is a LocalBinder whose getService gives the
            // service instance.
            mBound = (AudioCacheService) ((LocalBinder<?>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = null;
        }
    };

    /** A new app process: fresh services, and none of the maps the last one registered. */
    private void newProcess() {
        AppHost.install();
        mApp = RuntimeEnvironment.getApplication();
        // Drops the maps registered for every file name these tests use, so no map carries over
        // into the next process.
        for (String file : new String[] {CACHE, OLD_CACHE, OTHER, "new.dat"}) {
            AudioCacheService.setCacheMap(file, null);
        }
        mBroadcasts.clear();
    }

    /** Starts and binds the cache service as the screens do. */
    private AudioCacheService bindCache() {
        Intent intent = new Intent(AudioCacheService.ACTION_START, null, mApp, AudioCacheService.class);
        mApp.startService(intent);
        // Cleared first, so the wait sees this binding rather than an earlier one.
        mBound = null;
        mApp.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        assertTrue(AppHost.runUntil(() -> mBound != null, 5000));
        return mBound;
    }

    /** Points the service at the app's map file and merges the old one, as the screens do. */
    private AudioCacheService openMap(AudioCacheService service) {
        service.setCurrentMapFile(CACHE);
        service.mergeAndDeleteAudioCacheMapFile(OLD_CACHE);
        // Neither file exists at this point, so both requests answer FILE_NOT_FOUND; a test that
        // writes either file first must not call this.
        assertTrue(AppHost.runUntil(() -> count(PFX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 2, 5000));
        return service;
    }

    /**
     * The service reads the URI to act on from FROM_URI.
     */
    private static Intent request(String action, String url) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(AudioCacheService.FROM_URI, url);
        return intent;
    }

    /** Sends a DOWNLOAD request, as an unbound screen does, and waits for its final reply. */
    private void download(String url) {
        mApp.startService(request(AudioCacheService.ACTION_DOWNLOAD, url));
        assertTrue(AppHost.runUntil(() -> finalReplies(url) == 1, 10000));
    }

    private void markCached(AudioCacheService service, String url, String file) {
        service.setCacheFile(url, file);
        service.setIsCached(url, true);
    }

    private void updateRequest(String file, String key, String path) {
        // The count is taken before the start, so the wait is for this request's reply alone.
        int replies = updaterReplies() + 1;
        mApp.startForegroundService(updaterIntent(file, key, path));
        assertTrue(AppHost.runUntil(() -> updaterReplies() == replies, 5000));
    }

    private Intent updaterIntent(String file, String key, String path) {
        Intent intent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, mApp, AudioCacheUpdater.class);
        intent.putExtra(AudioCacheUpdater.AUDIO_CACHE_FILENAME, file);
        intent.putExtra(AudioCacheUpdater.KEY, key);
        if (path != null) {
            intent.putExtra(AudioCacheUpdater.PATH, path);
        }
        return intent;
    }

    private int updaterReplies() {
        return count(PFX + "AudioCacheUpdater.broadcast.SAVED") + count(PFX + "AudioCacheUpdater.broadcast.ERROR");
    }

    private void writeMap(String file, AudioCacheMap map) throws IOException {
        map.writeToFile(mApp, file, new SimpleCanceller());
    }

    private AudioCacheMap readMap(String file) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.readFromFile(mApp, file, new SimpleCanceller());
        return map;
    }

    private static String key(int i) {
        // A space, a non-ASCII letter and a query with '&' in each key test that keys round-trip
        // unchanged.
        return FeedHost.BASE + "/audio/é pisode " + i + ".wav?x=1&y=" + i;
    }

    private List<Intent> sent(String action) {
        return mBroadcasts.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private int count(String action) {
        return sent(action).size();
    }

    private Intent last(String action) {
        List<Intent> intents = sent(action);
        // Null when no broadcast with that action was recorded.
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    private int loaded(String file) {
        return loaderReplies("LOADED", file);
    }

    /**
     * Counts the loader's replies by their FILENAME extra, since both map files get replies under
     * the same action.
     */
    private int loaderReplies(String reply, String file) {
        return (int) sent(PFX + "AudioCacheLoader.broadcast." + reply).stream()
                .filter(i -> file.equals(i.getStringExtra(AudioCacheService.FILENAME))).count();
    }

    /**
     * The first ERROR broadcast whose FILE extra is the URL, or null if none.
     */
    private Intent errorFor(String url) {
        return sent(AudioCacheService.BROADCAST_ERROR).stream()
                .filter(i -> url.equals(i.getStringExtra(AudioCacheService.FILE))).findFirst().orElse(null);
    }

    /** The downloader's DOWNLOADED, CANCELLED and ERROR replies for the URL. */
    private int finalReplies(String url) {
        // The pattern matches the end of the action, so PFX is not needed; replies are told apart
        // by FROM_URI.
        return (int) mBroadcasts.stream()
                .filter(i -> i.getAction().matches(".*FileDownloader\\.broadcast\\.(DOWNLOADED|CANCELLED|ERROR)"))
                .filter(i -> url.equals(i.getStringExtra(AudioCacheService.FROM_URI))).count();
    }
}
