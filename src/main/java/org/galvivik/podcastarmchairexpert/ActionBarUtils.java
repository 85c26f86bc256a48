package org.galvivik.podcastarmchairexpert;

import android.content.Context;

/**
 * Lookups in the parallel arrays of the app's screens: R.array.activity_000_classes holds their
 * fully qualified class names and R.array.activity_000_titles their titles, at the same index.
 */
public class ActionBarUtils {

    /**
     * The title at the index, or "" when the index is -1 or outside the array. Never null.
     */
    public static String getActivityTitleFromIndex(Context context, int index, int titlesArrayResId) {
        String[] titles = context.getResources().getStringArray(titlesArrayResId);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return "";
    }

    /**
     * The index of the calling screen's own class in the classes array, or -1 when it is not
     * there.
     */
    public static int getActivityIndexFromClassNamesArray(Context context, int classesArrayResId) {
        String[] classNames = context.getResources().getStringArray(classesArrayResId);
        return indexOf(classNames, context.getClass().getName());
    }

    /**
     * The index of the fully qualified class name in R.array.activity_000_classes, or -1 when it
     * is not there.
     */
    public static int getIndexFromFullyQualifiedClassName(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return indexOf(classNames, className);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
