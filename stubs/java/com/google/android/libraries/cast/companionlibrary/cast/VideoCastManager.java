/*
 * Stand-in for Google Cast (Cast Companion Library, VideoCastManager): a plain Cast device on this
 * machine's receiver route. Selecting the route (MediaRouteButton or MediaRouter.selectRoute)
 * connects it (onConnected, then onApplicationConnected). Selecting the default route again, or
 * calling disconnect(), ends the session. The device holds one item, a player state with its idle
 * reason, and a position. The position moves on while playing, and a buffered item whose duration
 * the device reads from its content finishes at its end. Each change is reported to the consumers
 * on the main thread.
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
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager {

    /** Reason given for a disconnect the sender asked for (1 would be a lost connection). */
    private static final int DISCONNECT_REASON_EXPLICIT = 3;

    private static VideoCastManager instance;

    private final String applicationId;
    private final MediaRouter router;
    private final MediaRouteSelector selector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * onConnectionSuspended, onConnectivityRecovered, onApplicationDisconnected and onFailed are
     * never called here, while the library calls them when the connection or the receiver
     * application drops or fails.
     */
    private final CopyOnWriteArrayList<BaseCastConsumer> consumers = new CopyOnWriteArrayList<>();

    private volatile boolean connected;

    // Device state, changed on the main thread and guarded by this
    private MediaInfo media;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long duration;      // ms, 0 while unknown (e.g. a live stream)
    private long position;      // ms, reached at playingSince while playing
    private long playingSince;  // SystemClock.elapsedRealtime()

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            synchronized (VideoCastManager.this) {
                moveTo(duration, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
            }
            reportStatus();
        }
    };

    private VideoCastManager(Context context, CastConfiguration configuration) {
        applicationId = configuration.getApplicationId();
        router = MediaRouter.getInstance(context);
        selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
                .build();
        router.addCallback(selector, new MediaRouter.Callback() {

            // Only availability true is ever reported here, while the library also reports false
            // once no Cast route is left.
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                for (BaseCastConsumer consumer : consumers) {
                    consumer.onCastAvailabilityChanged(true);
                }
            }

            // The session starts at once here, while the library first connects to the device and
            // launches the receiver application.
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                connect(route);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                endSession();
            }

        }, 0);
    }

    /** Create the manager on the first call; later calls return it with its first configuration. */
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

    /** The router finds the receiver route as soon as the manager's callback is added. */
    public void startCastDiscovery() {
    }

    public boolean isAnyRouteAvailable() {
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route != router.getDefaultRoute() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** End the session by selecting the default route again. */
    public void disconnect() {
        router.selectRoute(router.getDefaultRoute());
    }

    /** The device shows no lock screen image, so the setting changes nothing. */
    public void setDisableLockScreenImage(boolean disable) {
    }

    private void connect(MediaRouter.RouteInfo route) {
        connected = true;
        for (BaseCastConsumer consumer : consumers) {
            consumer.onConnected();
        }
        // Here sessionId is the route id and wasLaunched is always true, while the library passes
        // the receiver's session id.
        ApplicationMetadata metadata = new ApplicationMetadata(applicationId, route.getName());
        for (BaseCastConsumer consumer : consumers) {
            if (consumer instanceof VideoCastConsumer) {
                ((VideoCastConsumer) consumer).onApplicationConnected(metadata, route.getId(), true);
            }
        }
    }

    /** The consumers hear the reason while still connected; the device then drops its item. */
    private void endSession() {
        if (!connected) {
            return;
        }
        for (BaseCastConsumer consumer : consumers) {
            consumer.onDisconnectionReason(DISCONNECT_REASON_EXPLICIT);
        }
        connected = false;
        synchronized (this) {
            media = null;
            duration = 0;
            moveTo(0, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
        }
        for (BaseCastConsumer consumer : consumers) {
            consumer.onDisconnected();
        }
    }

    /*
     * Media control (each request is carried out and reported on the main thread)
     */

    /**
     * Load an item, which then plays (autoPlay) or is paused at position. An item whose content id
     * has no scheme cannot be loaded. customData is for the receiver application, which has no
     * use for it here.
     */
    public void loadMedia(final MediaInfo info, final boolean autoPlay, final int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        onDevice(new Runnable() {
            @Override
            public void run() {
                String contentId = info.getContentId();
                if (contentId == null || Uri.parse(contentId).getScheme() == null) {
                    for (BaseCastConsumer consumer : consumers) {
                        if (consumer instanceof VideoCastConsumer) {
                            ((VideoCastConsumer) consumer).onMediaLoadResult(1);
                        }
                    }
                    return;
                }
                synchronized (VideoCastManager.this) {
                    media = info;
                    // Here the duration is read from the content on this machine, while the
                    // library takes it from the receiver's media status.
                    duration = readDuration(info);
                    moveTo(position, autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                            MediaStatus.IDLE_REASON_NONE);
                }
                for (BaseCastConsumer consumer : consumers) {
                    if (consumer instanceof VideoCastConsumer) {
                        ((VideoCastConsumer) consumer).onMediaLoadResult(0);
                        ((VideoCastConsumer) consumer).onRemoteMediaPlayerMetadataUpdated();
                    }
                }
                reportStatus();
            }
        });
    }

    /** Play a paused item. */
    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        change(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, false);
    }

    /** Pause a playing item. */
    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        change(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, false);
    }

    /** Stop a playing or paused item; it stays on the device. */
    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkMedia();
        change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, false);
    }

    /** Remove the item from the device, stopping it first if it is playing or paused. */
    public void queueClear(JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, true);
    }

    /** Move the loaded item to msec, kept within its duration when that is known. */
    public void seek(final int msec) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        onDevice(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoCastManager.this) {
                    if (media == null || playerState == MediaStatus.PLAYER_STATE_IDLE) {
                        return;
                    }
                    moveTo(msec, playerState, idleReason);
                }
                reportStatus();
            }
        });
    }

    /*
     * Device state
     */

    /** @return The player state, PLAYER_STATE_IDLE when not connected */
    public synchronized int getPlaybackStatus() {
        return playerState;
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
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public synchronized boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    /*
     * Helpers
     */

    /**
     * On the device, move a playing or paused item to state (PLAYING only from PAUSED, PAUSED only
     * from PLAYING) at the position reached so far. dropItem also removes the item.
     */
    private void change(final int state, final int reason, final boolean dropItem) {
        onDevice(new Runnable() {
            @Override
            public void run() {
                boolean changed;
                synchronized (VideoCastManager.this) {
                    changed = playerState != MediaStatus.PLAYER_STATE_IDLE && playerState != state;
                    if (changed) {
                        moveTo(currentPosition(), state, reason);
                    }
                    if (dropItem) {
                        media = null;
                        duration = 0;
                    }
                }
                if (changed) {
                    reportStatus();
                }
            }
        });
    }

    /**
     * Set the position (kept within the duration when that is known) and the player state, and
     * time the finish of a playing item of known duration. Call holding this, on the main thread.
     */
    private void moveTo(long msec, int state, int reason) {
        position = clamp(msec);
        playingSince = SystemClock.elapsedRealtime();
        // PLAYER_STATE_BUFFERING is never set here, while a real receiver reports it while loading
        // or stalling.
        playerState = state;
        idleReason = reason;
        handler.removeCallbacks(finish);
        if (state == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
            handler.postDelayed(finish, duration - position);
        }
    }

    /** Call holding this. */
    private long currentPosition() {
        long current = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            current += SystemClock.elapsedRealtime() - playingSince;
        }
        return clamp(current);
    }

    private long clamp(long msec) {
        return Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
    }

    /** The duration of a buffered item read from its content; 0 for live items and unreadable content. */
    private static long readDuration(MediaInfo info) {
        if (info.getStreamType() != MediaInfo.STREAM_TYPE_BUFFERED) {
            return 0;
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(info.getContentId(), new HashMap<String, String>());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private void reportStatus() {
        for (BaseCastConsumer consumer : consumers) {
            if (consumer instanceof VideoCastConsumer) {
                ((VideoCastConsumer) consumer).onRemoteMediaPlayerStatusUpdated();
            }
        }
    }

    /** Carry out a request on the main thread, unless the session has ended by then. */
    private void onDevice(final Runnable request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    request.run();
                }
            }
        });
    }

    /**
     * Only NoConnectionException is thrown here, while the library throws
     * TransientNetworkDisconnectionException while the connection is suspended.
     */
    private void checkConnectivity() throws NoConnectionException {
        if (!connected) {
            throw new NoConnectionException();
        }
    }

    /** Play, pause and stop need an item on the device. */
    private synchronized void checkMedia() throws CastException, NoConnectionException {
        checkConnectivity();
        if (media == null) {
            throw new CastException("No media on the device");
        }
    }

}
