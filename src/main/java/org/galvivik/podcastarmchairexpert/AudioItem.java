package org.galvivik.podcastarmchairexpert;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: the file or URL to play and the details shown for it. Items never
 * change once built; AudioItem.Builder makes a changed copy. Two items are equal when all their
 * values are equal, while haveSameFile compares the files only.
 *
 * Only Parcelable, not Serializable as well: with both, Intent.putExtra(String, AudioItem) would
 * be ambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the file comes from. The lowercase names are the values used in the track types
     * resource array.
     */
    public enum TrackType {
        ASSET("asset"),             // a file in the assets folder of the playlist
        EXTERNAL("external"),       // a local file path
        URI("uri"),                 // a remote file, streamed or downloaded to the cache
        SHOUTCAST("shoutcast"),     // a live Shoutcast stream
        PODCAST("podcast");         // an RSS feed, expanded into URI items by the playlist manager

        private final String mName;

        TrackType(String name) {
            mName = name;
        }

        /**
         * The lowercase name used in resources and in the saved playlist file.
         */
        String getName() {
            return mName;
        }

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }

        /**
         * True for entries the playlist manager must fetch and replace by the items they hold.
         */
        boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * Matches the lowercase name, ignoring case. Null or an unknown name gives URI.
         */
        static TrackType fromName(String name) {
            if (name != null) {
                String trimmed = name.trim();
                for (TrackType type : values()) {
                    if (type.mName.equalsIgnoreCase(trimmed)) {
                        return type;
                    }
                }
            }
            return URI;
        }
    }

    /**
     * Shared placeholder for "no item". Its file is empty, and haveSameFile never matches an
     * empty file, so it matches no real item.
     */
    private static final AudioItem EMPTY_ITEM = new AudioItem.Builder().setFile("").build();

    private final String mFile;
    private final String mTitle;
    private final String mDescription;
    private final String mDate;
    private final String mArtist;
    private final String mAlbum;
    private final int mDuration;
    private final TrackType mTrackType;

    private AudioItem(Builder builder) {
        mFile = builder.mFile;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mDate = builder.mDate;
        mArtist = builder.mArtist;
        mAlbum = builder.mAlbum;
        mDuration = builder.mDuration;
        mTrackType = (builder.mTrackType != null) ? builder.mTrackType : TrackType.URI;
    }

    protected AudioItem(Parcel in) {
        mFile = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mDate = in.readString();
        mArtist = in.readString();
        mAlbum = in.readString();
        mDuration = in.readInt();
        mTrackType = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFile);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mDate);
        dest.writeString(mArtist);
        dest.writeString(mAlbum);
        dest.writeInt(mDuration);
        dest.writeString(mTrackType.name());
    }

    public static AudioItem emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Removes trailing slashes, so "http://a/b/" and "http://a/b" compare equal. Null stays null.
     */
    public static String trimTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    /**
     * Compares files only, ignoring trailing slashes. False when either item is null or has no
     * file.
     */
    public static boolean haveSameFile(AudioItem item1, AudioItem item2) {
        if (item1 == null || item2 == null) {
            return false;
        }
        String file1 = item1.getFile();
        String file2 = item2.getFile();
        if (file1 == null || file2 == null || file1.length() == 0 || file2.length() == 0) {
            return false;
        }
        return trimTrailingSlash(file1).equals(trimTrailingSlash(file2));
    }

    public boolean hasSameFileAs(AudioItem other) {
        return haveSameFile(this, other);
    }

    public String getFile() {
        return mFile;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The date as the feed wrote it, for DateHelper.parseDate.
     */
    public String getDate() {
        return mDate;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    /**
     * The duration in seconds, or 0 when unknown.
     */
    public int getDuration() {
        return mDuration;
    }

    public TrackType getTrackType() {
        return mTrackType;
    }

    public boolean isShoutcast() {
        return mTrackType.isShoutcast();
    }

    public boolean isAsset() {
        return mTrackType == TrackType.ASSET;
    }

    public boolean isExternal() {
        return mTrackType == TrackType.EXTERNAL;
    }

    /**
     * True for remote sources: URI files, Shoutcast streams and feeds.
     */
    public boolean isStreaming() {
        return mTrackType == TrackType.URI || mTrackType == TrackType.SHOUTCAST ||
                mTrackType == TrackType.PODCAST;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return mDuration == other.mDuration &&
                mTrackType == other.mTrackType &&
                Objects.equals(mFile, other.mFile) &&
                Objects.equals(mTitle, other.mTitle) &&
                Objects.equals(mDescription, other.mDescription) &&
                Objects.equals(mDate, other.mDate) &&
                Objects.equals(mArtist, other.mArtist) &&
                Objects.equals(mAlbum, other.mAlbum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mFile, mTitle, mDescription, mDate, mArtist, mAlbum, mDuration,
                mTrackType);
    }

    /**
     * Builds an item. The track type defaults to URI. The copy constructor accepts null and then
     * starts from an empty item.
     */
    public static class Builder {
        private String mFile;
        private String mTitle;
        private String mDescription;
        private String mDate;
        private String mArtist;
        private String mAlbum;
        private int mDuration;
        private TrackType mTrackType = TrackType.URI;

        public Builder() {
        }

        public Builder(AudioItem item) {
            if (item != null) {
                mFile = item.mFile;
                mTitle = item.mTitle;
                mDescription = item.mDescription;
                mDate = item.mDate;
                mArtist = item.mArtist;
                mAlbum = item.mAlbum;
                mDuration = item.mDuration;
                mTrackType = item.mTrackType;
            }
        }

        public Builder setFile(String file) {
            mFile = file;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        Builder setDate(String date) {
            mDate = date;
            return this;
        }

        Builder setArtist(String artist) {
            mArtist = artist;
            return this;
        }

        Builder setAlbum(String album) {
            mAlbum = album;
            return this;
        }

        /**
         * In seconds.
         */
        Builder setDuration(int duration) {
            mDuration = duration;
            return this;
        }

        public Builder setTrackType(TrackType trackType) {
            mTrackType = trackType;
            return this;
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
