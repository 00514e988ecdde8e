/*
 * Runs the Chromecast playback service. Started intents carry package-scoped action strings, and
 * each one becomes a call on the registered AimChromecastServiceInterface listener. On Lollipop
 * and later the same action also goes to MediaSession transport controls, whose callbacks redraw
 * the player notification. The notification is built from a client-supplied builder and media
 * button config. Its icon, large image and two text lines live in fields, so every
 * updateNotification overload can redraw it with the listener's current playing and paused flags.
 * Clients bind to get the instance and must call setListener, setNotificationBuilder and an
 * initNotification variant before commands or updates take effect.
 */
package com.renvolia.framework.chromecast;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renvolia.framework.R;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.BitmapCacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AimChromecastService extends AudioService implements AudioEventListener {
    private static final String TAG = AimChromecastService.class.getSimpleName();
    // ------------------------------------------------------------------------
    // Binder
    // ------------------------------------------------------------------------
    public class ChromecastBinder extends Binder {

        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder that onBind returns.
         */
        AimChromecastService getService() {
            // Return this service instance so clients can call public methods
            return AimChromecastService.this;
        }
    }

    /**
     * Read by audioEventReceived; the STOP action overwrites it, so a value set here holds only
     * until the next STOP intent.
     */
    public void setCancelNotificationOnStop(boolean cancelNotificationOnStop) {
        this.cancelNotificationOnStop = cancelNotificationOnStop;
    }

    /**
     * The one id passed to every updateNotification and cancel call, so each update replaces the
     * same notification instead of adding another.
     */
    protected static final int NOTIFICATION_ID = 12345678;

    /**
     * Static and shared by all instances; when true, a STOP action leaves cancelNotificationOnStop
     * false, so a later IDLE audio event does not cancel the notification.
     */
    public static boolean useNewNotificationBehaviour;

    /**
     * Callbacks the client implements: onStartCommand maps each action intent to one of the void
     * methods, and the notification code reads isPlaying and isPaused to draw the player state.
     */
    public interface AimChromecastServiceInterface {
        void play();

        void stop();

        void pauseResumeOnDemand();

        void next();

        void previous();

        void forward();

        void rewind();

        boolean isConnected();

        boolean isPlaying();

        boolean isPaused();

        void cleanUp();
    }

    /**
     * Null until setListener is called; while null, onStartCommand drops every intent and no
     * updateNotification overload redraws anything.
     */
    private AimChromecastServiceInterface listener;
    private IBinder mBinder = new ChromecastBinder();

    private AimPlayerNotificationProtocol notification;
    private AimPlayerNotification.Builder notificationBuilder;
    private boolean cancelNotificationOnStop;
    /**
     * The four fields starting here hold the last values given to any updateNotification overload
     * and are reused by overloads that omit them.
     */
    private int notificationSmallImageId = R.drawable.status;
    Bitmap notificationLargeImage;
    private String notificationLine1;
    private String notificationLine2;
    private BitmapCacheManager bitmapCacheManager;

    private MediaButtonConfig mediaButtonConfig;
    private MediaButtonConfig mediaButtonOnDemandConfig;

    public void setListener(AimChromecastServiceInterface listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Registers for AimChromecast audio events on each bind, so audioEventReceived can cancel
        // the notification when playback goes idle.
        AimChromecast.getInstance().addAudioEventListener(this);
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache is needed by the URL-based updateNotification overloads and by the download
        // task, which share it by URL key.
        bitmapCacheManager = BitmapCacheManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        if (intent != null) {
            // Without a listener the whole intent is ignored, including the media session dispatch
            // further down.
            if (listener != null) {
                // The session is created on the first handled intent, so
                // handleMediaSessionControls below always finds a controller on Lollipop and
                // later.
                if (mSession == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    initMediaSessions();
                }
                String action = intent.getAction();
                if (action != null && listener != null) {
                    // Actions are the runtime class's package name plus a suffix, for example
                    // com.renvolia.framework.chromecast.action.PLAY for this class; because
                    // getClass() is used, a subclass in another package expects its own package as
                    // prefix. Matching here is case-sensitive.
                    if (action.equals(getClass().getPackage().getName() + ".action.PLAY")) {
                        Log.d(TAG, "ACTION_PLAY");
                        listener.play();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.STOP")) {
                        Log.d(TAG, "ACTION_STOP");
                        listener.stop();
                        // With the old behaviour the flag becomes true, so the next IDLE audio
                        // event cancels the notification; with the new behaviour it is cleared and
                        // the notification stays.
                        cancelNotificationOnStop = !useNewNotificationBehaviour;
                    } else if (action.equals(getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND")) {
                        Log.d(TAG, "ACTION_PAUSE");
                        listener.pauseResumeOnDemand();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.PLAY_PAUSE")) {
                        Log.d(TAG, "ACTION_PLAY_PAUSE");
                        listener.pauseResumeOnDemand();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.NEXT")) {
                        Log.d(TAG, "ACTION_NEXT");
                        listener.next();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.PREVIOUS")) {
                        Log.d(TAG, "ACTION_PREVIOUS");
                        listener.previous();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.FORWARD")) {
                        Log.d(TAG, "ACTION_FORWARD");
                        listener.forward();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.REWIND")) {
                        Log.d(TAG, "ACTION_REWIND");
                        listener.rewind();
                    }
                }
                // Runs after the listener call, so by the time a session callback redraws the
                // notification the listener has already handled the action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    handleMediaSessionControls(intent);
                }
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /*****************************************************************
     * MEDIA SESSIONS/CONTROLS
     *****************************************************************/

    private MediaSession mSession;
    private MediaController mController;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {
        // Session and controller are tied by the session token, so transport controls sent through
        // mController arrive at the callback set below.
        mSession = new MediaSession(getApplicationContext(), "simple player session");
        mController = new MediaController(getApplicationContext(),
                mSession.getSessionToken());

        // Refresh the notification when the media controller changes playback
        mSession.setCallback(new MediaSession.Callback() {
                                 @Override
                                 public void onPlay() {
                                     super.onPlay();
                                     Log.d(TAG, "onPlay");
                                     updateNotification();
                                 }

                                 @Override
                                 public void onPause() {
                                     super.onPause();
                                     Log.d(TAG, "onPause");
                                     updateNotification();
                                 }

                                 @Override
                                 public void onSkipToNext() {
                                     super.onSkipToNext();
                                     Log.d(TAG, "onSkipToNext");
                                     updateNotification();
                                 }

                                 @Override
                                 public void onSkipToPrevious() {
                                     super.onSkipToPrevious();
                                     Log.d(TAG, "onSkipToPrevious");
                                     updateNotification();
                                 }

                                 @Override
                                 public void onFastForward() {
                                     super.onFastForward();
                                     Log.d(TAG, "onFastForward");
                                     updateNotification();
                                 }

                                 @Override
                                 public void onRewind() {
                                     super.onRewind();
                                     Log.d(TAG, "onRewind");
                                     updateNotification();
                                 }

                                 @Override
                                 public void onStop() {
                                     // Stop does not redraw the notification; removing it is left
                                     // to audioEventReceived and cancelNotification.
                                     super.onStop();
                                     Log.d(TAG, "onStop");
                                 }

                                 @Override
                                 public void onSeekTo(long pos) {
                                     super.onSeekTo(pos);
                                 }

                                 @Override
                                 public void onSetRating(Rating rating) {
                                     super.onSetRating(rating);
                                 }
                             }
        );
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleMediaSessionControls(Intent intent) {
        // Matching here ignores case, unlike onStartCommand. Only PLAY, PREVIOUS, NEXT and STOP
        // reach the transport controls, so FORWARD, REWIND and the pause actions get no session
        // callback or redraw from this path.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(getClass().getPackage().getName() + ".action.PLAY")) {
                mController.getTransportControls().play();
            } else if (action.equalsIgnoreCase(getClass().getPackage().getName() + ".action.PREVIOUS")) {
                mController.getTransportControls().skipToPrevious();
            } else if (action.equalsIgnoreCase(getClass().getPackage().getName() + ".action.NEXT")) {
                mController.getTransportControls().skipToNext();
            } else if (action.equalsIgnoreCase(getClass().getPackage().getName() + ".action.STOP")) {
                mController.getTransportControls().stop();
            } else if (action.equalsIgnoreCase(getClass().getPackage().getName() + ".action.STOP")) {
                if (listener != null) {
                    if (listener.isPlaying()) {
                        mController.getTransportControls().play();
                    } else {
                        mController.getTransportControls().stop();
                    }
                }
            }
        }
    }


    /**
     * Null until an initNotification variant runs with a builder set.
     */
    public AimPlayerNotificationProtocol getNotification() {
        return notification;
    }

    /**
     * Must be set before any initNotification variant, since they all return without building when
     * it is null.
     */
    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Stores the first text line. The notification is redrawn only when both notification and
     * listener exist; otherwise the value waits for the next redraw. The extra-text argument is
     * passed as null.
     */
    public void updateNotification(String notificationLine1) {
        this.notificationLine1 = notificationLine1;
        if (notification != null && listener != null)
            notification.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, this.notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
    }

    public void updateNotification(int notificationSmallImageId, Bitmap notificationLargeImage) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImage = notificationLargeImage;
        if (notification != null && listener != null)
            notification.updateNotification(NOTIFICATION_ID, this.notificationSmallImageId, this.notificationLargeImage, null, this.notificationLine1, this.notificationLine2, listener.isPlaying(), listener.isPaused());
    }

    /**
     * Replaces all four stored values at once and redraws under the same null checks as the other
     * overloads.
     */
    public void updateNotification(int notificationSmallImageId, Bitmap notificationLargeImage, String notificationLine1, String notificationLine2) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImage = notificationLargeImage;
        this.notificationLine1 = notificationLine1;
        this.notificationLine2 = notificationLine2;
        if (notification != null && listener != null)
            notification.updateNotification(NOTIFICATION_ID, this.notificationSmallImageId, this.notificationLargeImage, null, this.notificationLine1, this.notificationLine2, listener.isPlaying(), listener.isPaused());
    }

    /**
     * Never redraws directly. On a cache hit it only stores the bitmap, so the new image and text
     * show at the next redraw. On a miss, the download task's onPostExecute redraws with the
     * stored text once it finishes.
     */
    public void updateNotification(int notificationSmallImageId, String imageUrl, String notificationLine1, String notificationLine2) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLine1 = notificationLine1;
        this.notificationLine2 = notificationLine2;
        Bitmap image = bitmapCacheManager.getBitmapFromMemCache(imageUrl);
        if (image != null) {
            notificationLargeImage = image;
        } else {
            // A failed download yields null, and onPostExecute then clears the stored large image
            // before redrawing.
            new SetNotificationLargeBitmapFromUrlTask().execute(imageUrl);
        }
    }

    /**
     * The extra text is passed through once and not stored, so later overloads send null in its
     * place.
     */
    public void updateNotification(int notificationSmallImageId, Bitmap notificationLargeImage, String notificationLine1, String notificationLine2, String notificationExtra) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImage = notificationLargeImage;
        this.notificationLine1 = notificationLine1;
        this.notificationLine2 = notificationLine2;
        if (notification != null && listener != null)
            notification.updateNotification(NOTIFICATION_ID, this.notificationSmallImageId, this.notificationLargeImage, notificationExtra, this.notificationLine1, this.notificationLine2, listener.isPlaying(), listener.isPaused());
    }

    /**
     * Same cache-or-download path as the four-argument URL overload, but the stored text lines
     * stay unchanged.
     */
    public void updateNotification(int notificationSmallImageId, String imageUrl) {
        this.notificationSmallImageId = notificationSmallImageId;
        Bitmap image = bitmapCacheManager.getBitmapFromMemCache(imageUrl);
        if (image != null) {
            notificationLargeImage = image;
        } else {
            new SetNotificationLargeBitmapFromUrlTask().execute(imageUrl);
        }
    }

    /**
     * Also the path onPostExecute takes after a download, whatever its result.
     */
    public void updateNotification(Bitmap notificationLargeImage) {
        this.notificationLargeImage = notificationLargeImage;
        if (notification != null && listener != null)
            notification.updateNotification(NOTIFICATION_ID, notificationSmallImageId, this.notificationLargeImage, null, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
    }

    /**
     * Redraws from the stored fields alone; the media session callbacks call it after each
     * transport action.
     */
    public void updateNotification() {
        if (notification != null && listener != null) {
            notification.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
        }
    }

    /**
     * Read only when an initNotification variant builds the notification, so it must be set before
     * that call to take effect.
     */
    public void addMediaButtons(MediaButtonConfig mediaButtonConfig) {
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /**
     * Used only by the initNotificationOnDemand variants, and likewise read at build time.
     */
    public void addOnDemandMediaButtons(MediaButtonConfig mediaButtonOnDemandConfig) {
        this.mediaButtonOnDemandConfig = mediaButtonOnDemandConfig;
    }

    /**
     * channelName and obj are accepted but not used. If no builder was set, the call does nothing
     * and notification stays unchanged.
     */
    public void initNotification(Class activity, String channelName, Object obj) {
        if (notificationBuilder == null) {
            return;
        }

        // The non-on-demand variants use mediaButtonConfig; each call replaces any notification
        // built earlier.
        notification = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonConfig)
                .build(this, activity);
    }

    /**
     * Same as initNotification but builds with the on-demand button config and marks the result
     * on-demand; channelName and obj are unused here too.
     */
    public void initNotificationOnDemand(Class activity, String channelName, Object obj) {
        if (notificationBuilder == null) {
            return;
        }

        notification = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .build(this, activity);
        notification.setOnDemand(true);
    }

    /**
     * Also passes the behaviour and foreground flags to the builder; channelName and obj are not
     * used.
     */
    public void initNotification(Class activity, String channelName, Object obj, boolean useNewBehaviour, boolean showInForeground) {
        if (notificationBuilder == null) {
            return;
        }

        notification = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewBehaviour)
                .setShowNewNotificationInForeground(showInForeground)
                .build(this, activity);
    }

    public void initNotificationOnDemand(Class activity, String channelName, Object obj, boolean useNewBehaviour, boolean showInForeground) {
        if (notificationBuilder == null) {
            return;
        }

        notification = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .setUseNewNotificationBehaviour(useNewBehaviour)
                .setShowNewNotificationInForeground(showInForeground)
                .build(this, activity);
        notification.setOnDemand(true);
    }

    /**
     * Passes only the behaviour flag; the foreground setting is left to the builder's own state.
     */
    public void initNotification(Class activity, String channelName, Object obj, boolean useNewBehaviour) {
        if (notificationBuilder == null) {
            return;
        }

        notification = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewBehaviour)
                .build(this, activity);
    }

    public void initNotificationOnDemand(Class activity, String channelName, Object obj, boolean useNewBehaviour) {
        if (notificationBuilder == null) {
            return;
        }

        notification = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .setUseNewNotificationBehaviour(useNewBehaviour)
                .build(this, activity);
        notification.setOnDemand(true);
    }

    /**
     * Sets the ticker text before showing; does nothing until a notification has been built.
     */
    public void showNotification(String notificationText) {
        if (notification == null) {
            return;
        }

        notification.setTickerText(notificationText);
        notification.showNotification();
    }


    public void cancelNotification() {
        if (notification != null)
            notification.cancel(NOTIFICATION_ID);
    }


    @Override
    public void audioEventReceived(AudioEvent event) {
        // Acts only on the IDLE state and only while cancelNotificationOnStop is true; other
        // states leave the notification as it is.
        if (event.state == StreamingApplication.PlayerState.IDLE && cancelNotificationOnStop) {
            cancelNotification();
        }
    }

    /**
     * Downloads the image at the given URL off the main thread and hands the bitmap back on the
     * main thread in onPostExecute.
     */
    class SetNotificationLargeBitmapFromUrlTask extends AsyncTask<String, Void, Bitmap> {
        public SetNotificationLargeBitmapFromUrlTask() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            URL url;
            try {
                // Only params[0] is read; a malformed URL or network failure lands in the
                // IOException branch and returns null.
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, so nothing is cached in
                // that case.
                Bitmap image = BitmapFactory.decodeStream(input);

                if (image != null) {
                    // Cached under the URL string, the same key the updateNotification overloads
                    // look up.
                    bitmapCacheManager.addBitmapToMemoryCache(params[0], image);
                }
                return image;
            } catch (IOException e) {
                return null;
            } catch (Error e) {
                System.gc();
                return null;
            }

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result replaces the stored large image with null
            // before the redraw.
            updateNotification(result);

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app task, the listener cleans up first and the service then
        // stops itself.
        if (listener != null) {
            listener.cleanUp();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
