package org.galvivik.podcastarmchairexpert;

/**
 * The status line of a Shoutcast server's 7.html page: current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners, bitrate and song title. The stream is online
 * when its status is non-zero.
 */
public class SevenData {

    // The one "no data" instance; callers compare with it by identity.
    private static final SevenData EMPTY_ITEM = new SevenData(0, 0, 0, 0, 0, 0, "");

    private final int mCurrentListeners;
    private final int mStreamStatus;
    private final int mPeakListeners;
    private final int mMaxListeners;
    private final int mUniqueListeners;
    private final int mBitrate;
    private final String mSongTitle;

    /**
     * A null song title is kept as "", so getSongTitle never returns null.
     */
    SevenData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        mCurrentListeners = currentListeners;
        mStreamStatus = streamStatus;
        mPeakListeners = peakListeners;
        mMaxListeners = maxListeners;
        mUniqueListeners = uniqueListeners;
        mBitrate = bitrate;
        mSongTitle = (songTitle != null) ? songTitle : "";
    }

    public static SevenData emptyItem() {
        return EMPTY_ITEM;
    }

    public int getCurrentListeners() {
        return mCurrentListeners;
    }

    public int getStreamStatus() {
        return mStreamStatus;
    }

    public boolean isStreamOnline() {
        return mStreamStatus != 0;
    }

    public int getPeakListeners() {
        return mPeakListeners;
    }

    public int getMaxListeners() {
        return mMaxListeners;
    }

    public int getUniqueListeners() {
        return mUniqueListeners;
    }

    /**
     * @return The bitrate in kbit/s, as the server reports it
     */
    public int getBitrate() {
        return mBitrate;
    }

    public String getSongTitle() {
        return mSongTitle;
    }
}
