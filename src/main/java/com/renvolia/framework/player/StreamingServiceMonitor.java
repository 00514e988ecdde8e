package com.renvolia.framework.player;

import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.Observable;

/**
 * Watches the live player state of the application and tells its observers, on the main thread,
 * each time it changes; the new PlayerState is the notification's argument. It watches while it
 * is the application's monitor (init() replaces it).
 */
public class StreamingServiceMonitor extends Observable {

    /**
     * Four polls a second, so a change reaches observers at most about 250 ms late.
     */
    private static final long POLL_INTERVAL_MS = 250;

    private final StreamingApplication app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerState lastState;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // A replaced monitor stops by not posting itself again. When no monitor is set, this
            // one keeps polling.
            if (app.monitor != null && app.monitor != StreamingServiceMonitor.this) {
                return;
            }
            check();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public StreamingServiceMonitor(StreamingApplication app) {
        this.app = app;
        lastState = app.getPlayerState();
        // Polling starts right away, and only states that differ from the one read here are
        // reported.
        handler.post(poll);
    }

    void check() {
        PlayerState state = app.getPlayerState();
        if (state != lastState) {
            lastState = state;
            // Observable notifies only after setChanged(), so this call must come first.
            setChanged();
            notifyObservers(state);
        }
    }
}
