package org.galvivik.podcastarmchairexpert;

import java.util.HashMap;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Returns an empty HashMap whose capacity holds expectedSize entries under the default load
     * factor of 0.75 without rehashing.
     */
    public static <K, V> HashMap<K, V> newHashMapForExpectedSize(int expectedSize) {
        return new HashMap<>((int) (expectedSize / 0.75f) + 1);
    }
}
