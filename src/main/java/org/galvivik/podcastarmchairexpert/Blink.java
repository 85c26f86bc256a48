package org.galvivik.podcastarmchairexpert;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every interval, from start until stop.
 */
public class Blink {

    private static final String TAG = "Blink";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mIntervalMillisecs;
    private final Runnable mRunnable;
    private boolean mRunning;

    // Runs the Runnable and posts itself again while running.
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mRunnable.run();
            if (mRunning)
                mHandler.postDelayed(this, mIntervalMillisecs);
        }
    };

    public Blink(long intervalMillisecs, Runnable runnable) {
        mIntervalMillisecs = intervalMillisecs;
        mRunnable = runnable;
    }

    /**
     * The first run comes one interval after start. Starting a running Blink changes nothing, so
     * repeated calls do not speed it up.
     */
    public void start() {
        if (mRunning)
            return;
        mRunning = true;
        mHandler.postDelayed(mTick, mIntervalMillisecs);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
