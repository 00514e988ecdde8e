/*
 * Drives the planner screens, the add-meeting form and the rate reminder through Robolectric,
 * against a rig made with false before each test and stopped after it. A session is planned by
 * opening its details screen with the session's feed position and clicking the add/remove button.
 * The planner is then built and read one pager page at a time. Page content comes from whichever
 * fragment has the user-visible hint, through shownList and noPlanner, so each read follows a
 * setCurrentItem or a day-button click. The meeting test waits for the meetings file to hold
 * something before it restarts the rig and reopens the planner.
 */
package com.brimelor.android;

import static com.brimelor.android.ConferenceRig.idle;
import static com.brimelor.android.FeedScreensRig.rows;
import static com.brimelor.android.ScheduleJobsTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.data.ProgrammeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/** The planner, adding a meeting, and the rating reminder. */
@RunWith(RobolectricTestRunner.class)
public class PlannerJobsTest {

    /**
     * Replaced before each test and stopped after it, so every test starts from a rig of its own.
     */
    private ConferenceRig rig;

    @Before
    public void start() throws Exception {
        rig = new ConferenceRig(false);
    }

    @After
    public void stop() {
        rig.stop();
    }

    /** Adds a session to the planner on its own screen. */
    private RadiodaysScheduleDetailsActivity plan(String id) {
        // The details screen finds its session by feed position, not by id; tests map a started
        // intent's position back to an id with programFeed.getItemByPosition.
        Intent intent = new Intent().putExtra("position", rig.item(id).position);
        // setup() takes the activity through creation and resume, so the planner button exists
        // before it is clicked.
        RadiodaysScheduleDetailsActivity details = Robolectric.buildActivity(RadiodaysScheduleDetailsActivity.class, intent).setup().get();
        details.findViewById(R.id.btnAddRemovePlanner).performClick();
        return details;
    }

    /** The shown page's empty-planner text, or null when it is hidden. */
    private static String noPlanner(FragmentActivity activity) {
        // Only the first fragment with both the user-visible hint and a view is read; pages the
        // pager keeps off screen do not have the hint.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null) {
                TextView none = f.getView().findViewById(R.id.txtNoPlanner);
                // Any visibility other than VISIBLE gives null, so an INVISIBLE or GONE text both
                // count as hidden.
                return none.getVisibility() == View.VISIBLE ? none.getText().toString() : null;
            }
        }
        // Reached when no fragment has both the hint and a view yet.
        throw new AssertionError("no page shown");
    }

    @Test
    public void radiodaysPlannerShowsEachDaysPlannedSessions() throws Exception {
        // One session is planned on the first day and two on the third, with 113 planned before
        // 112. The third page still lists 112's title first, so pages follow slot order rather
        // than planning order.
        plan("102");
        plan("113");
        plan("112");
        RadiodaysPlannerActivity planner = Robolectric.buildActivity(RadiodaysPlannerActivity.class).setup().get();
        ViewPager pager = planner.findViewById(R.id.vpPlanner);
        // Page 0 is titled with the first day's short name and its day number.
        assertEquals("Mon 29", pager.getAdapter().getPageTitle(0));
        pager.setCurrentItem(0);
        // A slot shows as a header row with null in the title column, followed by its items; page
        // 0 has one slot, holding the keynote.
        assertEquals(Arrays.asList(null, "Keynote: Radio in the next decade"), rows(shownList(planner), R.id.txtScheduleTitle));
        assertNull(noPlanner(planner));
        // The third day has two planned sessions in different slots, so its list has two headers
        // and four rows.
        pager.setCurrentItem(2);
        assertEquals(Arrays.asList(null, "Music scheduling that listeners notice", null, "Closing panel: What we learned"),
                rows(shownList(planner), R.id.txtScheduleTitle));
        // Nothing is planned on the middle day, so its page shows the no_planner text instead of
        // rows.
        pager.setCurrentItem(1);
        idle();
        assertEquals(planner.getString(R.string.no_planner), noPlanner(planner));

        pager.setCurrentItem(2);
        // Tapping a planned row opens the details screen with that item's feed position, which
        // maps back to session 113.
        FeedScreensRig.tap(shownList(planner), R.id.txtScheduleTitle, "Closing panel: What we learned");
        Intent opened = shadowOf(planner).getNextStartedActivity();
        assertEquals(RadiodaysScheduleDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("113", rig.app.programFeed.getItemByPosition(opened.getIntExtra("position", -1)).id);
    }

    @Test
    public void plannerDayButtonsShowEachDay() {
        // Session 109 is on the second day, so the planner's first page starts empty.
        plan("109");
        PlannerActivity planner = Robolectric.buildActivity(PlannerActivity.class).setup().get();
        // The planner has three pages.
        assertEquals(3, ((ViewPager) planner.findViewById(R.id.vpPlanner)).getAdapter().getCount());
        idle();
        assertEquals(planner.getString(R.string.no_planner), noPlanner(planner));
        // The second-day button moves the pager to page 1, where 109 shows under its slot header.
        planner.findViewById(R.id.btnPlannerDay2).performClick();
        idle();
        assertEquals(Arrays.asList(null, "Measuring your listeners"), rows(shownList(planner), R.id.txtScheduleTitle));
    }

    /**
     * Opens the add-meeting form the way the planner does from the given page. The button listener
     * is called directly with a null view, and the form is built from the intent the planner
     * started, so the page's day reaches the form.
     */
    private RadiodaysAddMeetingActivity addMeetingFromPlannerPage(int page) {
        RadiodaysPlannerActivity planner = Robolectric.buildActivity(RadiodaysPlannerActivity.class).setup().get();
        ((ViewPager) planner.findViewById(R.id.vpPlanner)).setCurrentItem(page);
        planner.onAddMeetingButtonListener(null);
        return Robolectric.buildActivity(RadiodaysAddMeetingActivity.class, shadowOf(planner).getNextStartedActivity()).setup().get();
    }

    @Test
    public void meetingAddedOnAPlannerPageShowsOnThatDayAndComesBack() throws Exception {
        plan("110");
        // Page 1 is the second day, so the form's start date names that day.
        RadiodaysAddMeetingActivity form = addMeetingFromPlannerPage(1);
        assertEquals("Tuesday 30", ((TextView) form.findViewById(R.id.startDate)).getText().toString());
        // Clicking the start time shows a picker tagged timePicker; onTimeSet is then called on it
        // directly to pick 16:15 without driving the dialog.
        form.findViewById(R.id.startTime).performClick();
        idle();
        ((RadiodaysAddMeetingActivity.TimePickerFragment) form.getSupportFragmentManager().findFragmentByTag("timePicker"))
                .onTimeSet(null, 16, 15);
        assertEquals("16:15", ((TextView) form.findViewById(R.id.startTime)).getText().toString());
        ((EditText) form.findViewById(R.id.messageTitle)).setText("Coffee with Mei");
        ((EditText) form.findViewById(R.id.message)).setText("At the foyer bar");
        // The save button is found by its label text.
        FeedScreensRig.findText(form.getWindow().getDecorView(), form.getString(R.string.save_meeting)).performClick();

        // A saved meeting toasts its title, closes the form and starts the planner screen again.
        assertEquals("Coffee with Mei has been added to your planner", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(RadiodaysPlannerActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The stored meeting takes the page's day name and the picked time, and it ends one hour
        // after it starts: 16:15 gives 17:15.
        ProgrammeItem meeting = rig.app.meetings.get(0);
        assertEquals("Tuesday", meeting.day);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        assertEquals("2027-03-30T16:15", iso.format(meeting.getStartTimeMs()));
        assertEquals("2027-03-30T17:15", iso.format(meeting.getEndTimeMs()));

        // Polls up to 100 times, 20 ms apart, so for about two seconds at most, until the meetings
        // file is not empty; the restart then comes after the file has been written.
        for (int i = 0; i < 100 && rig.app.retrieveMeetingsFromFile().isEmpty(); i++) Thread.sleep(20);
        rig.restart(15);
        RadiodaysPlannerActivity planner = Robolectric.buildActivity(RadiodaysPlannerActivity.class).setup().get();
        ((ViewPager) planner.findViewById(R.id.vpPlanner)).setCurrentItem(1);
        ListView tuesday = shownList(planner);
        // After the restart the second day holds the planned session at 14:00 and the meeting at
        // 16:15, each under its own header and in time order.
        assertEquals(Arrays.asList("14:00", null, "16:15", null), rows(tuesday, R.id.txtScheduleHeader));
        assertEquals(Arrays.asList(null, "Smart speakers and voice", null, "Coffee with Mei"), rows(tuesday, R.id.txtScheduleTitle));
        // Row 3 is the meeting, and its time column shows the stored meeting's time string.
        assertEquals(meeting.time, rows(tuesday, R.id.txtScheduleTime).get(3));
    }

    @Test
    public void meetingWithEmptyFieldsIsRefused() {
        // Only the title is filled in and the description is left empty.
        RadiodaysAddMeetingActivity form = addMeetingFromPlannerPage(0);
        ((EditText) form.findViewById(R.id.messageTitle)).setText("Lunch with Tomas");
        // Saving is refused with an alert; the form stays open and no meeting is stored.
        form.onSaveMeetingButtonListener(null);
        assertEquals("Hold on a minute...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(form.isFinishing());
        assertTrue(rig.app.meetings.isEmpty());
    }

    @Test
    public void plannedSessionRemindsToRateItWhenItEnds() throws Exception {
        // Planning session 110 schedules an alarm at its rate time. For this session that is its
        // end, 15:00 at +0200.
        plan("110");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).parse("2027-03-30T15:00+0200").getTime(),
                alarm.triggerAtTime);

        // The alarm's pending intent is replayed into the home screen, which forwards it straight
        // to the session's details.
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        RadiodaysMainActivity home = Robolectric.buildActivity(RadiodaysMainActivity.class, reminder).setup().get();
        Intent session = shadowOf(home).getNextStartedActivity();
        assertEquals(RadiodaysScheduleDetailsActivity.class.getName(), session.getComponent().getClassName());
        RadiodaysScheduleDetailsActivity details = Robolectric.buildActivity(RadiodaysScheduleDetailsActivity.class, session).setup().get();
        assertEquals("Smart speakers and voice", ((TextView) details.findViewById(R.id.txtScheduleDetailsTitle)).getText().toString());
        // The details screen opened from the reminder starts the rate screen by itself, passing
        // the session's numeric id and its name.
        Intent rate = shadowOf(details).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(110, rate.getIntExtra("sessionId", 0));
        assertEquals("Smart speakers and voice", rate.getStringExtra("sessionName"));

        // Clicking again takes the session out of the planner and cancels its alarm, so no alarm
        // is left.
        details.findViewById(R.id.btnAddRemovePlanner).performClick();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void homeScreenOpensTheSessionToRate() {
        // Builds a reminder-style intent by hand: the rateSession flag plus the session's feed
        // position.
        Intent reminder = new Intent().putExtra("rateSession", true).putExtra("position", rig.item("109").position);
        // This home screen passes both the flag and the position on to the details screen it
        // starts.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, reminder).setup().get();
        Intent session = shadowOf(home).getNextStartedActivity();
        assertEquals(ScheduleDetailsActivity.class.getName(), session.getComponent().getClassName());
        assertTrue(session.getBooleanExtra("rateSession", false));
        assertEquals("109", rig.app.programFeed.getItemByPosition(session.getIntExtra("position", -1)).id);
    }
}
