/*
 * Shows the details of one sponsor or partner, passed in the launching intent's extras. onCreate
 * sets the header title from the feed type and loads the logo with Picasso. It always shows the
 * contact row, and shows the phone, website and email rows only when their value is non-empty,
 * hiding the others. Each visible action row stores its value as the view tag. Its click listener
 * reads that tag back and starts a dialer, the in-app web view activity or an email chooser, so
 * the tag is the only state carried from onCreate to the listeners.
 */
package com.brimelor.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimelor.android.data.SponsorPartnerItem;
import com.squareup.picasso.Picasso;
import com.renvolia.framework.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RadiodaysSponsorPartnerDetailsActivity extends ConferenceActivity {

    /**
     * Extras key for the Serializable SponsorPartnerItem to show; when it or the whole extras
     * bundle is absent, onCreate returns right after setting the layout and leaves the views
     * unfilled.
     */
    public final static String SPONSOR_PARTNER_KEY = "sponsor_partner_key";
    /**
     * Extras key for the feed type, SPONSOR_FEED or PARTNER_FEED; getInt yields 0 when the key is
     * absent, which matches neither.
     */
    public final static String TYPE_KEY = "type_key";

    public final static int SPONSOR_FEED = 1;
    public final static int PARTNER_FEED = 2;

    private static final String PARTNER_HEADER_TITLE = "PARTNER";
    private static final String SPONSOR_HEADER_TITLE = "SPONSOR";

    SponsorPartnerItem spItem;
    private int type;

    // -----------------------------------------------------
    // Lifecicle
    // -----------------------------------------------------

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        // The header back button goes through onBackPressed, so both back paths close the screen
        // the same way.
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sponsor_partner_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            spItem = (SponsorPartnerItem) extras.getSerializable(SPONSOR_PARTNER_KEY);
            type = extras.getInt(TYPE_KEY);
        }

        // With no item there is nothing to bind, so every view keeps its layout default.
        if (spItem == null) {
            return;
        }

        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.lytHeader);
        TextView header = (TextView) mainLayout.findViewById(R.id.title);
        // Any other type, including 0 from a missing extra, logs and calls finish(); finish() does
        // not end this method, so the fields below are still filled before the activity closes.
        if ( type == SPONSOR_FEED ) {
            header.setText(SPONSOR_HEADER_TITLE);
        } else if ( type == PARTNER_FEED ) {
            header.setText(PARTNER_HEADER_TITLE);
        } else {
            Log.e("Error please choose a valid feed using FEED_KEY");
            finish();
        }

        ImageView logoImg = (ImageView) findViewById(R.id.logo);
        Picasso.with(this).load(spItem.icon_url).into(logoImg);
        TextView sponsorTitle = (TextView) findViewById(R.id.sponsorTitle);
        sponsorTitle.setText(spItem.title);

        TextView description = (TextView) findViewById(R.id.description);
        description.setText(spItem.description);

        RelativeLayout contactLay = (RelativeLayout) findViewById(R.id.contact);
        // The contact, tel, address and email rows reuse the same inner ids, sponorButtonIcon and
        // title, so each lookup is scoped to its row layout rather than to the activity.
        ImageView img = (ImageView) contactLay.findViewById(R.id.sponorButtonIcon);
        img.setImageResource(R.drawable.cra_sponsor_name);
        TextView contactText = (TextView) contactLay.findViewById(R.id.title);
        // The contact row is always shown and gets no click listener, unlike the three rows below.
        contactText.setText(spItem.contact);

        RelativeLayout telLay = (RelativeLayout) findViewById(R.id.tel);
        // A null or empty phone hides the row; otherwise the raw phone string becomes the tag that
        // getOnPhoneClickListener dials.
        if ( spItem.phone == null || spItem.phone.length() <= 0 ) {
            telLay.setVisibility(View.GONE);
        }else {
            telLay.setTag(spItem.phone);
            telLay.setOnClickListener(getOnPhoneClickListener());
            img = (ImageView) telLay.findViewById(R.id.sponorButtonIcon);
            img.setImageResource(R.drawable.cra_sponsor_number);
            TextView telText = (TextView) telLay.findViewById(R.id.title);
            telText.setText(spItem.phone);
        }

        RelativeLayout addressLay = (RelativeLayout) findViewById(R.id.address);
        if ( spItem.website == null || spItem.website.length() <= 0 ) {
            addressLay.setVisibility(View.GONE);
        }else {
            try {
                addressLay.setTag(URLDecoder.decode(spItem.website, "UTF-8"));
                TextView addressText = (TextView) addressLay.findViewById(R.id.title);
                addressText.setText(URLDecoder.decode(spItem.website, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 is reported unsupported, the undecoded website is used for both the tag
                // and the label.
                addressLay.setTag(spItem.website);
                TextView addressText = (TextView) addressLay.findViewById(R.id.title);
                addressText.setText(spItem.website);
            }
            // The listener is attached after either branch, so both the decoded and the raw tag
            // open the same way.
            addressLay.setOnClickListener(getOnLinkClickListener());
            img = (ImageView) addressLay.findViewById(R.id.sponorButtonIcon);
            img.setImageResource(R.drawable.cra_sponsor_address);
        }

        RelativeLayout emailLay = (RelativeLayout) findViewById(R.id.email);
        if ( spItem.email == null || spItem.email.length() <= 0 ) {
            emailLay.setVisibility(View.GONE);
        }else {
            emailLay.setTag(spItem.email);
            emailLay.setOnClickListener(getOnContactClickListener());
            img = (ImageView) emailLay.findViewById(R.id.sponorButtonIcon);
            img.setImageResource(R.drawable.cra_sponsor_email);
            TextView emailText = (TextView) emailLay.findViewById(R.id.title);
            emailText.setText(spItem.email);
        }

        // Stores the addImg view in addImg, which is not declared here and so is inherited from
        // ConferenceActivity.
        addImg = (ImageView) findViewById(R.id.addImg);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // -----------------------------------------------------
    // onClickListener
    // -----------------------------------------------------
    private View.OnClickListener getOnContactClickListener() {
        // Sends ACTION_SEND with the tag as the single recipient in EXTRA_EMAIL, shown through a
        // chooser with an empty title.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = (String) v.getTag();
                if (email == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                startActivity(Intent.createChooser(intent, ""));
            }
        };
    }

    private View.OnClickListener getOnLinkClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = (String) v.getTag();
                if (url == null) {
                    return;
                }
                // Opens RadiodaysWebViewActivity with the "url" extra, the key that activity reads
                // as URL.
                Intent intent = new Intent(RadiodaysSponsorPartnerDetailsActivity.this, RadiodaysWebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener getOnPhoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = (String) v.getTag();
                if (phone == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does
                // not place the call.
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        };
    }
}
