/*
 * Broadcast receiver whose onReceive does nothing with any intent.
 */
package org.galvivik.podcastarmchairexpert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
