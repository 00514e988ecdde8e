/*
 * Base fragment that caches the application singleton in rdeApp on create and again on each
 * resume, and drops both it and the root view on destroy. onRefresh posts an empty task to the UI
 * thread for subclasses to override.
 */
package com.brimelor.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.brimelor.android.ConferenceMainApplication;
import com.renvolia.framework.utils.Log;

public class ConferenceFragment extends Fragment
{
	static final String TAG = "ConferenceFragment";
	protected ViewGroup rootView = null;
	
	public static ConferenceFragment newInstance()
	{
		final ConferenceFragment f = new ConferenceFragment();
		final Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;		
	}
	
	protected ConferenceMainApplication rdeApp;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		rdeApp = ConferenceMainApplication.getInstance();
		// When the singleton is null, the rest of onCreate is skipped, and rdeApp stays null until
		// onResume fetches it again.
		if (rdeApp == null)
		{
			Log.d("app is null");
			return;
		}
		getArguments();
	}
	
	@Override
	public void onDestroy()
	{
		// Release resources.
		super.onDestroy();
		rdeApp = null;
		rootView = null;
	}
	
	@Override
	public void onResume()
 {
		super.onResume();
		rdeApp = ConferenceMainApplication.getInstance();

	}
	
	public void onRefresh() {
		// Enforce execution on UI thread.
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					 //override
					
				}
			});
		}
	}

}
