/*
 * Robolectric tests of the edge and failure paths behind the More menu's screens: no network,
 * missing extras, an uninitialised framework, missing links and fields, unreachable feeds and a
 * failed registration send. Each test creates its own FeedScreensRig, sometimes with one feed
 * rewritten before it is served, or stopped straight away. tearDown stops the rig after every
 * test.
 */
package com.brimelor.android;

import static com.brimelor.android.FeedScreensRig.tap;
import static com.brimelor.android.FeedScreensRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.data.SponsorPartnerItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The rules and error paths behind the More menu's screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreRulesTest {

    private FeedScreensRig rig;

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Reads the screen title from the title view inside the shared lytHeader layout.
     */
    private static String title(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.lytHeader).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void moreMenuNewsNeedsANetworkAndTagsChooseTheScreen() throws Exception {
        rig = new FeedScreensRig();
        RadiodaysMoreActivity more = Robolectric.buildActivity(RadiodaysMoreActivity.class).setup().get();
        // Setting the active network info to null makes the shadowed ConnectivityManager report
        // the device as offline.
        shadowOf((ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        more.findViewById(R.id.moreNews).performClick();
        // With no network, tapping News starts nothing and instead shows the network error alert,
        // which cannot be dismissed by cancelling.
        assertNull(shadowOf(more).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.network_error_message_text), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button leads to the wireless settings. The main looper is idled so that
        // work posted by the click has run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(more).getNextStartedActivity().getAction());

        // The sponsors tag opens the grouped screen with the sponsors key; an unknown tag does nothing.
        View row = new View(more);
        // The listener is called directly with a bare view that carries only a tag, so the tag
        // alone chooses the screen; the tag is matched exactly as written.
        row.setTag("Sponser");
        more.onMoreButtonListener(row);
        Intent sponsors = shadowOf(more).getNextStartedActivity();
        // getIntExtra falls back to 0 when the key is missing, so the sponsors feed constant must
        // really be present.
        assertEquals(RadiodaysSponsorPartnerActivity.SPONSOR_FEED, sponsors.getIntExtra(RadiodaysSponsorPartnerActivity.FEED_KEY, 0));
        assertEquals("SPONSORS", title(Robolectric.buildActivity(RadiodaysSponsorPartnerActivity.class, sponsors).setup().get()));
        row.setTag("unknown");
        more.onMoreButtonListener(row);
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void sponsorPartnerScreensNeedAFeedKeyAnItemAndShowOnlyFilledRows() throws Exception {
        rig = new FeedScreensRig();
        // Started with no FEED_KEY extra, the grouped screen finishes itself at once.
        assertTrue(Robolectric.buildActivity(RadiodaysSponsorPartnerActivity.class).setup().get().isFinishing());

        // Restarted by the system without the framework: it closes before its feed starts, and leaving is safe.
        rig.app.frameworkInitialised = false;
        // With frameworkInitialised false the screen finishes even though it has a feed key.
        // destroy checks that leaving it does not fail, and the flag is then restored so the rest
        // of the test builds screens normally.
        ActivityController<RadiodaysSponsorPartnerActivity> restarted = Robolectric.buildActivity(RadiodaysSponsorPartnerActivity.class,
                new Intent().putExtra(RadiodaysSponsorPartnerActivity.FEED_KEY, RadiodaysSponsorPartnerActivity.PARTNER_FEED)).setup();
        assertTrue(restarted.get().isFinishing());
        restarted.destroy();
        rig.app.frameworkInitialised = true;

        SponsorPartnerItem item = new SponsorPartnerItem();
        item.title = "Acme FM";
        item.contact = "Jo";
        item.phone = "";
        item.website = "https%3A%2F%2Fexample.com%2Facme";
        Intent intent = new Intent().putExtra(RadiodaysSponsorPartnerDetailsActivity.SPONSOR_PARTNER_KEY, item)
                .putExtra(RadiodaysSponsorPartnerDetailsActivity.TYPE_KEY, RadiodaysSponsorPartnerDetailsActivity.SPONSOR_FEED);
        RadiodaysSponsorPartnerDetailsActivity details = Robolectric.buildActivity(RadiodaysSponsorPartnerDetailsActivity.class, intent).setup().get();
        // TYPE_KEY set to SPONSOR_FEED gives the header "SPONSOR" instead of "PARTNER".
        assertEquals("SPONSOR", title(details));
        assertEquals(View.GONE, details.findViewById(R.id.tel).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.email).getVisibility());
        details.findViewById(R.id.address).performClick();
        assertEquals("https://example.com/acme", shadowOf(details).getNextStartedActivity().getStringExtra("url"));

        // With no extras the details screen stays open with an empty title, unlike the list
        // screen, which finishes.
        RadiodaysSponsorPartnerDetailsActivity empty = Robolectric.buildActivity(RadiodaysSponsorPartnerDetailsActivity.class).setup().get();
        assertFalse(empty.isFinishing());
        assertEquals("", ((TextView) empty.findViewById(R.id.sponsorTitle)).getText().toString());
    }

    @Test
    public void sponsorWithoutALinkOpensNothing() throws Exception {
        // The rig serves sponsors.xml with one sponsor's linkUrl attribute removed, so only that
        // entry lacks a link.
        rig = new FeedScreensRig("sponsors.xml", xml -> xml.replace("linkUrl=\"https://example.com/coastline\"", ""));
        SponsorsActivity sponsors = Robolectric.buildActivity(SponsorsActivity.class).setup().get();
        ListView list = sponsors.findViewById(R.id.lstSponsors);
        waitFor("sponsors", () -> list.getAdapter() != null);
        tap(list, R.id.txtSponsorName, "Coastline Audio");
        // A sponsor with no link starts nothing, while its neighbour still opens its own link.
        assertNull(shadowOf(sponsors).getNextStartedActivity());
        tap(list, R.id.txtSponsorName, "Meridian Transmitters");
        assertEquals("https://example.com/meridian", shadowOf(sponsors).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void unreachableFeedsEndTheLoadingWithNothingListed() throws Exception {
        rig = new FeedScreensRig();
        // The rig is stopped before the screens are built, so every feed request they make fails.
        rig.stop();
        RadiodaysNewsActivity news = Robolectric.buildActivity(RadiodaysNewsActivity.class).setup().get();
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        // On failure, social shows its "no posts" text and hides the spinner. News hides its
        // spinner and keeps an adapter set but empty.
        waitFor("social given up", () -> social.findViewById(R.id.txtNoSocial).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, social.findViewById(R.id.prgLoading).getVisibility());
        waitFor("news given up", () -> news.findViewById(R.id.prgLoading).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) news.findViewById(R.id.lstNews)).getAdapter().getCount());
    }

    @Test
    public void drinksRefusesAnEmptyFieldAndLetsAFailedSendBeRetried() throws Exception {
        rig = new FeedScreensRig();
        DrinksActivity drinks = Robolectric.buildActivity(DrinksActivity.class).setup().get();
        View register = drinks.findViewById(R.id.btnRegisterDrinks);
        ((EditText) drinks.findViewById(R.id.edtDrinksName)).setText("Ana Ruiz");
        ((EditText) drinks.findViewById(R.id.edtDrinksEmail)).setText("ana@radiosur.example.com");
        // The company field is left empty, which gives the "fill all the fields" alert before any
        // send.
        register.performClick();
        assertEquals("Please fill all the fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) drinks.findViewById(R.id.edtDrinksCompany)).setText("Radio Sur");
        // Stopping the rig makes the send fail. The button is disabled while sending and enabled
        // again after the failure toast, and the "DrinksRegistrationSent" setting stays unset so
        // the user can register later.
        rig.stop();
        register.performClick();
        assertFalse(register.isEnabled());
        waitFor("not sent", () -> register.isEnabled());
        assertEquals("Could not send registration. Try again in a few minutes.", ShadowToast.getTextOfLatestToast());
        assertFalse(rig.app.settings.contains("DrinksRegistrationSent"));
    }

    @Test
    public void webViewPrefersTheUrlAndHomeNeedsOne() throws Exception {
        rig = new FeedScreensRig();
        // Given both extras, the URL wins and loadDataWithBaseURL is never called.
        Intent both = new Intent().putExtra(RadiodaysWebViewActivity.URL, rig.base + "/files/about.html")
                .putExtra(RadiodaysWebViewActivity.RESOURCE, R.drawable.venue_map);
        RadiodaysWebViewActivity page = Robolectric.buildActivity(RadiodaysWebViewActivity.class, both).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webPage));
        assertEquals(rig.base + "/files/about.html", web.getLastLoadedUrl());
        assertNull(web.getLastLoadDataWithBaseURL());

        RadiodaysMapsActivity map = Robolectric.buildActivity(RadiodaysMapsActivity.class).setup().get();
        // The maps screen has no URL, so Home loads nothing.
        FeedScreensRig.findText(map.findViewById(android.R.id.content), map.getString(R.string.home)).performClick();
        assertNull(shadowOf((WebView) map.findViewById(R.id.webPage)).getLastLoadedUrl());
    }

    @Test
    public void tweetButtonDoesNothingWithoutAConferenceHandle() throws Exception {
        rig = new FeedScreensRig();
        // With twitterUser removed from the config's "text" section, the post button starts no
        // intent.
        rig.section("text").remove("twitterUser");
        RadiodaysMainActivity home = Robolectric.buildActivity(RadiodaysMainActivity.class).setup().get();
        FeedScreensRig.findText(home.findViewById(android.R.id.content), home.getString(R.string.home_post)).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
