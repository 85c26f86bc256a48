package org.galvivik.podcastarmchairexpert;

/**
 * Receives the result of a MediaMetadataTask or AssetMediaMetadataTask on the main thread. A file
 * whose tags cannot be read gives MediaMetadata.emptyItem().
 */
public interface MediaMetadataTaskCompletedListener {

    void onCompleted(MediaMetadata metadata);
}
