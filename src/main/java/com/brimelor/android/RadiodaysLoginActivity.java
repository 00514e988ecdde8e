/*
 * Overrides the login screen's hooks so that they open the Radiodays screens: the conversation
 * list, one conversation, or the PIN resend screen. Both message hooks finish the login screen
 * after starting the next screen, so back does not return to it.
 */
package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Login that continues to the Radiodays message screens.
 */
public class RadiodaysLoginActivity extends LoginActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "Trouble logging in" opens the PIN resend screen.
        findViewById(R.id.txtTroubleLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RadiodaysLoginActivity.this, RadiodaysResendPinActivity.class));
            }
        });
    }

    @Override
    protected void startMessageActivity() {
        startActivity(new Intent(this, RadiodaysMessageActivity.class));
        finish();
    }

    @Override
    protected void startMessageViewActivity(int convId) {
        Intent intent = new Intent(this, RadiodaysMessageViewActivity.class);
        // Uses the same int extra key, conversationId, that the conversation list and the push
        // receiver use for a conversation.
        intent.putExtra("conversationId", convId);
        startActivity(intent);
        finish();
    }
}
