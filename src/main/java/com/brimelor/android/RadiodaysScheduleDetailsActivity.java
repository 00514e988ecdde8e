/*
 * Shows a conference session's details with a rating panel and a planner toggle that can also
 * write to the device calendar. onCreate sets the header and decides whether the rating panel
 * appears, and onResume refreshes the stored rating each time the screen returns. The planner
 * button adds or removes the session at programmePosition together with its rating reminder and
 * calendar entry. Calendar behaviour is driven by two saved settings, AddToCalendarShowDialog and
 * AddToCalendar; when the dialog is due, the session is parked in addToCalendarProgramItem so the
 * shared dialog listeners know which session to add.
 */
package com.brimelor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelor.android.data.PlannerItem;
import com.brimelor.android.data.ProgrammeItem;
import com.brimelor.android.data.SpeakerItem;
import com.renvolia.framework.utils.Log;

/**
 * The Radiodays Schedule Detail Activity
 *
 */
public class RadiodaysScheduleDetailsActivity extends ScheduleDetailsActivity {
    // Add to Calendar
    private ProgrammeItem addToCalendarProgramItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base setup has already finished the activity, stop here so the header and rating
        // views below are not touched.
        if (isFinishing()) {
            return;
        }

        FrameLayout lytHeader = (FrameLayout) findViewById(R.id.lytHeader);
        TextView ttlTitle = (TextView) lytHeader.findViewById(R.id.title);
        //MEETING
        if (item.isMeeting) {
            // Meetings replace the header title with a fixed label; other sessions leave the title
            // unchanged here.
            ttlTitle.setText("MEETING");
        }

        // The rating panel is shown only once the session at programmePosition is finished, since
        // a session can't be rated before it ends; meetings are not rated.
        if (!item.isMeeting && rdeApp.programFeed.getItemByPosition(programmePosition).isFinished()) {
            findViewById(R.id.lytScheduleRating).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.lytScheduleRating).setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, so a rating stored under RatingSessionRating plus
        // the session id (for id 12, the key RatingSessionRating12) is shown again after the user
        // leaves and comes back.
        super.onResume();
        //RATING
        Integer rating = app.settings.getInt("RatingSessionRating" + item.id);
        Log.d("RAT rating: " + rating);

        // The stored whole number doubles as the star count, e.g. 4 becomes 4.0 stars and the
        // label below reads Very good.
        float ratingStars = rating.floatValue();
        Log.d("RAT rating: " + ratingStars);
        RatingBar rtbRate = (RatingBar) findViewById(R.id.rtbRate);
        rtbRate.setRating(ratingStars);
        TextView txtRatingDetailDesc = (TextView) findViewById(R.id.txtRatingDetailDesc);
        // Only 1 to 5 have labels; any other stored value, such as 0, shows Unrated.
        switch (rating) {
            case 5:
                txtRatingDetailDesc.setText("Outstanding");
                break;
            case 4:
                txtRatingDetailDesc.setText("Very good");
                break;
            case 3:
                txtRatingDetailDesc.setText("Interesting");
                break;
            case 2:
                txtRatingDetailDesc.setText("Not so interesting");
                break;
            case 1:
                txtRatingDetailDesc.setText("Did not attend");
                break;
            default:
                txtRatingDetailDesc.setText("Unrated");
        }
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");
        this.finish();
    }

    /**
     * Rate listener
     *
     * @param v
     */
    public void onRateButtonListener(View v) {
        Log.d("onRateButtonListener()");
        // A RatingSessionSent entry for this session id blocks a second rating; only its presence
        // is checked, not its value.
        if (rdeApp.settings.contains("RatingSessionSent" + item.id)) {
            Toast.makeText(thisActivity, "You have already rated this session...", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, RateActivity.class);
            intent.putExtra("sessionId", Integer.valueOf(item.id));
            intent.putExtra("sessionName", item.title);
            startActivity(intent);
        }
    }

    @Override
    public void startSpeakersDetailsActivity(SpeakerItem speakerItem) {
        // Opens the Radiodays speaker screen with fromSchedule set to true.
        Intent intent = new Intent(this, RadiodaysSpeakersDetailsActivity.class);
        intent.putExtra("speakerId", speakerItem.id);
        intent.putExtra("fromSchedule", true);
        startActivity(intent);
    }

    @Override
    public void onAddRemovePlannerButtonListener(View v) {
        Log.d("CAL onAddRemovePlannerButtonListener()");
        // The planner entry is built from the programme item at programmePosition; its third value
        // is true only while that session is not finished.
        PlannerItem planItem = new PlannerItem();
        ProgrammeItem pItem = rdeApp.programFeed.getItemByPosition(programmePosition);
        planItem.setPlanner(pItem.id, pItem.programmeRated, !pItem.programmeFinished);
        // Toggles: a session already in the planner is removed, otherwise it is added, each time
        // together with its rating reminder and calendar entry.
        if (rdeApp.isPlannerAdded(pItem.id)) {
            rdeApp.removePlanner(this, planItem);
            removeRatingReminder(pItem);
            // For a meeting the screen is refreshed and then left with onBackPressed; the calendar
            // check and the refresh below still run afterwards.
            if (pItem.isMeeting) {
                updatePlanner();
                updatePlannerButton();
                this.onBackPressed();
            }
            // Calendar
            checkRemoveFromCalendar(pItem);
        } else {
            Log.d("CAL programItem: " + pItem);
            rdeApp.addPlanner(this, planItem, true);
            addRatingReminder(pItem, programmePosition);
            // Calendar
            checkAddToCalendar(pItem);
        }
        // Refreshes after either branch so the planner button reflects the new state.
        updatePlanner();
        updatePlannerButton();
    }

    /**
     * Add to the calendar if the user has opted to do so and open a dialog
     *
     * @param pItem The selected programme item
     */
    private void checkAddToCalendar(ProgrammeItem pItem) {
        Log.d("CAL checkAddToCalendar()");
        // A pending dialog takes precedence over the auto-add setting; with both off nothing is
        // written to the calendar.
        if (rdeApp.settings.getBoolean("AddToCalendarShowDialog")) {
            showAddToCalendarDialog(pItem);
        } else if (rdeApp.settings.getBoolean("AddToCalendar")) {
            rdeApp.addCalendarEvent(thisActivity, pItem);
        }
    }

    /**
     * Remove from the calendar if the user has opted to do so
     *
     * @param pItem The selected programme item
     */
    private void checkRemoveFromCalendar(ProgrammeItem pItem) {
        Log.d("CAL checkRemoveFromCalendar()");
        // Calendar changes on removal only happen when auto-add is on, so a session added through
        // the dialog while auto-add is off is not touched in the calendar here.
        if (rdeApp.settings.getBoolean("AddToCalendar")) {
            rdeApp.editCalendarEvent(thisActivity, pItem);
        }
    }

    /**
     * Dialog Listeners
     */
    private DialogInterface.OnClickListener onYesListener = new DialogInterface.OnClickListener() {
        // Yes: adds the parked session, stops asking and turns on auto-add, so later additions go
        // straight to the calendar through checkAddToCalendar.
        public void onClick(DialogInterface dialog, int whichButton) {
            rdeApp.addCalendarEvent(thisActivity, addToCalendarProgramItem);
            rdeApp.settings.set("AddToCalendarShowDialog", false);
            rdeApp.settings.set("AddToCalendar", true);
            rdeApp.settings.save();
        }
    };

    private DialogInterface.OnClickListener onNoListener = new DialogInterface.OnClickListener() {
        // No: stops asking without turning auto-add on, so later additions neither prompt nor
        // write to the calendar unless auto-add was already on.
        public void onClick(DialogInterface dialog, int whichButton) {
            rdeApp.settings.set("AddToCalendarShowDialog", false);
            rdeApp.settings.save();
        }
    };

    private DialogInterface.OnClickListener onJustThisEventListener = new DialogInterface.OnClickListener() {
        // Just this event: adds the parked session but keeps asking for later ones.
        public void onClick(DialogInterface dialog, int whichButton) {
            rdeApp.addCalendarEvent(thisActivity, addToCalendarProgramItem);
            rdeApp.settings.set("AddToCalendarShowDialog", true);
            rdeApp.settings.save();
        }
    };

    private DialogInterface.OnClickListener onNotThisEventListener = new DialogInterface.OnClickListener() {
        // Not this event: adds nothing and keeps asking.
        public void onClick(DialogInterface dialog, int whichButton) {
            rdeApp.settings.set("AddToCalendarShowDialog", true);
            rdeApp.settings.save();
            rdeApp.settings.save();
        }
    };

    /**
     * Shows if the user would like to add the item to the calendar
     *
     * @param pItem The selected programme item
     */
    private void showAddToCalendarDialog(final ProgrammeItem pItem) {
        // Parked in the field because the listeners are shared fields that read the session from
        // it, not from pItem.
        addToCalendarProgramItem = pItem;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The first prompt offers Yes, Just this event and No; AddToCalendarFirstTime is saved
        // when the dialog is shown, not when it is answered, so later prompts use the two-button
        // form even if this one is dismissed.
        if (!rdeApp.settings.contains("AddToCalendarFirstTime")) {
            builder.setMessage(R.string.schedules_detail_add_to_calendar);
            builder.setPositiveButton(R.string.schedules_detail_yes, onYesListener);
            builder.setNeutralButton(R.string.schedules_detail_just_this_event, onJustThisEventListener);
            builder.setNegativeButton(getString(R.string.schedules_detail_no), onNoListener);
            rdeApp.settings.set("AddToCalendarFirstTime", true);
            rdeApp.settings.save();
        } else {
            builder.setMessage(getString(R.string.schedules_detail_add_this_to_calendar));
            // In the short form Yes maps to the just-this-event listener, so it adds one session
            // and keeps the prompt on.
            builder.setPositiveButton(R.string.schedules_detail_yes, onJustThisEventListener);
            builder.setNegativeButton(getString(R.string.schedules_detail_no), onNotThisEventListener);
        }
        builder.create();
        builder.show();
    }
}
