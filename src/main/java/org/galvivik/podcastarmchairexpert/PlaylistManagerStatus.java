package org.galvivik.podcastarmchairexpert;

/**
 * The outcomes of the playlist manager's requests that the screens and AudioService read. The
 * names travel as strings in the ERROR broadcast and are read back with valueOf, so constants
 * must not be renamed.
 */
public enum PlaylistManagerStatus {
    SAVED,
    EXPANDED,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING
}
