/*
 * Declares a cache contract keyed by audio URL: presence checks, cached-file naming, paths and
 * URIs, seek position and status per entry, plus a single listener slot for status changes.
 */
package org.galvivik.podcastarmchairexpert;

public interface AudioCache {

    boolean containsKey(String url);

    CacheItem get(String url);

    String getCacheFile(String url);

    String getCacheFilePath(String url);

    String getCacheFileUri(String url);

    String getCacheFolder();

    String getNearestFilePath(String url);

    int getSeek(String url);

    CacheItem.Status getStatus(String url);

    String getUniqueCacheFilename(String url);

    boolean isCached(String url);


    void setCacheFile(String url, String file);

    void setIsCached(String url, boolean isCached);

    void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener);

    void setSeek(String url, int seek);

    /**
     * Updates seek and status in one call instead of calling the two separate setters.
     */
    void setSeekAndStatus(String url, int seek, CacheItem.Status status);

    void setStatus(String url, CacheItem.Status status);

    /**
     * Callback that takes the URL and its new status.
     */
    interface OnStatusChangeListener {
        void onStatusChange(String url, CacheItem.Status status);
    }
}
