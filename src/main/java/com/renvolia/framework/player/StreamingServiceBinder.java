/*
 * Runs the player side of a streaming service: it holds the chosen stream URLs and display text,
 * the notification and lock-screen controls, audio focus, muting during phone calls, retry after
 * errors and a pre-roll clip played before the live stream. onCreate must run first, because it
 * sets the application context, the static wake and wifi locks, the notification builder and the
 * focus helper that most other methods use. Player states reach the registered AudioEventListeners
 * through fireAudioEvent, which drops a state equal to the last one sent. Errors lead to
 * retryOnError, which picks the next playlist entry on a worker thread and schedules
 * startStreaming through the handler until the retry budget runs out. Pre-roll playback borrows
 * the mediaPlayer field and hands it to stopPreRoll for release once it ends, fails or is
 * replaced.
 */
package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renvolia.framework.R;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binder that the service hands to clients, and the MusicFocusable that AudioFocusHelper calls
 * back through onGainedAudioFocus and onLostAudioFocus.
 */
public class StreamingServiceBinder extends Binder implements MusicFocusable {
    public static final String WAKE_LOCK_NAME = "AimWakeLock";
    public static final String WIFI_LOCK_NAME = "AimWifiLock";
    /**
     * Static, so it is shared by every binder in the process; when false, focus is neither
     * requested nor abandoned and a focus loss neither stops nor mutes playback.
     */
    public static boolean focusHandlingEnabled = true;
    /**
     * Static switch read by refreshRemoteControls; when false, pending metadata and artwork stay
     * unpublished, but the notification is still refreshed.
     */
    public static boolean remoteControlRefreshEnabled = true;
    public static boolean useNewNotificationBehaviour = false;
    // wake lock used in streaming and wifi mode
    protected static PowerManager.WakeLock wakeLock;
    // wifi lock used in streaming mode
    protected static WifiManager.WifiLock wifiLock;
    /**
     * Every notification update, show and cancel uses this single id, so each call replaces or
     * removes the same notification.
     */
    protected static final int NOTIFICATION_ID = 12345678;
    protected static final int NOTIFICATION_IMAGE_SIZE = 192;
    protected static final int REMOTE_CONTROL_IMAGE_SIZE = 640;
    protected static final int READ_BUFFER_SIZE = 32768;
    protected static final int DEFAULT_RETRY_INTERVAL = 2000;
    /**
     * With -1 as the count limit and no time limit, the check retryCount < maxRetryCount never
     * passes, so a failed stream is given up at once.
     */
    protected static final int DEFAULT_MAX_RETRY = -1;
    /**
     * Ninety seconds, measured from the first failure of a run of retries; this time limit is the
     * one in force until setMaxRetryCount switches to counting.
     */
    protected static final int DEFAULT_RETRY_TIMEOUT = 1000 * 90;
    protected static final int DEFAULT_READ_TIMEOUT = 0;
    protected static final int DEFAULT_BUFFERING_TIMEOUT_MS = 15000;
    protected static final int MINIMUM_BUFFERING_TIMEOUT_MS = 5000;
    protected static final int DEFAULT_BUFFER_SIZE = 180000;
    protected Service streamingService; // needed to pass through the application context
    protected Bitmap mDummyAlbumArt;
    protected ComponentName mMediaButtonReceiverComponent;
    protected RemoteControlClientCompat mRemoteControlClientCompat;

    protected TelephonyManager telephonyManager;
    protected PhoneStateListener phoneStateListener;
    protected MediaPlayer mediaPlayer;
    protected AudioManager audioManager = null;
    /**
     * Set by the call listener when a call starts and by onLostAudioFocus when ducking; cleared by
     * the end of a call or by regaining focus when the mute was not for a call.
     */
    protected boolean muted = false;
    /** The music stream is muted for a call; only the call's end unmutes it. */
    private boolean mutedForCall = false;
    protected String mediaUrlHighQuality = "";
    protected String mediaUrlLowQuality = null;
    protected boolean highQuality = true;
    protected boolean highQualityOnMobileData = false;
    protected Context appContext;
    protected String currentStationName = "";
    protected String userAgent = null;
    protected String mimeTypeHighQuality = null;
    protected String mimeTypeLowQuality = null;
    protected String mimeType = null;
    protected int bitRateHighQuality = 128000;
    protected int bitRateLowQuality = 32000;

    protected int bufferSize = DEFAULT_BUFFER_SIZE;
    protected Map<String, String> headers;
    protected FileOutputStream recordingFileStream;
    protected long totalBytesDownloaded = 0;
    protected int totalBytesRead = 0; // The number of bytes read since last bytes per sec
    protected long bufferStartTime = 0;
    protected long bufferTime = 0;
    protected int icyMetaInt = 8192;
    protected long fileLength = 0;
    protected boolean restart = false;
    protected boolean onError = false;
    /**
     * isPlaying treats every mode except IDLE as playing, so BUFFERING and ERROR also count.
     */
    protected PlayMode playMode = PlayMode.IDLE;
    protected boolean minimalNotifications = false;
    protected StreamingServiceListener streamingServiceListener = null;
    protected PlayList playlist = null;
    protected int playlistIdx = 0;
    protected String streamParams = null;
    /**
     * Built with the default constructor, so it is bound to the looper of the thread that creates
     * the binder; the sleep, alarm, restart, metadata and progress tasks all run there.
     */
    protected Handler handler = new Handler();
    public boolean parseShoutcastMetaData = true;

    protected int maxRetryCount = DEFAULT_MAX_RETRY;
    protected int retryCount = 0;
    /**
     * Of the two retry limits only one is in force: a value above -1 here selects the time window,
     * otherwise maxRetryCount is used.
     */
    protected int retryTimeout = DEFAULT_RETRY_TIMEOUT;
    protected volatile Thread streamer;
    protected Timer bufferingTimer = null;
    protected int bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;
    protected long retryStartTimeMs;
    protected boolean streaming = false;
    public boolean enableRecording = true;
    protected boolean recording = false;
    protected int aacDecoderMetadataDelay = 0;
    protected int ffmpegDecoderMetadataDelay = 0;
    protected String preRollUrl = null;
    protected boolean preRollPlaying = false;

    protected int notificationSmallImageId = R.drawable.status;
    protected Bitmap notificationLargeImage = null;
    protected String notificationLine1 = null;
    protected String notificationLine2 = null;
    protected String notificationLine3 = null;
    protected String notificationLargeImageUrl = null;

    AudioFocusHelper mAudioFocusHelper = null;
    public boolean restartOnGainedAudioFocus = false;
    /**
     * Dirty flag for the media session or remote control client; the update methods set it and
     * refreshRemoteControls clears it once the new metadata is published.
     */
    protected boolean remoteControlUpdated = true;
    // Reason playback was paused.
    PauseReason mPauseReason = PauseReason.UserRequest;
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    private AimPlayerNotification.Builder notificationBuilder;
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
    /**
     * Delivers the oldest queued metadata entry, one per run, to the service listener and then to
     * the audio event listeners. Each run takes the head of the list, whatever entry caused it to
     * be posted, so entries come out in the order they arrived.
     */
    protected Runnable sendMetaDataTask = new Runnable() {
        @Override
        public void run() {
            if (metaDataList != null && metaDataList.size() > 0) {
                MetaData metaData = metaDataList.remove(0);
                if (metaData != null) {
                    streamingServiceListener.setMetadata(metaData.metadata);

                    Bundle bundle = new Bundle();
                    bundle.putString("metadata", metaData.metadata);
                    fireMetadataAudioEvent(bundle);
                }
            }
        }
    };

    private Runnable stopOnSleepTimerTask = new Runnable() {
        @Override
        public void run() {
            stopStreaming();
        }
    };

    private Runnable startOnAlarmTask = new Runnable() {
        @Override
        public void run() {
            startStreaming();
        }
    };
    /**
     * Posted by setRestartTimer after a failed stream; it calls the same startStreaming as the
     * alarm task.
     */
    protected Runnable startOnRestartTask = new Runnable() {
        @Override
        public void run() {
            startStreaming();
        }
    };
    private boolean applyImageToRemoteControl = true;
    AimPlayerNotificationProtocol notify;
    private StreamingApplication.PlayerState preRollState = StreamingApplication.PlayerState.IDLE;
    private String remoteControlImageUrl = null;
    protected MediaButtonConfig mediaButtonConfig;
    /**
     * Queue of received metadata awaiting delayed delivery, filled by parseMetaData and emptied
     * from the head by sendMetaDataTask.
     */
    protected ArrayList<MetaData> metaDataList = new ArrayList<MetaData>();
    private FetchBitmapTask fetchNotificationBitmapTask;
    private FetchBitmapTask fetchRemoteControlBitmapTask;
    private PreRollListener preRollListener;
    protected boolean stopStreamDuringPreRoll = false;
    private BitmapCacheManager bitmapCacheManager;


    /**
     * A copy-on-write list, so a listener may add or remove listeners while an event is being
     * delivered and events may be fired from the retry thread without locking.
     */
    private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();

    public void setApplyImageToRemoteControl(boolean applyImageToRemoteControl) {
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }


    /**
     * Only tells listeners to unmute; the system music stream is not touched here, unlike the call
     * listener, which mutes it through AudioManager.
     */
    public void unMute() {
        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(new AudioEvent(this, StreamingApplication.PlayerState.UNMUTE, AudioEvent.AudioType.LIVE));
        }
    }

    /**
     * Only notifies listeners with a MUTE event; callers such as onLostAudioFocus set the muted
     * flag themselves.
     */
    public void mute() {
        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(new AudioEvent(this, StreamingApplication.PlayerState.MUTE, AudioEvent.AudioType.LIVE));
        }
    }

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }


    /**
     * A listener already registered is not added again, so each event reaches it once.
     */
    public void addAudioEventListener(AudioEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    public void clearAudioEventListeners() {
        listeners.clear();
    }

    private StreamingApplication.PlayerState lastState;

    protected void fireAudioEvent(StreamingApplication.PlayerState playerState) {
        // Consecutive duplicate states are dropped, so listeners see each change only once. For
        // example, the PRE_ROLL_STOPPED in startPreRoll() is suppressed if stopPreRoll() has just fired
        // it.
        if (lastState != playerState) {
            lastState = playerState;
            final AudioEvent audioEvent = new AudioEvent(this, playerState, AudioEvent.AudioType.LIVE);

            for (AudioEventListener listener : listeners) {
                listener.audioEventReceived(audioEvent);
            }
        }
    }

    /**
     * Metadata events bypass the duplicate check, so the same METADATA state is delivered every
     * time a new title arrives.
     */
    protected void fireMetadataAudioEvent(Bundle bundle) {
        final AudioEvent audioEvent = new AudioEvent(this, StreamingApplication.PlayerState.METADATA, AudioEvent.AudioType.LIVE, bundle);

        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(audioEvent);
        }
    }

    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * The application context has to be stored before initPhoneStateListener, which fetches system
     * services through it. Locks created here are static and replace those made by any earlier
     * call.
     */
    void onCreate(final Service service) {
        streamingService = service;
        appContext = service.getApplicationContext();
        initPhoneStateListener();

        notificationBuilder = new AimPlayerNotification.Builder();

        // Create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
        // Not reference counted, so one release frees the wifi lock however many times it was
        // acquired; lock() guards both locks with isHeld.
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        // Audio focus exists from API level 8 on; below that the helper stays null and focus is
        // treated as permanently held, so tryToGetAudioFocus and giveUpAudioFocus do nothing.
        if (android.os.Build.VERSION.SDK_INT >= 8) {
            mAudioFocusHelper = new AudioFocusHelper(appContext, this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
        }
        bitmapCacheManager = BitmapCacheManager.getInstance();
    }

    public void setStopStreamDuringPreRoll(boolean stopStreamDuringPreRoll) {
        this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
    }

    /**
     * Mutes the system music stream while a call rings or is active, and unmutes it when the phone
     * goes idle. The listener stays registered for the life of the process, since nothing here
     * unregisters it.
     */
    private void initPhoneStateListener() {
        com.renvolia.framework.utils.Log.e("initPhoneStateListener ()");

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Get the telephony manager
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        //Start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                // The muted guard keeps a ringing call that becomes active from muting and
                // notifying twice. Inside this anonymous listener "this" is the
                // PhoneStateListener, so that object is the source of the MUTE_FOR_CALL and
                // UNMUTE_CALL_END events.
                switch (state) {
                    //if at least one call exists or the phone is ringing
                    //mute the music stream
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (audioManager != null) {
                            if (!muted) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                muted = true;
                                mutedForCall = true;

                                for (AudioEventListener listener : listeners) {
                                    listener.audioEventReceived(new AudioEvent(this, StreamingApplication.PlayerState.MUTE_FOR_CALL, AudioEvent.AudioType.LIVE));
                                }
                            }
                        }
                        break;
                    // Idle ends any mute still in place, including one from ducking, and clears
                    // mutedForCall so regaining focus may unmute again.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (audioManager != null) {
                            if (muted) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                muted = false;
                                mutedForCall = false;

                                for (AudioEventListener listener : listeners) {
                                    listener.audioEventReceived(new AudioEvent(this, StreamingApplication.PlayerState.UNMUTE_CALL_END, AudioEvent.AudioType.LIVE));
                                }
                            }
                        }
                        break;
                }
            }
        };
        // Register the listener wit the telephony manager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Each call also logs the caller's stack trace at debug level.
     */
    public void setListener(StreamingServiceListener streamingServiceListener) {
        this.streamingServiceListener = streamingServiceListener;
        String trace = android.util.Log.getStackTraceString(new Exception());
        com.renvolia.framework.utils.Log.d(trace);
    }

    public void setHttpHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getHttpHeaders() {
        String result = "";

        if (headers != null) {
            // Construct the header to send
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                result += entry.getKey() + ": " + entry.getValue() + "\r\n";
            }
        }

        return result;
    }


    /**
     * Set the selected stream URL for streaming and station name for display.
     *
     * @param mediaUrlHighQuality
     * @param currentStationName
     */
    public void setSelectedStream(String mediaUrlHighQuality, String currentStationName, String notificationLine2) {
        // Leaves the low-quality URL and the quality choice as they were. The playlist is dropped
        // so that the next getStreamingUrl parses the new URL from index 0.
        this.currentStationName = currentStationName;
        notificationLine1 = this.currentStationName;
        this.notificationLine2 = notificationLine2;
        this.mediaUrlHighQuality = mediaUrlHighQuality;
        playlistIdx = 0;
        playlist = null;
    }

    /**
     * Set the selected stream URL for streaming and station name for display.
     *
     * @param mediaUrlHighQuality
     * @param mediaUrlLowQuality
     * @param currentStationName
     */
    public void setSelectedStream(String mediaUrlHighQuality, String mediaUrlLowQuality, String currentStationName, String notificationLine2, boolean highQuality) {
        // Like the shorter overload, but also sets the low-quality URL and whether high quality is
        // preferred; a null low-quality URL makes retryOnError always use the high-quality one.
        this.currentStationName = currentStationName;
        notificationLine1 = this.currentStationName;
        this.notificationLine2 = notificationLine2;
        this.mediaUrlHighQuality = mediaUrlHighQuality;
        this.mediaUrlLowQuality = mediaUrlLowQuality;
        this.highQuality = highQuality;
        playlistIdx = 0;
        playlist = null;
    }

    /**
     * Falls back to the system property http.agent when no agent is set or the set one is empty.
     */
    public String getUserAgent() {
        if (userAgent == null || userAgent.length() == 0) {
            return System.getProperty("http.agent");
        } else {
            return userAgent;
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setMimeType(String mimeType) {
        this.mimeTypeHighQuality = mimeType;
        this.mimeTypeLowQuality = mimeType;

    }

    public void setMimeType(String mimeTypeHighQuality, String mimeTypeLowQuality) {
        this.mimeTypeHighQuality = mimeTypeHighQuality;
        this.mimeTypeLowQuality = mimeTypeLowQuality;

    }

    /**
     * Delay delivery of metadata.
     *
     * @param aacDecoderDelay
     * @param ffmpegDecoderDelay
     */
    public void setMetadataOffset(int aacDecoderDelay, int ffmpegDecoderDelay) {
        this.aacDecoderMetadataDelay = aacDecoderDelay;
        this.ffmpegDecoderMetadataDelay = ffmpegDecoderDelay;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setBitRate(int bitRateHighQuality, int bitRateLowQuality) {
        this.bitRateHighQuality = bitRateHighQuality;
        this.bitRateLowQuality = bitRateLowQuality;
    }

    public void setHighQualityOnMobileData(boolean highQualityOnMobileData) {
        this.highQualityOnMobileData = highQualityOnMobileData;
    }


    /**
     * Request audio focus for streaming.
     *
     * @param restart
     */
    public void startStreaming(boolean restart) {
        // Only asks for audio focus; the restart argument is not read.
        tryToGetAudioFocus();
    }


    /**
     * Does nothing before onCreate has set the application context. The noisy-audio receiver is
     * registered on every call, and stopStreaming unregisters it. Metadata and artwork are
     * republished only when something marked them dirty, while the notification is refreshed on
     * every call.
     */
    public void refreshRemoteControls() {
        if (appContext == null) {
            return;
        }
        appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);
        if (remoteControlUpdated && remoteControlRefreshEnabled) {
            remoteControlUpdated = false;
            // API 26 and later publish through the media session on the main thread; older
            // versions build a new remote control client on each refresh, which needs the receiver
            // component set by initRemoteControl.
            if (Build.VERSION.SDK_INT >= 26) {
                updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);

            } else {
                // Older devices use the RemoteControlClientCompat backport
                // Create PendingIntent for media button
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(streamingService, 0, mediaButtonIntent, 0);

                mRemoteControlClientCompat = new RemoteControlClientCompat(mediaPendingIntent);

                MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
                RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);

                // Only play and stop are offered on the legacy lock-screen controls, unlike the
                // media session, which also offers pause and skipping.
                mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

                if (isPlaying()) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                } else {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
                RemoteControlClientCompat.MetadataEditorCompat compat = mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, notificationLine1)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, notificationLine2);
                // setApplyImageToRemoteControl(false) keeps the artwork off the legacy controls
                // while the album and title are still set.
                if (applyImageToRemoteControl) {
                    compat.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, mDummyAlbumArt);
                }
                compat.apply();
            }


        }
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }

    }


    /**
     * Everything is posted to the main looper, so it runs after the calling method has returned.
     * The service must be a StreamingService; any other Service type ends in the caught
     * ClassCastException and nothing is published.
     */
    private void updateMediaSessionMetadata(String notificationLine1, String notificationLine2, Bitmap dummyAlbumArt) {
        Handler mainHandler = new Handler(Looper.getMainLooper());


        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (streamingService == null) {
                    return;
                }

                try {

                    // No session yet means nothing to publish; the next refresh tries again only
                    // if something marks the remote control dirty once more.
                    MediaSessionCompat mediaSession = ((StreamingService) streamingService).getMediaSession();
                    if (mediaSession == null) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= 21) {
                        if (!mediaSession.isActive()) {
                            mediaSession.setActive(true);
                        }

                        // The callback is replaced on every refresh. Pause acts as a toggle: it
                        // stops playback when playing and requests play otherwise, so a single
                        // headset button both starts and stops.
                        mediaSession.setCallback(new MediaSessionCompat.Callback() {

                            @Override
                            public void onPlay() {
                                super.onPlay();
                                android.util.Log.d("MediaPlayerService", "onPlay");
                                if (streamingService != null) {
                                    ((StreamingService) streamingService).processPlayRequest();
                                }
                            }

                            @Override
                            public void onPause() {
                                super.onPause();
                                android.util.Log.d("MediaPlayerService", "onPause");
                                if (streamingService != null) {
                                    if (isPlaying()) {
                                        ((StreamingService) streamingService).processStopRequest();
                                    } else {
                                        ((StreamingService) streamingService).processPlayRequest();
                                    }
                                }
                            }

                            @Override
                            public void onStop() {
                                super.onStop();
                                android.util.Log.d("MediaPlayerService", "onStop");
                                if (streamingService != null) {
                                    ((StreamingService) streamingService).processStopRequest();
                                }
                            }

                            @Override
                            public void onSkipToNext() {
                                super.onSkipToNext();

                                if (streamingService != null) {
                                    ((StreamingService) streamingService).processNextRequest();
                                }
                            }

                            @Override
                            public void onSkipToPrevious() {
                                super.onSkipToPrevious();

                                if (streamingService != null) {
                                    ((StreamingService) streamingService).processPreviousRequest();
                                }
                            }
                        });

                        MediaMetadataCompat.Builder metadataCompatBuilder = new MediaMetadataCompat.Builder();

                        PlaybackStateCompat stateBuilder = new PlaybackStateCompat.Builder()
                                .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, (float) 1.0, SystemClock.elapsedRealtime())
                                .setActions(PlaybackStateCompat.ACTION_PLAY |
                                        PlaybackStateCompat.ACTION_PAUSE |
                                        PlaybackStateCompat.ACTION_STOP |
                                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                                )
                                .build();
                        mediaSession.setPlaybackState(stateBuilder);

                        // Empty text is shown as "-" in the session title and artist fields.
                        metadataCompatBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Utils.isEmpty(notificationLine1) ? "-" : notificationLine1);
                        metadataCompatBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Utils.isEmpty(notificationLine2) ? "-" : notificationLine2);
                        metadataCompatBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, dummyAlbumArt);

                        mediaSession.setMetadata(metadataCompatBuilder.build());
                    }

                } catch (ClassCastException ex) {
                    ex.printStackTrace();

                }

            }
        });

    }

    /**
     * Stops playback when the system announces that audio is about to come through the speaker,
     * such as when headphones are unplugged.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                stopStreaming();
            }
        }
    }

    public void stopStreaming() {
        // Unregistering a receiver that is not registered throws, so the exception is swallowed to
        // make stopStreaming safe to call more than once.
        try {
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {

        }
        // Focus goes first, then the pending restart is cancelled so that a scheduled retry cannot
        // start the stream again right after this stop.
        giveUpAudioFocus();
        stopRestartTimer();
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
        // stopPreRoll clears preRollUrl and always fires PRE_ROLL_STOPPED and UNMUTE, which is why
        // startPreRoll restores its saved URL after calling this method.
        stopPreRoll();
        cancelBufferingTimer();
        if (fetchNotificationBitmapTask != null) {
            fetchNotificationBitmapTask.cancel(true);
        }
        if (fetchRemoteControlBitmapTask != null) {
            fetchRemoteControlBitmapTask.cancel(true);
        }

    }

    /**
     * true for any PlayMode except IDLE, including BUFFERING and ERROR.
     */
    public boolean isPlaying() {
        return playMode != PlayMode.IDLE;
    }

    public boolean isPlayingOnly() {
        return isPlaying();
    }

    /**
     * Switches retries to counting: setting the time limit to -1 makes retryOnError compare
     * retryCount against this value.
     */
    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        retryTimeout = -1;
    }

    /**
     * Switches retries to a time window and disables counting. Passing -1 here leaves both limits
     * at -1, so no retry is ever made.
     */
    public void setRetryTimeout(int retryTimeout) {
        this.retryTimeout = retryTimeout;
        maxRetryCount = -1;
    }


    public void clean() {
        // Streaming is stopped before the player is released and the locks are freed, and the
        // service stops itself last. stopPreRoll, called by stopStreaming, has already handed a
        // pre-roll player to its own release.
        stopStreaming();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        lock(false);
        if (notify != null) {
            notify.cancel(NOTIFICATION_ID);
        }
        clearAudioEventListeners();
        streamingService.stopSelf();
    }

    /**
     * Apply or release locks depending on the streaming mode.
     *
     * @param on
     */
    protected synchronized void lock(boolean on) {
        // Only apply locks if required to save battery power
        if (on) {
            // The wake lock keeps its default reference counting, so the isHeld checks keep it at
            // one acquire and one release. Both locks come from onCreate and are null before it
            // runs.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (on) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }


    public long getTotalBytesDownloaded() {
        return totalBytesDownloaded;
    }

    void onDestroy() {
    }

    /**
     * Replaces any pending sleep stop; zero or a negative delay only cancels it.
     */
    public void setSleepTimer(long delayMs) {
        handler.removeCallbacks(stopOnSleepTimerTask);
        if (delayMs > 0) {
            handler.postDelayed(stopOnSleepTimerTask, delayMs);
        }
    }

    /**
     * Replaces any pending alarm start; zero or a negative delay only cancels it.
     */
    public void setAlarmTimer(long delayMs) {
        handler.removeCallbacks(startOnAlarmTask);
        if (delayMs > 0) {
            handler.postDelayed(startOnAlarmTask, delayMs);
        }
    }

    public void setStreamParams(String streamParams) {
        this.streamParams = streamParams;
    }

    public long getBufferTime() {
        return bufferTime;
    }

    /**
     * Returns null while idle, so callers can tell whether the name belongs to a stream that is
     * running.
     */
    public String getPlayingStation() {
        if (isPlaying()) {
            return currentStationName;
        } else {
            return null;
        }
    }

    /**
     * Scan the stream data buffer for metadata and parse out.
     *
     * @param buffer
     */
    protected void parseMetaData(byte[] buffer, int start, int len) {
        // Bytes are decoded with the platform's default charset and cut at the first NUL; example:
        // "abc\0\0" gives "abc". With no NUL the block is ignored.
        byte[] metaBuffer = new byte[len];
        System.arraycopy(buffer, start, metaBuffer, 0, len);
        String s = new String(metaBuffer);
        int pos = s.indexOf("\0");
        if (pos != -1) {
            String metadata = s.substring(0, pos);

            // Without a service listener nothing is queued at all. When not playing, the entry
            // waits in the queue until sendAllMetaData.
            if (streamingServiceListener != null) {
                metaDataList.add(new MetaData(metadata, new Date().getTime()));
                if (isPlayingOnly()) {
                    // Delivery is delayed by 14000 ms plus the buffer time, so with bufferTime
                    // 2000 a title appears 16 s after it was read.
                    handler.postDelayed(sendMetaDataTask, 14000 + bufferTime);
                }
            }

        }
    }

    /**
     * Posts one delivery run for each queued entry. The delay is the time since that entry
     * arrived, so an entry received 3000 ms ago is posted 3000 ms out; each run still removes the
     * head of the queue.
     */
    protected void sendAllMetaData() {
        if (metaDataList == null) {
            return;
        }
        for (int i = 0; i < metaDataList.size(); i++) {
            MetaData metaData = metaDataList.get(i);
            if (metaData != null) {
                long delay = new Date().getTime() - metaData.receiveTime;
                handler.postDelayed(sendMetaDataTask, delay);
            }
        }
    }

    /**
     * Parses a String containing the HTTP header and constructs a HashMap from
     * it.
     *
     * @param header The header String to parse.
     * @return HashMap containing the keys and values of the parsed header.
     */
    protected HashMap<String, String> parseHTTPHeader(String header) {
        // All spaces are removed, values included, so "Server: My Host" becomes key "server" with
        // value "MyHost".
        header = header.replace(" ", "");
        String fields[] = header.split("\r\n");
        HashMap<String, String> fieldMap = new HashMap<String, String>();
        fieldMap.put("status", fields[0]);
        // The first line is the HTTP response status, the rest are key:value fields
        for (int c = 1; c < fields.length; c++) {
            // Splitting at the first colon only keeps later colons in the value: "a:b:c" gives key
            // "a" and value "b:c". Lines with no colon are skipped, and a repeated key keeps its
            // last value.
            String[] keyValue = fields[c].split(":", 2);
            if (keyValue.length == 2) {
                fieldMap.put(keyValue[0].toLowerCase(), keyValue[1]);
            }
        }

        return fieldMap;
    }

    /**
     * Parses the URL as a playlist when none is held or force is set; a failed parse clears the
     * playlist. Returns the file of entry idx with streamParams appended, or null when there is no
     * playlist or no such entry.
     */
    protected String getStreamingUrl(String url, int idx, boolean force) {
        if (playlist == null || force) {
            PlayList newPlaylist = new PlayList();
            if (newPlaylist.parse(url)) {
                playlist = newPlaylist;
            } else {
                playlist = null;
            }
        }
        if (playlist != null) {
            PlayListEntry entry = playlist.getStream(idx);
            if (entry != null) {
                if (streamParams != null) {
                    return entry.file + streamParams;
                } else {
                    return entry.file;
                }
            }
        }
        return null;
    }

    protected void retryOnError() {
        stopStreaming();
        String url = null;
        // High quality is used when no low-quality URL is set, or when high quality is preferred
        // and the device is on WiFi or LAN; otherwise the low-quality URL and its MIME type are
        // chosen.
        if (mediaUrlLowQuality == null || (highQuality && Utils.isNetworkWiFiOrLan(streamingService))) {
            url = mediaUrlHighQuality;
            mimeType = mimeTypeHighQuality;
        } else {
            url = mediaUrlLowQuality;
            mimeType = mimeTypeLowQuality;
        }
        final String mediaUrl = url;
        // Playlist lookup and the retry decision run on a new thread. The restart is posted
        // through the handler, so startStreaming itself runs on the handler's thread.
        new Thread() {
            @Override
            public void run() {

                // Moves to the next playlist entry if one exists, else wraps to the first; with
                // entries 0 and 1, failures cycle 0, 1, 0 and so on.
                String newUrl = getStreamingUrl(mediaUrl, playlistIdx + 1, false);
                boolean retry = false;
                if (newUrl != null) {
                    playlistIdx++;
                } else {
                    playlistIdx = 0;
                }

                // Time mode: the window starts at the first failure of a run. With the 90000 ms
                // default, failures keep scheduling a start 2000 ms later until 90 s have passed
                // since that first failure.
                if (retryTimeout > -1) {
                    if (retryCount == 0) {
                        retryStartTimeMs = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - retryStartTimeMs < retryTimeout) {
                        retry = true;
                    }
                } else if (retryCount < maxRetryCount) {
                    retry = true;
                }

                // Count mode example: with maxRetryCount 3, failures seen at counts 0, 1 and 2 are
                // retried and the fourth gives up.
                if (retry) {
                    retryCount++;
                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
                    setRestartTimer(DEFAULT_RETRY_INTERVAL);
                } else {
                    // Giving up resets retryCount, so the next failure opens a new time window or
                    // count. STOPPED and then ERROR go to listeners.
                    stopRestartTimer();
                    if (!minimalNotifications && notify != null) {
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_failed), notificationLine1, notificationLine2, isPlaying(), false);
                    }
                    retryCount = 0;
                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
                        streamingServiceListener.setError("Error");
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
                    fireAudioEvent(StreamingApplication.PlayerState.ERROR);
                }
            }
        }.start();
    }

    /**
     * Any pending restart is removed first, so at most one start is scheduled.
     */
    protected void setRestartTimer(long delayMs) {
        handler.removeCallbacks(startOnRestartTask);
        handler.postDelayed(startOnRestartTask, delayMs);
    }

    protected void stopRestartTimer() {
        try {
            handler.removeCallbacks(startOnRestartTask);
        } catch (Exception e) {

        }
    }

    /**
     * Has no body in this class, so the restart, alarm, focus and pre-roll paths that call it
     * start nothing unless a subclass overrides it.
     */
    public void startStreaming() {
    }


    /**
     * Sets the launcher icon as default artwork and the component that media button intents are
     * sent to on versions before API 26; refreshRemoteControls needs this component.
     */
    public void initRemoteControl(Class receiverClass) {
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        remoteControlUpdated = true;
        mMediaButtonReceiverComponent = new ComponentName(streamingService, receiverClass);
    }


    // Abandons audio focus if we currently hold it.
    void giveUpAudioFocus() {
        // Focus counts as released only when the helper reports success; otherwise it stays
        // Focused and the next call tries again.
        if (mAudioFocus == AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    // Called when we successfully acquire audio focus
    @Override
    public void onGainedAudioFocus() {

        mAudioFocus = AudioFocus.Focused;

        // This reads as (restartOnGainedAudioFocus && focusHandlingEnabled) || muted. Regaining
        // focus either restarts streaming that was stopped for focus loss or undoes a mute caused
        // by ducking. A call's mute is left to the end of the call.
        if (restartOnGainedAudioFocus && focusHandlingEnabled || muted) {
            if (restartOnGainedAudioFocus && focusHandlingEnabled) {
                startStreaming();
                restartOnGainedAudioFocus = false;
            }

            if (muted && !mutedForCall) {
                unMute();
                muted = false;
            }
            refreshRemoteControls();
        }
    }

    void tryToGetAudioFocus() {
        // Nothing is requested when focus is already held, when focus handling is off or when
        // there is no helper; a refused request leaves the state unchanged.
        if (mAudioFocus != AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }


    // Called when we have lost focus
    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus) {
        // The duck flag is recorded even when nothing else changes, and a focus loss while already
        // muted does not stop the stream.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // Without ducking the stream stops, and the caller's flag decides whether regaining focus
        // starts it again. With ducking, listeners are only told to mute.
        if (!muted && focusHandlingEnabled) {
            if (!canDuck) {
                // we were playing, but we have no audio focus now.  Stop.
                stopStreaming();
                this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;
            } else {
                //OK. Just mute.
                mute();
                muted = true;
            }
        }
        // The session or the legacy controls are released on every focus loss; failures, such as a
        // service that is not a StreamingService, are printed and ignored.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                ((StreamingService) streamingService).getMediaSession().setActive(false);
            } else {
                MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
                RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClientCompat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setPreRollUrl(String preRollUrl) {
        this.preRollUrl = preRollUrl;
        preRollPlaying = false;
    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    /**
     * Replaces a pre-roll that is still playing, then either stops the live stream or only mutes
     * it, depending on setStopStreamDuringPreRoll.
     */
    public void startPreRoll() {
        String url = preRollUrl;

        if (preRollPlaying) {
            stopPreRoll();
            fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STOPPED);
        }

        if (streamingServiceListener != null) {
            streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
        }
        fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);

        if (stopStreamDuringPreRoll) {
            stopStreaming();
        } else {
            mute();
        }

        // stopStreaming() calls stopPreRoll(), which sets preRollUrl to null and clears
        // preRollPlaying, so the URL saved at the start of this method is put back here before it
        // is used as the data source, and the pre-roll counts as playing only from here on.
        preRollPlaying = true;
        preRollUrl = url;
        // The pre-roll player takes over the mediaPlayer field, so the callbacks below can tell by
        // identity whether they belong to the current clip.
        mediaPlayer = createPreRollMediaPlayer();
        try {

            mediaPlayer.setDataSource(preRollUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A pre-roll that cannot be opened is dropped like one that fails while playing, and
            // the live stream that was stopped for it starts.
            stopPreRoll();
            if (stopStreamDuringPreRoll) {
                startStreaming();
            }
        }
    }

    /**
     * Safe to call with no pre-roll: STOPPED is sent only when a pre-roll was playing and a
     * service listener is set, while PRE_ROLL_STOPPED and UNMUTE are sent every time.
     */
    public void stopPreRoll() {
        if (preRollPlaying) {
            if (streamingServiceListener != null) {
                streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
                fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
            }
        }
        fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STOPPED);
        unMute();
        preRollPlaying = false;
        preRollUrl = null;
        if (mediaPlayer != null) {
            // The current player is captured and the field cleared, so that reset and release run
            // on a worker thread alone, without touching a player assigned to mediaPlayer later.
            final MediaPlayer oldMediaPlayer = mediaPlayer;
            mediaPlayer = null;
            Thread stopThread = new Thread() {
                @Override
                public void run() {
                    try {
                        oldMediaPlayer.reset();
                    } catch (Exception e) {
                        Log.e("Exception: " + e.getMessage());
                    }
                    oldMediaPlayer.release();


                }
            };
            stopThread.start();
        }
    }

    /**
     * Builds the pre-roll player with its listeners. Preparing leads to start and progress
     * polling, buffering info is mapped to BUFFERING and PLAYING, and completion or error hands
     * control back to the live stream.
     */
    protected MediaPlayer createPreRollMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors from a player that has since been replaced are ignored. On error the
                // pre-roll is abandoned and live streaming starts instead. The error counts as
                // handled, so the completion listener does not stop and start them again.
                if (mp == mediaPlayer) {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");
                    preRollUrl = null;
                    stopPreRoll();
                    startStreaming();
                }
                return true;
            }
        });
        // Returning false leaves the info event to any further handling by the player; only
        // buffering start and end are reported.
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
                }
                return false;
            }
        });
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepared callback from a player that has since been replaced is ignored, so an
                // old clip never starts.
                if (mp == mediaPlayer) {
                    mediaPlayer.start();
                    fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STARTED);

                    // Resets the quartile tracking that primarySeekBarProgressUpdater moves
                    // forward.
                    preRollState = StreamingApplication.PlayerState.PRE_ROLL_STARTED;

                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
                    primarySeekBarProgressUpdater();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // preRollPlaying is cleared before stopPreRoll, so a clip that finishes normally
                // does not send STOPPED.
                preRollPlaying = false;
                // COMPLETE is sent only when polling saw the third quartile; a clip that ends
                // before a poll crosses 75 percent finishes without it.
                if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_3RD_QUARTILE) {
                    fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_COMPLETE);
                    preRollState = StreamingApplication.PlayerState.IDLE;
                }

                stopPreRoll();

                // When the live stream was only muted it is already running, and stopPreRoll's
                // UNMUTE brings it back.
                if (stopStreamDuringPreRoll) {
                    startStreaming();
                }
            }
        });
        return mp;
    }

    public void setPreRollListener(PreRollListener preRollListener) {
        this.preRollListener = preRollListener;
    }

    /**
     * Polls once a second while the pre-roll plays and stops polling once the player is gone or no
     * longer playing; a released player's IllegalStateException is caught and ends the polling
     * too.
     */
    private void primarySeekBarProgressUpdater() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {

                    int duration = mediaPlayer.getDuration();
                    int position = mediaPlayer.getCurrentPosition();
                    // Float percentage cut to an int: 7600 of 30000 ms gives 25.3, so 25, which
                    // does not pass the first threshold; 8000 ms gives 26 and does. A zero
                    // duration with position 0 gives NaN, which casts to 0.
                    int progress = (int) (((float) position / duration) * 100);

                    // The else-if chain moves at most one quartile per poll, so 80 percent reached
                    // on the first poll fires only the first quartile then, and the next two
                    // follow on later polls.
                    if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_STARTED && progress > 25) {
                        preRollState = StreamingApplication.PlayerState.PRE_ROLL_1ST_QUARTILE;
                        fireAudioEvent(preRollState);
                    } else if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_1ST_QUARTILE && progress > 50) {
                        preRollState = StreamingApplication.PlayerState.PRE_ROLL_MIDPOINT;
                        fireAudioEvent(preRollState);
                    } else if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_MIDPOINT && progress > 75) {
                        preRollState = StreamingApplication.PlayerState.PRE_ROLL_3RD_QUARTILE;
                        fireAudioEvent(preRollState);
                    }

                    if (preRollListener != null) {
                        preRollListener.setProgressPercent(progress);
                    }

                    Runnable progressUpdater = new Runnable() {
                        @Override
                        public void run() {
                            primarySeekBarProgressUpdater();
                        }
                    };
                    // A fresh Runnable is posted each time, so there is nothing to remove; polling
                    // ends only through the checks above.
                    handler.postDelayed(progressUpdater, 1000);
                }
            }
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException: " + e.getMessage());
        }
    }


    /**
     * The line-1 argument is not stored. The builder must exist, so onCreate has to run first, and
     * setMediaButtons must come earlier for its buttons to appear.
     */
    public void initNotification(Class<?> notificationActivityClass, String notificationLine1, Bitmap notificationLargeImage) {
        this.notificationLargeImage = notificationLargeImage;
        remoteControlUpdated = true;
        notify = notificationBuilder.setService(streamingService).setMediaButtonConfig(mediaButtonConfig).build(streamingService, notificationActivityClass);
    }

    public void initNotification(Class<?> notificationActivityClass, String notificationLine1, Bitmap notificationLargeImage, boolean useNewNotificationBehaviour) {
        this.notificationLargeImage = notificationLargeImage;
        remoteControlUpdated = true;
        notify = notificationBuilder.setService(streamingService).setMediaButtonConfig(mediaButtonConfig).setUseNewNotificationBehaviour(useNewNotificationBehaviour).build(streamingService, notificationActivityClass);
    }

    public void initNotification(Class<?> notificationActivityClass, String notificationLine1, Bitmap notificationLargeImage, boolean useNewNotificationBehaviour, boolean showNewNotificationInForeground) {
        this.notificationLargeImage = notificationLargeImage;
        remoteControlUpdated = true;
        notify = notificationBuilder.setService(streamingService).setMediaButtonConfig(mediaButtonConfig).setUseNewNotificationBehaviour(useNewNotificationBehaviour).setShowNewNotificationInForeground(showNewNotificationInForeground).build(streamingService, notificationActivityClass);
    }

    public void setMediaButtons(MediaButtonConfig mediaButtonConfig) {
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /**
     * Shows the notification only while playing; when idle the ticker text is stored and the
     * notification is cancelled.
     */
    public void showNotification(String tickerText) {
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify == null) {
            return;
        }
        notify.setTickerText(tickerText);
        if (isPlaying()) {
            notify.showNotification();
        } else {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    public void showNotification() {
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify == null) {
            return;
        }
        if (isPlaying()) {
            notify.showNotification();
        } else {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    public void hideNotification() {
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify != null) {

            notify.cancel(NOTIFICATION_ID);
        }
    }


    public void setMinimalNotifications(boolean minimalNotifications) {
        this.minimalNotifications = minimalNotifications;
    }

    /**
     * Each update also marks the remote control dirty, so the next refreshRemoteControls
     * republishes the same text and image to the lock screen.
     */
    public void updateNotification() {
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }

    }

    public void updateNotification(String text) {
        notificationLine1 = text;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }
    }

    public void updateNotification(int notificationSmallImageId, Bitmap notificationLargeImage) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImage = notificationLargeImage;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, this.notificationSmallImageId, this.notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }
    }

    public void updateNotification(int notificationSmallImageId, Bitmap notificationLargeImage, String notificationLine1, String notificationLine2) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImage = notificationLargeImage;
        this.notificationLine1 = notificationLine1;
        this.notificationLine2 = notificationLine2;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, this.notificationSmallImageId, this.notificationLargeImage, null, this.notificationLine1, this.notificationLine2, isPlaying(), false);
        }
    }

    public void updateNotification(int notificationSmallImageId, Bitmap notificationLargeImage, String notificationLine1, String notificationLine2, String notificationLine3) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImage = notificationLargeImage;
        this.notificationLine1 = notificationLine1;
        this.notificationLine2 = notificationLine2;
        this.notificationLine3 = notificationLine3;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, this.notificationSmallImageId, this.notificationLargeImage, null, this.notificationLine1, this.notificationLine2, this.notificationLine3, isPlaying(), false);
        }
    }

    /**
     * URL overloads store the text and image URL, then hand off to updateNotificationFromUrl,
     * which sets the image from the cache or after a fetch.
     */
    public void updateNotification(int notificationSmallImageId, String notificationLargeImageUrl, String notificationLine1, String notificationLine2) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImageUrl = notificationLargeImageUrl;
        this.notificationLine1 = notificationLine1;
        this.notificationLine2 = notificationLine2;
        updateNotificationFromUrl();
    }

    public void updateNotification(int notificationSmallImageId, String notificationLargeImageUrl, String notificationLine1, String notificationLine2, String notificationLine3) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImageUrl = notificationLargeImageUrl;
        this.notificationLine1 = notificationLine1;
        this.notificationLine2 = notificationLine2;
        this.notificationLine3 = notificationLine3;
        updateNotificationFromUrl();

    }

    public void updateNotification(int notificationSmallImageId, String notificationLargeImageUrl) {
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImageUrl = notificationLargeImageUrl;
        updateNotificationFromUrl();
    }


    public void updateNotificationFromUrl() {
        // On a cache hit the image is applied right away, with no background fetch, and a fetch
        // still running for an earlier URL is cancelled so that its image cannot replace this one.
        Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);
        if (bitmap != null) {
            if (fetchNotificationBitmapTask != null) {
                fetchNotificationBitmapTask.cancel(true);
            }
            remoteControlUpdated = true;
            notificationLargeImage = bitmap;
            if (notify != null) {
                notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
            }
        } else {
            if (fetchNotificationBitmapTask != null) {
                fetchNotificationBitmapTask.cancel(true);
            }
            fetchNotificationBitmapTask = new FetchBitmapTask(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE, false) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A failed fetch is not cached but still replaces the large image with null,
                    // so the notification shows no large image.
                    if (bitmap != null) {
                        bitmapCacheManager.addBitmapToMemoryCache(notificationLargeImageUrl, bitmap);
                    }

                    remoteControlUpdated = true;
                    notificationLargeImage = bitmap;
                    if (notify != null) {
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
                    }
                }
            };
            fetchNotificationBitmapTask.execute(Uri.parse(notificationLargeImageUrl));
        }

    }

    /**
     * Only stores the art and marks it dirty; it appears at the next refreshRemoteControls.
     */
    public void updateRemoteControl(int drawable) {
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), drawable);
        remoteControlUpdated = true;
    }

    public void updateRemoteControl(Bitmap albumArt, String streamName, String colorString) {
        int backgroundColor = 0;


        if (colorString != null) {
            backgroundColor = Color.parseColor(colorString);
        }

        if (backgroundColor == 0) {
            backgroundColor = Color.TRANSPARENT;
        }

        // A null album art skips the drawing, so the stored artwork becomes null.
        if (albumArt != null)
            try {

                final Bitmap base = albumArt;
                final int width = 288;
                final int height = 288;
                // The art is stretched into the 288 by 162 band from y 63 to 225, leaving 63 px
                // above and below in a 288 by 288 square.
                RectF rect = new RectF(0, 63, width, 225);
                Bitmap letterboxedArt = Bitmap.createBitmap(width, height, base.getConfig());
                Canvas canvas = new Canvas(letterboxedArt);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(base, null, rect, null);

                // The background colour is drawn on its own bitmap, then the letterboxed art on
                // top of it, so the colour shows only in the empty bands and transparent parts.
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas tempCanvas = new Canvas(image);

                tempCanvas.drawColor(backgroundColor);

                final Bitmap merged = Bitmap.createBitmap(letterboxedArt.getWidth(), letterboxedArt.getHeight(), letterboxedArt.getConfig());
                final Canvas canvas2 = new Canvas(merged);
                final Matrix matrix = new Matrix();
                canvas2.drawBitmap(image, matrix, null);
                canvas2.drawBitmap(letterboxedArt, 0, 0, null);

                albumArt = merged;

            } catch (Exception e) {
                albumArt = null;
            }

        if (albumArt == null) {
            this.mDummyAlbumArt = null;
        } else {
            this.mDummyAlbumArt = albumArt;
        }


        notificationLine2 = streamName;
        remoteControlUpdated = true;
        refreshRemoteControls();
    }

    /**
     * With the filter the art is letterboxed into the same 288 by 162 band without a background;
     * any failure, such as a null bitmap, falls back to the launcher icon. Refreshes at once.
     */
    public void updateRemoteControl(Bitmap albumArt, boolean applyFilter) {
        try {
            if (applyFilter) {
                final Bitmap base = albumArt;
                final int width = 288;
                final int height = 288;
                RectF rect = new RectF(0, 63, width, 225);
                Bitmap image = Bitmap.createBitmap(width, height, base.getConfig());
                Canvas canvas = new Canvas(image);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(base, null, rect, null);
                mDummyAlbumArt = image;
            } else {
                mDummyAlbumArt = albumArt;
            }

        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        remoteControlUpdated = true;
        refreshRemoteControls();
    }

    /**
     * Scales the art to fill the target width and centres it vertically; it only marks the artwork
     * dirty and does not refresh.
     */
    public void updateRemoteControl(Bitmap albumArt, int width, int height) {
        try {
            final Bitmap base = albumArt;
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float baseWidth = base.getWidth();
            float baseHeight = base.getHeight();

            Canvas canvas = new Canvas(image);
            // Example: 400 by 300 art into 200 by 200 gives scale 0.5, a scaled height of 150 and
            // a vertical offset of (200 - 150) / 2 = 25; preScale makes the scaling apply before
            // that translation.
            float scale = width / baseWidth;

            Matrix matrix = new Matrix();
            matrix.postTranslate(0, (height - (baseHeight * scale)) / 2);
            matrix.preScale(scale, scale);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(base, matrix, paint);
            mDummyAlbumArt = image;
        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        remoteControlUpdated = true;
    }


    /**
     * A cached bitmap is applied without a refresh, while a fetched one refreshes when it arrives.
     * Either path cancels an earlier fetch so that it cannot overwrite the newer image.
     */
    public void updateRemoteControl(String remoteControlImageUrl) {
        Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(remoteControlImageUrl);
        if (bitmap != null) {
            if (fetchRemoteControlBitmapTask != null) {
                fetchRemoteControlBitmapTask.cancel(true);
            }
            mDummyAlbumArt = bitmap;
            remoteControlUpdated = true;
        } else {
            if (fetchRemoteControlBitmapTask != null) {
                fetchRemoteControlBitmapTask.cancel(true);
            }
            fetchRemoteControlBitmapTask = new FetchBitmapTask(REMOTE_CONTROL_IMAGE_SIZE, REMOTE_CONTROL_IMAGE_SIZE, false) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        bitmapCacheManager.addBitmapToMemoryCache(StreamingServiceBinder.this.remoteControlImageUrl, bitmap);
                    }

                    remoteControlUpdated = true;
                    mDummyAlbumArt = bitmap;
                    refreshRemoteControls();
                }
            };
            // Stored only for the fetch path, because onPostExecute reads the field as the cache
            // key.
            this.remoteControlImageUrl = remoteControlImageUrl;
            fetchRemoteControlBitmapTask.execute(Uri.parse(remoteControlImageUrl));
        }
    }

    /**
     * Chooses by the quality preference alone, whereas retryOnError also requires WiFi or LAN
     * before it uses high quality.
     */
    public String getMediaUrl() {
        if (highQuality) {
            return mediaUrlHighQuality;
        } else {
            return mediaUrlLowQuality;
        }
    }

    public String getMimeType() {
        if (highQuality) {
            return mimeTypeHighQuality;
        } else {
            return mimeTypeLowQuality;
        }
    }

    public String getNotificationLine1() {
        return notificationLine1;
    }

    public String getNotificationLine2() {
        return notificationLine2;
    }

    /**
     * Sent through the duplicate filter, so a second call in a row is dropped unless another state
     * was fired in between.
     */
    public void nextStation() {
        fireAudioEvent(StreamingApplication.PlayerState.NEXT);
    }

    public void previousStation() {
        fireAudioEvent(StreamingApplication.PlayerState.PREVIOUS);
    }

    /**
     * A new java.util.Timer is made each time, and the timeout task runs on that timer's own
     * thread rather than the handler's.
     */
    protected void startBufferingTimer() {
        try {
            bufferingTimer = new Timer();
            bufferingTimer.schedule(new bufferTimeoutTask(), bufferingTimeoutMs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulled even when cancel fails, so a later start always creates a new timer.
     */
    protected void cancelBufferingTimer() {
        try {
            if (bufferingTimer != null) {
                bufferingTimer.cancel();
            }
        } catch (Exception e) {
            Log.e("Exception: " + e.getMessage());
        }
        bufferingTimer = null;
    }

    /**
     * Buffering timeout: during a pre-roll it only starts another full timeout; otherwise it
     * restores the 15 s default and stops, then retries the live stream.
     */
    protected class bufferTimeoutTask extends TimerTask {

        @Override
        public void run() {
            if (preRollPlaying) {
                cancelBufferingTimer();
                startBufferingTimer();
            } else {
                bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;
                stopStreaming();
                retryOnError();
            }
        }
    }

    /**
     * Only IDLE counts as not playing for isPlaying.
     */
    enum PlayMode {
        IDLE,
        BUFFERING,
        PLAYING,
        ERROR;
    }

    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    }

    /**
     * Tracked by the focus methods; tryToGetAudioFocus asks for focus only when this is not
     * Focused.
     */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

}
