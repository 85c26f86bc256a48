package org.galvivik.podcastarmchairexpert;

/**
 * Switches for the app-wide preferences.
 */
public class PreferenceUtils {

    private static final String TAG = "PreferenceUtils";

    // This app has no app-wide preferences screen. Only the podcast screens offer one, through
    // PodcastPreferences, and they allow it whatever this says.
    private static final boolean GLOBAL_PREFS_ENABLED = false;

    public static boolean areGlobalPrefsEnabled() {
        return GLOBAL_PREFS_ENABLED;
    }
}
