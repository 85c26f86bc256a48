package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * A class to request or abandon audio focus easily.
 * The service that uses this will need to implement
 * the AudioFocusable interface between it and
 * constructor argument, so that it knows what to do when
 * audio focus is restored or lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "AudioFocusHelper";

    AudioManager mAM;
    AudioFocusable mFocusable;

    public AudioFocusHelper(Context ctx, AudioFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    // Request audio focus.
    // Send a request to obtain the audio focus.
    // Return true if the request was granted, false otherwise.
    public boolean requestFocus() {
        // Only a GRANTED result counts as success. Any other result returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
            mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean requestFocus(int audiofocus_gain_kind) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        audiofocus_gain_kind);
    }

    public boolean requestFocus(AudioFocusRequest audioFocusRequest) {
        if (audioFocusRequest == null) {
            return false;
        }
        // DELAYED also counts as success, because focus is granted later through
        // onAudioFocusChange with AUDIOFOCUS_GAIN.
        switch (mAM.requestAudioFocus(audioFocusRequest))
        {
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
            case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                return true;
            default:
                break;
        }
        return false;
    }

    // Abandon audio focus.
    // Send a request to abandon audio focus.
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.abandonAudioFocus(this);
    }

    public boolean abandonFocus(AudioFocusRequest audioFocusRequest) {
        // A null request returns false without calling the audio manager.
        return (audioFocusRequest != null) &&
            (AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.abandonAudioFocusRequest(audioFocusRequest));
    }

    // Implementation of OnAudioFocusChangeListener
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable set, every focus change is ignored.
        if (mFocusable == null) {
            // Not initialized...
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient losses both pause (canDuck false). Only CAN_DUCK allows
            // lowering the volume instead.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            default:
                break;
        }
    }

}
