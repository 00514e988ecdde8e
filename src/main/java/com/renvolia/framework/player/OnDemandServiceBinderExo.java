/*
 * Plays the on-demand playlist through one ExoPlayer with a single audio renderer. startStreaming
 * sets the state, notification and listeners, then prepare picks the URL by network and feeds
 * ExoPlayer an ExtractorMediaSource over OkHttpDataSource. From then on ExoPlayer's callbacks
 * drive the state: READY turns to PLAYING and starts the progress loop, ENDED moves to the next
 * item or stops, and errors end playback. The flags active, paused and prepared are shared by all
 * methods. progressTask, posted on the handler, reports and stores the position every second while
 * playing.
 */
package com.renvolia.framework.player;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.renvolia.framework.R;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

/**
 * The on-demand binder that plays the playlist items through ExoPlayer. As with the simple binder,
 * isPlaying means an item is loaded (buffering, playing or paused) until it is stopped or the
 * playlist ends. With gapless audio on, the next item is prepared straight after one ends, without
 * the STOPPED that otherwise comes between them.
 */
public class OnDemandServiceBinderExo extends OnDemandServiceBinder implements ExoPlayer.EventListener {

    private static final String TAG = "OnDemandServiceBdrExo";
    /**
     * The progress loop repeats every second while playing.
     */
    private static final int PROGRESS_INTERVAL_MS = 1000;

    private ExoPlayer exoPlayer;
    /**
     * Kept so mute and unMute can send volume messages straight to the renderer.
     */
    private final MediaCodecAudioRenderer audioRenderer;
    private final ExoLoadControl loadControl;

    private boolean gaplessAudioEnable = false;
    /** An item is loaded: set by startStreaming, cleared by stopStreaming, an error or the end. */
    private boolean active = false;

    /**
     * Every path removes this task before posting it again, so at most one copy is pending.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
        }
    };

    public OnDemandServiceBinderExo() {
        super();
        audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
        loadControl = new ExoLoadControl();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter()));
        // The player has this renderer only, so it plays audio alone. The binder listens to its
        // own player.
        exoPlayer = ExoPlayerFactory.newInstance(new Renderer[]{audioRenderer}, trackSelector, loadControl);
        exoPlayer.addListener(this);
    }

    public void setGaplessAudioEnable(boolean gaplessAudioEnable) {
        this.gaplessAudioEnable = gaplessAudioEnable;
    }

    @Override
    public void startStreaming() {
        // Requires a valid playlistIdx, since the item is read before any check.
        final OnDemandItem item = playlist.get(playlistIdx);
        updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);

        super.startStreaming();

        // Resets the flags and stops any old progress loop, so the new item starts unprepared and
        // unpaused.
        paused = false;
        prepared = false;
        active = true;
        handler.removeCallbacks(progressTask);

        if (!minimalNotifications && notify != null) {
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
                    appContext.getString(R.string.notification_buffering), item.title, item.description, isPlaying(), paused);
        }

        if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.BUFFERING);
            onDemandServiceListener.setPlaylistIdx(playlistIdx);
        }
        currentState = PlayerState.BUFFERING;
        fireAudioEvent(PlayerState.BUFFERING);

        // When a pre-roll plays and the stream must wait for it, the method returns before prepare
        // and lock, so the item is not loaded here.
        if (preRollUrl != null) {
            startPreRoll();
            if (stopStreamDuringPreRoll) {
                return;
            }
        }

        prepare(item);
        lock(true);
    }

    private void prepare(OnDemandItem item) {
        // WiFi or LAN gets hqUrl, any other network lqUrl.
        String url = Utils.isNetworkWiFiOrLan(onDemandService) ? item.hqUrl : item.lqUrl;
        Log.d(TAG, "prepare (" + url + ")");
        // The source uses the system's http.agent as user agent, no transfer listener,
        // cross-protocol redirects allowed, and no extra headers or interceptors. It retries
        // failed loads at least 3 times.
        ExtractorMediaSource source = new ExtractorMediaSource(Uri.parse(url),
                new OkHttpDataSource.Factory(System.getProperty("http.agent"), null, true, null, null),
                new AimExtractorsFactory(), 3, null, null, null);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare(source);
        // A pending start position is applied once after prepare and then cleared, so later items
        // start at 0.
        if (seekAtStartPosition != -1) {
            exoPlayer.seekTo(seekAtStartPosition);
            seekAtStartPosition = -1;
        }
    }

    @Override
    public void pauseResumeStreaming() {
        // Does nothing without a loaded item at a valid index.
        if (playlist == null || playlist.size() <= 0 || playlistIdx >= playlist.size() || !active) {
            return;
        }
        if (!paused) {
            // Pausing gives up the audio focus, stops the output and the progress loop, and
            // reports PAUSED at once.
            giveUpAudioFocus();
            exoPlayer.setPlayWhenReady(false);
            handler.removeCallbacks(progressTask);
            paused = true;
            currentState = PlayerState.PAUSED;
            if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.PAUSED);
            fireAudioEvent(PlayerState.PAUSED);
            if (remoteControlRefreshEnabled) updateRemoteControlPlayerState(PlayerState.PAUSED);
        } else {
            tryToGetAudioFocus();
            exoPlayer.setPlayWhenReady(true);
            paused = false;
            currentState = PlayerState.PLAYING;
            if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.PLAYING);
            fireAudioEvent(PlayerState.PLAYING);
            // reportProgress restarts the loop. If the item is not yet prepared it returns at
            // once, and the loop starts later from the READY callback.
            reportProgress();
            if (remoteControlRefreshEnabled) updateRemoteControlPlayerState(PlayerState.PLAYING);
        }
        // Both branches show the "playing" text with #STREAM# replaced by the title. The paused
        // flag passed tells the notification which state to draw.
        if (!minimalNotifications && notify != null) {
            final OnDemandItem item = playlist.get(playlistIdx);
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
                    appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title), item.title, item.description, isPlaying(), paused);
        }
    }

    @Override
    public void stopStreaming() {
        // Unregistering a receiver that is not registered throws, and that is ignored, so stop can
        // be called in any state.
        try {
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {
        }
        giveUpAudioFocus();
        if (remoteControlRefreshEnabled) updateRemoteControlPlayerState(PlayerState.STOPPED);
        lock(false);
        handler.removeCallbacks(progressTask);
        paused = false;
        prepared = false;
        // The cleanup above runs on every call. STOPPED is reported only when an item was loaded,
        // so a second stop does not report it again.
        if (active) {
            active = false;
            if (exoPlayer != null) {
                exoPlayer.stop();
            }
            currentState = PlayerState.STOPPED;
            if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.STOPPED);
            fireAudioEvent(PlayerState.STOPPED);
        }
    }

    @Override
    public boolean isPlaying() {
        // True from startStreaming until stop, an error or the end of the playlist, even while
        // buffering or paused.
        return active;
    }

    @Override
    public int getDuration() {
        // Reports 0 until the first READY of the item, and when ExoPlayer does not know the
        // duration.
        if (!prepared || exoPlayer == null) {
            return 0;
        }
        long duration = exoPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : (int) duration;
    }

    @Override
    public int getPosition() {
        return prepared && exoPlayer != null ? (int) exoPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int ms) {
        // Seeks are ignored unless an item is loaded.
        if (active && exoPlayer != null) {
            exoPlayer.seekTo(ms);
        }
    }

    @Override
    public void mute() {
        if (exoPlayer != null) {
            // Volume 0 silences the renderer while playback and its position go on.
            exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 0.0f));
        }
    }

    @Override
    public void unMute() {
        if (exoPlayer != null) {
            exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 1.0f));
        }
    }

    @Override
    public void clean() {
        // Stops first so the listeners hear STOPPED. Then the player is released and nulled, and
        // the null checks in other methods guard later calls.
        stopStreaming();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (notify != null) notify.cancel(NOTIFICATION_ID);
        if (onDemandService != null) onDemandService.stopSelf();
    }

    /** Reports the progress, stores the position, and repeats every second while playing. */
    private void reportProgress() {
        handler.removeCallbacks(progressTask);
        // Returning here also ends the loop, since no new task is posted. Pausing, stopping or
        // losing the prepared flag stops the progress.
        if (!active || paused || !prepared || playlist == null || playlistIdx >= playlist.size()) {
            return;
        }
        int position = getPosition();
        int duration = getDuration();
        // For example, position 30000 ms with duration 120000 ms gives 25. An unknown duration
        // gives 0.
        int percent = duration > 0 ? (int) (((float) position / duration) * 100) : 0;
        Bundle info = new Bundle();
        // The buffered percentage is always sent as 0.
        info.putInt("bufferedPercent", 0);
        info.putInt("progressPercent", percent);
        info.putInt("progressMs", position);
        info.putInt("durationMs", duration);
        fireAudioEvent(PlayerState.PROGRESS, info);
        if (onDemandServiceListener != null) {
            onDemandServiceListener.setProgressPercent(percent);
        }
        if (infoManager != null) {
            final OnDemandItem item = playlist.get(playlistIdx);
            // Positions are stored under the item id, or under hqUrl when the item has no id, so
            // resuming must look them up under the same key.
            infoManager.updateOnDemandInfo(item.id != null ? item.id : item.hqUrl, position, duration);
        }
        handler.postDelayed(progressTask, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");
        // Callbacks after a stop, an error or the playlist end are ignored, so they cannot bring
        // the state back.
        if (!active) {
            return;
        }
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                // Buffering while paused is not reported, so the listeners keep the PAUSED state.
                if (!paused) {
                    currentState = PlayerState.BUFFERING;
                    if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.BUFFERING);
                    fireAudioEvent(PlayerState.BUFFERING);
                }
                break;
            case ExoPlayer.STATE_READY:
                // The notification changes only on the first READY after prepare. READY after a
                // seek only reports PLAYING and progress again.
                boolean first = !prepared;
                prepared = true;
                if (!paused && playWhenReady) {
                    currentState = PlayerState.PLAYING;
                    if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.PLAYING);
                    fireAudioEvent(PlayerState.PLAYING);
                    reportProgress();
                    if (first && notify != null) {
                        final OnDemandItem item = playlist.get(playlistIdx);
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
                                appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title), item.title, item.description, isPlaying(), paused);
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                onEnded();
                break;
            default:
                break;
        }
    }

    private void onEnded() {
        prepared = false;
        handler.removeCallbacks(progressTask);
        // The next index comes from the parent, and -1 means there is none.
        int next = getOnDemandNextPlaylistIdx();
        if (next > -1) {
            playlistIdx = next;
            fireAudioEvent(PlayerState.NEXT);
            if (gaplessAudioEnable) {
                // Straight on to the next item: no STOPPED in between, the focus and locks are kept.
                if (onDemandServiceListener != null) onDemandServiceListener.setPlaylistIdx(playlistIdx);
                prepare(playlist.get(playlistIdx));
                updateNotification();
            } else {
                // Without gapless audio the item change goes through STOPPED and a full
                // startStreaming, with BUFFERING, notification and pre-roll.
                fireAudioEvent(PlayerState.STOPPED);
                startStreaming();
            }
        } else {
            // At the end of the playlist everything loaded is released: the player, locks,
            // notification and focus.
            active = false;
            exoPlayer.stop();
            lock(false);
            if (notify != null) notify.cancel(NOTIFICATION_ID);
            currentState = PlayerState.STOPPED;
            if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.STOPPED);
            fireAudioEvent(PlayerState.STOPPED);
            giveUpAudioFocus();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "onPlayerError (" + error.getMessage() + ")");
        if (!active) {
            return;
        }
        // Clearing active first makes later callbacks and stop skip their state reports.
        active = false;
        prepared = false;
        handler.removeCallbacks(progressTask);
        lock(false);
        if (notify != null) notify.cancel(NOTIFICATION_ID);
        if (onDemandServiceListener != null) {
            // A null message becomes an empty string. ERROR is then followed by STOPPED, both for
            // the listener and for the audio events.
            onDemandServiceListener.setError(error.getMessage() == null ? "" : error.getMessage());
            onDemandServiceListener.setState(PlayerState.ERROR);
            onDemandServiceListener.setState(PlayerState.STOPPED);
        }
        currentState = PlayerState.STOPPED;
        fireAudioEvent(PlayerState.ERROR);
        fireAudioEvent(PlayerState.STOPPED);
    }

    /**
     * Timeline, track, loading, discontinuity and playback parameter changes are not used by this
     * binder.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }
}
