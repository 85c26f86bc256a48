package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps an android.media.MediaPlayer and follows its state diagram, so callers can ask with
 * canPerform whether a call is allowed before making it. Calls that are not allowed in the current
 * state are skipped, except setDataSource and prepareAsync, which throw IllegalStateException like
 * the player itself. unprotected() gives a reset that is made whatever the state.
 * The wake mode and the listeners are kept, and passed on to every new player that
 * getNewMediaPlayer makes.
 */
public class MediaPlayerWrapper {

    /**
     * The calls made on the player. getLastAction reports the last one that acted on it; the
     * queries (IS_PLAYING, GET_CURRENT_POSITION, GET_DURATION) are not recorded.
     */
    public enum Action {
        SET_AUDIO_ATTRIBUTES,
        SET_AUDIO_STREAM_TYPE,
        SET_DATA_SOURCE,
        PREPARE_ASYNC,
        START,
        PAUSE,
        STOP,
        SEEK_TO,
        SET_VOLUME,
        SET_LOOPING,
        RESET,
        RELEASE,
        IS_PLAYING,
        GET_CURRENT_POSITION,
        GET_DURATION
    }

    /**
     * The states of MediaPlayer's state diagram.
     */
    public enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        END
    }

    // Where each action is allowed, after the valid-state table of MediaPlayer.
    private static final EnumSet<State> SETUP_STATES = EnumSet.of(State.IDLE, State.INITIALIZED,
            State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED);
    private static final EnumSet<State> PREPARED_STATES = EnumSet.of(State.PREPARED,
            State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);

    private MediaPlayer mMediaPlayer;
    private State mState;
    private Action mLastAction;

    // The source given to setDataSource: a path or URL, or null for an asset descriptor.
    private String mDataSource;
    private boolean mAssetDataSource;

    private Context mWakeContext;
    private int mWakeMode;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * The state is updated before the caller's listener runs, because the listeners ask
     * canPerform and getLastAction at once.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mState = State.PREPARED;
            if (mOnPreparedListener != null)
                mOnPreparedListener.onPrepared(mp);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // After an unhandled error the player calls onCompletion but stays in the Error state.
            if (mState != State.ERROR)
                mState = State.PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(mp);
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mState = State.ERROR;
            if (mOnErrorListener != null)
                return mOnErrorListener.onError(mp, what, extra);
            return false;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mOnSeekCompleteListener != null)
                mOnSeekCompleteListener.onSeekComplete(mp);
        }
    };

    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mOnInfoListener != null)
                return mOnInfoListener.onInfo(mp, what, extra);
            return false;
        }
    };

    /**
     * A reset made whatever the wrapper's state, which lets the player's IllegalStateException
     * through.
     */
    public class Unprotected {
        public void reset() {
            mLastAction = Action.RESET;
            mMediaPlayer.reset();
            mState = State.IDLE;
            clearDataSource();
        }
    }

    public MediaPlayerWrapper() {
        createMediaPlayer();
    }

    /**
     * Whether the player allows the action in its current state.
     */
    public boolean canPerform(Action action) {
        switch (action) {
            case SET_DATA_SOURCE:
                return mState == State.IDLE;
            case PREPARE_ASYNC:
                return mState == State.INITIALIZED || mState == State.STOPPED;
            case START:
            case SEEK_TO:
                return PREPARED_STATES.contains(mState);
            case PAUSE:
                return mState == State.STARTED || mState == State.PAUSED ||
                        mState == State.PLAYBACK_COMPLETED;
            case STOP:
            case GET_DURATION:
                return PREPARED_STATES.contains(mState) || mState == State.STOPPED;
            case RESET:
                return mState != State.PREPARING && mState != State.END;
            case RELEASE:
                return true;
            default:
                // Audio attributes, stream type, volume, looping, isPlaying and the position.
                return SETUP_STATES.contains(mState);
        }
    }

    public State getState() {
        return mState;
    }

    public Action getLastAction() {
        return mLastAction;
    }

    /**
     * Releases the current player and puts a new one in its place, with the same wake mode and
     * listeners. Any preparation under way is dropped with the old player.
     */
    public MediaPlayer getNewMediaPlayer() {
        mMediaPlayer.release();
        createMediaPlayer();
        return mMediaPlayer;
    }

    public Unprotected unprotected() {
        return new Unprotected();
    }

    public void setWakeMode(Context context, int mode) {
        mWakeContext = context;
        mWakeMode = mode;
        mMediaPlayer.setWakeMode(context, mode);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setAudioAttributes(AudioAttributes attributes) {
        if (isAllowed(Action.SET_AUDIO_ATTRIBUTES)) {
            mMediaPlayer.setAudioAttributes(attributes);
        }
    }

    public void setAudioStreamType(int streamType) {
        if (isAllowed(Action.SET_AUDIO_STREAM_TYPE)) {
            mMediaPlayer.setAudioStreamType(streamType);
        }
    }

    /**
     * An asset, given as a part of a file.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        checkAllowed(Action.SET_DATA_SOURCE);
        mMediaPlayer.setDataSource(fd, offset, length);
        mState = State.INITIALIZED;
        mDataSource = null;
        mAssetDataSource = true;
    }

    /**
     * A file path, or the URL of a stream.
     */
    public void setDataSource(String path) throws IOException {
        checkAllowed(Action.SET_DATA_SOURCE);
        mMediaPlayer.setDataSource(path);
        mState = State.INITIALIZED;
        mDataSource = path;
        mAssetDataSource = false;
    }

    /**
     * Throws IllegalStateException when the player cannot prepare in its current state.
     */
    public void prepareAsync() {
        checkAllowed(Action.PREPARE_ASYNC);
        mMediaPlayer.prepareAsync();
        mState = State.PREPARING;
    }

    public void start() {
        if (isAllowed(Action.START)) {
            mMediaPlayer.start();
            mState = State.STARTED;
        }
    }

    public void pause() {
        if (isAllowed(Action.PAUSE)) {
            mMediaPlayer.pause();
            mState = State.PAUSED;
        }
    }

    public void stop() {
        if (isAllowed(Action.STOP)) {
            mMediaPlayer.stop();
            mState = State.STOPPED;
        }
    }

    public void reset() {
        if (isAllowed(Action.RESET)) {
            mMediaPlayer.reset();
            mState = State.IDLE;
            clearDataSource();
        }
    }

    public void release() {
        mLastAction = Action.RELEASE;
        mMediaPlayer.release();
        mState = State.END;
        clearDataSource();
    }

    public void seekTo(int msec) {
        if (isAllowed(Action.SEEK_TO)) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (isAllowed(Action.SET_VOLUME)) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setLooping(boolean looping) {
        if (isAllowed(Action.SET_LOOPING)) {
            mMediaPlayer.setLooping(looping);
        }
    }

    /**
     * False where the player cannot answer, for example while preparing or after an error.
     */
    public boolean isPlaying() {
        return canPerform(Action.IS_PLAYING) && mMediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return mState == State.PAUSED;
    }

    /**
     * The position in milliseconds, or 0 where the player cannot answer.
     */
    public int getCurrentPosition() {
        return canPerform(Action.GET_CURRENT_POSITION) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * The duration in milliseconds, or 0 before the player is prepared or after an error.
     */
    public int getDuration() {
        return canPerform(Action.GET_DURATION) ? mMediaPlayer.getDuration() : 0;
    }

    public boolean isAssetDataSource() {
        return mAssetDataSource;
    }

    /**
     * A source given as an http, https or rtsp URL.
     */
    public boolean isRemoteDataSource() {
        if (mDataSource == null)
            return false;
        String scheme = Uri.parse(mDataSource).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ||
                "rtsp".equalsIgnoreCase(scheme);
    }

    /**
     * A source given as a local file, for example a file in the audio cache.
     */
    public boolean isExternalDataSource() {
        return mDataSource != null && !isRemoteDataSource();
    }

    public boolean isDataSourceFromPath(String path) {
        return mDataSource != null && path != null && mDataSource.startsWith(path);
    }

    private void createMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mState = State.IDLE;
        mLastAction = null;
        clearDataSource();

        if (mWakeContext != null)
            mMediaPlayer.setWakeMode(mWakeContext, mWakeMode);

        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
    }

    private void clearDataSource() {
        mDataSource = null;
        mAssetDataSource = false;
    }

    /**
     * Tells whether the action may be made, and records it as the last action if so.
     */
    private boolean isAllowed(Action action) {
        if (canPerform(action)) {
            mLastAction = action;
            return true;
        }
        return false;
    }

    /**
     * Like isAllowed, but a refused action throws IllegalStateException, as the player does.
     */
    private void checkAllowed(Action action) {
        if (!canPerform(action))
            throw new IllegalStateException(action + " not allowed in state " + mState);
        mLastAction = action;
    }
}
