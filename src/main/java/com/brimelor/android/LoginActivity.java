/*
 * Logs a delegate in with a six-digit PIN typed one digit per field, then sends them on to
 * messaging. onResume wires the six fields once: each shows bullets, moves focus forward after a
 * digit and back after a deletion, and every change tries to submit. A full PIN goes to
 * APIManager.login behind a progress dialog, and the answer comes back through processFinish
 * because this activity registers itself as APIManager's static delegate. On success the token,
 * delegate id and PIN are saved. If the delegate list is not loaded yet, a second request fetches
 * it through processFinish before routing to a speaker message, a given conversation or the
 * message list.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brimelor.android.data.DelegatesItem;
import com.brimelor.android.utils.APIManager;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements APIManager.AsyncResponse so APIManager can hand the result of each request it starts
 * to processFinish, tagged with the caller constant.
 */
public class LoginActivity extends ConferenceActivity implements APIManager.AsyncResponse {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        // Calling finish() inside onCreate makes Android skip onStart and onResume, so the later
        // code that uses app does not run when the framework is missing.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        TextView txt = (TextView) findViewById(R.id.txtTroubleLogin);
        if (txt != null) {
            // LinkMovementMethod makes links inside the help text clickable instead of plain text.
            txt.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // APIManager.delegate is a single static slot, so the activity that set it last gets
        // processFinish; MainActivity's messages button also sets it to itself.
        APIManager.delegate = this;

        EditText edtPin1 = (EditText) findViewById(R.id.edtPin1);
        edtPin1.requestFocus();
        // The v argument is unused by showKeyboard, which toggles the soft keyboard with
        // SHOW_FORCED.
        showKeyboard(edtPin1);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * toggleSoftInput switches the keyboard's state, so calling this while the keyboard is already
     * up can hide it.
     */
    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    
    /**
     * Hiding needs a window token, taken from v, so v must be attached to this window.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * onResume() called when Activity is already created and needs to be resumed
     */
    @Override
    public void onResume() {
        Log.d("onResume()");
        super.onResume();

        Intent intent = getIntent();
        if (intent.hasExtra("speakerDelegateId")) {
            speakerDelegateId = intent.getStringExtra("speakerDelegateId");
        }

        // getIntExtra falls back to -1 when the extra is absent, and -1 means no conversation to
        // open.
        conversationId = intent.getIntExtra("conversationId", -1);

        // onResume runs on every return to the screen, and the null check limits listener wiring
        // to the first time.
        if (edtPin == null) {
			btnMessageLogin = (Button) findViewById(R.id.btnMessageLogin);

            edtPin = new EditText[DIGITS_IN_PIN];
            for (int i=0; i < DIGITS_IN_PIN; i++) {
                // Ids are looked up by name, so the layout must define edtPin1 to edtPin6; index 0
                // resolves "edtPin1".
                edtPin[i] = (EditText) findViewById(getResources()
                        .getIdentifier("edtPin" + (i + 1), "id", getPackageName()));

                edtPin[i].setTag("999" + i);
                edtPin[i].setOnFocusChangeListener(editTextFocusChangeListener);
            }

            // This second loop runs only after every field exists, because each watcher needs the
            // following view: field i gets edtPin[i + 1], and the last field (i = 5) gets the
            // login button.
            for (int i=0; i < edtPin.length; i++) {
                edtPin[i].addTextChangedListener(newTextWatcher(edtPin[i], ((i + 1 < DIGITS_IN_PIN) ? edtPin[i + 1] : btnMessageLogin), i));
                edtPin[i].setTransformationMethod(new HiddenPassTransformationMethod());
            }

            // Index 5 is the last field (DIGITS_IN_PIN - 1), and the keyboard's send action there
            // submits the PIN.
            edtPin[5].setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        onMessageLoginButtonListener(edtPin[5]);
                        handled = true;
                    }
                    return handled;
                }
            });
		}
    }


    /**
     * onStart() Basic analytics logging: start/stop
     */
    @Override
    protected void onStart() {
        super.onStart();
        app.analytics.sendAnalyticsStartActivity(this);
    }


    /**
     * onStop() Basic analytics logging: start/stop
     */
    @Override
    protected void onStop() {
        super.onStop();
		// edtPin is built in onResume, and hiding via every field's window token makes sure the
		// keyboard closes when the screen stops.
		for (int i=0; i < edtPin.length; i++) {
			hideKeyboard(edtPin[i]);	
		}
        app.analytics.sendAnalyticsStopActivity(this);
    }

    /**
     * Reads a static int field named resName from c through reflection, such as an id in a
     * generated R class. For a static field getInt ignores its argument, and any failure, such as
     * an unknown name, returns -1.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Shows each character as a bullet while the EditText keeps the real digits, which
     * onMessageLoginButtonListener reads.
     */
    private class HiddenPassTransformationMethod implements TransformationMethod {

        /**
         * U+2022 is the bullet character drawn in place of each digit.
         */
        private char DOT = '\u2022';


        public HiddenPassTransformationMethod() {
        }

        @Override
        public CharSequence getTransformation(CharSequence charSequence, View view) {
            return new PassCharSequence(charSequence);
        }

        @Override
        public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {

        }

        /**
         * Has the wrapped text's length but returns DOT at every index; subSequence wraps its
         * slice again, so parts of the text are masked too.
         */
        private class PassCharSequence implements CharSequence {

            private final CharSequence charSequence;

            public PassCharSequence(CharSequence charSequence) {
                this.charSequence = charSequence;
            }

            @Override
            public char charAt(int index) {
                return DOT;
            }

            @Override
            public int length() {
                return charSequence.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return new PassCharSequence(charSequence.subSequence(start, end));
            }
        }
    }

    /**
     * position is the field's index in edtPin, and next is the view that takes focus once this
     * field holds a digit.
     */
    public TextWatcher newTextWatcher(final View view, final View next, final int position) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, final int start, final int before, int count) {
                Log.d("TXT afterTextChanged()");
                // One character removed and none inserted means a deletion, so focus steps back
                // one field; for example clearing edtPin3 (position 2) focuses edtPin2, while the
                // first field stays put.
                if(before == 1 && count == 0 && position > 0) {
                    Log.d("TXT before == 1 && count == 0 && position > 0");
                    edtPin[position-1].requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("TXT afterTextChanged()");
                if (s.length() == 1) {
                    Log.d("TXT s.length()==1");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("TXT afterTextChanged()");
                if (s.toString().length() == 1) {
                    Log.d("TXT s.toString().length() == 1");
                    if (next != null) {
                    	Log.d("TXT next != null");
                        // For position 5 next is the login button, so only the first five watchers
                        // cast next to EditText.
                        if (position < 5) {
                        	Log.d("TXT position < 5");
                            ((EditText) next).setCursorVisible(true);
                        }
                        next.requestFocus();
                    }
                }
                // Runs after every change, deletions included; the listener sends only when all
                // six digits are present and no login dialog is showing.
                onMessageLoginButtonListener(edtPin[5]);
            }
        };
    }

    private View.OnFocusChangeListener editTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d("TXT onFocusChange()");
            boolean isReleatedToApp = false;
            // All six fields are checked, not only v, so the keyboard stays open while any PIN
            // field holds focus and closes once focus leaves them all.
            for (int i=0; i < edtPin.length; i++) {
                if (edtPin[i].hasFocus()) {
                    isReleatedToApp = true;
                }
            }
            if (!isReleatedToApp) {
                hideKeyboard(v);
            }
        }
    };

    @Override
    public void processFinish(int from, int responseCode, String output) {
        // Whichever request finished, its progress dialog is dismissed first.
        if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.dismiss();
        }

        if (from == APIManager.CALLER_LOGIN) {
            if (responseCode == 200) {
                Log.e("login success");
                try {
                    // Expects an object with a string "token" and an integer "delegateId". A
                    // missing key or a different type throws before any setting is written, and
                    // the method returns.
                    JSONTokener jsonParser = new JSONTokener(output);
                    JSONObject jsonObj = new JSONObject(jsonParser);
                    if (jsonObj != null) {
                        try {
                            String token = (String) jsonObj.get("token");
                            int delegateId = (Integer) jsonObj.get("delegateId");
                            app.settings.set("account_token", token);
                            app.settings.set("account_id", delegateId);
                            app.settings.set("userId", delegateId);
                            app.settings.save();
                            sendUserId(delegateId);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            return;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return;
                        }
                    }

                    // MainActivity's messages button reuses this stored PIN to log in again
                    // without this screen.
                    app.settings.set("account_pin", pin.toString());
                    app.settings.save();

                    // With no delegate list yet, routing waits for the CALLER_DELEGATES answer
                    // further down, which is made with the token just saved.
                    if (rdeApp.delegates == null) {
                        progressDialog = new ProgressDialogFragment();
                        progressDialog.init("Loading...", null,
                                0);
                        progressDialog.show(getSupportFragmentManager(),
                                "ProgressDialogFragment");

                        APIManager.delegates(app.settings.getString("account_token"));
                    } else {

                        // Routing order is a pending message to a speaker first, then a given
                        // conversation, then the message list.
                        if (speakerDelegateId != null) {
                            Intent intent = new Intent(LoginActivity.this, NewMessageToSpeaker.class);
                            intent.putExtra("speakerDelegateId", speakerDelegateId);
                            hideKeypadForAllEdits();
                            startActivity(intent);
                            finish();
                        } else if (conversationId != -1) {
                            hideKeypadForAllEdits();
                            startMessageViewActivity(conversationId);
                        } else {
                            hideKeypadForAllEdits();
                            startMessageActivity();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                Log.e("login failed");
                if (output != null) {
                    Log.e("login failed result = " + output);
                }
                // On a non-200 answer the fields keep their digits and only an alert is shown.
                new AlertDialog.Builder(LoginActivity.this)
                        .setCancelable(true).setMessage("Failed to login").setPositiveButton("OK", null).show();
            }
        } else if (from == APIManager.CALLER_DELEGATES) {

            // The delegates answer is a JSON array. An entry that fails to populate is skipped on
            // its own, so one bad entry does not drop the whole list.
            try {
                JSONTokener jsonParser = new JSONTokener(output);
                JSONArray jsonArr = new JSONArray(jsonParser);
                ArrayList<DelegatesItem> delegates = new ArrayList<DelegatesItem>();
                for (int i = 0; i < jsonArr.length(); i++) {
                    try {
                        DelegatesItem delegate = new DelegatesItem();
                        delegate.populate(jsonArr.getJSONObject(i));
                        delegates.add(delegate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (delegates != null) {

                    if (app.settings.getInt("account_id") != -1) {
                        // remove delegate from array
                        ArrayList<DelegatesItem> delegatetoremove = new ArrayList<DelegatesItem>(delegates);
                        for (DelegatesItem delitem : delegatetoremove) {
                            if (delitem.id == app.settings.getInt("account_id")) {
                                delegates.remove(delitem);
                            }
                        }
                    }

                    // toArray fills the presized array, and the list is then sorted by name.
                    rdeApp.delegates = new DelegatesItem[delegates.size()];
                    rdeApp.delegates = delegates.toArray(rdeApp.delegates);
                    rdeApp.sortDelegateNameAlphabetically();
                }
                if (app.settings.contains("lastHighId")) {
                    app.settings.getString("lastHighId");
                }

                if (speakerDelegateId != null) {
                    Intent intent = new Intent(LoginActivity.this, NewMessageToSpeaker.class);
                    intent.putExtra("speakerDelegateId", speakerDelegateId);
                    hideKeypadForAllEdits();
                    startActivity(intent);
                    finish();

                } else if (conversationId != -1) {
                    hideKeypadForAllEdits();
                    startMessageViewActivity(conversationId);
                } else {
                    // The message list starts 500 ms later through a Handler on this thread's
                    // looper, after the keypad-hiding calls have already run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMessageActivity();

                        }
                    }, 500);
                    hideKeypadForAllEdits();

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finishing removes the login screen from the back stack, so Back from the messages does not
     * return here.
     */
    protected void startMessageActivity() {
        startActivity(new Intent(LoginActivity.this, MessageActivity.class));
        finish();

    }

    protected void startMessageViewActivity(int convId) {
        Intent i = new Intent(LoginActivity.this, MessageViewActivity.class);
        i.putExtra("conversationId", convId);
        startActivity(i);
        finish();

    }

    // region FIELD_VARIABLES

    protected EditText[] edtPin;
    /**
     * Sets the field count and the PIN length a login needs; index 5 in onResume and position < 5
     * in the watcher assume this value is 6.
     */
    private static final int DIGITS_IN_PIN = 6;
    private ProgressDialogFragment progressDialog;
    TextView txtTroubleLogin;
    Button btnMessageLogin;
    /**
     * Rebuilt from the fields on every submit attempt and saved as account_pin after a successful
     * login.
     */
    String pin = "";
    String speakerDelegateId = null;
    int conversationId = -1;

    protected void hideKeypadForAllEdits() {
        for (int i=0; i < edtPin.length; i++) {
            hideKeyboard(edtPin[i]);
        }
    }

    // endregion

    // region EVENT_LISTENERS

    public void onClearAllPinButtonListener(View view) {
        Log.d("onClearAllPinButtonListener()");

        // Each setText("") on a filled field fires the watcher as a deletion, which moves focus
        // back and tries a submit that cannot send with empty fields; focus then ends on the first
        // field.
        for (int i=0; i < edtPin.length; i++) {
            if (edtPin[i] != null) {
                edtPin[i].setText("");
            }
        }
        if (edtPin[0] != null) {
            edtPin[0].requestFocus();
        }
    }

    /**
     * Called by the login button, by the last field's send action, and by every watcher after each
     * change.
     */
    public void onMessageLoginButtonListener(View view) {
        try {
            pin = "";
            for (int i = 0; i < edtPin.length; i++) {
                // Empty fields add nothing, so pin.length() counts filled fields; with five digits
                // typed the length is 5 and no request is sent.
                if (edtPin[i] != null && edtPin[i].getText() != null && edtPin[i].getText().toString() != null) {
                    pin += edtPin[i].getText().toString();
                }
            }

            // While a login waits for its answer (its dialog showing), it is not sent again.
            if (pin.length() == DIGITS_IN_PIN && (progressDialog == null || !progressDialog.isAdded())) {
                progressDialog = new ProgressDialogFragment();
                progressDialog.init("Logging in...", null,
                        0);
                progressDialog.show(getSupportFragmentManager(),
                        "ProgressDialogFragment");

                // The answer arrives in processFinish with from equal to CALLER_LOGIN.
                APIManager.login(pin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHeaderBackButtonListener(View view) {
        Log.d("onHeaderBackButtonListener()");
        finish();
    }
}
