/*
 * Shows a list of news items from a feed whose URL comes from the current station's config, with a
 * progress bar visible until the feed reports back. onCreate sets up a NewsFeed, registers this
 * activity as its observer and starts it. When the feed notifies, update moves to the UI thread,
 * builds the list adapter from the feed's items, sets the click handler and hides the progress
 * bar. Tapping a row opens that item's link in RadiodaysWebViewActivity.
 */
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

public class RadiodaysNewsActivity extends ConferenceActivity {

    private static final String CONFIG_ATTR_NEWS = "news";

    private ListView newsList;
    private NewsFeed newsFeed;
    private ProgressBar prgLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        newsList = (ListView) findViewById(R.id.lstNews);
        prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
        String newsFeedUrl = rdeApp.currentStation.getValue("newsFeedUrl");
        newsFeed = new NewsFeed();
        newsFeed.setUrl(newsFeedUrl);
        newsFeed.setMaxLoadErrors(1);
        newsFeed.setCache(this, true);
        newsFeed.setUpdateInterval(-1);
        // The observer is registered before startFeed runs, so a notification sent as soon as the
        // feed starts is not missed.
        newsFeed.addObserver(this);
        addImg = (ImageView) findViewById(R.id.addImg);
        newsFeed.startFeed();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // super.update still sees every notification, but only the news feed's notifications
        // rebuild the list.
        if (observable == newsFeed) {
            // Views may only be touched on the UI thread, so the list and progress bar are updated
            // inside runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RadiodaysNewsListAdapter adapter = new RadiodaysNewsListAdapter(RadiodaysNewsActivity.this, newsFeed.getNewsItems());
                    newsList.setAdapter(adapter);
                    // The click listener is attached with the adapter, so rows only become
                    // tappable once items are shown.
                    newsList.setOnItemClickListener(getOnNewsClickListener());

                    prgLoading.setVisibility(View.GONE);
                }
            });
        }
    }

    private AdapterView.OnItemClickListener getOnNewsClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the feed's current item list, so it picks the
                // tapped row only while the adapter shows those same items in the same order.
                String url = newsFeed.getNewsItems().get(position).link;
                Intent webViewIntent = new Intent(RadiodaysNewsActivity.this, RadiodaysWebViewActivity.class);
                webViewIntent.putExtra("url", url);
                startActivity(webViewIntent);
            }
        };
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View view) {
        onBackPressed();
    }
}
