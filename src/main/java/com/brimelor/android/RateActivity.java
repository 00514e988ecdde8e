/*
 * Lets the user rate either one session or the whole day with a star bar, then sends the rating
 * through rdeApp and reacts to the server's answer. Session mode is chosen only when both the
 * sessionId and sessionName extras are present; otherwise the day is rated together with the
 * comment text. The activity is its own SendToServerListener. ratingReceived and ratingNotSent
 * post their toasts through runOnUiThread, so they can be called from any thread, and success
 * finishes the screen. The submit button starts disabled when settings already contain the sent
 * key for that session or for the day.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelor.android.listener.SendToServerListener;
import com.renvolia.framework.utils.Log;

import java.math.BigDecimal;

public class RateActivity extends ConferenceActivity implements SendToServerListener {

    private TextView txtTitleRate;
    private TextView txtRateValue;
    private EditText edtRateComment;
    private ImageButton btnSubmitReview;
    private RatingBar rtbRate;

    /**
     * Holds this activity and is handed to rateSession and rateDay so the result comes back to the
     * callbacks below.
     */
    private SendToServerListener listener;

    /**
     * Rating values 1 to 5 match whole star counts on the bar and drive the label switch below.
     */
    final int RATE_OUTSTANDING = 5;
    final int RATE_VERY_GOOD = 4;
    final int RATE_INTERESTING = 3;
    final int RATE_NOT_SO_INTERESTING = 2;
    final int RATE_NOT_ATTEND = 1;

    int[] rating = {RATE_OUTSTANDING, RATE_VERY_GOOD, RATE_INTERESTING, RATE_NOT_SO_INTERESTING, RATE_NOT_ATTEND};
    String[] ratingText = {"did not attend", "not so interesting", "interesting", "very good", "outstanding"};
    private int sessionId = 0;
    private String sessionName = null;
    private boolean ratingSession = false;

    // -----------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rate_page);

        // Guards against a restart before the framework is ready; finishing early avoids touching
        // rdeApp below.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            // Both keys are required; with only one present the screen falls back to rating the
            // day.
            if ( extras.containsKey("sessionId") && extras.containsKey("sessionName") ) {
                sessionId = extras.getInt("sessionId");
                sessionName = extras.getString("sessionName");
                ratingSession = true;
            }
        }

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if ( ratingSession ) {
                actionBar.setTitle(R.string.rate_session_title);
            } else {
                actionBar.setTitle(R.string.rate_title);
            }
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listener = this;
        // Points the inherited menuResourceId at the share menu, whose button calls
        // onShareButtonClick.
        menuResourceId = R.menu.share_menu;

        txtTitleRate = (TextView) findViewById(R.id.txtTitleRate);
        txtRateValue = (TextView) findViewById(R.id.txtRateValue);
        rtbRate = (RatingBar) findViewById(R.id.rtbRate);
        // A step of 1 keeps the bar on whole values, so the int cast in the listener lands on one
        // of the cases.
        rtbRate.setStepSize(1f);
        edtRateComment = (EditText) findViewById(R.id.edtRateComment);
        btnSubmitReview = (ImageButton) findViewById(R.id.btnSubmitReview);


        rtbRate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("RAT rating: " + rating);
                // For example, 3.0 maps to "Interesting", while 0 (no stars) falls to "Unrated".
                switch ((int)rating) {
                    case RATE_NOT_ATTEND: txtRateValue.setText("Did not attend"); break;
                    case RATE_NOT_SO_INTERESTING: txtRateValue.setText("Not so interesting"); break;
                    case RATE_INTERESTING: txtRateValue.setText("Interesting");break;
                    case RATE_VERY_GOOD: txtRateValue.setText("Very good");break;
                    case RATE_OUTSTANDING: txtRateValue.setText("Outstanding"); break;
                    default: txtRateValue.setText("Unrated"); break;
                }
            }
        });

        if ( ratingSession ) {
            // The sent key is per session, e.g. sessionId 42 checks "RatingSessionSent42"; the day
            // uses one fixed key.
            if ( rdeApp.settings.contains("RatingSessionSent" + sessionId) ) {
                btnSubmitReview.setImageDrawable( getResources().getDrawable(R.drawable.button_rated) );
                btnSubmitReview.setEnabled( false );
            }
        } else {
            if ( rdeApp.settings.contains("RatingDaySent") ) {
                btnSubmitReview.setImageDrawable( getResources().getDrawable(R.drawable.button_rated) );
                btnSubmitReview.setEnabled( false );
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");
        finish();
    }


    /**
     * Shares the rating chosen on the bar, for the session or the day.
     */
    @Override
    public void onShareButtonClick(View view) {
        // The rating is shared as a whole number, e.g. "4"; in day mode sessionName is still null
        // when passed here.
        rdeApp.onShareRatingButtonClick(String.valueOf((int) rtbRate.getRating()), sessionName);
    }

    // -----------------------------------------------------
    // onClickListener
    // -----------------------------------------------------

    public void onSubmitReviewButtonListener(View v) {

        // Below 0.5 means no star is selected, so the user is asked to pick one and nothing is
        // sent.
        if ( rtbRate.getRating() < 0.5 ) {
            new AlertDialog.Builder(this).setTitle("Rating").setMessage("Please first select a rating value")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
            return;
        }
        Toast.makeText(thisActivity, "Sending rating...", Toast.LENGTH_SHORT).show();
        // The bar value is rounded half-up through its decimal string; with whole steps 4.0 gives
        // 4, and a value such as 3.5 would give 4.
        Integer rating = new BigDecimal(String.valueOf(rtbRate.getRating())).setScale(0, BigDecimal.ROUND_HALF_UP).intValueExact();
        Log.d("RAT rating: " + rating);
        // send the rating to the server
        if ( ratingSession ) {
            // Session ratings send no comment; the comment field is used only for the day rating.
            rdeApp.rateSession(sessionName, sessionId, rating, listener);
        } else {
            rdeApp.rateDay(rating, edtRateComment.getText().toString(), listener);
        }
    }

    @Override
    public void ratingNotSent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RateActivity.this, "Could not rate. Try again in a few minutes.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void ratingReceived() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RateActivity.this, "Thanks for rating.", Toast.LENGTH_LONG).show();
                // The screen closes only on success; after a failure the user stays here to retry.
                finish();
            }
        });
    }

    /**
     * Registration callbacks belong to SendToServerListener and do nothing on this screen.
     */
    @Override
    public void registrationNotSent() {
    }

    @Override
    public void registrationReceived() {
    }

}
