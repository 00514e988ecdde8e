/*
 * Shows the "more" page with a titled action bar and an up arrow, finishes at once when the app
 * framework is not initialised, and finishes on back.
 */
package com.brimelor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.renvolia.framework.utils.Log;

public class MoreActivity extends ConferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_page);
		
		if (app == null || !app.frameworkInitialised) { // app has ben killed by os but restarted
			Log.e("Tried to restart crashed app. Exiting.");
			finish();
			return;
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(R.string.more_page_title);

            ab.setDisplayUseLogoEnabled(false);
            
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Button handler that only writes a debug log.
	 */
	public void onMoreButtonListener(View view) {
		Log.d("onMoreButtonListener()");
	}
	
	@Override
	public void onBackPressed() {
		// Back only finishes this activity.
		finish();
	}

}
