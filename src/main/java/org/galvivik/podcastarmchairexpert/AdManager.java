package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the ad service is not rebuilt and no ad SDK is on the class path. No banner or
 * interstitial is ever shown; only the follow-up action of showInterstitialAndRun is real.
 */
public class AdManager {

    /**
     * Leaves the container (which may be null) empty. Every caller passes false for the flag.
     */
    public static void insertBannerAd(Activity activity, LinearLayout container, boolean flag) {
    }

    /**
     * Always false. The list screen therefore does not reload its playlist in onRestart.
     */
    public static boolean areInterstitialAdsEnabled() {
        return false;
    }

    /**
     * No interstitial is shown, so the next action runs at once.
     */
    public static void showInterstitialAndRun(Activity activity, Runnable next) {
        next.run();
    }
}
