/*
 * Launches whatever activity the package manager's launch intent names and waits for the programme
 * feed to load items. It then prints the visible texts and the feed's counts, and draws the window
 * into a PNG file. Native graphics mode is what makes the Canvas draw produce real pixels. The run
 * reports its results on standard output and asserts nothing.
 */
package com.brimelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as the launcher does, against the server stand-in on localhost:8080
 * (README, "Start"): prints the texts on the screen and the programme loaded from the server, and
 * writes the screen to target/start.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved from the launch intent's component, so it follows the
        // manifest rather than a name fixed here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + app.getClass().getSimpleName() + " with " + launcher.getSimpleName());

        // The programme feed loads on its own thread at start.
        ConferenceMainApplication rdeApp = ConferenceMainApplication.getInstance();
        // Up to 150 rounds, 100 ms apart (about fifteen seconds). Each round idles the main looper
        // so results posted to it are applied. The loop stops as soon as any item has loaded, and
        // the counts are printed even if none did.
        for (int i = 0; i < 150 && rdeApp.programFeed.getTotalProgrammeItem() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Programme from " + rdeApp.programFeed.getUrl() + ": "
                + rdeApp.programFeed.getTotalProgrammeItem() + " items, "
                + rdeApp.programFeed.getSpeakerItems().length + " speakers");

        View root = activity.getWindow().getDecorView();
        System.out.println("On the screen:");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size. The target folder must exist, or
        // opening the output stream throws FileNotFoundException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + root.getWidth() + "x" + root.getHeight() + ") written to target/start.png");
    }

    /**
     * Walks the view tree depth first and prints each non-empty text, indented by two spaces.
     * Buttons are included, since they extend TextView. A view that is not VISIBLE is skipped
     * together with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
