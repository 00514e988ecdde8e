package com.renvolia.framework.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for music playback and passes the focus changes on to
 * the player.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final MusicFocusable focusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    /** True if the focus was granted. */
    public boolean requestFocus() {
        // Asks for lasting focus on the music stream. Returns false when the request is refused.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** True if the focus was given up. */
    public boolean abandonFocus() {
        // After this, focus changes no longer reach this listener.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss: neither ducking nor a later resume is expected.
                focusable.onLostAudioFocus(false, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss (a call, a navigation prompt) is followed by a gain, and
                // playback may then resume.
                focusable.onLostAudioFocus(false, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Playback may go on at a lower volume.
                focusable.onLostAudioFocus(true, false);
                break;
            default:
                // Any other change, such as a transient gain, is ignored.
                break;
        }
    }
}
