package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network helpers.
 */
public class NetUtils {

    private static final String TAG = "NetUtils";

    /**
     * A network is constrained when there is no connected network, or when the active one is
     * metered (for example mobile data). Callers then poll less often.
     */
    public static boolean isNetworkConstrained(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return true;
        return ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }
}
