/*
 * Implements the interstitial helper base as a no-op: SDK setup, readiness, ad eligibility and
 * showing all report false, and the destroy, hide, consent and constructor bodies do nothing, so
 * no ad is ever loaded or displayed.
 */
package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.content.Context;

public class FacebookInterstitialHelper extends InterstitialHelperBase {


    private static final String TAG = "InterstitialHelperBaseBlank";

    protected static final boolean AUDIO_INCLUDED = true;

    /**
     * The unit id is ignored and no state is kept.
     */
    public FacebookInterstitialHelper(String unitId) {

    }

    public static boolean initializeSDK(Context context) {
        return false;
    }
    /**
     * Same result as the one-argument form; the test device hash is unused.
     */
    public static boolean initializeSDK(Context context, String testDeviceIdHash) {

        return false;
    }
    public static void setPersonalizedAdsConsent(Context context, boolean isAllowed) {
    }

    @Override
    protected void destroyInterstitial() {

    }

    @Override
    protected RunnableTiming getRunnableTiming() {
        // Timing is reported as handled here, although no method schedules anything.
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }


    @Override
    protected void hideInterstitial() {

    }

    @Override
    protected boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReadyToShowInterstitial(Context context)
    {

        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        // False on every call, so callers that check this never reach the show path.
        return false;
    }

    @Override
    protected boolean showInterstitial(Activity activity) {

        return false;
    }

}
