package org.galvivik.podcastarmchairexpert;

/**
 * A flag that one thread raises to ask a running operation on another thread to stop. The
 * operation polls isCancelled() and returns early once it is true.
 */
public interface Cancellable {

    boolean isCancelled();

    void cancel();
}
