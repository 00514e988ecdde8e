package com.renvolia.framework.chromecast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.renvolia.framework.R;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AimChromecast extends Observable implements AimChromecastService.AimChromecastServiceInterface {

    private static final String TAG = AimChromecast.class.getSimpleName();

    // Default amount of skip seconds
    private static final int DEFAULT_FORWARD_SEEK_DURATION = 300000;     // 5 minutes in millis
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15000;       // 15 seconds in millis

    public static final String KEY_MEDIA_ID = "media_id"; // OnDemand item ID
    public static final String KEY_SESSION_GUID = "session_guid";
    private String sessionGuid;

    public enum ConnectionState {
        DETECTED, CONNECTED, CAST_DEVICES_PRESENT, NO_CAST_DEVICES_PRESENT, DISCONNECTED
    }

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    private static AimChromecast instance = null;

    private boolean gettingReady = false;

    // OnDemand item playlist
    private ArrayList<OnDemandItem> playlist = null;
    private int playlistIdx = 0;

    public boolean initialised = false;

    private boolean loop = false;
    private boolean ignorePlayed = false;
    private int playedPercent = 90;

    private Context context;
    private AudioServiceListener listener;
    private ChromecastOnDemandListener odListener;
    private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<>();

    private MediaInfo mSelectedMedia;
    private AimCastConsumer mCastConsumer;
    private VideoCastManager mCastManager;
    private boolean isStopping;

    private String chromecastApplicationId;

    private AimPlayerNotification.Builder notificationBuilder;
    private MediaButtonConfig mediaButtonConfig;
    private MediaButtonConfig mediaButtonOnDemandConfig;
    private boolean mServiceBound;
    private AimChromecastService mChromecastService;

    private PlayerState mPlaybackState;

    private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION;
    private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;

    public OnDemandInfoManager infoManager;

    private MediaRouter mMediaRouter;

    private boolean takingControl;

    private boolean streamIsLive = true;

    private static final String KEY_LAST_SELECTED_ROUTE = "last_selected_route";
    private static final String KEY_CONNECTED = "connected";

    private String selectedRoutName;

    protected AimChromecast() {}

    /**
     * Set the media button configuration used for live notifications
     *
     * @param buttonConfig The media button configuration
     */
    public void setMediaButtonConfig(MediaButtonConfig buttonConfig) {
        mediaButtonConfig = buttonConfig;
    }

    /**
     * Set the media button configuration used for OnDemand notifications
     *
     * @param buttonConfig The media button configuration
     */
    public void setMediaButtonOnDemandConfig(MediaButtonConfig buttonConfig) {
        mediaButtonOnDemandConfig = buttonConfig;
    }

    /**
     * Update the existing notification with a new audio URL
     *
     * @param audioUrl Updated audio URL
     */
    public void updateNotification(String audioUrl) {

        if (!mServiceBound) {
            return;
        }

        mChromecastService.updateNotification();

    }

    /**
     * Update the existing notification with a new icon and audio URL
     * @param iconResId The icon for the notification
     * @param audioUrl The updated audio URL
     */
    public void updateNotification(int iconResId, String audioUrl) {

        if (!mServiceBound) {
            return;
        }

        mChromecastService.updateNotification(iconResId, mChromecastService.notificationLargeImage);

    }

    /**
     * Update the existing notification with a new icon and icon bitmap
     *
     * @param iconResId The icon for the notification
     * @param iconBitmap The icon bitmap
     */
    public void updateNotification(int iconResId, Bitmap iconBitmap) {

        if (!mServiceBound) {
            return;
        }

        mChromecastService.updateNotification(iconResId, iconBitmap);

    }

    /**
     * Update the existing notification with a new icon, primary text, secondary text and audio URL
     *
     * @param iconResId The icon for the notification
     * @param primaryText The primary notification text to set
     * @param secondaryText The secondary notification text to set
     * @param audioUrl The audio URL to set
     */
    public void updateNotification(int iconResId, String primaryText, String secondaryText, String audioUrl) {

        if (!mServiceBound) {
            return;
        }

        mChromecastService.updateNotification(iconResId, mChromecastService.notificationLargeImage, primaryText, secondaryText);

    }

    /**
     * Update the existing notification with a new icon, icon bitmap, primary text and secondary
     * text
     *
     * @param iconResId The icon for the notification
     * @param iconBitmap The icon bitmap
     * @param primaryText The primary notification text to set
     * @param secondaryText The secondary notification text to set
     */
    public void updateNotification(int iconResId, Bitmap iconBitmap, String primaryText, String secondaryText) {

        if (!mServiceBound) {
            return;
        }

        mChromecastService.updateNotification(iconResId, iconBitmap, primaryText, secondaryText);

    }

    /**
     * Update the existing notification with a new icon, icon bitmap, primary text, secondary text
     * and audio URL
     *
     * @param iconResId The icon for the notification
     * @param iconBitmap The icon bitmap
     * @param primaryText The primary notification text to set
     * @param secondaryText The secondary notification text to set
     * @param audioUrl The updated audio URL
     */
    public void updateNotification(int iconResId, Bitmap iconBitmap, String primaryText, String secondaryText, String audioUrl) {
                if (!mServiceBound) {
            return;
        }

        mChromecastService.updateNotification(iconResId, iconBitmap, primaryText, secondaryText);

    }

    /**
     * Update the existing notification
     *
     * Use updateNotification routines with parameters to set notification members
     */
    public void updateNotification() {

        if (!mServiceBound) {
            return;
        }

        mChromecastService.updateNotification();

    }

    /**
     * Access the notification
     *
     * @return The notification, or null if the service is not bound
     */
    public AimPlayerNotificationProtocol getNotification() {

        if (!mServiceBound) {
            return null;
        }

        return mChromecastService.getNotification();

    }

    /**
     * Set up and prepare the media button notification
     * @param targetClass The destination for the notification
     * @param action The notification action
     * @param audioUrl The audio URL for the notification stream
     */
    public void initNotification(Class targetClass, String action, Object audioUrl, boolean useNewNotificationBehaviour) {

        if (!mServiceBound) {
            return;
        }

        // Set the notification buttons
        mChromecastService.addMediaButtons(mediaButtonConfig);

        // Set the up the notification; the audio URL is an object so that it can be defined as needed
        mChromecastService.initNotification(targetClass, action, audioUrl, useNewNotificationBehaviour);

    }

    public void initNotification(Class targetClass, String action, Object audioUrl, boolean useNewNotificationBehaviour, boolean showNewNotificationInForeground) {

        if (!mServiceBound) {
            return;
        }

        // Set the notification buttons
        mChromecastService.addMediaButtons(mediaButtonConfig);

        // Set the up the notification; the audio URL is an object so that it can be defined as needed
        mChromecastService.initNotification(targetClass, action, audioUrl, useNewNotificationBehaviour, showNewNotificationInForeground);

    }

    /**
     * Set up and prepare the media button notification
     * @param targetClass The destination for the notification
     * @param action The notification action
     * @param audioUrl The audio URL for the notification stream
     */
    public void initNotificationOnDemand(Class targetClass, String action, Object audioUrl, boolean useNewNotificationBehaviour, boolean showNewNotificationInForeground) {

        if (!mServiceBound) {
            return;
        }

        // Set the notification buttons
        mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);

        // Set the up the notification; the audio URL is an object so that it can be defined as needed
        mChromecastService.initNotificationOnDemand(targetClass, action, audioUrl, useNewNotificationBehaviour, showNewNotificationInForeground);

    }

    public void initNotificationOnDemand(Class targetClass, String action, Object audioUrl, boolean useNewNotificationBehaviour) {

        if (!mServiceBound) {
            return;
        }

        // Set the notification buttons
        mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);

        // Set the up the notification; the audio URL is an object so that it can be defined as needed
        mChromecastService.initNotificationOnDemand(targetClass, action, audioUrl, useNewNotificationBehaviour);

    }

    /**
     * Set up and prepare the media button notification
     * @param targetClass The destination for the notification
     * @param action The notification action
     * @param audioUrl The audio URL for the notification stream
     */
    public void initNotification(Class targetClass, String action, Object audioUrl) {

        if (!mServiceBound) {
            return;
        }

        // Set the notification buttons
        mChromecastService.addMediaButtons(mediaButtonConfig);

        // Set the up the notification; the audio URL is an object so that it can be defined as needed
        mChromecastService.initNotification(targetClass, action, audioUrl);

    }

    /**
     * Set up and prepare the media button notification
     * @param targetClass The destination for the notification
     * @param action The notification action
     * @param audioUrl The audio URL for the notification stream
     */
    public void initNotificationOnDemand(Class targetClass, String action, Object audioUrl) {

        if (!mServiceBound) {
            return;
        }

        // Set the notification buttons
        mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);

        // Set the up the notification; the audio URL is an object so that it can be defined as needed
        mChromecastService.initNotificationOnDemand(targetClass, action, audioUrl);

    }


    /*==========================================
	| INTERNAL
    ==========================================*/

    // Runnable task executed on a background thread to load media
    private CastRunnable castRunnable;

    /**
     * Cooperative cancellation. kill() only sets a flag that the run loop checks. A blocking call
     * already in progress is not interrupted.
     */
    public abstract class CastRunnable implements Runnable {
        private volatile boolean kill = false;
        public boolean isAlive() {
            return !kill;
        }
        public void kill() {
            kill = true;
        }
    }

    protected String preRollUrl = null;
    protected boolean preRollPlaying = false;
    private PlayerState preRollState = PlayerState.IDLE;

    protected MediaInfo pendingMedia = null;
    protected JSONObject pendingCustomData = null;
    protected boolean pendingShouldStartPlayback;
    protected int pendingStartPoint;

    //Defines the Runnable which is run periodically as scheduled to update the progress
    private class UpdateProgressTask extends TimerTask {

        @Override
        public void run() {

            // Skip progress updates while buffering
            if (mPlaybackState == PlayerState.BUFFERING) {
                return;
            }

            if (!mCastManager.isConnected()) {
                return;
            }

            // A duration of zero or less (-1 on a connection error) skips the tick, which also
            // avoids dividing by zero. Integer.MAX_VALUE for live or unloaded media gives 0%
            // instead.
            int max = getOnDemandDuration();
            if (max <= 0) {
                return;
            }

            long progress = 0;

            try {
                progress = getOnDemandPosition();

                // Percent is truncated. Example: position 45000 ms of 180000 ms gives 0.25, which
                // is 25%. That is not yet past the 25% first-quartile threshold, because the check
                // is strictly greater.
                float calc = (float) progress / max;
                int progressPercent = (int) (calc * 100);

                Bundle data = new Bundle();
                data.putInt("bufferedPercent", 0);
                data.putInt("progressPercent", progressPercent);
                data.putInt("progressMs", (int) progress);
                data.putInt("durationMs", max);
                updateAndPostState(PlayerState.PROGRESS, "", data);

                if (odListener != null) {
                    odListener.setProgressPercent(progressPercent);
                }

                if (preRollPlaying) {
                    if (preRollListener != null) {
                        preRollListener.setProgressPercent(progressPercent);
                    }
                    // The quartile states only move forward one step per tick, in order STARTED,
                    // 1ST_QUARTILE, MIDPOINT, 3RD_QUARTILE. Each one is posted once. A jump from
                    // 20% to 80% reaches the third quartile only after three ticks, about three
                    // seconds.
                    if (preRollState == PlayerState.PRE_ROLL_STARTED && progressPercent > 25) {
                        preRollState = PlayerState.PRE_ROLL_1ST_QUARTILE;
                        updateAndPostState(preRollState, "");

                    } else if (preRollState == PlayerState.PRE_ROLL_1ST_QUARTILE && progressPercent > 50) {
                        preRollState = PlayerState.PRE_ROLL_MIDPOINT;
                        updateAndPostState(preRollState, "");

                    } else if (preRollState == PlayerState.PRE_ROLL_MIDPOINT && progressPercent > 75) {
                        preRollState = PlayerState.PRE_ROLL_3RD_QUARTILE;
                        updateAndPostState(preRollState, "");

                    }
                }

                // Store the OnDemand position, keyed by media ID or content ID
                if (infoManager != null && isPlaying()) {

                    String mediaId = mSelectedMedia.getMetadata().getString(KEY_MEDIA_ID);

                    infoManager.updateOnDemandInfo(mediaId == null ? mSelectedMedia.getContentId() : mediaId, (int) progress, max);
                }

            } catch (Exception e) {
                return;
            }

        }
    }

    private static PlayerState lastState;

    static class StateUpdateHandler extends Handler {

        /**
         * Weak references, so queued messages do not keep the listeners alive.
         */
        private final WeakReference<AudioServiceListener> listener;
        private final WeakReference<ChromecastOnDemandListener> odListener;
        private final WeakReference<CopyOnWriteArrayList<AudioEventListener>> audioEventListeners;

        StateUpdateHandler(Looper looper, AudioServiceListener caller, ChromecastOnDemandListener odCaller, CopyOnWriteArrayList<AudioEventListener> callerListeners) {
            super(looper);
            this.listener = new WeakReference<>(caller);
            odListener = new WeakReference<>(odCaller);
            audioEventListeners = new WeakReference<>(callerListeners);
        }

        @Override
        public void handleMessage(Message msg) {

            try {

                // Retrieve the bundle
                Bundle data = msg.getData();
                if (data == null) {
                    return;
                }

                // Get the state
                PlayerState playbackState = PlayerState.valueOf((int) data.getSerializable("state"));

                // Get the error
                String error = (String) data.get("error");

                // Update the live listener as required
                if (listener != null && listener.get() != null) {
                    // Live states go only to the AudioServiceListener and on-demand states only to
                    // the ChromecastOnDemandListener. Audio events go to everyone, tagged LIVE or
                    // ON_DEMAND.
                    if (data.getBoolean("live", false)) {
                        listener.get().setState(playbackState);
                        if (playbackState == PlayerState.ERROR) {
                            listener.get().setError(error);
                        }
                    }
                }

                // Update the OnDemand listener as required
                if (odListener != null && odListener.get() != null) {
                    if (!data.getBoolean("live", false)) {
                        odListener.get().setState(playbackState);
                        if (playbackState == PlayerState.ERROR) {
                            odListener.get().setError(error);
                        }
                    }
                }

                // Generate AudioEvent
                fireAudioEvent(playbackState, data.getBoolean("live", false), data);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        private void fireAudioEvent(PlayerState playbackState, boolean isLive, Bundle data) {

            Log.d(TAG, "fireAudioEvent(" + playbackState.name() + ", " + isLive + ")");

            // Audio events fire only when the state changes. lastState is static, so the
            // comparison is shared across every handler instance, and repeated PROGRESS posts
            // produce one event until a different state arrives.
            if (lastState != playbackState) {

                lastState = playbackState;
                AudioEvent ae = new AudioEvent(this, playbackState, isLive ? AudioEvent.AudioType.LIVE : AudioEvent.AudioType.ON_DEMAND, data);
                for (AudioEventListener l : audioEventListeners.get()) {
                    if (l != null) {
                        l.audioEventReceived(ae);
                    }
                }

            }

        }

    }

    /**
     * Add a cast consumer callback
     *
     * @param baseConsumer The cast consumer
     */
    public void addBaseConsumer(BaseCastConsumer baseConsumer) {

        if (mCastManager == null) {
            return;
        }

        mCastManager.addBaseCastConsumer(baseConsumer);

    }

    /**
     * Remove a cast consumer callback
     *
     * @param baseConsumer The cast consumer
     */
    public void removeBaseConsumer(BaseCastConsumer baseConsumer) {

        if (mCastManager == null) {
            return;
        }

        mCastManager.removeBaseCastConsumer(baseConsumer);

    }

    /**
     * Register a media route button with the Cast manager
     * @param mediaRouteButton The media route button
     */
    public void addMediaRouterButton(MediaRouteButton mediaRouteButton) {

        if (mCastManager == null || mediaRouteButton == null) {
            return;
        }

        mCastManager.addMediaRouterButton(mediaRouteButton);

    }

    /**
     * Start discovering Cast devices
     */
    public void startCastDiscovery() {

        if (mCastManager == null) {
            return;
        }

        mCastManager.startCastDiscovery();

    }

    /**
     * Gets the singleton instance
     *
     * @return singleton AimChromecast instance.
     */
    public static AimChromecast getInstance() {

        // Lazily created, with no synchronisation. The session GUID is fixed for the life of this
        // instance.
        if (instance != null) {
            return instance;
        }

        instance = new AimChromecast();
        instance.sessionGuid = UUID.randomUUID().toString();
        Log.d(TAG, "sessionGuid: " + instance.sessionGuid);

        return instance;

    }

    /**
     * Add an audio event listener
     *
     * @param listener The listener
     */
    public void addAudioEventListener(AudioEventListener listener) {

        // Only unique listeners allowed
        if (listeners.contains(listener)) {
            return;
        }

        if (!listeners.add(listener)) {
            return;
        }

    }

    /**
     * Remove an audio event listener
     *
     * @param listener The listener
     */
    public void removeAudioEventListener(AudioEventListener listener) {

        listeners.remove(listener);

    }

    /**
     * Set the OnDemand listener
     *
     * @param listener The listener
     */
    public void setOnDemandListener(ChromecastOnDemandListener listener) {

        Log.d(TAG, "setOnDemandListener(" + listener + ")");

        this.odListener = listener;

    }

    /**
     * Get the OnDemand listener
     *
     * @return The listener
     */
    public ChromecastOnDemandListener getOnDemandListener() {

        Log.d(TAG, "setOnDemandListener(" + odListener + ")");

        return odListener;

    }

    /**
     * Initialize the AimChromecast object
     *
     * @param listener The AudioServiceListener
     * @param chromecastApplicationId The Chromecast application ID. If 'null' is supplied, the
     *                                DEFAULT_MEDIA_RECEIVER_APPLICATION_ID APPLICATION_ID is
     *                                used
     * @param chromecastService The service class to start, or null for AimChromecastService
     */
    public void initialise(AudioServiceListener listener, String chromecastApplicationId, Class chromecastService) {

        Log.d(TAG, "initialise()");

        // The listener supplies the Context. It must be non-null before anything else here runs.
        context = listener.getContext();

        // Initialize the database
        infoManager = OnDemandInfoManager.getInstance(context);
        infoManager.openDb();

        // Initialize the rich notification builder with default settings. These may be overridden by the caller
        notificationBuilder = new AimPlayerNotification.Builder();

        CastConfiguration options = new CastConfiguration.Builder(
                chromecastApplicationId == null ?
                        CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID :
                        chromecastApplicationId
        )
                .enableDebug()
                .enableLockScreen()
                .enableNotification()
                .build();

        this.chromecastApplicationId = chromecastApplicationId;

        // The Cast manager must be set up before the consumer and the route callback are added.
        // Most public methods return early while it is null.
        mCastManager = VideoCastManager.initialize(context, options);

        mCastConsumer = new AimCastConsumer();
        mCastManager.addVideoCastConsumer(mCastConsumer);

        this.listener = listener;

        mMediaRouter = MediaRouter.getInstance(context);
        MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(
                                chromecastApplicationId == null ?
                                        CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID :
                                        chromecastApplicationId
                        )
                )
                .build();
        // Active scan keeps looking for devices that match the receiver app id, and the route
        // callbacks drive auto-reconnect.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        mPlaybackState = PlayerState.IDLE;

        // Start and bind the Chromecast service
        Intent intent = chromecastService == null ?
                new Intent(context, AimChromecastService.class) :
                new Intent(context, chromecastService);
        // Started and bound, so the service outlives the binding. The notification calls return
        // early until onServiceConnected sets mServiceBound.
        context.startService(intent);
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        initialised = true;

    }

    /**
     * Set up the rich notification builder
     *
     * @param builder The builder
     */
    public void setNotificationBuilder(AimPlayerNotification.Builder builder) {

        notificationBuilder = builder;

        if (mChromecastService == null) {
            return;
        }

        mChromecastService.setNotificationBuilder(notificationBuilder);

    }

    /**
     * Provide access to the notification builder
     *
     * @return The notification builder
     */
    public AimPlayerNotification.Builder getNotificationBuilder() {

        return notificationBuilder;

    }

    /**
     * Determine of there is an available Cast route
     *
     * @return 'True' if a cast route is available; 'False' otherwise
     */
    public boolean isRouteAvailable() {

        if (mCastManager == null) {
            return false;
        }

        return mCastManager.isAnyRouteAvailable();

    }

    /**
     * Provide a string that represents the Cast route currently selected
     *
     * @return The Cast route name
     */
    public String getSelectedCastRoutName() {
        return selectedRoutName;
    }

    // Media router callback
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {

                super.onRouteSelected(router, route);

                // The selected route's id is saved here, and handleRouteDetection compares against
                // it to reconnect later.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                selectedRoutName = router.getSelectedRoute().getName();
                sp.edit().putString(KEY_LAST_SELECTED_ROUTE, router.getSelectedRoute().getId()).apply();

            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {

                handleRouteDetection(route);

            }

            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {

                super.onRouteAdded(router, route);

                handleRouteDetection(route);

            }

    };

    /**
     * Automatically attempt a reconnect here when the Chromecast route is detected if there is a
     * cached last selected route ID
     *
     * @param route The route info
     */
    private void handleRouteDetection(MediaRouter.RouteInfo route) {

        if (route == null) {
            return;
        }

        // Get the shared preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Get the last selected route if available
        String routeId = sp.getString(KEY_LAST_SELECTED_ROUTE, null);

        // Determine if Cast was previously in a connected state when the application was closed
        boolean connectedAtBackgrounded = sp.getBoolean(KEY_CONNECTED, false);

        // Auto-reconnect happens only when a route id was saved and the connected flag was left
        // true at the last disconnect. The route must match that id and its description must show
        // it ready or already casting. DETECTED is notified for every detected route, whether or
        // not a reconnect happened.
        if (routeId != null && connectedAtBackgrounded) {

            // Attempt to connect to the previously selected Cast device
            String routeInfo = route.getDescription();
            if (    routeInfo != null &&
                    route.getId().equals(routeId) &&
                    (
                            routeInfo.toLowerCase().contains("ready to cast") ||
                            routeInfo.toLowerCase().contains("now casting")
                    )
            ) {

                mMediaRouter.selectRoute(route);

            }

        }

        setChanged();
        notifyObservers(ConnectionState.DETECTED);

    }

    /**
     * Cast the {@link com.google.android.gms.cast.MediaInfo} item to the Chromecast receiver
     *
     * @param mediaInfo The {@link com.google.android.gms.cast.MediaInfo} item to cast
     * @param shouldStartPlayback Should the item start playing when cast?
     * @param startPoint The starting point (in milliseconds) of the item when cast
     * @param customData An extra JSONObject that is sent to the receiver with the item cast
     */
    public void cast(final MediaInfo mediaInfo, final boolean shouldStartPlayback, final int startPoint, final JSONObject customData) {

        // Nothing is cast, or held as pending, without an active connection. The call is dropped
        // silently.
        if (mCastManager == null || !isConnected()) {
            return;
        }

        Log.d(TAG, "cast()");

        // Tag the cast with this sender's session GUID so that multicast sessions can be detected
        if (customData != null) {
            try { customData.put(KEY_SESSION_GUID, sessionGuid); } catch (JSONException ex) { ex.printStackTrace(); }
        }

        // A pending pre-roll URL diverts this cast. The pre-roll is wrapped as a one-item playlist
        // and cast first. The requested media and its arguments are held in the pending fields
        // until updatePlayerStatus sees IDLE. The URL is cleared, so the pre-roll plays only once
        // per setPreRollUrl call.
        if (preRollUrl != null) {
            try {

                Log.d(TAG, "preRollUrl: " + preRollUrl);

                // This replaces the current playlist with the single pre-roll item. Any earlier
                // playlist is lost once the pre-roll is cast.
                playlist = new ArrayList<>();
                playlistIdx = 0;
                OnDemandItem item = new OnDemandItem();
                playlist.add(item);

                item.id = preRollUrl;

                // The pre-roll reuses the title, subtitle and first image of the media it
                // precedes, so the receiver UI shows the upcoming item.
                MediaMetadata preRollMetadata = mediaInfo.getMetadata();
                if (preRollMetadata != null) {
                    item.title = preRollMetadata.getString(MediaMetadata.KEY_TITLE);
                    item.description = preRollMetadata.getString(MediaMetadata.KEY_SUBTITLE);
                    List<WebImage> images = preRollMetadata.getImages();
                    if (images != null && images.size() > 0) {
                        item.imageUrl = mediaInfo.getMetadata().getImages().get(0).getUrl().toString();
                    }
                }

                item.lqUrl = preRollUrl;
                item.hqUrl = preRollUrl;
                item.mimeType = "audio/mp3";

                preRollUrl = null;
                preRollPlaying = true;

                pendingMedia = mediaInfo;
                pendingCustomData = customData;
                pendingShouldStartPlayback = shouldStartPlayback;
                pendingStartPoint = startPoint;

                // castOnDemand() calls back into cast(). preRollUrl is already null by then, so
                // the recursion goes down the normal branch only once. The pre-roll is always
                // started, from its beginning, whatever shouldStartPlayback and startPoint ask for;
                // startPoint is kept for the pending media.
                castOnDemand(true, 0, customData);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }

        } else {

            Log.d(TAG, "preRollUrl: null");

            mSelectedMedia = mediaInfo;

            // Only one load thread should act. An earlier runnable is flagged dead, so its
            // idle-wait loop and load step are skipped.
            if (castRunnable != null) {
                castRunnable.kill();
            }

            // If there is a multicast session going on, it is probably still running. Else we will be taking control (of this) if we stop an existing session
            if (!isMulticastSession()) {
                takingControl = true;
            }
            stop();

            // Loading runs on a new thread because it may resolve playlist files over the network
            // and poll the receiver with sleeps.
            castRunnable = new CastRunnable() {

                @Override
                public void run() {

                    try {

                        if (shouldStartPlayback) {

                            updateAndPostState(PlayerState.BUFFERING, "");

                            // Stream a .pls or .m3u stream
                            if (    mediaInfo.getContentType().equals("audio/x-scpls") ||
                                    mediaInfo.getContentId().endsWith(".m3u")
                                    ) {

                                GetStreamingUrl getStreamingUrl = new GetStreamingUrl(context.getApplicationContext());
                                for (String url : getStreamingUrl.getStreamingUrl(mediaInfo.getContentId())) {

                                    String type = null;
                                    try { type = new URL(url).openConnection().getContentType(); } catch (IOException e) { e.printStackTrace(); }

                                    mSelectedMedia = new MediaInfo.Builder(
                                            url
                                    )
                                            .setContentType(type)
                                            .setStreamType(mediaInfo.getStreamType())
                                            .setMetadata(mediaInfo.getMetadata())
                                            .setCustomData(mediaInfo.getCustomData())
                                            .build();

                                    break;
                                }
                            }

                            // Ensure the Chromecast is in an idle state before attempting to load
                            while (mCastManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE && isAlive()) {

                                Log.d(TAG, "Waiting for idle state before cast...");

                                Thread.sleep(250);

                            }

                            if (isAlive()) {
                                // streamIsStarting is set before loadMedia, so the IDLE reported
                                // while the new item loads is ignored by updatePlayerStatus. The
                                // media always autoplays here.
                                streamIsStarting = true;
                                mCastManager.loadMedia(mSelectedMedia, true, startPoint, customData);
                            }

                        } else {
                            if (mCastManager.isRemoteMediaPlaying()) {
                                updateAndPostState(PlayerState.PLAYING, "");
                            } else {
                                playbackComplete();
                            }
                        }

                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                        // During the window between onConnected and onApplicationConnected, a
                        // missing connection is expected. Only a toast is shown, with no ERROR
                        // state.
                        if (gettingReady) {
                            toastMessage(R.string.chromecast_getting_ready);
                        } else {
                            onCastFailed(R.string.chromecast_no_connection);
                        }
                        playbackComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onCastFailed(R.string.chromecast_unknown_exception);
                        playbackComplete();
                    }
                }

            };

            new Thread(castRunnable).start();

        }

        // Runs right after the thread is started, so every cast() marks the stream live.
        // castOnDemand sets it back to false after its cast() returns.
        streamIsLive = true;

    }

    /**
     * Load a Chromecast OnDemand stream
     *
     * @param shouldStartPlayback Whether or not to start playback when the stream is loaded
     * @param startPoint The starting point (in milliseconds) into the track that the track should
     *                   start on the Cast device; similar to {@link #seekTo(int)}
     * @param customData An extra JSONObject that is sent to the receiver with the stream cast
     */
    public void castOnDemand(boolean shouldStartPlayback, int startPoint, JSONObject customData) {

        if (mCastManager == null || !isConnected()) {
            return;
        }

        Log.d(TAG, "castOnDemand()");

        // Get the correct OnDemand item using the playlist index
        OnDemandItem item = playlist.get(playlistIdx);

        // Create the MediaMetadata object to pass metadata items to the Chromecast
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(KEY_MEDIA_ID, item.id);
        metadata.putString(MediaMetadata.KEY_TITLE, item.title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, item.description);

        // Add an image to the MediaMetadata object if required
        if (item.imageUrl != null) {
            metadata.addImage(new WebImage(Uri.parse(item.imageUrl)));
        }

        // Build the MediaInfo object based on the selected OnDemand item
        MediaInfo mediaInfo =  new MediaInfo.Builder(
                                item.hqUrl)
                            .setContentType(generateChromcastMimeType(item.mimeType))
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                .setMetadata(metadata)
                            .setCustomData(customData)
                            .build();

        // Cast the stream
        cast(mediaInfo, shouldStartPlayback, startPoint, customData);

        // Marked on-demand only after cast() has run, so cast()'s own streamIsLive = true is
        // overridden.
        streamIsLive = false;

    }

    /**
     * Generate the required mime type for the Cast receiver
     *
     * @param mimeType The original mime type
     * @return The converted mime type
     */
    private String generateChromcastMimeType(String mimeType) {

        // Null becomes an empty type. Any HLS-style type containing "x-mpegurl" is reduced to
        // "application/x-mpegurl". Other types pass through unchanged.
        if (mimeType == null) {
            return "";
        } else if (mimeType.toLowerCase().contains("x-mpegurl")) {
            return "application/x-mpegurl";
        } else {
            return mimeType;
        }

    }

    /**
     * Display a toast message on the UI thread
     *
     * @param resId The message resource to toast
     */
    private void toastMessage(final int resId) {
        if (resId < 0) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        };
        // Toasts must run on the main thread, and this is called from the load thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Enable or disable the lock screen image
     *
     * @param enabled 'True' if the lock screen image should be enabled; 'False' otherwise
     */
    public void setLockScreenImageEnabled(Boolean enabled) {

        if (mCastManager == null) {
            return;
        }

        mCastManager.setDisableLockScreenImage(!enabled);

    }

    /**
     * Clear the OnDemand info database
     */
    public void clearOnDemandInfo() {

        if (infoManager == null) {
            return;
        }

        infoManager.reset();

    }

    /**
     * Get the {@link com.renvolia.framework.player.OnDemandInfo} associated with the OnDemand
     * item ID
     *
     * @param id The OnDemand item ID
     * @return The {@link com.renvolia.framework.player.OnDemandInfo} associated with the OnDemand
     * item ID, or 'null' if there is no associated item
     */
    public OnDemandInfo getOnDemandInfo(String id) {

        if (infoManager == null) {
            return null;
        }

        return infoManager.getOnDemandInfo(id);

    }

    // Progress timer
    private Timer mProgresssTimer;

    /**
     * Restart the Cast (OnDemand) stream player progress timer
     */
    private void restartTrickplayTimer() {

        Log.d(TAG, "restartTrickplayTimer()");

        // Bypass if currently playing a live item
        if (isLive() && !isPreRollPlaying()) {
            return;
        }

        // Cancel any earlier timer first, so at most one progress task runs at a time.
        stopTrickplayTimer();

        mProgresssTimer = new Timer();
        // First tick after 100 ms, then one every second at a fixed rate. It runs on the Timer's
        // own thread, not the UI thread.
        mProgresssTimer.scheduleAtFixedRate(new UpdateProgressTask(), 100, 1000);

    }

    /**
     * Stop the Cast (OnDemand) stream player progress timer
     */
    private void stopTrickplayTimer() {
        if (mProgresssTimer != null) {
            mProgresssTimer.cancel();
        }
    }


    /*==========================================
	| SERVICE INTERFACE
    ==========================================*/

    @Override
    public void pauseResumeOnDemand() {

        Log.d(TAG, "pauseResumeOnDemand()");

        if (!isMediaLoaded() || isLive()) {
            return;
        }

        try {

            if (isPlaying()) {

                mCastManager.pause();

            } else {

                mCastManager.play();

            }

        } catch (TransientNetworkDisconnectionException e) {

            e.printStackTrace();

        } catch (NoConnectionException e) {

            e.printStackTrace();

        } catch (CastException e) {

            e.printStackTrace();

        }

    }

    public void next(int startPoint) {

        Log.d(TAG, "next()");
        if (isLive()) {
            return;
        }

        try {
            int idx = getOnDemandNextPlaylistIdx();
            if (idx > -1) {
                // The index moves before castOnDemand, which reads playlistIdx. NEXT then STOPPED
                // are posted before the new item starts. -1 means there is no next item, and
                // nothing happens.
                playlistIdx = idx;
                updateAndPostState(PlayerState.NEXT, "");
                updateAndPostState(PlayerState.STOPPED, "");
                castOnDemand(true, startPoint, new JSONObject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void previous(int startPoint) {

        Log.d(TAG, "previous()");
        if (isLive()) {
            return;
        }

        try {
            int idx = getOnDemandPreviousPlaylistIdx();
            if (idx > -1) {
                playlistIdx = idx;
                updateAndPostState(PlayerState.PREVIOUS, "");
                updateAndPostState(PlayerState.STOPPED, "");
                castOnDemand(true, startPoint, new JSONObject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void next() {
        next(0);
    }

    @Override
    public void rewind() {

        Log.d(TAG, "rewind()");

        if (!isMediaLoaded() || isLive()) {
            return;
        }

        try {
            // A rewind past the start clamps to 0. Example: position 10000 ms minus 15000 ms gives
            // -5000, so the seek goes to 0.
            long seekTo = getOnDemandPosition() - rewindSeekDuration;
            if (seekTo > 0) {
                seekTo((int) seekTo);
            } else {
                seekTo(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forward() {

        Log.d(TAG, "forward()");

        if (!isMediaLoaded() || isLive()) {
            return;
        }

        try {
            long seekTo = getOnDemandPosition() + forwardSeekDuration;
            // A forward seek that would reach or pass the end moves to the next playlist item
            // instead. Example: position 170000 ms plus the default 300000 ms is past a 180000 ms
            // track, so next() is called.
            if (seekTo < getOnDemandDuration()) {
                seekTo((int) seekTo);
            } else {
                next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void previous() {
        previous(0);
    }

    public void seekTo(int msec) {

        Log.d(TAG, "seekTo(" + msec + ")");

        if (!isMediaLoaded() || isLive()) {
            return;
        }

        try {
            mCastManager.seek(msec);
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

    }

    public PlayerState getOnDemandState() {
        return isMediaLoaded() && !isLive() ? mPlaybackState : PlayerState.IDLE;
    }

    public int getOnDemandDuration() {

        // Live or unloaded media reports Integer.MAX_VALUE, so forward seeks never jump to the
        // next item and progress reads as 0%. A pre-roll reports its real duration. -1 means the
        // receiver could not be asked.
        if (!isMediaLoaded() || (isLive() && !isPreRollPlaying())) {
            return Integer.MAX_VALUE;
        }

        if (mSelectedMedia == null) {
            return Integer.MAX_VALUE;
        }

        try {
            return (int) mCastManager.getMediaDuration();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public int getOnDemandPosition() {

        // Live or unloaded media reports 0. A pre-roll reports its real position.
        if (!isMediaLoaded() || (isLive() && !isPreRollPlaying())) {
            return 0;
        }

        try {
            return (int) mCastManager.getCurrentMediaPosition();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return 0;

    }

    public boolean isStopped() {

        // True only while connected with nothing playing or paused. Live media can never count as
        // paused, so a connected live stream that is not playing reads as stopped.
        return isConnected() && !(isPlaying() || isPaused());

    }

    public boolean isOnDemandPlaying() {

        return !isLive() && isPlaying();

    }

    /**
     * Determine if the Cast receiver is currently playing a live media item
     *
     * @return True if the Cast receiver is currently playing a live media item; 'False' otherwise
     */
    public boolean isLivePlaying() {

        return isLive() && isPlaying();

    }

    @Override
    public boolean isPlaying() {

        if (!isMediaLoaded()) {
            return false;
        }

        try {
            return mCastManager.isRemoteMediaPlaying();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void play() {

        Log.d(TAG, "play()");

        if (!isConnected()) {
            return;
        }

        if (mSelectedMedia != null) {
            // Replays the last selected or remote media from the start. Its custom data is not
            // passed again, so no session GUID is added.
            cast(mSelectedMedia, true, 0, null);
        }

    }

    @Override
    public boolean isPaused() {

        if (!isMediaLoaded() || isLive()) {
            return false;
        }

        try {
            return mCastManager.isRemoteMediaPaused();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;

    }

    @Override
    public void stop() {

        Log.d(TAG, "stop()");

        // isStopping blocks repeat stop() calls until the receiver reports IDLE or
        // playbackComplete runs. Without loaded media the call does nothing.
        if (!isMediaLoaded() || isStopping) {
            return;
        }

        try {
            isStopping = true;
            mCastManager.stop();
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Disconnect from the Cast device
     */
    public void disconnect() {

        if (mCastManager == null) {
            return;
        }

        mCastManager.disconnect();

    }

    public boolean isLive() {

        // A pre-roll always counts as live, even one placed before on-demand media. This is why
        // the seek and pause controls ignore it.
        return isPreRollPlaying() || streamIsLive;

    }

    /**
     * Determine if media is loaded on the Cast receiver
     *
     * @return True if media is loaded on the Cast receiver; 'False' otherwise
     */
    public boolean isMediaLoaded() {

        if (!isConnected()) {
            return false;
        }

        try {
            return mCastManager.isRemoteMediaLoaded();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Determine if the Cast manager currently has a connection to a Cast device
     *
     * @return True if there is a Cast connection active; 'False' otherwise
     */
    @Override
    public boolean isConnected() {

        if (mCastManager == null) {
            return false;
        }

        return mCastManager.isConnected();

    }

    /**
     * Get the {@link com.google.android.gms.cast.MediaInfo} object associated with the currently
     * connected Cast device
     *
     * @return The {@link com.google.android.gms.cast.MediaInfo} object associated with the
     * connected Cast device. 'Null' is returned if there is no connection available
     */
    public MediaInfo getMediaInfo() {

        if (mCastManager == null) {
            return null;
        }

        try {

            return mCastManager.getRemoteMediaInformation();

        } catch (TransientNetworkDisconnectionException e) {

            e.printStackTrace();

        } catch (NoConnectionException e) {

            e.printStackTrace();

        }

        return null;

    }

    /**
     * Stop all currently playing tracks and clear all OnDemand streams from the receiver queue
     */
    public void resetPlayer() {

        stop();
        clearQueue();

    }

    /**
     * Clear all OnDemand streams and clear the queued stream in the receiver queue
     */
    public void clearQueue() {

        if (mCastManager == null) {
            return;
        }

        try {

            mCastManager.queueClear(null);

        } catch (TransientNetworkDisconnectionException e) {

            e.printStackTrace();

        } catch (NoConnectionException e) {

            e.printStackTrace();

        }

    }

    /**
     * Update the playback state of the service to stopped for the provided item
     */
    private void playbackComplete() {

        // Resets the stop guard and the timer before posting STOPPED. Several disconnect callbacks
        // rely on this.
        stopTrickplayTimer();
        isStopping = false;

        updateAndPostState(PlayerState.STOPPED, "");

    }

    private String getString(int resId) {

        if (context == null) {
            return "";
        }

        return context.getString(resId);

    }

    /**
     * Post an error state and stop playback on Cast failure
     *
     * @param errorResId Error string resource
     */
    private void onCastFailed(int errorResId) {

        updateAndPostState(PlayerState.ERROR, getString(errorResId));
        stop();
    }

    /**
     * Update the service playback state and post the update
     *
     * @param playbackState The updated playback state
     * @param errorMsg The error message
     */
    public void updateAndPostState(PlayerState playbackState, String errorMsg) {

        updateAndPostState(playbackState, errorMsg, null);

    }

    /**
     * Update the service playback state and post the update
     *
     * @param playbackState The updated playback state
     * @param errorMsg The error message
     * @param bundleData Extra data to post with the state
     */
    public void updateAndPostState(
        PlayerState playbackState,
        String errorMsg,
        Bundle bundleData
    ) {

        // With no Cast connection, nothing is posted and mPlaybackState keeps its last value.
        if (!isConnected()) {
            return;
        }

        // Always post the Chromecast hijack state
        if (playbackState != PlayerState.CHROMECAST_HIJACK) {

            // Do not post session states, unless necessary
            if (!postMulticastSessionStates && isMulticastSession()) {
                return;
            }

        }

        // The state is stored before updateNotification() so the notification sees the new state.
        this.mPlaybackState = playbackState;

        // Update the notification as required
        updateNotification();

        // Obtain a new message
        Message message = new StateUpdateHandler(Looper.getMainLooper(), listener, odListener, listeners)
            .obtainMessage();

        // Initialize the message bundle
        Bundle data = new Bundle();
        // The state travels as its int value and is decoded with PlayerState.valueOf in the
        // handler. "live" picks which listener receives it. bundleData is applied last, so its
        // keys override state, live and error.
        data.putInt("state", PlayerState.getValue(playbackState));
        data.putBoolean("live", isLive());
        data.putString("error", errorMsg);
        if (bundleData != null) {
            data.putAll(bundleData);
        }

        // Set the data and notify the handler
        message.setData(data);
        message.sendToTarget();

    }

    /**
     * Update the current playback state of the Cast player
     */
    private void updatePlayerStatus() {

        Log.d(TAG, "updatePlayerStatus()");

        switch (mCastManager.getPlaybackStatus()) {

            case MediaStatus.PLAYER_STATE_PLAYING:

                Log.d(TAG, "MediaStatus.PLAYER_STATE_PLAYING");

                updateAndPostState(PlayerState.PLAYING, "");
                // The timer is restarted on every PLAYING report. For a live stream with no
                // pre-roll it is not started at all.
                restartTrickplayTimer();
                // The pre-roll quartile tracking starts from PRE_ROLL_STARTED each time the
                // receiver reports PLAYING. UpdateProgressTask then moves it forward.
                if (preRollPlaying) {
                    preRollState = PlayerState.PRE_ROLL_STARTED;
                    updateAndPostState(preRollState, "");
                }
                streamIsStarting = false;

                break;

            case MediaStatus.PLAYER_STATE_PAUSED:

                Log.d(TAG, "MediaStatus.PLAYER_STATE_PAUSED");

                updateAndPostState(PlayerState.PAUSED, "");
                stopTrickplayTimer();

                streamIsStarting = false;

                break;

            case MediaStatus.PLAYER_STATE_IDLE:

                Log.d(TAG, "MediaStatus.PLAYER_STATE_IDLE");

                // The receiver reaching IDLE ends any stop(). Clearing isStopping lets the next
                // stop() call go through.
                isStopping = false;
                stopTrickplayTimer();

                int idleReason = mCastManager.getIdleReason();

                if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
                    Log.d(TAG, "session was interrupted");
                }

                // While a load this sender started is still on its way, the receiver may report
                // IDLE first. streamIsStarting suppresses that IDLE, so the pre-roll handover and
                // auto-advance do not fire. Any PLAYING, PAUSED or BUFFERING status clears the
                // flag.
                if (!streamIsStarting) {

                    updateAndPostState(PlayerState.IDLE, "");

                    // Load the pending stream following the pre-roll track completing
                    if (pendingMedia != null) {

                        updateAndPostState(PlayerState.PRE_ROLL_STOPPED, "");
                        updateAndPostState(PlayerState.PRE_ROLL_COMPLETE, "");

                        // cast() runs while preRollPlaying is still true. The flags are cleared
                        // right after, and isLive() keeps reporting true until then.
                        boolean pendingIsLive = streamIsLive;
                        cast(pendingMedia, pendingShouldStartPlayback, pendingStartPoint, pendingCustomData);
                        streamIsLive = pendingIsLive;

                        preRollPlaying = false;
                        preRollState = PlayerState.IDLE;

                        pendingMedia = null;

                    } else {

                        // Auto-advance happens only when the track finished on its own. Stops,
                        // errors and interruptions leave the playlist index where it is. next()
                        // itself returns early for live streams.
                        if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                            next();
                        }

                    }

                }

                break;

            case MediaStatus.PLAYER_STATE_BUFFERING:

                Log.d(TAG, "MediaStatus.PLAYER_STATE_BUFFERING");

                updateAndPostState(PlayerState.BUFFERING, "");
                streamIsStarting = false;

                break;

            default:

                Log.d(TAG, "MediaStatus.???");

                break;

        }

    }

    private boolean streamIsStarting;

    @Override
    public void cleanUp() {

        try {

            // Stop any thread as required
            if (castRunnable != null) {
                castRunnable.kill();
            }

            // Remove the notification and service bind as required
            if (mServiceBound) {
                mChromecastService.cancelNotification();
                context.unbindService(mServiceConnection);
                mServiceBound = false;
            }

            // Remove the video cast consumer as required
            if (mCastManager != null) {
                mCastManager.removeVideoCastConsumer(mCastConsumer);
            }

            // Remove the timer as required
            stopTrickplayTimer();

            // Close the streaming info database if required
            if (infoManager != null) {
                infoManager.closeDb();
                // Nulled so that later info lookups return null instead of using a closed
                // database.
                infoManager = null;
            }

        } catch (Exception e) {

            Log.e(TAG, Log.getStackTraceString(e));

        }

    }

    /**
     * Service connection
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AimChromecastService.ChromecastBinder binder = (AimChromecastService.ChromecastBinder) service;

            mChromecastService = binder.getService();
            mChromecastService.setNotificationBuilder(notificationBuilder);
            // The service receives the singleton, not a reference tied to this connection object.
            mChromecastService.setListener(getInstance());

            mServiceBound = true;
        }
    };

    /**
     * Cast connection
     */
    private class AimCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onApplicationConnected(
            ApplicationMetadata appMetadata,
            String sessionId,
            boolean wasLaunched
        ) {

            // Hold the connected state for future reconnects
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean(KEY_CONNECTED, true).apply();

            connectionState = ConnectionState.CONNECTED;

            cancelNotification();

            setChanged();
            notifyObservers(connectionState);

            // Ends the "getting ready" window, so load failures from now on post ERROR instead of
            // a toast.
            gettingReady = false;
        }

        @Override
        public void onConnected() {
            // A fresh connection counts as taking control, so the first metadata update after
            // connecting does not disconnect us because of media left on the receiver by another
            // sender.
            gettingReady = true;
            takingControl = true;
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            updateAndPostState(PlayerState.ERROR, getString(R.string.unexpected_chromecast_disconnect));
            playbackComplete();
            gettingReady = false;
            streamIsStarting = false;
        }

        @Override
        public void onDisconnectionReason(int reason) {

            // Keep the connected state only for reason 1; clear it otherwise
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (reason == 1) {
                sp.edit().putBoolean(KEY_CONNECTED, true).apply();
            } else {
                sp.edit().putBoolean(KEY_CONNECTED, false).apply();
            }

            playbackComplete();

            connectionState = ConnectionState.DISCONNECTED;

            setChanged();
            notifyObservers(connectionState);

            cancelNotification();

            gettingReady = false;

            streamIsStarting = false;

        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            Log.d(TAG, "onRemoteMediaPlayerMetadataUpdated()");

            try {
                mSelectedMedia = mCastManager.getRemoteMediaInformation();

                // If there is a multicast session going on, ensure we vet it and post to the appropriate method
                if (isMulticastSession() && !takingControl) {
                    updateAndPostState(PlayerState.CHROMECAST_HIJACK, "");
                    disconnect();

                } else if (takingControl) {
                    takingControl = isMulticastSession();
                }

            }

            catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            // Any non-zero load status is reported as an unsupported format.
            if (statusCode != 0){
                onCastFailed(R.string.chromecast_unsupported_format);
            }
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            onCastFailed(resourceId);
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            updatePlayerStatus();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            playbackComplete();
        }

        @Override
        public void onConnectivityRecovered() {
            cancelNotification();
            setChanged();
            notifyObservers(ConnectionState.CONNECTED);
        }

        @Override
        public void onMediaQueueOperationResult(int operationId, int status) {
            Log.d(TAG, "onMediaQueueOperationResult(" + operationId + "," + status + ")");
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {

            setChanged();

            if (castPresent) {
                notifyObservers(ConnectionState.CAST_DEVICES_PRESENT);
            } else {
                notifyObservers(ConnectionState.NO_CAST_DEVICES_PRESENT);
            }

        }

    }

    /**
     * Set the URI of the stream to be played through the Chromecast
     *
     * @param url The stream to be used
     * @param title The title of the stream
     * @param description The description of the stream
     */
    public void setSelectedStream(String url, String title, String description) {

        Log.d(TAG, "setSelectedStream ()");

        playlist = new ArrayList<>();
        playlistIdx = 0;
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);

        item.title = title;
        item.description = description;
        item.lqUrl = url;
        item.hqUrl = url;

        // Explicitly set loop mode to false
        loop = false;

    }

    /**
     * Set the URI of the stream to be played through the Chromecast
     *
     * @param id The ID of the stream
     * @param url The stream to be used
     * @param title The title of the stream
     * @param description The description of the stream
     */
    public void setSelectedStream(String id, String url, String title, String description) {

        Log.d(TAG, "setSelectedStream ()");

        playlist = new ArrayList<>();
        playlistIdx = 0;
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);

        item.id = id;
        item.title = title;
        item.description = description;
        item.lqUrl = url;
        item.hqUrl = url;

        // Explicitly set loop mode to false
        loop = false;

    }

    /**
     * Set the URI of the stream to be played through the Chromecast
     *
     * @param id The ID of the stream
     * @param lqUrl The low quality stream URL
     * @param hqUrl The high quality stream URL
     * @param title The title of the stream
     * @param description The description of the stream
     * @param imageUrl The imageURL of the stream
     */
    public void setSelectedStream(String id, String lqUrl, String hqUrl, String title, String description, String imageUrl) {

        Log.d(TAG, "setSelectedStream ()");

        playlist = new ArrayList<>();
        playlistIdx = 0;
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);

        item.id = id;
        item.title = title;
        item.description = description;
        item.lqUrl = lqUrl;
        item.hqUrl = hqUrl;
        item.imageUrl = imageUrl;

        // Explicitly set loop mode to false
        loop = false;

    }

    /**
     * Set the URI of the stream to be played through the Chromecast
     *
     * @param onDemandItem The {@link com.renvolia.framework.player.OnDemandItem} to be used
     */
    public void setSelectedStream(OnDemandItem onDemandItem) {

        Log.d(TAG, "setSelectedStream ()");

        if (onDemandItem == null) {
            return;
        }

        playlist = new ArrayList<>();
        playlistIdx = 0;
        playlist.add(onDemandItem);

        // Explicitly set loop mode to false
        loop = false;

    }

    /**
     * Set the OnDemand playlist
     *
     * @param onDemandItems The playlist items
     * @param setPlaylistIdx The index of the active item; reset to 0 if out of range
     * @param setLoop Whether the playlist loops
     */
    public void setSelectedStreamList(OnDemandItem[] onDemandItems, int setPlaylistIdx, boolean setLoop) {

        Log.d(TAG, "setSelectedStreamList ()");

        // The array is copied into a new list. An index past the end resets to 0. A negative index
        // is kept as it is.
        playlist = new ArrayList<>(Arrays.asList(onDemandItems));
        this.playlistIdx = setPlaylistIdx;

        // Only the upper bound is checked here.
        if (this.playlistIdx >= playlist.size()) {
            this.playlistIdx = 0;
        }

        this.loop = setLoop;

    }

    /**
     * Set the OnDemand playlist
     *
     * @param onDemandItems The playlist items
     * @param setPlaylistIdx The index of the active item; reset to 0 if out of range
     * @param setLoop Whether the playlist loops
     */
    public void setSelectedStreamList(ArrayList<? super OnDemandItem> onDemandItems, int setPlaylistIdx, boolean setLoop) {

        Log.d(TAG, "setSelectedStreamList ()");

        // The caller's list is used directly, not copied, so later changes the caller makes to it
        // show up in the playlist.
        playlist = (ArrayList<OnDemandItem>) onDemandItems;
        this.playlistIdx = setPlaylistIdx;

        if (this.playlistIdx >= playlist.size()) {
            this.playlistIdx = 0;
        }

        this.loop =  setLoop;

    }

    public OnDemandItem getSelectedStream() {

        return playlist.get(playlistIdx);

    }

    public int getOnDemandPlaylistIdx() {
        return playlistIdx;
    }

    public void setOnDemandPlaylistIdx(int newPlaylistIdx) {

        if (playlist == null) {
            return;
        }

        // No need to change the index if it is not going to change
        if (playlistIdx == newPlaylistIdx) {
            return;
        }

        // Indexes past the end are ignored. Changing to a new index casts that item from the start
        // right away. STOPPED is posted only if something was playing.
        if (newPlaylistIdx >= playlist.size()) {
            return;
        }

        playlistIdx = newPlaylistIdx;

        if (isPlaying()) {
            updateAndPostState(PlayerState.STOPPED,"");
        }

        castOnDemand(true, 0, new JSONObject());

    }

    /**
     * Update the index of the active stream in the current playlist
     *
     * @param newPlaylistIdx The new stream index
     */
    public void updateOnDemandPlaylistIdx(int newPlaylistIdx) {

        if (playlist == null) {
            return;
        }

        // No need to change the index if it is not going to change
        if (playlistIdx == newPlaylistIdx) {
            return;
        }

        // Same bounds rules as setOnDemandPlaylistIdx, but this only moves the index and casts
        // nothing.
        if (newPlaylistIdx >= playlist.size()) {
            return;
        }

        playlistIdx = newPlaylistIdx;

    }

    public int getOnDemandNextPlaylistIdx() {
        return getOnDemandNextPlaylistIdx(playlistIdx);
    }

    /**
     * Next index with wrap when loop is set. When ignorePlayed is set, items that count as played
     * are skipped by recursing from the candidate. Coming back to the current index returns -1,
     * which ends the search when every other item is played. Example: size 3, index 2, loop on,
     * gives 0. Loop off gives -1.
     */
    public int getOnDemandNextPlaylistIdx(int playlistIdx) {

        int idx = -1;

        if (playlistIdx < playlist.size() - 1) {
            idx = playlistIdx + 1;
        } else if (loop && (playlistIdx == playlist.size() - 1)) {
            idx = 0;
        }

        if (idx == this.playlistIdx) {
            return -1;
        }

        if (idx != -1 && ignorePlayed && isPlayed(idx)) {
            return getOnDemandNextPlaylistIdx(idx);
        } else {
            return idx;
        }

    }

    public int getOnDemandPreviousPlaylistIdx() {
        return getOnDemandPreviousPlaylistIdx(playlistIdx);
    }

    /**
     * Mirror of the next-index search, wrapping from 0 to the last item when loop is set. It stops
     * with -1 on returning to the current index.
     */
    public int getOnDemandPreviousPlaylistIdx(int playlistIdx) {

        int idx = -1;

        if (playlistIdx > 0) {
            idx = playlistIdx - 1;
        } else if (loop && (playlistIdx == 0)) {
            idx = playlist.size() - 1;
        }

        if (idx == this.playlistIdx) {
            return -1;
        }

        if (idx != -1 && ignorePlayed && isPlayed(idx)) {
            return getOnDemandPreviousPlaylistIdx(idx);
        } else {
            return idx;
        }

    }

    public void setOnDemandIgnorePlayed(boolean ignorePlayed, int playedPercent) {

        this.ignorePlayed = ignorePlayed;
        this.playedPercent = playedPercent;

    }

    /**
     * An item counts as played when its stored position is at least playedPercent of its duration.
     * Example: 81000 of 90000 ms is 90%, so with the default 90 it is played. A zero duration
     * throws and is swallowed, which counts as unplayed. So does an item with no stored info.
     */
    private boolean isPlayed(int playlistIdx) {

        boolean result = false;

        OnDemandInfo info = getOnDemandInfo(playlist.get(playlistIdx).id);
        if (info != null) {
            try {
                // position * 100 is computed before the division, so the integer division does not
                // truncate to zero.
                result = (((info.position * 100) / info.duration) >= playedPercent);
            } catch (Exception e) { }
        }

        return result;

    }

    /**
     * Set OnDemand forward seek duration in milliseconds
     *
     * @param forw Duration in milliseconds
     */
    public void setForwardSeekDuration(int forw) {

        forwardSeekDuration = forw;

    }

    /**
     * Set OnDemand rewind seek duration in milliseconds
     *
     * @param rew Duration in milliseconds
     */
    public void setRewindSeekDuration(int rew) {

        rewindSeekDuration = rew;

    }

    /**
     * Pre-roll listener
     */
    private PreRollListener preRollListener;

    /**
     * Set the pre-roll listener
     *
     * @param listener The listener
     */
    public void setPreRollListener(PreRollListener listener) {

        Log.d(TAG, "setPreRollListener ()");

        this.preRollListener = listener;

    }

    /**
     * Set a URL of a pre-roll track to be played before the next cast item. While the pre-roll
     * track is playing, a {@link #isPreRollPlaying()} call will return true. The URL is cleared
     * once the pre-roll track is cast, so it should be set each time it is required.
     *
     * @param url The pre-roll stream
     */
    public void setPreRollUrl(String url) {

        Log.d(TAG, "setPreRollUrl (" + url + ")");

        // Setting a URL cancels any pre-roll-playing flag. The URL is used on the next cast()
        // only.
        this.preRollUrl = url;
        preRollPlaying = false;

    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    public void stopPreRoll() {
        Log.d(TAG, "stopPreRoll ()");
        // TODO: implement
    }

    /**
     * Decides whether the media on the receiver was cast by another sender. It returns true only
     * when the media's custom data carries a session GUID that differs from this instance's GUID.
     * No selected media, no custom data, no GUID key or a JSON failure all count as "not
     * multicast", so this sender is free to take control.
     */
    private boolean isMulticastSession() {

        Log.d(TAG, "isMulticastSession()");
        Log.d(TAG, "sessionGuid: " + sessionGuid);

        // We have no media info, so we must take control immediately
        if (mSelectedMedia == null) {
            return false;
        }

        // Determine if the session GUID is the same as the stored session GUID
        JSONObject customData = mSelectedMedia.getCustomData();
        if (customData == null || !customData.has(KEY_SESSION_GUID)) {
            return false;
        }

        // Check the session for the session GUID
        try {
            String metadataSessionGuid = customData.getString(KEY_SESSION_GUID);
            Log.d(TAG, "metadataSessionGuid: " + metadataSessionGuid);
            // The GUID is created once per process in getInstance(). Media cast by this same
            // process always matches and is never treated as multicast.
            if (metadataSessionGuid != null && !metadataSessionGuid.equals(sessionGuid)) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    private boolean postMulticastSessionStates = false;

    /**
     * If this application is a participant of a multicast Cast session, determine if the application
     * should post its playback states or not. By default this option is set to false.
     *
     * @param postMulticastSessionStates 'True' if playback states should be posted from this application
     *                                   in a multicast session, 'False' otherwise
     */
    public void setPostMulticastSessionStates(boolean postMulticastSessionStates) {

        this.postMulticastSessionStates = postMulticastSessionStates;

    }

    /**
     * Update the notification using the provided text
     *
     * @param text The text to use for the notification
     */
    public void showNotification(String text) {

        if (!mServiceBound) {
            return;
        }

        // Text is shown only while something is playing. Otherwise the notification is removed.
        if (isPlaying()) {
            mChromecastService.showNotification(text);
        } else {
            cancelNotification();
        }

    }

    /**
     * Cancel the Cast notification
     */
    private void cancelNotification() {

        // Posted to the main looper, so callers on any thread can cancel. The bound check runs at
        // execution time, not at post time.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable r = new Runnable() {

            @Override
            public void run() {

                if (!mServiceBound) {
                    return;
                }

                mChromecastService.cancelNotification();

            }

        };

        handler.post(r);

    }

    /**
     * Clear the currently playing notification
     */
    public void hideNotification() {

        cancelNotification();

    }

}
