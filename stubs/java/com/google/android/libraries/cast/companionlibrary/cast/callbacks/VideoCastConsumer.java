/*
 * Stand-in for Google Cast (Cast Companion Library, VideoCastConsumer): receiver application and
 * media callbacks of the video Cast manager, called on the main thread.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public interface VideoCastConsumer extends BaseCastConsumer {

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationDisconnected(int errorCode);

    /** A new item was loaded; read it with getRemoteMediaInformation(). */
    void onRemoteMediaPlayerMetadataUpdated();

    /** The receiver's player state changed; read it with getPlaybackStatus() / getIdleReason(). */
    void onRemoteMediaPlayerStatusUpdated();

    /** @param statusCode 0 when the item was loaded, otherwise the receiver could not load it */
    void onMediaLoadResult(int statusCode);

    void onMediaQueueOperationResult(int operationId, int statusCode);

}
