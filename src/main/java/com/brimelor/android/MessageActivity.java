/*
 * Shows the signed-in user's conversation list and keeps it current by polling the messaging API.
 * On the first resume it loads the delegate list if it is not cached, then the conversations;
 * later resumes restart a self-rescheduling refresh on a main-thread Handler. Every API reply
 * arrives in processFinish, which the activity receives because it registers itself as
 * APIManager's static delegate on each resume. processFinish parses the JSON, updates the shared
 * rdeApp caches and the list view, re-logs in with the stored PIN when a token is rejected, and
 * sends the user to the login screen when the PIN itself is rejected. The isRefreshing flag keeps
 * a single request chain in flight, and isPaused stops the polling loop.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.data.ConversationOverviewItem;
import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.list.ConversationAdapter;
import com.brimelor.android.utils.APIManager;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageActivity extends ConferenceActivity implements APIManager.AsyncResponse  {

    /**
     * Stays null until the first conversations reply is shown, so onResume uses it to tell a first
     * load from a return to an already filled list.
     */
    protected ListView lstMessages;
    protected ConversationAdapter conversationAdapter;
    /**
     * At most one progress dialog is kept; every place that shows a new one dismisses the previous
     * one first so they do not stack.
     */
    private ProgressDialogFragment progressDialog;
    private TextView txtNoMessage;
    /**
     * Created when the activity is constructed, so it runs its posts on the main thread; it drives
     * the refreshMessages polling loop.
     */
    private Handler mHandler = new Handler();
    /**
     * True while a delegates or conversations request chain is outstanding; reset by a
     * conversations reply, a delegates parse failure or a null result, so overlapping polls do not
     * fire duplicate requests.
     */
    boolean isRefreshing = false;
    /**
     * Checked by refreshMessages before it does anything, so a run that is already queued after
     * onPause neither requests nor reschedules.
     */
    boolean isPaused = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.message_page);

        // Check app is still in memory
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        txtNoMessage = (TextView) findViewById(R.id.txtNoMessage);

        // Re-send the user id if it isn't registered yet or the alerts registration id has changed
        if (app.settings != null && (!app.settings.contains("UserIdRegisteredWithAIM") ||
                app.settings.getString("AlertsRegistrationID") != null && app.settings.getString("UserIdAlertsRegistrationID") != null &&
                        !app.settings.getString("AlertsRegistrationID").equals(app.settings.getString("UserIdAlertsRegistrationID")))) {
            int userId = app.settings.getInt("userId");
            if (userId != -1) {
                sendUserId(userId);
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        Log.d("onResume()");
        super.onResume();
        // APIManager holds one static callback, so each resume points it back at this activity
        // after another screen may have taken it over.
        APIManager.delegate = this;
        isPaused = false;

        if (lstMessages == null) {

            // The loading dialog is posted to the main looper rather than shown inline, so it
            // appears on a later pass of the loop after onResume returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismiss();
                    }

                    progressDialog = new ProgressDialogFragment();
                    progressDialog.init("Loading...", null, 0);
                    progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");

                }
            });

            if(!isRefreshing) {
                isRefreshing = true;

                // Delegates are fetched first when the shared cache is empty; that reply then
                // requests the conversations itself, so both paths end in a conversations request.
                if (rdeApp.delegates == null) {

                    APIManager.delegates(app.settings.getString("account_token"));

                } else {

                    APIManager.getAllConversations(app.settings.getString("account_token"));

                }
            }

        } else if (mHandler != null) {

            // Removing before posting keeps a single copy of the refresh runnable queued and runs
            // one refresh right away.
            mHandler.removeCallbacks(refreshMessages);
            mHandler.post(refreshMessages);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        if (mHandler != null)
            mHandler.removeCallbacks(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isPaused = true;

        if (mHandler != null)
            mHandler.removeCallbacks(null);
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
     * May be called from any thread; the work runs on the UI thread. A non-empty list shows the
     * ListView and hides the empty text, builds the adapter on first use or refreshes it
     * afterwards; an empty list does the reverse.
     */
    public void showMessageList(final ArrayList<ConversationOverviewItem> conversations) {

        Log.e("showMessageList");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Looked up again each time because this assignment also marks that the first load
                // has completed.
                lstMessages = (ListView) findViewById(R.id.lstMessages);

                txtNoMessage = (TextView) findViewById(R.id.txtNoMessage);
                if (conversations.size() > 0) {
                    if (lstMessages.getVisibility() != View.VISIBLE) {
                        lstMessages.setVisibility(View.VISIBLE);
                        txtNoMessage.setVisibility(View.GONE);
                    }

                    if (lstMessages.getAdapter() == null) {
                        initAdapter(conversations);
                    } else {
                        conversationAdapter.refresh(conversations);
                    }

                } else {

                    if(lstMessages.getVisibility() != View.INVISIBLE) {
                        lstMessages.setVisibility(View.INVISIBLE);
                        txtNoMessage.setVisibility(View.VISIBLE);
                    }

                }
            }});
    }

    /**
     * Hook called with the sorted conversations before the list is shown; it does nothing here and
     * can be overridden by subclasses.
     */
    protected void updateHeader(ArrayList<ConversationOverviewItem> activeMessages) { }


    protected void initAdapter(final ArrayList<ConversationOverviewItem> convs) {
        conversationAdapter = new ConversationAdapter(MessageActivity.this, R.id.txtMessageName, convs);
        lstMessages.setAdapter(conversationAdapter);

        lstMessages.setOnItemClickListener(onMessagesListItemClickListener);
    }



    /**
     * Resolves the tapped row through rdeApp.conViewItem, which is built from the same sorted list
     * handed to showMessageList; the length check drops a tap whose position lies beyond that
     * array.
     */
    public AdapterView.OnItemClickListener onMessagesListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Start message activity for the required Conversation
            if(position<rdeApp.conViewItem.length) {
                int conversationId = rdeApp.conViewItem[position].conversationId;
                startMessageViewActivity(conversationId);
            }

        }

    };

    protected void startMessageViewActivity(int conversationId) {
        Intent messageViewActivity = new Intent(this, MessageViewActivity.class);
        messageViewActivity.putExtra("conversationId", conversationId);

        startActivity(messageViewActivity);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Clears the stored PIN, token and ids and drops the cached delegates, so the next sign-in
     * reloads the delegate list before conversations.
     */
    public void onLogoutButtonListener(View view) {
        Log.d("onLogoutButtonListener()");

        // Log out of the messaging management system
        app.settings.delete("account_pin");
        app.settings.delete("account_token");
        app.settings.delete("account_id");
        app.settings.delete("userId");
        app.settings.save();
        rdeApp.delegates = null;

        startMainActivity();
    }

    protected void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        finish();
    }

    public void onNewMessageListener(View view) {
        Log.d("onNewMessageListener()");

        Intent newMessageActivity = new Intent(this, NewMessageDelegateActivity.class);
        startActivity(newMessageActivity);
    }

    /**
     * Self-rescheduling poll: every run posts itself again after rdeApp.messageRefreshInterval
     * milliseconds, and still reschedules when a request is already in flight, so only isPaused
     * ends the loop.
     */
    Runnable refreshMessages = new Runnable() {
        public void run() {

            if (!isPaused) {

                if(!isRefreshing) {
                    isRefreshing = true;
                    APIManager.getAllConversations(app.settings.getString("account_token"));

                }

                if (mHandler != null) {
                    // Removing before postDelayed keeps one pending copy even when this runnable
                    // and processFinish both schedule a run.
                    mHandler.removeCallbacks(refreshMessages);
                    mHandler.postDelayed(refreshMessages, rdeApp.messageRefreshInterval); // refresh time
                }
            }
        }
    };

    @Override
    public void processFinish(int remoteHandlerID, int requestStatus, String result) {
        Log.e("Message processFinish remoteHandlerID = " + remoteHandlerID + " , requestStatus = " + requestStatus);
        // Custom processing for ResponseHandler commands
        try {

            if (result != null) {

                // Token rejected: log in again with the stored PIN
                if (remoteHandlerID != APIManager.CALLER_LOGIN && requestStatus == 401) {

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null && progressDialog.isAdded()) {
                                progressDialog.dismiss();
                            }

                            progressDialog = new ProgressDialogFragment();
                            progressDialog.init("Logging in...", null, 0);
                            progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
                        }
                    });

                    APIManager.login(app.settings.getString("account_pin"));

                    return;
                }

                if (remoteHandlerID == APIManager.CALLER_DELEGATES) {
                    ArrayList<DelegatesItem> delegates;
                    try {

                        JSONTokener tokener = new JSONTokener(result);
                        JSONArray jsonArray = new JSONArray(tokener);

                        delegates = new ArrayList<DelegatesItem>();

                        // A malformed entry is printed and skipped, so one bad delegate does not
                        // discard the whole list; only an unparseable array reaches the outer
                        // catch.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                DelegatesItem delegateObject = new DelegatesItem();
                                delegateObject.populate(jsonArray.getJSONObject(i));
                                delegates.add(delegateObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }


                        if (delegates != null) {

                            // Remove current user from list of delegates
                            if (app.settings.getInt("account_id") != -1) {

                                // Iterates over a copy because removing from the list being
                                // iterated would throw ConcurrentModificationException; every
                                // entry whose id equals the stored account id is removed, so the
                                // user never appears as their own recipient.
                                ArrayList<DelegatesItem> copyList = new ArrayList<>(delegates);

                                for (DelegatesItem delegateItem:copyList) {
                                    if(delegateItem.id==app.settings.getInt("account_id")){
                                        delegates.remove(delegateItem);
                                    }
                                }

                            }

                            // The array is sized from the filtered list, so toArray fills it in
                            // place, and is then sorted by name in the shared app object.
                            rdeApp.delegates = new DelegatesItem[delegates.size()];
                            rdeApp.delegates = delegates.toArray(rdeApp.delegates);

                            rdeApp.sortDelegateNameAlphabetically();
                        }

                        // Kept true because the chain continues straight into the conversations
                        // request below.
                        isRefreshing = true;

                        APIManager.getAllConversations(app.settings.getString("account_token"));



                    } catch (JSONException e) {
                        e.printStackTrace();

                        // The next resume asks again.
                        if(progressDialog != null && progressDialog.isAdded()) {
                            progressDialog.dismiss();
                        }
                        isRefreshing = false;
                    }

                } else if (remoteHandlerID == APIManager.CALLER_ALL_CONVERSATIONS) {

                    if(progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismiss();
                    }
                    try {

                        JSONTokener tokener = new JSONTokener(result);
                        JSONArray jsonArray = new JSONArray(tokener);

                        ArrayList<ConversationOverviewItem> conversationOverviewList = new ArrayList<>();

                        // As with delegates, a single unparseable conversation is skipped while
                        // the rest are still shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ConversationOverviewItem conversationOverviewObject = new ConversationOverviewItem();

                            try {
                                conversationOverviewObject.populate(jsonArray.getJSONObject(i));
                                conversationOverviewList.add(conversationOverviewObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // Sorting happens before the list is shown and before conViewItem is
                        // filled, so tap positions and array indexes follow the same order.
                        Collections.sort(conversationOverviewList);
                        updateHeader(conversationOverviewList);
                        showMessageList(conversationOverviewList);
                        rdeApp.conViewItem = new ConversationOverviewItem[conversationOverviewList.size()];
                        rdeApp.conViewItem = conversationOverviewList.toArray(rdeApp.conViewItem);

                        // Posting the next refresh only after a good parse means a JSON failure on
                        // the first load leaves the periodic polling off until the next onResume.
                        isRefreshing = false;

                        if (mHandler != null) {
                            mHandler.removeCallbacks(refreshMessages);
                            mHandler.postDelayed(refreshMessages, rdeApp.messageRefreshInterval); // refresh time
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        isRefreshing = false;

                        // On a whole-array parse failure the screen falls back to the empty-state
                        // text instead of leaving stale rows visible.
                        lstMessages = (ListView) findViewById(R.id.lstMessages);
                        lstMessages.setVisibility(View.INVISIBLE);
                        txtNoMessage.setVisibility(View.VISIBLE);

                    }
                }else if(remoteHandlerID == APIManager.CALLER_LOGIN){
                    if(requestStatus==200){
                        Log.e("login success");

                        try {

                            // The token and delegateId are stored under three keys: the same
                            // delegateId is saved as both account_id and userId.
                            JSONTokener tokener = new JSONTokener(result);
                            JSONObject jsonObj = new JSONObject(tokener);
                            if(jsonObj!=null) {

                                try {

                                    //get Token, use it to get messages
                                    String token = (String) jsonObj.get("token");
                                    // A missing field, or one of another type that fails the cast,
                                    // is printed and skipped, and the fetch below still runs with
                                    // whichever token is stored.
                                    int delegateId = (Integer) jsonObj.get("delegateId");

                                    app.settings.set("account_token", token);
                                    app.settings.set("account_id", delegateId);
                                    app.settings.set("userId", delegateId);

                                    app.settings.save();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Resumes the interrupted load the same way onResume starts it: delegates
                        // first if the cache is empty, otherwise conversations.
                        if (rdeApp.delegates == null) {

                            APIManager.delegates(app.settings.getString("account_token"));

                        } else {

                            APIManager.getAllConversations(app.settings.getString("account_token"));

                        }

                    }else if(requestStatus == 401){
                        //Ask user to login again

                        //Login fail, pin is wrong,
                        new AlertDialog.Builder(MessageActivity.this)
                                .setCancelable(false)
                                .setMessage("Your login PIN is incorrect. Please login again to continue using the messaging service.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Keeps the stored PIN but clears the token and ids, then
                                        // opens the login screen with CLEAR_TOP and SINGLE_TOP so
                                        // it is reused if already on the back stack and the
                                        // activities above it are closed.
                                        app.settings.delete("account_token");
                                        app.settings.delete("account_id");
                                        app.settings.delete("userId");
                                        app.settings.save();
                                        dialog.cancel();
                                        Intent goToLoginActivity = new Intent(MessageActivity.this,
                                                LoginActivity.class);
                                        goToLoginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(goToLoginActivity);
                                        finish();
                                    }
                                }).show();

                    }
                }
            } else {
                // No answer (no network): the next refresh or resume asks again.
                if(progressDialog != null && progressDialog.isAdded()) {
                    // With the dialog dismissed and the flag cleared, the next refreshMessages run
                    // or resume can send a new request.
                    progressDialog.dismiss();
                }
                isRefreshing = false;
            }

        } catch (Exception e) {
            // Any exception escaping the branches above is printed and swallowed, so a bad reply
            // cannot crash the callback.
            e.printStackTrace();
        }
    }
}
