/*
 * Drives the app's live-stream and on-demand players end to end under Robolectric. Each test runs
 * against a local HTTP server over the data directory and starts from an app whose services have
 * been hand-started in setUp. The test calls the binders and checks the player states the app
 * reports. A listener from setUp collects every AudioEvent; the helpers filter those events per
 * audio type and check their order with assertInOrder. Because the players load on their own
 * threads, waitFor alternates advancing the main looper's clock with short real sleeps until a
 * condition holds. tearDown stops both binders and the server after every test.
 */
package com.renvolia.framework.player;

import static com.renvolia.framework.NotificationButtons.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brimelor.android.ConferenceMainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ConferenceServer;

/**
 * The playback jobs of the framework, through the app (ConferenceMainApplication) and its bound
 * services, against the ICY live stream of the server stand-in. The platform MediaPlayer (pre-roll,
 * on-demand) is Robolectric's, told the durations of the media.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /** The stream's first title: the programme's first session. */
    private static final String TITLE = "Opening and welcome";

    /**
     * Started fresh for each test; url() builds every media address from its port.
     */
    private ConferenceServer server;
    private ConferenceMainApplication app;
    /**
     * A CopyOnWriteArrayList, because events can be added by player threads while the test thread
     * iterates over them in states().
     */
    private final List<AudioEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so parallel or repeated runs do not collide.
        server = ConferenceServer.start(0, new File("stubs/server/data"));

        app = (ConferenceMainApplication) RuntimeEnvironment.getApplication();
        app.initApp();
        // Runs the main-looper tasks queued by initApp, which must finish before
        // frameworkInitialised and the binders can be checked.
        idle(Duration.ZERO);
        assertTrue(app.frameworkInitialised);
        assertTrue(app.streamingServiceBinder instanceof StreamingServiceBinderExo);
        assertNotNull(app.onDemandServiceBinder);
        // The system delivers the start of the services that init() started.
        Intent started;
        // Robolectric records startService calls but does not run them, so this loop drains the
        // queue and calls onStartCommand on the service instance each binder holds. Intents for
        // any other class map to null and are skipped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null) continue; // the push registration request
            Service service = started.getComponent().getClassName().equals(StreamingService.class.getName())
                    ? app.streamingServiceBinder.streamingService
                    : started.getComponent().getClassName().equals(OnDemandService.class.getName())
                    ? app.onDemandServiceBinder.onDemandService : null;
            if (service != null) service.onStartCommand(started, 0, 1);
        }
        // Registered after the start commands, so only events from the tests themselves are
        // collected.
        app.addAudioEventListener(events::add);
        // Applied before any test starts a player.
        app.initBuffer(1000, 5000, 500, 500);
    }

    @After
    public void tearDown() {
        // Null checks keep tearDown from throwing, since it also runs after a test that failed
        // part way.
        if (app.streamingServiceBinder != null) app.streamingServiceBinder.stopStreaming();
        if (app.onDemandServiceBinder != null) app.onDemandServiceBinder.stopStreaming();
        server.stop();
    }

    @Test
    public void liveStreamPlaysWithMetadataStopsAndRetriesADeadUrl() {
        List<Object> observed = new CopyOnWriteArrayList<>();
        // Records every state the monitor reports; it is checked only after a further 500 ms of
        // looper time.
        app.monitor.addObserver((monitor, state) -> observed.add(state));
        StreamingServiceBinder live = app.streamingServiceBinder;
        live.setSelectedStream("conference", url("/stream/live.pls"), "audio/mpeg", "Conference Radio", true);
        live.startStreaming();
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);
        assertInOrder(liveStates(), PlayerState.BUFFERING, PlayerState.PLAYING);
        assertTrue(app.isPlaying());
        idle(Duration.ofMillis(500));
        assertTrue(observed.contains(PlayerState.PLAYING));

        // The title arrives as stream metadata; the METADATA event carries it in the bundle under
        // "metadata". states() leaves METADATA out, so these events cannot disturb the order
        // checks.
        waitFor(() -> TITLE.equals(app.getMetadata()));
        assertTrue(events.stream().anyMatch(e -> e.state == PlayerState.METADATA
                && TITLE.equals(e.bundle.getString("metadata"))));

        live.stopStreaming();
        idle(Duration.ZERO);
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertFalse(app.isPlaying());

        // Cleared so the counts below cover only the dead-URL run.
        events.clear();
        // With two retries the dead URL is tried 1 + 2 = 3 times, giving three BUFFERING states.
        // The attempts end with STOPPED and then ERROR as the last two live states.
        app.setMaxRetryCount(2);
        live.setSelectedStream("dead", url("/stream/gone"), "audio/mpeg", "Dead Radio", true);
        live.startStreaming();
        waitFor(() -> liveStates().contains(PlayerState.ERROR));
        List<PlayerState> states = liveStates();
        assertEquals(3, states.stream().filter(s -> s == PlayerState.BUFFERING).count());
        assertEquals(PlayerState.ERROR, states.get(states.size() - 1));
        assertEquals(PlayerState.STOPPED, states.get(states.size() - 2));
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertEquals("Error", app.getError());
    }

    @Test
    public void preRollPlaysToCompletionThenLive() {
        // MediaInfo(10000, 0) makes ShadowMediaPlayer report a 10000 ms duration for this URL and
        // prepare it with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/ad.mp3")), new ShadowMediaPlayer.MediaInfo(10000, 0));
        app.setPreRollUrl(url("/ad.mp3"));
        app.setStopStreamDuringPreRoll(true);
        StreamingServiceBinder live = app.streamingServiceBinder;
        live.setSelectedStream("conference", url("/stream/live.pls"), "audio/mpeg", "Conference Radio", true);
        live.startStreaming();
        // The 10 s ad fits easily in waitFor's limit of 2000 steps of 100 ms looper time.
        waitFor(() -> liveStates().contains(PlayerState.PRE_ROLL_STARTED));
        assertTrue(app.isPreRollPlaying());
        waitFor(() -> liveStates().contains(PlayerState.PRE_ROLL_COMPLETE));
        assertInOrder(liveStates(), PlayerState.PRE_ROLL_STARTED, PlayerState.PRE_ROLL_1ST_QUARTILE,
                PlayerState.PRE_ROLL_MIDPOINT, PlayerState.PRE_ROLL_3RD_QUARTILE, PlayerState.PRE_ROLL_COMPLETE);
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);
        // assertInOrder allows other states between these, so buffering progress events do not
        // fail the check.
        assertInOrder(liveStates(), PlayerState.PRE_ROLL_COMPLETE, PlayerState.BUFFERING, PlayerState.PLAYING);
        assertFalse(app.isPreRollPlaying());
    }

    @Test
    public void preRollsThatFailGiveWayToTheStreamOnce() {
        // ShadowMediaPlayer throws this IOException when the URL is set as a data source, so the
        // pre-roll fails before it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("/gone.mp3")), new IOException("unreachable"));
        StreamingServiceBinder live = app.streamingServiceBinder;
        live.setPreRollUrl(url("/gone.mp3"));
        live.setStopStreamDuringPreRoll(true);
        live.setSelectedStream("conference", url("/stream/live.pls"), "audio/mpeg", "Conference Radio", true);
        live.startStreaming();
        // The live stream must reach PLAYING even though its pre-roll could not load.
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);
        assertFalse(live.isPreRollPlaying());
        live.stopStreaming();

        OnDemandServiceBinder onDemand = app.onDemandServiceBinder;
        app.setOnDemandServiceListener(onDemandListener(new ArrayList<>()));
        onDemand.setSelectedStreamList(new OnDemandItem[]{onDemandItem("od1")}, 0, false);
        onDemand.setPreRollUrl(url("/gone.mp3"));
        onDemand.startStreaming();
        waitFor(() -> app.getOnDemandState() == PlayerState.PLAYING);
        assertFalse(onDemand.isPreRollPlaying());

        // A pre-roll that fails while it plays is stopped, and the item started, once.
        ShadowMediaPlayer.MediaInfo ad = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The ad reports MEDIA_ERROR_UNKNOWN 1000 ms into its 10000 ms, so the failure happens
        // while it plays.
        ad.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/ad.mp3")), ad);
        events.clear();
        onDemand.setPreRollUrl(url("/ad.mp3"));
        onDemand.startStreaming();
        waitFor(() -> onDemandStates().contains(PlayerState.PRE_ROLL_STOPPED) && app.getOnDemandState() == PlayerState.PLAYING);
        // Extra looper time gives a second PRE_ROLL_STOPPED the chance to appear, so the count
        // below proves it happens just once.
        idle(Duration.ofMillis(500));
        assertEquals(1, onDemandStates().stream().filter(s -> s == PlayerState.PRE_ROLL_STOPPED).count());
        assertFalse(onDemand.isPreRollPlaying());
    }

    @Test
    public void onDemandPlaylistPausesSeeksSkipsAndKeepsThePosition() {
        // onDemandItem registers each item with a 5000 ms duration, which is the duration asserted
        // below.
        OnDemandItem[] items = {onDemandItem("od1"), onDemandItem("od2")};
        List<PlayerState> listenerStates = new CopyOnWriteArrayList<>();
        app.setOnDemandServiceListener(onDemandListener(listenerStates));
        app.onDemandServiceBinder.setSelectedStreamList(items, 0, false);
        app.onDemandServiceBinder.startStreaming();
        waitFor(() -> app.getOnDemandState() == PlayerState.PLAYING);
        waitFor(() -> onDemandStates().contains(PlayerState.PROGRESS));

        // Pausing and resuming take effect at once, without idling the looper.
        app.onDemandServiceBinder.pauseResumeStreaming();
        assertTrue(app.isOnDemandPaused());
        assertEquals(PlayerState.PAUSED, app.getOnDemandState());
        app.onDemandServiceBinder.pauseResumeStreaming();
        assertEquals(PlayerState.PLAYING, app.getOnDemandState());

        // After the seek to 3000 ms, a further 1000 ms of looper time keeps playing. The position
        // is therefore at least 3000, and the per-item info for od1 keeps it.
        app.seekOnDemand(3000);
        idle(Duration.ofMillis(1000));
        assertTrue(app.getOnDemandPosition() >= 3000);
        assertEquals(5000, app.getOnDemandDuration());
        OnDemandInfo info = app.getOnDemandInfo("od1");
        assertNotNull(info);
        assertTrue(info.position >= 3000);
        assertEquals(5000, info.duration);

        app.onDemandServiceBinder.next();
        waitFor(() -> app.getOnDemandState() == PlayerState.PLAYING && app.getOnDemandPlaylistIdx() == 1);
        app.onDemandServiceBinder.previous();
        waitFor(() -> app.getOnDemandState() == PlayerState.PLAYING && app.getOnDemandPlaylistIdx() == 0);
        // Each skip must be followed by its own PLAYING, in the order the skips were made.
        assertInOrder(onDemandStates(), PlayerState.NEXT, PlayerState.PLAYING, PlayerState.PREVIOUS, PlayerState.PLAYING);

        // Both items play to their end, and then the playlist has ended.
        waitFor(() -> app.getOnDemandPlaylistIdx() == 1);
        // After previous() item 0 plays from the start. When it ends, item 1 plays until the
        // playlist runs out and the player stops.
        waitFor(() -> app.getOnDemandState() == PlayerState.STOPPED);
        assertFalse(app.isOnDemandPlaying());
        assertTrue(app.getOnDemandInfo("od2").position > 0);
        // wakeLock and wifiLock are static, so they are shared across binders; both must be
        // released when the playlist ends.
        assertFalse(OnDemandServiceBinder.wakeLock.isHeld());
        assertFalse(OnDemandServiceBinder.wifiLock.isHeld());
    }

    @Test
    public void exoOnDemandKeepsTheLocksFromItemToItem() {
        // Binding with the EXO extra yields a second binder from the same service, separate from
        // the one in app.onDemandServiceBinder.
        OnDemandServiceBinder exo = (OnDemandServiceBinder) app.onDemandServiceBinder.onDemandService
                .onBind(new Intent(app, OnDemandService.class).putExtra("EXO", true));
        exo.setSelectedStreamList(new OnDemandItem[]{onDemandItem("od1"), onDemandItem("od2")}, 0, false);
        exo.startStreaming();
        exo.next();
        // Checked straight after next() with no idling, so the locks must stay held across the
        // change of item.
        assertTrue(OnDemandServiceBinder.wakeLock.isHeld());
        assertTrue(OnDemandServiceBinder.wifiLock.isHeld());
        exo.stopStreaming();
        assertFalse(OnDemandServiceBinder.wakeLock.isHeld());
    }

    @Test
    public void notificationActionsFocusLossAndNoisyAudioReachThePlayers() {
        StreamingServiceBinder live = app.streamingServiceBinder;
        Service liveService = live.streamingService;
        // The notification must be set up before starting, so the service can go to the foreground
        // with it.
        live.initNotification(Activity.class, "Conference Radio", null);
        live.setSelectedStream("conference", url("/stream/live.pls"), "audio/mpeg", "Conference Radio", true);
        live.startStreaming();
        idle(Duration.ZERO);
        assertNotNull(shadowOf(liveService).getLastForegroundNotification());
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);

        // A small 8×8 bitmap is enough as artwork; the title and text are then read back from the
        // foreground notification.
        app.updateStreamingRemoteControl(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "Morning Show", "The song");
        idle(Duration.ZERO);
        Notification shown = shadowOf(liveService).getLastForegroundNotification();
        assertEquals("Morning Show", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The song", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The stop action acts synchronously: the state is STOPPED without idling.
        press(liveService, shown, ".action.STOP");
        assertEquals(PlayerState.STOPPED, app.getPlayerState());

        live.startStreaming();
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);
        // A permanent focus loss stops the live player, while the on-demand player below only
        // pauses.
        loseAudioFocus();
        assertEquals(PlayerState.STOPPED, app.getPlayerState());

        live.startStreaming();
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);
        // The noisy-audio broadcast is delivered to the app's receiver when the looper idles.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(Duration.ZERO);
        assertEquals(PlayerState.STOPPED, app.getPlayerState());

        OnDemandServiceBinder onDemand = app.onDemandServiceBinder;
        Service onDemandService = onDemand.onDemandService;
        app.setOnDemandServiceListener(onDemandListener(new ArrayList<>()));
        onDemand.initNotification(Activity.class, "On demand", null);
        onDemand.setSelectedStreamList(new OnDemandItem[]{onDemandItem("od1")}, 0, false);
        onDemand.startStreaming();
        waitFor(() -> app.getOnDemandState() == PlayerState.PLAYING);
        loseAudioFocus();
        assertTrue(app.isOnDemandPaused());

        // A paused on-demand player is not in the foreground, so its notification is read from
        // NotificationManager instead.
        press(onDemandService, postedNotification(), ".action.PLAY");
        assertEquals(PlayerState.PLAYING, app.getOnDemandState());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(Duration.ZERO);
        assertTrue(app.isOnDemandPaused());
    }

    @Test
    public void sleepTimerStopsLiveAndAlarmTimerStartsIt() {
        StreamingServiceBinder live = app.streamingServiceBinder;
        live.setSelectedStream("conference", url("/stream/live.pls"), "audio/mpeg", "Conference Radio", true);
        live.startStreaming();
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);

        // The checks bracket the 3000 ms deadline at 2900 and 3100 ms of looper time.
        app.setSleepTimer(3000);
        idle(Duration.ofMillis(2900));
        assertTrue(app.isPlaying());
        idle(Duration.ofMillis(200));
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertFalse(app.isPlaying());

        // Likewise the 2000 ms alarm is checked at 1900 and 2100 ms. isPlaying turns true when it
        // fires, but PLAYING follows only after buffering.
        app.setAlarmTimer(2000);
        idle(Duration.ofMillis(1900));
        assertFalse(app.isPlaying());
        idle(Duration.ofMillis(200));
        assertTrue(app.isPlaying());
        waitFor(() -> app.getPlayerState() == PlayerState.PLAYING);
    }

    @Test
    public void callMuteLastsUntilTheCallEndsThoughTheFocusComesBack() {
        StreamingServiceBinder live = app.streamingServiceBinder;
        live.setSelectedStream("conference", url("/stream/live.pls"), "audio/mpeg", "Conference Radio", true);
        live.startStreaming();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // A ringing call mutes STREAM_MUSIC at once.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
        // Regaining focus must not unmute during the call; only the call going back to IDLE does.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(Duration.ZERO);
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void nativeBinderThatNeverPlayedIsCleanedUp() {
        // The audio library is static and outlives this test, so finally restores EXO for the
        // tests that follow.
        StreamingService.setAudioLibrary(AudioService.AudioLibrary.NATIVE);
        try {
            // A freshly created service whose binder never streamed; clean() must make the service
            // stop itself.
            StreamingService service = Robolectric.setupService(StreamingService.class);
            ((StreamingServiceBinder) service.onBind(new Intent(app, StreamingService.class))).clean();
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            StreamingService.setAudioLibrary(AudioService.AudioLibrary.EXO);
        }
    }

    // ---- helpers ----

    private String url(String path) {
        // Every media URL points at the server started in setUp, so url() must not be called
        // before it.
        return "http://localhost:" + server.port() + path;
    }

    private OnDemandItem onDemandItem(String id) {
        OnDemandItem item = new OnDemandItem();
        item.id = id;
        item.title = "Session " + id;
        item.description = "Recorded session";
        // Both qualities share one URL, so the single media info registered below covers either
        // choice.
        item.hqUrl = item.lqUrl = url("/od/" + id + ".mp3");
        // Registers a 5000 ms duration with no preparation delay; calling again for the same id
        // registers it again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.hqUrl), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return item;
    }

    /**
     * Only the states are recorded; the other callbacks do nothing.
     */
    private static OnDemandServiceListener onDemandListener(List<PlayerState> states) {
        return new OnDemandServiceListener() {
            public void setState(PlayerState state) { states.add(state); }
            public void setError(String error) { }
            public void setProgressPercent(int percent) { }
            public void setPlaylistIdx(int playlistIdx) { }
            public void setBufferPercent(int percent) { }
            public void setMetadata(String metadata) { }
        };
    }

    private List<PlayerState> liveStates() {
        return states(AudioEvent.AudioType.LIVE);
    }

    private List<PlayerState> onDemandStates() {
        return states(AudioEvent.AudioType.ON_DEMAND);
    }

    /**
     * Builds a snapshot of the matching states in arrival order, skipping METADATA events.
     */
    private List<PlayerState> states(AudioEvent.AudioType type) {
        List<PlayerState> states = new ArrayList<>();
        for (AudioEvent e : events) {
            if (e.type == type && e.state != PlayerState.METADATA) states.add(e.state);
        }
        return states;
    }

    /**
     * Searches for each expected state after the previous match. For example, with [BUFFERING,
     * PLAYING, BUFFERING] and expected BUFFERING, PLAYING, BUFFERING: matches at 0, 1 and 2 pass.
     * Expecting PLAYING twice fails, because none follows position 2.
     */
    private static void assertInOrder(List<PlayerState> states, PlayerState... expected) {
        int from = 0;
        for (PlayerState s : expected) {
            int at = states.subList(from, states.size()).indexOf(s);
            assertTrue(s + " after position " + from + " in " + states, at >= 0);
            from += at + 1;
        }
    }

    /** The player notification as posted (not in the foreground: paused on-demand). */
    private Notification postedNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 12345678.
        return shadowOf(nm).getNotification(12345678);
    }

    private void loseAudioFocus() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Uses the listener of the most recent focus request, so a player must already have asked
        // for focus.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper (and its clock) in steps while the players' threads work. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 2000 steps, which is 200 s of looper time and about 10 s of real
        // sleeping. The 5 ms sleep lets the players' threads make progress between steps, and an
        // interrupt becomes a test failure.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            idle(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
