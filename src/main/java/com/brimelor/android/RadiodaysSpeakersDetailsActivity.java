/*
 * Speaker details screen that sends its navigation to the Radiodays screens: back finishes, a
 * session opens the schedule details for that session's position, and a login request opens the
 * login screen with the speaker delegate id.
 */
package com.brimelor.android;

import android.content.Intent;
import android.view.View;

import com.brimelor.android.data.ProgrammeItem;
import com.renvolia.framework.utils.Log;

public class RadiodaysSpeakersDetailsActivity extends SpeakersDetailsActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Back Button Listener
     *
     * @param v
     */
    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");
        this.onBackPressed();
    }

    @Override
    protected void startScheduleDetailsActivity(ProgrammeItem pItem) {
        Intent intent = new Intent(this, RadiodaysScheduleDetailsActivity.class);
        intent.putExtra("position", pItem.position);
        // The fromSpeaker flag marks that the schedule details were reached from a speaker.
        intent.putExtra("fromSpeaker", true);
        startActivity(intent);
    }

    @Override
    protected void startLoginActivity(String speakerDelegate){
        Intent i = new Intent(this, RadiodaysLoginActivity.class);
        i.putExtra("speakerDelegateId", speakerDelegate);
        this.startActivity(i);
    }

}
