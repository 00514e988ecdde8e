/*
 * Shows one radio station's name, a play/stop button and a buffering indicator, and keeps the
 * button in step with the player state. showStation redraws from the stored station data and the
 * app's current player state. It runs when a station is set, when the view is inflated, and on
 * each notification from the app's monitor, and it does only what the available views and data
 * allow.
 */
package com.brimelor.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimelor.android.ConferenceMainApplication;
import com.brimelor.android.R;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class HomeStationFragment extends ConferenceFragment implements Observer
{
	public static HomeStationFragment newInstance()
	{
		final HomeStationFragment f = new HomeStationFragment();
		final Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		rdeApp = ConferenceMainApplication.getInstance();
		if (rdeApp == null)
		{
			Log.d("app is null");
			return;
		}
		getArguments();
		
		// Observes the monitor for the fragment's lifetime (removed in onDestroy); each player state
		// change redraws the button.
		rdeApp.monitor.addObserver(this);
	}
	
	protected int idx;
	protected String id;
	protected String name;
	protected View.OnClickListener onPlayButtonClickListener;

	/**
	 * Can be called before or after the view exists. Without a root view only the player-state
	 * part of showStation can run, and onCreateView draws the stored station later.
	 */
	public void setStation(int idx, String id, String name, View.OnClickListener onPlayButtonClickListener)
	{
		this.idx = idx;
		this.id = id;
		this.name = name;
		this.onPlayButtonClickListener = onPlayButtonClickListener;
		showStation();
	}

	ImageButton btnPlayStop;
	View prgBuffering;
	TextView txtStationName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (rdeApp == null)
			rdeApp = ConferenceMainApplication.getInstance();
		
		rootView = (ViewGroup) inflater.inflate(R.layout.home_stations, container, false);
		
		showStation();
		
		return rootView;
	}
	
	public void showStation()
	{
		if (rootView != null)
		{
			btnPlayStop = (ImageButton) this.rootView.findViewById(R.id.btnPlayStop);
			if (btnPlayStop != null && onPlayButtonClickListener != null)
			{
				// The index is stored as a string tag (idx 2 gives "2"), so the shared listener
				// can read which station's button was pressed.
				btnPlayStop.setTag("" + idx);
				btnPlayStop.setOnClickListener(onPlayButtonClickListener);
			}
			
			prgBuffering = (View) this.rootView.findViewById(R.id.prgBuffering);
			txtStationName = (TextView) this.rootView.findViewById(R.id.txtStationName);
			if (txtStationName != null && name != null)
				txtStationName.setText(name);
		}
				
		// The views used below are the ones found last time, so before the first lookup they are
		// null and the state is not drawn.
		if (rdeApp != null)
		{
			if (rdeApp.getPlayerState() != null)
			{
				StreamingApplication.PlayerState playerState = rdeApp.getPlayerState();
				if (prgBuffering != null && btnPlayStop != null)
				{
					// STOPPED shows play with the spinner hidden, BUFFERING shows a blank button
					// with the spinner visible, and PLAYING shows pause with the spinner hidden;
					// any other state leaves the button as it was.
					if (playerState == StreamingApplication.PlayerState.STOPPED)
					{
						btnPlayStop.setImageResource(R.drawable.play_button);
						btnPlayStop.setContentDescription(getString(R.string.talkback_play_button));
						prgBuffering.setVisibility(View.GONE);
					}
					else if (playerState == StreamingApplication.PlayerState.BUFFERING)
					{
						btnPlayStop.setImageResource(R.drawable.blank_button);
						btnPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
						prgBuffering.setVisibility(View.VISIBLE);
					}
					else if (playerState == StreamingApplication.PlayerState.PLAYING)
					{
						btnPlayStop.setImageResource(R.drawable.pause_button);
						btnPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
						prgBuffering.setVisibility(View.GONE);						
					}
				}
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Release resources.
		if (rdeApp != null) rdeApp.monitor.deleteObserver(this);
		super.onDestroy();
	}
	
	@Override
		public void onResume()
	 {
			super.onResume();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		showStation();
	}

}
