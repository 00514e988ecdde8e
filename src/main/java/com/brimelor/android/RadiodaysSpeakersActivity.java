/*
 * Speaker list screen that keeps the inherited list behaviour and only routes navigation: back
 * simply finishes, and a selected speaker opens the Radiodays speaker details screen with that
 * speaker's id.
 */
package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimelor.android.data.SpeakerItem;

public class RadiodaysSpeakersActivity extends SpeakersActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add Image
        addImg = (ImageView) findViewById(R.id.addImg);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }


    @Override
    public void onHeaderBackButtonListener(View v) {
        onBackPressed();
    }

    @Override
    protected void startSpeakerDetailsActivity(SpeakerItem speakerItem) {
        // Unlike the route from the schedule screen, no fromSchedule flag is set here.
        Intent intent = new Intent(this, RadiodaysSpeakersDetailsActivity.class);
        intent.putExtra("speakerId", speakerItem.id);
        this.startActivity(intent);
    }

}
