/*
 * Wraps the AudioManager focus calls around a single listener, so the listener that requestFocus
 * registers is the same one abandonFocus releases.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for the audio focus the player needs and gives it back; the listener hears of
 * later gains and losses.
 */
class AudioFocusHelper {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** True when the focus is granted for the stream. */
    boolean requestFocus(int streamType) {
        // AUDIOFOCUS_GAIN asks for focus of unknown length; any result other than granted, such as
        // failed, gives false.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
