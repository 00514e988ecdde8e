/*
 * Lets the user add a personal meeting to one programme day, with a title, a message and a start
 * time. The day number and day title arrive as intent extras. The time starts at the current clock
 * and is changed through TimePickerFragment, whose callback writes the static hour and minute. On
 * save, the meeting is built as a one-hour ProgrammeItem and passed to rdeApp.addMeeting. A
 * PlannerItem referencing it goes to addPlanner, and the planner screen opens. The nested picker
 * fragments are static and read the static fields to seed their dialogs.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brimelor.android.data.PlannerItem;
import com.brimelor.android.data.ProgrammeItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RadiodaysAddMeetingActivity extends ConferenceActivity {

    // TODO: Refactor this into something meaningful
    private static final int CONF_YEAR = 2018;
    /**
     * Zero-based month index, as Calendar and DatePickerDialog expect.
     */
    private static final int CONF_MONTH = 11;
    private static final int CONF_DAY = 1;

    /**
     * These are static so the static picker fragments can read them; their values carry over
     * between instances of this activity.
     */
    private static int year = CONF_YEAR;
    private static int month = CONF_MONTH;
    private static int day = CONF_DAY;

    private static int dayOfMonth = day;

    private static String dayTitle;

    private static int hour;
    private static int minute;

    private TextView startDate;
    private TextView startTime;

    public static final String MEETING_DAY_KEY = "meeting_day_key";
    public static final String MEETING_DAY_TITLE_KEY = "meeting_day_title";

    private EditText message;
    private EditText messageTitle;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_meeting);

        Bundle meetingData = getIntent().getExtras();
        // Both extras are expected; dayTitle also selects the programme day whose date is used on
        // save.
        dayOfMonth = meetingData.getInt(MEETING_DAY_KEY);
        dayTitle = meetingData.getString(MEETING_DAY_TITLE_KEY);

        startDate = (TextView) findViewById(R.id.startDate);
        startDate.setText(dayTitle + " " + dayOfMonth);

        Calendar rightNow = Calendar.getInstance();
        hour = rightNow.get(Calendar.HOUR_OF_DAY);
        minute = rightNow.get(Calendar.MINUTE);
        // The quoted colon is literal, so 9:05 shows as "09:05".
        String currentTime = new SimpleDateFormat("HH':'mm").format(rightNow.getTime());

        startTime = (TextView) findViewById(R.id.startTime);
        startTime.setText(currentTime);
        startTime.setOnClickListener(getOnTimeClickListener());

        messageTitle = (EditText) findViewById(R.id.messageTitle);

        message = (EditText) findViewById(R.id.message);

        final View parent = (View) message.getParent();
        // Posted so it runs after layout, when the hit rect has real bounds. Taps anywhere from
        // the message field down to the bottom of its parent then go to the field.
        parent.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                message.getHitRect(rect);
                rect.bottom = parent.getBottom();
                parent.setTouchDelegate(new TouchDelegate(rect, message));
            }
        });
    }

    public void onSaveMeetingButtonListener(View view) {

        // check whether the user has populated any fields
        if (messageTitle.getText().length() == 0 || message.getText().length() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Hold on a minute...");
            builder.setMessage("Please ensure both title and message fields are populated before saving.");
            // Display the app icon inside the dialog window
            builder.setIcon(R.drawable.launcher);
            // Add a new Button to the dialog window
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // We just want to dismiss the alert dialog when the Ok button is pressed
                    dialog.dismiss();

                }
            });
            // Display the dialog
            builder.show();
        } else {
            // Generate a unique ID for this meeting as it's not associated with anything else within the program
            ProgrammeItem progItem = new ProgrammeItem();
            String uniqueID = Long.toString(System.currentTimeMillis());

            // The date is that of the page's day in the programme (today if the day has none);
            // the picked hour and minute are set on it.
            Calendar selectedMeetingTime = Calendar.getInstance();
            ProgrammeItem[] dayItems = rdeApp.programFeed.getItemByDay(dayTitle);
            if (dayItems.length > 0)
                selectedMeetingTime.setTimeInMillis(dayItems[0].getStartTimeMs());
            selectedMeetingTime.set(Calendar.HOUR_OF_DAY, hour);
            selectedMeetingTime.set(Calendar.MINUTE, minute);
            // Start and end in the feed's form, which ProgrammeItem parses.
            SimpleDateFormat feedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            // It's useful to have a human-readable time for the meeting also
            String meetingTime = new SimpleDateFormat("hh:mm a").format(selectedMeetingTime.getTime());

            progItem.id = uniqueID;
            progItem.day = dayTitle;
            Log.d("IMD", "progItem.day: " + progItem.day);
            // For simplicity let's just make the start time the selected meeting time
            progItem.time = meetingTime;
            progItem.start = feedTime.format(selectedMeetingTime.getTime());
            // The meeting lasts an hour
            progItem.end = feedTime.format(new Date(selectedMeetingTime.getTimeInMillis() + 3600000));
            progItem.title = messageTitle.getText().toString();
            progItem.description = message.getText().toString();
            progItem.isMeeting = true;
            progItem.type = "";
            // The sort key is the shown HH:mm with a dot, so "14:30" becomes "14.30".
            progItem.sort = startTime.getText().toString().replace(":", ".");

            rdeApp.addMeeting(progItem);

            // Now we have the user's meeting within the planner item list, let's add a planner reference to it...
            PlannerItem pItem = new PlannerItem();
            pItem.id = progItem.id;
            rdeApp.addPlanner(this, pItem, true);

            // and refresh both the planner item list and associated content items
            updatePlanner();

            // return to planner screen
            Intent intent = new Intent(RadiodaysAddMeetingActivity.this, RadiodaysPlannerActivity.class);
            // The planner screen opens and this screen finishes, so back does not return to the
            // form.
            startActivity(intent);

            finish();

        }
    }

    private View.OnClickListener getOnTimeClickListener(){
        return (new View.OnClickListener(){
            @Override
            public void onClick(View view){
                TimePickerFragment dialog = new TimePickerFragment();
                dialog.setOnTimeChangeListner(new TimePickerFragment.OnTimeChangeListener() {
                    @Override
                    public void onTimeChanged(Date selectedTime) {
                        // The same HH:mm form as the initial label.
                        final String time = new SimpleDateFormat("HH':'mm", Locale.UK).format(selectedTime);

                        final Calendar calendar = Calendar.getInstance();

                        calendar.setTime(selectedTime);

                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                        startTime.setText(time);
                    }
                });

                dialog.show( getSupportFragmentManager(), "timePicker");
            }
        });
    }

    private View.OnClickListener getOnDateClickListener(){
        return (new View.OnClickListener(){
            @Override
            public void onClick(View view){
                DatePickerFragment dialog = new DatePickerFragment();
                dialog.setOnDateChangeListner(new DatePickerFragment.OnDateChangeListener() {
                    @Override
                    public void onDayChanged(Date selectedDate) {

                        dayTitle = new SimpleDateFormat("EEEE", Locale.UK).format(selectedDate);

                        final Calendar calendar = Calendar.getInstance();

                        calendar.setTime(selectedDate);

                        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                        // TODO: Refactor this into something meaningful
                        startDate.setText("1st November 2018");
                    }
                });

                dialog.show( getSupportFragmentManager(), "datePicker");
            }
        });
    }


    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View v) {

        onBackPressed();
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        OnTimeChangeListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog opens at the static hour and minute, in 24-hour mode if the device uses
            // it.
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar cal = Calendar.getInstance();
            // TODO: Fix this up and make generic
            cal.set(CONF_YEAR, CONF_MONTH, dayOfMonth, hourOfDay, minute);
            Date selectedTime = cal.getTime();

            if (listener != null) {
                listener.onTimeChanged(selectedTime);
            }
        }

        public void setOnTimeChangeListner(OnTimeChangeListener listener) {
            this.listener = listener;
        }

        public interface OnTimeChangeListener {
            void onTimeChanged(Date selectedTime);
        }
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        OnDateChangeListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Seeded from the static year, month and day.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            // Only the date fields are set; the time of day stays at the current time.
            cal.set(year, month, day);
            Date selectedDate = cal.getTime();

            if (listener != null) {
                listener.onDayChanged(selectedDate);
            }
        }

        public void setOnDateChangeListner(OnDateChangeListener listener) {
            this.listener = listener;
        }

        public interface OnDateChangeListener {
            void onDayChanged(Date selectedDate);
        }
    }
}
