package com.brimelor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolia.framework.controller.MainApplication;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubserver.ConferenceServer;

/**
 * The server stand-in with the sample conference on a free port, and the app's config and station
 * URLs (localhost:8080) pointed at it; waiting for feeds and reading list rows.
 */
final class FeedScreensRig {

    final ConferenceServer server;
    final ConferenceMainApplication app = ConferenceMainApplication.getInstance();
    final String base;

    FeedScreensRig() throws Exception {
        this(null, null);
    }

    /** With one data file of the sample conference changed by edit. */
    @SuppressWarnings("unchecked")
    FeedScreensRig(String file, UnaryOperator<String> edit) throws Exception {
        // Relative to the working directory of the test run.
        Path data = Paths.get("stubs/server/data");
        if (file != null) {
            // The edit goes into a temporary copy of the whole data tree, so the shared data files
            // stay unchanged.
            Path copy = Files.createTempDirectory("conference");
            try (Stream<Path> walk = Files.walk(data)) {
                for (Path p : walk.toList()) {
                    Path to = copy.resolve(data.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to);
                }
            }
            Files.writeString(copy.resolve(file), edit.apply(Files.readString(copy.resolve(file))));
            data = copy;
        }
        // Picasso installs one HTTP response cache for the process, in an earlier test's (deleted)
        // cache folder; image loads through it would fail.
        java.net.ResponseCache.setDefault(null);
        // Port 0 lets the server take a free port. The real port is then read back for the base
        // URL.
        server = ConferenceServer.start(0, data.toFile());
        base = "http://localhost:" + server.port();
        List<Map<String, String>> all = new ArrayList<>(sections().values());
        // The values of a station are a private field. Reflection gives the app's own map, so the
        // rewrite changes what the app reads.
        Field station = MainApplication.Station.class.getDeclaredField("values");
        station.setAccessible(true);
        all.add((Map<String, String>) station.get(app.currentStation));
        for (Map<String, String> values : all) {
            values.replaceAll((k, v) -> v.replace("http://localhost:8080", base));
        }
    }

    /** A section of the config the app reads, to change. */
    Map<String, String> section(String name) throws Exception {
        // The map returned is the config's own, so a change made to it is seen by the app.
        return sections().get(name);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> sections() throws Exception {
        Field sections = MainApplication.Config.class.getDeclaredField("sections");
        sections.setAccessible(true);
        return (Map<String, Map<String, String>>) sections.get(app.config);
    }

    void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the feeds load on their own threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        // Up to 800 rounds, each advancing the looper clock 50 ms and sleeping 50 ms, so about 40
        // s of real time before failing.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // A final idle runs whatever the last round posted, before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, condition.getAsBoolean());
    }

    /** The list laid out: each row's text with that id, or null for rows without it. */
    static List<String> rows(ListView list, int textId) {
        // Lays the list out at a fixed 480 by 20000 px, so that rows exist as children to read.
        // Only rows that fit in the 20000 px height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> texts = new ArrayList<>();
        // Rows beyond the laid-out height are missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text != null ? text.getText().toString() : null);
        }
        return texts;
    }

    /** Taps the laid-out row showing that text. */
    static void tap(ListView list, int textId, String text) {
        int row = rows(list, textId).indexOf(text);
        assertTrue(text + " in " + rows(list, textId), row >= 0);
        // The child index serves as both position and id, which matches the adapter only while the
        // first row is the first child.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** The view showing that text. */
    static TextView findText(View view, String text) {
        // contentEquals compares the characters, so styled text still matches plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the server answers to a GET of that path. */
    String get(String path) throws Exception {
        // Reads the server directly over a plain connection, without going through the app.
        try (InputStream in = new URL(base + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
