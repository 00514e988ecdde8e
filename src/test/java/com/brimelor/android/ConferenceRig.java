package com.brimelor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brimelor.android.data.ProgrammeItem;

/**
 * The server stand-in with the sample conference (Monday to Wednesday; with mondayOver, Monday, in
 * the programme and the config's dates, lies in the past), and the app's config URLs pointed at its
 * port (FeedScreensRig).
 */
final class ConferenceRig {

    final FeedScreensRig feeds;
    final ConferenceMainApplication app = ConferenceMainApplication.getInstance();

    ConferenceRig(boolean mondayOver) throws Exception {
        // Only programme times starting on Monday move back; the other days keep their dates.
        feeds = mondayOver ? new FeedScreensRig("programme.xml", p -> p.replace("\"2027-03-29T", "\"2020-03-29T"))
                : new FeedScreensRig();
        if (mondayOver) {
            // The config's dates are moved as well, so they agree with the programme about Monday
            // being past.
            feeds.section("dates").replaceAll((k, v) -> v.replace("2027-03-29", "2020-03-29"));
        }
        // The feed made at start (on port 8080) is dropped; the app's start path makes a new one.
        app.programFeed.stopFeed();
        // 14 is the number of programme items the sample feed must reach before the rig is ready.
        restart(14);
    }

    void stop() {
        feeds.stop();
    }

    /** The app started again: its start path restores the planner and meetings and loads the feed. */
    void restart(int items) throws Exception {
        app.initApp();
        // Polls up to 200 times at 50 ms, about 10 s in all, for the feed to load.
        for (int i = 0; i < 200 && app.programFeed.getTotalProgrammeItem() < items; i++) {
            Thread.sleep(50);
        }
        assertTrue(app.programFeed.getTotalProgrammeItem() >= items);
        Thread.sleep(300); // the feed's observers finish on its thread
        // Then runs the main looper, so UI work posted by the observers is applied.
        idle();
    }

    ProgrammeItem item(String id) {
        return app.programFeed.getItemById(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
