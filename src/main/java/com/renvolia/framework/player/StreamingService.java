package com.renvolia.framework.player;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import com.renvolia.framework.utils.Log;

/**
 * The live streaming Service. onBind gives the binder of the library chosen with setAudioLibrary
 * (StreamingServiceBinderExo for EXO, StreamingServiceBinder for NATIVE), and the service carries
 * out the play, stop, next and previous actions that the notification and the media session send
 * it (package name + ".action.PLAY" and so on).
 */
public class StreamingService extends AudioService {

    private static final String TAG = "StreamingService";

    /**
     * The library of the binders made from now on. EXO by default: the native binder keeps the
     * state and notification handling but has no player of its own.
     */
    private static AudioLibrary audioLibrary = AudioLibrary.EXO;

    /**
     * Only binders made after this call use the new library. A service that already has a binder
     * keeps it.
     */
    public static void setAudioLibrary(AudioLibrary library) {
        audioLibrary = library;
    }

    /**
     * Made on the first bind, and later binds of this service get the same one. While it is null,
     * every action is ignored.
     */
    protected StreamingServiceBinder binder = null;
    private MediaSessionCompat mediaSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = audioLibrary == AudioLibrary.EXO ? new StreamingServiceBinderExo() : new StreamingServiceBinder();
            // The binder gets the service before it is returned to any client.
            binder.onCreate(this);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, and then no action runs.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            // Actions are named after the package of the runtime class, e.g.
            // com.renvolia.framework.player.action.PLAY, so a subclass in another package answers
            // its own package's actions.
            String prefix = getClass().getPackage().getName();
            Log.d(TAG, "onStartCommand (" + action + ")");
            if (action.equals(prefix + ".action.PLAY")) {
                processPlayRequest();
            } else if (action.equals(prefix + ".action.STOP")) {
                processStopRequest();
            } else if (action.equals(prefix + ".action.NEXT")) {
                processNextRequest();
            } else if (action.equals(prefix + ".action.PREVIOUS")) {
                processPreviousRequest();
            }
        }
        // Not recreated by the system after being killed; playback needs a new start or bind.
        return START_NOT_STICKY;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    void processPlayRequest() {
        // A play request while already playing is ignored, so a repeated tap does not restart the
        // stream.
        if (binder != null && !binder.isPlaying()) {
            binder.startStreaming();
        }
    }

    void processStopRequest() {
        if (binder != null) {
            binder.stopStreaming();
        }
    }

    void processNextRequest() {
        if (binder != null) {
            binder.nextStation();
        }
    }

    void processPreviousRequest() {
        if (binder != null) {
            binder.previousStation();
        }
    }

    @Override
    public void onDestroy() {
        // The binder is shut down first, then the media session is released and cleared, and the
        // service's own teardown runs last.
        if (binder != null) {
            binder.onDestroy();
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
}
