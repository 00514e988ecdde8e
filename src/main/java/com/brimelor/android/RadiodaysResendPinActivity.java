/*
 * Lets the user ask for their PIN to be sent again by entering an email address. Tapping the
 * button or pressing Enter starts the request. The email is checked with a regex, and requests are
 * limited to one per minute using a timestamp in the default SharedPreferences, which outlasts
 * this screen. An accepted request hides the form, shows a spinner and runs a ResendPinTask
 * against a URL built from the config. The task's listener restores the form, then either shows a
 * success toast and closes the screen or shows an error toast. onDestroy cancels the task if one
 * was started.
 */
package com.brimelor.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brimelor.android.data.ResendPinTask;
import com.renvolia.framework.utils.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadiodaysResendPinActivity extends ConferenceActivity {

    /**
     * Stores the time in milliseconds of the last accepted request. Because it lives in the app's
     * default preferences, the one-minute limit also applies across new instances of this screen.
     */
    private static final String LAST_REQUEST_TIME_KEY = "last_request_time_key";
    /**
     * The minimum gap between requests: 60,000 ms.
     */
    private static final long MAX_RESEND_RATE = 1000 * 60; // 1 minute
    private LinearLayout resendPinWrapper;
    private ProgressBar requestPinLoading;
    private EditText emailEdit;
    private ResendPinTask rpTask;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resend_pin);

        resendPinWrapper = (LinearLayout) findViewById(R.id.resendPinWrapper);
        emailEdit = (EditText)findViewById(R.id.emailEdit);
        emailEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // React once per key press, not on both down and up
                if (keyCode == KeyEvent.KEYCODE_ENTER && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    requestPinResend();
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // Enter in its usual way.
                return false;
            }
        });
        requestPinLoading = (ProgressBar) findViewById(R.id.requestPinLoading);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View view) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling on destroy keeps the listener from touching views after the screen is gone;
        // a screen only left for a while still gets its answer.
        if (rpTask != null){
            rpTask.cancel(true);
        }
    }

    public void onResendPinClickListener(View view) {
        requestPinResend();
    }

    private void requestPinResend() {
        String email = emailEdit.getText().toString();
        // The value -1 means no request has ever been made. That case is treated as exactly
        // MAX_RESEND_RATE so it passes the >= check. For example, a request 30,000 ms after the
        // last one fails the check (30,000 < 60,000) and shows the too-many-requests toast.
        long lastRequestTime = prefs.getLong(LAST_REQUEST_TIME_KEY, -1);
        long timeSinceLastPinRequest = lastRequestTime < 0 ? MAX_RESEND_RATE : System.currentTimeMillis() - lastRequestTime;
        if (isEmailValid(email)) {
            if (timeSinceLastPinRequest >= MAX_RESEND_RATE) {
                resendPinWrapper.setVisibility(View.GONE);
                requestPinLoading.setVisibility(View.VISIBLE);
                rpTask = new ResendPinTask();
                rpTask.setResendPinEventListener(getOnResendPinEventListener());
                // The email is appended to the query string as typed, with no URL encoding; the
                // config's pinServiceHost names the PIN service's host.
                rpTask.execute(RadiodaysResendPinActivity.this, app.config.getValue("urls", "pinServiceHost") + "/api/resendcode?email=" + email);
                // The timestamp is saved when the task starts, not when it succeeds, so a request
                // that fails still blocks another for a minute. commit() writes the value
                // synchronously.
                prefs.edit().putLong(LAST_REQUEST_TIME_KEY, System.currentTimeMillis()).commit();
            } else {
                Toast.makeText(this, R.string.too_many_reqs, Toast.LENGTH_SHORT).show();
            }
        } else {
            // An invalid address clears the field before the toast is shown.
            emailEdit.setText("");
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
        }
    }

    private ResendPinTask.OnResendPinEventListener getOnResendPinEventListener() {
        return new ResendPinTask.OnResendPinEventListener() {
            @Override
            public void resendPinComplete(String result) {
                resendPinWrapper.setVisibility(View.VISIBLE);
                requestPinLoading.setVisibility(View.GONE);
                // Only this exact text, compared ignoring case, counts as success. Any other
                // result shows the error toast and keeps the screen open.
                if (result.equalsIgnoreCase("Resend Pin Successful")) {
                    Toast.makeText(RadiodaysResendPinActivity.this, R.string.pin_requested, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(RadiodaysResendPinActivity.this, R.string.pin_request_error, Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
}
