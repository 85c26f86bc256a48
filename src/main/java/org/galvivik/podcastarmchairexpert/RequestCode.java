package org.galvivik.podcastarmchairexpert;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call to getNext returns a new code, so two PendingIntents
 * made from equal intents are never merged.
 */
public class RequestCode {

    private static final String TAG = "RequestCode";

    // Starts from the clock, so codes from an earlier run of the process, whose PendingIntents the
    // system may still hold, are not handed out again right away.
    private static final AtomicInteger mNext =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    public static int getNext() {
        return mNext.incrementAndGet();
    }
}
