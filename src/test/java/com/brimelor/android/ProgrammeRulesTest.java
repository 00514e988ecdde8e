/*
 * Checks the programme feed's parsing and derived rules on ProgramFeed objects built from small
 * inline XML, with no screen. Each feed is made by wrapping item elements in a programme root and
 * calling parseData. The tests then read item times, day order, per-day header lists, observer
 * notifications and the index a day's list should scroll to. The last test goes through the
 * application instance to check that removing a planned meeting clears every stored copy of it.
 */
package com.brimelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimelor.android.data.PlannerItem;
import com.brimelor.android.data.ProgramFeed;
import com.brimelor.android.data.ProgrammeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The programme's time, day and planner rules that the schedule, planner and reminder rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeRulesTest {

    /**
     * Wraps the given elements in a programme root, so callers pass only the items.
     */
    private static ProgramFeed feed(String items) {
        ProgramFeed feed = new ProgramFeed();
        feed.parseData(new InputSource(new StringReader("<programme>" + items + "</programme>")));
        return feed;
    }

    /**
     * A session item with stream 1 and title T plus its id; start and end may be empty when a test
     * needs only the day and slot.
     */
    private static String item(String id, String day, String sort, String start, String end) {
        return "<item id='" + id + "' day='" + day + "' sortTime='" + sort + "' stream='1' type='session' title='T" + id
                + "' startTime='" + start + "' endTime='" + end + "'/>";
    }

    /**
     * Turns a minute-precision time with an explicit offset into epoch milliseconds, the unit the
     * item getters return.
     */
    private static long at(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).parse(time).getTime();
    }

    @Test
    public void timesAreReadOnTheTwentyFourHourClock() throws Exception {
        // Start 12:30 must stay 12:30 and not become 00:30. Item 2's times fall in an earlier year
        // than item 1's, so only item 2 counts as finished.
        ProgramFeed feed = feed(item("1", "Monday", "12.30", "2027-03-29T12:30:00.0000000+0200", "2027-03-29T12:45:00.0000000+0200")
                + item("2", "Monday", "9.00", "2020-03-30T09:00:00.0000000+0200", "2020-03-30T12:05:00.0000000+0200"));
        ProgrammeItem noon = feed.getItemById("1");
        assertEquals(at("2027-03-29T12:30+0200"), noon.getStartTimeMs());
        assertEquals(at("2027-03-29T12:45+0200"), noon.getEndTimeMs());
        // The reminder is due at the end time on the configured date of the day, in its timezone.
        assertEquals(at("2027-03-29T12:45+0200"), noon.getRateTimeMs());
        assertFalse(noon.isFinished());
        assertTrue(feed.getItemById("2").isFinished());
    }

    @Test
    public void daysKeepTheirFeedOrderAndASlotListsItsItemsByStream() {
        // Items are given out of time order and across two days; item 5 has stream 0 and gives its
        // title and description as child elements.
        ProgramFeed feed = feed(item("1", "Monday", "10.00", "", "")
                + "<item id='5' day='Monday' sortTime='10.00' stream='0'><title>Opening</title>"
                + "<description><![CDATA[Welcome <b>all</b>]]></description></item>"
                + item("2", "Tuesday", "8.00", "", "") + item("3", "Monday", "9.00", "", "") + item("4", "Tuesday", "7.30", "", ""));
        // Days keep the order in which they first appear in the feed.
        assertEquals(Arrays.asList("Monday", "Tuesday"), feed.getDays());
        // The flat list orders by day, then by slot, and keeps feed order inside a slot: in the
        // 10.00 slot, 1 comes before 5.
        assertEquals(Arrays.asList("3", "1", "5", "4", "2"), ids(feed.getProgrammeItems()));
        // A day: a header per time slot, then the slot's items by stream.
        ProgrammeItem[] monday = feed.getItemByDay("Monday");
        // The day list puts a header before each slot and orders a slot's items by stream, so 5
        // (stream 0) comes before 1 (stream 1).
        assertEquals(Arrays.asList("9.00", "3", "10.00", "5", "1"), ids(monday));
        // Index 0 is the 9.00 header, and it still carries its day.
        assertEquals("Monday", monday[0].day);
        // Title and description may be child elements, the description with markup in CDATA.
        assertEquals("Opening", feed.getItemById("5").title);
        // Markup inside the CDATA comes through as literal text.
        assertEquals("Welcome <b>all</b>", feed.getItemById("5").description);
    }

    @Test
    public void observersHearOfTheProgrammeAndThenTheSpeakers() {
        // Each notification's data is recorded in the order it arrives.
        ProgramFeed feed = new ProgramFeed();
        List<Object> heard = new ArrayList<>();
        feed.addObserver((o, data) -> heard.add(data));
        feed.parseData(new InputSource(new StringReader("<programme>" + item("1", "Monday", "9.00", "", "")
                + "<speaker id='7' name='Ada Byron'/></programme>")));
        // A parse gives exactly two notifications: first the programme item list, then the
        // speakers as a list with the same elements.
        assertEquals(Arrays.asList(feed.getProgrammeItemList(), Arrays.asList(feed.getSpeakerItems())), heard);
    }

    @Test
    public void todaysListScrollsToTheNextSlot() {
        // The device's time zone is one where it is now about noon.
        TimeZone zone = TimeZone.getDefault();
        // Sets the default zone to an offset of 12 minus the current UTC hour, so local time is
        // near noon. For example, at 20:00 UTC the offset is -8, which gives 12:00 locally.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            // The other day name only needs to differ from today's.
            String today = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
            String other = today.equals("Monday") ? "Tuesday" : "Monday";
            ProgramFeed feed = feed(item("1", today, "0.30", "", "") + item("2", today, "23.30", "", "")
                    + item("3", other, "0.30", "", "") + item("4", other, "23.30", "", ""));
            // Header and item at 0:30 are past; the 23:30 header comes next.
            assertEquals(2, feed.getCurrentItemIdx(feed.getItemByDay(today)));
            // On another day's list the index is 0.
            assertEquals(0, feed.getCurrentItemIdx(feed.getItemByDay(other)));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void removingAMeetingFromThePlannerDropsEveryCopyOfIt() {
        // The same meeting object is added twice, then planned once by its id.
        ConferenceMainApplication app = ConferenceMainApplication.getInstance();
        ProgrammeItem meeting = new ProgrammeItem();
        meeting.id = "1700000000000";
        meeting.day = "Monday";
        meeting.sort = "10.00";
        meeting.title = "Coffee";
        meeting.isMeeting = true;
        app.programFeed = feed(item("1", "Monday", "9.00", "", ""));
        app.addMeeting(meeting);
        app.addMeeting(meeting);
        PlannerItem planned = new PlannerItem();
        planned.id = meeting.id;
        app.addPlanner(null, planned, true);

        // One removal empties the meetings list and unplans the id, so both added copies go.
        app.removePlanner(app, planned);
        assertTrue(app.meetings.isEmpty());
        assertFalse(app.isPlannerAdded(meeting.id));
    }

    private static List<String> ids(ProgrammeItem[] items) {
        List<String> ids = new ArrayList<>();
        // Header rows are listed by their sort time and items by their id.
        for (ProgrammeItem item : items) ids.add(item.header ? item.sort : item.id);
        return ids;
    }
}
