/*
 * Wraps android.util.Log behind a static LogConfig set by init. Each print first passes enabled(),
 * which checks the level bit, then checks the calling class against the muted classes and
 * packages. Untagged calls find their caller by walking the current stack past Log's own frames.
 */
package com.renvolia.framework.utils;

import android.content.Context;

import java.util.HashSet;

/**
 * The framework's log. Calls without a tag are tagged with the calling class. Packages and
 * classes that the LogConfig mutes print nothing, nor do levels outside its mask.
 */
public class Log {

    public static final byte VERBOSE = 1;
    public static final byte DEBUG = 2;
    public static final byte INFO = 4;
    public static final byte WARN = 8;
    public static final byte ERROR = 16;

    private static LogConfig config;

    /**
     * The context is not kept. Until a config is set, every level prints.
     */
    public static void init(Context context, LogConfig logConfig) {
        config = logConfig;
    }

    public static void d(String message) {
        d(callerClass().getSimpleName(), message);
    }

    public static void d(String tag, String message) {
        if (enabled(DEBUG)) {
            // String.valueOf makes a null message print as the text null.
            android.util.Log.d(tag, String.valueOf(message));
        }
    }

    public static void e(String message) {
        e(callerClass().getSimpleName(), message);
    }

    public static void e(String tag, String message) {
        if (enabled(ERROR)) {
            android.util.Log.e(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        if (enabled(WARN)) {
            android.util.Log.w(tag, String.valueOf(message));
        }
    }

    public static String getStackTraceString(Throwable throwable) {
        return android.util.Log.getStackTraceString(throwable);
    }

    static boolean enabled(byte level) {
        if (config == null) {
            return true;
        }
        // The level is a bit mask: a config level of 18 (DEBUG 2 | ERROR 16) lets d and e print
        // but blocks w.
        if ((config.getLogLevel() & level) == 0) {
            return false;
        }
        Class<?> caller = callerClass();
        HashSet<Class<?>> classes = config.getClassesToMute();
        if (classes != null && classes.contains(caller)) {
            return false;
        }
        HashSet<String> packages = config.getPackagesToMute();
        if (packages != null) {
            String name = caller.getName();
            for (String p : packages) {
                // The added dot means a muted com.a silences com.a.X and com.a.b.Y but not
                // com.ab.X.
                if (name.startsWith(p + ".")) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Class<?> callerClass() {
        // The d, e, w and enabled frames all belong to Log, so the first other frame is the
        // caller. If that class cannot be loaded, Log itself is returned.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Log.class.getName())) {
                try {
                    return Class.forName(element.getClassName());
                } catch (ClassNotFoundException e) {
                    break;
                }
            }
        }
        return Log.class;
    }
}
