/*
 * Stand-in for Google Cast (Cast Companion Library, VideoCastConsumerImpl): a VideoCastConsumer that
 * ignores every callback, to be extended by overriding the ones needed.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl implements VideoCastConsumer {

    @Override
    public void onConnected() {}

    @Override
    public void onDisconnected() {}

    @Override
    public void onDisconnectionReason(int reason) {}

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectivityRecovered() {}

    @Override
    public void onFailed(int resourceId, int statusCode) {}

    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {}

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {}

    @Override
    public void onApplicationDisconnected(int errorCode) {}

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {}

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {}

    @Override
    public void onMediaLoadResult(int statusCode) {}

    @Override
    public void onMediaQueueOperationResult(int operationId, int statusCode) {}

}
