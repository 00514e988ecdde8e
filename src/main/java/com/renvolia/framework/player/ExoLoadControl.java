package com.renvolia.framework.player;

import com.google.android.exoplayer2.LoadControl;

/**
 * The player's buffering: playback starts once bufferForPlaybackMs of media is buffered
 * (bufferForPlaybackAfterRebufferMs after a stall). getCurrentBufferMs is the media buffered when
 * the player last asked, which the live binder uses as the delay of the metadata it shows.
 */
public class ExoLoadControl implements LoadControl {

    public static final int DEFAULT_MAX_BUFFER_MS = 30000;
    public static final long DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final long DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;
    private long bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS;
    private long bufferForPlaybackAfterRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;

    /**
     * Volatile because the live binder reads it from another thread than the player's.
     */
    private volatile long currentBufferMs = 0;

    public synchronized void initBuffer(int minBufferMs, int maxBufferMs, long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        // The maximum is never below the minimum; (15000, 10000) gives 15000.
        this.maxBufferMs = Math.max(minBufferMs, maxBufferMs);
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    public long getCurrentBufferMs() {
        return currentBufferMs;
    }

    @Override
    public void onPrepared() {
        // Reset so a new stream does not report the old buffer as its delay.
        currentBufferMs = 0;
    }

    @Override
    public void onStopped() {
        currentBufferMs = 0;
    }

    @Override
    public void onReleased() {
        currentBufferMs = 0;
    }

    @Override
    public synchronized boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        // Converts microseconds to milliseconds, capped at the maximum. 3,200,000 µs gives 3200
        // ms; 40 s gives 30000 by default.
        currentBufferMs = Math.min(bufferedDurationUs / 1000, maxBufferMs);
        long neededMs = rebuffering ? bufferForPlaybackAfterRebufferMs : bufferForPlaybackMs;
        // With the defaults, playback starts at 2500 ms buffered, or at 5000 ms after a stall.
        return currentBufferMs >= neededMs;
    }
}
