/*
 * Robolectric tests that start the stub conference server on a free port, point the first
 * station's stream URL at it and launch the home activity. Each test clicks the play/stop button
 * and waits on the player state. It then runs the main looper for 300 ms so the application's
 * monitor, which polls every 250 ms, hands the new state to the screen before the button is
 * checked.
 */
package com.brimelor.android;

import static com.renvolia.framework.Wait.idle;
import static com.renvolia.framework.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import stubserver.ConferenceServer;

/** Live radio on the home screen: one play/stop button per station of the config. */
@RunWith(RobolectricTestRunner.class)
public class HomeStationsTest {

    private ConferenceServer server;
    private ConferenceMainApplication app;
    private ActivityController<RadiodaysMainActivity> screen;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, so the stream URL can only be set after it
        // starts.
        server = ConferenceServer.start(0, new File("stubs/server/data"));
        app = (ConferenceMainApplication) RuntimeEnvironment.getApplication();
        idle(0);
        // This writes into the live config's station map, so the running app uses the local stream
        // URL.
        stationValues(0).put("streamUrl", "http://localhost:" + server.port() + "/stream/live");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(RadiodaysMainActivity.class, launch).setup();
        home = screen.get();
    }

    @After
    public void tearDown() {
        // Streaming is stopped before the server it reads from shuts down. The binder is null if
        // no service was bound.
        if (app.streamingServiceBinder != null) app.streamingServiceBinder.stopStreaming();
        idle(0);
        server.stop();
    }

    @Test
    public void stationButtonPlaysAndStopsTheStationAndFollowsThePlayer() {
        TextView name = home.findViewById(R.id.txtStationName);
        ImageButton button = home.findViewById(R.id.btnPlayStop);
        View spinner = home.findViewById(R.id.prgBuffering);
        assertEquals("Sample Radio Conference", name.getText().toString());
        assertTrue(button.isShown());
        assertButton(button, R.drawable.play_button, R.string.talkback_play_button);

        button.performClick();
        until(() -> spinner.getVisibility() == View.VISIBLE);
        assertButton(button, R.drawable.blank_button, R.string.talkback_buffering_button);
        until(() -> app.getPlayerState() == PlayerState.PLAYING);
        idle(300);
        assertButton(button, R.drawable.pause_button, R.string.talkback_pause_button);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("Sample Radio Conference", app.streamingServiceBinder.getPlayingStation());

        button.performClick();
        idle(300);
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertFalse(app.isPlaying());
        assertButton(button, R.drawable.play_button, R.string.talkback_play_button);
    }

    @Test
    public void deadStreamReturnsTheButtonToPlayAndAClosedScreenStopsFollowing() throws Exception {
        stationValues(0).put("streamUrl", "http://localhost:" + server.port() + "/stream/missing");
        // With a stream path the server lacks and the retry count set to 1, the player ends in an
        // error.
        app.setMaxRetryCount(1);
        ImageButton button = home.findViewById(R.id.btnPlayStop);
        button.performClick();
        until(() -> app.getError() != null);
        idle(300);
        assertEquals(PlayerState.STOPPED, app.getPlayerState());
        assertButton(button, R.drawable.play_button, R.string.talkback_play_button);
        assertEquals(View.GONE, home.findViewById(R.id.prgBuffering).getVisibility());

        // The screen is the monitor's only observer, and destroying the screen must remove it.
        assertEquals(1, app.monitor.countObservers());
        screen.pause().stop().destroy();
        assertEquals(0, app.monitor.countObservers());
        // The state changes after the screen is gone, and the looper run lets the monitor report
        // it to no observer. The test only needs this to finish without failing.
        app.setState(PlayerState.BUFFERING);
        idle(300);
    }

    @Test
    public void recreatedScreenKeepsOneStationButtonThatStillPlays() {
        // After recreation, the stations container must hold one view per configured station, not
        // a second set.
        home = screen.recreate().get();
        android.view.ViewGroup stations = home.findViewById(R.id.homeStations);
        assertEquals(app.config.getStationCount(), stations.getChildCount());
        ImageButton button = home.findViewById(R.id.btnPlayStop);
        button.performClick();
        until(() -> app.getPlayerState() == PlayerState.PLAYING);
        idle(300);
        assertButton(button, R.drawable.pause_button, R.string.talkback_pause_button);
    }

    private void assertButton(ImageButton button, int image, int talkback) {
        // The drawable is compared by the resource id that Robolectric records it was created
        // from.
        assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(home.getString(talkback), button.getContentDescription().toString());
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> stationValues(int idx) throws Exception {
        // Station keeps its settings in a private field named values, read here by reflection, so
        // changes to the returned map alter the config in place.
        Field values = MainApplication.Station.class.getDeclaredField("values");
        values.setAccessible(true);
        return (Map<String, String>) values.get(app.config.getStation(idx));
    }
}
