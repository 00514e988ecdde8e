/*
 * Stand-in for Google Cast (Cast Companion Library, CastException): a receiver request that cannot
 * be carried out, e.g. play, pause or stop with no media loaded.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException(String message) {
        super(message);
    }

}
