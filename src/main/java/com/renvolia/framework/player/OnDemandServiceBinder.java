/*
 * Drives on-demand audio playback from the Binder side. It keeps a playlist, a current index and
 * loop and shuffle flags, and sends headset-unplug, phone-call, audio-focus and media-control
 * events to pause/resume, next and previous. onCreate must run first: it stores the Service and
 * its application context and creates the wake and Wi-Fi locks, the audio-focus helper, the info
 * database and the bitmap cache that later methods rely on. State and metadata leave through three
 * paths: AudioEvent objects sent to registered listeners, the AimPlayerNotification built by
 * initNotification, and the system media controls. Below API 26 those controls are a
 * RemoteControlClientCompat, and from API 26 they are the service's MediaSessionCompat. Artwork
 * comes from the memory cache or is fetched by URL and cached, and a pre-roll plays in its own
 * MediaPlayer before the main item resumes.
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
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent.AudioType;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements MusicFocusable so that AudioFocusHelper, which receives this binder in onCreate, can
 * report focus changes through onGainedAudioFocus and onLostAudioFocus.
 */
public class OnDemandServiceBinder extends Binder implements MusicFocusable {

    /**
     * Initial values of forwardSeekDuration and rewindSeekDuration, in milliseconds; the matching
     * setters replace them at runtime.
     */
    private static final int DEFAULT_FORWARD_SEEK_DURATION = 300000;
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15000;

    enum PlayMode {
        IDLE, BUFFERING, PLAYING, ERROR
    }

    /**
     * Holds the focus as last recorded by tryToGetAudioFocus, giveUpAudioFocus and the two focus
     * callbacks.
     */
    enum AudioFocus {
        NoFocusNoDuck, // we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused; // we have full audio focus
    }

    enum PauseReason {
        UserRequest, // paused by user request
        FocusLoss; // paused because of audio focus loss
    }

    /**
     * startStreaming registers this receiver for ACTION_AUDIO_BECOMING_NOISY, which the system
     * sends when output is about to fall back to the speaker, for example when headphones are
     * unplugged.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Toggles only while playing and not paused, so an unplug during a pause never
                // resumes playback. Any exception from the toggle is swallowed so the broadcast
                // cannot crash the process.
                if (!paused && isPlaying()) {
                    try {
                        pauseResumeStreaming();
                    } catch (final Exception e) {
                    }
                }
            }
        }
    }

    // ==========================================================
    // Notification
    // ==========================================================
    protected final static int NOTIFICATION_ID = 12345678;
    /**
     * Square size in pixels requested from FetchBitmapTask, one for the notification's large image
     * and one for remote-control artwork.
     */
    protected final static int NOTIFICATION_IMAGE_SIZE = 192;
    protected final static int REMOTE_CONTROL_IMAGE_SIZE = 640;
    /**
     * Tags passed to the system when onCreate creates the wake and Wi-Fi locks.
     */
    public static final String WAKE_LOCK_NAME = "AimWakeLock";
    public static final String WIFI_LOCK_NAME = "AimWifiLock";
    /**
     * Static, so all binder instances share one pair and each onCreate replaces it. lock()
     * dereferences both, so onCreate must have run first.
     */
    protected static PowerManager.WakeLock wakeLock;
    protected static WifiManager.WifiLock wifiLock;
    protected Bitmap mDummyAlbumArt;
    /**
     * Tell whether to use the new Notification behaviour or not.
     */
    public static boolean useNewNotificationBehaviour = false;
    /**
     * When false, updateRemoteControlClientCompat returns at once, which also skips the
     * media-session push it would otherwise make.
     */
    public static boolean remoteControlRefreshEnabled = true;
    /**
     * Gates requesting and abandoning audio focus and the pause and resume reactions in the focus
     * callbacks. Because it is static, it applies to every instance.
     */
    public static boolean focusHandlingEnabled = true;
    /**
     * Shoutcast STREAM ! USE ONLY WITH SHOUTCAST STREAMS !
     */
    public boolean parseShoutcastMetaData = true;
    // ==========================================================
    // Variables
    // ==========================================================
    protected Context appContext;

    /**
     * When false, remote-control metadata is sent without artwork, though the cover is still
     * stored in mDummyAlbumArt.
     */
    private boolean applyImageToRemoteControl = true;

    /**
     * Created in onCreate and replaceable through setNotificationBuilder; every initNotification
     * overload builds the notify controller from it.
     */
    private AimPlayerNotification.Builder notificationBuilder;
    /**
     * Handed to the notification builder by initNotification; setMediaButtons must run before that
     * to take effect.
     */
    protected MediaButtonConfig mediaButtonConfig;

    /**
     * Created by initRemoteControls below API 26 and null until then;
     * updateRemoteControlPlayerState and updateRemoteControlClientCompat check it for null before
     * use.
     */
    protected RemoteControlClientCompat mRemoteControlClientCompat;
    /**
     * Set by initRemoteControl(Class); the media-button PendingIntent built in initRemoteControls
     * targets this component.
     */
    protected ComponentName mMediaButtonReceiverComponent;

    protected AudioManager audioManager = null;
    protected PhoneStateListener phoneStateListener;
    protected TelephonyManager telephonyManager;

    protected boolean muted = false;

    protected PlayMode playMode = PlayMode.IDLE;
    /**
     * Read by isPaused, which drives the phone, noisy and media-session toggles and the paused
     * flag passed to the notification.
     */
    protected boolean paused = false;
    protected volatile Thread streamer;
    protected AimPlayerNotificationProtocol notify = null;
    protected boolean minimalNotifications = false;
    /**
     * Opened in onCreate and set to null in onDestroy. getOnDemandInfo and clearOnDemandInfo check
     * it, so after onDestroy they return null or do nothing.
     */
    public OnDemandInfoManager infoManager;

    /**
     * Receives state and metadata. The pre-roll code checks it for null before each call.
     */
    protected OnDemandServiceListener onDemandServiceListener = null;
    /**
     * Set in onCreate; the media-session code casts it to OnDemandService.
     */
    protected Service onDemandService;

    /**
     * Bound to the Looper of the thread that constructs this binder; it schedules the pre-roll
     * progress polling.
     */
    protected Handler handler = new Handler();

    /**
     * Null until one of the setSelectedStream or setSelectedStreamList methods runs.
     * getSelectedStream, getMediaURL and updateNotification() index into it directly, so a setter
     * must come first.
     */
    protected ArrayList<OnDemandItem> playlist = null;
    /**
     * Index of the current item. next, previous, setCurrentPlaylistIdx and the list setters move
     * it.
     */
    protected int playlistIdx = 0;

    /**
     * When true, the next search wraps from the last item to 0 and the previous search from 0 to
     * the last item.
     */
    protected boolean loop = false;

    // ==========================================================
    // State
    // ==========================================================
    protected PlayerState lastState;
    /**
     * Returned by getState; starts as IDLE.
     */
    protected PlayerState currentState = PlayerState.IDLE;
    protected boolean prepared = false;
    /**
     * Start offset in milliseconds requested through startStreaming(int), next(int) or
     * previous(int); -1 is the initial value.
     */
    protected int seekAtStartPosition = -1;

    // ==========================================================
    // Notification content
    // ==========================================================
    protected int notificationSmallImageId = R.drawable.status;
    /**
     * Last content sent to the notification. Image-only updates resend the stored lines, and the
     * media-session pushes read notificationLine1 and notificationLine2.
     */
    protected Bitmap notificationLargeImage = null;
    protected String notificationLine1 = null;
    protected String notificationLine2 = null;
    protected String notificationLine3 = null;
    /**
     * URL loaded by updateNotificationFromUrl, and also the key under which the fetched bitmap is
     * cached.
     */
    protected String notificationLargeImageUrl = null;

    // ==========================================================
    // AudioFocus
    // ==========================================================
    protected AudioFocusHelper mAudioFocusHelper = null;
    /**
     * Do we restart on focus regain?
     */
    public boolean restartOnGainedAudioFocus = false;

    // ==========================================================
    // Shuffle
    // ==========================================================
    private boolean shuffle = false;
    /**
     * shuffleHistory stores indices left by shuffled next steps, newest at position 0; the
     * previous search pops from the front while shuffle is on.
     */
    private Random shuffleRandom = new Random();
    private ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();

    // ==========================================================
    // Audio Focus
    // ==========================================================
    protected PauseReason mPauseReason = PauseReason.UserRequest;
    /**
     * Starting without focus means the first startStreaming asks the helper for it.
     */
    protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    /**
     * Stream is NOISY !
     */
    protected IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * One receiver instance, registered with intentFilter each time startStreaming runs.
     */
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION; // 5 minutes
    private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION; // 15 seconds

    public boolean ignorePlayed = false;
    /**
     * An item counts as played once its saved position reaches this percentage of its duration. It
     * is consulted only when ignorePlayed is true.
     */
    public int playedPercent = 90;

    /**
     * URL of the latest remote-control artwork fetch; the fetch stores its result under this key
     * when it completes.
     */
    private String remoteControlImageUrl = null;

    // ==========================================================
    // Metadata
    // ==========================================================
    protected ArrayList<MetaData> metaDataList;
    /**
     * Delivers one queued metadata entry per run, oldest first, by removing the head of
     * metaDataList. A null or empty list makes a run do nothing. The listener is called directly,
     * so one must be set whenever entries are queued.
     */
    protected Runnable sendMetaDataTask = new Runnable() {
        @Override
        public void run() {
            if (metaDataList != null && metaDataList.size() > 0) {
                final MetaData data = metaDataList.remove(0);
                if (data != null) {
                    onDemandServiceListener.setMetadata(data.metadata);
                    final Bundle bundle = new Bundle();
                    // The text goes to event listeners under the key "metadata" as well as to the
                    // service listener.
                    bundle.putString("metadata",
                            data.metadata);
                    fireMetadataAudioEvent(bundle);
                }
            }
        }
    };

    // ==========================================================
    // Pre Roll
    // ==========================================================
    protected String preRollUrl = null;
    protected boolean preRollPlaying = false;
    protected MediaPlayer preRollMediaPlayer;
    protected boolean stopStreamDuringPreRoll = true;

    private PreRollListener preRollListener;

    // ==========================================================
    // Listeners
    // ==========================================================
    protected final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();

    // ==========================================================
    // 
    // PUBLIC METHODS
    // 
    // ==========================================================

    public void setApplyImageToRemoteControl(final boolean applyImageToRemoteControl) {
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }

    /**
     * A listener already in the list is not added again, so each one receives each event once.
     */
    public void addAudioEventListener(final AudioEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAudioEventListener(final AudioEventListener listener) {
        listeners.remove(listener);
    }

    public void clean() {
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public OnDemandServiceBinder() {
    }

    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(final AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Must run before any playback, notification or artwork method. The application context is
     * stored before initPhoneStateListener because that method reads it.
     */
    void onCreate(Service onDemandService) {
        this.onDemandService = onDemandService;
        appContext = onDemandService.getApplicationContext();

        initPhoneStateListener();

        final WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
        // Without reference counting, a single release drops the Wi-Fi lock however many times it
        // was acquired.
        wifiLock.setReferenceCounted(false);

        notificationBuilder = new AimPlayerNotification.Builder();

        final PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        // create the Audio Focus Helper, if the Audio Focus feature is
        // available (SDK 8 or above)
        if (android.os.Build.VERSION.SDK_INT >= 8)
            mAudioFocusHelper = new AudioFocusHelper(appContext, this);
        else
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always
        // "have" audio focus

        infoManager = OnDemandInfoManager.getInstance(appContext);
        // The database stays open until onDestroy closes it.
        infoManager.openDb();

        // updateNotificationFromUrl and updateRemoteControl(String) read from and write to this
        // cache.
        bitmapCacheManager = BitmapCacheManager.getInstance();
    }

    /**
     * Only the info database is released here. Afterwards getOnDemandInfo returns null, so
     * isPlayed treats every item as unplayed.
     */
    void onDestroy() {
        if (infoManager != null) {
            infoManager.closeDb();
            infoManager = null;
        }
    }

    /**
     * Registers for call-state changes so that a ringing or answered call pauses playback and the
     * return to idle resumes it. The audio manager is fetched here as well, because
     * initRemoteControls and onLostAudioFocus pass it to the helpers.
     */
    private void initPhoneStateListener() {
        Log.e("initPhoneStateListener ()");
        audioManager = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE));

        telephonyManager = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE));
        phoneStateListener = new PhoneStateListener() {
            // Records whether this listener did the pausing, so the end of a call never resumes
            // playback that the user paused.
            boolean pausedFromPhoneInterrupt = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Toggles only if playback is still paused; if the user resumed during the
                        // call, nothing happens. The flag is cleared in both cases.
                        if (pausedFromPhoneInterrupt) {
                            if (isPaused()) {
                                pauseResumeStreaming();
                            }
                            pausedFromPhoneInterrupt = false;
                        }
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Off-hook covers both answered and outgoing calls, and pauses just as
                        // ringing does.
                        if (isPlaying() && !isPaused()) {
                            pausedFromPhoneInterrupt = true;
                            pauseResumeStreaming();
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        if (isPlaying() && !isPaused()) {
                            pausedFromPhoneInterrupt = true;
                            pauseResumeStreaming();
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        // LISTEN_CALL_STATE makes the system call onCallStateChanged on every change of call
        // state.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Set the {@link OnDemandServiceListener} for the {@link OnDemandServiceBinder}
     * .
     *
     * @param listener
     */
    public void setListener(OnDemandServiceListener listener) {
        this.onDemandServiceListener = listener;
    }

    /**
     * Returns the {@link OnDemandServiceListener} for the. {@link OnDemandServiceBinder}
     *
     * @return listener
     */
    public OnDemandServiceListener getListener() {
        return onDemandServiceListener;
    }

    /**
     * Set the selected stream you want to play with the " {@link OnDemandServiceBinder}
     * "
     */
    public void setSelectedStream(String streamUrlLQ,
                                  String title,
                                  String description) {
        // Replaces any playlist with a new one-item list. The single URL serves as both low and
        // high quality, so getMediaURL returns it on any network, and looping is turned off.
        playlist = new ArrayList<OnDemandItem>();
        final OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        item.title = title;
        item.description = description;
        item.lqUrl = streamUrlLQ;
        item.hqUrl = streamUrlLQ;
        loop = false;
    }

    /**
     * Set the selected stream you want to play with the " {@link OnDemandServiceBinder}
     * "
     */
    public void setSelectedStream(String id,
                                  String streamUrlLQ,
                                  String title,
                                  String description) {
        playlist = new ArrayList<OnDemandItem>();
        final OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        // The id is what getOnDemandInfo and isPlayed use to find the item's saved progress; the
        // three-argument form leaves it unset.
        item.id = id;
        item.title = title;
        item.description = description;
        item.lqUrl = streamUrlLQ;
        item.hqUrl = streamUrlLQ;
        loop = false;
    }

    /**
     * Set the selected stream you want to play with the " {@link OnDemandServiceBinder}
     * "
     */
    public void setSelectedStreamList(OnDemandItem[] onDemandItems,
                                      int playlistIdx,
                                      boolean loop) {
        // The array is copied into a new list, so later changes to the array do not reach the
        // playlist. An index at or past the end falls back to 0; for example, index 5 on a
        // three-item list becomes 0.
        this.playlist = new ArrayList<OnDemandItem>(Arrays.asList(onDemandItems));
        this.playlistIdx = playlistIdx;
        if (this.playlistIdx >= playlist.size()) {
            this.playlistIdx = 0;
        }
        this.loop = loop;
    }

    /**
     * Set the selected stream you want to play with the " {@link OnDemandServiceBinder}
     * "
     */
    public void setSelectedStreamList(ArrayList<OnDemandItem> onDemandItems,
                                      int playlistIdx,
                                      boolean loop) {
        // The caller's list is kept itself, not copied, so changes the caller makes to it later
        // also change the queue.
        this.playlist = onDemandItems;
        this.playlistIdx = playlistIdx;
        if (this.playlistIdx >= playlist.size()) {
            this.playlistIdx = 0;
        }
        this.loop = loop;
    }

    /**
     * Gets the selected stream to play with the " {@link OnDemandServiceBinder}
     * "
     *
     * @return
     */
    public OnDemandItem getSelectedStream() {
        // Requires a playlist and an index inside it.
        return playlist.get(playlistIdx);
    }

    /**
     * Setup the all settings for the " {@link OnDemandServiceBinder} " then start
     * streaming.
     */
    public void startStreaming() {
        // register the BroadcastReceiver
        try {
            // Receiver registration, focus request and remote-control setup run in this order. Any
            // exception is swallowed, so a failure in one step skips the steps after it without
            // reaching the caller.
            appContext.registerReceiver(noisyAudioStreamReceiver,
                    intentFilter);

            // Focus is requested before playback so that other apps lower or pause their audio.
            // With focus handling off or no helper, this does nothing.
            tryToGetAudioFocus();

            // Below API 26 the remote-control client is rebuilt on every start; from API 26 the
            // media session is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                initRemoteControls();
            }

            updateRemoteControlPlayerState(PlayerState.PLAYING);
        } catch (final Exception e) {
        }
    }

    /**
     * Below API 21, states are mapped onto the remote-control client: PLAYING and BUFFERING both
     * show as playing, PAUSED as paused, and any other state as stopped. From API 21 the media
     * session is refreshed from the stored notification lines instead, but that refresh changes
     * the session only on API 26 and above.
     */
    public void updateRemoteControlPlayerState(final PlayerState state) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mRemoteControlClientCompat != null) {
                if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                else if (state == PlayerState.PAUSED) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
                else {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
        }
        else {
            updateMediaSessionMetadata(notificationLine1,
                    notificationLine2,
                    mDummyAlbumArt);
        }
    }

    /**
     * Setup the all settings for the " {@link OnDemandServiceBinder} " then start
     * streaming, with the set seek position.<br>
     * <br>
     * <b>Example:</b>Start streaming at 3min 20 seconds: <br>
     * startStreaming( (3 * 60 * 1000) + (20 * 1000) );
     */
    public void startStreaming(int seekToPositionInMillis) {
        // Stored before calling startStreaming so the offset is in place when the start runs.
        this.seekAtStartPosition = seekToPositionInMillis;
        startStreaming();
    }

    /**
     * Stops/Pause the streaming for the " {@link OnDemandServiceBinder} ".
     */
    public void stopStreaming() {
    }

    /**
     * Stops then starts the stream back.
     */
    public void pauseResumeStreaming() {
        // Only the system controls are refreshed here: the remote-control client is rebuilt below
        // API 26 and the media session is updated from API 26. The noisy-audio receiver, the call
        // listener, both focus callbacks and the media-session play and pause handlers all route
        // through this method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            initRemoteControls();
        }
        else {
            updateMediaSessionMetadata(notificationLine1,
                    notificationLine2,
                    mDummyAlbumArt);
        }
    }

    /**
     * Builds the client from a broadcast PendingIntent aimed at the receiver set by
     * initRemoteControl(Class), so that method must have run first. The receiver and the client
     * are then registered with the audio manager, and the client advertises the previous,
     * play/pause and next keys.
     */
    private void initRemoteControls() {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
        mRemoteControlClientCompat = new RemoteControlClientCompat(
                PendingIntent.getBroadcast(onDemandService,
                        0,
                        mediaButtonIntent,
                        0));

        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager,
                mMediaButtonReceiverComponent);

        RemoteControlHelper.registerRemoteControlClient(audioManager,
                mRemoteControlClientCompat);

        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    }

    /**
     * Skip to the next selected stream if it exists in the list, with the set seek position.<br>
     * <br>
     * <b>Example:</b>Start streaming at 3min 20 seconds: <br>
     * startStreaming( (3 * 60 * 1000) + (20 * 1000) );
     */
    public void next(final int seekToPositionInMillis) {
        // Stored first so the offset is in place for any start next() triggers. If there is no
        // next item, the value stays for a later start.
        this.seekAtStartPosition = seekToPositionInMillis;
        next();
    }

    /**
     * Skip to the next selected stream if it exists in the list.
     */
    public void next() {
        // -1 means there is no next item; then nothing changes and no event fires. Otherwise
        // listeners get NEXT and then STOPPED before the new item starts.
        final int nextIdx = getOnDemandNextPlaylistIdx();
        if (nextIdx > -1) {
            playlistIdx = nextIdx;
            fireAudioEvent(PlayerState.NEXT);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    /**
     * Skip to the previous selected stream if it exists in the list, with the
     * set seek position.<br>
     * <br>
     * <b>Example:</b>Start streaming at 3min 20 seconds: <br>
     * startStreaming( (3 * 60 * 1000) + (20 * 1000) );
     */
    public void previous(final int seekToPositionInMillis) {
        // Stored first; if previous() finds no item, the offset stays for a later start.
        this.seekAtStartPosition = seekToPositionInMillis;
        previous();
    }

    /**
     * Skip to the previous selected stream if it exists in the list.
     */
    public void previous() {
        // Same rule as next(): -1 changes nothing, and otherwise PREVIOUS and STOPPED fire before
        // the start.
        final int prevIdx = getOnDemandPreviousPlaylistIdx();
        if (prevIdx > -1) {
            playlistIdx = prevIdx;
            fireAudioEvent(PlayerState.PREVIOUS);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    /**
     * Set forward seek duration in milliseconds<br>
     * ( <b>Default value is 5 minutes, 300000ms</b>)
     */
    public void setForwardSeekDuration(int forwardSeekDuration) {
        this.forwardSeekDuration = forwardSeekDuration;
    }

    /**
     * Forward the stream with the set " {@link #setForwardSeekDuration(int)}
     * "value in millis
     */
    public void forward() {
        // The sum is done in long arithmetic, and the player moves to the next item when the
        // target is at or past the end. With the defaults, position 60000 gives a target of
        // 360000: on a 1800000 ms item it seeks there, and on a 300000 ms item it calls next().
        final long position = getPosition() + forwardSeekDuration;
        if (position < getDuration()) {
            seekTo((int) position);
        } else {
            next();
        }
    }

    /**
     * Set rewind seek duration in milliseconds<br>
     * ( <b>Default value is 15 seconds, 15000ms</b> )
     */
    public void setRewindSeekDuration(int rewindSeekDuration) {
        this.rewindSeekDuration = rewindSeekDuration;
    }

    /**
     * Rewind the stream with the set " {@link #setRewindSeekDuration(int)}
     * "value in millis
     */
    public void rewind() {
        // Clamps at the start: a position of 10000 minus 15000 gives -5000, so the player seeks to
        // 0.
        final long position = getPosition() - rewindSeekDuration;
        if (position > 0) {
            seekTo((int) position);
        } else {
            seekTo(0);
        }
    }

    /**
     * Any seek to will be ignored if internal MediaPlayer is not ready.
     *
     * @param time
     */
    public void seekTo(int time) {
    }

    /**
     * Get the current played stream time in milliseconds.
     */
    public int getPosition() {
        return 0;
    }

    /**
     * Get the max-time of the stream played.
     */
    public int getDuration() {
        return 0;
    }

    /**
     * Checks if the is {@link OnDemandServiceBinder} playing.
     *
     * @return TRUE if playing or FALSE is not.
     */
    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return paused;
    }

    public PlayerState getState() {
        return currentState;
    }

    /**
     * Get the media URL to be played
     */
    public String getMediaURL() {
        final OnDemandItem item = playlist.get(playlistIdx);
        // Chooses the high-quality URL on Wi-Fi or LAN and the low-quality URL otherwise; requires
        // a playlist.
        return (Utils.isNetworkWiFiOrLan(onDemandService)) ? item.hqUrl : item.lqUrl;
    }

    /**
     * Mute the " {@link OnDemandServiceBinder} "
     */
    public void mute() {
    }

    /**
     * Unmute the " {@link OnDemandServiceBinder} "
     */
    public void unMute() {
    }

    /**
     * Both locks move together. Acquiring takes each lock only if it is not held. Releasing drops
     * each lock only if it is held, so repeated calls are harmless.
     */
    protected void lock(final boolean acquire) {
        // Requires the static locks created by onCreate.
        if (acquire && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!acquire && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (acquire && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!acquire && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    void giveUpAudioFocus() {
        // The state becomes NoFocusNoDuck only when the helper reports that abandoning succeeded;
        // otherwise the recorded focus stays.
        if (mAudioFocus == AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    void tryToGetAudioFocus() {
        // Asks only when focus is not already held, and records Focused only when the helper
        // grants it. A refused request leaves the state unchanged, so the next start asks again.
        if (mAudioFocus != AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Called by AudioFocusHelper when we regained audio focus.
     */
    @Override
    public void onGainedAudioFocus() {
        // Playback resumes only when the earlier loss asked for a restart. The request is then
        // cleared so a later gain does not toggle again.
        mAudioFocus = AudioFocus.Focused;

        if (isPlaying()) {
            if (restartOnGainedAudioFocus && focusHandlingEnabled) {
                pauseResumeStreaming();
                restartOnGainedAudioFocus = false;
            }
        }

        // The bounds check lets this run before any playlist is set; the current item's text and
        // the stored artwork are then resent to the remote-control client.
        if (playlist != null && playlistIdx < playlist.size()) {
            final OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title,
                    item.description,
                    mDummyAlbumArt);
        }
    }

    /**
     * Called by AudioFocusHelper when we lost audio focus.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck,
                                 boolean restartOnGainedAudioFocus) {
        // A duckable loss only records NoFocusCanDuck and keeps playing. A full loss pauses when
        // playback is not muted, is playing and focus handling is on, and stores whether the
        // helper wants a restart on regain.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (!canDuck) {
            if (!muted && isPlaying() && focusHandlingEnabled) {
                pauseResumeStreaming();
                this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;
            }
        }

        // In both cases the system controls are released: the media session is deactivated on API
        // 26 and above, and below that the button receiver and the remote-control client are
        // unregistered. The cast requires the service to be an OnDemandService.
        if (Build.VERSION.SDK_INT >= 26) {
            final OnDemandService onDemandService = (OnDemandService) this.onDemandService;
            final MediaSessionCompat mediaSession = onDemandService.getMediaSession();
            mediaSession.setActive(false);
        } else {
            MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager,
                    mMediaButtonReceiverComponent);
            RemoteControlHelper.unregisterRemoteControlClient(audioManager,
                    mRemoteControlClientCompat);
        }
    }

    public int getCurrentPlaylistIdx() {
        return playlistIdx;
    }

    public void setCurrentPlaylistIdx(int idx) {
        // A missing playlist, the current index, or an index past the end is ignored. STOPPED
        // fires only while playing, and then the chosen item starts.
        if (playlist == null || playlistIdx == idx || idx >= playlist.size()) {
            return;
        }
        this.playlistIdx = idx;
        if (isPlaying()) {
            fireAudioEvent(PlayerState.STOPPED);
        }
        startStreaming();
    }

    public void updateCurrentPlaylistIdx(int idx) {
        // Applies the same checks as setCurrentPlaylistIdx but only moves the index; nothing
        // starts and no event fires.
        if (playlist == null || playlistIdx == idx || idx >= playlist.size()) {
            return;
        }
        this.playlistIdx = idx;
    }

    protected void fireAudioEvent(final PlayerState state) {
        fireAudioEvent(state,
                null);
    }

    protected void fireAudioEvent(final PlayerState state,
                                  Bundle bundle) {
        // Each listener is called on the calling thread. Iterating the copy-on-write list uses a
        // snapshot, so a listener may add or remove listeners during dispatch without breaking the
        // loop.
        final AudioEvent event = new AudioEvent(this,
                state,
                AudioType.ON_DEMAND,
                bundle);
        for (final AudioEventListener listener : listeners) {
            listener.audioEventReceived(event);
        }
    }

    protected void fireMetadataAudioEvent(Bundle bundle) {
        // Metadata events carry the METADATA state with the LIVE audio type, whereas
        // fireAudioEvent tags its events ON_DEMAND.
        final AudioEvent event = new AudioEvent(this,
                PlayerState.METADATA,
                AudioType.LIVE,
                bundle);
        for (final AudioEventListener listener : listeners) {
            listener.audioEventReceived(event);
        }
    }

    public boolean onDemandListenerIsNull() {
        return onDemandServiceListener == null;
    }

    public OnDemandInfo getOnDemandInfo(String id) {
        if (infoManager != null) {
            return infoManager.getOnDemandInfo(id);
        }
        return null;
    }

    public void clearOnDemandInfo() {
        if (infoManager != null) {
            infoManager.reset();
        }
    }

    public int getOnDemandNextPlaylistIdx() {
        return getOnDemandNextPlaylistIdx(playlistIdx);
    }

    /**
     * Returns the index after the given one, or -1 when there is none. With shuffle on, the given
     * index is pushed onto the history and a random index is drawn, with one redraw if it equals
     * the given index. A redraw can still repeat it, and a one-item list always yields 0. Shuffled
     * results bypass the played-item check below.
     */
    public int getOnDemandNextPlaylistIdx(int playlistIdx) {
        int nextIdx = -1;
        if (shuffle) {
            shuffleHistory.add(0,
                    playlistIdx);
            nextIdx = shuffleRandom.nextInt(playlist.size());
            if (nextIdx == playlistIdx) {
                nextIdx = shuffleRandom.nextInt(playlist.size());
            }
            return nextIdx;
        } else if (playlistIdx < playlist.size() - 1) {
            // Without shuffle, the result is the following index, or 0 when looping from the last
            // item.
            nextIdx = playlistIdx + 1;
        } else if (loop && playlistIdx == playlist.size() - 1) {
            nextIdx = 0;
        }
        // With ignorePlayed on, a played candidate makes the search continue from it. Example:
        // four items, current 1, item 2 played and item 3 not; the call from 2 returns 3.
        // Comparing with the field ends the search with -1 once it wraps back to the current
        // index, so a looping list where every other item is played does not recurse forever.
        if (nextIdx != this.playlistIdx) {
            if (nextIdx != -1 && ignorePlayed && isPlayed(nextIdx)) {
                return getOnDemandNextPlaylistIdx(nextIdx);
            }
            return nextIdx;
        }
        return -1;
    }

    public int getOnDemandPreviousPlaylistIdx() {
        return getOnDemandPreviousPlaylistIdx(playlistIdx);
    }

    /**
     * With shuffle on and a non-empty history, the most recent entry is removed and returned
     * without the played-item check. An empty history falls back to the sequential rules.
     */
    public int getOnDemandPreviousPlaylistIdx(int playlistIdx) {
        int prevIdx = -1;
        if (shuffle && shuffleHistory.size() > 0) {
            prevIdx = shuffleHistory.remove(0);
            return prevIdx;
        } else if (playlistIdx > 0) {
            // Without shuffle, the result is the preceding index, or the last index when looping
            // from 0.
            prevIdx = playlistIdx - 1;
        } else if (loop && playlistIdx == 0) {
            prevIdx = playlist.size() - 1;
        }
        // Uses the same played-item skipping and stop-at-current rule as the next search, walking
        // backwards.
        if (prevIdx != this.playlistIdx) {
            if (prevIdx != -1 && ignorePlayed && isPlayed(prevIdx)) {
                return getOnDemandPreviousPlaylistIdx(prevIdx);
            }
            return prevIdx;
        }
        return -1;
    }

    public void setOnDemandIgnorePlayed(boolean ignorePlayed,
                                        int playedPercent) {
        this.ignorePlayed = ignorePlayed;
        this.playedPercent = playedPercent;
    }

    /**
     * An item is played when its saved position reaches playedPercent of its saved duration:
     * 540000 of 600000 ms gives 90, which meets the default of 90. A missing record counts as
     * unplayed, and any exception in the calculation also yields false.
     */
    private boolean isPlayed(final int i) {
        final OnDemandInfo onDemandInfo = getOnDemandInfo(playlist.get(i).id);
        if (onDemandInfo != null) {
            try {
                if (((onDemandInfo.position * 100) / onDemandInfo.duration) >= playedPercent) {
                    return true;
                }
            } catch (final Exception e) {
            }
        }
        return false;
    }

    /**
     * Create a useful all-in one Notification with the minimal in-build controllers.<br>
     * <br>
     *
     * @param cls
     * @param largeImage
     */
    public void initNotification(Class<?> cls,
                                 String smallTitle,
                                 Bitmap largeImage) {
        // Without a builder the method returns and notify keeps its previous value. Otherwise the
        // controller is built for this service with the media-button settings and marked as
        // on-demand.
        if (notificationBuilder == null) {
            return;
        }
        notificationLargeImage = largeImage;
        notify = notificationBuilder.setService(onDemandService)
                .setMediaButtonConfig(mediaButtonConfig)
                .build(onDemandService,
                        cls);
        notify.setOnDemand(true);
    }

    /**
     * Create a Notification with the minimal in-build controllers, optionally
     * using the new notification behaviour.
     *
     * @param cls
     * @param largeImage
     * @param useNewNotificationBehaviour
     */
    public void initNotification(Class<?> cls,
                                 String smallTitle,
                                 Bitmap largeImage,
                                 boolean useNewNotificationBehaviour) {
        // Like the three-argument form, with the notification behaviour taken from the argument.
        notificationLargeImage = largeImage;
        notify = notificationBuilder.setService(onDemandService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .build(onDemandService,
                        cls);
        notify.setOnDemand(true);
    }

    /**
     * Create a Notification with the minimal in-build controllers, optionally
     * using the new notification behaviour and showing it in the foreground.
     *
     * @param cls
     * @param largeImage
     * @param useNewNotificationBehaviour
     * @param showNotificationInForeground
     */
    public void initNotification(Class<?> cls,
                                 String smallTitle,
                                 Bitmap largeImage,
                                 boolean useNewNotificationBehaviour,
                                 boolean showNotificationInForeground) {
        // Also chooses whether the notification is shown in the foreground.
        notificationLargeImage = largeImage;
        notify = notificationBuilder.setService(onDemandService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .setShowNewNotificationInForeground(showNotificationInForeground)
                .build(onDemandService,
                        cls);
        notify.setOnDemand(true);
    }

    public void setMediaButtons(final MediaButtonConfig mediaButtonConfig) {
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /**
     * Shows the Notification if the " {@link OnDemandServiceBinder} " is currently
     * playing.
     *
     * @param tickerText
     */
    public void showNotification(String tickerText) {
        // Sets the ticker, then shows the notification while playing and cancels it otherwise, so
        // calling this after a stop removes the notification.
        final AimPlayerNotificationProtocol n = getNotify();
        if (n == null)
            return;
        n.setTickerText(tickerText);

        if (isPlaying()) {
            n.showNotification();
        } else {
            n.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Shows the Notification if the " {@link OnDemandServiceBinder} " is currently
     * playing.
     */
    public void showNotification() {
        // Applies the same show-or-cancel rule without touching the ticker.
        final AimPlayerNotificationProtocol n = getNotify();
        if (n == null)
            return;

        if (isPlaying()) {
            n.showNotification();
        } else {
            n.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Hides the current Service Notification.
     */
    public void hideNotification() {
        // Cancels by the fixed NOTIFICATION_ID, the same id that every show and update uses.
        final AimPlayerNotificationProtocol n = getNotify();
        if (n != null) {
            n.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Update the Notification text with the title and description of the
     * current playlist item.
     */
    public void updateNotification() {
        if (notify != null) {
            final OnDemandItem item = playlist.get(playlistIdx);
            notificationLine1 = item.title;
            notificationLine2 = item.description;
            notificationLine3 = null;
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    notificationLine3,
                    isPlaying(),
                    paused);
        }
    }

    public void updateNotification(final String line2) {
        if (notify != null) {
            final OnDemandItem item = playlist.get(playlistIdx);
            notificationLine1 = item.title;
            // A null line2 falls back to the item's description.
            notificationLine2 = (line2 == null ? item.description : line2);
            notificationLine3 = null;
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    notificationLine3,
                    isPlaying(),
                    paused);
        }
    }

    /**
     * Update the Notification image, with the specified image.<br>
     * <br>
     *
     * @param smallImageId  use value -1 for no change of the small (leftmost) icon
     * @param largeImage    the large image
     * @param line1         is displayed as the first line of text
     * @param line2         is displayed as the second line of text
     */
    public void updateNotification(final int smallImageId,
                                   final Bitmap largeImage,
                                   final String line1,
                                   final String line2) {
        if (smallImageId != -1) {
            notificationSmallImageId = smallImageId;
        }

        // The fields are stored even when no notification exists yet, so a later image-only update
        // or fetch shows them.
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = null;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    notificationLine3,
                    isPlaying(),
                    paused);
        }
    }

    /**
     * Update the Notification image, fetching it from the specified URL.<br>
     * <br>
     *
     * @param notificationSmallImageId  use value -1 for no change of the small (leftmost) icon
     * @param notificationLargeImageUrl URL of the large image
     * @param line1                     is displayed as the first line of text
     * @param line2                     is displayed as the second line of text
     */
    public void updateNotification(final int notificationSmallImageId,
                                   String notificationLargeImageUrl,
                                   final String line1,
                                   final String line2) {
        if (notificationSmallImageId != -1) {
            this.notificationSmallImageId = notificationSmallImageId;
        }

        // The URL and lines are stored before the fetch because the fetch callback reads them when
        // the image arrives.
        this.notificationLargeImageUrl = notificationLargeImageUrl;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = null;

        updateNotificationFromUrl();
    }

    public void updateNotification(final int smallImageId,
                                   final Bitmap largeImage,
                                   final String line1,
                                   final String line2,
                                   final String line3) {
        if (smallImageId != -1) {
            notificationSmallImageId = smallImageId;
        }

        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = line3;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    notificationLine3,
                    isPlaying(),
                    paused);
        }
    }

    /**
     * Update the Notification image, fetching it from the specified URL.<br>
     * <br>
     *
     * @param notificationSmallImageId  use value -1 for no change of the small (leftmost) icon
     * @param notificationLargeImageUrl URL of the large image
     * @param line1                     is displayed as the first line of text
     * @param line2                     is displayed as the second line of text
     * @param line3                     is displayed as the third line of text
     */
    public void updateNotification(final int notificationSmallImageId,
                                   String notificationLargeImageUrl,
                                   final String line1,
                                   final String line2,
                                   final String line3) {
        if (notificationSmallImageId != -1) {
            this.notificationSmallImageId = notificationSmallImageId;
        }

        // As in the four-argument URL overload, everything is stored first for the fetch callback
        // to read.
        this.notificationLargeImageUrl = notificationLargeImageUrl;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = line3;

        updateNotificationFromUrl();
    }

    /**
     * Update the Notification image, with the specified image.<br>
     * <br>
     *
     * @param notificationSmallImageId use value -1 for no change of the small (leftmost) icon
     * @param largeImage               the large image
     */
    public void updateNotification(final int notificationSmallImageId,
                                   final Bitmap largeImage) {
        if (notificationSmallImageId != -1) {
            this.notificationSmallImageId = notificationSmallImageId;
        }

        notificationLargeImage = largeImage;

        // Only the image changes; the stored lines are resent as they are.
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID,
                    this.notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    notificationLine3,
                    isPlaying(),
                    paused);
        }
    }

    /**
     * Update the Notification image, fetching it from the specified URL.<br>
     *
     * @param notificationSmallImageId  the small (leftmost) icon
     * @param notificationLargeImageUrl URL of the large image
     */
    public void updateNotification(final int notificationSmallImageId,
                                   String notificationLargeImageUrl) {
        // Unlike the other overloads, the small icon is stored as given, with no -1 check.
        this.notificationSmallImageId = notificationSmallImageId;
        this.notificationLargeImageUrl = notificationLargeImageUrl;
        updateNotificationFromUrl();
    }

    private FetchBitmapTask fetchNotificationBitmapTask;
    private BitmapCacheManager bitmapCacheManager;

    public void updateNotificationFromUrl() {
        // A cache hit cancels any fetch still running for an earlier URL and shows the cached
        // image at once.
        Bitmap cachedBitmap = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);
        if (cachedBitmap != null) {
            if (fetchNotificationBitmapTask != null) {
                fetchNotificationBitmapTask.cancel(true);
            }
            updateNotification(-1, cachedBitmap);
        } else {

            // On a cache miss, any earlier fetch is cancelled before a new one of
            // NOTIFICATION_IMAGE_SIZE pixels square starts.
            if (fetchNotificationBitmapTask != null) {
                fetchNotificationBitmapTask.cancel(true);
            }
            fetchNotificationBitmapTask = new FetchBitmapTask(NOTIFICATION_IMAGE_SIZE,
                    NOTIFICATION_IMAGE_SIZE, false) {
                @Override
                protected void onPostExecute(final Bitmap bitmap) {
                    // Only a non-null result is cached, under the URL field as it stands at
                    // completion. A null result still replaces the large image and clears it, and
                    // the notification is redrawn with the lines stored at that moment.
                    if (bitmap != null) {
                        bitmapCacheManager.addBitmapToMemoryCache(notificationLargeImageUrl, bitmap);
                    }
                    notificationLargeImage = bitmap;

                    if (notify != null) {
                        notify.updateNotification(NOTIFICATION_ID,
                                notificationSmallImageId,
                                notificationLargeImage,
                                null,
                                notificationLine1,
                                notificationLine2,
                                notificationLine3,
                                isPlaying(),
                                paused);
                    }
                }
            };
            // Uri.parse throws on a null URL, so a URL must be set before this runs.
            fetchNotificationBitmapTask.execute(Uri.parse(notificationLargeImageUrl));
        }
    }

    public void setMinimalNotifications(final boolean minimalNotifications) {
        this.minimalNotifications = minimalNotifications;
    }

    /**
     * On devices below API 26 this must run before startStreaming, because initRemoteControls aims
     * the media-button intent at the component built here. The launcher icon becomes the default
     * artwork.
     */
    public void initRemoteControl(final Class receiverClass) {
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(),
                R.drawable.launcher);
        mMediaButtonReceiverComponent = new ComponentName(onDemandService,
                receiverClass);
    }

    public void updateRemoteControl(final int res) {
        // The drawable becomes the artwork and is pushed to the media session with the stored
        // notification lines.
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), res);

        updateMediaSessionMetadata(notificationLine1,
                notificationLine2,
                mDummyAlbumArt);
    }

    public void updateRemoteControl(final Bitmap art) {
        if (art != null) {
            try {
                // Letterboxes the art into a 288x288 square. The target band runs from y 63 to
                // 225, which is 162 pixels tall, so the image is stretched to 288x162 (16:9) and
                // centred, leaving (288 - 162) / 2 = 63 transparent rows above and below.
                final RectF targetRect = new RectF(0, 63, 288, 225);
                int size = 288;
                Bitmap resizedBitmap = Bitmap.createBitmap(size, size, art.getConfig());
                Canvas canvas = new Canvas(resizedBitmap);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(art, null, targetRect, null);
                mDummyAlbumArt = resizedBitmap;
            } catch (final Exception e) {
                // Any exception while drawing leaves no artwork, and a null art argument does the
                // same.
                mDummyAlbumArt = null;
            }
        } else {
            mDummyAlbumArt = null;
        }

        // The artwork reaches the system controls only when a current item exists; otherwise it is
        // only stored. updateRemoteControlClientCompat also pushes to the media session when a
        // client exists, so the session may be updated twice.
        if (playlist != null && playlistIdx < playlist.size()) {
            final OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title,
                    item.description,
                    mDummyAlbumArt);

            updateMediaSessionMetadata(notificationLine1,
                    notificationLine2,
                    mDummyAlbumArt);
        }
    }

    public void updateRemoteControl(final Bitmap art,
                                    final boolean resize) {
        try {
            // Applies the same 288x288 letterbox as updateRemoteControl(Bitmap); without resizing,
            // the bitmap is used as given.
            if (resize) {
                final RectF targetRect = new RectF(0, 63, 288, 225);
                int size = 288;
                Bitmap resizedBitmap = Bitmap.createBitmap(size, size, art.getConfig());
                Canvas canvas = new Canvas(resizedBitmap);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(art, null, targetRect, null);
                mDummyAlbumArt = resizedBitmap;
            } else {
                mDummyAlbumArt = art;
            }

        } catch (final Exception e) {
            // On any failure, including a null bitmap when resizing, the launcher icon is used
            // instead.
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(),
                    R.drawable.launcher);
        }

        if (playlist != null && playlistIdx < playlist.size()) {
            final OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title,
                    item.description,
                    mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1,
                    notificationLine2,
                    mDummyAlbumArt);
        }
    }

    public void updateRemoteControl(final Bitmap bm,
                                    int width,
                                    int height) {
        try {
            // Scales the source to the target width, keeps its aspect ratio, and centres it
            // vertically. For example, 640x480 into 320x320 scales by 0.5 to 320x240 and shifts
            // down (320 - 240) / 2 = 40 pixels. 480x640 scales to about 320x427, which gives a
            // negative offset, so about 53 pixels are cut from the top and the bottom.
            Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            float srcWidth = bm.getWidth();
            float srcHeight = bm.getHeight();

            Canvas canvas = new Canvas(dstBmp);

            float resizeSc = width / srcWidth;

            Matrix mat = new Matrix();
            mat.postTranslate(0, (height - (srcHeight * resizeSc)) / 2);
            // Adding preScale after postTranslate still applies the scale first and the shift
            // second, so the offset is measured in target pixels.
            mat.preScale(resizeSc, resizeSc);

            Paint paint = new Paint();
            // Bitmap filtering smooths the scaled image.
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bm, mat, paint);
            mDummyAlbumArt = dstBmp;
        } catch (final Exception e) {
            // On any failure, including a null source, the launcher icon is used instead.
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(),
                    R.drawable.launcher);
        }

        if (playlist != null && playlistIdx < playlist.size()) {
            final OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title,
                    item.description,
                    mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1,
                    notificationLine2,
                    mDummyAlbumArt);
        }
    }

    public void updateRemoteControlClientCompat(final String line1,
                                                final String line2,
                                                Bitmap cover) {
        // Does nothing without a client or while refreshing is disabled. The cover is stored as
        // the current artwork even when applyImageToRemoteControl keeps it from being sent.
        if (mRemoteControlClientCompat != null && remoteControlRefreshEnabled) {
            try {

                mDummyAlbumArt = cover;

                // Empty lines are shown as "-". line2 fills both album and artist, and line1 fills
                // the title.
                RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                (Utils.isEmpty(line2) ? "-" : line2))
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                (Utils.isEmpty(line2) ? "-" : line2))
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                (Utils.isEmpty(line1) ? "-" : line1))
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 123456);
                if (applyImageToRemoteControl) {
                    editor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, mDummyAlbumArt);
                }

                editor.apply();

            } catch (final Exception e) {
                // A failure in the client update is only logged, and the media-session push below
                // still runs.
                Log.e(e.getMessage());
            }

            updateMediaSessionMetadata(line1,
                    line2,
                    mDummyAlbumArt);
        }
    }

    /**
     * Update the RemoteControl image fetching it from URL.
     */
    public void updateRemoteControl(final String imageUrl) {
        // Returns without a playlist. A cached bitmap is applied at once with the current item's
        // text; otherwise a fetch of REMOTE_CONTROL_IMAGE_SIZE pixels replaces any earlier one.
        if (playlist == null) {
            return;
        }

        Bitmap cachedBitmap = bitmapCacheManager.getBitmapFromMemCache(imageUrl);
        final OnDemandItem item = playlist.get(playlistIdx);

        if (cachedBitmap != null) {
            mDummyAlbumArt = cachedBitmap;
            updateRemoteControlClientCompat(item.title,
                    item.description,
                    mDummyAlbumArt);
        } else {

            if (fetchRemoteControlBitmapTask != null) {
                fetchRemoteControlBitmapTask.cancel(true);
            }
            fetchRemoteControlBitmapTask = new FetchBitmapTask(REMOTE_CONTROL_IMAGE_SIZE,
                    REMOTE_CONTROL_IMAGE_SIZE, false) {
                @Override
                protected void onPostExecute(final Bitmap bitmap) {
                    // A null result is not cached but still clears the artwork. The current item
                    // is read again at completion, so its text matches whatever item is current
                    // then.
                    if (bitmap != null) {
                        bitmapCacheManager.addBitmapToMemoryCache(remoteControlImageUrl, bitmap);
                    }
                    mDummyAlbumArt = bitmap;
                    final OnDemandItem item = playlist.get(playlistIdx);
                    updateRemoteControlClientCompat(item.title,
                            item.description,
                            mDummyAlbumArt);
                }
            };
            // Stored before execute so the completion callback caches the result under this URL.
            remoteControlImageUrl = imageUrl;
            fetchRemoteControlBitmapTask.execute(Uri.parse(remoteControlImageUrl));
        }
    }

    private FetchBitmapTask fetchRemoteControlBitmapTask;

    /**
     * Pushes the playback state, transport callbacks and metadata to the media
     * session on API 26 and above.
     */
    private void updateMediaSessionMetadata(final String line1,
                                            final String line2,
                                            final Bitmap art) {
        // All the work is posted to the main thread, so callers on any thread may use this method.
        // The service and session are read when the task runs, and a missing service or session
        // skips the update.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onDemandService == null) {
                    return;
                }

                try {

                    final OnDemandService onDemandService = (OnDemandService) OnDemandServiceBinder.this.onDemandService;
                    final MediaSessionCompat mediaSession = onDemandService.getMediaSession();

                    if (mediaSession == null) {
                        return;
                    }

                    // Below API 26 the posted task changes nothing.
                    if (Build.VERSION.SDK_INT >= 26) {
                        if (!mediaSession.isActive()) {
                            mediaSession.setActive(true);
                        }

                        // The callback is replaced on every update, so the play and pause handlers
                        // resend the lines and art captured by the latest call.
                        mediaSession.setCallback(new MediaSessionCompat.Callback() {
                            @Override
                            public void onPlay() {
                                super.onPlay();
                                android.util.Log.d("MediaPlayerService", "onPlay");

                                // Play from a paused state toggles back through
                                // pauseResumeStreaming; otherwise a fresh start runs.
                                if (isPaused()) {
                                    pauseResumeStreaming();
                                } else {
                                    startStreaming();
                                }
                                updateMediaSessionMetadata(line1,
                                        line2,
                                        art);
                            }

                            @Override
                            public void onPause() {
                                super.onPause();
                                android.util.Log.d("MediaPlayerService", "onPause");
                                pauseResumeStreaming();

                                updateMediaSessionMetadata(line1,
                                        line2,
                                        art);
                            }

                            @Override
                            public void onStop() {
                                super.onStop();
                                android.util.Log.d("MediaPlayerService", "onStop");
                                // Stop, skip, fast-forward and rewind are passed to the service's
                                // own request handlers, and only while the service is still set.
                                if (OnDemandServiceBinder.this.onDemandService != null) {
                                    final OnDemandService onDemandService = (OnDemandService) OnDemandServiceBinder.this.onDemandService;
                                    onDemandService.processStopRequest();
                                }
                            }

                            @Override
                            public void onSkipToNext() {
                                super.onSkipToNext();
                                android.util.Log.d("MediaPlayerService", "onSkipToNext");
                                if (OnDemandServiceBinder.this.onDemandService != null) {
                                    final OnDemandService onDemandService = (OnDemandService) OnDemandServiceBinder.this.onDemandService;
                                    onDemandService.processNextRequest();
                                }
                            }

                            @Override
                            public void onSkipToPrevious() {
                                super.onSkipToPrevious();
                                android.util.Log.d("MediaPlayerService", "onSkipToPrevious");
                                if (OnDemandServiceBinder.this.onDemandService != null) {
                                    final OnDemandService onDemandService = (OnDemandService) OnDemandServiceBinder.this.onDemandService;
                                    onDemandService.processPreviousRequest();
                                }
                            }

                            @Override
                            public void onFastForward() {
                                super.onFastForward();
                                android.util.Log.d("MediaPlayerService", "onFastForward");
                                if (OnDemandServiceBinder.this.onDemandService != null) {
                                    final OnDemandService onDemandService = (OnDemandService) OnDemandServiceBinder.this.onDemandService;
                                    onDemandService.processForwardRequest();
                                }
                            }

                            @Override
                            public void onRewind() {
                                super.onRewind();
                                android.util.Log.d("MediaPlayerService", "onRewind");
                                if (OnDemandServiceBinder.this.onDemandService != null) {
                                    final OnDemandService onDemandService = (OnDemandService) OnDemandServiceBinder.this.onDemandService;
                                    onDemandService.processRewindRequest();
                                }
                            }
                        });

                        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                        // Paused takes priority over playing, and anything else is STOPPED.
                        // Position -1 marks the position as unknown, the speed is 1, and the time
                        // stamp is elapsedRealtime. The same seven actions are offered in every
                        // state.
                        final PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                                .setState((isPaused() ? PlaybackStateCompat.STATE_PAUSED : (isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED)),
                                        -1,
                                        1f,
                                        SystemClock.elapsedRealtime())
                                .setActions(PlaybackStateCompat.ACTION_PLAY
                                        | PlaybackStateCompat.ACTION_PAUSE
                                        | PlaybackStateCompat.ACTION_REWIND
                                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                        | PlaybackStateCompat.ACTION_FAST_FORWARD).build();
                        mediaSession.setPlaybackState(state);

                        //Notify the system that the remote playback information has changed.
                        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                                Utils.isEmpty(line1) ? "-" : line1);
                        // Title and artist fall back to "-" when empty, matching the
                        // remote-control client's text.
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                                Utils.isEmpty(line2) ? "-" : line2);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                                art);
                        mediaSession.setMetadata(builder.build());
                    }
                } catch (final ClassCastException e) {
                    // A service that is not an OnDemandService fails the cast, and only a stack
                    // trace is printed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * ******************************* PreRoll *******************************
     */

    /**
     * Set the Pre Roll url to play before effectively start the playing of the
     * stream
     */
    public void setPreRollUrl(final String url) {
        // Clears the playing flag, so the next startPreRoll skips its stop-and-report step.
        preRollUrl = url;
        preRollPlaying = false;
    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    /**
     * This method plays the pre roll on the background, not allowing the
     * stream to play until is completed, to avoid primary and second
     * playing on the background.<br>
     * <br>
     * <b>Pay Attention</b> to set first the Pre Roll url by calling
     * "setPreRollUrl(String url)".<br>
     * <br>
     * Once the Pre Roll stops playing it restarts automatically the Stream, to
     * avoid this use the " setStopStreamDuringPreRoll(false) ".
     */
    public void startPreRoll() {
        // The URL is copied first because stopPreRoll clears preRollUrl; it is restored before the
        // data source is set.
        final String url = preRollUrl;

        // A running pre-roll is stopped first. Listeners then see PRE_ROLL_STOPPED twice, once
        // from stopPreRoll and once here.
        if (preRollPlaying) {
            stopPreRoll();
            fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);
        }

        preRollPlaying = true;

        if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.BUFFERING);
        }
        fireAudioEvent(PlayerState.BUFFERING);

        // The main item is either stopped or only muted, depending on the
        // setStopStreamDuringPreRoll choice.
        if (stopStreamDuringPreRoll) {
            stopStreaming();
        } else {
            mute();
        }

        preRollUrl = url;
        preRollMediaPlayer = createPreRollMediaPlayer();

        // Preparation is asynchronous; the prepared, error and completion listeners installed by
        // createPreRollMediaPlayer take over from here.
        try {
            preRollMediaPlayer.setDataSource(preRollUrl);
            preRollMediaPlayer.prepareAsync();
        } catch (final Exception e) {
            // A pre-roll that cannot be opened is dropped like one that fails while playing, and
            // the item that was stopped for it starts.
            stopPreRoll();
            if (stopStreamDuringPreRoll)
                startStreaming();
        }
    }

    /**
     * Immediately stops the Pre Roll even if it's not completed yet.
     */
    public void stopPreRoll() {
        // STOPPED goes out only for a pre-roll still marked as playing and only with a listener
        // set. PRE_ROLL_STOPPED and the unmute happen on every call.
        if (preRollPlaying && onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.STOPPED);

            fireAudioEvent(PlayerState.STOPPED);
        }
        fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);

        unMute();
        preRollPlaying = false;
        preRollUrl = null;

        // The old player is reset and released on a separate thread so the caller does not wait,
        // and release runs even if reset throws.
        if (preRollMediaPlayer != null) {
            final MediaPlayer oldMediaPlayer = preRollMediaPlayer;
            new Thread() {
                @Override
                public void run() {
                    try {
                        oldMediaPlayer.reset();
                    } catch (final Exception e) {
                        Log.e("Exception: " + e.getMessage());
                    }
                    oldMediaPlayer.release();
                }
            }.start();
        }
    }

    /**
     * Builds a player whose callbacks feed buffering, start, progress, errors and completion into
     * the pre-roll state and hand control back to the main stream.
     */
    protected MediaPlayer createPreRollMediaPlayer() {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp,
                                   final int what,
                                   final int extra) {
                // Callbacks from a player that has since been replaced are ignored. On error the
                // pre-roll is dropped and the main stream starts instead. The error counts as
                // handled, so the completion listener does not stop and start them again.
                if (mp == preRollMediaPlayer) {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");

                    preRollUrl = null;
                    stopPreRoll();
                    startStreaming();
                }
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mp,
                                  final int what,
                                  final int extra) {
                // Buffering start and end map to BUFFERING and PLAYING for both the service
                // listener and the event listeners. Returning false marks the info as not handled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PlayerState.BUFFERING);

                    fireAudioEvent(PlayerState.BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PlayerState.PLAYING);

                    fireAudioEvent(PlayerState.PLAYING);
                }
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(final MediaPlayer mp,
                                          final int percent) {
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Only the current pre-roll player starts. Listeners then get PRE_ROLL_STARTED
                // followed by PLAYING, and progress polling begins.
                if (mp == preRollMediaPlayer) {
                    preRollMediaPlayer.start();

                    fireAudioEvent(PlayerState.PRE_ROLL_STARTED);

                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PlayerState.PLAYING);

                    fireAudioEvent(PlayerState.PLAYING);

                    primarySeekBarProgressUpdater();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // The flag is cleared before stopPreRoll, so that call skips the STOPPED report
                // and sends only PRE_ROLL_STOPPED. The main item then restarts if it was stopped
                // for the pre-roll.
                preRollPlaying = false;
                stopPreRoll();

                if (stopStreamDuringPreRoll)
                    startStreaming();
            }
        });
        return mediaPlayer;
    }

    /**
     * Set the Listener for the Pre Roll.
     *
     * @param listener Listener for the Pre Roll
     */
    public void setPreRollListener(final PreRollListener listener) {
        preRollListener = listener;
    }

    private void primarySeekBarProgressUpdater() {

        try {
            // Reports progress once a second while the pre-roll plays, and stops rescheduling the
            // first time it finds the player not playing.
            if (preRollMediaPlayer != null && preRollMediaPlayer.isPlaying()) {

                final int duration = preRollMediaPlayer.getDuration();

                if (preRollListener != null) {
                    // The float division keeps the fraction: 7500 of 30000 ms gives 25 percent,
                    // whereas integer division would give 0 before the multiplication.
                    preRollListener.setProgressPercent((int) ((((float) preRollMediaPlayer
                            .getCurrentPosition()) / duration) * 100));
                }

                final Runnable progressUpdater = new Runnable() {
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                handler.postDelayed(progressUpdater,
                        1000);
            }
        } catch (final IllegalStateException e) {
            // A player in a state that rejects these queries throws IllegalStateException; the
            // exception is logged and the polling ends.
            Log.e("IllegalStateException: " + e.getMessage());
        }
    }

    /**
     * Set the boolean preference if the Stream it should stop while playing the
     * Pre Roll.<br>
     * If <b>TRUE</b> the Stream it's stopped while playing preroll and returns
     * to play back once it's ended.<br>
     * <br>
     * If <b>FALSE</b> the stream it's muted while playing preroll and returns to
     * been unmuted once it's ended.<br>
     * <br>
     * By default the Pre Roll stops other streams to avoid be playing on the
     * background into the Notification.
     *
     * @param stopStreamDuringPreRoll
     */
    public void setStopStreamDuringPreRoll(final boolean stopStreamDuringPreRoll) {
        this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
    }
}
