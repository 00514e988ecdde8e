/*
 * Exercises the schedule screens and a session's details screen through Robolectric, with the rig
 * made with false before each test. shownList, which the planner tests share, finds the list on
 * the visible pager page, and rows reads one text column of that list. Tests check which day the
 * schedule opens on, each day's slot rows, which rows open a session, the details shown, adding to
 * and removing from the planner across rig restarts, and the calendar insert made when
 * AddToCalendar is on.
 */
package com.brimelor.android;

import static com.brimelor.android.ConferenceRig.idle;
import static com.brimelor.android.FeedScreensRig.tap;
import static com.brimelor.android.FeedScreensRig.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** The schedule by day and a session. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    private ConferenceRig rig;

    @Before
    public void start() throws Exception {
        rig = new ConferenceRig(false);
    }

    @After
    public void stop() {
        rig.stop();
    }

    /** The list of the page the pager shows. */
    static ListView shownList(FragmentActivity activity) {
        // Runs idle() first, then returns the schedule list of the first fragment that has both
        // the user-visible hint and a view; the planner tests use it as well.
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null) {
                return f.getView().findViewById(R.id.lstSchedule);
            }
        }
        // Reached when no fragment has both the hint and a view.
        throw new AssertionError("no page shown");
    }

    @Test
    public void radiodaysScheduleOpensOnTodayAndShowsEachDaysSlots() {
        RadiodaysScheduleActivity activity = Robolectric.buildActivity(RadiodaysScheduleActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vpSchedule);
        // The schedule opens on today's index, counting Monday as 0, so on a Wednesday it shows
        // page 2; day names use Locale.US to match the list.
        String today = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
        assertEquals(Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
                .indexOf(today), pager.getCurrentItem());

        pager.setCurrentItem(1);
        ListView tuesday = shownList(activity);
        // Tuesday has four slots. The 14:00 slot holds two items with no header between them, so
        // there are nine rows and nulls at the two last header positions.
        assertEquals(Arrays.asList("9:30", null, "10:30", null, "11:00", null, "14:00", null, null),
                rows(tuesday, R.id.txtScheduleHeader));
        assertEquals(Arrays.asList(null, "Audio storytelling masterclass", null, "Coffee break", null,
                "Measuring your listeners", null, "Smart speakers and voice", "Community radio showcase"),
                rows(tuesday, R.id.txtScheduleTitle));

        // The coffee break is not a session, so tapping it starts nothing.
        tap(tuesday, R.id.txtScheduleTitle, "Coffee break");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A session row opens the details screen with its feed position.
        tap(tuesday, R.id.txtScheduleTitle, "Community radio showcase");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadiodaysScheduleDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Community radio showcase", rig.app.programFeed.getItemByPosition(opened.getIntExtra("position", -1)).title);
    }

    @Test
    public void scheduleDayButtonsSwitchDays() {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.vpSchedule)).getAdapter().getCount());
        // The third-day button marks itself selected and moves the pager to the third page.
        activity.findViewById(R.id.btnScheduleDay3).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.btnScheduleDay3).isSelected());
        ListView wednesday = shownList(activity);
        assertEquals(Arrays.asList(null, "Music scheduling that listeners notice", null, "Closing panel: What we learned",
                null, "Farewell lunch"), rows(wednesday, R.id.txtScheduleTitle));
        // The farewell lunch opens nothing, while a session opens this variant's own details
        // screen.
        tap(wednesday, R.id.txtScheduleTitle, "Farewell lunch");
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(wednesday, R.id.txtScheduleTitle, "Music scheduling that listeners notice");
        assertEquals(ScheduleDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private RadiodaysScheduleDetailsActivity openSession(String id) {
        Intent intent = new Intent().putExtra("position", rig.item(id).position);
        return Robolectric.buildActivity(RadiodaysScheduleDetailsActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionShowsItsDetailsAndGoesInAndOutOfThePlanner() throws Exception {
        // Session 110's details screen shows its title, day with start and end, room and
        // description, and the rating block is GONE.
        RadiodaysScheduleDetailsActivity activity = openSession("110");
        assertEquals("Smart speakers and voice", text(activity, R.id.txtScheduleDetailsTitle));
        assertEquals("Tuesday 14:00 - 15:00", text(activity, R.id.txtScheduleDetailsTime));
        assertEquals("Main Hall", text(activity, R.id.txtScheduleDetailsLocation));
        assertEquals("Getting a station found and played on voice devices.", text(activity, R.id.txtScheduleDetailsDescription));
        assertEquals(View.GONE, activity.findViewById(R.id.lytScheduleRating).getVisibility());

        ((View) FeedScreensRig.findText(activity.findViewById(R.id.lytScheduleDetailsSpeakers), "Samuel Brandt").getParent()).performClick();
        // Clicking the parent row of the speaker's name starts the speaker details with the
        // speaker id as a String.
        Intent speaker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadiodaysSpeakersDetailsActivity.class.getName(), speaker.getComponent().getClassName());
        assertEquals("4", speaker.getStringExtra("speakerId"));

        // Adding toasts the title and switches the button label to the remove text.
        activity.findViewById(R.id.btnAddRemovePlanner).performClick();
        assertEquals("Smart speakers and voice has been added to your planner", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.schedule_details_remove_from_planner), text(activity, R.id.btnAddRemovePlanner));

        // After a rig restart the session is still planned, and a new details screen opens with
        // the remove label.
        rig.restart(14);
        assertTrue(rig.item("110").inPlanner);
        activity = openSession("110");
        assertEquals(activity.getString(R.string.schedule_details_remove_from_planner), text(activity, R.id.btnAddRemovePlanner));
        // Removing toasts, turns the label back to add, and the next restart finds the session
        // unplanned.
        activity.findViewById(R.id.btnAddRemovePlanner).performClick();
        assertEquals("Smart speakers and voice has been removed from your planner", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.schedule_details_add_to_planner), text(activity, R.id.btnAddRemovePlanner));
        rig.restart(14);
        assertFalse(rig.app.isPlannerAdded("110"));
    }

    @Test
    public void withAddToCalendarOnTheCalendarGetsTheSessionsTimes() throws Exception {
        // The setting is set before the screen opens, so planning the session also starts a
        // calendar insert.
        rig.app.settings.set("AddToCalendar", true);
        RadiodaysScheduleDetailsActivity activity = openSession("102");
        activity.findViewById(R.id.btnAddRemovePlanner).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
        // Begin and end are the session's times, 09:30 to 10:30 at +0200, and the title is the
        // session's title.
        assertEquals(iso.parse("2027-03-29T09:30+0200").getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(iso.parse("2027-03-29T10:30+0200").getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Keynote: Radio in the next decade", insert.getStringExtra(CalendarContract.Events.TITLE));
    }
}
