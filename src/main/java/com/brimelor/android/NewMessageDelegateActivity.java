/*
 * Lets the user pick up to five delegates from a sectioned list with an A–Z jump index, flip to a
 * compose view listing them, and send a message through APIManager. The send starts a new
 * conversation while conversationId is -1, or posts into the known conversation otherwise. Server
 * replies come back through processFinish, which fetches messages newer than the cached
 * conversation's latest id, merges and saves them, marks them read and redraws the list. A
 * Handler-posted refreshMessage repeats that fetch on a fixed interval, gated by the shared
 * isPaused and isRefreshing flags. Every path that handles a single-conversation reply reposts the
 * timer.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brimelor.android.data.ConversationItem;
import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.list.AZItemAdapter;
import com.brimelor.android.list.DelegatesAdapter;
import com.brimelor.android.list.MessageAdapter;
import com.brimelor.android.utils.APIManager;
import com.brimelor.android.widget.PredicateLayout;
import com.renvolia.framework.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implementing APIManager.AsyncResponse lets onResume register this activity as
 * APIManager.delegate, so every API reply started here arrives in processFinish.
 */
public class NewMessageDelegateActivity extends ConferenceActivity implements APIManager.AsyncResponse {

    private EditText edtNewMessage;
    private DelegatesAdapter delegateAdapter;
    private ListView lstAZ;
    private ListView lstMessages;
    private ListView lstDelegates;
    private ViewFlipper flpNewMessage;
    private String msgInput = "";
    /**
     * Stays -1 until the server returns an id for a new conversation; while it is -1, a send
     * starts a conversation and the refresh timer skips fetching.
     */
    int conversationId = -1;
    /**
     * Cached conversation, either loaded in onResume or adopted from the first fetched reply; its
     * latest high id is sent as the starting point of each fetch.
     */
    private ConversationItem item;
    private Handler mHandler = new Handler();
    /**
     * Set just before a single-conversation fetch and cleared when its reply is handled, so the
     * timer never starts a second fetch while one is outstanding.
     */
    boolean isRefreshing = false;
    /**
     * Checked by refreshMessage so a callback that still runs after onPause neither fetches nor
     * reschedules itself.
     */
    boolean isPaused = false;
    /**
     * Delegate ids in the order they were picked; the list listener caps it at five, and this
     * order is used for the recipient labels and the id array sent with a new conversation.
     */
    private ArrayList<Integer> selectedDelegates = new ArrayList<>();
    /**
     * Compared with String.length(), so the limit counts UTF-16 chars.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;


    public AdapterView.OnItemClickListener onDelegateListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            DelegatesItem item;
            // The adapter's section number for the tapped row is subtracted to turn the list
            // position into an item index; for example, position 7 in section 2 maps to item 5.
            int selectedPosition = position - delegateAdapter.getSectionForPosition(position);
            Log.e("onDelegateListListener onDelegateListListener");
            item = delegateAdapter.getItemAtPosition(selectedPosition);
            if (selectedDelegates.contains(item.id)) {
                // Boxing the id selects remove(Object), which removes that value; passing the bare
                // int would call remove(int) and remove by index instead.
                selectedDelegates.remove(new Integer(item.id));
                reloadRecipient();
                item.selected = false;
            } else if (selectedDelegates.size() < 5) {
                selectedDelegates.add(new Integer(item.id));
                addRecipient(item.id);
                item.selected = true;
            } else {
                new AlertDialog.Builder(NewMessageDelegateActivity.this)
                        .setCancelable(true)
                        .setMessage("You can only select a maximum of 5 delegates. Click on a delegate in the list or at the top of the screen to remove them from this message.")
                        .setPositiveButton("OK", null)
                        .show();
            }
            // Redraws the rows so the changed selected flag shows.
            delegateAdapter.notifyDataSetChanged();
        }
    };

    protected AdapterView.OnItemClickListener onAZItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            Log.d("onItemClick()");

            TextView txtLetter;
            int itemPosition;

            txtLetter = (TextView) v.findViewById(R.id.txtLetter);
            // The tapped row's letter is looked up as a section; -1 means no delegate falls under
            // that letter, and the list is then left where it is.
            itemPosition = delegateAdapter.getPositionForSection(txtLetter.getText().toString());
            if (itemPosition != -1) {
                // Scrolls so the first delegate of that letter sits 32 pixels below the list's top
                // edge.
                lstDelegates.setSelectionFromTop(itemPosition, 32);
            }
        }
    };

    private View.OnClickListener OnSelectedDelegateNameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int delegateID;
            DelegatesItem delegateRow;

            // Only views tagged with a delegate id are handled; the tag must be a String holding
            // digits, or the cast or parseInt throws.
            if (v != null && v.getTag() != null) {

                delegateID = Integer.parseInt((String) v.getTag());
                delegateRow = delegateAdapter.getItemById(delegateID);

                // Ids the adapter does not know, or that are not currently selected, are ignored.
                if (delegateRow != null && selectedDelegates.contains(delegateRow.id)) {
                    selectedDelegates.remove(new Integer(delegateRow.id));
                    delegateRow.selected = false;
                    reloadRecipient();
                    delegateAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_message_page);

        // When the framework is not initialised, the activity finishes before any list is built,
        // so the later callbacks must not assume the adapters exist.
        if (app != null && app.frameworkInitialised) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The ArrayList is new but holds the same DelegatesItem objects as rdeApp.delegates,
            // so selected flags set on this screen also change the shared array.
            delegateAdapter = new DelegatesAdapter(this, R.id.txtDelegateName, new ArrayList<DelegatesItem>(Arrays.asList(rdeApp.delegates)));
            lstDelegates = (ListView) findViewById(R.id.lstDelegates);
            lstDelegates.setAdapter(delegateAdapter);
            lstDelegates.setOnItemClickListener(onDelegateListListener);
            lstAZ = (ListView) findViewById(R.id.lstAZ);
            // The adapter's sections are cast to String[]; the letters come from the same adapter
            // that the A–Z listener queries, so each letter resolves to a section.
            lstAZ.setAdapter(new AZItemAdapter(this, R.id.txtLetter, new ArrayList<String>(Arrays.asList((String[]) delegateAdapter.getSections()))));
            lstAZ.setOnItemClickListener(onAZItemClickListener);
        } else {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        } // end if
    }

    @Override
    public void onResume() {
        Log.d("onResume()");
        super.onResume();

        // With a known conversation, the stored copy is reloaded and its id is saved as current;
        // onDestroy removes that setting again.
        if (conversationId != -1) {
            item = rdeApp.loadConversation(this, conversationId);
            app.settings.set("currentConversationId", conversationId);
            app.settings.save();
        }

        // APIManager.delegate is a single static slot, so replies go to whichever activity resumed
        // last.
        APIManager.delegate = this;
        isPaused = false;

        flpNewMessage = (ViewFlipper) findViewById(R.id.flpNewMessage);

        // Set up refresh message timer (checks for new messages if not paused and is ready to refresh)
        if (mHandler != null) {
            // Removing first keeps a resume from queuing a second copy of the timer.
            mHandler.removeCallbacks(refreshMessage);
            mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag covers a refresh callback that may already be running; removing callbacks only
        // stops queued ones.
        isPaused = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isPaused = true;
        // The current-conversation setting exists only while this activity lives.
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
        // Paired with the stop call in onStop, so each visible period is reported once.
        app.analytics.sendAnalyticsStartActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.analytics.sendAnalyticsStopActivity(this);
    }


    public void addRecipient(final int delegateID){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void reloadRecipient(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void showMessages() {
        Log.e("showMessages()");
        // Nothing is drawn until a conversation is cached.
        if (item != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    lstMessages = (ListView) findViewById(R.id.lstMessages);

                    // Sorts the shared message list in place by its natural order before it is
                    // handed to the adapter.
                    Collections.sort(item.messageList);

                    int delegateId = app.settings.getInt("account_id");

                    // The adapter is created on the first call only; later calls hand the
                    // re-sorted list to refresh instead of replacing the adapter.
                    if (lstMessages.getAdapter() == null) {
                        MessageAdapter adapter = new MessageAdapter(NewMessageDelegateActivity.this, R.id.txtReceiveName, item.messageList, delegateId);
                        lstMessages.setAdapter(adapter);
                    } else {
                        ((MessageAdapter) lstMessages.getAdapter()).refresh(item.messageList);
                    }
                }
            });
        }
    }

    public void onWriteMessageButtonListener(final View v) {
        Log.d("onWriteMessageButtonListener()");

        // Composing needs at least one recipient; with none, only the dialog appears and the view
        // does not flip.
        if (selectedDelegates.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flpNewMessage == null) {
                        flpNewMessage = (ViewFlipper) findViewById(R.id.flpNewMessage);
                    }
                    // Moves the flipper to its next child, the compose page.
                    flpNewMessage.showNext();

                    PredicateLayout lytReceipientList = (PredicateLayout) findViewById(R.id.lytReceipientList);
                    TextView[] txtList = new TextView[selectedDelegates.size()];

                    // The padding dimension is already in pixels for the screen's density, and is
                    // rounded to the nearest pixel. For example, 3dp × 2.0 + 0.5 = 6.5 truncates to 6.
                    int leftM = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);
                    // All four sides use the same dimension, so margins and padding are equal on
                    // every side.
                    int rightM = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);
                    int topM = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);
                    int bottomM = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);

                    for (int i = 0; i < txtList.length; i++) {
                        txtList[i] = new TextView(NewMessageDelegateActivity.this);

                        // Ids with no name found get no label, and their array slot is never added
                        // to the layout.
                        if (rdeApp.getDelegateNameById(selectedDelegates.get(i)) != null) {
                            txtList[i].setText(rdeApp.getDelegateNameById(selectedDelegates.get(i)));

                            // Create layout params and set the margin
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(leftM, topM, rightM, bottomM);

                            txtList[i].setLayoutParams(params);
                            txtList[i].setPadding(leftM, topM, rightM, bottomM);
                            txtList[i].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
                            txtList[i].setTextColor(getResources().getColor(R.color.message_recipient_text));
                            txtList[i].setMaxLines(1);
                            // COMPLEX_UNIT_PX is used because getDimension already returns pixels;
                            // using SP here would scale the size a second time.
                            txtList[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));

                            lytReceipientList.addView(txtList[i]);
                        }
                    }
                }
            });
        } else {

            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage("Please select at least one recipient")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the header handler so the selection is cleared and the
        // timer stopped before finishing.
        onHeaderBackButtonListener(null);
    }

    public void onHeaderCancelButtonListener(View v) {
        Log.d("onHeaderCancelButtonListener");
        onHeaderBackButtonListener(null);
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");

        // Clear the delegate selection before leaving
        for (DelegatesItem item : rdeApp.delegates) {
            // Because these flags live on the shared objects in rdeApp.delegates, a selection left
            // set here would carry over to any later screen built from that array.
            if (item.selected) {
                item.selected = false;
            }
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
        }

        finish();
    }

    public void onSendButtonListener(View v) {
        Log.d("onSendButtonListener()");


        // The timer is stopped for the send; handling a single-conversation reply reposts it.
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
        }

        edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
        if (edtNewMessage != null && edtNewMessage.getText() != null) {
            msgInput = edtNewMessage.getText().toString();
            int[] selIntArray;

            // Empty text and text over the limit only show a toast; for example, a 512-char
            // message reports both 500 and 512, and nothing is sent.
            if (msgInput.length() == 0) {
                Toast.makeText(thisActivity, "Please enter a message...", Toast.LENGTH_SHORT).show();
            } else if (msgInput.length() > MAX_MESSAGE_LENGTH) {
                Toast.makeText(thisActivity, "You can only send messages up to " + MAX_MESSAGE_LENGTH + " characters long. Your message is " + msgInput.length() + " characters long.", Toast.LENGTH_SHORT).show();
            } else {

                // The boxed ids are copied into an int array in selection order for the API call.
                selIntArray = new int[selectedDelegates.size()];
                Iterator<Integer> it = selectedDelegates.iterator();
                for (int i = 0; i < selIntArray.length; i++) {
                    selIntArray[i] = it.next();
                }

                ((Button) v).setText("");
                // The button text is blanked and a progress view shown; the single-conversation
                // reply or a JSON failure on a new conversation restores them.
                findViewById(R.id.prgSend).setVisibility(View.VISIBLE);

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtNewMessage)).getWindowToken(), 0);

                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmSSS");
                Date date = new Date();

                // The id sent with the request is the account id, a colon and the current time
                // formatted with the pattern above.
                String uniqueId = app.settings.getInt("account_id") + ":" + dateFormat.format(date);
                Log.e("uniqueId = " + uniqueId);

                // Recipients are sent only when starting a conversation; a post to an existing
                // conversation sends just its id.
                if (conversationId == -1) {
                    Log.d("conversationId == -1");
                    APIManager.conversation(app.settings.getString("account_token"), msgInput, selIntArray, uniqueId);
                } else {
                    Log.d("conversationId != -1");
                    APIManager.postMessage(app.settings.getString("account_token"), conversationId, msgInput, uniqueId);
                }

            }
        }
    }

    @Override
    public void processFinish(int callerId, int responseCode, String response) {
        Log.e("processFinish(" + responseCode + ", " + response + ")");
        Log.e("callerId: " + callerId);
        // 3: start new conversation
        if (callerId == APIManager.CALLER_START_NEW_CONVERSATION) {
            Log.e("CALLER_START_NEW_CONVERSATION");
            if (responseCode == 200) {
                try {
                    JSONTokener tokener = new JSONTokener(response);
                    JSONObject jsonResponse = new JSONObject(tokener);
                    if (jsonResponse != null) {
                        Log.e(jsonResponse.toString(2));
                        // A reply without conversationId throws JSONException, which the catch
                        // below handles by restoring the send button.
                        conversationId = (Integer) jsonResponse.get("conversationId");

                        // Recording the new id lets the timer and later sends use this
                        // conversation.
                        if (conversationId != -1) {
                            app.settings.set("currentConversationId", conversationId);
                            app.settings.save();
                        }

                        Log.e("conversationId = " + conversationId);

                        if (edtNewMessage == null) {
                            edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
                        }
                        edtNewMessage.setText("");


                        // 0 is sent when no conversation is cached yet.
                        int latestMessageId = 0;
                        if (item != null) {
                            Log.e("item not null ");
                            latestMessageId = item.getLatestHighId();
                        }

                        // Marking the fetch as outstanding keeps the timer from starting a
                        // parallel one before this reply arrives.
                        isRefreshing = true;
                        APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestMessageId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                    findViewById(R.id.prgSend).setVisibility(View.GONE);
                }
            } else {
                // No caller 7 response follows a refused start, so it is handled as a failed one:
                // the send button comes back and the refresh timer is posted again.
                processFinish(APIManager.CALLER_SINGLE_CONVERSATION, responseCode, response);
            }
        // 7: single conversation messages
        } else if (callerId == APIManager.CALLER_SINGLE_CONVERSATION) {
            Log.e("CALLER_SINGLE_CONVERSATION");
            ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
            findViewById(R.id.prgSend).setVisibility(View.GONE);

            if (responseCode == 200) {
                try {
                    JSONTokener tokener = new JSONTokener(response);
                    JSONObject jsonResponse = new JSONObject(tokener);
                    if (jsonResponse != null) {

                        ConversationItem conversationItem = new ConversationItem();
                        conversationItem.populate(jsonResponse);

                        // Add new messages to current
                        if (conversationItem.id == conversationId && conversationItem.messageList != null && conversationItem.messageList.size() > 0) {
                            if (item != null) {
                                item.addMessage(conversationItem.messageList);
                            } else {
                                // On the first reply with messages, the parsed conversation
                                // becomes the cached item.
                                item = conversationItem;
                            }

                            // The merged conversation is saved, then marked read up to its newest
                            // message id.
                            rdeApp.saveConversationItem(this, item);

                            APIManager.setConversationAsRead(app.settings.getString("account_token"), conversationId, item.getLatestHighId());
                        }
                    }
                    showMessages();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The flag is cleared and the timer reposted for every outcome, including failures
            // passed on from the start and post branches.
            isRefreshing = false;
            if (mHandler != null) {
                mHandler.removeCallbacks(refreshMessage);
                mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
            }

        // 5: post message
        } else if (callerId == APIManager.CALLER_POST_MESSAGE) {
            Log.e("callerId == APIManager.CALLER_POST_MESSAGE");
            // Both 204 and 200 count as a successful post; any other code leaves the text box as
            // it is and is handled as a failed caller 7 response.
            if (responseCode == 204 || responseCode == 200) {
                // Set before clearing the text so a timer tick cannot start a fetch alongside this
                // one.
                isRefreshing = true;
                if (edtNewMessage == null) {
                    edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
                }
                edtNewMessage.setText("");

                int latestMessageId = 0;
                if (item != null) {
                    latestMessageId = item.getLatestHighId();
                }
                APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestMessageId);
            } else {
                processFinish(APIManager.CALLER_SINGLE_CONVERSATION, responseCode, response);
            }
        }
    }

    /**
     * Runs on the main thread through mHandler and reschedules itself after each run while the
     * activity is not paused.
     */
    Runnable refreshMessage = new Runnable() {
        @Override
        public void run() {
            Log.e("refreshMessage()");
            Log.e("isPaused: " + isPaused);
            // A paused run neither fetches nor reposts, so onResume must post the timer again.
            if (!isPaused) {

                // With no conversation yet, or a fetch still outstanding, this tick only
                // reschedules.
                if (conversationId != -1 && !isRefreshing) {
                    Log.e("Refreshing");
                    isRefreshing = true;
                    int latestMessageId = 0;
                    if (item != null) {
                        Log.e("item not null ");
                        latestMessageId = item.getLatestHighId();
                    }
                    APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestMessageId);
                }

                // Update timer
                if (mHandler != null) {
                    mHandler.removeCallbacks(refreshMessage);
                    mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
                }
            }
        }
    };

}
