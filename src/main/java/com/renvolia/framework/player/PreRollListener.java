package com.renvolia.framework.player;

/**
 * Told how far a pre-roll advert has played, in percent.
 */
public interface PreRollListener {

    /**
     * Progress is a share of the advert's length, in percent.
     */
    void setProgressPercent(int percent);
}
