package org.galvivik.podcastarmchairexpert;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import feedhost.FeedHost;

import static org.galvivik.podcastarmchairexpert.Screens.advance;
import static org.galvivik.podcastarmchairexpert.Screens.notificationText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Live stream titles, titles from embedded tags and the ringtone service, with
 * the status page's and the ICY metadata's rules and the error rules they rest on. The track info dialog is offered only in the
 * list screen's audio mode, which this podcast screen never enters, so it has no test here.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTitlesAndRingtoneTest {

    private static final String EPISODE_URL = FeedHost.BASE + "/audio/episode1.wav";
    private static final String RINGTONE_SET = "org.galvivik.podcastarmchairexpert.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "org.galvivik.podcastarmchairexpert.SetRingtoneService.ERROR";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Rule
    public final Screens screens = new Screens();

    /**
     * The song title from 7.html (its status line's last field, which may hold commas and
     * entities), then from the stream's ICY metadata once 7.html is gone (a title that may hold
     * quotes), then the stream's icy-name when the title is empty. A link played next keeps its
     * own title.
     */
    @Test
    public void shoutcastStreamShowsItsLiveTitle() {
        FeedHost.setStreamTitle("Live: Talk, News &amp; Weather");
        AudioService service = play(shoutcast(FeedHost.STREAM_URL));
        assertShows(service, "Live: Talk, News & Weather");
        assertEquals(0, FeedHost.hits("/;"));   // no ICY request: the title came from 7.html

        FeedHost.setSevenHtml(false);
        FeedHost.setStreamTitle("Live: It's Evening News");
        advance(15000);   // the next 7.html poll
        assertShows(service, "Live: It's Evening News");

        FeedHost.setStreamTitle("");
        advance(20000);   // the next ICY poll
        assertShows(service, FeedHost.ICY_NAME);

        // The link plays on past the stream's next poll.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10 * AppHost.MEDIA_DURATION_MS, 0));
        mApp.startService(new Intent(AudioService.ACTION_URL, Uri.parse(EPISODE_URL), mApp, AudioService.class)
                .putExtra(AudioService.TITLE, "Episode 1"));
        assertShows(service, "Episode 1");
        FeedHost.setStreamTitle("Live: Late News");
        advance(60000);   // past the stream's next ICY poll
        AppHost.runUntil(() -> !"Episode 1".equals(service.getNowPlayingText()), 3000);
        assertEquals("Episode 1", service.getNowPlayingText());
    }

    /** An episode without a title shows the title from its embedded tags. */
    @Test
    public void episodeWithoutTitleShowsItsTaggedTitle() {
        ShadowMediaMetadataRetriever.addMetadata(EPISODE_URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        AudioService service = play(new AudioItem.Builder().setFile(EPISODE_URL).setTitle("").build());
        assertShows(service, "Tagged Title");
    }

    /** 7.html answered 404 (-1) or without a status line (-3) is never asked again; a server error (-2) is. */
    @Test
    public void sevenHtmlErrorCodesDecideWhetherItIsAskedAgain() throws IOException {
        assertAskedAgain("HTTP/1.0 404 Not Found\r\n\r\n", false);
        assertAskedAgain("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>It works</body></html>", false);
        assertAskedAgain("HTTP/1.0 503 Service Unavailable\r\n\r\n", true);
    }

    /** A downloaded episode becomes the notification sound, copied from its download; an unreadable one gives ERROR. */
    @Test
    public void downloadedEpisodeBecomesTheNotificationSound() throws IOException {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.setCurrentMapFile("audio_cache.dat");   // as the list screen does
        mApp.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, mApp, AudioCacheService.class)
                .putExtra(AudioCacheService.FROM_URI, EPISODE_URL));
        assertTrue(AppHost.runUntil(() -> cache.isCached(EPISODE_URL), 20000));

        assertEquals(RINGTONE_SET, setAsRingtone(new AudioItem.Builder().setFile(EPISODE_URL).build(),
                RingtoneManager.TYPE_NOTIFICATION));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mApp, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Paths.get(cache.getCacheFilePath(EPISODE_URL))), in.readAllBytes());
        }
        assertEquals(1, FeedHost.hits("/audio/episode1.wav"));

        assertEquals(RINGTONE_ERROR, setAsRingtone(new AudioItem.Builder().setFile("/no/such/episode.mp3").build(),
                RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(mApp, RingtoneManager.TYPE_ALARM));
    }

    private static AudioItem shoutcast(String url) {
        return new AudioItem.Builder().setFile(url).setTrackType(AudioItem.TrackType.SHOUTCAST).build();
    }

    /** Hands the service a playlist of the item, as a bound client does, and asks it to play. */
    private AudioService play(AudioItem item) {
        AudioService service = AppHost.service(AudioService.class);
        Playlist playlist = new Playlist.Builder(mApp)
                .setFolder("Podcast35742")
                .setActivityClassName(Podcast35742.class.getName())
                .setItems(Collections.singletonList(item))
                .build();
        service.setPlaylist(playlist);
        startAudio(AudioService.ACTION_PLAY, playlist);
        return service;
    }

    private void startAudio(String action, Playlist playlist) {
        mApp.startService(new Intent(action, null, mApp, AudioService.class)
                .putExtra(AudioService.PLAYLIST_ID, playlist.getPlaylistId())
                .putExtra(AudioService.TRACK_INDEX, 0));
    }

    /** The title is shown by the service and, with the state it may add, in the notification. */
    private void assertShows(AudioService service, String text) {
        AppHost.runUntil(() -> text.equals(service.getNowPlayingText())
                && String.valueOf(notificationText()).startsWith(text), 20000);
        assertEquals(text, service.getNowPlayingText());
        assertTrue(notificationText(), String.valueOf(notificationText()).startsWith(text));
    }

    /** Plays a stream whose server answers every request so, then stops and plays it again. */
    private void assertAskedAgain(String answer, boolean askedAgain) throws IOException {
        try (StatusServer server = new StatusServer(answer)) {
            AudioService service = play(shoutcast(server.mUrl));
            assertTrue(AppHost.runUntil(() -> server.hits("/;") > 0, 20000));   // 7.html failed, ICY was asked
            int sevenHtml = server.hits("/7.html");
            Playlist playlist = service.getPlaylist();
            startAudio(AudioService.ACTION_STOP, playlist);
            startAudio(AudioService.ACTION_PLAY, playlist);
            AppHost.runUntil(() -> server.hits("/7.html") > sevenHtml, 2000);
            assertEquals(askedAgain, server.hits("/7.html") > sevenHtml);
        }
    }

    /** Starts SetRingtoneService as the list screen does and returns what it broadcasts. */
    private String setAsRingtone(AudioItem item, int type) {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(RINGTONE_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        mApp.startService(new Intent(mApp, SetRingtoneService.class)
                .putExtra("org.galvivik.podcastarmchairexpert.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("org.galvivik.podcastarmchairexpert.SetRingtoneService.AUDIO_FOLDER", "Podcast35742")
                .putExtra("org.galvivik.podcastarmchairexpert.SetRingtoneService.RINGTONE_TYPE", type));
        assertTrue(AppHost.runUntil(() -> !actions.isEmpty(), 20000));
        return actions.get(0);
    }

    /** A stream server on the loopback that answers every request the same and counts the paths asked. */
    private static final class StatusServer implements AutoCloseable {
        final String mUrl;
        private final ServerSocket mSocket;
        private final List<String> mPaths = Collections.synchronizedList(new ArrayList<>());

        StatusServer(String answer) throws IOException {
            mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            mUrl = "http://127.0.0.1:" + mSocket.getLocalPort() + "/;";
            Thread thread = new Thread(() -> {
                while (true) {
                    try (Socket socket = mSocket.accept()) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        mPaths.add(in.readLine().split(" ")[1]);
                        while (!in.readLine().isEmpty()) {
                            // the rest of the request's headers
                        }
                        OutputStream out = socket.getOutputStream();
                        out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    } catch (IOException | RuntimeException e) {
                        if (mSocket.isClosed()) {
                            return;
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        int hits(String path) {
            return Collections.frequency(mPaths, path);
        }

        @Override
        public void close() throws IOException {
            mSocket.close();
        }
    }
}
