/*
 * Registration form for the drinks event. It shows configured text and an optional image, checks
 * the name, company and email fields, and sends them through rdeApp with itself as the
 * SendToServerListener. The register button is disabled while a request is pending and after
 * success. Only registrationNotSent turns it back on, and it starts disabled when the
 * "DrinksRegistrationSent" setting exists.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelor.android.listener.SendToServerListener;
import com.squareup.picasso.Picasso;
import com.renvolia.framework.utils.Log;

public class DrinksActivity extends ConferenceActivity implements SendToServerListener{

	private TextView txtDrinks;
	private EditText edtDrinksName,edtDrinksCompany, edtDrinksEmail;
	private ImageButton btnRegisterDrinks;
	private SendToServerListener listener;
	private ImageView imgDrinksLogo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drinks_page);
		
		// Exit before any view wiring when the application framework is not ready, since the later
		// steps read app settings and config.
		if(app == null || app.frameworkInitialised == false){
			Log.e("Tried to restart crashed app. Exiting.");
			finish();
			return;
		}
		
		// init the title
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.drinks_title); 
			actionBar.setDisplayUseLogoEnabled(false); 
			actionBar.setDisplayHomeAsUpEnabled(true);
		}	
			
		listener = this;
		txtDrinks = (TextView) this.findViewById(R.id.txtDrinks);
		
		edtDrinksName = (EditText) this.findViewById(R.id.edtDrinksName);
		edtDrinksCompany = (EditText) this.findViewById(R.id.edtDrinksCompany);
		edtDrinksEmail = (EditText) this.findViewById(R.id.edtDrinksEmail);
		
		btnRegisterDrinks = (ImageButton) this.findViewById(R.id.btnRegisterDrinks);
		imgDrinksLogo = (ImageView) this.findViewById(R.id.imgDrinksLogo);
		
		// The presence of this key is treated as an earlier successful registration, so the button
		// shows the registered image and stays disabled.
		if(rdeApp.settings.contains("DrinksRegistrationSent")) {
			btnRegisterDrinks.setImageDrawable(getResources().getDrawable(R.drawable.button_registered));
			btnRegisterDrinks.setEnabled(false);
		}
		
		if(rdeApp.config.hasValue("text","drinksText")) {
			txtDrinks.setText(rdeApp.config.getValue("text","drinksText"));
		}
		
		// The image is requested only for a non-empty URL; Picasso fetches it asynchronously into
		// the view.
		if((app.config.hasValue("urls", "drinksImageUrl")) && (!app.config.getValue("urls", "drinksImageUrl").isEmpty())){
			Picasso.with(this)
	            .load(app.config.getValue("urls", "drinksImageUrl"))
	            .into(imgDrinksLogo);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		return;
	}
	
	public void onRegisterDrinksButtonListener(View v) {
		
		// All three fields must be non-empty; text made only of spaces still counts as filled.
		if(edtDrinksName.getText() == null ||
			edtDrinksName.getText().toString().isEmpty() ||
			edtDrinksCompany.getText() == null || 
			edtDrinksCompany.getText().toString().isEmpty() ||
			edtDrinksEmail.getText() == null || 
			edtDrinksEmail.getText().toString().isEmpty()) {
			new AlertDialog.Builder(this)
	        .setTitle("Drinks Conference")
	        .setMessage("Please fill all the fields")
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        	}
			}).show();
			return;
		}
		
		if(!isValidEmail(edtDrinksEmail.getText())) {
			new AlertDialog.Builder(this)
	        .setTitle("Drinks Conference")
	        .setMessage("Please add a valid email")
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        	}
			}).show();
			return;
		}
		
		Toast.makeText(thisActivity, "Sending registration...", Toast.LENGTH_SHORT).show();
		// Disabling the button before sending blocks duplicate submissions while the request is
		// pending; registrationNotSent turns it back on.
		btnRegisterDrinks.setEnabled(false);
		rdeApp.sendDrinksRegistration(edtDrinksName.getText().toString(), edtDrinksCompany.getText().toString(), edtDrinksEmail.getText().toString(), listener);
	}
	
	/**
	 * Null input returns false instead of reaching the matcher.
	 */
	public static final boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	public void registrationReceived() {
		// Posted to the UI thread so the toast and button changes run there, whichever thread
		// delivers the callback.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DrinksActivity.this, "Thanks for registering", Toast.LENGTH_LONG).show();
				btnRegisterDrinks.setImageDrawable(getResources().getDrawable(R.drawable.button_registered));
				btnRegisterDrinks.setEnabled(false);
			}
		});
		
	}
	/**
	 * Rating callbacks belong to the listener but do nothing here, because this screen sends only
	 * registrations.
	 */
	public void ratingReceived() { }
	
	public void registrationNotSent() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DrinksActivity.this, "Could not send registration. Try again in a few minutes.", Toast.LENGTH_LONG).show();
				btnRegisterDrinks.setEnabled(true);
			}
		});
	}
	
	public void ratingNotSent() { }
}
