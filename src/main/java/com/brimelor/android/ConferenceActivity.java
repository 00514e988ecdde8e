package com.brimelor.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.brimelor.android.data.ProgrammeItem;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Base of every screen: holds the application (app for the framework part, rdeApp for the
 * conference part), the handlers that several layouts and the action bar call, and the planner and
 * push registration helpers. Screens observe their own feeds through update.
 */
public class ConferenceActivity extends AppCompatActivity implements Observer {

	protected MainApplication app;
	protected ConferenceMainApplication rdeApp;
	/**
	 * Set in onCreate, so it is null before that.
	 */
	protected ConferenceActivity thisActivity;
	/** The advert banner of screens that have one. */
	protected ImageView addImg;
	/**
	 * Created with the activity on the main thread, so posted work runs on the main thread's
	 * looper.
	 */
	protected Handler handler = new Handler();
	/** Menu shown in the action bar, 0 for none; a share_menu item calls onShareButtonClick. */
	protected int menuResourceId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// Both fields hold the same instance; app is its framework-typed view, rdeApp the
		// conference one.
		rdeApp = ConferenceMainApplication.getInstance();
		app = rdeApp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With 0 the base class decides, and no share item exists to call onShareButtonClick.
		if (menuResourceId != 0) {
			getMenuInflater().inflate(menuResourceId, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The action bar's up arrow does what the screen's header back button does.
			onHeaderBackButtonListener(null);
			return true;
		} else if (item.getItemId() == R.id.share_button) {
			onShareButtonClick(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The view is null when called from the action bar's up arrow.
	 */
	public void onHeaderBackButtonListener(View view) {
		Log.d("onHeaderBackButtonListener()");
		onBackPressed();
	}

	/**
	 * Twitter button of a header; the screens that have one override this.
	 */
	public void onHomeTwitterButtonClick(View view) {
		Log.d("onHomeTwitterButtonClick()");
	}

	/**
	 * The share item of share_menu; the screens that set that menu override this with what they
	 * share.
	 */
	public void onShareButtonClick(View view) {
		Log.d("onShareButtonClick()");
	}

	public void showNetworkErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.network_error_title_text));
		builder.setMessage(getString(R.string.network_error_message_text));
		// A null listener only dismisses the dialog.
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Registers the signed-in delegate's id with the device's push registration id
	 * (AlertsRegistrationID) at the server, so that new messages can be pushed to this device. On
	 * success UserIdRegisteredWithAIM is set and the registration id sent is kept as
	 * UserIdAlertsRegistrationID, which tells when it has to be sent again. Nothing is sent while
	 * the device has no registration id.
	 */
	public void sendUserId(final int userId) {
		final String registrationId = app.settings.getString("AlertsRegistrationID");
		if (registrationId == null || registrationId.length() == 0) {
			Log.d("sendUserId(" + userId + "): no push registration id yet");
			return;
		}
		final String url = app.config.getValue("urls", "pushRegisterUrl");
		// The request runs off the main thread, where Android forbids network access.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					JSONObject body = new JSONObject();
					body.put("delegateId", userId);
					body.put("registrationId", registrationId);
					// The body for delegate 42 is {"delegateId":42,"registrationId":<the stored
					// id>}.
					byte[] bytes = body.toString().getBytes("UTF-8");

					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					out.write(bytes);
					out.close();
					// Sends the request and waits for the reply; only 200 counts as registered,
					// other 2xx codes do not.
					final int status = connection.getResponseCode();
					Log.d("sendUserId(" + userId + ") status " + status);
					if (status == HttpURLConnection.HTTP_OK) {
						// Settings are changed on the main thread, where the screens use them.
						handler.post(new Runnable() {
							@Override
							public void run() {
								app.settings.set("UserIdRegisteredWithAIM", true);
								app.settings.set("UserIdAlertsRegistrationID", registrationId);
								app.settings.save();
							}
						});
					}
				} catch (Exception e) {
					Log.e("sendUserId(" + userId + ") failed: " + e.getMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Marks each programme item that is in the planner, after the planner or the feed changed.
	 */
	public void updatePlanner() {
		// Nothing to mark until the programme feed exists.
		if (rdeApp == null || rdeApp.programFeed == null) {
			return;
		}
		for (ProgrammeItem item : rdeApp.programFeed.getProgrammeItems()) {
			// Every item is set, so an item taken out of the planner goes back to false.
			item.inPlanner = rdeApp.isPlannerAdded(item.id);
		}
	}

	/**
	 * Screens that observe a feed override this and call it first.
	 */
	@Override
	public void update(Observable observable, Object data) {
	}
}
