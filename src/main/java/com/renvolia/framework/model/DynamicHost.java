package com.renvolia.framework.model;

/**
 * One of the hosts that serve a host type: its name, its timeout in seconds, and how it answered
 * last.
 */
public class DynamicHost {

    public String hostName;
    public int timeout;
    /**
     * 0 until a response time is reported; the lowest time wins.
     */
    public long responseTime;
    /**
     * Set by a failed load and cleared by the next reported response time.
     */
    public boolean error;

    public DynamicHost(String hostName, int timeout) {
        this.hostName = hostName;
        this.timeout = timeout;
    }
}
