package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brimelor.android.fragment.HomeStationFragment;
import com.brimelor.android.utils.APIManager;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.player.StreamingServiceBinder;
import com.renvolia.framework.utils.Log;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity for the Home page. This activity mainly serves as the main
 * menu of the application allowing the user to navigate to the core areas of the application.
 */
public class MainActivity extends ConferenceActivity implements APIManager.AsyncResponse, ViewPager.OnPageChangeListener {
 
	private HomeStationFragment[] homeStationFragment;

	protected ProgressDialogFragment progressDialog;

	int numStations = 0;

    // region LIFECYCLE_LISTENERS

    /**
     * onCreate() called when Activity is created
     *
     * @param savedInstanceState Instance state bundle passed in by the system
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("onCreate()");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page);
		
		if (app==null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

		// When the config gives an apiUrl, it replaces the one APIManager holds before any call
		// from this screen. Otherwise the current one stays.
		if (app.config != null) {
			
			// get API url
			Log.e("setting api url");
			String apiUrl = app.config.getValue("urls", "apiUrl");
			if (apiUrl != null) {
				APIManager.setApiUrl(apiUrl);
			}
		}
		
		addStations();
		configureStations();

	}

	/**
	 * One HomeStationFragment per station of the config, in the home page's station list. A
	 * fragment kept by the fragment manager (the screen was recreated) is reused.
	 */
	protected void addStations() {
		// One fragment slot per station in the config, indexed like the config's stations.
		numStations = app.config.getStationCount();
		homeStationFragment = new HomeStationFragment[numStations];
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (int i = 0; i < numStations; i++) {
			homeStationFragment[i] = (HomeStationFragment) fragmentManager.findFragmentByTag("station" + i);
			if (homeStationFragment[i] == null) {
				homeStationFragment[i] = HomeStationFragment.newInstance();
				transaction.add(R.id.homeStations, homeStationFragment[i], "station" + i);
			}
			// Called for reused and new fragments alike, so each one gets this activity's click
			// listener. The tag string "" + i is parsed back to the index on click.
			homeStationFragment[i].setStation(i, "" + i, app.config.getStation(i).getValue("name"), onPlayButtonClickListener);
		}
		transaction.commit();
	}

	/**
	 * A station's button (its tag is the station's index) stops that station while it plays;
	 * otherwise it stops any other station and plays this one's stream.
	 */
	private final View.OnClickListener onPlayButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainApplication.Station station = app.config.getStation(Integer.parseInt((String) view.getTag()));
			StreamingServiceBinder player = app.streamingServiceBinder;
			if (player == null) {
				Log.e("player service not bound");
				return;
			}
			String name = station.getValue("name");
			// Decided before stopping, so pressing the playing station's button only stops it.
			// Stations are matched by name.
			boolean playingThisStation = player.isPlaying() && name != null && name.equals(player.getPlayingStation());
			// Whatever is playing is stopped first, so at most one stream plays.
			if (player.isPlaying()) {
				player.stopStreaming();
			}
			if (!playingThisStation) {
				Log.d("play " + name);
				player.setSelectedStream(station.getValue("streamUrl"), name, null);
				player.startStreaming();
			}
		}
	};

	/**
	 * Handles a "rateSession" extra by opening the schedule details for the given position, as a
	 * session to rate.
	 */
	protected void configureStations() {

		Bundle extras = getIntent().getExtras(); // will be null if no extras

		if (extras != null && extras.containsKey("rateSession")) {

			Intent rateSessionIntent = new Intent(MainActivity.this,
					ScheduleDetailsActivity.class);
			rateSessionIntent.putExtra("rateSession", true);
			// Bundle.getInt gives 0 when "position" is absent.
			rateSessionIntent.putExtra("position", extras.getInt("position"));
			rateSessionIntent.putExtra("fromPlanner", false);

			MainActivity.this.startActivity(rateSessionIntent);
		}

	}


    
    /**
     * onResume() called when Activity is already created and needs to be resumed
     */
	@Override
    public void onResume() {
        super.onResume();
        
    }

    
    /**
     * onStart() Basic analytics logging: start/stop
     */
    @Override
    protected void onStart() {
        super.onStart();
        app.analytics.sendAnalyticsStartActivity(this);
    }
    

    /**
     * onStop() Basic analytics logging: start/stop
     */
    @Override
    protected void onStop() {
        super.onStop();
        app.analytics.sendAnalyticsStopActivity(this);
    }
    
    @Override
	public void onBackPressed() {
			// Back on the home page ends the whole process rather than just this activity.
			System.exit(0);
	}



 

    // region EVENT_LISTENERS

    /**
     * Event listener for the "Schedule" button click
     *
     * @param view View passed in by system
     */
    public void onHomeScheduleButtonListener(View view) {
        Log.d("onHomeScheduleButtonListener()");
        startActivity(new Intent(MainActivity.this, ScheduleActivity.class));

    }
    
    public void onHomeSpeakersButtonListener(View view) {
        Log.d("onHomeSpeakersButtonListener()");
        startActivity(new Intent(MainActivity.this, SpeakersActivity.class));
    }

    public void onHomePlannerButtonListener(View view) {
        Log.d("onHomePlannerButtonListener()");
        startActivity(new Intent(MainActivity.this, PlannerActivity.class));
    }

    public void onHomeSocialButtonListener(View view) {
        Log.d("onHomeSocialButtonListener()");
        startActivity(new Intent(MainActivity.this, SocialActivity.class));
    }

    public void onHomeMoreButtonListener(View view) {
        Log.d("onHomeMoreButtonListener()");
        startActivity(new Intent(MainActivity.this, MoreActivity.class));
    }

	/**
	 * Messages: a delegate with a stored PIN logs in again and goes on to the conversations
	 * (processFinish); anyone else logs in first.
	 */
	public void onHomeMessageButtonListener(View view) {
		Log.d("onHomeMessageButtonListener()");
		if (app.settings.contains("account_pin")) {
			// Registered right before the call, so the login answer reaches this activity rather
			// than whichever one registered last.
			APIManager.delegate = this;
			APIManager.login(app.settings.getString("account_pin"));
		} else {
			startLoginActivity();
		}
	}

	protected void startLoginActivity() {
		startActivity(new Intent(MainActivity.this, LoginActivity.class));
	}

	protected void startMessageActivity() {
	    startActivity(new Intent(MainActivity.this, MessageActivity.class));
	}

	@Override
	public void onHomeTwitterButtonClick(View v){
		try {

			// Opens a tweet composer prefilled with the configured text. Any exception is
			// swallowed, so the button then simply does nothing.
			if (app.config.hasValue("text", "twitterUser")) {

				TweetComposer.Builder builder = new TweetComposer.Builder(this)
						.text(app.config.getValue("text", "twitterUser"));
				builder.show();

			}
		} catch (Exception e) {
		}
	}

// endregion

    @Override
    public void processFinish(int from, int responseCode, String output) {
        Log.e("processFinish callerId = " + from + " status = " + responseCode);


        if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.dismiss();
        }

        if (from == APIManager.CALLER_LOGIN) {
            if (responseCode == 200) {
                Log.e("login success");
                try {
                    JSONTokener jsonParser = new JSONTokener(output);
                    JSONObject jsonObj = new JSONObject(jsonParser);
                    if (jsonObj != null) {
                        try {
                            String token = (String) jsonObj.get("token");
                            int delegateId = (Integer) jsonObj.get("delegateId");
                            app.settings.set("account_token", token);
                            app.settings.set("account_id", delegateId);
                            app.settings.set("userId", delegateId);
                            app.settings.save();
                            // The PIN is already stored and the delegate list isn't loaded here. A
                            // successful login goes straight to the message list.
                            startMessageActivity();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
