package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brimelor.android.data.SponsorFeed;
import com.brimelor.android.data.SponsorItem;
import com.brimelor.android.list.SponsorAdapter;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the sponsor list once the feed has loaded, then stops listening. The feed is loaded a
 * single time.
 */
public class SponsorsActivity extends ConferenceActivity implements Observer {

    protected SponsorFeed sponsorFeed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsors_page);
        if ((app != null) && (app.frameworkInitialised)) {
            // Get handle to the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.sponsors_page_title);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);

            }
            // Create and start to monitor feed.
            startFeed();
        } else {
            // If the app isn't running anymore then close this activity.
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        }

    }

    // Create and start monitoring Feed.
    protected void startFeed() {
        sponsorFeed = new SponsorFeed();
        // The feed is cached, and an update interval of -1 is passed, so it is fetched once and
        // not refreshed.
        sponsorFeed.setCache(app, true);
        sponsorFeed.setUrl(app.config.getValue("urls", "sponsorUrl"));
        sponsorFeed.setHTTPAuthorization("USERNAME", "PASSWORD");
        sponsorFeed.setUpdateInterval(-1);
        sponsorFeed.addObserver(this);
        sponsorFeed.startFeed();
    }

    /**
     * When the activity is destroyed stop observing the feed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Delete the observer.
        deleteObservor();

    }

    // Delete the observer.
    protected void deleteObservor() {
        if (sponsorFeed != null) {
            sponsorFeed.deleteObserver(this);
        }
    }

    // Display the app sponsors.
    protected void displaySponsors() {
        // The feed observer may be called off the UI thread, so the view updates are posted to it.
        runOnUiThread(new Runnable() {
            public void run() {
                ListView lstSponsors = (ListView) findViewById(R.id.lstSponsors);
                lstSponsors.setAdapter(new SponsorAdapter(thisActivity,
                        R.id.txtScheduleHeader, sponsorFeed.getSponsors()));
                // Add click listener to each sponsor item.
                lstSponsors.setOnItemClickListener(onSponsorItemClickListener);
                ProgressBar loader=(ProgressBar)findViewById(R.id.prgLoading);
                // The loading spinner is hidden only after the adapter has been set.
                loader.setVisibility(View.GONE);
            }
        });
    }

    // Add click listener to sponsors list.
    public AdapterView.OnItemClickListener onSponsorItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.e("onSponsorItemClickListener()");
            SponsorItem[] sponsors=sponsorFeed.getSponsors();
            // The position is used directly as the array index. This assumes the list has no
            // header rows.
            if(sponsors!=null && sponsors.length>0) {
                // Sponsors with no link, or an empty one, do nothing when tapped.
                if(sponsors[position]!=null && sponsors[position].linkUrl!=null && !(sponsors[position].linkUrl.isEmpty())) {
                    // Open the sponsor's link in a web view.
                    Intent intent = new Intent(thisActivity, RadiodaysWebViewActivity.class);
                    intent.putExtra("title", sponsors[position].name);
                    intent.putExtra("url", sponsors[position].linkUrl);
                    startActivity(intent);
                }
            }
        };
    };

    @Override
    public void update(Observable observable, Object data) {
        Log.d("update ()");

        super.update(observable, data);

        // After the first update from the sponsor feed, the feed is stopped and this observer is
        // removed. Later updates are ignored and the list is not rebuilt.
        if (observable == sponsorFeed) {
            // Display the sponsors once the feed has loaded.
            displaySponsors();
            sponsorFeed.stopFeed();
            deleteObservor();
        }
    }

    /**
     * The user has pressed the back button so finish this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
