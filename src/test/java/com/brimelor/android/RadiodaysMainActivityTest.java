/*
 * Checks that the launcher intent resolves to the home activity inside the app's own application
 * class, that the home screen shows all five main buttons, and that the schedule button opens the
 * schedule screen.
 */
package com.brimelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher comes up as the home screen with the app's own application class. */
@RunWith(RobolectricTestRunner.class)
public class RadiodaysMainActivityTest {

    @Test
    public void launcherOpensTheHomeScreen() {
        // The application class comes from the manifest, so this fails if the manifest names
        // another class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ConferenceMainApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(RadiodaysMainActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built from the real launch intent rather than an empty one.
        RadiodaysMainActivity activity = Robolectric.buildActivity(RadiodaysMainActivity.class, launch).setup().get();

        assertFalse(activity.isFinishing());
        View content = activity.findViewById(android.R.id.content);
        // Each label must match a Button, and isShown also requires every ancestor to be visible.
        for (int text : new int[] { R.string.home_schedule, R.string.home_speakers, R.string.home_planner,
                R.string.home_social, R.string.home_more }) {
            Button button = findButton(content, activity.getString(text));
            assertNotNull(activity.getString(text), button);
            assertTrue(button.isShown());
        }

        // The home buttons lead to the Radiodays screens.
        findButton(content, activity.getString(R.string.home_schedule)).performClick();
        // The schedule button starts the schedule activity paired with this home screen.
        assertEquals(RadiodaysScheduleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first search that returns the first Button whose text equals the label, or null when
     * none does.
     */
    private static Button findButton(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled button text still
        // matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
