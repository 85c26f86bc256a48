package org.galvivik.podcastarmchairexpert;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in: interstitial ads are not rebuilt. This only declares what an interstitial helper such
 * as FacebookInterstitialHelper implements; nothing creates a helper or shows an interstitial.
 */
public abstract class InterstitialHelperBase {

    /**
     * When the action that follows an interstitial runs. HANDLED_BY_SUBCLASS leaves it to the
     * helper itself.
     */
    protected enum RunnableTiming {
        HANDLED_BY_SUBCLASS
    }

    protected abstract void destroyInterstitial();

    protected abstract RunnableTiming getRunnableTiming();

    protected abstract void hideInterstitial();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean isReadyToShowInterstitial(Context context);

    protected abstract boolean shouldShowAds();

    protected abstract boolean showInterstitial(Activity activity);
}
