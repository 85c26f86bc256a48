package org.galvivik.podcastarmchairexpert;

/**
 * Contract between a service and the AudioFocusHelper. Service classes should
 * implement this if they want to respond to audio focus changes.
 */
public interface AudioFocusable {

    /* Callbacks from AudioFocusHelper */

    // Called when we gained or regained audio focus.
    // We should start or resume playback.
    void onGainedAudioFocus();

    // Called when we lost or will lose audio focus.
    // If we can duck (i.e. reduce our audio to background noise level),
    // duck; otherwise, we should pause.
    void onLostAudioFocus(boolean canDuck);
}
