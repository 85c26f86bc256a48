package org.galvivik.podcastarmchairexpert;

import android.content.Context;

/**
 * The cache state of one audio URL: its status, resume position, whether it is downloaded and
 * the name of its file in the cache folder. Items are owned by an {@link AudioCacheMap}, which
 * hands out copies.
 */
public class CacheItem {

    public enum Status {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int mLabelResId;

        Status(int labelResId) {
            mLabelResId = labelResId;
        }

        /**
         * The label shown on screen. NONE has no label and gives an empty string.
         */
        public String toString(Context context) {
            if (mLabelResId == 0) {
                return "";
            }
            return context.getString(mLabelResId);
        }
    }

    /**
     * Returned when there is no item. Its values are the neutral ones: seek -1, NONE, not cached
     * and no cache file. It is shared and never changed.
     */
    private static final CacheItem EMPTY_ITEM = new CacheItem(-1, Status.NONE, false, "");

    private int mSeek;
    private Status mStatus;
    private boolean mIsCached;
    private String mCacheFile;

    CacheItem() {
        this(0, Status.NONE, false, "");
    }

    CacheItem(int seek, Status status, boolean isCached, String cacheFile) {
        mSeek = seek;
        mStatus = status;
        mIsCached = isCached;
        mCacheFile = cacheFile;
    }

    CacheItem(CacheItem item) {
        this(item.mSeek, item.mStatus, item.mIsCached, item.mCacheFile);
    }

    public static CacheItem emptyItem() {
        return EMPTY_ITEM;
    }

    public boolean isCached() {
        return mIsCached;
    }

    /**
     * The bare file name in the cache folder, or an empty string if none was assigned.
     */
    public String getCacheFile() {
        return mCacheFile;
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getSeek() {
        return mSeek;
    }

    void setSeek(int seek) {
        mSeek = seek;
    }

    void setStatus(Status status) {
        mStatus = status;
    }

    void setIsCached(boolean isCached) {
        mIsCached = isCached;
    }

    void setCacheFile(String cacheFile) {
        mCacheFile = cacheFile;
    }
}
