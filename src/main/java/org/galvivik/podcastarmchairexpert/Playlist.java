package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of AudioItems with a current track, the playback modes and the player state.
 * One instance is shared by the list screen, the episode screen and AudioService, so changes to
 * the current track and state are seen by all of them. The items never change after building;
 * the current track, modes, state and shuffle order may change from any thread.
 *
 * The playlist id is taken from the first part of the folder, e.g. "Podcast35742" for the folder
 * "Podcast35742/podcast_playlist_...", so a list rebuilt from the same resources or reloaded from
 * its file keeps its id.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * Names are stored in preferences and in the saved playlist file, so constants must not be
     * renamed.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,      // the player loops the current track
        ALL_TRACKS      // the playlist starts over after its last track
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE         // tracks advance in the shuffled order
    }

    /**
     * AUTOMATIC continues with the next track when one finishes; MANUAL stops after it.
     */
    public enum PlaybackMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * AUTOMATIC is the advance at the end of a track; it stops after the last track unless all
     * tracks repeat. MANUAL is a skip asked for by the user; it wraps around to the first track.
     */
    public enum AdvanceType {
        AUTOMATIC,
        MANUAL
    }

    private final String mPlaylistId;
    private final String mFolder;
    private final String mActivityClassName;
    private final List<AudioItem> mItems;
    private final PlaybackMode mPlaybackMode;
    private volatile PlaylistMode mPlaylistMode;
    private volatile RepeatMode mRepeatMode;
    // -1 means no current track; -2 marks a URL played outside the list.
    private volatile int mCurrentTrack;
    private volatile AudioService.State mPlayerState = AudioService.State.Stopped;
    // The play order in SHUFFLE mode: mSequence[i] is the track played i-th. Guarded by this.
    private int[] mSequence;

    private Playlist(Builder builder) {
        mFolder = builder.mFolder;
        mActivityClassName = builder.mActivityClassName;
        mItems = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.mItems));
        mPlaybackMode = builder.mPlaybackMode;
        mPlaylistMode = builder.mPlaylistMode;
        mRepeatMode = builder.mRepeatMode;
        mCurrentTrack = -1;
        mPlaylistId = getIdFromFolder(mFolder, mActivityClassName);
        mSequence = new int[mItems.size()];
        for (int i = 0; i < mSequence.length; i++) {
            mSequence[i] = i;
        }
    }

    /**
     * The folder up to its first slash. Without a folder, the activity class name stands in.
     */
    private static String getIdFromFolder(String folder, String activityClassName) {
        if (folder != null && folder.length() > 0) {
            int slash = folder.indexOf('/');
            return (slash > 0) ? folder.substring(0, slash) : folder;
        }
        return (activityClassName != null) ? activityClassName : "";
    }

    /**
     * True when both arrays have an entry whose type the playlist manager must fetch (a feed),
     * with a file to fetch it from.
     */
    public static boolean arrayContainsExpandableItems(Context context, int typesResId,
                                                       int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() &&
                    files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item for entry index of the resource arrays, as it stands. The titles, descriptions
     * and types arrays may be shorter than the files array.
     */
    static AudioItem getItemFromArrays(String[] files, String[] titles, String[] descriptions,
                                       String[] types, int index) {
        return new AudioItem.Builder()
                .setFile(files[index])
                .setTitle((index < titles.length) ? titles[index] : null)
                .setDescription((index < descriptions.length) ? descriptions[index] : null)
                .setTrackType(AudioItem.TrackType.fromName(
                        (index < types.length) ? types[index] : null))
                .build();
    }

    /**
     * Writes both playlists to the debug log.
     */
    public static void logOutGuts(Playlist playlist1, Playlist playlist2) {
        Log.d(TAG, "playlist 1: " + describe(playlist1));
        Log.d(TAG, "playlist 2: " + describe(playlist2));
    }

    private static String describe(Playlist playlist) {
        if (playlist == null) {
            return "null";
        }
        return "id=" + playlist.mPlaylistId + ", folder=" + playlist.mFolder +
                ", size=" + playlist.mItems.size() + ", currentTrack=" + playlist.mCurrentTrack +
                ", playerState=" + playlist.mPlayerState + ", playbackMode=" +
                playlist.mPlaybackMode + ", playlistMode=" + playlist.mPlaylistMode +
                ", repeatMode=" + playlist.mRepeatMode;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public String getFolder() {
        return mFolder;
    }

    public String getActivityClassName() {
        return mActivityClassName;
    }

    PlaybackMode getPlaybackMode() {
        return mPlaybackMode;
    }

    public PlaylistMode getPlaylistMode() {
        return mPlaylistMode;
    }

    /**
     * Only the mode changes. The shuffled order is made by shuffleSequence or copySequence.
     */
    public void setPlaylistMode(PlaylistMode playlistMode) {
        mPlaylistMode = playlistMode;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    public AudioService.State getPlayerState() {
        return mPlayerState;
    }

    public void setPlayerState(AudioService.State playerState) {
        mPlayerState = playerState;
    }

    public int size() {
        return mItems.size();
    }

    public boolean isValidTrack(int track) {
        return track >= 0 && track < mItems.size();
    }

    /**
     * Null for an index outside the list, such as -1 or -2.
     */
    public AudioItem getItem(int track) {
        return isValidTrack(track) ? mItems.get(track) : null;
    }

    public String getFile(int track) {
        AudioItem item = getItem(track);
        return (item != null) ? item.getFile() : null;
    }

    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Any value is taken: -1 for no current track, -2 for a URL played outside the list.
     */
    public void setCurrentTrack(int track) {
        mCurrentTrack = track;
    }

    public boolean isCurrentTrack(int track) {
        return mCurrentTrack == track;
    }

    /**
     * Null when there is no valid current track.
     */
    public AudioItem getCurrentItem() {
        return getItem(mCurrentTrack);
    }

    /**
     * The index of the first equal item, or -1.
     */
    public int find(AudioItem item) {
        return (item != null) ? mItems.indexOf(item) : -1;
    }

    /**
     * The index of the first item with this file, ignoring trailing slashes, or -1.
     */
    public int findByFile(String file) {
        if (file == null) {
            return -1;
        }
        String trimmed = AudioItem.trimTrailingSlash(file);
        for (int i = 0; i < mItems.size(); i++) {
            String itemFile = mItems.get(i).getFile();
            if (itemFile != null && trimmed.equals(AudioItem.trimTrailingSlash(itemFile))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist id and same folder, whatever the items. False for null.
     */
    public boolean hasSameIds(Playlist other) {
        return other != null && Objects.equals(mPlaylistId, other.mPlaylistId) &&
                Objects.equals(mFolder, other.mFolder);
    }

    /**
     * Same playlist id only. False for null.
     */
    public boolean hasSamePlaylistId(Playlist other) {
        return other != null && Objects.equals(mPlaylistId, other.mPlaylistId);
    }

    /**
     * Equal ids, activity, modes, current track and items; the player state may differ.
     */
    public boolean equalsIgnorePlayerState(Playlist other) {
        if (other == this) {
            return true;
        }
        return hasSameIds(other) &&
                Objects.equals(mActivityClassName, other.mActivityClassName) &&
                mPlaybackMode == other.mPlaybackMode &&
                mPlaylistMode == other.mPlaylistMode &&
                mRepeatMode == other.mRepeatMode &&
                mCurrentTrack == other.mCurrentTrack &&
                mItems.equals(other.mItems);
    }

    /**
     * Shuffles the play order. The current track goes first, so the rest of the list follows it.
     */
    public void shuffleSequence() {
        List<Integer> order = new ArrayList<Integer>(mItems.size());
        for (int i = 0; i < mItems.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        int currentTrack = mCurrentTrack;
        if (isValidTrack(currentTrack)) {
            order.remove(Integer.valueOf(currentTrack));
            order.add(0, currentTrack);
        }
        int[] sequence = new int[order.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = order.get(i);
        }
        synchronized (this) {
            mSequence = sequence;
        }
    }

    /**
     * Takes over the play order of another playlist with as many items. False, with the order
     * unchanged, when the sizes differ or there is no other playlist.
     */
    public boolean copySequence(Playlist other) {
        if (other == null) {
            return false;
        }
        int[] sequence;
        synchronized (other) {
            sequence = other.mSequence.clone();
        }
        if (sequence.length != mItems.size()) {
            return false;
        }
        synchronized (this) {
            mSequence = sequence;
        }
        return true;
    }

    /**
     * The track played at position orderIndex of the play order.
     */
    private synchronized int getTrackAt(int orderIndex) {
        return (mPlaylistMode == PlaylistMode.SHUFFLE) ? mSequence[orderIndex] : orderIndex;
    }

    /**
     * The position of a valid track in the play order.
     */
    private synchronized int getOrderIndexOf(int track) {
        if (mPlaylistMode == PlaylistMode.SHUFFLE) {
            for (int i = 0; i < mSequence.length; i++) {
                if (mSequence[i] == track) {
                    return i;
                }
            }
        }
        return track;
    }

    /**
     * Moves to the next track in play order. Without a valid current track (-1 or -2) it moves to
     * the first. After the last track, a MANUAL advance or ALL_TRACKS wraps around to the first;
     * an AUTOMATIC advance otherwise ends with no current track (-1).
     *
     * @return true when a track is now current
     */
    public synchronized boolean advanceToNextTrack(AdvanceType advanceType) {
        int size = mItems.size();
        if (size == 0) {
            mCurrentTrack = -1;
            return false;
        }
        if (!isValidTrack(mCurrentTrack)) {
            mCurrentTrack = getTrackAt(0);
            return true;
        }
        int next = getOrderIndexOf(mCurrentTrack) + 1;
        if (next < size) {
            mCurrentTrack = getTrackAt(next);
            return true;
        }
        if (advanceType == AdvanceType.MANUAL || mRepeatMode == RepeatMode.ALL_TRACKS) {
            mCurrentTrack = getTrackAt(0);
            return true;
        }
        mCurrentTrack = -1;
        return false;
    }

    /**
     * Moves to the previous track in play order. Without a valid current track it moves to the
     * first. The first track stays current, unless ALL_TRACKS wraps around to the last.
     */
    public synchronized void goToPreviousTrack() {
        int size = mItems.size();
        if (size == 0) {
            mCurrentTrack = -1;
            return;
        }
        if (!isValidTrack(mCurrentTrack)) {
            mCurrentTrack = getTrackAt(0);
            return;
        }
        int previous = getOrderIndexOf(mCurrentTrack) - 1;
        if (previous >= 0) {
            mCurrentTrack = getTrackAt(previous);
        } else if (mRepeatMode == RepeatMode.ALL_TRACKS) {
            mCurrentTrack = getTrackAt(size - 1);
        }
    }

    /**
     * Called when the current track played to its end. In MANUAL playback mode nothing follows
     * and the finished track stays current. ONE_TRACK keeps the same track. Otherwise the list
     * advances automatically.
     *
     * @return true when the current track should now play
     */
    public synchronized boolean onTrackFinished() {
        if (mPlaybackMode == PlaybackMode.MANUAL) {
            return false;
        }
        if (mRepeatMode == RepeatMode.ONE_TRACK) {
            return isValidTrack(mCurrentTrack);
        }
        return advanceToNextTrack(AdvanceType.AUTOMATIC);
    }

    /**
     * Builds a playlist. Without items the playlist is empty (the skeleton the playlist manager
     * fills when it expands a feed). The defaults are AUTOMATIC, SEQUENTIAL and OFF.
     */
    public static class Builder {
        private String mFolder;
        private String mActivityClassName;
        private List<AudioItem> mItems = new ArrayList<AudioItem>();
        private PlaybackMode mPlaybackMode = PlaybackMode.AUTOMATIC;
        private PlaylistMode mPlaylistMode = PlaylistMode.SEQUENTIAL;
        private RepeatMode mRepeatMode = RepeatMode.OFF;

        /**
         * The context is not kept; setItems takes its own.
         */
        public Builder(Context context) {
        }

        /**
         * The assets folder of ASSET items. Its first part is also the playlist id.
         */
        public Builder setFolder(String folder) {
            mFolder = folder;
            return this;
        }

        /**
         * One item per entry of the resource arrays, as it stands.
         */
        public Builder setItems(Context context, int filesResId, int titlesResId,
                                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            mItems = new ArrayList<AudioItem>(files.length);
            for (int i = 0; i < files.length; i++) {
                mItems.add(getItemFromArrays(files, titles, descriptions, types, i));
            }
            return this;
        }

        Builder setItems(List<AudioItem> items) {
            mItems = new ArrayList<AudioItem>(items);
            return this;
        }

        public Builder setPlaybackMode(PlaybackMode playbackMode) {
            mPlaybackMode = playbackMode;
            return this;
        }

        public Builder setPlaylistMode(PlaylistMode playlistMode) {
            mPlaylistMode = playlistMode;
            return this;
        }

        public Builder setRepeatMode(RepeatMode repeatMode) {
            mRepeatMode = repeatMode;
            return this;
        }

        /**
         * The activity that AudioService's notification opens.
         */
        public Builder setActivityClassName(String activityClassName) {
            mActivityClassName = activityClassName;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }
}
