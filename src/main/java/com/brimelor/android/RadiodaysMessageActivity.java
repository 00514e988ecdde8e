/*
 * Points the base conversation list's navigation at the Radiodays screens for one conversation,
 * new messages and home.
 */
package com.brimelor.android;

import android.content.Intent;
import android.view.View;

import com.renvolia.framework.utils.Log;

/**
 * The conversation list, opening the Radiodays conversation, new message and home screens.
 */
public class RadiodaysMessageActivity extends MessageActivity {

    @Override
    protected void startMessageViewActivity(int conversationId) {
        Intent intent = new Intent(this, RadiodaysMessageViewActivity.class);
        intent.putExtra("conversationId", conversationId);
        startActivity(intent);
    }

    @Override
    protected void startMainActivity() {
        startActivity(new Intent(this, RadiodaysMainActivity.class));
        // Going home finishes the list, while opening a conversation or a new message keeps it
        // underneath for back.
        finish();
    }

    @Override
    public void onNewMessageListener(View view) {
        Log.d("onNewMessageListener()");
        startActivity(new Intent(this, RadiodaysNewMessageDelegateActivity.class));
    }
}
