/*
 * Drives the session details, rating and settings screens through Robolectric and checks what each
 * branch leaves behind in views, toasts, dialogs, alarms, started activities and the app's saved
 * settings and meetings. Each test gets a fresh ConferenceRig in start and releases it in stop.
 * Saved meetings are written off the test thread, so waitForSavedMeetings polls the file before
 * any count is asserted. The rig's restart reloads the app so that a removal can be shown to last.
 */
package com.brimelor.android;

import static com.brimelor.android.ConferenceRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;

import com.brimelor.android.data.PlannerItem;
import com.brimelor.android.data.ProgrammeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Branches of the session, rating and settings screens, with Monday's sessions over. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    private ConferenceRig rig;

    @Before
    public void start() throws Exception {
        // The tests below rely on the rig built with true: session 104 gets no reminder, and the
        // meeting has no rating row.
        rig = new ConferenceRig(true);
    }

    @After
    public void stop() {
        // Releases the rig after every test, failed ones included, because JUnit runs @After in
        // either case.
        rig.stop();
    }

    /**
     * The screen receives only the item's position, so the item must already hold a valid position
     * in the loaded programme. setup() takes the activity through create, start and resume.
     */
    private RadiodaysScheduleDetailsActivity open(ProgrammeItem item) {
        return Robolectric.buildActivity(RadiodaysScheduleDetailsActivity.class,
                new Intent().putExtra("position", item.position)).setup().get();
    }

    private void waitForSavedMeetings(int count) throws Exception {
        // Polls up to 100 times, 20 ms apart (about two seconds). The assert after the loop then
        // reports the real count if it never matched.
        for (int i = 0; i < 100 && rig.app.retrieveMeetingsFromFile().size() != count; i++) Thread.sleep(20);
        assertEquals(count, rig.app.retrieveMeetingsFromFile().size());
    }

    @Test
    public void finishedMeetingIsNotRatedAndStaysGoneOnceRemoved() throws Exception {
        // A one-hour meeting on Monday afternoon, which has already finished when the screen
        // opens.
        ProgrammeItem meeting = new ProgrammeItem();
        meeting.id = "1700000000000";
        meeting.day = "Monday";
        meeting.sort = "16.00";
        meeting.start = "2020-03-29T16:00:00.000+0200";
        meeting.end = "2020-03-29T17:00:00.000+0200";
        meeting.title = "Catch-up";
        meeting.type = "";
        meeting.isMeeting = true;
        rig.app.addMeeting(meeting);
        PlannerItem planned = new PlannerItem();
        planned.id = meeting.id;
        // Puts the meeting in the planner too, so that the button tapped below acts as a removal.
        rig.app.addPlanner(null, planned, true);
        // One meeting must be on file before the screen opens, so the drop to zero below is
        // measured from a saved state.
        waitForSavedMeetings(1);

        RadiodaysScheduleDetailsActivity details = open(meeting);
        assertEquals("MEETING", RatingJobsTest.text(details, R.id.title));
        assertEquals(View.GONE, details.findViewById(R.id.lytScheduleRating).getVisibility());
        // For a planned meeting this button removes it and closes the screen. The saved list must
        // then fall to zero.
        details.findViewById(R.id.btnAddRemovePlanner).performClick();
        assertTrue(details.isFinishing());
        waitForSavedMeetings(0);
        // After a reload from file, the meeting must be neither in the programme nor in the
        // planner.
        rig.restart(14);
        assertNull(rig.item(meeting.id));
        assertFalse(rig.app.isPlannerAdded(meeting.id));
    }

    @Test
    public void finishedSessionGetsNoReminderAndCalendarOffOpensNothing() {
        // Session 104 has finished, so adding it still confirms by toast. It schedules no reminder
        // alarm, and with the calendar setting off it starts no other activity.
        RadiodaysScheduleDetailsActivity details = open(rig.item("104"));
        details.findViewById(R.id.btnAddRemovePlanner).performClick();
        assertEquals("Panel: Local news on air has been added to your planner", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void ratingNeedsStarsFirst() {
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        // Submitting with no stars chosen shows a dialog and sends nothing, so no toast appears.
        rate.findViewById(R.id.btnSubmitReview).performClick();
        assertEquals("Please first select a rating value", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarSwitchWithThePermissionHeldOrRefused() {
        // With WRITE_CALENDAR already held, turning the switch on shows no dialog and asks for
        // nothing. It only flips the saved AddToCalendar setting.
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        RadiodaysSettingsActivity settings = Robolectric.buildActivity(RadiodaysSettingsActivity.class).setup().get();
        Switch addToCalendar = settings.findViewById(R.id.swiAddToCalendar);
        addToCalendar.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(settings).getLastRequestedPermission());
        assertTrue(rig.app.settings.getBoolean("AddToCalendar"));
        addToCalendar.performClick();
        assertFalse(rig.app.settings.getBoolean("AddToCalendar"));

        // Refused: the switch goes off again.
        shadowOf(rig.app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        // With the permission denied, this click asks for it. The answer is delivered below by
        // calling onRequestPermissionsResult directly.
        addToCalendar.performClick();
        settings.onRequestPermissionsResult(1234, new String[] { Manifest.permission.WRITE_CALENDAR },
                new int[] { PackageManager.PERMISSION_DENIED });
        // Runs the main looper's pending work, so changes posted by the result handler land before
        // the checks.
        idle();
        assertFalse(addToCalendar.isChecked());
        assertFalse(rig.app.settings.getBoolean("AddToCalendar"));
    }
}
