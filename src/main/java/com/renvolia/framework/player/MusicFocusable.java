package com.renvolia.framework.player;

/**
 * A player told by AudioFocusHelper when it gains or loses the audio focus.
 */
public interface MusicFocusable {

    /**
     * May follow a transient loss; resuming is then up to the restart flag given with that loss.
     */
    void onGainedAudioFocus();

    /**
     * @param canDuck                   the player may go on at a low volume
     * @param restartOnGainedAudioFocus the loss is transient, so playback may resume on regaining
     */
    void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus);
}
