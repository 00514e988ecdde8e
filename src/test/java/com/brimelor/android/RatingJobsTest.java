/*
 * Covers rating a session, rating the day with a comment, sharing a rating, and turning on the
 * add-to-calendar setting, with the rig made with true before each test. Ratings go to the rig's
 * server. submit waits for the toast to move on from the sending message, and recordedRatings
 * reads back what the server holds at its ratings path. Rating state is then checked on screen by
 * reopening the session, and in the app's settings.
 */
package com.brimelor.android;

import static com.brimelor.android.ConferenceRig.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.renvolia.framework.model.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Rating a finished session or the day, and the add-to-calendar setting. */
@RunWith(RobolectricTestRunner.class)
public class RatingJobsTest {

    private ConferenceRig rig;

    @Before
    public void start() throws Exception {
        // Built with true here, where the schedule and planner tests pass false.
        rig = new ConferenceRig(true);
    }

    @After
    public void stop() {
        rig.stop();
    }

    /**
     * Reads a TextView's text by id as a String.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RadiodaysScheduleDetailsActivity openSession(String id) {
        Intent intent = new Intent().putExtra("position", rig.item(id).position);
        return Robolectric.buildActivity(RadiodaysScheduleDetailsActivity.class, intent).setup().get();
    }

    /** Submits the rating on the rate screen and waits for the server's answer. */
    static void submit(RateActivity rate, int stars) throws Exception {
        ((RatingBar) rate.findViewById(R.id.rtbRate)).setRating(stars);
        // The first toast must be the sending message, so a send that never starts fails at once.
        rate.findViewById(R.id.btnSubmitReview).performClick();
        assertEquals("Sending rating...", ShadowToast.getTextOfLatestToast());
        // Sleeps 50 ms and runs idle() up to 100 times, about five seconds in all, until another
        // toast shows. A timeout does not fail here; the caller's next toast check does.
        for (int i = 0; i < 100 && "Sending rating...".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private String recordedRatings() throws Exception {
        // Reads the whole body from the rig's base address plus /ratings as UTF-8, and
        // try-with-resources closes the stream.
        try (InputStream in = new URL(rig.feeds.base + "/ratings").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void finishedSessionIsRatedAndShowsItsRating() throws Exception {
        // Session 102 shows the rating block, and it reads Unrated before any rating is made.
        RadiodaysScheduleDetailsActivity details = openSession("102");
        assertEquals(View.VISIBLE, details.findViewById(R.id.lytScheduleRating).getVisibility());
        assertEquals("Unrated", text(details, R.id.txtRatingDetailDesc));
        FeedScreensRig.findText(details.getWindow().getDecorView(), details.getString(R.string.rate_session)).performClick();
        Intent rateIntent = shadowOf(details).getNextStartedActivity();
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, rateIntent).setup().get();

        // Four stars is labelled Very good, and the server gets the id, name and rating as one
        // JSON object.
        submit(rate, 4);
        assertEquals("Very good", text(rate, R.id.txtRateValue));
        assertEquals("Thanks for rating.", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isFinishing());
        assertTrue(recordedRatings().contains("{\"sessionId\":102,\"sessionName\":\"Keynote: Radio in the next decade\",\"rating\":4}"));

        // Reopening the session shows the stored rating, four out of five stars.
        details = openSession("102");
        assertEquals("Very good", text(details, R.id.txtRatingDetailDesc));
        assertEquals(4f, ((RatingBar) details.findViewById(R.id.rtbRate)).getRating(), 0f);
        assertEquals(5, ((RatingBar) details.findViewById(R.id.rtbRate)).getNumStars());
        // Rating again is refused: the button listener only toasts, and a fresh rate screen for
        // the same intent has its submit button disabled.
        details.onRateButtonListener(null);
        assertEquals("You have already rated this session...", ShadowToast.getTextOfLatestToast());
        RateActivity again = Robolectric.buildActivity(RateActivity.class, rateIntent).setup().get();
        assertFalse(again.findViewById(R.id.btnSubmitReview).isEnabled());
    }

    @Test
    public void ratingThatCannotBeSentSaysSo() throws Exception {
        RateActivity rate = Robolectric.buildActivity(RateActivity.class,
                new Intent().putExtra("sessionId", 104).putExtra("sessionName", "Panel: Local news on air")).setup().get();
        // Stopping the rig before submitting makes the send fail.
        rig.stop();
        submit(rate, 3);
        assertEquals("Could not rate. Try again in a few minutes.", ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isFinishing());
        // After a failure the screen stays open and no sent flag is written, so the key
        // RatingSessionSent plus the id is absent.
        assertFalse(rig.app.settings.contains("RatingSessionSent104"));
    }

    @Test
    public void dayIsRatedWithAComment() throws Exception {
        // The intent has no session extras here, so this rating is for the day.
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        ((EditText) rate.findViewById(R.id.edtRateComment)).setText("A good first day");
        submit(rate, 5);
        assertEquals("Thanks for rating.", ShadowToast.getTextOfLatestToast());
        // A day rating sends only the rating and the comment, with no session fields, and sets
        // RatingDaySent.
        assertTrue(recordedRatings().contains("{\"rating\":5,\"comments\":\"A good first day\"}"));
        assertTrue(rig.app.settings.getBoolean("RatingDaySent"));
    }

    @Test
    public void ratingIsShared() {
        // Registers one app for plain-text sends, so the share has a target to resolve to.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.share";
        target.activityInfo.name = "org.example.share.Share";
        shadowOf(rig.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        RateActivity rate = Robolectric.buildActivity(RateActivity.class,
                new Intent().putExtra("sessionId", 102).putExtra("sessionName", "Keynote: Radio in the next decade")).setup().get();
        ((RatingBar) rate.findViewById(R.id.rtbRate)).setRating(4);
        rate.onOptionsItemSelected(new RoboMenuItem(R.id.share_button));
        // The started intent carries the share intent inside EXTRA_INTENT, the way a chooser
        // intent does.
        Intent share = shadowOf(rig.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is built from the session name and the bar's current value, 4, out of 5.
        assertEquals("I rated Keynote: Radio in the next decade 4 out of 5 at the Sample Radio Conference.",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The share intent is addressed to the registered package.
        assertEquals("org.example.share", share.getPackage());
    }

    @Test
    public void addToCalendarAsksForThePermissionAndIsKept() {
        RadiodaysSettingsActivity settings = Robolectric.buildActivity(RadiodaysSettingsActivity.class).setup().get();
        Switch addToCalendar = settings.findViewById(R.id.swiAddToCalendar);
        assertFalse(addToCalendar.isChecked());
        // The switch starts off; clicking it shows a rationale dialog first, and only that
        // dialog's positive button leads to the permission request.
        addToCalendar.performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_calendar_permission_rationale),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only WRITE_CALENDAR is asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_CALENDAR }, request.requestedPermissions);
        // The grant is returned through onRequestPermissionsResult with the recorded request code,
        // as the platform would send it.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        // The setting is read back from the store named settings, so the value was saved and not
        // only kept in memory.
        Settings saved = new Settings();
        saved.load(rig.app, "settings");
        assertTrue(saved.getBoolean("AddToCalendar"));
        // A new settings screen opens with the switch already on.
        settings = Robolectric.buildActivity(RadiodaysSettingsActivity.class).setup().get();
        assertTrue(((Switch) settings.findViewById(R.id.swiAddToCalendar)).isChecked());
    }
}
