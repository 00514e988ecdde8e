package com.brimelor.android;

import android.content.Intent;

/**
 * Login that continues to the Radiodays message screens.
 */
public class RadiodaysLoginActivity extends LoginActivity {

    @Override
    protected void startMessageActivity() {
        startActivity(new Intent(this, RadiodaysMessageActivity.class));
        finish();
    }

    @Override
    protected void startMessageViewActivity(int convId) {
        Intent intent = new Intent(this, RadiodaysMessageViewActivity.class);
        intent.putExtra("conversationId", convId);
        startActivity(intent);
        finish();
    }
}
