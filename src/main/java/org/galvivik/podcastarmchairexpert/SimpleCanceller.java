package org.galvivik.podcastarmchairexpert;

/**
 * A {@link Cancellable} backed by a volatile flag: cancel() runs on the main thread while
 * isCancelled() is polled on a worker thread.
 */
public class SimpleCanceller implements Cancellable {

    private volatile boolean mCancelled;

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }
}
