/*
 * Stand-in for the support library's LocalBroadcastManager under the short name that the app's code
 * imports. It hands every call on to the served LocalBroadcastManager, so broadcasts sent here and
 * through LocalBroadcastManager.getInstance cross.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;

public final class c {

    private final LocalBroadcastManager mManager;

    private c(LocalBroadcastManager manager) {
        mManager = manager;
    }

    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    public boolean a(Intent intent) {
        return mManager.sendBroadcast(intent);
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }

    public void a(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }
}
