package com.renvolia.framework.model;

/**
 * A piece of stream metadata and when it arrived, so its delivery can be delayed to match the
 * audio.
 */
public class MetaData {

    public String metadata;
    public long receiveTime;

    public MetaData(String metadata, long receiveTime) {
        this.metadata = metadata;
        this.receiveTime = receiveTime;
    }
}
