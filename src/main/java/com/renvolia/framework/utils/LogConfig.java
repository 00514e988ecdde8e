package com.renvolia.framework.utils;

import java.util.HashSet;

/**
 * What the framework's Log prints: packages and classes to mute, and the level as a mask of
 * Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN and Log.ERROR.
 */
public abstract class LogConfig {

    public abstract HashSet<String> getPackagesToMute();

    public abstract HashSet<Class<?>> getClassesToMute();

    /**
     * A mask of the Log level bits. While a config is set, a mask of 0 prints nothing.
     */
    public abstract byte getLogLevel();
}
