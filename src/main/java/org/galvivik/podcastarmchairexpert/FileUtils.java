package org.galvivik.podcastarmchairexpert;

import android.os.Environment;

import java.io.File;

public final class FileUtils {

    /**
     * The downloaded audio lives in the app's own folder on external storage, so no Context is
     * needed to find it.
     */
    private static final String CACHE_FOLDER = "Android/data/org.galvivik.podcastarmchairexpert/cache";

    private FileUtils() {
    }

    /* Checks if external storage is available for reading */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Absolute path of the folder holding the downloaded audio files, without a trailing
     * separator. The folder is not created here.
     */
    public static String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }
}
