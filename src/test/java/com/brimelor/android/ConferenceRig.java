package com.brimelor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.data.ProgrammeItem;
import com.renvolia.framework.controller.MainApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubserver.ConferenceServer;

/**
 * The server stand-in with the sample conference (Monday to Wednesday; with mondayOver, Monday, in
 * the programme and the config's dates, lies in the past), and the app's config URLs pointed at its
 * port; helpers for lists.
 */
final class ConferenceRig {

    ConferenceServer server;
    final ConferenceMainApplication app = ConferenceMainApplication.getInstance();

    ConferenceRig(boolean mondayOver) throws Exception {
        File data = new File("stubs/server/data");
        if (mondayOver) {
            Path copy = Files.createTempDirectory("conference");
            try (Stream<Path> walk = Files.walk(data.toPath())) {
                for (Path p : walk.toList()) {
                    Path to = copy.resolve(data.toPath().relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to);
                }
            }
            Path programme = copy.resolve("programme.xml");
            Files.writeString(programme, Files.readString(programme, StandardCharsets.UTF_8)
                    .replace("\"2027-03-29T", "\"2020-03-29T"), StandardCharsets.UTF_8);
            data = copy.toFile();
        }
        server = ConferenceServer.start(0, data);
        Field sections = MainApplication.Config.class.getDeclaredField("sections");
        sections.setAccessible(true);
        for (Object section : ((Map<?, ?>) sections.get(app.config)).values()) {
            @SuppressWarnings("unchecked") Map<String, String> values = (Map<String, String>) section;
            values.replaceAll((k, v) -> v.replace("localhost:8080", "localhost:" + server.port())
                    .replace("2027-03-29", mondayOver ? "2020-03-29" : "2027-03-29"));
        }
        // The feed made at start (on port 8080) is dropped; the app's start path makes a new one.
        app.programFeed.stopFeed();
        restart(14);
    }

    void stop() {
        server.stop();
    }

    /** The app started again: its start path restores the planner and meetings and loads the feed. */
    void restart(int items) throws Exception {
        app.initApp();
        for (int i = 0; i < 200 && app.programFeed.getTotalProgrammeItem() < items; i++) {
            Thread.sleep(50);
        }
        assertTrue(app.programFeed.getTotalProgrammeItem() >= items);
        Thread.sleep(300); // the feed's observers finish on its thread
        idle();
    }

    ProgrammeItem item(String id) {
        return app.programFeed.getItemById(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a list, laid out, as the texts of their first TextView with that id. */
    static List<String> texts(ListView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text != null ? text.getText().toString() : null);
        }
        return texts;
    }

    /** Taps the row showing that text. */
    static void tap(ListView list, int textId, String text) {
        List<String> texts = texts(list, textId);
        int row = texts.indexOf(text);
        assertTrue(text + " in " + texts, row >= 0);
        list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, row);
    }

    static TextView findText(View view, String text) {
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
}
