/*
 * Checks the speaker list screens and the speaker details screens against a rig built with false.
 * Lists are read and tapped through FeedScreensRig's rows and tap helpers, and each tap is checked
 * by the Intent the screen starts: its target class and its extras. layOut gives a list a fixed
 * 480-pixel width and a chosen height, so scroll positions can be measured. The details tests also
 * cover sharing, and a screen opened before the programme feed and config exist.
 */
package com.brimelor.android;

import static com.brimelor.android.FeedScreensRig.tap;
import static com.brimelor.android.FeedScreensRig.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;

/** Speakers A to Z and a speaker. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersJobsTest {

    private ConferenceRig rig;

    @Before
    public void start() throws Exception {
        rig = new ConferenceRig(false);
    }

    @After
    public void stop() {
        rig.stop();
    }

    /**
     * Measures and lays the view out at exactly 480 by height pixels. Without a layout pass a
     * ListView has no child views whose positions can be read.
     */
    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    @Test
    public void radiodaysSpeakersAreListedByLastNameAndTheLettersJump() {
        RadiodaysSpeakersActivity activity = Robolectric.buildActivity(RadiodaysSpeakersActivity.class).setup().get();
        ListView speakers = activity.findViewById(R.id.lstSpeaker);
        // A null entry is a row without a speaker-name view, which is a letter header. Each header
        // is followed by its speakers, in order of last name.
        assertEquals(Arrays.asList(null, "Samuel Brandt", null, "Tomas Ferreira", null, "Anna Lindqvist", null,
                "Lucia Moreno", null, "Mei Okada", null, "Ravi Sharma"), rows(speakers, R.id.txtSpeakerName));
        ListView letters = activity.findViewById(R.id.lstAZ);
        // The index column lists only the letters that have speakers, one per header, in the same
        // order.
        assertEquals(Arrays.asList("B", "F", "L", "M", "O", "S"), rows(letters, R.id.txtLetter));

        // Laid out before the tap so the list has a height to scroll within, and again after so
        // its children reflect the new position.
        layOut(speakers, 100);
        tap(letters, R.id.txtLetter, "O");
        layOut(speakers, 100);
        // The O header is adapter position 8, after four headers and four speakers. Subtracting
        // the first visible position turns that into a child index.
        View headerO = speakers.getChildAt(8 - speakers.getFirstVisiblePosition());
        assertEquals("O", ((TextView) headerO.findViewById(R.id.txtSectionTitle)).getText().toString());
        // After the jump, the header's top sits 32 pixels below the top of the list.
        assertEquals(32, headerO.getTop());

        tap(speakers, R.id.txtSpeakerName, "Mei Okada");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadiodaysSpeakersDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The speaker id travels as a String extra.
        assertEquals("3", opened.getStringExtra("speakerId"));
    }

    @Test
    public void speakersListOpensTheGenericSpeakerScreen() {
        SpeakersActivity activity = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
        tap(activity.findViewById(R.id.lstSpeaker), R.id.txtSpeakerName, "Samuel Brandt");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The generic list opens the generic details screen, not the Radiodays one.
        assertEquals(SpeakersDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4", opened.getStringExtra("speakerId"));
    }

    @Test
    public void speakerShowsPhotoBioAndSessionsThatOpen() throws Exception {
        Intent intent = new Intent().putExtra("speakerId", "1");
        RadiodaysSpeakersDetailsActivity activity = Robolectric.buildActivity(RadiodaysSpeakersDetailsActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Speaker 1's name, description and bio come from the rig's loaded programme, so they show
        // at once.
        assertEquals("Anna Lindqvist", ((TextView) root.findViewById(R.id.txtSpeakerDetailsName)).getText().toString());
        assertEquals("Harbour Lane Radio", ((TextView) root.findViewById(R.id.txtSpeakerDetailsDes)).getText().toString());
        assertEquals("Anna runs the programming of a network of coastal stations.",
                ((TextView) root.findViewById(R.id.txtSpeakerDetails)).getText().toString());
        ImageView photo = root.findViewById(R.id.imgSpeakerDetailsImage);
        // Picasso loads on its threads and hands the photo over in batches after a delay.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            // Each round sleeps 50 ms to give the loading threads time. idleFor then advances the
            // main looper's clock by 100 ms so delayed deliveries run. The loop allows at most 100
            // rounds and stops once a drawable is set.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(photo.getDrawable());

        ListView sessions = activity.findViewById(R.id.lstSpeakerProgramme);
        // The session list starts with a header row, shown as null, before the speaker's three
        // sessions.
        assertEquals(Arrays.asList(null, "Opening and welcome", "Panel: Local news on air", "Community radio showcase"),
                rows(sessions, R.id.txtScheduleTitle));
        tap(sessions, R.id.txtScheduleTitle, "Community radio showcase");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadiodaysScheduleDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The details screen receives a position, which the programme feed maps back to item 111.
        assertEquals("111", rig.app.programFeed.getItemByPosition(opened.getIntExtra("position", -1)).id);

        // Calls the menu handler directly with a fake item rather than through a real menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_button));
        // Sharing starts a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen to Anna Lindqvist at the Sample Radio Conference: https://example.org/speakers/1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void speakerOpensAndSharesBeforeTheProgrammeAndConfigAreLoaded() {
        // With the programme feed stopped and cleared, the screen must still open, leaving its
        // session list without an adapter.
        rig.app.programFeed.stopFeed();
        rig.app.programFeed = null;
        Intent intent = new Intent().putExtra("speakerId", "1");
        SpeakersDetailsActivity activity = Robolectric.buildActivity(SpeakersDetailsActivity.class, intent).setup().get();
        assertNull(((ListView) activity.findViewById(R.id.lstSpeakerProgramme)).getAdapter());
        rig.app.config = null;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_button));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With config null as well, sharing still starts, with an empty subject and an empty text.
        assertEquals("", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void genericSpeakerSessionOpensTheGenericSessionScreen() {
        Intent intent = new Intent().putExtra("speakerId", "6");
        SpeakersDetailsActivity activity = Robolectric.buildActivity(SpeakersDetailsActivity.class, intent).setup().get();
        tap(activity.findViewById(R.id.lstSpeakerProgramme), R.id.txtScheduleTitle, "Closing panel: What we learned");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // Opening a session from a speaker's screen marks the intent with fromSpeaker.
        assertTrue(opened.getBooleanExtra("fromSpeaker", false));
    }
}
