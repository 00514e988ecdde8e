package com.brimelor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvolia.framework.utils.Log;

/**
 * Receives the push service's broadcasts. A registration id is stored as AlertsRegistrationID, which
 * the screens register with the server (sendUserId); a pushed message opens the new-message dialog.
 */
public class GCMReceiver extends BroadcastReceiver {

	/**
	 * The push service's action for a new or failed registration.
	 */
	final static String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final ConferenceMainApplication app = ConferenceMainApplication.getInstance();

		if (REGISTRATION.equals(intent.getAction())) {
			// A failed registration has an "error" extra instead of the id.
			final String registrationId = intent.getStringExtra("registration_id");
			Log.d("onReceive registration " + registrationId + " error " + intent.getStringExtra("error"));
			// A failed registration keeps the id stored before.
			if (registrationId != null) {
				app.settings.set("AlertsRegistrationID", registrationId);
				app.settings.save();
			}
		} else if (DialogFromGCM.ACTION.equals(intent.getAction())) {
			// The message's data comes as string extras; the dialog reads the conversation id as an int.
			final Intent dialog = new Intent(context, RadiodaysDialogFromGCM.class);
			// Needed to start an activity from a receiver's context, which is not an activity.
			dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialog.putExtra("message", intent.getStringExtra("message"));
			final String conversationId = intent.getStringExtra("conversationId");
			// With no id the extra stays unset; a present id must be a decimal int for parseInt.
			if (conversationId != null)
				dialog.putExtra("conversationId", Integer.parseInt(conversationId));
			context.startActivity(dialog);
		}
	}
}
