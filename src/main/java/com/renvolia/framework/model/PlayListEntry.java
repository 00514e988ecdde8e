package com.renvolia.framework.model;

/**
 * One entry of a stream playlist: the stream URL and its title.
 */
public class PlayListEntry {

    public String file;
    /**
     * Null when the playlist gives no title for the entry.
     */
    public String title;
}
