/*
 * Turns the platform's audio focus callbacks into pause and resume calls on AudioService and wraps
 * the two focus APIs: the request-object form for API 26 and later, and the listener form before
 * it. The service picks the form and keeps its own focusState; the helper writes that state only
 * on a permanent loss. One flag makes sure that regaining focus undoes only a pause that focus
 * loss itself caused.
 */
package com.mivorio.dev546104.app969775;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * AudioService's audio focus: takes and gives up focus, pauses playback when focus is lost and
 * resumes it when a transient loss ends.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;
    /**
     * Set only when a transient loss paused audio that was playing. A pause by the user leaves it
     * false, so regaining focus does not restart playback.
     */
    private boolean pausedByTransientLoss = false;

    AudioFocusHelper(Context context, AudioService service) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    // API 26 and later
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // Before API 26
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
            // A permanent loss cancels any pending transient resume. Marking focus IDLE makes the
            // service's next requestFocus ask the platform again.
            pausedByTransientLoss = false;
            service.focusState = AudioService.FocusState.IDLE;
            service.pause(true);
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // A loss that allows ducking is handled like any transient loss: playback pauses rather
        // than lowering its volume.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (service.isPlaying()) {
                pausedByTransientLoss = true;
                service.pause(true);
            }
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            if (pausedByTransientLoss) {
                pausedByTransientLoss = false;
                // The service may have stopped in the meantime, and resume needs a prepared
                // player, so playback resumes only from Paused.
                if (service.isPaused())
                    service.resume();
            }
            break;
        default:
            break;
        }
    }
}
