/*
 * Drives each messaging job end to end under Robolectric against a local server that
 * MessagingFixture runs, built fresh in setUp and stopped in tearDown so no test sees another's
 * conversations, account or settings. A test seeds conversations through the fixture, signs a
 * delegate in, builds the screen and then polls with waitFor, because server answers arrive after
 * the call that asked for them. later is given a delay such as the refresh interval before a timed
 * refresh or delayed start is checked. Assertions cover both what the screen shows and what the
 * server recorded, read back through conversationsOf and registrations.
 */
package com.brimelor.android;

import static com.brimelor.android.MessagingFixture.ANNA;
import static com.brimelor.android.MessagingFixture.TOMAS;
import static com.brimelor.android.MessagingFixture.click;
import static com.brimelor.android.MessagingFixture.logIn;
import static com.brimelor.android.MessagingFixture.later;
import static com.brimelor.android.MessagingFixture.nextStarted;
import static com.brimelor.android.MessagingFixture.row;
import static com.brimelor.android.MessagingFixture.rowText;
import static com.brimelor.android.MessagingFixture.rows;
import static com.brimelor.android.MessagingFixture.type;
import static com.brimelor.android.MessagingFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The messaging jobs, each tried once as a delegate would, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    /**
     * Replaced in every setUp, so state from one test never carries into the next.
     */
    private MessagingFixture world;

    /**
     * Reads the unread count of the first conversation the server lists for this pin. Checked
     * exceptions are wrapped so the call can sit inside a waitFor lambda, which cannot throw them.
     */
    private int unread(String pin) {
        try {
            return world.conversationsOf(pin).getJSONObject(0).getInt("unread");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the raw body of the push registration listing so callers can match a JSON fragment
     * as a substring. The IOException becomes unchecked for use inside waitFor lambdas.
     */
    private String registrations() {
        try (InputStream in = new URL(world.base + "/push/register").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        world = new MessagingFixture();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    @Test
    public void messagesFromTheHomeScreen() throws Exception {
        RadiodaysMainActivity home = Robolectric.buildActivity(RadiodaysMainActivity.class).setup().get();
        // With no one signed in, the message button must lead to the login screen.
        home.onHomeMessageButtonListener(null);
        assertEquals(RadiodaysLoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        world.signIn(ANNA);
        home.onHomeMessageButtonListener(null);
        // After sign-in, waits until an activity start is queued before nextStarted reads it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(RadiodaysMessageActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void logInWithThePin() {
        RadiodaysLoginActivity login = Robolectric.buildActivity(RadiodaysLoginActivity.class).setup().get();
        logIn(login, ANNA);
        // Delegates are loaded after the login answer, so the stored account is checked only once
        // they arrive.
        waitFor(() -> world.app.delegates != null);
        assertNotNull(world.app.settings.getString("account_token"));
        // ANNA is delegate 1; the same id is the third argument of startConversation in later
        // tests.
        assertEquals(1, world.app.settings.getInt("account_id"));
        assertEquals(ANNA, world.app.settings.getString("account_pin"));
        // Three delegates: the list excludes the one who logged in.
        assertEquals(3, world.app.delegates.length); // the other delegates
        // The move on to the message list comes after a delay, so it is checked only after 600 ms.
        later(600);
        assertEquals(RadiodaysMessageActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void resendThePin() {
        RadiodaysLoginActivity login = Robolectric.buildActivity(RadiodaysLoginActivity.class).setup().get();
        click(login, R.id.txtTroubleLogin);
        // The trouble-logging-in link's intent is reused below to build the resend screen as the
        // app would.
        Intent resend = nextStarted(login);
        assertEquals(RadiodaysResendPinActivity.class.getName(), resend.getComponent().getClassName());

        RadiodaysResendPinActivity screen = Robolectric.buildActivity(RadiodaysResendPinActivity.class, resend).setup().get();
        type(screen, R.id.emailEdit, "mei.okada@example.org");
        screen.onResendPinClickListener(null);
        // The screen finishes only once the server has answered the request.
        waitFor(() -> screen.isFinishing());
        assertEquals(screen.getString(R.string.pin_requested), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readTheConversationList() throws Exception {
        // Third argument is the recipient's delegate id, 1 being ANNA, so the conversation shows
        // up on her list.
        int id = world.startConversation(TOMAS, "See you at the panel?", 1);
        world.signIn(ANNA);
        ActivityController<RadiodaysMessageActivity> controller = Robolectric.buildActivity(RadiodaysMessageActivity.class).setup();
        RadiodaysMessageActivity list = controller.get();
        waitFor(() -> rows(list, R.id.lstMessages) == 1);
        assertEquals("Tomas Ferreira", rowText(list, R.id.lstMessages, 0, R.id.txtMessageName));
        assertEquals("See you at the panel?", rowText(list, R.id.lstMessages, 0, R.id.txtMessageMsg));
        // The time column holds two digits, a colon and two digits, such as 09:45.
        assertTrue(rowText(list, R.id.lstMessages, 0, R.id.txtMessageTime).matches("\\d\\d:\\d\\d"));
        // The message was never read by ANNA, so the new-message count is shown.
        assertEquals(View.VISIBLE, row(list, R.id.lstMessages, 0).findViewById(R.id.txtNewMessageCount).getVisibility());

        // It refreshes on its own.
        world.post(TOMAS, id, "Room B, 10:00");
        // The new post is picked up by the screen's timed refresh, not by any action of the test.
        later(world.app.messageRefreshInterval);
        waitFor(() -> "Room B, 10:00".equals(rowText(list, R.id.lstMessages, 0, R.id.txtMessageMsg)));

        // Logout clears the account and returns home.
        list.onLogoutButtonListener(null);
        // Logging out removes the stored token and pin and drops the loaded delegates.
        assertFalse(world.app.settings.contains("account_token"));
        assertFalse(world.app.settings.contains("account_pin"));
        assertNull(world.app.delegates);
        assertEquals(RadiodaysMainActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void readAndReply() throws Exception {
        int id = world.startConversation(TOMAS, "Coffee after the keynote?", 1);
        world.signIn(ANNA);
        RadiodaysMessageViewActivity view = Robolectric.buildActivity(RadiodaysMessageViewActivity.class,
                new Intent().putExtra("conversationId", id)).setup().get();
        waitFor(() -> rows(view, R.id.lstMessages) == 1);
        assertEquals("Coffee after the keynote?", rowText(view, R.id.lstMessages, 0, R.id.txtMessageBody));
        // Opening the conversation marks it read on the server, so ANNA's unread count falls to 0.
        waitFor(() -> unread(ANNA) == 0);

        type(view, R.id.edtNewMessage, "Yes, at the bar");
        click(view, R.id.btnSend);
        waitFor(() -> rows(view, R.id.lstMessages) == 2);
        assertEquals("Yes, at the bar", rowText(view, R.id.lstMessages, 1, R.id.txtMessageBody));
        // A successful send empties the edit box.
        assertEquals("", ((EditText) view.findViewById(R.id.edtNewMessage)).getText().toString());
    }

    @Test
    public void writeANewMessageToDelegates() throws Exception {
        world.signIn(ANNA);
        // Clearing the delegates makes the list screen fetch them again; the wait also needs the
        // empty-list notice, since ANNA has no conversations yet.
        world.app.delegates = null;
        RadiodaysMessageActivity list = Robolectric.buildActivity(RadiodaysMessageActivity.class).setup().get();
        waitFor(() -> world.app.delegates != null && list.findViewById(R.id.txtNoMessage).getVisibility() == View.VISIBLE);
        list.onNewMessageListener(null);
        Intent intent = nextStarted(list);
        RadiodaysNewMessageDelegateActivity compose = Robolectric.buildActivity(RadiodaysNewMessageDelegateActivity.class, intent).setup().get();
        ListView delegates = compose.findViewById(R.id.lstDelegates);

        // Search by company, pick the match; then pick from the full list by name.
        click(compose, R.id.searchButton);
        // The search matches on company, so this term leaves a single row.
        type(compose, R.id.searchView, "coastline");
        waitFor(() -> delegates.getAdapter().getCount() == 1);
        delegates.performItemClick(null, 0, 0);
        click(compose, R.id.cancel);
        // Cancelling the search restores the full list: a header row per first letter plus each
        // delegate, so row 5 is the last delegate.
        waitFor(() -> delegates.getAdapter().getCount() == 6); // three letter headers, three delegates
        assertEquals("Mei Okada", rowText(compose, R.id.lstDelegates, 5, R.id.txtDelegateName));
        delegates.performItemClick(null, 5, 0);

        compose.onWriteMessageButtonListener(null);
        type(compose, R.id.edtNewMessage, "Lunch together?");
        click(compose, R.id.btnSend);
        waitFor(() -> rows(compose, R.id.lstMessages) == 1);
        assertEquals("Lunch together?", rowText(compose, R.id.lstMessages, 0, R.id.txtMessageBody));
        JSONArray members = world.conversationsOf(ANNA).getJSONObject(0).getJSONArray("delegateIds");
        // The sender comes first, then recipients in the order picked: the search match (4), then
        // the row picked by name (3).
        assertEquals("[1,4,3]", members.toString());
    }

    @Test
    public void messageASpeaker() throws Exception {
        // Speaker details come from the programme feed, so it is loaded from the fixture before
        // the speaker screen opens.
        world.app.programFeed.setUrl(world.base + "/files/programme.xml");
        assertTrue(world.app.programFeed.loadFeed());
        RadiodaysSpeakersDetailsActivity speaker = Robolectric.buildActivity(RadiodaysSpeakersDetailsActivity.class,
                new Intent().putExtra("speakerId", "2")).setup().get();
        click(speaker, R.id.btnMessageMe);
        Intent toLogin = nextStarted(speaker);
        assertEquals(RadiodaysLoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // Built with the login intent so the speaker carried in it survives the login.
        RadiodaysLoginActivity login = Robolectric.buildActivity(RadiodaysLoginActivity.class, toLogin).setup().get();
        logIn(login, ANNA);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent toSpeaker = nextStarted(login);
        assertEquals(NewMessageToSpeaker.class.getName(), toSpeaker.getComponent().getClassName());

        NewMessageToSpeaker compose = Robolectric.buildActivity(NewMessageToSpeaker.class, toSpeaker).setup().get();
        ViewGroup chips = compose.findViewById(R.id.lytReceipientList);
        // The speaker appears as the first recipient chip.
        assertEquals("Tomas Ferreira", ((TextView) chips.getChildAt(0)).getText().toString());
        type(compose, R.id.edtNewMessage, "Loved your talk");
        click(compose, R.id.btnSend);
        waitFor(() -> rows(compose, R.id.lstMessages) == 1);
        // The message lands in TOMAS's conversation, so speaker 2 maps to his delegate account.
        assertEquals("Loved your talk", world.conversationsOf(TOMAS).getJSONObject(0).getString("body"));
    }

    @Test
    public void pushesRegisterTheDeviceAndOpenTheConversation() throws Exception {
        int id = world.startConversation(TOMAS, "Are you at the stand?", 1);
        world.signIn(ANNA);
        // At its start the app asked the push service for a registration for the config's sender.
        assertTrue(shadowOf(world.app).getAllStartedServices().stream().anyMatch(s -> "100000000001".equals(s.getStringExtra("sender"))
                && "com.google.android.c2dm.intent.REGISTER".equals(s.getAction()) && s.hasExtra("app")));
        // The push service's answers, delivered as the device would.
        world.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory("com.brimelor.android").putExtra("registration_id", "device-1"));
        // Lets the broadcast receiver handle the registration before the list screen opens.
        later(10);
        // With the device registration received, opening the list screen is followed by a wait for
        // the server to record it against delegate 1.
        Robolectric.buildActivity(RadiodaysMessageActivity.class).setup();
        waitFor(() -> registrations().contains("{\"delegateId\":1,\"registrationId\":\"device-1\"}"));

        // The push carries the conversation id as a string extra.
        world.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brimelor.android")
                .putExtra("message", "Tomas: Are you at the stand?").putExtra("conversationId", "" + id));
        later(10);
        // The push is shown by starting a dialog activity, not by posting a view into an open
        // screen.
        Intent pushed = shadowOf(world.app).getNextStartedActivity();
        assertEquals(RadiodaysDialogFromGCM.class.getName(), pushed.getComponent().getClassName());
        RadiodaysDialogFromGCM push = Robolectric.buildActivity(RadiodaysDialogFromGCM.class, pushed).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tomas: Are you at the stand?", shadowOf(dialog).getMessage().toString());
        // Accepting the dialog closes it and starts the conversation view with the pushed id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(push::isFinishing);
        Intent open = nextStarted(push);
        assertEquals(RadiodaysMessageViewActivity.class.getName(), open.getComponent().getClassName());

        RadiodaysMessageViewActivity view = Robolectric.buildActivity(RadiodaysMessageViewActivity.class, open).setup().get();
        waitFor(() -> rows(view, R.id.lstMessages) == 1);
    }

    @Test
    public void anExpiredTokenLogsInAgainAndCarriesOn() throws Exception {
        world.startConversation(TOMAS, "Hello again", 1);
        world.signIn(ANNA);
        // A token the server refuses forces a fresh login with the stored pin before the list
        // loads.
        world.app.settings.set("account_token", "expired");
        RadiodaysMessageActivity list = Robolectric.buildActivity(RadiodaysMessageActivity.class).setup().get();
        waitFor(() -> rows(list, R.id.lstMessages) == 1);
        assertEquals("Hello again", rowText(list, R.id.lstMessages, 0, R.id.txtMessageMsg));
        // The stored token is replaced by the one the new login returned.
        assertNotEquals("expired", world.app.settings.getString("account_token"));
    }
}
