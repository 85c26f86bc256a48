package org.galvivik.podcastarmchairexpert;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, saves and expands the list screen's playlist, one request at a time off the main thread.
 * Requests are the LOAD, SAVE and EXPAND actions; replies are local broadcasts. A playlist to
 * save or the empty playlist to expand into is handed over through setPlaylist before the
 * request, and a loaded or expanded playlist is picked up through getPlaylist after the reply.
 *
 * The saved file is JSON in the app's private storage. EXPAND fetches every feed entry of the
 * resource arrays and replaces it by the feed's episodes.
 */
public class Podcast35742_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.broadcast.ERROR";

    /**
     * Extras of requests and replies. They do not carry the screen name.
     */
    private static final String EXTRA_FILENAME = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "org.galvivik.podcastarmchairexpert.PlaylistManager.extra.STATUS";

    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
    private static final int READ_TIMEOUT_MILLISECS = 30000;

    /**
     * Shared with the main thread: the screens set and read it, and the worker thread replaces it
     * with each loaded or expanded playlist.
     */
    private static volatile Playlist mPlaylist;
    private static volatile PlaylistManagerStatus mStatus;
    /**
     * Requests received and not yet finished, counted from onStartCommand on, so a request still
     * waiting in the queue already counts. Guarded by the class.
     */
    private static int mPendingLoads;
    private static int mPendingSaves;
    private static int mPendingExpansions;

    public Podcast35742_PlaylistManager() {
        super("Podcast35742_PlaylistManager");
    }

    public static void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    public static Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Actions and broadcasts start with this prefix; AudioService builds its filter from it.
     */
    public static String getPlaylistManagerPrefix() {
        return "org.galvivik.podcastarmchairexpert.Podcast35742.PlaylistManager.";
    }

    /**
     * The same LOAD request the list screen sends. A max age of 0 accepts a saved file of any
     * age.
     */
    public static Intent getLoadIntent(Context context, String filename, long maxAgeMillisecs) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast35742_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * The status queries take a context, but the status lives in this process only.
     */
    public static synchronized boolean isLoadingOrExpanding(Context context) {
        return mPendingLoads > 0 || mPendingExpansions > 0;
    }

    public static synchronized boolean isExpanding(Context context) {
        return mPendingExpansions > 0;
    }

    public static synchronized boolean isSavingOrExpanding(Context context) {
        return mPendingSaves > 0 || mPendingExpansions > 0;
    }

    /**
     * The outcome of the last request; null before any, while one runs and after a load.
     */
    public static PlaylistManagerStatus getStatus(Context context) {
        return mStatus;
    }

    private static synchronized void countRequest(String action, int change) {
        if (ACTION_LOAD.equals(action)) {
            mPendingLoads = Math.max(0, mPendingLoads + change);
        } else if (ACTION_SAVE.equals(action)) {
            mPendingSaves = Math.max(0, mPendingSaves + change);
        } else if (ACTION_EXPAND.equals(action)) {
            mPendingExpansions = Math.max(0, mPendingExpansions + change);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            countRequest(intent.getAction(), 1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The request is counted as finished before its reply goes out, so a receiver of the reply
     * already sees the manager idle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Intent reply = null;
        try {
            if (ACTION_LOAD.equals(action)) {
                reply = handleLoad(intent);
            } else if (ACTION_SAVE.equals(action)) {
                reply = handleSave(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                reply = handleExpand(intent);
            }
        } finally {
            countRequest(action, -1);
        }
        if (reply != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }

    /**
     * A missing file, or one older than the max age, gives PLAYLIST_NOT_LOADED. A loaded playlist
     * also goes to AudioService's loaded playlists, where a play request waiting for it looks it
     * up by id.
     */
    private Intent handleLoad(Intent intent) {
        mStatus = null;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        if (filename == null || !isFileUsable(getFileStreamPath(filename), maxAgeMillisecs)) {
            return newReply(BROADCAST_PLAYLIST_NOT_LOADED);
        }
        try {
            Playlist playlist = readPlaylist(this, filename);
            setPlaylist(playlist);
            AudioService.putLoadedPlaylist(playlist);
            Intent reply = newReply(BROADCAST_PLAYLIST_LOADED);
            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.getPlaylistId());
            return reply;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return newErrorReply(PlaylistManagerStatus.ERROR_LOADING);
        }
    }

    /**
     * Saves the playlist set through setPlaylist. Without one, nothing is written.
     */
    private Intent handleSave(Intent intent) {
        mStatus = null;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = getPlaylist();

        if (filename == null || playlist == null) {
            return newErrorReply(PlaylistManagerStatus.ERROR_SAVING);
        }
        try {
            writePlaylist(this, filename, playlist);
            mStatus = PlaylistManagerStatus.SAVED;
            return newReply(BROADCAST_PLAYLIST_SAVED);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return newErrorReply(PlaylistManagerStatus.ERROR_SAVING);
        }
    }

    /**
     * Builds the items from the resource arrays, fetching each feed entry, into a playlist with
     * the id, folder, modes and activity of the empty playlist set through setPlaylist. Any feed
     * that cannot be fetched or read fails the whole expansion, and the screen keeps its list.
     */
    private Intent handleExpand(Intent intent) {
        mStatus = null;
        // Taken now: a screen may set another playlist while the feeds are fetched.
        Playlist skeleton = getPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (skeleton == null) {
            return newErrorReply(PlaylistManagerStatus.ERROR_EXPANDING);
        }
        Playlist playlist;
        try {
            List<AudioItem> items = expandItems(
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
            playlist = new Playlist.Builder(this)
                    .setFolder(skeleton.getFolder())
                    .setActivityClassName(skeleton.getActivityClassName())
                    .setPlaybackMode(skeleton.getPlaybackMode())
                    .setPlaylistMode(skeleton.getPlaylistMode())
                    .setRepeatMode(skeleton.getRepeatMode())
                    .setItems(items)
                    .build();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return newErrorReply(PlaylistManagerStatus.ERROR_EXPANDING);
        }
        setPlaylist(playlist);

        // A failed save does not undo the expansion; the screen saves again when it stops.
        if (saveAfterExpanding && filename != null) {
            try {
                writePlaylist(this, filename, playlist);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        mStatus = PlaylistManagerStatus.EXPANDED;
        return newReply(BROADCAST_PLAYLIST_EXPANDED);
    }

    /**
     * A file is usable when it exists and, for a max age above 0, is not older than that.
     */
    private static boolean isFileUsable(File file, long maxAgeMillisecs) {
        if (!file.exists()) {
            return false;
        }
        return maxAgeMillisecs <= 0 ||
                System.currentTimeMillis() - file.lastModified() <= maxAgeMillisecs;
    }

    private static Intent newReply(String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply;
    }

    private static Intent newErrorReply(PlaylistManagerStatus status) {
        mStatus = status;
        Intent reply = newReply(BROADCAST_ERROR);
        reply.putExtra(EXTRA_STATUS, status.name());
        return reply;
    }

    /**
     * Feed entries become their episodes; every other entry becomes one item as it stands.
     */
    private List<AudioItem> expandItems(int filesResId, int titlesResId, int descriptionsResId,
                                        int typesResId) throws IOException, XmlPullParserException {
        Resources resources = getResources();
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] types = resources.getStringArray(typesResId);

        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            AudioItem item = Playlist.getItemFromArrays(files, titles, descriptions, types, i);
            if (item.getTrackType().isExpandable()) {
                items.addAll(fetchFeed(item.getFile()));
            } else {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Anything but HTTP 200 is an error.
     */
    private static List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
        connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + feedUrl);
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                return parseFeed(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads an RSS 2.0 feed. Each item with an enclosure becomes a streamed URI item: title,
     * enclosure URL as the file, description, pubDate text, itunes:duration in seconds,
     * itunes:author (or else author) as the artist and the channel title as the album. Items
     * without an enclosure have nothing to play and are left out.
     */
    private static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        List<AudioItem.Builder> episodes = new ArrayList<AudioItem.Builder>();
        String channelTitle = null;
        int channelDepth = -1;
        AudioItem.Builder episode = null;
        int episodeDepth = -1;
        String enclosureUrl = null;
        String itunesAuthor = null;
        String author = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                boolean plain = namespace == null || namespace.length() == 0;
                int depth = parser.getDepth();
                if (episode == null) {
                    if (plain && "channel".equals(name)) {
                        channelDepth = depth;
                    } else if (plain && "item".equals(name)) {
                        episode = new AudioItem.Builder().setTrackType(AudioItem.TrackType.URI);
                        episodeDepth = depth;
                    } else if (plain && "title".equals(name) && depth == channelDepth + 1) {
                        // Only the channel's own title; an image's title sits deeper.
                        channelTitle = readText(parser);
                    }
                } else if (depth == episodeDepth + 1) {
                    if (plain) {
                        if ("title".equals(name)) {
                            episode.setTitle(readText(parser));
                        } else if ("description".equals(name)) {
                            episode.setDescription(readText(parser));
                        } else if ("pubDate".equals(name)) {
                            episode.setDate(readText(parser));
                        } else if ("author".equals(name)) {
                            author = readText(parser);
                        } else if ("enclosure".equals(name) && enclosureUrl == null) {
                            enclosureUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (ITUNES_NAMESPACE.equals(namespace)) {
                        if ("duration".equals(name)) {
                            episode.setDuration(parseDuration(readText(parser)));
                        } else if ("author".equals(name)) {
                            itunesAuthor = readText(parser);
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && episode != null &&
                    parser.getDepth() == episodeDepth) {
                if (enclosureUrl != null && enclosureUrl.trim().length() > 0) {
                    episode.setFile(enclosureUrl.trim());
                    episode.setArtist((itunesAuthor != null && itunesAuthor.length() > 0)
                            ? itunesAuthor : author);
                    episodes.add(episode);
                }
                episode = null;
                enclosureUrl = null;
                itunesAuthor = null;
                author = null;
            }
            eventType = parser.next();
        }

        List<AudioItem> items = new ArrayList<AudioItem>(episodes.size());
        for (AudioItem.Builder builder : episodes) {
            items.add(builder.setAlbum(channelTitle).build());
        }
        return items;
    }

    /**
     * The text inside the current element, nested markup left out, trimmed. Ends on the
     * element's END_TAG.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT &&
                !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (eventType == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            eventType = parser.next();
        }
        return text.toString().trim();
    }

    /**
     * Seconds from "95", "1:35" or "1:01:35" (fractions of a second are dropped). 0 when the text
     * is not a duration.
     */
    private static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * Writes everything a playlist needs to be rebuilt: folder (and so the id), activity, modes,
     * player state, current track and items.
     */
    private static void writePlaylist(Context context, String filename, Playlist playlist)
            throws IOException, JSONException {
        byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static Playlist readPlaylist(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return fromJson(context, new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("folder", playlist.getFolder());
        json.put("activityClassName", playlist.getActivityClassName());
        json.put("playbackMode", playlist.getPlaybackMode().name());
        json.put("playlistMode", playlist.getPlaylistMode().name());
        json.put("repeatMode", playlist.getRepeatMode().name());
        json.put("playerState", playlist.getPlayerState().name());
        json.put("currentTrack", playlist.getCurrentTrack());

        JSONArray items = new JSONArray();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            JSONObject itemJson = new JSONObject();
            // A null value leaves its key out, and a missing key reads back as null.
            itemJson.put("file", item.getFile());
            itemJson.put("title", item.getTitle());
            itemJson.put("description", item.getDescription());
            itemJson.put("date", item.getDate());
            itemJson.put("artist", item.getArtist());
            itemJson.put("album", item.getAlbum());
            itemJson.put("duration", item.getDuration());
            itemJson.put("trackType", item.getTrackType().getName());
            items.put(itemJson);
        }
        json.put("items", items);
        return json;
    }

    private static Playlist fromJson(Context context, JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            items.add(new AudioItem.Builder()
                    .setFile(getString(itemJson, "file"))
                    .setTitle(getString(itemJson, "title"))
                    .setDescription(getString(itemJson, "description"))
                    .setDate(getString(itemJson, "date"))
                    .setArtist(getString(itemJson, "artist"))
                    .setAlbum(getString(itemJson, "album"))
                    .setDuration(itemJson.getInt("duration"))
                    .setTrackType(AudioItem.TrackType.fromName(getString(itemJson, "trackType")))
                    .build());
        }

        Playlist playlist = new Playlist.Builder(context)
                .setFolder(getString(json, "folder"))
                .setActivityClassName(getString(json, "activityClassName"))
                .setPlaybackMode(Playlist.PlaybackMode.valueOf(json.getString("playbackMode")))
                .setPlaylistMode(Playlist.PlaylistMode.valueOf(json.getString("playlistMode")))
                .setRepeatMode(Playlist.RepeatMode.valueOf(json.getString("repeatMode")))
                .setItems(items)
                .build();
        playlist.setPlayerState(AudioService.State.valueOf(json.getString("playerState")));
        playlist.setCurrentTrack(json.getInt("currentTrack"));
        return playlist;
    }

    private static String getString(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }
}
