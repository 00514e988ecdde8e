/*
 * Acts as the app-wide entry point to two playback services, one for live streams and one for
 * on-demand tracks. init starts and binds both, the ServiceConnection callbacks store their
 * binders, and most public methods forward to whichever binder is bound, returning 0, false, null
 * or IDLE when it is not. Binding completes later, so calls made right after init usually find
 * both binders null and have no effect. The live binder gets this object as its listener, and the
 * overriding callbacks store state, error, metadata and buffer-fill time in public fields that the
 * getters read back. Pre-roll calls go to the AimChromecast singleton instead of, or as well as,
 * the binders.
 */
package com.renvolia.framework.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class StreamingApplication extends Application implements StreamingServiceListener, AudioEventListener {

    /**
     * Self-reference handed to the live binder's setListener; it is the same object as this.
     */
    public StreamingApplication app = this;
    public String appName, appId;
    /**
     * Stays null until init runs, and init creates it only after both bind requests.
     */
    public StreamingServiceMonitor monitor = null;

    public boolean playing = false;

    /**
     * Set in onStreamingServiceConnected and cleared on disconnect or in clean. Every method
     * checks it for null before use, because it stays null until the bind completes.
     */
    public StreamingServiceBinder streamingServiceBinder = null;
    public OnDemandServiceBinder onDemandServiceBinder = null;
    /**
     * Stored by setStreamingIntentReceiver and setOnDemandIntentReceiver; both are null until
     * those are called.
     */
    public Class streamingIntentReceiverClass = null, onDemandIntentReceiverClass = null;
    /**
     * init starts and binds these service classes. Replace them with setStreamingService or
     * setOnDemandService before init, because a later change does not rebind. The chosen service
     * must return a StreamingServiceBinder, or an OnDemandServiceBinder, from its bind, or the
     * cast on connection throws ClassCastException.
     */
    protected Class streamingServiceClass = StreamingService.class;
    protected Class onDemandServiceClass = OnDemandService.class;

    /**
     * Last error reported through setError; getError hands it out once and then clears it.
     */
    public String error = null;
    public String info = null;
    public PlayerState playerState = PlayerState.IDLE;
    /**
     * Set through setTimeToFillBuffer and reset to 0 by clean.
     */
    public long timeToFillBuffer = 0;
    public String metadata = null;

    /**
     * Playback states and events with fixed integer codes 0 to 20, so a state can be sent as an
     * int and turned back. Besides player states, it also carries pre-roll progress, mute, call
     * and Chromecast events.
     */
    public enum PlayerState {
        IDLE(0), STOPPED(1), PAUSED(2), BUFFERING(3), PLAYING(4), ERROR(5), NEXT(6), PRE_ROLL_STARTED(7), PRE_ROLL_STOPPED(8), PREVIOUS(9), METADATA(
                10), UNMUTE_CALL_END(11), MUTE_FOR_CALL(12), UNMUTE(13), MUTE(14), PRE_ROLL_1ST_QUARTILE(15), PRE_ROLL_MIDPOINT(
                16), PRE_ROLL_3RD_QUARTILE(17), PRE_ROLL_COMPLETE(18), CHROMECAST_HIJACK(19), PROGRESS(20);

        /**
         * Code given to the constructor; it is the key of the reverse lookup map.
         */
        private int code;
        /**
         * Filled in the static block below from each constant's code. For example, 4 maps to
         * PLAYING.
         */
        private static Map<Integer, PlayerState> map = new HashMap<>();

        static {
            // Runs once when the enum class loads, after every constant exists, so all 21 codes
            // are in the map. The codes are distinct, so no entry overwrites another.
            for (PlayerState state : PlayerState.values()) {
                map.put(state.code, state);
            }
        }

        /**
         * Returns the same number as the constant's code, but through an explicit switch rather
         * than the field. For example, getValue(PLAYING) is 4 and valueOf(4) gives back PLAYING. A
         * new constant needs a case here as well, or it falls to the default and maps to 0.
         */
        public static int getValue(PlayerState state) {
            // Null maps to 0, the same code as IDLE, so the number alone cannot tell a missing
            // state from IDLE.
            if (state == null) return 0;
            switch (state) {
                case IDLE:
                    return 0;
                case STOPPED:
                    return 1;
                case PAUSED:
                    return 2;
                case BUFFERING:
                    return 3;
                case PLAYING:
                    return 4;
                case ERROR:
                    return 5;
                case NEXT:
                    return 6;
                case PRE_ROLL_STARTED:
                    return 7;
                case PRE_ROLL_STOPPED:
                    return 8;
                case PREVIOUS:
                    return 9;
                case METADATA:
                    return 10;
                case UNMUTE_CALL_END:
                    return 11;
                case MUTE_FOR_CALL:
                    return 12;
                case UNMUTE:
                    return 13;
                case MUTE:
                    return 14;
                case PRE_ROLL_1ST_QUARTILE:
                    return 15;
                case PRE_ROLL_MIDPOINT:
                    return 16;
                case PRE_ROLL_3RD_QUARTILE:
                    return 17;
                case PRE_ROLL_COMPLETE:
                    return 18;
                case CHROMECAST_HIJACK:
                    return 19;
                case PROGRESS:
                    return 20;
                default:
                    return 0;
            }
        }

        PlayerState(int code) {
            this.code = code;
        }

        /**
         * Looks the code up in the map. An unknown code such as 21 or -1 returns null, not IDLE,
         * so callers must check the result.
         */
        public static PlayerState valueOf(int code) {
            return map.get(code);
        }

        /**
         * True only for the two call-related events, codes 11 and 12.
         */
        public boolean isCallState() {
            return this == UNMUTE_CALL_END || this == MUTE_FOR_CALL;
        }
    }

    /**
     * Routes the live service's connect and disconnect to the protected methods below, so a
     * subclass can override them.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            onStreamingServiceConnected(className, service);
        }

        public void onServiceDisconnected(ComponentName name) {
            onStreamingServiceDisconnected(name);
        }
    };

    protected void onStreamingServiceDisconnected(ComponentName name) {
        // Detaches this object from the binder first, because once the field is null these calls
        // can no longer be made.
        streamingServiceBinder.setListener(null);
        streamingServiceBinder.removeAudioEventListener(this);
        streamingServiceBinder = null;
    }

    /**
     * Casts the IBinder, so the bound service must return a StreamingServiceBinder. It then
     * registers this object for audio events and passes it, through app, as the binder's listener.
     */
    protected void onStreamingServiceConnected(ComponentName className, IBinder service) {
        streamingServiceBinder = (StreamingServiceBinder) service;
        streamingServiceBinder.addAudioEventListener(this);
        streamingServiceBinder.setListener(app);
    }

    /**
     * Same wiring as serviceConnection, but for the on-demand service.
     */
    protected ServiceConnection onDemandServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            onOnDemandServiceConnected(className, service);
        }

        public void onServiceDisconnected(ComponentName name) {
            onOnDemandServiceDisconnected(name);
        }
    };

    protected void onOnDemandServiceDisconnected(ComponentName name) {
        onDemandServiceBinder.setListener(null);
        onDemandServiceBinder.removeAudioEventListener(this);
        onDemandServiceBinder = null;
    }

    /**
     * Only registers for audio events. Unlike the live binder, no listener is set here;
     * setOnDemandServiceListener supplies one.
     */
    protected void onOnDemandServiceConnected(ComponentName className, IBinder service) {
        onDemandServiceBinder = (OnDemandServiceBinder) service;
        onDemandServiceBinder.addAudioEventListener(this);
    }

    /**
     * Starts each service before binding, so it stays started after an unbind, then binds through
     * the application context. The connection callbacks arrive later on the main thread, so
     * setters called in the same pass as init are dropped. Calling init again starts both services
     * again, binds only those whose binder is still null, and replaces the monitor.
     */
    public void init() {
        final Intent streamingIntent = new Intent(this, streamingServiceClass);
        startService(streamingIntent);

        // Skips a second bind once connected. A bind that is still pending leaves the field null,
        // so a repeated init in that window binds again.
        if (streamingServiceBinder == null) {
            getApplicationContext().bindService(streamingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        final Intent onDemandIntent = new Intent(this, onDemandServiceClass);
        startService(onDemandIntent);

        if (onDemandServiceBinder == null) {
            getApplicationContext().bindService(onDemandIntent, onDemandServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Created right after the bind requests, without waiting for the connections.
        monitor = new StreamingServiceMonitor(this);
    }

    public void setId(final String id) {
        appId = id;
    }

    /**
     * Takes effect only if called before init, because the class is read only there.
     */
    public void setStreamingService(final Class clazz) {
        streamingServiceClass = clazz;
    }

    public void setOnDemandService(final Class clazz) {
        onDemandServiceClass = clazz;
    }

    public void setStreamingIntentReceiver(final Class clazz) {
        streamingIntentReceiverClass = clazz;
    }

    /**
     * Applies to the binders bound at this moment; a binder that connects later does not receive
     * the value. The other forwarding setters follow the same rule.
     */
    public void setApplyImageToRemoteControl(final boolean apply) {
        if (streamingServiceBinder != null) streamingServiceBinder.setApplyImageToRemoteControl(apply);
        if (onDemandServiceBinder != null) onDemandServiceBinder.setApplyImageToRemoteControl(apply);
    }

    public void setOnDemandIntentReceiver(final Class clazz) {
        onDemandIntentReceiverClass = clazz;
    }

    /**
     * False while the live binder is unbound, so mute and unMute then fall through to the
     * on-demand check.
     */
    public boolean isPlaying() {
        return streamingServiceBinder != null && streamingServiceBinder.isPlaying();
    }

    /**
     * Returns false on every path, whether or not the value reached the binder.
     */
    public boolean setMaxRetryCount(final int maxRetries) {
        if (streamingServiceBinder != null) streamingServiceBinder.setMaxRetryCount(maxRetries);
        return false;
    }

    /**
     * Like setMaxRetryCount, it forwards only when bound and returns false in every case.
     */
    public boolean setRetryTimeout(final int millis) {
        if (streamingServiceBinder != null) streamingServiceBinder.setRetryTimeout(millis);
        return false;
    }

    public void setMinimalNotifications(final boolean minimal) {
        if (streamingServiceBinder != null) streamingServiceBinder.setMinimalNotifications(minimal);
    }

    public void setUserAgent(final String agent) {
        if (streamingServiceBinder != null) streamingServiceBinder.setUserAgent(agent);
    }

    public void setStreamParams(final String params) {
        if (streamingServiceBinder != null) streamingServiceBinder.setStreamParams(params);
    }

    public void setMimeType(final String mime) {
        if (streamingServiceBinder != null) streamingServiceBinder.setMimeType(mime);
    }

    public void setMimeType(final String highQualityMime, final String lowQualityMime) {
        if (streamingServiceBinder != null) streamingServiceBinder.setMimeType(highQualityMime, lowQualityMime);
    }

    public void setHighQualityOnMobileData(final boolean highQuality) {
        if (streamingServiceBinder != null) streamingServiceBinder.setHighQualityOnMobileData(highQuality);
    }

    public void setMetadataOffset(final int aacDecoderDelay, final int ffmpegDecoderDelay) {
        if (streamingServiceBinder != null) streamingServiceBinder.setMetadataOffset(aacDecoderDelay, ffmpegDecoderDelay);
    }

    public void setHttpHeaders(final Map<String, String> headers) {
        if (streamingServiceBinder != null) streamingServiceBinder.setHttpHeaders(headers);
    }

    /**
     * Returns 0 when unbound, which looks the same as a service that has downloaded nothing.
     */
    public long getTotalBytesDownloaded() {
        if (streamingServiceBinder != null) return streamingServiceBinder.getTotalBytesDownloaded();
        return 0;
    }

    public void setBitRate(final int bitRate, final int mobileBitRate) {
        if (streamingServiceBinder != null) streamingServiceBinder.setBitRate(bitRate, mobileBitRate);
    }

    public void setSleepTimer(final long millis) {
        if (streamingServiceBinder != null) streamingServiceBinder.setSleepTimer(millis);
    }

    public void setAlarmTimer(final long millis) {
        if (streamingServiceBinder != null) streamingServiceBinder.setAlarmTimer(millis);
    }

    /**
     * Applies only when the live binder is the StreamingServiceBinderExo kind; with any other
     * binder, or none, nothing happens. The instanceof test is false for null, so it alone would
     * already exclude the unbound case.
     */
    public void initBuffer(final int minBufferMs, final int maxBufferMs, final long bufferForPlaybackMs, final long bufferForPlaybackAfterRebufferMs) {
        if (streamingServiceBinder != null && streamingServiceBinder instanceof StreamingServiceBinderExo)
            ((StreamingServiceBinderExo) streamingServiceBinder).initBuffer(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
    }

    /**
     * The URL always goes to the Chromecast singleton, even when it is not connected, and also to
     * the live binder when one is bound.
     */
    public void setPreRollUrl(final String url) {
        AimChromecast.getInstance().setPreRollUrl(url);
        if (streamingServiceBinder != null) streamingServiceBinder.setPreRollUrl(url);
    }

    public void setStopStreamDuringPreRoll(final boolean stop) {
        if (streamingServiceBinder != null) streamingServiceBinder.setStopStreamDuringPreRoll(stop);
    }

    /**
     * Unlike setPreRollUrl, the Chromecast singleton gets the listener only while it is connected.
     * The live binder gets it whenever it is bound.
     */
    public void setPreRollListener(final PreRollListener listener) {
        if (AimChromecast.getInstance().isConnected()) AimChromecast.getInstance().setPreRollListener(listener);
        if (streamingServiceBinder != null) streamingServiceBinder.setPreRollListener(listener);
    }

    /**
     * A connected Chromecast answers alone, even if the local binder is playing a pre-roll.
     * Otherwise the live binder answers, and the result is false when it is unbound.
     */
    public boolean isPreRollPlaying() {
        if (AimChromecast.getInstance().isConnected()) return AimChromecast.getInstance().isPreRollPlaying();
        if (streamingServiceBinder != null) return streamingServiceBinder.isPreRollPlaying();
        return false;
    }

    /**
     * Stops exactly one target: the Chromecast when it is connected, otherwise the local live
     * binder.
     */
    public void stopPreRoll() {
        if (AimChromecast.getInstance().isConnected()) AimChromecast.getInstance().stopPreRoll();
        else if (streamingServiceBinder != null) streamingServiceBinder.stopPreRoll();
    }

    /**
     * Uses the same Chromecast setter as setPreRollUrl, so whichever of the two is called last
     * decides the URL the Chromecast is given.
     */
    public void setPreRollOnDemandUrl(final String url) {
        AimChromecast.getInstance().setPreRollUrl(url);
        if (onDemandServiceBinder != null) onDemandServiceBinder.setPreRollUrl(url);
    }

    public void setStopOnDemandDuringPreRoll(final boolean stop) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setStopStreamDuringPreRoll(stop);
    }

    /**
     * Sets the Chromecast listener unconditionally, while setPreRollListener sets it only when
     * connected; both call the same Chromecast setter.
     */
    public void setPreRollOnDemandListener(final PreRollListener listener) {
        AimChromecast.getInstance().setPreRollListener(listener);
        if (onDemandServiceBinder != null) onDemandServiceBinder.setPreRollListener(listener);
    }

    /**
     * Same order as isPreRollPlaying, so while a Chromecast is connected both methods give the
     * same answer.
     */
    public boolean isPreRollOnDemandPlaying() {
        if (AimChromecast.getInstance().isConnected()) return AimChromecast.getInstance().isPreRollPlaying();
        if (onDemandServiceBinder != null) return onDemandServiceBinder.isPreRollPlaying();
        return false;
    }

    public void stopPreRollOnDemand() {
        if (AimChromecast.getInstance().isConnected()) AimChromecast.getInstance().stopPreRoll();
        else if (onDemandServiceBinder != null) onDemandServiceBinder.stopPreRoll();
    }

    /**
     * Mutes at most one player: the live one if it is playing, otherwise the on-demand one if it
     * is playing. When neither is playing nothing changes, so a mute requested before playback
     * starts is lost.
     */
    public void mute() {
        if (isPlaying()) {
            if (streamingServiceBinder != null) streamingServiceBinder.mute();
        } else if (isOnDemandPlaying()) {
            if (onDemandServiceBinder != null) onDemandServiceBinder.mute();
        }
    }

    public void unMute() {
        if (isPlaying()) {
            if (streamingServiceBinder != null) streamingServiceBinder.unMute();
        } else if (isOnDemandPlaying()) {
            if (onDemandServiceBinder != null) onDemandServiceBinder.unMute();
        }
    }

    /**
     * Tears down only the live binding; the on-demand binder stays bound. Afterwards isPlaying is
     * false and live setters do nothing until init binds again.
     */
    public void clean() {
        Log.e("clean ()");
        if (streamingServiceBinder != null) {
            // Cleaned while the reference is still held, before it is dropped.
            streamingServiceBinder.clean();
            streamingServiceBinder = null;
            // unbindService does not trigger onServiceDisconnected, so the listener removal in
            // that method does not run on this path.
            unbindService(serviceConnection);
        }
        // Reset even when no live binder was bound.
        timeToFillBuffer = 0;
    }

    /**
     * Read-and-clear. The first call after setError returns the message, and later calls return
     * null until a new error arrives.
     */
    public String getError() {
        final String errorString = error;
        error = null;
        return errorString;
    }

    /**
     * Holds the message until getError reads it; a new error overwrites one that has not been
     * read.
     */
    @Override
    public void setError(final String errorString) {
        this.error = errorString;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public String getInfo() {
        return info;
    }

    public long getTimeToFillBuffer() {
        return timeToFillBuffer;
    }

    /**
     * Stored as given, with no unit conversion; clean resets it to 0.
     */
    @Override
    public void setTimeToFillBuffer(long timeToFillBuffer) {
        this.timeToFillBuffer = timeToFillBuffer;
    }

    /**
     * Asks the live binder on every call, unlike getTimeToFillBuffer, which returns the stored
     * field.
     */
    public long getBufferTime() {
        if (streamingServiceBinder != null) return streamingServiceBinder.getBufferTime();
        return 0;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * Keeps only the latest string; getMetadata returns it unchanged, and nothing in this class
     * clears it.
     */
    @Override
    public void setMetadata(final String metadata) {
        this.metadata = metadata;

    }

    /**
     * Same rule as isPlaying, applied to the on-demand binder.
     */
    public boolean isOnDemandPlaying() {
        return onDemandServiceBinder != null && onDemandServiceBinder.isPlaying();
    }

    public boolean isOnDemandPaused() {
        return onDemandServiceBinder != null && onDemandServiceBinder.isPaused();
    }

    /**
     * Returns 0 when unbound, so a duration of 0 does not prove the track is empty.
     */
    public int getOnDemandDuration() {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getDuration();
        else return 0;
    }

    public int getOnDemandPosition() {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getPosition();
        else return 0;
    }

    /**
     * Returns IDLE rather than null when unbound, so an unbound on-demand player reads as idle.
     */
    public PlayerState getOnDemandState() {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getState();
        else return PlayerState.IDLE;
    }

    public void seekOnDemand(final int position) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.seekTo(position);
    }

    public void setMinimalOnDemandNotifications(final boolean minimal) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setMinimalNotifications(minimal);
    }

    /**
     * Returns 0 when unbound, which is also a valid first index. Check onDemandServiceBinder
     * before relying on it.
     */
    public int getOnDemandPlaylistIdx() {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getCurrentPlaylistIdx();
        else return 0;
    }

    public void setOnDemandPlaylistIdx(final int idx) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setCurrentPlaylistIdx(idx);
    }

    public void updateOnDemandPlaylistIdx(final int idx) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateCurrentPlaylistIdx(idx);
    }

    public void setOnDemandShuffle(final boolean shuffle) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setShuffle(shuffle);
    }

    /**
     * Applies only to the OnDemandServiceBinderExo kind; other binders ignore the call.
     */
    public void setOnDemandGaplessAudioEnable(final boolean enable) {
        if (onDemandServiceBinder != null && onDemandServiceBinder instanceof OnDemandServiceBinderExo)
            ((OnDemandServiceBinderExo) onDemandServiceBinder).setGaplessAudioEnable(enable);
    }

    /**
     * Replaces playerState with whatever arrives, null included. getPlayerState returns it as is,
     * and getValue maps null to 0.
     */
    @Override
    public void setState(final PlayerState state) {
        playerState = state;

    }

    /**
     * Adds the listener to each binder bound right now. A binder that connects later does not get
     * it, so call this after the connections complete.
     */
    public void addAudioEventListener(final AudioEventListener audioEventListener) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.addAudioEventListener(audioEventListener);
        if (streamingServiceBinder != null) streamingServiceBinder.addAudioEventListener(audioEventListener);
    }

    public void removeAudioEventListener(final AudioEventListener audioEventListener) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.removeAudioEventListener(audioEventListener);
        if (streamingServiceBinder != null) streamingServiceBinder.removeAudioEventListener(audioEventListener);
    }

    /**
     * Returns null both when unbound and when the bound binder has no listener.
     */
    public OnDemandServiceListener getOnDemandServiceListener() {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getListener();
        return null;
    }

    public void setOnDemandServiceListener(OnDemandServiceListener listener) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setListener(listener);
    }

    public OnDemandInfo getOnDemandInfo(final String trackUuid) {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getOnDemandInfo(trackUuid);
        return null;
    }

    public void clearOnDemandInfo() {
        if (onDemandServiceBinder != null) onDemandServiceBinder.clearOnDemandInfo();
    }

    public int getOnDemandNextPlaylistIdx() {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getOnDemandNextPlaylistIdx();
        else return 0;
    }

    public int getOnDemandPreviousPlaylistIdx() {
        if (onDemandServiceBinder != null) return onDemandServiceBinder.getOnDemandPreviousPlaylistIdx();
        else return 0;
    }

    public void setOnDemandIgnorePlayed(final boolean ignore, final int playedPercent) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setOnDemandIgnorePlayed(ignore, playedPercent);
    }

    /**
     * Decodes the resource only when the binder is bound, so no bitmap is made when it would go
     * nowhere. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888; a 200 by 200 image takes
     * 80,000 bytes rather than 160,000. inSampleSize 1 keeps full resolution, and a resource that
     * cannot be decoded yields null, which is passed on.
     */
    public void updateOnDemandNotification(final int icon, final int imageRes) {
        if (onDemandServiceBinder != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            onDemandServiceBinder.updateNotification(icon, BitmapFactory.decodeResource(getResources(), imageRes, options));
        }
    }

    /**
     * Does nothing while unbound; the builder is not kept for a later connection.
     */
    public void setODNotificationBuilder(final AimPlayerNotification.Builder builder) {
        if (onDemandServiceBinder == null) return;
        onDemandServiceBinder.setNotificationBuilder(builder);
    }

    public void setLiveNotificationBuilder(final AimPlayerNotification.Builder builder) {
        if (streamingServiceBinder == null) return;
        streamingServiceBinder.setNotificationBuilder(builder);
    }

    public void setLiveMediaButtonConfig(final MediaButtonConfig config) {
        if (streamingServiceBinder == null) return;
        streamingServiceBinder.setMediaButtons(config);
    }


    /**
     * Changes the color on the builder the live binder holds now. When unbound, or when the binder
     * has no builder, nothing happens.
     */
    public void setLiveNotificationColor(final String color) {
        AimPlayerNotification.Builder builder = getLiveNotificationBuilder();
        if (builder == null) return;
        builder.setNotificationColor(color);
    }


    public AimPlayerNotification.Builder getODNotificationBuilder() {
        if (onDemandServiceBinder == null) return null;
        return onDemandServiceBinder.getNotificationBuilder();
    }


    public void setODMediaButtonConfig(final MediaButtonConfig config) {
        if (onDemandServiceBinder == null) return;
        onDemandServiceBinder.setMediaButtons(config);
    }


    /**
     * Same as setLiveNotificationColor, but for the on-demand binder's builder.
     */
    public void setODNotificationColor(final String color) {
        AimPlayerNotification.Builder builder = getODNotificationBuilder();
        if (builder == null) return;
        builder.setNotificationColor(color);
    }


    public AimPlayerNotification.Builder getLiveNotificationBuilder() {
        if (streamingServiceBinder == null) return null;
        return streamingServiceBinder.getNotificationBuilder();
    }


    /**
     * Goes straight to the Chromecast singleton, with no binder check and no connection check.
     */
    public void setCCMediaButtonLiveConfig(final MediaButtonConfig config) {
        AimChromecast.getInstance().setMediaButtonConfig(config);
    }


    public void setCCMediaButtonODConfig(final MediaButtonConfig config) {
        AimChromecast.getInstance().setMediaButtonOnDemandConfig(config);
    }


    /**
     * Colors the Chromecast's notification builder only when it returns one.
     */
    public void setCCNotificationColor(final String color) {
        AimPlayerNotification.Builder builder = AimChromecast.getInstance().getNotificationBuilder();
        if (builder == null) return;
        builder.setNotificationColor(color);
    }


    /**
     * The Bitmap and URL overloads pass the image on as given, without decoding anything here.
     */
    public void updateOnDemandNotification(final int icon, final Bitmap image, final String title, final String subService) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(icon, image, title, subService);
    }

    public void updateOnDemandNotification(final int icon, final String imageUrl, final String title, final String subService) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(icon, imageUrl, title, subService);
    }

    public void updateOnDemandNotification(final int icon, final Bitmap image, final String title, final String subService, final String album) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(icon, image, title, subService, album);
    }

    public void updateOnDemandNotification(final int icon, final String imageUrl, final String title, final String subService, final String album) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(icon, imageUrl, title, subService, album);
    }

    public void updateOnDemandNotification(final int icon, final Bitmap image) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(icon, image);
    }

    public void updateOnDemandNotification(final int icon, final String imageUrl) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(icon, imageUrl);
    }

    /**
     * Decodes the same way as updateOnDemandNotification(int, int): full size, RGB_565, and only
     * when bound.
     */
    public void updateStreamingNotification(final int icon, final int imageRes, final String title, final String subService) {
        if (streamingServiceBinder != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            streamingServiceBinder.updateNotification(icon, BitmapFactory.decodeResource(getResources(), imageRes, options), title, subService);
        }
    }

    public void updateStreamingNotification(final int icon, final int imageRes, final String title, final String subService, final String album) {
        if (streamingServiceBinder != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            streamingServiceBinder.updateNotification(icon, BitmapFactory.decodeResource(getResources(), imageRes, options), title, subService, album);
        }
    }

    public void updateStreamingNotification(final int icon, final Bitmap image, final String title, final String subService) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(icon, image, title, subService);
    }

    public void updateStreamingNotification(final int icon, final Bitmap image, final String title, final String subService, final String album) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(icon, image, title, subService, album);
    }

    public void updateStreamingNotification(final int icon, final int imageRes) {
        if (streamingServiceBinder != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            streamingServiceBinder.updateNotification(icon, BitmapFactory.decodeResource(getResources(), imageRes, options));
        }
    }

    public void updateStreamingNotification(final int icon, final Bitmap image) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(icon, image);
    }

    public void updateStreamingNotification(final int icon, final String imageUrl) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(icon, imageUrl);
    }

    public void updateStreamingNotification(final int icon, final String imageUrl, final String title, final String subService) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(icon, imageUrl, title, subService);
    }

    public void updateStreamingNotification(final int icon, final String imageUrl, final String title, final String subService, final String album) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(icon, imageUrl, title, subService, album);
    }

    /**
     * Affects the live binder only. setRemoteControl sets the same class on both binders, and
     * setOnDemandRemoteControl sets it on the on-demand binder.
     */
    public void setStreamingRemoteControl(final Class clazz) {
        if (streamingServiceBinder != null) streamingServiceBinder.initRemoteControl(clazz);
    }

    public void setRemoteControl(final Class clazz) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.initRemoteControl(clazz);
        if (streamingServiceBinder != null) streamingServiceBinder.initRemoteControl(clazz);
    }

    public void setOnDemandRemoteControl(final Class clazz) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.initRemoteControl(clazz);
    }

    /**
     * Passes false as applyFilter, so the bitmap is used as the artwork as it is, without the
     * letterbox band.
     */
    public void updateStreamingRemoteControl(final Bitmap bitmap) {
        if (streamingServiceBinder != null) {
            streamingServiceBinder.updateRemoteControl(bitmap, false);
        }
    }

    public void updateStreamingRemoteControl(final String imageUrl) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateRemoteControl(imageUrl);
    }

    /**
     * Makes two calls. The title goes to the notification, then the bitmap and song go to the
     * remote control with null as the third argument; the title is not passed to the remote
     * control.
     */
    public void updateStreamingRemoteControl(final Bitmap bitmap, final String title, final String song) {
        if (streamingServiceBinder != null) {
            streamingServiceBinder.updateNotification(title);
            streamingServiceBinder.updateRemoteControl(bitmap, song, null);
        }
    }

    /**
     * Lets the caller choose the filter flag; the one-argument overload always passes false.
     */
    public void updateStreamingRemoteControl(final Bitmap bitmap, final boolean applyFilter) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateRemoteControl(bitmap, applyFilter);
    }

    public void updateStreamingRemoteControl(final Bitmap bitmap, final int width, final int height) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateRemoteControl(bitmap, width, height);

    }

    public void updateStreamingRemoteControl(final int resId) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateRemoteControl(resId);
    }

    /**
     * Like updateStreamingRemoteControl(Bitmap), it passes false as the filter flag.
     */
    public void updateOnDemandRemoteControl(final Bitmap bitmap) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateRemoteControl(bitmap, false);
    }

    public void updateOnDemandRemoteControl(final Bitmap bitmap, final int width, final int height) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateRemoteControl(bitmap, width, height);
    }

    public void updateOnDemandRemoteControl(final int resId) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateRemoteControl(resId);
    }

    public void updateOnDemandRemoteControl(final String imageUrl) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateRemoteControl(imageUrl);
    }

    /**
     * No range check here, so zero or negative values reach the on-demand binder unchanged.
     */
    public void setForwardSeekDuration(final int milli) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setForwardSeekDuration(milli);
    }

    public void setRewindSeekDuration(final int milli) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setRewindSeekDuration(milli);
    }

    /**
     * Acts only on the on-demand player; there is no live counterpart in this class.
     */
    public void forward() {
        if (onDemandServiceBinder != null) onDemandServiceBinder.forward();
    }

    public void rewind() {
        if (onDemandServiceBinder != null) onDemandServiceBinder.rewind();
    }

    /**
     * Empty, so every audio event from both binders is ignored here; a subclass can override it to
     * react.
     */
    @Override
    public void audioEventReceived(final AudioEvent audioEvent) {
    }

    /**
     * Returns the application itself, whose Context lives as long as the process.
     */
    @Override
    public Context getContext() {
        return this;
    }

}
