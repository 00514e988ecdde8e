/*
 * Lets the user turn automatic calendar entries on or off and obtains the calendar write
 * permission that this needs. The switch starts from the saved AddToCalendar value; tapping it
 * saves the new state and, when switched on, asks for WRITE_CALENDAR. The permission callback
 * keeps the setting on if granted, or turns both the setting and the switch off if refused.
 */
package com.brimelor.android;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

public class RadiodaysSettingsActivity extends ConferenceActivity {

    private static final String TAG = RadiodaysSettingsActivity.class.getSimpleName();
    /**
     * Request code tying requestPermissions to onRequestPermissionsResult, which ignores every
     * other code.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR = 1234;

    // Layout Elements
    private Switch swiAddToCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Add to calendar
        swiAddToCalendar = (Switch) this.findViewById(R.id.swiAddToCalendar);
        swiAddToCalendar.setChecked(rdeApp.settings.getBoolean("AddToCalendar"));
   }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_CALENDAR: {
                Log.d(TAG, "PERMISSIONS_REQUEST_WRITE_CALENDAR");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: confirms the setting that onAddToCalendarButtonListener already
                    // saved as true.
                    rdeApp.settings.set("AddToCalendar", true);
                } else {
                    // Refused or cancelled: the switch is unchecked through a Runnable queued on
                    // the switch, and the setting is cleared, so the screen and the saved value
                    // agree.
                    swiAddToCalendar.post(new Runnable() {
                        @Override
                        public void run() {
                            swiAddToCalendar.setChecked(false);
                        }
                    });

                    rdeApp.settings.set("AddToCalendar", false);
                }
                // Saved in both cases before returning.
                rdeApp.settings.save();
                return;
            }

        }
    }

    public void onBackPressed() {
        // Simply closes the screen; each change to the setting has already been saved.
        finish();
    }

    public void onHeaderBackButtonListener(View v) {
        onBackPressed();
    }

    public void onAddToCalendarButtonListener(View v) {
        Log.d(TAG, "onAddToCalendarButtonListener()");

        // Saves the switch state; switching on asks for the calendar permission if not held.
        if (swiAddToCalendar.isChecked()) {
            // Saved as true before the permission outcome is known; the permission callback clears
            // it if the request is refused.
            rdeApp.settings.set("AddToCalendar", true);
            requestCalendarPermission();
        } else {
            rdeApp.settings.set("AddToCalendar", false);
        }
        rdeApp.settings.save();
    }

    private void requestCalendarPermission() {
        Log.d(TAG, "requestCalendarPermission()");
        // Nothing is asked when the permission is already held, and the setting saved as true
        // stands.
        if (ContextCompat.checkSelfPermission(thisActivity, android.Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears when shouldShowRequestPermissionRationale returns
            // false.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                    android.Manifest.permission.WRITE_CALENDAR)) {
                // Explain first, then request the permission once the user confirms
                String rationale = getString(R.string.settings_calendar_permission_rationale);
                showMessageOKCancel(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The permission is only requested after OK; Cancel closes the
                                // dialog without a request, leaving AddToCalendar saved as true
                                // and the switch on.
                                ActivityCompat.requestPermissions(thisActivity,
                                        new String[]{android.Manifest.permission.WRITE_CALENDAR},
                                        PERMISSIONS_REQUEST_WRITE_CALENDAR);
                            }
                        });


            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(thisActivity,
                        new String[]{android.Manifest.permission.WRITE_CALENDAR},
                        PERMISSIONS_REQUEST_WRITE_CALENDAR);

                // PERMISSIONS_REQUEST_WRITE_CALENDAR is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
            // Cancel has no listener, so it only closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton("OK", okListener)
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
        }
}
