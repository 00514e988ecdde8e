/*
 * Stand-in for Google Cast (Cast Companion Library, TransientNetworkDisconnectionException): a
 * receiver request made while the connection to the Cast device is suspended. The receiver route of
 * this stand-in never loses its connection, so it is declared by the manager but not thrown.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {

}
