/*
 * Stand-in for Google Cast (Cast Companion Library, NoConnectionException): a receiver request made
 * while no receiver application is connected.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException() {
        super("No connection to the Cast receiver application");
    }

}
