package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast preferences screen. Its one setting chooses whether an episode that is not in the
 * cache is streamed or downloaded first when it is played.
 */
public class PodcastPreferences extends PreferenceActivity {

    private static final String TAG = "PodcastPreferences";

    /**
     * The key of the play mode setting in podcast_preferences.xml. Its value is a PlayMode name.
     */
    static final String KEY_DEFAULT_PLAY_MODE = "default_play_mode";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_screen_title);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The play mode chosen on this screen, STREAM until the user picks another.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(value);
    }
}
