package com.brimelor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.utils.APIManager;
import com.renvolia.framework.controller.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ConferenceServer;

/**
 * The messaging tests' world: the server stand-in on a free port with the app's config pointed at
 * it, another delegate's device (plain HTTP calls to the API), and waiting for the app's network
 * replies on the main looper. Sample PINs: 482913 Anna (1), 305718 Tomas (2), 771204 Mei (3),
 * 650392 David (4).
 */
final class MessagingFixture {

    /**
     * PINs of two delegates in the sample server data.
     */
    static final String ANNA = "482913";
    static final String TOMAS = "305718";

    final ConferenceServer server;
    final ConferenceMainApplication app;
    final String base;

    MessagingFixture() throws Exception {
        // Port 0 gives a free port, and base is built from the real one.
        server = ConferenceServer.start(0, new File("stubs/server/data"));
        base = "http://localhost:" + server.port();
        app = (ConferenceMainApplication) RuntimeEnvironment.getApplication();
        // The config's urls section is pointed at this server before any screen reads it.
        setConfig("apiUrl", base + "/api");
        setConfig("pinServiceHost", base);
        setConfig("pushRegisterUrl", base + "/push/register");
        // No home screen has set the API URL (a screen from a push): the API reads it from the config.
        Field apiUrl = APIManager.class.getDeclaredField("apiUrl");
        apiUrl.setAccessible(true);
        // For a static field, Field.set ignores the target, so null is passed.
        apiUrl.set(null, null);
    }

    void stop() {
        // Cleared so that no later test reaches the delegate set in this one.
        APIManager.delegate = null;
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private void setConfig(String key, String value) throws Exception {
        Field sections = MainApplication.Config.class.getDeclaredField("sections");
        sections.setAccessible(true);
        ((Map<String, Map<String, String>>) sections.get(app.config)).get("urls").put(key, value);
    }

    /** Stores what a login with this PIN stores, as a delegate who logged in earlier. */
    JSONObject signIn(String pin) throws Exception {
        // A real login on the server, so the token stored here is one the server accepts on the
        // app's later calls.
        JSONObject login = new JSONObject(api("POST", "/login", null, new JSONObject().put("pin", pin)));
        app.settings.set("account_pin", pin);
        app.settings.set("account_token", login.getString("token"));
        // account_id and userId both hold the same delegate id.
        app.settings.set("account_id", login.getInt("delegateId"));
        app.settings.set("userId", login.getInt("delegateId"));
        app.settings.save();
        return login;
    }

    /** Another delegate's device starts a conversation; returns its id. */
    int startConversation(String pin, String body, int... recipients) throws Exception {
        // Each helper logs in afresh, so the other device needs no stored token.
        String token = new JSONObject(api("POST", "/login", null, new JSONObject().put("pin", pin))).getString("token");
        JSONArray ids = new JSONArray();
        for (int id : recipients) ids.put(id);
        // uniqueid joins the PIN and the body, e.g. "305718:Hello", so the same pair always gives
        // the same uniqueid.
        return new JSONObject(api("POST", "/conversations", token,
                new JSONObject().put("recipients", ids).put("body", body).put("uniqueid", pin + ":" + body)))
                .getInt("conversationId");
    }

    /** Another delegate's device posts to a conversation. */
    void post(String pin, int conversationId, String body) throws Exception {
        String token = new JSONObject(api("POST", "/login", null, new JSONObject().put("pin", pin))).getString("token");
        api("POST", "/conversations/" + conversationId + "/messages", token,
                new JSONObject().put("body", body).put("uniqueid", pin + ":" + body));
    }

    /** A delegate's conversations as the server lists them to that delegate. */
    JSONArray conversationsOf(String pin) throws Exception {
        String token = new JSONObject(api("POST", "/login", null, new JSONObject().put("pin", pin))).getString("token");
        return new JSONArray(api("GET", "/conversations", token, null));
    }

    String api(String method, String path, String token, JSONObject body) throws Exception {
        // Paths are relative to /api, e.g. "/login" becomes base + "/api/login".
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api" + path).openConnection();
        c.setRequestMethod(method);
        // The Bearer header is sent only when a token is given; login calls go without one.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // A body is written only when one is given, and setDoOutput must come before
            // getOutputStream.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, so the reply body is returned
        // instead of an IOException.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper, its clock going on 10 ms a step, until the app's replies have made the
     * condition true (10 s at most).
     */
    static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 10 ms looper time, which is 5 s on the looper clock and about 10 s of real
        // sleep.
        for (int i = 0; i < 500; i++) {
            // The looper runs first, then the check, so replies posted during the previous sleep
            // are applied before checking.
            later(10);
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep gives the network threads time to post their replies.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
    }

    /** Lets time pass on the main looper (delayed steps, refresh timers). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types a PIN into the login screen's six digit fields. */
    static void logIn(Activity login, String pin) {
        int[] digits = { R.id.edtPin1, R.id.edtPin2, R.id.edtPin3, R.id.edtPin4, R.id.edtPin5, R.id.edtPin6 };
        // One digit per field, so the PIN must have at most six characters. A shorter PIN leaves
        // the later fields as they were.
        for (int i = 0; i < pin.length(); i++) {
            type(login, digits[i], pin.substring(i, i + 1));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static int rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // A list with no adapter counts as having no rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The text of a view in a list row, as the list draws it. */
    static String rowText(Activity activity, int listId, int position, int textId) {
        View row = row(activity, listId, position);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Builds a fresh row from the adapter, with no recycled view and no layout pass, so any
        // adapter position can be read.
        return list.getAdapter().getView(position, null, list);
    }
}
