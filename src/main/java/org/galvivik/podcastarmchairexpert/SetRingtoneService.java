package org.galvivik.podcastarmchairexpert;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes an episode the default ringtone, notification sound or alarm. The audio is copied from
 * the downloaded file if there is one, else from the asset or the URL, to the shared Ringtones,
 * Notifications or Alarms folder. The copy is added to the media store and set as the default of
 * its type. RINGTONE_SET is broadcast on the local broadcast manager when it is done, ERROR when
 * it could not be done.
 */
public class SetRingtoneService extends IntentService {

    private static final String AUDIO_ITEM = "org.galvivik.podcastarmchairexpert.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "org.galvivik.podcastarmchairexpert.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "org.galvivik.podcastarmchairexpert.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "org.galvivik.podcastarmchairexpert.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.SetRingtoneService.ERROR";

    // The cache map file the list and episode screens make current in the cache service.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final int TIMEOUT_MILLISECS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);

        boolean isSet = false;
        try {
            isSet = setAsDefault(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        broadcast(isSet ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
    }

    /**
     * @return false if the type is not one of the three RingtoneManager types, or the audio could
     * not be added to the shared folder and the media store
     */
    private boolean setAsDefault(AudioItem item, String folder, int type) throws IOException {
        String directoryType;
        String flagColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        String fileName = getFileName(item.getFile());
        String title = item.getTitle();
        if (title == null || title.length() == 0) {
            title = fileName;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(flagColumn, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = addThroughMediaStore(in, directoryType, fileName, values);
            }
            else {
                uri = addToPublicFolder(in, directoryType, fileName, values);
            }
        } finally {
            in.close();
        }
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * From API 29 the media store makes the file in the shared folder and the audio is written
     * through its URI. The entry stays pending, hidden from other apps, until it is complete.
     *
     * @return The entry's URI, or null if the media store did not take it
     */
    private Uri addThroughMediaStore(InputStream in, String directoryType, String fileName,
                                     ContentValues values) throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try {
            copy(in, resolver.openOutputStream(uri));
        } catch (IOException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    /**
     * Below API 29 the file is written to the shared folder directly and then added to the media
     * store by path. A row left by an earlier copy to the same path is replaced.
     *
     * @return The entry's URI, or null if the folder could not be made or the media store did not
     * take the file
     */
    private Uri addToPublicFolder(InputStream in, String directoryType, String fileName,
                                  ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        File target = new File(directory, fileName);
        try {
            copy(in, new FileOutputStream(target));
        } catch (IOException e) {
            // A partial copy is not left behind.
            target.delete();
            throw e;
        }
        String path = target.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Assets are read from folder + "/" + file. Other items are read from their downloaded copy
     * when the cache map has one, else from the URL or the local file they name.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        String file = item.getFile();
        if (item.isAsset()) {
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + file : file;
            return getAssets().open(path);
        }

        String cachePath = getCachedFilePath(file);
        if (cachePath != null) {
            return new FileInputStream(cachePath);
        }

        Uri uri = Uri.parse(file);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + file);
            }
            return connection.getInputStream();
        }
        if ("file".equalsIgnoreCase(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return new FileInputStream(file);
    }

    /**
     * The downloaded copy of the URL, from the cache service's live map for the cache map file.
     * No map yet, or an entry whose file is gone, gives null.
     */
    private String getCachedFilePath(String url) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map == null) {
            return null;
        }
        String path = map.getNearestFilePath(url);
        if (path != null && !path.equals(url) && new File(path).isFile()) {
            return path;
        }
        return null;
    }

    // Closes the output, the caller closes the input.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    // The last part of the path, for example "episode1.mp3" for ".../audio/episode1.mp3?id=3".
    private static String getFileName(String file) {
        String name = Uri.parse(file).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        return name;
    }

    // Files without a known extension are taken to be MP3, the usual podcast format.
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "audio/mpeg";
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
