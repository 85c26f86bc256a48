package org.galvivik.podcastarmchairexpert;

/**
 * Tags embedded in an audio file. A tag the file does not have is null.
 */
public class MediaMetadata {

    // The one "nothing read" instance; callers compare with it by identity.
    private static final MediaMetadata EMPTY_ITEM = new MediaMetadata(null, null, null, null);

    private final String mTitle;
    private final String mArtist;
    private final String mAlbum;
    private final String mYear;

    MediaMetadata(String title, String artist, String album, String year) {
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mYear = year;
    }

    public static MediaMetadata emptyItem() {
        return EMPTY_ITEM;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getYear() {
        return mYear;
    }
}
