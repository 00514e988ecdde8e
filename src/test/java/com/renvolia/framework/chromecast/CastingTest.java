/*
 * Drives AimChromecast end to end under Robolectric: setUp starts ConferenceServer, binds
 * AimChromecastService, attaches a MediaRouteButton and waits for a receiver route, and each test
 * connects by clicking that button. Tests then cast the live station or OnDemandItem lists, wait
 * with until for player state to change, and check positions, playlist indexes, listener states
 * and the service's foreground notification. The AimChromecast singleton outlives each test, so
 * tearDown disconnects, removes observers and calls cleanUp before stopping the server.
 */
package com.renvolia.framework.chromecast;

import static com.renvolia.framework.NotificationButtons.actionsOf;
import static com.renvolia.framework.NotificationButtons.press;
import static com.renvolia.framework.Wait.idle;
import static com.renvolia.framework.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.support.v7.app.MediaRouteButton;

import com.brimelor.android.ConferenceMainApplication;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.renvolia.framework.chromecast.AimChromecast.ConnectionState;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ConferenceServer;

/**
 * Casting through the framework, as an app drives it: the Cast stand-in's receiver route on this
 * machine, the live stream and on-demand files of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {

    /** A live (not buffered) stream type; the stand-in only tells buffered items apart. */
    private static final int LIVE = 2;

    private ConferenceServer server;
    private ConferenceMainApplication app;
    private AimChromecast cast;
    /**
     * Set only when the binding is delivered, during the idle at the end of setUp; tests read its
     * foreground notification.
     */
    private AimChromecastService service;
    private MediaRouteButton castButton;
    /**
     * Connection states from the observer, in order; connect waits for CONNECTED and the first
     * test reads the last entry after disconnecting.
     */
    private final List<Object> connection = new CopyOnWriteArrayList<>();
    /**
     * States from the on-demand listener, in order; tests check the last entry or whether a state
     * appeared at all.
     */
    private final List<PlayerState> onDemand = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed; url() builds every address from server.port() rather than from a fixed
        // number.
        server = ConferenceServer.start(0, new File("stubs/server/data"));
        app = (ConferenceMainApplication) RuntimeEnvironment.getApplication();
        // Lets the application's start-up work posted to the main looper run before the cast
        // singleton is used.
        idle(0);
        cast = AimChromecast.getInstance();
        cast.addObserver((observable, state) -> connection.add(state));
        cast.setOnDemandListener(new ChromecastOnDemandListener() {
            public void setState(PlayerState state) { onDemand.add(state); }
            public void setError(String error) { }
            public void setProgressPercent(int percent) { }
        });
        app.bindService(new Intent(app, AimChromecastService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((AimChromecastService.ChromecastBinder) binder).getService();
            }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        castButton = new MediaRouteButton(app);
        // Tests connect and disconnect by clicking this button: a click while disconnected
        // connects, a click while connected disconnects.
        cast.addMediaRouterButton(castButton);
        idle(0);
        // Every test relies on a receiver route having been found during the idle above.
        assertTrue(cast.isRouteAvailable());
    }

    @After
    public void tearDown() {
        // Clicks only when connected, since a click on a disconnected button would start a
        // connection instead.
        if (cast.isConnected()) {
            castButton.performClick();
            idle(0);
        }
        // Observers added in setUp would otherwise keep appending into this test's lists during
        // the next test.
        cast.deleteObservers();
        cast.cleanUp();
        server.stop();
    }

    @Test
    public void castsLiveAndOnDemandWithNotificationControlsAndHandsBackOnDisconnect() throws Exception {
        connect();
        // Setting up the notification before casting gives the service a foreground notification
        // whose first action, for live audio, is STOP.
        cast.initNotification(Activity.class, "Conference Radio", null);
        cast.cast(liveInfo(), true, 0, new JSONObject());
        until(() -> app.getPlayerState() == PlayerState.PLAYING);
        assertTrue(cast.isLivePlaying());
        assertEquals(url("/stream/live"), cast.getMediaInfo().getContentId());
        assertEquals(".action.STOP", actionsOf(foreground())[0]);

        cast.initNotificationOnDemand(Activity.class, "Sessions", null);
        // Two 60-second items starting at index 0; their durations come from the metadata
        // registered in item().
        cast.setSelectedStreamList(new OnDemandItem[]{item("s1", 60000), item("s2", 60000)}, 0, false);
        cast.castOnDemand(true, 0, new JSONObject());
        untilPlaying("s1");
        assertEquals(60000, cast.getOnDemandDuration());
        assertEquals(".action.PAUSE_ONDEMAND", actionsOf(foreground())[0]);

        // Pressing the notification's pause action puts the on-demand player into PAUSED;
        // pauseResumeOnDemand then toggles it back to playing.
        press(service, foreground(), ".action.PAUSE_ONDEMAND");
        assertTrue(cast.isPaused());
        assertEquals(PlayerState.PAUSED, cast.getOnDemandState());
        cast.pauseResumeOnDemand();
        idle(0);
        assertTrue(cast.isOnDemandPlaying());

        // Positions are checked against bounds because playback keeps moving: seeking to 30000,
        // then forward by the 10000 step set here gives at least 40000, and rewind drops below
        // 40000.
        cast.seekTo(30000);
        idle(0);
        assertTrue(cast.getOnDemandPosition() >= 30000);
        cast.setForwardSeekDuration(10000);
        cast.forward();
        idle(0);
        assertTrue(cast.getOnDemandPosition() >= 40000);
        cast.rewind();
        idle(0);
        assertTrue(cast.getOnDemandPosition() < 40000);

        // next moves to index 1 and plays s2; previous returns to s1.
        cast.next();
        untilPlaying("s2");
        assertEquals(1, cast.getOnDemandPlaylistIdx());
        cast.previous();
        untilPlaying("s1");

        cast.stop();
        // After stop, the last on-demand state reported is IDLE.
        until(() -> cast.isStopped());
        assertEquals(PlayerState.IDLE, onDemand.get(onDemand.size() - 1));

        cast.cast(liveInfo(), true, 0, new JSONObject());
        until(() -> cast.isLivePlaying() && app.getPlayerState() == PlayerState.PLAYING);
        // Disconnecting while live plays leaves the app's player STOPPED and takes the service out
        // of the foreground.
        castButton.performClick();
        idle(0);
        assertFalse(cast.isConnected());
        assertEquals(ConnectionState.DISCONNECTED, connection.get(connection.size() - 1));
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The app takes the station back on the phone's own player.
        app.streamingServiceBinder.setSelectedStream("live", url("/stream/live"), "audio/mpeg", "Conference Radio", true);
        app.streamingServiceBinder.startStreaming();
        until(() -> app.getPlayerState() == PlayerState.PLAYING);
        assertTrue(app.isPlaying());
        app.streamingServiceBinder.stopStreaming();
    }

    @Test
    public void preRollPlaysBeforeTheChosenPlaylistItem() throws Exception {
        List<PlayerState> events = new CopyOnWriteArrayList<>();
        // Records the state of each audio event so the order of pre-roll start and completion can
        // be checked.
        cast.addAudioEventListener(event -> events.add(event.state));
        connect();
        // Start index 1 selects s2, and the pre-roll URL points at the 2-second ad item.
        cast.setSelectedStreamList(new OnDemandItem[]{item("s1", 60000), item("s2", 60000)}, 1, false);
        cast.setPreRollUrl(item("ad", 2000).hqUrl);
        // Start position 1500 applies to s2, not the ad: the ad plays below 1500 ms, then s2
        // starts at 1500 ms or later.
        cast.castOnDemand(true, 1500, new JSONObject());
        until(() -> cast.isPreRollPlaying() && cast.isPlaying());
        assertTrue(cast.getMediaInfo().getContentId().endsWith("/ad.mp3"));
        assertTrue(cast.getOnDemandPosition() < 1500);
        untilPlaying("s2");
        assertTrue(cast.getOnDemandPosition() >= 1500);
        assertFalse(cast.isPreRollPlaying());
        assertTrue(events.indexOf(PlayerState.PRE_ROLL_STARTED) < events.indexOf(PlayerState.PRE_ROLL_COMPLETE));
        cast.seekTo(20000);
        idle(0);
        assertTrue(cast.getOnDemandPosition() >= 20000);
    }

    @Test
    public void finishedItemAdvancesAndKeepsItsPositionAndANewStreamStartsFromItsItem() throws Exception {
        connect();
        // s1 lasts 3000 ms, so it finishes during the wait and playback moves on to s2 without a
        // call to next.
        cast.setSelectedStreamList(new OnDemandItem[]{item("s1", 3000), item("s2", 60000)}, 0, false);
        cast.castOnDemand(true, 0, new JSONObject());
        untilPlaying("s1");
        untilPlaying("s2");
        assertTrue(onDemand.contains(PlayerState.PROGRESS));
        // The finished item keeps its record: a position above zero and the 3000 ms duration read
        // from its metadata.
        assertTrue(cast.getOnDemandInfo("s1").position > 0);
        assertEquals(3000, cast.getOnDemandInfo("s1").duration);

        // A single selected stream replaces the list: its index is 0 and there is no next index,
        // shown as -1.
        cast.setSelectedStream(item("s3", 60000));
        cast.castOnDemand(true, 0, new JSONObject());
        untilPlaying("s3");
        assertEquals(0, cast.getOnDemandPlaylistIdx());
        assertEquals(-1, cast.getOnDemandNextPlaylistIdx());
    }

    @Test
    public void notificationUpdatesShowTextsNotTheAudioUrl() {
        connect();
        cast.initNotification(Activity.class, "Conference Radio", null);
        cast.cast(liveInfo(), true, 0, new JSONObject());
        until(() -> cast.isLivePlaying());
        String audio = url("/stream/live");
        // The audio URL is passed as the last argument; the checks below expect the title and text
        // to be shown instead of that URL.
        cast.updateNotification(android.R.drawable.ic_media_play, "Morning show", "Live from the hall", audio);
        idle(0);
        assertTexts("Morning show", "Live from the hall");
        // The one-argument update keeps the texts already shown.
        cast.updateNotification(audio);
        idle(0);
        assertTexts("Morning show", "Live from the hall");
        // With a null second argument the texts still come from the next two arguments, and no
        // ticker text is set.
        cast.updateNotification(android.R.drawable.ic_media_play, null, "Keynote", "Main hall", audio);
        idle(0);
        assertTexts("Keynote", "Main hall");
        assertNull(foreground().tickerText);
    }

    @Test
    public void listenerThatIsNotAContextCastsAPlaylistStreamAndLiveIgnoresPauseAndSeek() {
        List<PlayerState> live = new CopyOnWriteArrayList<>();
        // initialise receives a listener object that supplies a Context through getContext instead
        // of being one.
        cast.initialise(new AudioServiceListener() {
            public void setState(PlayerState state) { live.add(state); }
            public void setError(String error) { }
            public Context getContext() { return app; }
        }, null, null);
        idle(0);
        connect();
        cast.cast(liveInfo(), true, 0, new JSONObject());
        until(() -> live.contains(PlayerState.PLAYING));
        assertFalse(live.contains(PlayerState.ERROR));
        // Pause and seek calls during live playback are ignored: live stays playing, the on-demand
        // position stays 0 and its state IDLE.
        cast.pauseResumeOnDemand();
        cast.seekTo(5000);
        idle(0);
        assertTrue(cast.isLivePlaying());
        assertEquals(0, cast.getOnDemandPosition());
        assertEquals(PlayerState.IDLE, cast.getOnDemandState());
    }

    @Test
    public void unplayableItemIsAnErrorAndNothingIsCastWithoutAConnection() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        cast.setOnDemandListener(new ChromecastOnDemandListener() {
            public void setState(PlayerState state) { onDemand.add(state); }
            public void setError(String error) { errors.add(error); }
            public void setProgressPercent(int percent) { }
        });
        OnDemandItem broken = item("s1", 60000);
        // A URL without a scheme; before any connection castOnDemand reports nothing within 500 ms
        // of looper time.
        broken.hqUrl = "no-scheme.mp3";
        cast.setSelectedStream(broken);
        cast.castOnDemand(true, 0, new JSONObject());
        idle(500);
        assertTrue(onDemand.isEmpty());

        connect();
        // Once connected the same item is cast and rejected: ERROR is reported with the
        // unsupported-format string and nothing plays.
        cast.castOnDemand(true, 0, new JSONObject());
        until(() -> onDemand.contains(PlayerState.ERROR));
        assertEquals(app.getString(com.renvolia.framework.R.string.chromecast_unsupported_format), errors.get(0));
        assertFalse(cast.isPlaying());
    }

    // ---- helpers ----

    private void connect() {
        castButton.performClick();
        // Waits until the observer has recorded CONNECTED, then checks that the singleton agrees.
        until(() -> connection.contains(ConnectionState.CONNECTED));
        assertTrue(cast.isConnected());
    }

    private String url(String path) {
        return "http://localhost:" + server.port() + path;
    }

    private MediaInfo liveInfo() {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(MediaMetadata.KEY_TITLE, "Conference Radio");
        // A playlist URL with the scpls content type and the LIVE stream type, titled as the
        // station.
        return new MediaInfo.Builder(url("/stream/live.pls")).setContentType("audio/x-scpls")
                .setStreamType(LIVE).setMetadata(metadata).build();
    }

    /** An on-demand item whose duration the receiver reads from its content. */
    private OnDemandItem item(String id, int durationMs) {
        OnDemandItem item = new OnDemandItem();
        item.id = id;
        item.title = "Session " + id;
        item.description = "Recorded session";
        item.hqUrl = item.lqUrl = url("/files/" + id + ".mp3");
        item.mimeType = "audio/mpeg";
        // Registers the duration for this URL with Robolectric's metadata retriever shadow as a
        // string of milliseconds, so 60000 becomes "60000".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.hqUrl, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        return item;
    }

    private void untilPlaying(String id) {
        // The null check comes first so getContentId is not called before any media is set; a
        // positive duration means the item's length has been read.
        until(() -> cast.isOnDemandPlaying() && cast.getMediaInfo() != null
                && cast.getMediaInfo().getContentId().endsWith("/" + id + ".mp3")
                && cast.getOnDemandDuration() > 0);
    }

    private void assertTexts(String title, String text) {
        Notification shown = foreground();
        assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private Notification foreground() {
        // The last notification the bound service passed to startForeground.
        return shadowOf(service).getLastForegroundNotification();
    }
}
