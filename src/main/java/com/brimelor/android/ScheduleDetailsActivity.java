package com.brimelor.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimelor.android.data.PlannerItem;
import com.brimelor.android.data.ProgrammeItem;
import com.brimelor.android.data.SpeakerItem;
import com.renvolia.framework.utils.Log;

/**
 * Details of one programme item, found by its feed position (extra "position"): title, time,
 * location, description and speakers, with the button that adds it to or removes it from the
 * planner. Extras: "fromPlanner" (removing the item then closes the screen), "fromSpeaker" (the
 * speakers are not linked, back returns to the speaker) and "rateSession" (opened by a rating
 * reminder: the rate screen opens on top).
 */
public class ScheduleDetailsActivity extends ConferenceActivity {

    protected ProgrammeItem item;
    /**
     * Stays -1 without the extra; any negative position skips the lookup and closes the screen.
     */
    protected int programmePosition = -1;
    protected boolean fromPlanner = false;
    protected boolean fromSpeaker = false;
    protected boolean rateSession = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_details_page);

        // Without an initialised framework the feeds below are missing.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            programmePosition = extras.getInt("position", -1);
            fromPlanner = extras.getBoolean("fromPlanner", false);
            fromSpeaker = extras.getBoolean("fromSpeaker", false);
            rateSession = extras.getBoolean("rateSession", false);
        }
        // A missing feed or a position past its end leaves item null.
        if (programmePosition >= 0 && rdeApp.programFeed != null) {
            item = rdeApp.programFeed.getItemByPosition(programmePosition);
        }
        if (item == null) {
            Log.e("No programme item at position " + programmePosition);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.txtScheduleDetailsTitle)).setText(item.title);
        // Day "Mon" and time "10:00" show "Mon 10:00"; with no day, just "10:00"; with neither,
        // nothing.
        String time = item.time != null ? item.time : "";
        ((TextView) findViewById(R.id.txtScheduleDetailsTime)).setText(item.day != null ? item.day + " " + time : time);
        TextView txtLocation = (TextView) findViewById(R.id.txtScheduleDetailsLocation);
        txtLocation.setText(item.location);
        txtLocation.setVisibility(item.location != null ? View.VISIBLE : View.GONE);
        TextView txtDescription = (TextView) findViewById(R.id.txtScheduleDetailsDescription);
        if (item.description != null) {
            txtDescription.setText(Html.fromHtml(item.description));
        } else {
            txtDescription.setVisibility(View.GONE);
        }
        showSpeakers();
        updatePlannerButton();

        // Opened after the details, so back from the rate screen lands on this session.
        if (rateSession) {
            startRateActivity();
        }
    }

    private void showSpeakers() {
        LinearLayout lytSpeakers = (LinearLayout) findViewById(R.id.lytScheduleDetailsSpeakers);
        // Null speakers leave the section empty.
        if (item.speakers == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (String speakerId : item.speakers) {
            final SpeakerItem speaker = rdeApp.programFeed.getSpeakerById(speakerId);
            // Ids the feed does not know are skipped.
            if (speaker == null) {
                continue;
            }
            View row = inflater.inflate(R.layout.speaker_row, lytSpeakers, false);
            ((TextView) row.findViewById(R.id.txtSpeakerName)).setText(speaker.name);
            TextView txtSpeakerCompany = (TextView) row.findViewById(R.id.txtSpeakerCompany);
            // The job title wins over the company; with both null the line is hidden.
            String info = speaker.jobTitle != null ? speaker.jobTitle : speaker.company;
            txtSpeakerCompany.setText(info);
            txtSpeakerCompany.setVisibility(info != null ? View.VISIBLE : View.GONE);
            // Opened from a speaker, rows stay unlinked so back goes straight to that speaker.
            if (!fromSpeaker) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSpeakersDetailsActivity(speaker);
                    }
                });
            }
            lytSpeakers.addView(row);
        }
    }

    /**
     * Opens the rate screen for this session unless it has been rated already.
     */
    private void startRateActivity() {
        // Id "17" is marked rated by the setting "RatingSessionSent17"; meetings are never rated.
        if (item.isMeeting || rdeApp.settings.contains("RatingSessionSent" + item.id)) {
            return;
        }
        Intent intent = new Intent(this, RateActivity.class);
        // The rate screen takes the id as an int, so item.id must be decimal.
        intent.putExtra("sessionId", Integer.parseInt(item.id));
        intent.putExtra("sessionName", item.title);
        startActivity(intent);
    }

    public void startSpeakersDetailsActivity(SpeakerItem speakerItem) {
        Intent intent = new Intent(this, SpeakersDetailsActivity.class);
        intent.putExtra("speakerId", speakerItem.id);
        intent.putExtra("fromSchedule", true);
        startActivity(intent);
    }

    /**
     * Adds the item to the planner, or removes it when it is there, with its rating reminder.
     */
    public void onAddRemovePlannerButtonListener(View v) {
        Log.d("onAddRemovePlannerButtonListener()");
        PlannerItem planItem = new PlannerItem();
        planItem.setPlanner(item.id, item.programmeRated, !item.programmeFinished);
        // Read before the change: true means the item is in the planner and is being removed.
        boolean removed = rdeApp.isPlannerAdded(item.id);
        if (removed) {
            rdeApp.removePlanner(this, planItem);
            removeRatingReminder(item);
        } else {
            rdeApp.addPlanner(this, planItem, true);
            addRatingReminder(item, programmePosition);
        }
        // Refreshes every item's inPlanner mark before the button reads the planner.
        updatePlanner();
        updatePlannerButton();
        // The item has left the planner list this screen was opened from.
        if (removed && fromPlanner) {
            finish();
        }
    }

    public void updatePlannerButton() {
        Button btnAddRemovePlanner = (Button) findViewById(R.id.btnAddRemovePlanner);
        btnAddRemovePlanner.setText(rdeApp.isPlannerAdded(item.id)
                ? R.string.schedule_details_remove_from_planner : R.string.schedule_details_add_to_planner);
    }

    /**
     * Sets an alarm for the end of the session (its configured date and end time) that opens the
     * app's home screen with "rateSession" and the session's position, which brings up the session
     * to rate. Meetings and sessions already over get none.
     */
    public void addRatingReminder(ProgrammeItem programmeItem, int position) {
        if (programmeItem.isMeeting) {
            return;
        }
        long rateTime = programmeItem.getRateTimeMs();
        // No alarm for a time already past, which would fire at once.
        if (rateTime <= System.currentTimeMillis()) {
            Log.d("No rating reminder for " + programmeItem.id + " (" + rateTime + ")");
            return;
        }
        Intent intent = ratingReminderIntent();
        intent.putExtra("rateSession", true);
        intent.putExtra("position", position);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires even with the device asleep. The request code gives each item its own
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the
        // same item.
        alarmManager.set(AlarmManager.RTC_WAKEUP, rateTime, PendingIntent.getActivity(this,
                programmeItem.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Log.d("Rating reminder for " + programmeItem.id + " at " + rateTime);
    }

    public void removeRatingReminder(ProgrammeItem programmeItem) {
        // PendingIntent matching ignores extras, so this bare intent finds the one set with
        // "rateSession" and "position". FLAG_NO_CREATE returns null when no reminder was set.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, programmeItem.id.hashCode(),
                ratingReminderIntent(), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup finds nothing.
            pendingIntent.cancel();
        }
    }

    /**
     * The app's launcher screen, which handles "rateSession"; a reminder's alarm is told apart by
     * the item's id as request code.
     */
    private Intent ratingReminderIntent() {
        // Adding and removing must build the same intent, or removal finds no reminder.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }
        // CLEAR_TOP drops the screens above an open home screen, so the reminder lands on home.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
