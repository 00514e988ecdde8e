/*
 * Checks the notification that the live and on-demand player binders build, under Robolectric:
 * setUp initialises the app, starts ConferenceServer and hands each started player service its
 * onStartCommand, then tests configure buttons, start playback through the binders and read
 * notifications back. While playing, a notification is read as the service's foreground
 * notification; after a pause it is read from NotificationManager under id 12345678. press
 * delivers a named action from a notification to a service, so tests can check that actions change
 * player state.
 */
package com.renvolia.framework.player;

import static com.renvolia.framework.NotificationButtons.actionsOf;
import static com.renvolia.framework.NotificationButtons.press;
import static com.renvolia.framework.Wait.idle;
import static com.renvolia.framework.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brimelor.android.ConferenceMainApplication;
import com.renvolia.framework.R;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubserver.ConferenceServer;

/**
 * The media notification the players' binders build (AimPlayerNotification): its buttons and
 * compact view, and the buttons' intents reaching the player services.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest {

    private ConferenceServer server;
    private ConferenceMainApplication app;

    @Before
    public void setUp() throws Exception {
        server = ConferenceServer.start(0, new File("stubs/server/data"));
        app = (ConferenceMainApplication) RuntimeEnvironment.getApplication();
        // initApp starts the player services; Robolectric only records start requests, without
        // creating or starting the service.
        app.initApp();
        idle(0);
        // The system delivers the start of the services that init() started.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null) continue; // the push registration request
            String name = started.getComponent().getClassName();
            // Each intent goes to the service instance its binder already holds, with start id 1,
            // so notifications land on the services the tests inspect.
            if (name.equals(StreamingService.class.getName())) app.streamingServiceBinder.streamingService.onStartCommand(started, 0, 1);
            if (name.equals(OnDemandService.class.getName())) app.onDemandServiceBinder.onDemandService.onStartCommand(started, 0, 1);
        }
    }

    @After
    public void tearDown() {
        // Both players are stopped before the server goes away.
        app.streamingServiceBinder.stopStreaming();
        app.onDemandServiceBinder.stopStreaming();
        idle(0);
        server.stop();
    }

    @Test
    public void onDemandNotificationShowsTheConfiguredButtonsAndTheyReachTheService() {
        OnDemandServiceBinder onDemand = app.onDemandServiceBinder;
        // Six buttons are configured, but play and pause share one slot: while playing only
        // PAUSE_ONDEMAND shows, so five actions appear.
        app.setODMediaButtonConfig(new MediaButtonConfig(
                button(".action.PREVIOUS"), button(".action.REWIND"), button(".action.PAUSE_ONDEMAND"),
                button(".action.PLAY"), button(".action.FORWARD"), button(".action.NEXT")));
        onDemand.initNotification(Activity.class, "Sessions", null);
        play(new OnDemandItem[]{item("s1"), item("s2")});

        Notification shown = shadowOf(onDemand.onDemandService).getLastForegroundNotification();
        assertArrayEquals(new String[]{".action.PREVIOUS", ".action.REWIND", ".action.PAUSE_ONDEMAND",
                ".action.FORWARD", ".action.NEXT"}, actionsOf(shown));
        // The first three shown actions form the compact view.
        assertArrayEquals(new int[]{0, 1, 2}, shown.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals("Session s1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // NEXT moves playback to index 1; the wait covers the new item starting.
        press(onDemand.onDemandService, shown, ".action.NEXT");
        until(() -> app.getOnDemandPlaylistIdx() == 1 && app.getOnDemandState() == PlayerState.PLAYING);
        press(onDemand.onDemandService, shadowOf(onDemand.onDemandService).getLastForegroundNotification(), ".action.PAUSE_ONDEMAND");
        assertTrue(app.isOnDemandPaused());
        // Once paused, the notification is posted under id 12345678 rather than held in the
        // foreground; PLAY replaces PAUSE_ONDEMAND and the ongoing flag is cleared, so it can be
        // swiped away.
        Notification paused = posted();
        assertArrayEquals(new String[]{".action.PREVIOUS", ".action.REWIND", ".action.PLAY",
                ".action.FORWARD", ".action.NEXT"}, actionsOf(paused));
        assertTrue((paused.flags & Notification.FLAG_ONGOING_EVENT) == 0);
    }

    @Test
    public void defaultButtonIsInTheCompactViewAndFollowsPlayback() {
        // With no button configuration, each player shows one default action that follows its
        // state.
        StreamingServiceBinder live = app.streamingServiceBinder;
        Service liveService = live.streamingService;
        live.initNotification(Activity.class, "Conference Radio", null);
        live.setSelectedStream("live", "http://localhost:" + server.port() + "/stream/live", "audio/mpeg",
                "Conference Radio", true);
        live.startStreaming();
        until(() -> app.getPlayerState() == PlayerState.PLAYING);
        assertButtons(shadowOf(liveService).getLastForegroundNotification(), ".action.STOP");
        press(liveService, shadowOf(liveService).getLastForegroundNotification(), ".action.STOP");
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        // Stopping live playback also asks for the foreground notification to be removed.
        assertTrue(shadowOf(liveService).getNotificationShouldRemoved());

        Service onDemandService = app.onDemandServiceBinder.onDemandService;
        app.onDemandServiceBinder.initNotification(Activity.class, "Sessions", null);
        play(new OnDemandItem[]{item("s1")});
        assertButtons(shadowOf(onDemandService).getLastForegroundNotification(), ".action.PAUSE_ONDEMAND");
        press(onDemandService, shadowOf(onDemandService).getLastForegroundNotification(), ".action.PAUSE_ONDEMAND");
        assertTrue(app.isOnDemandPaused());
        // After pausing, the posted notification offers PLAY, and pressing it returns the player
        // to PLAYING.
        assertButtons(posted(), ".action.PLAY");
        press(onDemandService, posted(), ".action.PLAY");
        assertEquals(PlayerState.PLAYING, app.getOnDemandState());
    }

    @Test
    public void serviceNotificationHasAChannelAndCompactButtonsThatItShows() {
        Service service = app.onDemandServiceBinder.onDemandService;
        // Builds a notification directly on the on-demand service, without going through a binder.
        StreamingServiceNotification notification = new StreamingServiceNotification(service, Activity.class, "Sessions");
        notification.setOnDemand(true);
        notification.setMediaButtons(new MediaButtonConfig(
                button(".action.PAUSE_ONDEMAND"), button(".action.PLAY"), button(".action.NEXT")));
        // Id 12345678 is the id posted() reads back; of the three configured buttons PLAY is left
        // out, so two actions appear and both are compact.
        notification.createNotification(12345678, R.drawable.status, null, "Sessions", "Session s1", "Recorded session", true, false);
        idle(0);

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertArrayEquals(new String[]{".action.PAUSE_ONDEMAND", ".action.NEXT"}, actionsOf(shown));
        assertArrayEquals(new int[]{0, 1}, shown.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since Android 8 a notification is shown through a channel; the channel this one names is
        // registered with NotificationManager.
        assertNotNull(nm.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void imageFromACachedUrlShowsAtOnceAndAnOlderFetchDoesNotReplaceIt() throws Exception {
        String cachedUrl = "http://localhost:" + server.port() + "/files/images/logo-1.png";
        Bitmap cached = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Puts a bitmap into the memory cache under the second URL, so that update can use it
        // without fetching.
        BitmapCacheManager.getInstance().addBitmapToMemoryCache(cachedUrl, cached);

        StreamingServiceBinder live = app.streamingServiceBinder;
        live.initNotification(Activity.class, "Conference Radio", null);
        // The first update names an uncached image that has to be fetched from the server; the
        // cached one is requested right after.
        live.updateNotification(R.drawable.status, "http://localhost:" + server.port() + "/files/drinks.png", "Morning Show", "Hall A");
        live.updateNotification(R.drawable.status, cachedUrl, "Keynote", "Main hall");
        // About one second of real time with the looper run between sleeps, so the older fetch has
        // time to finish; the cached bitmap is expected to remain the one shown.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertSame(cached, live.notificationLargeImage);

        OnDemandServiceBinder onDemand = app.onDemandServiceBinder;
        onDemand.initNotification(Activity.class, "Sessions", null);
        play(new OnDemandItem[]{item("s1")});
        // An icon of -1 is passed; the title still updates on the on-demand notification.
        onDemand.updateNotification(-1, cachedUrl, "Keynote", "Main hall");
        idle(0);
        Notification shown = shadowOf(onDemand.onDemandService).getLastForegroundNotification();
        assertEquals("Keynote", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** The single default button, shown in the compact view too. */
    private static void assertButtons(Notification notification, String action) {
        assertArrayEquals(new String[]{action}, actionsOf(notification));
        assertArrayEquals(new int[]{0}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    }

    // ---- helpers ----

    private static MediaButtonItem button(String action) {
        // The eight-character ".action." prefix is cut off for the label, so ".action.NEXT"
        // becomes "NEXT".
        return new MediaButtonItem(action.substring(8), R.drawable.play_button, action);
    }

    private OnDemandItem item(String id) {
        OnDemandItem item = new OnDemandItem();
        item.id = id;
        item.title = "Session " + id;
        item.description = "Recorded session";
        item.hqUrl = item.lqUrl = "http://localhost:" + server.port() + "/files/" + id + ".mp3";
        // Robolectric's media player shadow gives this URL a 60000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.hqUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return item;
    }

    private void play(OnDemandItem[] items) {
        // A listener that ignores every callback; tests read state from the app instead.
        app.setOnDemandServiceListener(new OnDemandServiceListener() {
            public void setState(PlayerState state) { }
            public void setError(String error) { }
            public void setProgressPercent(int percent) { }
            public void setPlaylistIdx(int playlistIdx) { }
            public void setBufferPercent(int percent) { }
            public void setMetadata(String metadata) { }
        });
        app.onDemandServiceBinder.setSelectedStreamList(items, 0, false);
        app.onDemandServiceBinder.startStreaming();
        // Returns only once the first item, index 0, is playing.
        until(() -> app.getOnDemandState() == PlayerState.PLAYING);
    }

    /** The notification as posted while the player is out of the foreground. */
    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads it under 12345678, the id given to createNotification in the channel test.
        return shadowOf(nm).getNotification(12345678);
    }
}
