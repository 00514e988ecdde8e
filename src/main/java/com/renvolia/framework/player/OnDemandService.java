/*
 * Routes playback commands from start intents to the one player binder that was created when a
 * client bound, and on API 21 and later also owns a media session and a controller for it. onBind
 * picks the binder from the intent's "EXO"/"NATIVE" extras, or from the static audioLibrary
 * setting when neither is present. Each process method forwards to binderSimple when it is set,
 * else to binderExo, so commands arriving before any bind do nothing. onDestroy and onTaskRemoved
 * stop playback and clear notifications through the same binder fields.
 */
package com.renvolia.framework.player;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

public class OnDemandService extends AudioService {

    /**
     * Static, so the choice is shared by every instance of the service. onBind reads it only when
     * the bind intent carries neither an "EXO" nor a "NATIVE" extra.
     */
    private static AudioLibrary audioLibrary = AudioLibrary.NATIVE;
    public static void setAudioLibrary(AudioLibrary library) {
        audioLibrary = library;
    }
    public static AudioLibrary getAudioLibrary() { return audioLibrary; }

    private MediaControllerCompat mController;
    private MediaSessionCompat mSession;

    /**
     * Normally only one of these is set. Where both are non-null, every forwarding method here
     * except onDestroy uses binderSimple.
     */
    protected OnDemandServiceBinderSimple binderSimple = null;
    protected OnDemandServiceBinderExo binderExo = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Initialise the media sessions & compat
        if (Build.VERSION.SDK_INT >= 21) {
            // The session is created on the first start command and reused afterwards, so
            // handleMediaSessionControls has a controller to call on later commands.
            if (mSession == null)
                initMediaSessions();
        }

        // A null intent carries no action to dispatch.
        if (intent == null)
            return Service.START_NOT_STICKY;

        final String action = intent.getAction();
        if (action != null) {
            // Actions are matched as full strings built from the runtime class's package plus a
            // suffix, e.g. "com.renvolia.framework.player.action.PLAY". A subclass in another
            // package therefore expects its own package as the prefix.
            if (action.equals(getClass().getPackage().getName() + ".action.PLAY"))
                processPlayRequest();
            else if (action.equals(getClass().getPackage().getName() + ".action.STOP"))
                processStopRequest();
            else if (action.equals(getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND"))
                processPauseRequest();
            else if (action.equals(getClass().getPackage().getName() + ".action.PLAY_PAUSE"))
                processPlayPauseRequest();
            else if (action.equals(getClass().getPackage().getName() + ".action.NEXT"))
                processNextRequest();
            else if (action.equals(getClass().getPackage().getName() + ".action.PREVIOUS"))
                processPreviousRequest();
            else if (action.equals(getClass().getPackage().getName() + ".action.FORWARD"))
                processForwardRequest();
            else if (action.equals(getClass().getPackage().getName() + ".action.REWIND"))
                processRewindRequest();
        }

        // Handle media session controls
        if  (android.os.Build.VERSION.SDK_INT >= 21)
            handleMediaSessionControls(intent);

        return Service.START_NOT_STICKY;

    }

    public MediaSessionCompat getMediaSession() {
        return mSession;
    }

    private boolean isPlaying() {
        if (binderSimple != null)
            return binderSimple.isPlaying();
        else if (binderExo != null)
            return binderExo.isPlaying();
        else
            return false;
    }

    /**
     * A playing stream is stopped rather than paused, so the next toggle begins again through
     * processPlayRequest.
     */
    private void processPlayPauseRequest() {
        if (isPlaying())
            processStopRequest();
        else
            processPlayRequest();
    }

    @TargetApi(21)
    private void initMediaSessions() {
        mSession = new MediaSessionCompat(getApplicationContext(), "simple player session");
        try {
            mController = new MediaControllerCompat(getApplicationContext(), mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    protected void updateNotification() {
        if (binderSimple != null)
            binderSimple.updateNotification();
        else if (binderExo != null)
            binderExo.updateNotification();
    }

    private void closeNotification() {
        if (binderSimple != null)
            binderSimple.hideNotification();
        else if (binderExo != null)
            binderExo.hideNotification();
    }

    /**
     * Handle callbacks from a media controller
     */
    @TargetApi(21)
    private void handleMediaSessionControls(Intent intent) {

        // Compares ignoring case against the bare suffixes such as ".action.PLAY", not against the
        // package-prefixed actions used in onStartCommand.
        if (intent == null || intent.getAction() == null)
            return;

        String actionString = intent.getAction();
        if (actionString.equalsIgnoreCase(".action.PLAY"))
            mController.getTransportControls().play();
        else if (actionString.equalsIgnoreCase(".action.PAUSE_ONDEMAND"))
            mController.getTransportControls().pause();
        else if (actionString.equalsIgnoreCase(".action.STOP"))
            mController.getTransportControls().stop();
        else if (actionString.equalsIgnoreCase(".action.PLAY_PAUSE"))
            if (isPlaying())
                mController.getTransportControls().pause();
            else
                mController.getTransportControls().play();

    }

    @Override
    public void onDestroy() {
        // Both binders are cleaned, not just the preferred one; for the simple binder, clean also
        // cancels its notification and stops this service.
        if (binderSimple != null)
            binderSimple.clean();
        if (binderExo != null)
            binderExo.clean();
        if (mSession != null)
            mSession.release();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // An explicit extra overrides the static setting. For example, {"EXO": true} yields the
        // Exo binder, while {"NATIVE": true} or {"EXO": false} yields the simple one, because a
        // missing "EXO" reads as false. Each bind creates a new binder and overwrites the field.
        if (intent.getExtras() != null && (intent.getExtras().containsKey("NATIVE") || intent.getExtras().containsKey("EXO"))) {
            if (intent.getExtras().getBoolean("EXO")) {
                binderExo = new OnDemandServiceBinderExo();
                binderExo.onCreate(this);
                return binderExo;
            } else {
                binderSimple = new OnDemandServiceBinderSimple();
                binderSimple.onCreate(this);
                return binderSimple;
            }
        }

        // With no extras, the static audioLibrary decides: EXO selects the Exo binder, and any
        // other value falls back to the simple binder.
        if (audioLibrary == AudioLibrary.EXO) {
            binderExo = new OnDemandServiceBinderExo();
            binderExo.onCreate(this);
            return binderExo;
        } else {
            binderSimple = new OnDemandServiceBinderSimple();
            binderSimple.onCreate(this);
            return binderSimple;
        }
    }

    /**
     * A paused stream is resumed in place, and anything else starts from the beginning of the
     * current playlist item.
     */
    protected void processPlayRequest() {
        if (binderSimple != null) {
            if (binderSimple.isPaused())
                binderSimple.pauseResumeStreaming();
            else
                binderSimple.startStreaming();
        } else if (binderExo != null) {
            if (binderExo.isPaused())
                binderExo.pauseResumeStreaming();
            else
                binderExo.startStreaming();
        }
    }

    protected void processStopRequest()
    {
        if (binderSimple != null)
            binderSimple.stopStreaming();
        else if (binderExo != null)
            binderExo.stopStreaming();
    }

    /**
     * For the simple binder this toggles, so a second pause request resumes playback.
     */
    protected void processPauseRequest() {
        if (binderSimple != null)
            binderSimple.pauseResumeStreaming();
        else if (binderExo != null)
            binderExo.pauseResumeStreaming();
    }

    protected void processNextRequest() {
        if (binderSimple != null)
            binderSimple.next();
        else if (binderExo != null)
            binderExo.next();
    }

    protected void processPreviousRequest() {
        if (binderSimple != null)
            binderSimple.previous();
        else if (binderExo != null)
            binderExo.previous();
    }

    protected void processForwardRequest() {
        if (binderSimple != null)
            binderSimple.forward();
        else if (binderExo != null)
            binderExo.forward();
    }

    protected void processRewindRequest() {
        if (binderSimple != null)
            binderSimple.rewind();
        else if (binderExo != null)
            binderExo.rewind();
    }

    /**
     * When the task is swiped away, playback stops and the notification is hidden.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (binderSimple != null) {
            binderSimple.stopStreaming();
            binderSimple.hideNotification();
        } else if (binderExo != null) {
            binderExo.stopStreaming();
            binderExo.hideNotification();
        }
    }

}
