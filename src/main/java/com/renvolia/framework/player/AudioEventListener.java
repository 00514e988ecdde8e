package com.renvolia.framework.player;

/**
 * Receives the AudioEvents of the players it is added to.
 */
public interface AudioEventListener {

    void audioEventReceived(AudioEvent audioEvent);
}
