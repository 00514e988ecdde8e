/*
 * Stand-in for Google Cast (Cast Companion Library, VideoCastManager): the sender side of one Cast
 * session with the receiver route of this machine, together with the receiver it talks to.
 * Selecting the route (MediaRouteButton or MediaRouter.selectRoute) connects the device
 * (onConnected) and then launches the receiver application (onApplicationConnected); selecting the
 * default route again or disconnect() ends the session. The receiver keeps its media state (the
 * loaded item, idle / buffering / playing / paused, a position that advances while playing) and
 * reports each change to the consumers on the main thread.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager {

    private static final String TAG = "VideoCastManager";

    /** Disconnection reason of a disconnect asked for by the sender (1 would be a lost connection). */
    private static final int DISCONNECT_REASON_EXPLICIT = 3;

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_LOAD_FAILED = 1;
    private static final int QUEUE_OPERATION_CLEAR = 1;

    private static VideoCastManager instance;

    private final CastConfiguration configuration;
    private final MediaRouter router;
    private final MediaRouteSelector selector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<BaseCastConsumer> consumers = new CopyOnWriteArrayList<>();
    private boolean lockScreenImageDisabled;

    // Session (changed on the main thread)
    private MediaRouter.RouteInfo sessionRoute;
    private volatile int sessionGeneration;
    private volatile boolean deviceConnected;
    private volatile boolean applicationConnected;

    // Receiver state, guarded by this
    private MediaInfo media;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long duration;          // ms, 0 while unknown
    private long position;          // ms, at positionTime
    private long positionTime;      // SystemClock.elapsedRealtime()
    private int loadGeneration;

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            log("Route added: " + route.getName());
            for (BaseCastConsumer consumer : consumers) {
                consumer.onCastAvailabilityChanged(true);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            connect(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == sessionRoute) {
                endSession();
            }
        }

    };

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            receiverFinish();
        }
    };

    private VideoCastManager(Context context, CastConfiguration configuration) {
        this.configuration = configuration;
        router = MediaRouter.getInstance(context);
        selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(configuration.getApplicationId()))
                .build();
        router.addCallback(selector, routerCallback, 0);
    }

    /**
     * Create the manager on the first call. Later calls return the same manager with its first
     * configuration.
     */
    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) {
            instance = new VideoCastManager(context, configuration);
        }
        return instance;
    }

    /*
     * Consumers
     */

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.addIfAbsent(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    public void addBaseCastConsumer(BaseCastConsumer consumer) {
        consumers.addIfAbsent(consumer);
    }

    public void removeBaseCastConsumer(BaseCastConsumer consumer) {
        consumers.remove(consumer);
    }

    /*
     * Routes and session
     */

    public void addMediaRouterButton(MediaRouteButton button) {
        button.setRouteSelector(selector);
    }

    public void startCastDiscovery() {
        router.addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    public boolean isAnyRouteAvailable() {
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route != router.getDefaultRoute() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    /** @return Whether the Cast device is connected (the receiver application may still be launching) */
    public boolean isConnected() {
        return deviceConnected;
    }

    /** End the session by selecting the default route again. */
    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionRoute != null) {
                    router.selectRoute(router.getDefaultRoute());
                }
            }
        });
    }

    public void setDisableLockScreenImage(boolean disable) {
        // The stand-in draws no lock screen, so the setting is only kept
        lockScreenImageDisabled = disable;
        log("Lock screen image disabled: " + disable);
    }

    private void connect(final MediaRouter.RouteInfo route) {
        if (route == sessionRoute) {
            return;
        }
        endSession();

        sessionRoute = route;
        final int generation = ++sessionGeneration;
        log("Connecting to " + route.getName());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != sessionGeneration) {
                    return;
                }
                deviceConnected = true;
                for (BaseCastConsumer consumer : consumers) {
                    consumer.onConnected();
                }

                // Launch the receiver application
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != sessionGeneration) {
                            return;
                        }
                        applicationConnected = true;
                        ApplicationMetadata metadata = new ApplicationMetadata(configuration.getApplicationId(), route.getName());
                        String sessionId = UUID.randomUUID().toString();
                        log("Application connected, session " + sessionId);
                        for (BaseCastConsumer consumer : consumers) {
                            if (consumer instanceof VideoCastConsumer) {
                                ((VideoCastConsumer) consumer).onApplicationConnected(metadata, sessionId, true);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * End the current session. The consumers hear the reason while still connected, then the
     * receiver application stops (dropping its media) and onDisconnected follows.
     */
    private void endSession() {
        if (sessionRoute == null) {
            return;
        }
        log("Disconnecting from " + sessionRoute.getName());
        sessionRoute = null;
        sessionGeneration++;

        boolean wasConnected = deviceConnected;
        if (wasConnected) {
            for (BaseCastConsumer consumer : consumers) {
                consumer.onDisconnectionReason(DISCONNECT_REASON_EXPLICIT);
            }
        }

        deviceConnected = false;
        applicationConnected = false;
        handler.removeCallbacks(finishTask);
        synchronized (this) {
            loadGeneration++;
            media = null;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_NONE;
            duration = 0;
            position = 0;
            positionTime = SystemClock.elapsedRealtime();
        }

        if (wasConnected) {
            for (BaseCastConsumer consumer : consumers) {
                consumer.onDisconnected();
            }
        }
    }

    /*
     * Media control (requests to the receiver; the receiver answers on the main thread)
     */

    /**
     * Load an item on the receiver. The receiver reports BUFFERING, reads the item's duration, then
     * reports the load result, the new metadata and PLAYING (autoPlay) or PAUSED at position.
     * customData is for the receiver application, which has no use for it here.
     */
    public void loadMedia(final MediaInfo info, final boolean autoPlay, final int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        final int generation = sessionGeneration;
        handler.post(new Runnable() {
            @Override
            public void run() {
                receiverLoad(generation, info, autoPlay, position);
            }
        });
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (!isRemoteMediaLoaded()) {
            throw new CastException("No media loaded on the receiver");
        }
        postToReceiver(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoCastManager.this) {
                    if (playerState != MediaStatus.PLAYER_STATE_PAUSED) {
                        return;
                    }
                    setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
                }
                scheduleFinish();
                reportStatus();
            }
        });
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (!isRemoteMediaLoaded()) {
            throw new CastException("No media loaded on the receiver");
        }
        postToReceiver(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoCastManager.this) {
                    if (playerState != MediaStatus.PLAYER_STATE_PLAYING && playerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                        return;
                    }
                    setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
                }
                handler.removeCallbacks(finishTask);
                reportStatus();
            }
        });
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        synchronized (this) {
            if (media == null) {
                throw new CastException("No media on the receiver");
            }
        }
        postToReceiver(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoCastManager.this) {
                    if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
                        return;
                    }
                    loadGeneration++;
                    setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
                }
                handler.removeCallbacks(finishTask);
                reportStatus();
            }
        });
    }

    /** Move the loaded item to msec, kept within the item's duration when that is known. */
    public void seek(final int msec) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        postToReceiver(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoCastManager.this) {
                    if (media == null || playerState == MediaStatus.PLAYER_STATE_IDLE) {
                        return;
                    }
                    position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
                    positionTime = SystemClock.elapsedRealtime();
                }
                scheduleFinish();
                reportStatus();
            }
        });
    }

    /** Remove every item from the receiver's queue, stopping the one playing. */
    public void queueClear(JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        postToReceiver(new Runnable() {
            @Override
            public void run() {
                boolean wasActive;
                synchronized (VideoCastManager.this) {
                    wasActive = playerState != MediaStatus.PLAYER_STATE_IDLE;
                    loadGeneration++;
                    if (wasActive) {
                        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
                    }
                    media = null;
                    duration = 0;
                }
                handler.removeCallbacks(finishTask);
                if (wasActive) {
                    reportStatus();
                }
                for (BaseCastConsumer consumer : consumers) {
                    if (consumer instanceof VideoCastConsumer) {
                        ((VideoCastConsumer) consumer).onMediaQueueOperationResult(QUEUE_OPERATION_CLEAR, STATUS_SUCCESS);
                    }
                }
            }
        });
    }

    /*
     * Receiver status
     */

    /** @return The receiver's player state, PLAYER_STATE_IDLE when no receiver application is connected */
    public synchronized int getPlaybackStatus() {
        return applicationConnected ? playerState : MediaStatus.PLAYER_STATE_IDLE;
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    public synchronized MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media;
    }

    /** @return The duration in ms of the loaded item, 0 while it is unknown (e.g. a live stream) */
    public synchronized long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return duration;
    }

    public synchronized long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return currentPosition();
    }

    public synchronized boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    public synchronized boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public synchronized boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    /*
     * Receiver (runs on the main thread)
     */

    private void receiverLoad(int generation, final MediaInfo info, final boolean autoPlay, long startPosition) {
        if (generation != sessionGeneration || !applicationConnected) {
            return;
        }
        handler.removeCallbacks(finishTask);

        // An item that is playing or paused is interrupted by the new one
        boolean interrupted;
        synchronized (this) {
            interrupted = playerState != MediaStatus.PLAYER_STATE_IDLE;
            if (interrupted) {
                setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_INTERRUPTED);
            }
        }
        if (interrupted) {
            reportStatus();
        }

        final int load;
        synchronized (this) {
            load = ++loadGeneration;
            media = info;
            duration = 0;
            position = Math.max(0, startPosition);
            positionTime = SystemClock.elapsedRealtime();
        }

        // Content the receiver cannot address at all is not loaded
        String contentId = info == null ? null : info.getContentId();
        if (contentId == null || Uri.parse(contentId).getScheme() == null) {
            log("Cannot load " + contentId);
            synchronized (this) {
                setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
            }
            for (BaseCastConsumer consumer : consumers) {
                if (consumer instanceof VideoCastConsumer) {
                    ((VideoCastConsumer) consumer).onMediaLoadResult(STATUS_LOAD_FAILED);
                }
            }
            reportStatus();
            return;
        }

        synchronized (this) {
            setPlayerState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        }
        reportStatus();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final long probed = probeDuration(info);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiverLoaded(load, probed, autoPlay);
                    }
                });
            }
        }).start();
    }

    private void receiverLoaded(int load, long probedDuration, boolean autoPlay) {
        synchronized (this) {
            if (load != loadGeneration) {
                return;
            }
            duration = probedDuration;
            if (duration > 0) {
                position = Math.min(position, duration);
            }
            // A pause that came while buffering is kept
            boolean play = autoPlay && playerState == MediaStatus.PLAYER_STATE_BUFFERING;
            setPlayerState(play ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
        log("Loaded " + media.getContentId() + ", duration " + probedDuration + " ms");
        scheduleFinish();

        for (BaseCastConsumer consumer : consumers) {
            if (consumer instanceof VideoCastConsumer) {
                ((VideoCastConsumer) consumer).onMediaLoadResult(STATUS_SUCCESS);
                ((VideoCastConsumer) consumer).onRemoteMediaPlayerMetadataUpdated();
            }
        }
        reportStatus();
    }

    /** The item played to its end. */
    private void receiverFinish() {
        synchronized (this) {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING || duration <= 0) {
                return;
            }
            if (currentPosition() < duration) {
                scheduleFinish();
                return;
            }
            setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        }
        reportStatus();
    }

    private void scheduleFinish() {
        handler.removeCallbacks(finishTask);
        long remaining;
        synchronized (this) {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING || duration <= 0) {
                return;
            }
            remaining = duration - currentPosition();
        }
        handler.postDelayed(finishTask, Math.max(0, remaining));
    }

    /** Change the player state, fixing the position reached so far. Call holding this. */
    private void setPlayerState(int state, int reason) {
        position = currentPosition();
        positionTime = SystemClock.elapsedRealtime();
        playerState = state;
        idleReason = reason;
    }

    /** Call holding this. */
    private long currentPosition() {
        long current = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            current += SystemClock.elapsedRealtime() - positionTime;
        }
        return duration > 0 ? Math.min(current, duration) : current;
    }

    /**
     * Read the duration of a buffered item from its content. Items that are not buffered (live
     * streams) and content that cannot be read have an unknown duration (0).
     */
    private static long probeDuration(MediaInfo info) {
        if (info.getStreamType() != MediaInfo.STREAM_TYPE_BUFFERED) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(info.getContentId(), new HashMap<String, String>());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            Log.d(TAG, "Duration unknown: " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "release: " + e.getMessage());
            }
        }
    }

    private void reportStatus() {
        for (BaseCastConsumer consumer : consumers) {
            if (consumer instanceof VideoCastConsumer) {
                ((VideoCastConsumer) consumer).onRemoteMediaPlayerStatusUpdated();
            }
        }
    }

    /** Run a request on the receiver, unless the session ended first. */
    private void postToReceiver(final Runnable request) {
        final int generation = sessionGeneration;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == sessionGeneration && applicationConnected) {
                    request.run();
                }
            }
        });
    }

    /** The device connection is never suspended here; requests need the receiver application. */
    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!applicationConnected) {
            throw new NoConnectionException();
        }
    }

    private void log(String message) {
        if (configuration.isDebugEnabled()) {
            Log.d(TAG, message);
        }
    }

}
