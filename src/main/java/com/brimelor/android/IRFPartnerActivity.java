package com.brimelor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brimelor.android.data.NewsFeed;
import com.brimelor.android.list.RadiodaysNewsListAdapter;

import java.util.Observable;

/**
 * Lists partner news items from the station's feed and opens a tapped item in the web view.
 */
public class IRFPartnerActivity extends ConferenceActivity{

	private static final String CONFIG_ATTR_NEWS = "news";
	
	private ListView newsList;
	private ProgressBar prgLoading;
	private NewsFeed newsFeed;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_irf_partner);
		// init components
		newsList = (ListView) findViewById(R.id.lstNews);
		prgLoading = (ProgressBar) findViewById(R.id.prgLoading);

		// INITIALIZE URLS
		final String irfNewsUrl = rdeApp.currentStation.getValue("partnersFeedUrl");
		
		// INITIALIZE NEWS
		newsFeed = new NewsFeed();
		newsFeed.setUrl(irfNewsUrl);
		// The feed stops after one load error.
		newsFeed.setMaxLoadErrors(1);
		newsFeed.setCache(this, true);
		// -1 update interval, together with the cache, means the feed is loaded once rather than
		// refreshed.
		newsFeed.setUpdateInterval(-1);
		newsFeed.addObserver(this);
        
        // ADVERTISEMENT BANNER
        addImg = (ImageView) findViewById(R.id.addImg);
        
        //now start the news feed
		newsFeed.startFeed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Passed on first so the base class still handles updates from its own observables.
		super.update(observable, data);
		
		// if there are new updates to the news, update the listed news
		if (observable == newsFeed) {
			// update news list
			runOnUiThread( new Runnable() {
				public void run() {
					// set a new adapter with the current news items
					final RadiodaysNewsListAdapter adapter = new RadiodaysNewsListAdapter(IRFPartnerActivity.this, newsFeed.getNewsItems());
					// Each update builds a new adapter over the feed's current items instead of
					// changing the old one.
					newsList.setAdapter(adapter);
					newsList.setOnItemClickListener(getOnNewsClickListener());
					// The spinner is hidden only on the first update, so it keeps showing if the
					// feed never reports.
					prgLoading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	
	
	/**
	 * Get a listener to act on news item selections. Open the news item in WebView.
	 * @return Listener to act on news item selections
	 */
	private AdapterView.OnItemClickListener getOnNewsClickListener() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// get the news item to open in WebView
				final String url = newsFeed.getNewsItems().get(position).link;
				
				// start the activity
				final Intent intent = new Intent(IRFPartnerActivity.this, RadiodaysWebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			} // End onItemClick
		};
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	}
	
	@Override
	public void onHeaderBackButtonListener(View v) {
		onBackPressed();
	}
	
	
}
