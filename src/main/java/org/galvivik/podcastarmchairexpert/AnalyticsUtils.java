package org.galvivik.podcastarmchairexpert;

/**
 * Stand-in: the analytics service is not rebuilt. Events are accepted and dropped; nothing is
 * recorded or sent.
 */
public class AnalyticsUtils {

    public static void trackAndromoEvent(String category, String action, String label, Long value) {
    }

    public static void trackUserEvent(String category, String action, String label, Long value) {
    }
}
