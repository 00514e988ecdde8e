/*
 * Covers the branches and error paths behind the messaging jobs, on both the generic screens and
 * the Radiodays ones, each test against a fresh MessagingFixture server. Failures are made by
 * pointing APIManager at an unreachable port or at an HTML page and back again; Thread.sleep waits
 * in real time for those requests, then later lets the screen act on their outcome. The helpers
 * find a shown AlertDialog by how its message starts, press its buttons and read which activity
 * was started without consuming the intent, so tests can still read its extras with nextStarted.
 * Several tests read the shared app settings and delegates to see what a screen stored.
 */
package com.brimelor.android;

import static com.brimelor.android.MessagingFixture.ANNA;
import static com.brimelor.android.MessagingFixture.TOMAS;
import static com.brimelor.android.MessagingFixture.click;
import static com.brimelor.android.MessagingFixture.later;
import static com.brimelor.android.MessagingFixture.logIn;
import static com.brimelor.android.MessagingFixture.nextStarted;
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.utils.APIManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules, branches and error paths the messaging jobs rest on, on the generic and Radiodays screens. */
@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest {

    /**
     * Replaced in every setUp, so no test sees another's server data.
     */
    private MessagingFixture world;

    @Before
    public void setUp() throws Exception {
        world = new MessagingFixture();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** The shown dialog whose message starts so (progress dialogs may come and go around it). */
    private static AlertDialog dialog(String start) {
        // Only showing alert dialogs with a message are considered, since progress dialogs may be
        // shown alongside; the first match in shown order wins, and null means none, so callers
        // wrap this in waitFor or assertNotNull.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
                    && shadowOf((AlertDialog) d).getMessage().toString().startsWith(start)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Waits until a dialog whose message starts with this text is showing.
     */
    private static void waitForDialog(String start) {
        waitFor(() -> dialog(start) != null);
    }

    /**
     * The dialog must already be showing or dialog returns null and the click fails; later(10)
     * lets the button's handler run.
     */
    private static void press(String start, int button) {
        dialog(start).getButton(button).performClick();
        later(10);
    }

    /**
     * Peeks rather than consumes, so the caller can still take the same intent with nextStarted
     * and read its extras.
     */
    private static String started(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void anIncompletePinSendsNothingAndAWrongOneShowsTheFailure() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Five digits only: the sixth pin box stays empty.
        logIn(login, "48291");
        login.onMessageLoginButtonListener(null);
        later(1000);
        // No progress fragment after a full second means the incomplete pin sent no request.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"));

        // Filling the sixth box starts the login by itself, without the button; 482910 is refused
        // and the failure dialog shows.
        type(login, R.id.edtPin6, "0");
        waitForDialog("Failed to login");
        assertFalse(world.app.settings.contains("account_token"));
    }

    @Test
    public void aLoginFromAPushOrFromMessageMeGoesOnToThatScreen() {
        // From a push, with no delegates loaded yet.
        LoginActivity fromPush = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("conversationId", 7)).setup().get();
        logIn(fromPush, ANNA);
        assertEquals(MessageViewActivity.class.getName(), started(fromPush));
        // The id passes on unchanged to the conversation screen.
        assertEquals(7, nextStarted(fromPush).getIntExtra("conversationId", -1));

        // From "message me", with the delegates loaded.
        LoginActivity fromSpeaker = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("speakerDelegateId", "3")).setup().get();
        logIn(fromSpeaker, ANNA);
        assertEquals(NewMessageToSpeaker.class.getName(), started(fromSpeaker));
        assertEquals("3", nextStarted(fromSpeaker).getStringExtra("speakerDelegateId"));
    }

    @Test
    public void aPinResendRefusesABadOrUnknownEmailAndASecondRequestWithinAMinute() {
        ActivityController<RadiodaysResendPinActivity> controller = Robolectric.buildActivity(RadiodaysResendPinActivity.class).setup();
        RadiodaysResendPinActivity screen = controller.get();
        type(screen, R.id.emailEdit, "anna.lindqvist@");
        screen.onResendPinClickListener(null);
        // A malformed address is refused on the screen, and the field is emptied.
        assertEquals(screen.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", MessagingFixture.text(screen, R.id.emailEdit));

        type(screen, R.id.emailEdit, "nobody@example.org");
        screen.onResendPinClickListener(null);
        // An unknown address goes to the server, which refuses it, and the error toast follows its
        // answer.
        waitFor(() -> screen.getString(R.string.pin_request_error).equals(ShadowToast.getTextOfLatestToast()));

        type(screen, R.id.emailEdit, "anna.lindqvist@example.org");
        screen.onResendPinClickListener(null);
        // The earlier request counts, so a valid address inside the same minute is refused before
        // any request.
        assertEquals(screen.getString(R.string.too_many_reqs), ShadowToast.getTextOfLatestToast());
        // A minute on, it goes out; its answer comes though the delegate leaves the screen a moment.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // Moves the stored request time back a minute, so now minus stored time is at least 60 000
        // ms and the limit no longer applies.
        prefs.edit().putLong("last_request_time_key", prefs.getLong("last_request_time_key", 0) - 60_000).commit();
        screen.onResendPinClickListener(null);
        // The full stop and restart happens while the request is out, yet the answer still
        // finishes the screen.
        controller.pause().stop().restart().start().resume();
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.pin_requested), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListNamesTheOthersRefreshesOnlyWhileShownAndOpensAConversation() throws Exception {
        // Participants 1 and 3, so ANNA sees the other two.
        int id = world.startConversation(TOMAS, "First", 1, 3);
        world.signIn(ANNA);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity list = controller.get();
        waitFor(() -> rows(list, R.id.lstMessages) == 1);
        // The row names every participant except the signed-in delegate, joined with an ampersand.
        assertEquals("Tomas Ferreira & Mei Okada", rowText(list, R.id.lstMessages, 0, R.id.txtMessageName));

        // While paused, three refresh intervals pass and the row still shows the first message:
        // polling runs only while the screen is shown.
        controller.pause();
        world.post(TOMAS, id, "Second");
        later(3 * world.app.messageRefreshInterval);
        Thread.sleep(500);
        later(10);
        assertEquals("First", rowText(list, R.id.lstMessages, 0, R.id.txtMessageMsg));
        // Resuming refreshes the list and shows the new post.
        controller.resume();
        waitFor(() -> "Second".equals(rowText(list, R.id.lstMessages, 0, R.id.txtMessageMsg)));

        ((ListView) list.findViewById(R.id.lstMessages)).performItemClick(null, 0, 0);
        Intent open = nextStarted(list);
        assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());
        // Tapping a row opens that conversation by its id.
        assertEquals(id, open.getIntExtra("conversationId", -1));
    }

    @Test
    public void theListLoadsAndRefreshesAgainAfterNoAnswerOrAWifiLoginPage() throws Exception {
        int id = world.startConversation(TOMAS, "First", 1);
        world.signIn(ANNA);
        // An HTML page answering in place of the API must not break the list.
        String page = world.base + "/files/rate.html?"; // a Wi-Fi login page answers in place of the API
        APIManager.setApiUrl(page);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity list = controller.get();
        Thread.sleep(500);
        later(10);
        APIManager.setApiUrl(world.base + "/api");
        // Pause and resume with the real API loads the list that the page prevented.
        controller.pause().resume();
        waitFor(() -> rows(list, R.id.lstMessages) == 1);

        world.post(TOMAS, id, "Second");
        // One refresh each with an unreachable server, the page, then the API; only the last can
        // bring the new message, showing the earlier failures did not stop polling.
        for (String api : new String[] { "http://localhost:1/api", page, world.base + "/api" }) {
            APIManager.setApiUrl(api); // refreshes with no answer, with the page, then with the API
            later(world.app.messageRefreshInterval);
            Thread.sleep(500);
        }
        waitFor(() -> "Second".equals(rowText(list, R.id.lstMessages, 0, R.id.txtMessageMsg)));
    }

    @Test
    public void aStoredPinTheServerRefusesSendsTheDelegateBackToTheLogin() throws Exception {
        world.signIn(ANNA);
        // A refused token plus a stored pin the server refuses makes the re-login fail.
        world.app.settings.set("account_token", "expired");
        world.app.settings.set("account_pin", "000000");
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class).setup().get();
        waitForDialog("Your login PIN is incorrect");
        // Accepting the incorrect-pin dialog goes to the login screen with the token removed.
        press("Your login PIN is incorrect", AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        assertFalse(world.app.settings.contains("account_token"));
    }

    @Test
    public void aReplyMustHoldOneTo500Characters() throws Exception {
        int id = world.startConversation(TOMAS, "Hi", 1);
        world.signIn(ANNA);
        MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class,
                new Intent().putExtra("conversationId", id)).setup().get();
        waitFor(() -> rows(view, R.id.lstMessages) == 1);
        // An empty send is refused on the screen with a toast.
        click(view, R.id.btnSend);
        assertEquals("Please enter a message...", ShadowToast.getTextOfLatestToast());
        // 501 characters, one over the limit.
        type(view, R.id.edtNewMessage, "x".repeat(501));
        click(view, R.id.btnSend);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can only send messages up to 500 characters"));
        later(1000);
        // After a second the server still holds only the first message, so neither attempt was
        // posted.
        assertEquals("Hi", world.conversationsOf(TOMAS).getJSONObject(0).getString("body"));
    }

    @Test
    public void aConversationGoesOnAfterTheNetworkDropsAndAfterARefusedReply() throws Exception {
        world.signIn(ANNA);
        // The same run goes through both conversation screens, each on a new conversation.
        for (Class<? extends ConferenceActivity> screen : List.of(MessageViewActivity.class, RadiodaysMessageViewActivity.class)) {
            int id = world.startConversation(TOMAS, "Hi", 1);
            // Delegates are cleared and the server is unreachable as the screen opens, so the
            // first load fails.
            world.app.delegates = null;
            APIManager.setApiUrl("http://localhost:1/api"); // no network as it opens
            ActivityController<? extends ConferenceActivity> controller = Robolectric.buildActivity(screen,
                    new Intent().putExtra("conversationId", id)).setup();
            ConferenceActivity view = controller.get();
            Thread.sleep(500);
            later(10);
            APIManager.setApiUrl(world.base + "/api");
            // The next timed refresh, with the API back, loads the message.
            later(world.app.conversationRefreshInterval);
            waitFor(() -> rows(view, R.id.lstMessages) == 1);

            APIManager.setApiUrl("http://localhost:1/api"); // a poll and a reply get no answer
            later(world.app.conversationRefreshInterval);
            Thread.sleep(500);
            // The poll before this reply also got no answer, so both polling and sending face the
            // outage.
            type(view, R.id.edtNewMessage, "Still there?");
            click(view, R.id.btnSend);
            // A failed send gives the button its text back and hides the send progress.
            waitFor(() -> view.getString(R.string.send).equals(MessagingFixture.text(view, R.id.btnSend)));
            assertEquals(View.GONE, view.findViewById(R.id.prgSend).getVisibility());
            assertEquals("Sorry, your message could not be sent.", ShadowToast.getTextOfLatestToast());

            APIManager.setApiUrl(world.base + "/api");
            // An empty reply is refused on the screen, so only the new post adds a row: two rows,
            // original and reply.
            type(view, R.id.edtNewMessage, "");
            click(view, R.id.btnSend); // refused on the screen
            world.post(TOMAS, id, "Back");
            later(world.app.conversationRefreshInterval);
            waitFor(() -> rows(view, R.id.lstMessages) == 2);
            // Destroying the screen ends its polling before the next screen class runs.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aConversationOpenedOverTheOneOnScreenTakesItsPlace() throws Exception {
        int first = world.startConversation(TOMAS, "About the panel", 1);
        // This conversation also includes delegate 3, so it has two other participants.
        int second = world.startConversation(TOMAS, "About lunch", 1, 3);
        world.signIn(ANNA);
        ActivityController<MessageViewActivity> controller = Robolectric.buildActivity(MessageViewActivity.class,
                new Intent().putExtra("conversationId", first)).setup();
        MessageViewActivity view = controller.get();
        waitFor(() -> rows(view, R.id.lstMessages) == 1);
        // A new intent over an open conversation replaces its content rather than stacking a new
        // screen.
        controller.newIntent(new Intent().putExtra("conversationId", second));
        waitFor(() -> "About lunch".equals(rowText(view, R.id.lstMessages, 0, R.id.txtMessageBody)));
        assertEquals(1, rows(view, R.id.lstMessages));
        // The open conversation's id is stored in settings and is updated to the second one.
        assertEquals(second, world.app.settings.getInt("currentConversationId"));
        ViewGroup chips = view.findViewById(R.id.lytReceipientList);
        // Chips name the other participants, two here.
        assertEquals(2, chips.getChildCount()); // Tomas and Mei
    }

    @Test
    public void messagesSentInOneSecondAreShownOnceAndAllMarkedRead() throws Exception {
        // The server's times have one-second resolution: all three fall in the same second.
        while (System.currentTimeMillis() % 1000 > 200) Thread.sleep(5);
        int id = world.startConversation(TOMAS, "One", 1);
        world.post(TOMAS, id, "Two");
        world.post(TOMAS, id, "Three");
        world.signIn(ANNA);
        MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class,
                new Intent().putExtra("conversationId", id)).setup().get();
        waitFor(() -> rows(view, R.id.lstMessages) == 3);
        // Two further refreshes must not add the messages again, although their times are equal.
        for (int refresh = 0; refresh < 2; refresh++) {
            later(world.app.conversationRefreshInterval);
            Thread.sleep(500);
            later(10);
        }
        assertEquals(3, rows(view, R.id.lstMessages));
        // All three messages are marked read, not just one of them.
        assertEquals(0, world.conversationsOf(ANNA).getJSONObject(0).getInt("unread"));
    }

    @Test
    public void theConversationLogsInAgainOnAnExpiredTokenAndRefusesAnotherDelegatesOne() throws Exception {
        // Between TOMAS and delegate 3 only, so ANNA is not a participant.
        int theirs = world.startConversation(TOMAS, "Just us", 3);
        int mine = world.startConversation(TOMAS, "Hi Anna", 1);
        world.signIn(ANNA);
        world.app.settings.set("account_token", "expired");
        ActivityController<MessageViewActivity> controller = Robolectric.buildActivity(MessageViewActivity.class,
                new Intent().putExtra("conversationId", mine)).setup();
        waitFor(() -> rows(controller.get(), R.id.lstMessages) == 1);
        // The conversation screen also re-logs in on a refused token and stores the new one.
        assertNotEquals("expired", world.app.settings.getString("account_token"));
        controller.pause().stop().destroy();

        MessageViewActivity other = Robolectric.buildActivity(MessageViewActivity.class,
                new Intent().putExtra("conversationId", theirs)).setup().get();
        // Opening a conversation she is not part of shows a refusal, and accepting it goes to the
        // list.
        waitForDialog("You're not part of this conversation.");
        press("You're not part", AlertDialog.BUTTON_POSITIVE);
        assertEquals(MessageActivity.class.getName(), nextStarted(other).getComponent().getClassName());
    }

    @Test
    public void aPushAsksForTheLoginWhenLoggedOutAndIsQuietWhileAConversationIsOpen() throws Exception {
        Intent push = new Intent().putExtra("message", "New message").putExtra("conversationId", 5);
        // With no one signed in, accepting the push leads to login with the conversation id kept.
        RadiodaysDialogFromGCM loggedOut = Robolectric.buildActivity(RadiodaysDialogFromGCM.class, push).setup().get();
        press("New message", AlertDialog.BUTTON_POSITIVE);
        Intent login = nextStarted(loggedOut);
        assertEquals(RadiodaysLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(5, login.getIntExtra("conversationId", -1));

        int id = world.startConversation(TOMAS, "Hi", 1);
        world.signIn(ANNA);
        ActivityController<RadiodaysMessageViewActivity> open = Robolectric.buildActivity(
                RadiodaysMessageViewActivity.class, new Intent().putExtra("conversationId", id)).setup();
        waitFor(() -> rows(open.get(), R.id.lstMessages) == 1);
        // While a conversation screen is open, a push dialog finishes at once without showing.
        assertTrue(Robolectric.buildActivity(DialogFromGCM.class, push).setup().get().isFinishing());
        open.pause().stop().destroy();

        // With the conversation screen destroyed, the push shows again and accepting it opens the
        // conversation.
        DialogFromGCM shown = Robolectric.buildActivity(DialogFromGCM.class, push).setup().get();
        assertFalse(shown.isFinishing());
        press("New message", AlertDialog.BUTTON_POSITIVE);
        assertEquals(MessageViewActivity.class.getName(), nextStarted(shown).getComponent().getClassName());
    }

    @Test
    public void aNewMessageTakesOneToFiveRecipientsFoundByTheirLetter() {
        ArrayList<DelegatesItem> six = new ArrayList<>();
        // Ids 10 to 15, each name with its own first letter.
        for (String name : new String[] { "Ada", "Ben", "Cy", "Di", "Ed", "Flo" }) {
            DelegatesItem d = new DelegatesItem();
            d.id = 10 + six.size();
            d.name = name;
            d.sortOrder = name;
            six.add(d);
        }
        world.app.delegates = six.toArray(new DelegatesItem[0]);
        NewMessageDelegateActivity compose = Robolectric.buildActivity(NewMessageDelegateActivity.class).setup().get();
        compose.onWriteMessageButtonListener(null);
        // Writing with no recipient picked is refused with a dialog.
        assertNotNull(dialog("Please select at least one recipient"));

        // The A-Z list jumps to a letter's header (rows: header, delegate, header, delegate...).
        ListView az = compose.findViewById(R.id.lstAZ);
        ListView delegates = compose.findViewById(R.id.lstDelegates);
        // Six letters, one row each.
        assertEquals(6, az.getAdapter().getCount());
        az.performItemClick(az.getAdapter().getView(3, null, az), 3, 3);
        later(10);
        // Rows run header A 0, Ada 1, header B 2, Ben 3, C 4, Cy 5, header D 6, Di 7; the header
        // at 6 cannot be selected, so the jump lands on 7.
        assertEquals(7, delegates.getSelectedItemPosition()); // the header is not selectable: Di
        assertEquals("Di", ((DelegatesItem) delegates.getSelectedItem()).name);

        // Rows 1, 3, 5, 7, 9 and 11 are the six delegates; the sixth pick is refused.
        for (int row = 1; row <= 11; row += 2) {
            delegates.performItemClick(null, row, 0);
        }
        assertNotNull(dialog("You can only select a maximum of 5 delegates"));
        assertEquals(5, selected());
        // Picking a selected delegate again deselects it.
        delegates.performItemClick(null, 1, 0); // picked again: dropped
        assertEquals(4, selected());
    }

    /**
     * Counts the selected flag on the app's shared delegate items, where the screen records each
     * pick.
     */
    private int selected() {
        int n = 0;
        for (DelegatesItem d : world.app.delegates) {
            if (d.selected) n++;
        }
        return n;
    }

    @Test
    public void aRecipientTappedAtTheTopIsLeftOutOfTheMessage() throws Exception {
        world.signIn(ANNA);
        // Fetched with the signed-in token; the first entry, ANNA, is skipped so she is not a
        // recipient.
        JSONArray all = new JSONArray(world.api("GET", "/delegates", world.app.settings.getString("account_token"), null));
        ArrayList<DelegatesItem> others = new ArrayList<>();
        for (int i = 1; i < all.length(); i++) { // Anna (1) is first
            DelegatesItem d = new DelegatesItem();
            d.populate(all.getJSONObject(i));
            others.add(d);
        }
        world.app.delegates = others.toArray(new DelegatesItem[0]);
        // Sorted so rows follow the letter order the screen expects: row 1 and row 3 are the first
        // delegates under their headers.
        world.app.sortDelegateNameAlphabetically();
        RadiodaysNewMessageDelegateActivity compose = Robolectric.buildActivity(RadiodaysNewMessageDelegateActivity.class).setup().get();
        ListView delegates = compose.findViewById(R.id.lstDelegates);
        delegates.performItemClick(null, 1, 0); // Tomas Ferreira
        delegates.performItemClick(null, 3, 0); // David Mensah
        assertEquals("David Mensah", ((DelegatesItem) delegates.getItemAtPosition(3)).name);
        compose.onWriteMessageButtonListener(null);
        ViewGroup chips = compose.findViewById(R.id.lytReceipientList);
        assertEquals(2, chips.getChildCount());
        // Tapping a recipient chip hides it and drops that delegate from the message.
        chips.getChildAt(0).performClick();
        assertEquals(View.GONE, chips.getChildAt(0).getVisibility());

        type(compose, R.id.edtNewMessage, "Just David");
        click(compose, R.id.btnSend);
        waitFor(() -> rows(compose, R.id.lstMessages) == 1);
        // Only the sender (1) and the remaining recipient (4) are members.
        assertEquals("[1,4]", world.conversationsOf(ANNA).getJSONObject(0).getJSONArray("delegateIds").toString());
    }

    @Test
    public void aRefusedSendGivesTheButtonBackAndPollingGoesOn() throws Exception {
        world.signIn(ANNA);
        DelegatesItem tomas = new DelegatesItem();
        tomas.id = 2;
        tomas.name = tomas.sortOrder = "Tomas Ferreira";
        // A single delegate, id 2, is the recipient for all three screens.
        world.app.delegates = new DelegatesItem[] { tomas };

        ActivityController<NewMessageToSpeaker> speaker = Robolectric.buildActivity(NewMessageToSpeaker.class,
                new Intent().putExtra("speakerDelegateId", "2")).setup();
        // A pause and resume must not add the recipient's chip a second time.
        speaker.pause().resume(); // the recipient is still shown once
        assertEquals(1, ((ViewGroup) speaker.get().findViewById(R.id.lytReceipientList)).getChildCount());
        refusedThenTakenAndPolled(speaker);

        ActivityController<NewMessageDelegateActivity> generic = Robolectric.buildActivity(NewMessageDelegateActivity.class).setup();
        ((ListView) generic.get().findViewById(R.id.lstDelegates)).performItemClick(null, 1, 0);
        generic.get().onWriteMessageButtonListener(null);
        refusedThenTakenAndPolled(generic);

        ActivityController<RadiodaysNewMessageDelegateActivity> radiodays = Robolectric.buildActivity(RadiodaysNewMessageDelegateActivity.class).setup();
        ((ListView) radiodays.get().findViewById(R.id.lstDelegates)).performItemClick(null, 1, 0);
        radiodays.get().onWriteMessageButtonListener(null);
        refusedThenTakenAndPolled(radiodays);
    }

    /**
     * A start the server refuses (an expired token), one it takes, then a refused post: each gives the
     * send button back, and Tomas's reply still comes in with the next refresh.
     */
    private void refusedThenTakenAndPolled(ActivityController<? extends Activity> controller) throws Exception {
        // Used by each compose screen in turn; the controller is destroyed at the end so its
        // polling stops.
        Activity compose = controller.get();
        String token = world.app.settings.getString("account_token");
        // Refused start, accepted start creating the conversation, then refused post; each must
        // hide the progress and restore the button text.
        for (String sendWith : new String[] { "expired", token, "expired" }) {
            world.app.settings.set("account_token", sendWith);
            type(compose, R.id.edtNewMessage, "Hello");
            click(compose, R.id.btnSend);
            waitFor(() -> compose.findViewById(R.id.prgSend).getVisibility() == View.GONE);
            assertEquals(compose.getString(R.string.send), MessagingFixture.text(compose, R.id.btnSend));
        }
        // The real token is restored so the refresh can fetch the reply.
        world.app.settings.set("account_token", token);
        world.post(TOMAS, world.conversationsOf(ANNA).getJSONObject(0).getInt("conversationId"), "Hello Anna");
        later(world.app.conversationRefreshInterval);
        // Two rows: the accepted Hello and the reply; the refused attempts add none.
        waitFor(() -> rows(compose, R.id.lstMessages) == 2);
        controller.pause().stop().destroy();
    }

    @Test
    public void messageMeWithAStoredPinLogsInByItselfAndPostsEachSend() throws Exception {
        world.app.programFeed.setUrl(world.base + "/files/programme.xml");
        assertTrue(world.app.programFeed.loadFeed());
        // Signed in with a stored pin, the message button skips the login screen.
        world.signIn(ANNA);
        SpeakersDetailsActivity speaker = Robolectric.buildActivity(SpeakersDetailsActivity.class,
                new Intent().putExtra("speakerId", "3")).setup().get();
        click(speaker, R.id.btnMessageMe);
        assertEquals(NewMessageToSpeaker.class.getName(), started(speaker));
        NewMessageToSpeaker compose = Robolectric.buildActivity(NewMessageToSpeaker.class, nextStarted(speaker)).setup().get();
        type(compose, R.id.edtNewMessage, "One");
        click(compose, R.id.btnSend);
        waitFor(() -> rows(compose, R.id.lstMessages) == 1);
        type(compose, R.id.edtNewMessage, "Two");
        click(compose, R.id.btnSend);
        waitFor(() -> rows(compose, R.id.lstMessages) == 2);
        // The latest message held by the server is the second, so each send is posted.
        assertEquals("Two", world.conversationsOf(ANNA).getJSONObject(0).getString("body"));
    }
}
