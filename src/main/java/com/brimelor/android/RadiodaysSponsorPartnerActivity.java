/*
 * Lists either the sponsors or the partners, chosen by an int extra under FEED_KEY. startFeed
 * reads that extra, points a SponsorPartnerFeed at the matching station URL and observes it. When
 * update hears from that feed, displaySponsors fills the list on the UI thread, and the feed is
 * then stopped and unobserved so it is shown once. onCreate titles the header from the same feed
 * value, and taps on non-header rows open the details screen with the item and the feed type.
 */
package com.brimelor.android;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimelor.android.data.SponsorPartnerFeed;
import com.brimelor.android.data.SponsorPartnerItem;
import com.brimelor.android.list.RadiodaysSponsorPartnerAdapter;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Lists the sponsors or the partners
 *
 */
public class RadiodaysSponsorPartnerActivity extends SponsorsActivity implements Observer {

    /**
     * Intent extra key; startFeed reads the same literal feed_key, so callers put SPONSOR_FEED or
     * PARTNER_FEED under this key.
     */
    public final static String FEED_KEY = "feed_key";

    public final static int SPONSOR_FEED = 1;
    public final static int PARTNER_FEED = 2;
    private final static String URL_ATTR_SPONSORS = "sponsors";
    private final static String URL_ATTR_PARTNERS = "partners";
    /**
     * Selected feed type: 1 for sponsors, 2 for partners, 0 when the extra is absent; also passed
     * on to the details screen as type_key.
     */
    private int feed;

    private final static String SPONSOR_HEADER_TITLE = "SPONSORS";
    private final static String PARTNER_HEADER_TITLE = "PARTNERS";

    SponsorPartnerFeed sponsorPartnerFeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default title
        FrameLayout lytHeader = (FrameLayout) findViewById(R.id.lytHeader);
        TextView ttlTitle = (TextView) lytHeader.findViewById(R.id.title);

        // feed is assigned only in startFeed, so it must have run before this check; otherwise
        // feed is still 0, the error is logged and the activity finishes. For example, feed_key 2
        // gives the PARTNERS title.
        if (feed == SPONSOR_FEED) {
            ttlTitle.setText(SPONSOR_HEADER_TITLE);
        } else if(feed == PARTNER_FEED) {
            ttlTitle.setText(PARTNER_HEADER_TITLE);
        } else {
            Log.e("Error please choose a valid feed using FEED_KEY");
            this.finish();
        }

        // Add Image
        addImg = (ImageView) findViewById(R.id.addImg);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * back button listener
     * @param v
     */
    @Override
    public void onHeaderBackButtonListener(View v) {
        this.onBackPressed();
    }

    /**
     * Sponsor Click Listener
     */
    public AdapterView.OnItemClickListener onSponsorPartnerItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
            Log.e("onSponsorItemClickListener()");
            // Positions index the same with-headers list given to the adapter, so a header row is
            // found at its own position and ignored below.
            SponsorPartnerItem sponsorPartnerItem = sponsorPartnerFeed.getSponsorsPartnersWithHeaders().get(position);
            Log.e("link:" + sponsorPartnerItem.link);
            if (sponsorPartnerItem.isHeader) {
                return;
            }
            Intent intent = new Intent(RadiodaysSponsorPartnerActivity.this, RadiodaysSponsorPartnerDetailsActivity.class);
            Bundle bundle = new Bundle();
            // The item travels as a Serializable together with the feed type, e.g. type_key 1 for
            // a sponsor.
            bundle.putSerializable("sponsor_partner_key", sponsorPartnerItem);
            bundle.putInt("type_key", feed);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    protected void startFeed() {
        // intent
        Bundle extras = getIntent().getExtras();
        // Reset to 0 so a missing extras bundle or a missing key falls to the error branch below.
        feed = 0;
        if (extras != null) {
            feed = extras.getInt("feed_key");
        }

        sponsorPartnerFeed = new SponsorPartnerFeed();
        sponsorPartnerFeed.setCache(app, true);

        if (feed == SPONSOR_FEED) {
            // Each feed type reads its own station value.
            sponsorPartnerFeed.setUrl(rdeApp.currentStation.getValue("sponsorsFeedUrl"));
        } else if(feed == PARTNER_FEED) {
            sponsorPartnerFeed.setUrl(rdeApp.currentStation.getValue("partnersFeedUrl"));
        } else {
            Log.e("Error please choose a valid feed using FEED_KEY");
            this.finish();
        }
        sponsorPartnerFeed.setUpdateInterval(-1);
        sponsorPartnerFeed.setMaxLoadErrors(1);

        sponsorPartnerFeed.setCache(thisActivity, true);
        // Observing before startFeed means any notification the start sends reaches update.
        sponsorPartnerFeed.addObserver(this);
        sponsorPartnerFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("update ()");
        super.update(observable, data);
        // Only this feed's notification triggers the display; the list is drawn once, then the
        // feed is stopped and this activity stops observing it.
        if (observable == sponsorPartnerFeed) {
            displaySponsors();
            sponsorPartnerFeed.stopFeed();
            deleteObservor();
        }

    }

    @Override
    protected void displaySponsors() {
        // View changes are posted with runOnUiThread so they run on the main thread whatever
        // thread update is called from.
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    ListView sponsorList = (ListView) findViewById(R.id.lstSponsors);

                    // With at most one header, adjust the top padding of the list
                    if (sponsorPartnerFeed.getHeaders().size() <= 1) {
                        Resources r = getResources();
                        float paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.padding_small), r.getDisplayMetrics());

                        sponsorList.setPadding(sponsorList.getPaddingLeft(), (int)paddingTop, sponsorList.getPaddingRight(), sponsorList.getPaddingBottom());
                    }

                    // The adapter receives the same with-headers list that the click listener
                    // indexes.
                    sponsorList.setAdapter(new RadiodaysSponsorPartnerAdapter(thisActivity, R.id.txtScheduleHeader, sponsorPartnerFeed.getSponsorsPartnersWithHeaders()));

                    sponsorList.setOnItemClickListener(onSponsorPartnerItemClickListener);
                    ((ProgressBar) findViewById(R.id.prgLoading)).setVisibility(View.GONE);
                } catch (Exception e) {
                    // The spinner is hidden on failure too, so it does not stay up after this
                    // display attempt.
                    Log.e("Exception: " + e.getMessage());
                    ((ProgressBar) findViewById(R.id.prgLoading)).setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void deleteObservor() {
        // sponsorPartnerFeed is null until startFeed creates it, so the check lets this run before
        // any feed exists.
        if (sponsorPartnerFeed != null)
            sponsorPartnerFeed.deleteObserver(this);
    }
}
