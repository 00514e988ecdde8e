package com.renvolia.framework.player;

/**
 * Listener of the live streaming binder: besides state and errors it gets the stream's metadata
 * (the current title) and the time the buffer took to fill.
 */
public interface StreamingServiceListener extends AudioServiceListener {

    /**
     * The stream's current title, as the binder reads it from the stream.
     */
    void setMetadata(String metadata);

    /**
     * Reported once the buffer has filled, with how long that took.
     */
    void setTimeToFillBuffer(long timeToFillBuffer);
}
