/*
 * Shows an incoming push message as a blocking dialog and routes the user to the matching
 * conversation. onCreate reads the "message" and "conversationId" extras, and shows the dialog
 * only when both are present, the id is not -1 and the new-message dialog setting allows it;
 * otherwise the activity finishes at once. "View" opens the message screen when an account token
 * is stored, and the login screen otherwise, both carrying the conversation id. Either path, and
 * "Cancel", finishes this activity.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.renvolia.framework.utils.Log;

public class DialogFromGCM extends ConferenceActivity {

	final static String ACTION = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		if (intent.hasExtra("message")) {
			final String gcmMessage = intent.getStringExtra("message"); // The message sent through GCM
			if (intent.getExtras().containsKey("conversationId")) {
				boolean notificationEnabled = true;
				// A missing setting leaves the dialog enabled; only a stored false suppresses it.
				if (app.settings.contains("newMessageDialogEnabled"))
					notificationEnabled = app.settings.getBoolean("newMessageDialogEnabled");

				// -1 is the fallback when no int extra can be read, and the check below rejects
				// it.
				final int conversationId = intent.getIntExtra("conversationId", -1); // The ID of the conversation thread

				if (gcmMessage != null && conversationId != -1 && notificationEnabled)
					displayAlert(gcmMessage, conversationId);
				else
					finish();
			} else {
				finish();
			}
		}
	}

	/**
	 * Display an alert dialog with the specified message.
	 * @param message Message to be displayed
	 */
	protected void displayAlert(final String message, final int conversationId) {
		Log.d("displayAlert(" + message + ", " + conversationId + ")");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the back key or an outside touch does not dismiss it; the user must
		// pick one of the two buttons.
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("View", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				if (app.settings != null && app.settings.contains("account_token")){
					// Open MessageViewActivity
					startMessageViewActivity(conversationId);
					Log.d("app.settings != null && app.settings.contains(\"account_token\")");
				}else{
					// Open LoginActivity, passing the conversation to open
					Log.d("else");
					startLoginActivity(conversationId);
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				finish();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	protected void startLoginActivity(final int conversationId) {
		final Intent loginScreen = new Intent(DialogFromGCM.this, LoginActivity.class);
		loginScreen.putExtra("conversationId", conversationId);
		// CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and removes the
		// activities above it, instead of stacking a new one.
		loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(loginScreen);
		finish();
	}
	
	protected void startMessageViewActivity(final int conversationId) {
		final Intent messageViewScreen = new Intent(DialogFromGCM.this, MessageViewActivity.class);
		messageViewScreen.putExtra("conversationId", conversationId);
		messageViewScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(messageViewScreen);
		finish();
	}
}
