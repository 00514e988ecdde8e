/*
 * Shows one speaker's details: the speaker is looked up in the programme feed by the "speakerId"
 * intent extra, and their image, name, company and description go into a list header above the
 * programme items they take part in. Tapping a programme item opens ScheduleDetailsActivity. The
 * share action fills a configured text template with the speaker's name and link. Message-me works
 * only when the speaker has a delegate id. With a saved pin it logs in through APIManager, and
 * processFinish receives the result, saves the token, loads the delegates if they aren't cached
 * yet and then opens NewMessageToSpeaker; without a pin it opens LoginActivity instead. Back
 * returns to the speakers list unless the screen was opened from the schedule.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.data.ProgrammeItem;
import com.brimelor.android.data.SpeakerItem;
import com.brimelor.android.list.SpeakerProgrammeListAdapter;
import com.brimelor.android.utils.APIManager;
import com.squareup.picasso.Picasso;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeakersDetailsActivity extends ConferenceActivity implements APIManager.AsyncResponse  {
    private ListView lstSpeakerProgramme;
    private TextView txtSpeakerDetails;
    private TextView imgWhereToCatch;
    private ImageView imgSpeakerDetailsImage;
    private TextView txtSpeakerDetailsName;
    private TextView  txtSpeakerDetailsDes;
    private ProgressDialogFragment progressDialog;
    /**
     * Stays null when there is no "speakerId" extra or the feed has no speaker with that id; the
     * share action then leaves the template's placeholders unreplaced.
     */
    SpeakerItem item;
    String speakerId =null;
    /**
     * Set only by displayMessageMe when the speaker has a delegate id; the message-me handler and
     * both login callbacks read it to decide whether to open a messaging screen.
     */
    String speakerDelegateId=null;
    protected ImageButton btnMessageMe;
    /**
     * Chooses the back navigation in onHeaderBackButtonListener: false returns to the speakers
     * list, true just closes this screen.
     */
    protected boolean fromSchedule=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speaker_detail_list);
        if ((app != null) && (app.frameworkInitialised)) {
            // Retrieve the speaker id from the intent extras.
            Intent intent = getIntent();
            // Without this extra speakerId stays null, and the programme list and header details
            // below are never filled.
            if (intent.hasExtra("speakerId")) {
                speakerId = intent.getStringExtra("speakerId");
                // Retrieve the speaker item from the id.
                if ((rdeApp != null) && (rdeApp.programFeed != null)) {
                    if(rdeApp.programFeed.getSpeakerById(speakerId)!=null) {
                        item = rdeApp.programFeed.getSpeakerById(speakerId);
                    }
                }
            }
            // Only the presence of the key is tested, so an extra of "fromSchedule" set to false
            // still makes this true.
            if (intent.hasExtra("fromSchedule")) {
                fromSchedule=true;
            }

            // Set up list.
            lstSpeakerProgramme = (ListView) findViewById(R.id.lstSpeakerProgramme);
            // Inflate and configure the header layout.
            View header = View.inflate(this, R.layout.speaker_detail_header,null);
            // The header views are assigned only here, and the setText calls further down rely on
            // them having been found.
            if (header != null) {
                imgSpeakerDetailsImage = (ImageView) header
                        .findViewById(R.id.imgSpeakerDetailsImage);
                txtSpeakerDetailsName = (TextView) header
                        .findViewById(R.id.txtSpeakerDetailsName);
                txtSpeakerDetailsDes = (TextView) header
                        .findViewById(R.id.txtSpeakerDetailsDes);
                txtSpeakerDetails = (TextView) header
                        .findViewById(R.id.txtSpeakerDetails);
                imgWhereToCatch = (TextView) header
                        .findViewById(R.id.imgWhereToCatch);
                // Add the header layout to the details list view.
                lstSpeakerProgramme.addHeaderView(header);
            }

            try {
                btnMessageMe = (ImageButton) findViewById(R.id.btnMessageMe);

            } catch (NoSuchFieldError e) {

            }

            // Add items to list; with no programme loaded yet the list and header stay empty.
            if (speakerId != null && rdeApp.programFeed != null) {
                // Starts as an empty array so the adapter always gets a non-null array when the
                // feed has no programmes for this speaker.
                ProgrammeItem[] items={};
                if (rdeApp.programFeed
                        .getProgrammesBySpeakerId(speakerId) != null) {
                    items = rdeApp.programFeed.getProgrammesBySpeakerId(speakerId);

                }else{
                    // With no programmes the "where to catch" label is hidden, which leaves just
                    // the speaker details in the header.
                    imgWhereToCatch.setVisibility(View.GONE);
                }
                lstSpeakerProgramme.setAdapter(new SpeakerProgrammeListAdapter(
                        this, R.id.txtSpeakerDetailsName, items));
                lstSpeakerProgramme.setOnItemClickListener(onItemClickListener);
                // Add details about speaker to header.
                if (rdeApp.programFeed.getSpeakerById(speakerId) != null) {
                    SpeakerItem speaker = rdeApp.programFeed.getSpeakerById(speakerId);
                    // Company and description pass through Html.fromHtml so markup in them is
                    // rendered, while the name is shown as plain text. Each field is set to ""
                    // when its value is null so it never keeps layout placeholder text.
                    if (speaker.imageUrl != null) {
                        Picasso.with(rdeApp).load(speaker.imageUrl)
                                .into(imgSpeakerDetailsImage);

                    }
                    if (speaker.name != null) {
                        txtSpeakerDetailsName.setText(speaker.name);

                    }else{
                        txtSpeakerDetailsName.setText("");
                    }

                    if (speaker.company != null) {
                        txtSpeakerDetailsDes.setText(Html.fromHtml(speaker.company));
                    }else{
                        txtSpeakerDetailsDes.setText("");
                    }

                    if (speaker.description != null) {
                        txtSpeakerDetails.setText(Html.fromHtml(speaker.description));
                    }else{
                        txtSpeakerDetails.setText("");
                    }
                    // Called only when the speaker was found; otherwise the button keeps its
                    // layout visibility and speakerDelegateId stays null.
                    displayMessageMe(speaker);
                }
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                menuResourceId = R.menu.share_menu;
                actionBar.setTitle(R.string.speaker_page_title);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);

            }
        } else {
            // If the app isn't running anymore then close this activity.
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        }

    }


    /**
     * Looks the button up again, and shows it while recording the delegate id when the speaker has
     * one; otherwise it hides it. If the layout has no such button, nothing changes and
     * speakerDelegateId stays null, so message-me can't open a messaging screen.
     */
    protected void displayMessageMe(SpeakerItem speaker) {
        Log.d("MESS displayMessageMe()");
        btnMessageMe = (ImageButton) findViewById(R.id.btnMessageMe);
        if(btnMessageMe !=null) {

            Log.d("MESS item.delegateId: " + speaker.delegateId);
            if (speaker.delegateId != null) {

                speakerDelegateId = speaker.delegateId;
                btnMessageMe.setVisibility(View.VISIBLE);
          } else {
                btnMessageMe.setVisibility(View.GONE);
            }

       }
    }

    protected void startScheduleDetailsActivity(ProgrammeItem programme) {
        Intent intent = new Intent(this, ScheduleDetailsActivity.class);
        // The programme is identified to the schedule screen by its position field, not by an id,
        // and "fromSpeaker" marks where the user came from.
        intent.putExtra("position", programme.position);
        intent.putExtra("fromSpeaker",true);
        startActivity(intent);
    }

    // Add a click listener to the speaker's programme list.
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Going through the parent instead of the adapter lets the ListView offset for the
            // header row; the header, added without data, yields null, which the check below
            // skips.
            ProgrammeItem itemAtPosition = (ProgrammeItem) parent
                    .getItemAtPosition(position);
            if (itemAtPosition != null) {
                startScheduleDetailsActivity(itemAtPosition);
            }
        }
    };

    @Override
    public void onShareButtonClick(View view) {
        Log.d("onShareButtonClick()");
        Bundle bundle = new Bundle();
        // Without a loaded config the subject and message stay empty.
        String subject = ((app != null) && (app.config != null)) ? app.config.getValue("text", "shareSubjectSpeaker") : "";
        String message = "";
        // For example, the template "Hear #SPEAKER_NAME# at #LINK#" with the name "Ana" and no
        // link gives "Hear Ana at ".
        if ((app != null) && (app.config != null)
                && (app.config.hasValue("text", "shareMessageSpeaker"))) {
            message = app.config.getValue("text", "shareMessageSpeaker");
            if (item != null) {
                if (item.name != null) {
                    message = message.replace("#SPEAKER_NAME#", item.name);
                } else {
                    message = message.replace("#SPEAKER_NAME#", "");
                }
                if (item.link != null) {
                    message = message.replace("#LINK#", item.link);
                    bundle.putString("link", item.link);
                } else {
                    message = message.replace("#LINK#", "");
                }
            }
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick which app sends the text, titled "Share".
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * The user has pressed the back button so finish this activity and, unless
     * it was opened from the schedule, return to the speakers list.
     */
    @Override
    public void onBackPressed() {
        onHeaderBackButtonListener(null);
    }

    @Override
    public void onHeaderBackButtonListener(View view) {
        Log.d("onHeaderBackButtonListener()");
        // CLEAR_TOP with SINGLE_TOP brings forward an existing speakers list in the task and
        // clears what is above it, instead of stacking a second copy; this screen then finishes.
        if(fromSchedule==false) {
            Intent i = new Intent(getApplicationContext(), SpeakersActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        }else{

            finish();
        }
    }
    /**
     * Nothing happens unless rdeApp and its settings exist. With a network connection and a saved
     * pin, it logs in in the background. Without a pin, it opens LoginActivity with the speaker's
     * delegate id. Offline, it offers the wireless settings.
     */
    public void onMessageMeListener(View view) {

        Log.d("onMessageMeListener()");
        if ((rdeApp != null) && (rdeApp.settings != null)) {
            // Only log in or message if there is a network connection.
            if (Utils.isNetworkConnected(this)) {
                if (app.settings.contains("account_pin")) {
                    // Validate pin.
                    APIManager.delegate = this;
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.init("Logging in...", null, 0);
                    progressDialog.show(getSupportFragmentManager(),
                            "ProgressDialogFragment");
                    APIManager.login(app.settings.getString("account_pin"));
                } else {
                    if (speakerDelegateId != null) {
                        Log.e("speakerDelegateId!=null" + speakerDelegateId);
                        startLoginActivity(speakerDelegateId);
                    } else {
                        Log.e("speakerDelegateId is null");
                    }

                }
            }else{
                // Display an alert dialog if the phone is currently not connected to
                // the network.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(getString(R.string.network_error_title_text));
                alertDialogBuilder
                        .setMessage(getString(R.string.network_error_message_text));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Settings...",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Start the activity to change the network settings.
                                startActivityForResult(new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS), 1234);
                            }
                        });
                alertDialogBuilder.setNegativeButton("Cancel", null);
                alertDialogBuilder.show();
            }
        }
    }
    protected void startLoginActivity(String speDelegateID) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("speakerDelegateId", speDelegateID);
        startActivity(intent);
    }

    /**
     * Handles both login and delegates results. The progress dialog is dismissed first for every
     * result, and the isAdded check keeps it from dismissing a dialog that isn't shown.
     */
    @Override
    public void processFinish(int type, int status, String output) {
        if ((progressDialog != null) && (progressDialog.isAdded()))
            progressDialog.dismiss();
        if (type == APIManager.CALLER_LOGIN) {// Login type.
            // Only HTTP status 200 counts as success; any other status shows a "Failed to login"
            // alert.
            if (status == 200) {// Success.
                Log.e("login success");
                // Login successful so retrieve the account token and save it for
                // later.
                try {
                    // A reply that isn't a JSON object returns early, so nothing is saved and no
                    // delegates or messaging screen follow.
                    JSONTokener tokener = new JSONTokener(output);
                    JSONObject finalResult = new JSONObject(tokener);
                    if (finalResult != null) {
                        try {
                            String token = (String) finalResult.get("token");
                            // The cast requires "delegateId" to be a JSON integer. Any other type
                            // throws and is caught, and then nothing is saved and nothing follows.
                            int delegateId = (Integer) finalResult
                                    .get("delegateId");
                            // Save the account token and delegate id.
                            app.settings.set("account_token", token);
                            // The same delegate id is stored under both "account_id" and "userId".
                            app.settings.set("account_id", delegateId);
                            app.settings.set("userId", delegateId);
                            app.settings.save();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // Delegates are fetched only when none are cached; that reply comes back to this
                // method as CALLER_DELEGATES because APIManager.delegate is still this activity,
                // and that branch then opens the messaging screen.
                if (rdeApp.delegates == null) {
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.init("Loading...", null, 0);
                    progressDialog.show(getSupportFragmentManager(),
                            "ProgressDialogFragment");
                    // Get delegates.
                    APIManager.delegates(app.settings.getString("account_token"));
                }else{
                    if (speakerDelegateId != null) {
                        Log.e("speakerDelegateId!=null" + speakerDelegateId);
                        Intent intent = new Intent(this, NewMessageToSpeaker.class);
                        intent.putExtra("speakerDelegateId", speakerDelegateId);
                        startActivity(intent);
                    } else {
                        Log.e("speakerDelegateId is null");
                    }

                }

            } else {
                // Failed.
                Log.e("login failed");
                if (output != null) {
                    Log.e("login failed result = " + output);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true).setMessage("Failed to login")
                        .setPositiveButton("OK", null).show();
            }
        } else if (type == APIManager.CALLER_DELEGATES) {// Get Delegates.
            // The reply must be a JSON array. If it isn't, the cached delegates stay unchanged and
            // no messaging screen opens. An entry that fails to parse is skipped, and the other
            // entries are kept.
            try {
                JSONTokener tokener = new JSONTokener(output);
                JSONArray finalResult = new JSONArray(tokener);
                ArrayList<DelegatesItem> newData = new ArrayList<DelegatesItem>();
                for (int i = 0; i < finalResult.length(); i++) {
                    try {
                        DelegatesItem item = new DelegatesItem();
                        item.populate(finalResult.getJSONObject(i));
                        newData.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                if (newData != null) {
                    // The list is copied into an array of the same size, then sorted by name so
                    // later lookups see the delegates alphabetically.
                    rdeApp.delegates = new DelegatesItem[newData.size()];
                    rdeApp.delegates = newData.toArray(rdeApp.delegates);

                    rdeApp.sortDelegateNameAlphabetically();
                }
                if (app.settings.contains("lastHighId")) {
                    // Get the saved last high id.
                    app.settings.getString("lastHighId");
                }

                // This ends in the same step as the cached-delegates path after login, so both
                // routes open the message screen for this speaker.
                if (speakerDelegateId != null) {
                    Log.e("speakerDelegateId!=null" + speakerDelegateId);
                    Intent intent = new Intent(this, NewMessageToSpeaker.class);
                    intent.putExtra("speakerDelegateId", speakerDelegateId);
                    startActivity(intent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
