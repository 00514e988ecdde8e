package com.renvolia.framework.player;

/**
 * What is stored of an on-demand track: the position reached and the duration, in milliseconds.
 */
public class OnDemandInfo {

    public String id;
    /**
     * In milliseconds as an int, which holds up to about 24.8 days.
     */
    public int position;
    public int duration;
}
