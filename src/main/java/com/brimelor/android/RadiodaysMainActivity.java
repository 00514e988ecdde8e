/*
 * Overrides the home screen so that each home button and start hook opens the Radiodays version of
 * a screen instead of the base one. The button handlers log and start their screen without
 * finishing the home screen, so back comes here again. configureStations handles the home screen
 * being opened by a rating reminder alarm, which addRatingReminder in ScheduleDetailsActivity sets
 * up with the launch intent.
 */
package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvolia.framework.utils.Log;

/**
 * The launcher: the home screen, whose buttons and start hooks open the Radiodays screens.
 */
public class RadiodaysMainActivity extends MainActivity {

    @Override
    public void onHomeScheduleButtonListener(View view) {
        Log.d("onHomeScheduleButtonListener()");
        startActivity(new Intent(this, RadiodaysScheduleActivity.class));
    }

    @Override
    public void onHomeSpeakersButtonListener(View view) {
        Log.d("onHomeSpeakersButtonListener()");
        startActivity(new Intent(this, RadiodaysSpeakersActivity.class));
    }

    @Override
    public void onHomePlannerButtonListener(View view) {
        Log.d("onHomePlannerButtonListener()");
        startActivity(new Intent(this, RadiodaysPlannerActivity.class));
    }

    @Override
    public void onHomeMoreButtonListener(View view) {
        Log.d("onHomeMoreButtonListener()");
        startActivity(new Intent(this, RadiodaysMoreActivity.class));
    }

    @Override
    protected void startLoginActivity() {
        startActivity(new Intent(this, RadiodaysLoginActivity.class));
    }

    @Override
    protected void startMessageActivity() {
        startActivity(new Intent(this, RadiodaysMessageActivity.class));
    }

    /**
     * Opened with "rateSession" (a rating reminder), the session's details come up to rate it.
     */
    @Override
    protected void configureStations() {
        // getExtras is null when the intent carries no extras, so the check comes before
        // containsKey.
        Bundle extras = getIntent().getExtras();
        // Only the key's presence is tested, not its boolean value; if position is missing, getInt
        // gives 0, the first feed position.
        if (extras != null && extras.containsKey("rateSession")) {
            Intent intent = new Intent(this, RadiodaysScheduleDetailsActivity.class);
            intent.putExtra("rateSession", true);
            // The feed position that the reminder alarm was set with, which the details screen
            // uses to find the item.
            intent.putExtra("position", extras.getInt("position"));
            // In ScheduleDetailsActivity, fromPlanner false means that removing the item from the
            // planner leaves the screen open.
            intent.putExtra("fromPlanner", false);
            startActivity(intent);
        }
    }
}
