/*
 * Lets the user write to one delegate and then follows the conversation by polling the server. The
 * first send creates a conversation through APIManager.conversation, and later sends post into it
 * with postMessage. Every server reply comes back through processFinish, which stores the
 * conversation id, merges fetched messages into item, saves them, marks them read and redraws the
 * list through showMessages. The refreshMessage runnable on mHandler repeats the fetch every
 * rdeApp.conversationRefreshInterval while the screen is resumed. isRefreshing stops a tick from
 * starting a second fetch while one is outstanding, and isPaused stops the runnable from
 * rescheduling itself.
 */
package com.brimelor.android;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelor.android.data.ConversationItem;
import com.brimelor.android.list.MessageAdapter;
import com.brimelor.android.utils.APIManager;
import com.brimelor.android.widget.PredicateLayout;
import com.renvolia.framework.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewMessageToSpeaker extends ConferenceActivity implements APIManager.AsyncResponse {

    ListView lstMessages;
    EditText edtNewMessage;
    /**
     * Messages held locally; null until onResume loads a stored copy or the first fetch returns
     * one. Its latest high id tells the server which messages are already held.
     */
    ConversationItem item;
    /**
     * A longer message is refused with a toast, and no request is made.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;

    String msgInput = "";
    /**
     * Stays -1 when the intent carries no speaker id; in that case no recipient is added.
     */
    int speakerDelegateId = -1;
    /**
     * Stays -1 until a type 3 reply supplies an id. While it is -1, a send starts a new
     * conversation and the poll fetches nothing.
     */
    int conversationId = -1;
    private Handler mHandler = new Handler();
    /**
     * True from the moment a fetch is requested until its type 7 reply is handled, so timer ticks
     * do not stack requests.
     */
    boolean isRefreshing = false;
    /**
     * Set in onPause and onDestroy; while it is set, the poll neither fetches nor reschedules
     * itself.
     */
    boolean isPaused = false;
    /**
     * Recipient ids, shown as labels in onResume and sent as recipientIds when a conversation is
     * started; the only entry added here is the id from the intent.
     */
    ArrayList<Integer> selectedDelegates = new ArrayList<>();

    /**
     * One poll step: when a conversation exists and no fetch is outstanding, it asks for the
     * messages newer than the held ones, then queues itself again.
     */
    Runnable refreshMessage = new Runnable() {
        @Override
        public void run() {

            if (!isPaused) {

                if (conversationId != -1 && !isRefreshing) {

                    Log.e("Refreshing");

                    isRefreshing = true;

                    // 0 is sent when nothing is held locally yet.
                    int latestHighId = 0;
                    if (item != null) {
                        Log.e("item not null ");
                        latestHighId = item.getLatestHighId();
                    }
                    APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestHighId);

                }

                // The runnable reschedules even while the id is -1 or a fetch is outstanding, so
                // polling keeps ticking and starts fetching as soon as an id exists. Removing the
                // pending callback first leaves only one tick queued.
                if (mHandler != null) {
                    mHandler.removeCallbacks(refreshMessage);
                    mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_message_to_speaker_page);

        // Without an initialised framework the activity ends before reading any extras.
        if (app == null || !app.frameworkInitialised) {

            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        // The id arrives as a string extra and is parsed; a non-numeric string throws
        // NumberFormatException here.
        String speakerDelegateIdStr = getIntent().getStringExtra("speakerDelegateId");

        if (speakerDelegateIdStr != null) {

            speakerDelegateId = Integer.parseInt(speakerDelegateIdStr);
            selectedDelegates.add(new Integer(speakerDelegateId));
        }

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setTitle("");
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public void onResume() {

        Log.d("onResume()");
        super.onResume();

        // On return to a known conversation, it is recorded as the current one in settings and the
        // stored copy replaces item.
        if (conversationId != -1) {
            app.settings.set("currentConversationId", conversationId);
            app.settings.save();

            item = rdeApp.loadConversation(this, conversationId);
        }

        // Replies from APIManager go to whichever screen last set this delegate field, so it is
        // set again on every resume.
        APIManager.delegate = this;

        // Polling restarts on resume; the first tick comes one interval later.
        isPaused = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
            mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The labels of an earlier resume are cleared and rebuilt, one TextView per
                // recipient.
                PredicateLayout receipientLayout = (PredicateLayout) findViewById(R.id.lytReceipientList);
                // The labels of an earlier resume are replaced, not added to.
                receipientLayout.removeAllViews();

                TextView[] recipients = new TextView[selectedDelegates.size()];

                // The dimension is already in pixels for this display, and is rounded. For example
                // 3dp at density 2.0 gives 6.0 + 0.5, which becomes 6.
                int padding = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);

                for (int index = 0; index < recipients.length; index++) {

                    recipients[index] = new TextView(NewMessageToSpeaker.this);

                    // A delegate whose name lookup returns null gets no label; its array slot
                    // stays unused.
                    if (rdeApp.getDelegateNameById(selectedDelegates.get(index)) != null) {

                        recipients[index].setText(rdeApp.getDelegateNameById(selectedDelegates.get(index)));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(padding, padding, padding, padding);

                        recipients[index].setLayoutParams(params);
                        recipients[index].setPadding(padding, padding, padding, padding);

                        recipients[index].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
                        recipients[index].setTextColor(getResources().getColor(R.color.message_recipient_text));
                        recipients[index].setMaxLines(1);
                        recipients[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));

                        receipientLayout.addView(recipients[index]);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Polling stops while the screen is paused and resumes in onResume.
        isPaused = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isPaused = true;
        // Removes the current-conversation marker that onResume and processFinish store in
        // settings.
        if (app != null && app.settings != null && app.settings.contains("currentConversationId")) {
            app.settings.delete("currentConversationId");
            app.settings.save();
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        app.analytics.sendAnalyticsStartActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        app.analytics.sendAnalyticsStopActivity(this);
    }


    /**
     * Sorts item.messageList in place and binds a new adapter on each call. item must not be null,
     * which every caller checks.
     */
    public void showMessages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                lstMessages = (ListView) findViewById(R.id.lstMessages);

                Collections.sort(item.messageList);

                int loggedInAccountID = app.settings.getInt("account_id");


                MessageAdapter adapter = new MessageAdapter(NewMessageToSpeaker.this, R.id.txtReceiveName, item.messageList, loggedInAccountID);
                lstMessages.setAdapter(adapter);

            }
        });
    }


    @Override
    public void onBackPressed() {
        // The hardware back key takes the same path as the header back button, so polling stops
        // before the activity finishes.
        onHeaderBackButtonListener(null);
    }

    public void onHeaderCancelButtonListener(View v) {
        Log.d("onHeaderCancelButtonListener");
        onHeaderBackButtonListener(null);
    }

    @Override
    public void onHeaderBackButtonListener(View v) {

        Log.d("onHeaderBackButtonListener()");

        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
        }
        finish();
    }


    public void onSendButtonListener(View v) {

        Log.d("onSendButtonListener()");

        // Polling stops for the send; the type 7 branch of processFinish schedules it again.
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
        }

        edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);

        if (edtNewMessage != null && edtNewMessage.getText() != null) {

            msgInput = edtNewMessage.getText().toString();

            // Length is counted in UTF-16 chars, so 501 characters gets the "too long" toast.
            if (msgInput.length() == 0) {
                Toast.makeText(thisActivity, "Please enter a message...", Toast.LENGTH_SHORT).show();
            } else if (msgInput.length() > MAX_MESSAGE_LENGTH) {
                Toast.makeText(thisActivity, "You can only send messages up to " + MAX_MESSAGE_LENGTH + " characters long. Your message is " + msgInput.length() + " characters long.", Toast.LENGTH_SHORT).show();
            } else {


                // Copies the Integer list into an int array in the same order; a single speaker id
                // 12 gives [12].
                int[] recipientIds = new int[selectedDelegates.size()];
                Iterator<Integer> itr = selectedDelegates.iterator();
                for (int y = 0; y < recipientIds.length; y++) {
                    recipientIds[y] = itr.next();
                }


                ((Button) v).setText("");
                // A progress indicator replaces the blanked button text; the type 7 branch
                // restores both.
                findViewById(R.id.prgSend).setVisibility(View.VISIBLE);

                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtNewMessage)).getWindowToken(), 0);


                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmSSS");
                // The account id and a timestamp in the pattern above are joined with a colon and
                // sent along with the message.
                String uniqueId = app.settings.getInt("account_id") + ":" + df.format(new Date());
                Log.e("uniqueId = " + uniqueId);
                // With no conversation yet, the text starts one addressed to the recipients;
                // otherwise it is posted into the existing conversation.
                if (conversationId == -1) {
                    APIManager.conversation(app.settings.getString("account_token"), msgInput, recipientIds, uniqueId);
                } else {
                    APIManager.postMessage(app.settings.getString("account_token"), conversationId, msgInput, uniqueId);
                }


            }
        }


    }


    /**
     * Receives API results. Type 3 is a created conversation, type 5 a posted message and type 7 a
     * batch of messages for one conversation.
     */
    @Override
    public void processFinish(int type, int statusCode, String response) {

        // 3: new conversation created
        if (type == APIManager.CALLER_START_NEW_CONVERSATION) {

            // Any status other than 200 falls through to the else branch below.
            if (statusCode == 200) {
                try {

                    JSONTokener jsonTokener = new JSONTokener(response);
                    JSONObject jsonResponse = new JSONObject(jsonTokener);

                    if (jsonResponse != null) {
                        Log.e(jsonResponse.toString(2));

                        // The id must come back as a JSON int. It becomes the target of later
                        // posts and polls.
                        conversationId = (Integer) jsonResponse.get("conversationId");

                        if (conversationId != -1) {
                            app.settings.set("currentConversationId", conversationId);
                            app.settings.save();
                        }

                        Log.e("conversationId = " + conversationId);

                        // Marks a fetch as outstanding so a timer tick does not start a second one
                        // before the first batch arrives.
                        isRefreshing = true;

                        if (edtNewMessage == null)
                            edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);

                        // The text went out with the create request, so the editor is cleared.
                        edtNewMessage.setText("");

                        int latestId = 0;
                        if (item != null) {
                            Log.e("item not null ");
                            latestId = item.getLatestHighId();
                        }

                        // The reply arrives as type 7, which restores the send button and restarts
                        // the timer.
                        APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestId);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                    // A malformed reply restores the controls here, because no fetch follows it.
                    findViewById(R.id.prgSend).setVisibility(View.GONE);
                }
            } else {
                // No type 7 response follows a refused start, so it is handled as a failed one:
                // the send button comes back and polling goes on.
                processFinish(APIManager.CALLER_SINGLE_CONVERSATION, statusCode, response);
            }
        // 7: messages of a single conversation
        } else if (type == APIManager.CALLER_SINGLE_CONVERSATION) {

            ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
            // The button is restored for every type 7 reply, whether it succeeded or failed.
            findViewById(R.id.prgSend).setVisibility(View.GONE);

            if (statusCode == 200) {
                try {

                    JSONTokener jsonTokener = new JSONTokener(response);
                    JSONObject jsonResponse = new JSONObject(jsonTokener);

                    if (jsonResponse != null) {
                        ConversationItem retrievedItem = new ConversationItem();
                        retrievedItem.populate(jsonResponse);

                        if (retrievedItem.messageList != null) {

                            // New messages are merged into the held item; if nothing is held, the
                            // fetched item is used as it is.
                            if (item != null) {
                                item.addMessage(retrievedItem.messageList);
                            } else {
                                item = retrievedItem;
                            }

                            // The merged conversation is saved, then marked read up to its highest
                            // message id.
                            rdeApp.saveConversationItem(this, item);

                            APIManager.setConversationAsRead(app.settings.getString("account_token"), conversationId, item.getLatestHighId());
                        }
                    }

                    // The list is redrawn even when the batch added nothing.
                    if (item != null) showMessages();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // After any type 7 reply, successful or not, the flag clears and polling resumes one
            // interval later.
            isRefreshing = false;
            if (mHandler != null) {
                mHandler.removeCallbacks(refreshMessage);
                mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
            }
        // 5: message posted to the conversation; its messages are fetched as type 7
        } else if (type == APIManager.CALLER_POST_MESSAGE && statusCode == 200) {
            // edtNewMessage was looked up in onSendButtonListener before the post was made.
            edtNewMessage.setText("");
            isRefreshing = true;
            // Fetches messages newer than the held high id, or from 0 when nothing is held.
            APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + (item == null ? 0 : item.getLatestHighId()));
        } else if (type == APIManager.CALLER_POST_MESSAGE) {
            // A refused post too, as a failed type 7 response.
            processFinish(APIManager.CALLER_SINGLE_CONVERSATION, statusCode, response);
        }


    }
}
