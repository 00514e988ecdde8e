/*
 * Shows the conference's speakers in a list beside an A to Z index built from the first letter of
 * each speaker's last name. onCreate reads the speaker array from the programme feed once, fills
 * both lists and wires their click listeners. Tapping a speaker opens SpeakersDetailsActivity with
 * the speaker's id, and tapping a letter scrolls the speaker list to that letter's section.
 * speakerListAdapter is shared by both listeners, which rely on it to map list positions to
 * sections and letters to positions. When the app framework isn't initialised, the activity logs
 * an error and closes at once.
 */
package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.data.SpeakerItem;
import com.brimelor.android.list.AZItemAdapter;
import com.brimelor.android.list.SpeakerListAdapter;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

public class SpeakersActivity extends ConferenceActivity {

    private ListView lstAZ;
    private ListView lstSpeaker;
    /**
     * Set in onCreate only when the framework is initialised; both click listeners use it to
     * convert between list positions and sections.
     */
    SpeakerListAdapter speakerListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speaker_page);
        if ((app != null) && (app.frameworkInitialised)) {
            SpeakerItem[] speakerItems;
            // Get speakers.
            speakerItems = rdeApp.programFeed.getSpeakerItems();
            // Add speakers to list.
            lstSpeaker = (ListView) findViewById(R.id.lstSpeaker);
            speakerListAdapter =new SpeakerListAdapter(this,
                    R.id.txtSpeakerName, speakerItems);
            lstSpeaker.setAdapter(speakerListAdapter);

            lstSpeaker.setOnItemClickListener(onItemClickListener);
            // Add items for A to Z list.
            ArrayList<String> arrList = new ArrayList<String>();
            // Each index letter is the upper-cased first character of the last space-separated
            // word of a name, e.g. "Ada Lovelace" gives "L". The contains() check keeps each
            // letter once and the later sort orders them, so the loop direction doesn't change the
            // result.
            for (int i = speakerItems.length-1; i >= 0; i--) {
                String spName=speakerItems[i].name;
                String[] spNameA = spName.split(" ");
                String lastWord=spNameA[spNameA.length-1];
                String firstLetter=lastWord.substring(0, 1);
                firstLetter=firstLetter.toUpperCase();

                if (!arrList.contains(firstLetter))
                    arrList.add(firstLetter);
            }

            Collections.sort(arrList);

            lstAZ = (ListView) findViewById(R.id.lstAZ);

            lstAZ.setAdapter(new AZItemAdapter(
                    getApplicationContext(), R.id.txtLetter,arrList));
            lstAZ.setOnItemClickListener(onAZItemClickListener);
            // Get handle to the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.speakers_page_title);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // If the app isn't running anymore then close this activity.
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop call in onStop, so analytics see when this screen becomes visible
        // and when it stops being visible.
        app.analytics.sendAnalyticsStartActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.analytics.sendAnalyticsStopActivity(this);
    }

    //Start new Speaker Details Activity
    protected void startSpeakerDetailsActivity(SpeakerItem speaker) {
        Intent intent = new Intent(this, SpeakersDetailsActivity.class);
        // SpeakersDetailsActivity reads this "speakerId" key with getStringExtra, so it only finds
        // the id when speaker.id is a String.
        intent.putExtra("speakerId", speaker.id);
        startActivity(intent);
    }

    // Add a click listener to the speaker list.
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int sectionPosition, long id) {
            // Subtract the section headers above this row to get the speaker index.
            int rowPosition = sectionPosition -speakerListAdapter.getSectionForPosition(sectionPosition);
            // The index is checked against the feed's current array before use, e.g. a tap at list
            // position 5 with 2 sections above gives index 3, which is used only if the feed holds
            // at least 4 speakers and that entry isn't null.
            if (rowPosition < rdeApp.programFeed.getSpeakerItems().length &&
                    rdeApp.programFeed.getSpeakerItems()[rowPosition] != null) {
                Log.d("rdeApp.programFeed.getSpeakerItems()[rowPosition].name = " +rdeApp.programFeed.getSpeakerItems()[rowPosition].name);
                startSpeakerDetailsActivity(rdeApp.programFeed.getSpeakerItems()[rowPosition]);
            }
        }
    };

    // Add click listener to the A to Z list.
    protected AdapterView.OnItemClickListener onAZItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("onItemClick()");
            TextView txtLetter = (TextView) view.findViewById(R.id.txtLetter);
            String letter=txtLetter.getText().toString();

            // The letter comes from the tapped row's text; -1 means no speaker row matches it, and
            // the speaker list then stays where it is.
            int suggestedPosition=speakerListAdapter.getPositionForSection(letter);
            // setSelectionFromTop places the matched row 32 pixels below the top edge of the
            // speaker list.
            if(suggestedPosition!=-1)
                lstSpeaker.setSelectionFromTop(suggestedPosition,32);

        }
    };
    /**
     * The user has pressed the back button so finish this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
