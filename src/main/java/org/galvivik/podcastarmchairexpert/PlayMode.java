package org.galvivik.podcastarmchairexpert;

/**
 * How an episode that is not in the cache is played: streamed from its URL, or downloaded to the
 * cache first and played from there.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_FIRST
}
