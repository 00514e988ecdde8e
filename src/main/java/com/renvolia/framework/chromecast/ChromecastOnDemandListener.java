package com.renvolia.framework.chromecast;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * Listener of on-demand playback: its state, errors and progress in percent.
 */
public interface ChromecastOnDemandListener {

    void setState(PlayerState state);

    void setError(String error);

    /**
     * Progress as a whole percentage.
     */
    void setProgressPercent(int percent);
}
