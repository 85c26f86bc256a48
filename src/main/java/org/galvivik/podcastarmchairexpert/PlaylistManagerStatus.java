package org.galvivik.podcastarmchairexpert;

/**
 * The playlist manager's last status: a request in progress or the outcome of the last one. The
 * names travel as strings in the ERROR broadcast and are read back with valueOf, so constants
 * must not be renamed.
 */
public enum PlaylistManagerStatus {
    NONE,               // no request handled yet in this process
    LOADING,
    LOADED,
    NOT_LOADED,         // no saved file, or one older than the max age
    SAVING,
    SAVED,
    EXPANDING,
    EXPANDED,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING
}
