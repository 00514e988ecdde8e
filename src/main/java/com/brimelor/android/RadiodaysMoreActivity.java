/*
 * Builds a "more" menu by filling in a fixed set of layout rows with an icon and a title, then
 * routes each row tap to another screen. onMoreButtonListener reads the tapped view's tag and
 * builds an Intent. Web pages open in RadiodaysWebViewActivity, with their address taken from
 * either the current station or the app config's "urls" section. The news row first checks
 * connectivity and shows a dialog instead of navigating when offline. The header back button and
 * the system back key both just close this screen.
 */
package com.brimelor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

/**
 * More menu screen implementation
 */
public class RadiodaysMoreActivity extends MoreActivity {

    // xml config attributes
    private static final String CONFIG_ATTR_CONTACT = "contact";
    /**
     * These keys are passed as the second argument of rdeApp.config.getValue("urls", ...) to look
     * up the page address that is handed to the web view screen.
     */
    private static final String CONFIG_ATTR_ABOUT = "about";
    private static final String CONFIG_ATTR_FACEBOOK = "facebook";
    private static final String CONFIG_ATTR_YOUTUBE = "youtube";

    // string identifiers
    private static final String ABOUT = "about";
    /**
     * The tapped view's tag is compared against these values with equalsIgnoreCase, so "News" and
     * "news" both match; a tag matching none of the values opens nothing.
     */
    private static final String MAPS = "maps";
    private static final String NEWS = "news";
    private static final String YOUTUBE = "youtube";
    private static final String SOCIAL = "social";
    private static final String FACEBOOK = "facebook";
    private static final String CONTACT = "contact";
    private static final String SETTINGS = "settings";
    private static final String TICKETS = "tickets";
    private static final String PARTNER = "partners";
    private static final String SPONSER = "sponser";

    /**
     * ============================================================================================
     * Lifecycle
     * ============================================================================================
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupViews finds the menu rows with findViewById, so the layout holding them must be in
        // place once super.onCreate returns.
        super.onCreate(savedInstanceState);

        // setup views
        setupViews();
    }

    /**
     * ============================================================================================
     * Views
     * ============================================================================================
     */
    private void setupViews() {
        // tickets button
        RelativeLayout moreTicketsButton = (RelativeLayout) findViewById(R.id.moreTickets);
        // Every row reuses the same child ids, moreIcon and title, so the lookup is scoped to the
        // row; calling findViewById on the activity would return the first matching child in the
        // whole layout. If a row id is absent from the layout, the row lookup yields null and this
        // call throws.
        ImageView ticketsIcon = (ImageView) moreTicketsButton.findViewById(R.id.moreIcon);
        ticketsIcon.setImageResource(R.drawable.cra_more_icon_tickets);
        TextView tickets = (TextView) moreTicketsButton.findViewById(R.id.title);
        tickets.setText(R.string.more_tickets_button);

        // partners button
        RelativeLayout morePartnersButton = (RelativeLayout) findViewById(R.id.morePartners);
        ImageView partnersIcon = (ImageView) morePartnersButton.findViewById(R.id.moreIcon);
        partnersIcon.setImageResource(R.drawable.more_icon_partners);
        TextView partners = (TextView) morePartnersButton.findViewById(R.id.title);
        partners.setText(R.string.more_partner_button);

        // maps button
        RelativeLayout moreMapsButton = (RelativeLayout) findViewById(R.id.moreMaps);
        ImageView mapsIcon = (ImageView) moreMapsButton.findViewById(R.id.moreIcon);
        mapsIcon.setImageResource(R.drawable.cra_more_icon_maps);
        TextView maps = (TextView) moreMapsButton.findViewById(R.id.title);
        maps.setText(R.string.more_map_button);

        // news button
        RelativeLayout moreNewsButton = (RelativeLayout) findViewById(R.id.moreNews);
        ImageView newsIcon = (ImageView) moreNewsButton.findViewById(R.id.moreIcon);
        newsIcon.setImageResource(R.drawable.more_icon_news);
        TextView news = (TextView) moreNewsButton.findViewById(R.id.title);
        news.setText(R.string.more_news_button);

        // youtube button
        RelativeLayout moreYoutubeButton = (RelativeLayout) findViewById(R.id.moreYoutube);
        ImageView youtubeIcon = (ImageView) moreYoutubeButton.findViewById(R.id.moreIcon);
        youtubeIcon.setImageResource(R.drawable.more_icon_youtube);
        TextView youtube = (TextView) moreYoutubeButton.findViewById(R.id.title);
        youtube.setText(R.string.more_youtube_button);

        // social button
        RelativeLayout moreSocialButton = (RelativeLayout) findViewById(R.id.moreSocial);
        ImageView socialIcon = (ImageView) moreSocialButton.findViewById(R.id.moreIcon);
        socialIcon.setImageResource(R.drawable.cra_more_icon_social);
        TextView social = (TextView) moreSocialButton.findViewById(R.id.title);
        social.setText(R.string.more_social_button);

        // about button
        RelativeLayout moreAboutButton = (RelativeLayout) findViewById(R.id.moreAbout);
        ImageView aboutIcon = (ImageView) moreAboutButton.findViewById(R.id.moreIcon);
        aboutIcon.setImageResource(R.drawable.more_icon_about);
        TextView about = (TextView) moreAboutButton.findViewById(R.id.title);
        about.setText(R.string.more_about_button);

        // contact button
        RelativeLayout moreContactButton = (RelativeLayout) findViewById(R.id.moreContact);
        ImageView contactIcon = (ImageView) moreContactButton.findViewById(R.id.moreIcon);
        contactIcon.setImageResource(R.drawable.more_icon_message);
        TextView contact = (TextView) moreContactButton.findViewById(R.id.title);
        contact.setText(R.string.more_contact_button);

        // settings button
        RelativeLayout moreSettingsButton = (RelativeLayout) findViewById(R.id.moreSettings);
        ImageView settingsIcon = (ImageView) moreSettingsButton.findViewById(R.id.moreIcon);
        settingsIcon.setImageResource(R.drawable.cra_more_icon_settings);
        TextView settings = (TextView) moreSettingsButton.findViewById(R.id.title);
        settings.setText(R.string.more_settings_button);
    }

    /**
     * ============================================================================================
     * Listeners
     * ============================================================================================
     */
    @Override
    public void onMoreButtonListener(View view) {
        Log.d("onMoreButtonListener()");

        // Every row routed here must carry a String tag. A row with no tag gives null, and the
        // equalsIgnoreCase calls below then throw; a tag of another type fails this cast.
        String tag = (String) view.getTag();

        Intent intent = null;

        // For example, a tag of "Tickets" matches TICKETS, so the web view opens the current
        // station's "ticketsWebpageUrl" value.
        if (tag.equalsIgnoreCase(TICKETS)) {
            intent = new Intent(this, RadiodaysWebViewActivity.class);
            intent.putExtra("url", rdeApp.currentStation.getValue("ticketsWebpageUrl"));
        } else if (tag.equalsIgnoreCase(SPONSER)) {
            // The sponsor and partner rows open the same screen and differ only in the "feed_key"
            // extra, which selects the feed to show.
            intent = new Intent(this, RadiodaysSponsorPartnerActivity.class);
            intent.putExtra("feed_key", RadiodaysSponsorPartnerActivity.SPONSOR_FEED);
        } else if (tag.equalsIgnoreCase(PARTNER)) {
            intent = new Intent(this, RadiodaysSponsorPartnerActivity.class);
            intent.putExtra("feed_key", RadiodaysSponsorPartnerActivity.PARTNER_FEED);
        } else if (tag.equalsIgnoreCase(MAPS)) {
            intent = new Intent(this, RadiodaysMapsActivity.class);
        } else if (tag.equalsIgnoreCase(NEWS)) {
            // When there is no network, intent stays null, so the check below skips startActivity
            // and only the error dialog appears.
            if (!Utils.isNetworkConnected(this))
                showNetworkErrorDialog();
            else
                intent = new Intent(this, RadiodaysNewsActivity.class);
        } else if (tag.equalsIgnoreCase(YOUTUBE)) {
            // The YouTube, about and contact addresses come from the app config's "urls" section.
            // The tickets and social addresses come from the current station instead.
            intent = new Intent(this, RadiodaysWebViewActivity.class);
            intent.putExtra("url", rdeApp.config.getValue("urls", CONFIG_ATTR_YOUTUBE));
        } else if (tag.equalsIgnoreCase(SOCIAL)) {
            intent = new Intent(this, RadiodaysWebViewActivity.class);
            intent.putExtra("url", rdeApp.currentStation.getValue("socialWebpageUrl"));
        } else if (tag.equalsIgnoreCase(ABOUT)) {
            intent = new Intent(this, RadiodaysWebViewActivity.class);
            intent.putExtra("url", rdeApp.config.getValue("urls", CONFIG_ATTR_ABOUT));
        } else if (tag.equalsIgnoreCase(CONTACT)) {
            intent = new Intent(this, RadiodaysWebViewActivity.class);
            intent.putExtra("url", rdeApp.config.getValue("urls", CONFIG_ATTR_CONTACT));
        } else if (tag.equalsIgnoreCase(SETTINGS)) {
            intent = new Intent(this, RadiodaysSettingsActivity.class);
        }

        // The intent is null for an unmatched tag or for the news row while offline; both cases
        // end here without navigating.
        if (intent == null)
            return;

        startActivity(intent);
    }

    @Override
    public void showNetworkErrorDialog() {
        // The dialog is built fresh on each call, so repeated offline taps on news each show a new
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_error_title_text));
        builder.setMessage(getString(R.string.network_error_message_text));
        // Because the dialog is not cancelable, the back key and outside taps cannot dismiss it,
        // so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("Settings...", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intent uses the platform action string for the wireless settings screen and
                // is started with request code 1234, so any result comes back tagged with that
                // code.
                startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"), 1234);
            }
        });
        // A null listener means Cancel only dismisses the dialog and takes no other action.
        builder.setNegativeButton("Cancel", null);
        builder.show();

    }


    /**
     * ============================================================================================
     * UI
     * ============================================================================================
     */
    @Override
    public void onBackPressed() {
        // This closes the screen directly with finish rather than relying on the default back
        // handling.
        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View view) {
        // The header back button goes through onBackPressed, so the on-screen button and the
        // system back key close the screen the same way.
        onBackPressed();
    }

}
