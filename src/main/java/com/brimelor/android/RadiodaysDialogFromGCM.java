/*
 * Sends a notification dialog's actions to this app's login or message-view screen, passing the
 * conversation id. CLEAR_TOP with SINGLE_TOP reuses an instance already on the stack and drops the
 * screens above it, and then the dialog finishes.
 */
package com.brimelor.android;

import android.content.Intent;

public class RadiodaysDialogFromGCM extends DialogFromGCM
{
	@Override
	protected void startLoginActivity(int conversationId) 
	{
		Intent loginIntent = new Intent(this, RadiodaysLoginActivity.class);
		loginIntent.putExtra("conversationId", conversationId);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(loginIntent);
		finish();
	}

	@Override
	protected void startMessageViewActivity(int conversationId) 
	{
		Intent intent = new Intent(this, RadiodaysMessageViewActivity.class);  
		intent.putExtra("conversationId", conversationId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
