/*
 * Stand-in for Google Cast (Cast Companion Library, BaseCastConsumer): connection callbacks of the
 * Cast manager, called on the main thread.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface BaseCastConsumer {

    /** The Cast device is connected; the receiver application is being launched. */
    void onConnected();

    void onDisconnected();

    /** Called before the connection is torn down; 1 is a lost connection that may be resumed. */
    void onDisconnectionReason(int reason);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onFailed(int resourceId, int statusCode);

    void onCastAvailabilityChanged(boolean castPresent);

}
