package org.galvivik.podcastarmchairexpert;

/**
 * Stand-in: Firebase analytics is not rebuilt and not on the class path. Events are accepted and
 * dropped; nothing is recorded or sent.
 */
public class AndromoFirebaseAnalytics {

    /**
     * The parameters come as key, value, key, value...
     */
    public static void recordEvent(String eventName, String... keysAndValues) {
    }
}
