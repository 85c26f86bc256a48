package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run. The list hands one to
 * AdManager.showInterstitialAndRun so the episode screen opens after any interstitial.
 */
public class ActivityLauncher implements Runnable {

    private final Activity mActivity;
    private final Intent mIntent;

    public ActivityLauncher(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    @Override
    public void run() {
        mActivity.startActivity(mIntent);
    }
}
