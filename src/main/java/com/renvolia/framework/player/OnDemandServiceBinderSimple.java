/*
 * Plays playlist items with the platform MediaPlayer. startStreaming builds a fresh player, picks
 * the high- or low-quality URL by network type and prepares it asynchronously. Callbacks on the
 * player then move the state through BUFFERING, PLAYING, ERROR and STOPPED, and
 * pauseResumeStreaming adds PAUSED. Each change updates onDemandServiceListener and currentState
 * and fires an audio event. When a track completes, the next playlist index is started; when no
 * next index exists, everything is torn down. While audio plays, a handler-driven updater reports
 * progress once a second. The player field doubles as the "active" flag used by isPlaying.
 */
package com.renvolia.framework.player;

import android.media.MediaPlayer;
import android.os.Bundle;

import com.renvolia.framework.R;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

public class OnDemandServiceBinderSimple extends OnDemandServiceBinder {

    /**
     * Null whenever nothing is active: after stop, after an error, and after the end of the
     * playlist.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * The last percentage from the buffering listener, echoed in each progress bundle.
     */
    protected int bufferedPercent = 0;

    @Override
    public void startStreaming() {

        // Sits outside the try block, so an out-of-range playlistIdx throws to the caller instead
        // of stopping the stream.
        final OnDemandItem playlistItem = playlist.get(playlistIdx);
        updateRemoteControlClientCompat(playlistItem.title, playlistItem.description, mDummyAlbumArt);

        super.startStreaming();

        paused = false;
        // Releases any earlier player before a new one is built, so at most one player holds
        // resources.
        if (mediaPlayer != null)
            mediaPlayer.release();

        if (!minimalNotifications && notify != null)
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_buffering), playlistItem.title, playlistItem.description, isPlaying(), paused);

        mediaPlayer = createMediaPlayer();

        try {
            if (onDemandServiceListener != null) {
                onDemandServiceListener.setState(PlayerState.BUFFERING);
                onDemandServiceListener.setPlaylistIdx(playlistIdx);
                // currentState is only updated when a listener is attached.
                currentState = PlayerState.BUFFERING;
            }

            fireAudioEvent(PlayerState.BUFFERING);

            // If a pre-roll url is set, start it first
            if (preRollUrl != null) {
                // When the pre-roll is meant to stop the main stream, the new player is left idle
                // with no data source and is neither prepared nor locked.
                startPreRoll();
                if (stopStreamDuringPreRoll)
                    return;
            }

            // Network is: WiFi or LAN
            if (Utils.isNetworkWiFiOrLan(onDemandService))
                mediaPlayer.setDataSource(playlistItem.hqUrl);
            else // Network is: Mobile
                mediaPlayer.setDataSource(playlistItem.lqUrl);
            // Returns at once; actual playback begins in the onPrepared callback below.
            mediaPlayer.prepareAsync();
            lock(true);
        } catch (Exception e) {
            e.printStackTrace();
            stopStreaming();
        }
    }

    @Override
    public void pauseResumeStreaming() {
        // An empty playlist or a stale index leaves the state, and the notification, unchanged.
        if (playlist.size() <= 0 || playlistIdx >= playlist.size())
            return;
        // The braceless if wraps the whole pause/resume branch. Without a player, only the
        // notification refresh below runs.
        if (mediaPlayer != null)
            if (paused == false) {
                // Pausing gives up audio focus, and resuming asks for it again.
                giveUpAudioFocus();
                mediaPlayer.pause();

                if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.PAUSED);
                currentState = PlayerState.PAUSED;

                fireAudioEvent(PlayerState.PAUSED);

                paused = true;

                if (remoteControlRefreshEnabled) updateRemoteControlPlayerState(PlayerState.PAUSED);
            } else {
                tryToGetAudioFocus();
                mediaPlayer.start();
                // The progress updater stops rescheduling itself once playback pauses, so resuming
                // has to restart it.
                primarySeekBarProgressUpdater();

                if (onDemandServiceListener != null) onDemandServiceListener.setState(PlayerState.PLAYING);
                currentState = PlayerState.PLAYING;

                fireAudioEvent(PlayerState.PLAYING);

                paused = false;

                if (remoteControlRefreshEnabled) updateRemoteControlPlayerState(PlayerState.PLAYING);
            }
        if (!minimalNotifications && notify != null) {
            final OnDemandItem playlistItem = playlist.get(playlistIdx);
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_buffering), playlistItem.title, playlistItem.description, isPlaying(), paused);
        }
    }

    @Override
    public void stopStreaming() {
        try {
            // The receiver may not be registered, for example when no stream ever started, and the
            // exception is ignored so that stopping continues.
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {
        }

        giveUpAudioFocus();

        if (remoteControlRefreshEnabled) updateRemoteControlPlayerState(PlayerState.STOPPED);

        // Locks are released and flags reset even when no player exists.
        lock(false);

        paused = false;
        prepared = false;
        if (mediaPlayer != null) {
            try {
                if (onDemandServiceListener != null) {
                    onDemandServiceListener.setState(PlayerState.STOPPED);
                    currentState = PlayerState.STOPPED;
                }

                fireAudioEvent(PlayerState.STOPPED);

                // Stopping or releasing can throw IllegalStateException in some player states.
                // Release is retried in that case, and the field is nulled whatever happens.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                mediaPlayer.release();
            } catch (Exception e) {

            }
            mediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        // This is true from creation through buffering and pause until stop, an error or the end
        // of the playlist nulls the field.
        return mediaPlayer != null;
    }

    @Override
    public int getDuration() {
        // Returns 0 until onPrepared has set prepared.
        int result = 0;
        if (prepared && mediaPlayer != null)
            result = mediaPlayer.getDuration();
        return result;
    }

    @Override
    public int getPosition() {
        int result = 0;
        if (prepared && mediaPlayer != null)
            result = mediaPlayer.getCurrentPosition();
        return result;
    }

    @Override
    public void seekTo(int ms) {
        if (mediaPlayer != null) mediaPlayer.seekTo(ms);
    }

    @Override
    public void clean() {
        // stopStreaming already nulls the field, so the release after it only runs if the player
        // survived the stop.
        stopStreaming();
        if (mediaPlayer != null) mediaPlayer.release();
        lock(false);
        if (notify != null)
            notify.cancel(NOTIFICATION_ID);
        // Stopping the service ends it once no clients remain bound.
        if (onDemandService != null)
            onDemandService.stopSelf();
    }

    // Locking
    @Override
    protected void lock(boolean lock) {
        // Checking isHeld keeps lock(true) from acquiring twice and lock(false) from releasing a
        // lock that is not held. Repeated calls are therefore harmless.
        if (lock && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!lock && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (lock && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!lock && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    protected MediaPlayer createMediaPlayer() {
        final MediaPlayer mp = new MediaPlayer();

        // On error, the player is released and dropped, the locks are freed, and observers are
        // told ERROR followed by STOPPED.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("onError [" + what + "] with extra [" + extra + "]");

                prepared = false;

                if (notify != null)
                    notify.cancel(NOTIFICATION_ID);

                mp.release();
                mediaPlayer = null;

                OnDemandServiceBinderSimple.this.lock(false);

                if (onDemandServiceListener != null) {
                    onDemandServiceListener.setError("");
                    onDemandServiceListener.setState(PlayerState.ERROR);
                    onDemandServiceListener.setState(PlayerState.STOPPED);
                    currentState = PlayerState.STOPPED;
                }

                fireAudioEvent(PlayerState.ERROR);
                fireAudioEvent(PlayerState.STOPPED);

                return false;
            }
        });

        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Mid-stream stalls are reported as BUFFERING, and recovery as PLAYING.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.BUFFERING);
                        currentState = PlayerState.BUFFERING;
                    }

                    fireAudioEvent(PlayerState.BUFFERING);
                }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.PLAYING);
                        currentState = PlayerState.PLAYING;
                    }

                    fireAudioEvent(PlayerState.PLAYING);
                }

                return false;
            }
        });

        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (onDemandServiceListener != null)
                    onDemandServiceListener.setBufferPercent(percent);
                bufferedPercent = percent;
            }
        });

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                // Setting prepared makes getDuration and getPosition return real values.
                prepared = true;
                player.start();

                // -1 means no start offset. The offset is consumed once, so the next track starts
                // from 0.
                if (seekAtStartPosition != -1) {
                    player.seekTo(seekAtStartPosition);
                    seekAtStartPosition = -1;
                }
                if (onDemandServiceListener != null) {
                    onDemandServiceListener.setState(PlayerState.PLAYING);
                    currentState = PlayerState.PLAYING;
                }

                fireAudioEvent(PlayerState.PLAYING);

                primarySeekBarProgressUpdater();

                if (notify != null) {
                    final OnDemandItem playlistItem = playlist.get(playlistIdx);
                    // In minimal mode no buffering notification was posted, so one is created
                    // here; otherwise the existing one is updated.
                    if (minimalNotifications)
                        notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_playing).replace("#STREAM#", playlistItem.title), playlistItem.title, playlistItem.description, isPlaying(), paused);
                    else
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_playing).replace("#STREAM#", playlistItem.title), playlistItem.title, playlistItem.description, isPlaying(), paused);
                }
            }
        });

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // getOnDemandNextPlaylistIdx returning -1 marks the end of the playlist. Any other
                // value advances the index: observers get NEXT then STOPPED, and startStreaming
                // replaces this player with a new one.
                prepared = false;

                int nextOnDemandItem = getOnDemandNextPlaylistIdx();
                if (nextOnDemandItem > -1) {
                    playlistIdx = nextOnDemandItem;

                    fireAudioEvent(PlayerState.NEXT);
                    fireAudioEvent(PlayerState.STOPPED);

                    startStreaming();
                } else {
                    if (notify != null)
                        notify.cancel(NOTIFICATION_ID);

                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.STOPPED);
                        currentState = PlayerState.STOPPED;
                    }

                    fireAudioEvent(PlayerState.STOPPED);

                    // At the end of the playlist this mirrors stopStreaming: focus and locks are
                    // given up, and the player is released and nulled.
                    giveUpAudioFocus();
                    OnDemandServiceBinderSimple.this.lock(false);
                    mp.release();
                    mediaPlayer = null;
                }
            }
        });

        return mp;
    }

    private void primarySeekBarProgressUpdater() {
        try {
            // Runs only while audio is actually playing, so pausing or stopping ends the
            // once-a-second reschedule chain.
            if (mediaPlayer != null && mediaPlayer.isPlaying() && playlist != null && playlist.size() > 0) {
                int progressTotalDuration = mediaPlayer.getDuration();
                // For example, a position of 30000 ms with a duration of 120000 ms gives 25.
                int progressPercent = (int) (((float) mediaPlayer.getCurrentPosition() / progressTotalDuration) * 100);
                Bundle info = new Bundle();
                info.putInt("bufferedPercent", bufferedPercent);
                info.putInt("progressPercent", progressPercent);
                info.putInt("progressMs", mediaPlayer.getCurrentPosition());
                info.putInt("durationMs", progressTotalDuration);
                fireAudioEvent(PlayerState.PROGRESS, info);
                if (onDemandServiceListener != null) {
                    onDemandServiceListener.setProgressPercent(progressPercent);
                }

                Runnable progressUpdater = new Runnable() {
                    @Override
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                // Each call schedules the next one, 1000 ms later.
                handler.postDelayed(progressUpdater, 1000);

                // Report the playback position to the info manager
                if (infoManager != null) {
                    final OnDemandItem playlistItem = playlist.get(playlistIdx);
                    // The item id is preferred as the key, with the high-quality URL used when the
                    // id is null.
                    final String contentID = playlistItem.id != null ? playlistItem.id : playlistItem.hqUrl;
                    infoManager.updateOnDemandInfo(contentID, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
            }
        } catch (Exception e) {
            // Any exception ends this update and, because the reschedule happens inside the try
            // block, can stop the chain.
            Log.e("Exception: " + e.getMessage());
        }
    }

    @Override
    public void unMute() {
        if (mediaPlayer != null)
            mediaPlayer.setVolume(1.0f, 1.0f);
    }

    @Override
    public void mute() {
        // Volume 0 on both channels. Without a player, both mute and unMute do nothing.
        if (mediaPlayer != null)
            mediaPlayer.setVolume(0, 0);
    }

}
