package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Number helpers for the screens: time counters and byte sizes.
 */
public class MathUtils {

    private static final String TAG = "MathUtils";

    /**
     * A time counter as m:ss from milliseconds. For example, 95000 gives "1:35".
     */
    public static String formatCounterStringFromMillisecs(int millisecs) {
        return formatCounterString(millisecs / 1000);
    }

    /**
     * A time counter as m:ss from seconds. Minutes are not wrapped into hours, so 3725 gives
     * "62:05".
     */
    public static String formatCounterString(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Both sizes, for example "1.2 MB" and "45 MB", put into a format with two string
     * placeholders.
     */
    public static String getProgressSizeString(Context context, long progress, long total, String format) {
        return String.format(format,
                Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * One size put into a format with one string placeholder.
     */
    public static String getSizeString(Context context, long size, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, size));
    }

    /**
     * Narrows a long to an int, clamped to the int range.
     */
    public static int safeLongToInt(long value) {
        if (value > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        if (value < Integer.MIN_VALUE)
            return Integer.MIN_VALUE;
        return (int) value;
    }
}
