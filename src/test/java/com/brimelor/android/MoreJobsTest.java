/*
 * Robolectric tests that drive the More menu and the screens it leads to, checking which activity
 * each tap starts and which extras it carries. Each test builds its activity with Robolectric and
 * waits with FeedScreensRig.waitFor until a feed loaded in the background has filled a ListView.
 * It then reads the row texts with rows, taps a row by its text with tap, and takes the started
 * Intent from the activity's shadow. A fresh FeedScreensRig is made before each test and stopped
 * after it, so the feeds, the app's station and config, and any registration sent all come from
 * that rig.
 */
package com.brimelor.android;

import static com.brimelor.android.FeedScreensRig.rows;
import static com.brimelor.android.FeedScreensRig.tap;
import static com.brimelor.android.FeedScreensRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** The More menu and the screens behind it, with the feeds from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * Made anew in setUp and stopped in tearDown; tests read its base URL, its app object and what
     * it received.
     */
    private FeedScreensRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new FeedScreensRig();
    }

    @After
    public void tearDown() {
        // Each test gets its own rig, and stopping it here ends it before the next setUp creates
        // another.
        rig.stop();
    }

    /**
     * Returns the intent the activity last asked to start, and fails the test if none was started.
     * Robolectric's getNextStartedActivity removes the intent it returns, so one click supports
     * only one call to next.
     */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void moreMenuRowsOpenTheirScreens() {
        RadiodaysMoreActivity more = Robolectric.buildActivity(RadiodaysMoreActivity.class).setup().get();
        // Each row holds a view id, the activity it must start and the expected "url" extra. A
        // null third column means the intent must carry no url extra, because getStringExtra
        // returns null when the extra is absent. The social row takes its URL from the current
        // station's "socialWebpageUrl" value instead of a file under the rig's base.
        Object[][] rows = {
                { R.id.moreTickets, RadiodaysWebViewActivity.class, rig.base + "/files/tickets.html" },
                { R.id.moreYoutube, RadiodaysWebViewActivity.class, rig.base + "/files/videos.html" },
                { R.id.moreAbout, RadiodaysWebViewActivity.class, rig.base + "/files/about.html" },
                { R.id.moreContact, RadiodaysWebViewActivity.class, rig.base + "/files/contact.html" },
                { R.id.moreSocial, RadiodaysWebViewActivity.class, rig.app.currentStation.getValue("socialWebpageUrl") },
                { R.id.morePartners, RadiodaysSponsorPartnerActivity.class, null },
                { R.id.moreMaps, RadiodaysMapsActivity.class, null },
                { R.id.moreNews, RadiodaysNewsActivity.class, null },
                { R.id.moreSettings, RadiodaysSettingsActivity.class, null } };
        for (Object[] row : rows) {
            // performClick returns true only when the view has a click listener, so a row with no
            // listener fails here.
            assertTrue(more.findViewById((Integer) row[0]).performClick());
            Intent intent = next(more);
            // The component holds only the class name, so the expected Class is compared through
            // getName.
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            assertEquals(row[2], intent.getStringExtra("url"));
        }
    }

    @Test
    public void sponsorsShowWithLogosAndOpenTheirLinks() {
        SponsorsActivity sponsors = Robolectric.buildActivity(SponsorsActivity.class).setup().get();
        ListView list = sponsors.findViewById(R.id.lstSponsors);
        // The adapter being set is taken as the sign that the sponsors feed has loaded and the
        // list is filled.
        waitFor("sponsors", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Harbour Lane Radio", "Coastline Audio", "Meridian Transmitters"),
                rows(list, R.id.txtSponsorName));
        // The loading spinner must be GONE once the rows are shown.
        assertEquals(View.GONE, sponsors.findViewById(R.id.prgLoading).getVisibility());
        // Logos arrive after the text, so they get their own wait. Child 2 is the third visible
        // row, the last of the three sponsors.
        waitFor("logos", () -> ((ImageView) list.getChildAt(2).findViewById(R.id.imgSponsorLogo)).getDrawable() != null);

        // Tapping a sponsor opens its link in the app's own web view, not in an outside browser.
        tap(list, R.id.txtSponsorName, "Coastline Audio");
        Intent web = next(sponsors);
        assertEquals(RadiodaysWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/coastline", web.getStringExtra("url"));
    }

    @Test
    public void partnersGroupUnderHeadersAndOneOpensWithPhoneWebsiteAndEmail() {
        RadiodaysMoreActivity more = Robolectric.buildActivity(RadiodaysMoreActivity.class).setup().get();
        more.findViewById(R.id.morePartners).performClick();
        // The intent taken from the More row is passed to buildActivity, so the partners screen
        // gets the extras the menu set.
        RadiodaysSponsorPartnerActivity partners = Robolectric.buildActivity(RadiodaysSponsorPartnerActivity.class, next(more)).setup().get();
        assertEquals("PARTNERS", ((TextView) partners.findViewById(R.id.lytHeader).findViewById(R.id.title)).getText().toString());
        ListView list = partners.findViewById(R.id.lstSponsors);
        waitFor("partners", () -> list.getAdapter() != null);
        // Headers and partners share one list. A header row gives a null sponsor name and a
        // partner row gives a null header, so the two lists line up index by index: here five
        // headers, each followed by one partner.
        assertEquals(Arrays.asList("Premium Commercial Partners", null, "Commercial Partners", null, "Premium Media Partners", null,
                "Partner organisations", null, "Media Partners", null), rows(list, R.id.txtScheduleHeader));
        assertEquals(Arrays.asList(null, "Harbour Lane Radio", null, "Meridian Transmitters", null, "Onda Clara Media",
                null, "Community Broadcasters Union", null, "Coastline Audio"), rows(list, R.id.txtSponsorName));
        tap(list, R.id.txtScheduleHeader, "Media Partners");
        // Tapping a header row must start nothing.
        assertNull(shadowOf(partners).getNextStartedActivity());

        tap(list, R.id.txtSponsorName, "Onda Clara Media");
        // The details screen is built from the intent the partner tap produced, so it shows the
        // data the list handed over.
        RadiodaysSponsorPartnerDetailsActivity details = Robolectric.buildActivity(RadiodaysSponsorPartnerDetailsActivity.class, next(partners)).setup().get();
        assertEquals("PARTNER", ((TextView) details.findViewById(R.id.lytHeader).findViewById(R.id.title)).getText().toString());
        assertEquals("Onda Clara Media", ((TextView) details.findViewById(R.id.sponsorTitle)).getText().toString());
        assertEquals("Rita Sousa", ((TextView) details.findViewById(R.id.contact).findViewById(R.id.title)).getText().toString());
        waitFor("logo", () -> ((ImageView) details.findViewById(R.id.logo)).getDrawable() != null);

        // The phone row uses ACTION_DIAL with a tel: URI, which only opens the dialer with the
        // number filled in and needs no call permission.
        details.findViewById(R.id.tel).performClick();
        Intent dial = next(details);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+351 555 0103", dial.getData().toString());
        details.findViewById(R.id.address).performClick();
        Intent web = next(details);
        assertEquals(RadiodaysWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/onda-clara", web.getStringExtra("url"));
        // The email row goes through a chooser. The real ACTION_SEND intent is nested in the
        // chooser's EXTRA_INTENT and carries the address as the first element of the EXTRA_EMAIL
        // array.
        details.findViewById(R.id.email).performClick();
        Intent chooser = next(details);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("press@onda-clara.example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void sponsorsRowListsTheSponsorsFeed() {
        RadiodaysMoreActivity more = Robolectric.buildActivity(RadiodaysMoreActivity.class).setup().get();
        more.findViewById(R.id.moreSponsors).performClick();
        // The sponsors row opens the same grouped activity as partners, with a different feed.
        RadiodaysSponsorPartnerActivity sponsors = Robolectric.buildActivity(RadiodaysSponsorPartnerActivity.class, next(more)).setup().get();
        ListView list = sponsors.findViewById(R.id.lstSponsors);
        waitFor("sponsors", () -> list.getAdapter() != null);
        // Only the second and fourth of the seven rows carry a sponsor name; the others give null,
        // as the header rows did in the partners list.
        assertEquals(Arrays.asList(null, "Northwind Broadcast Systems", null, "Atlas Audio Labs", null, null, null),
                rows(list, R.id.txtSponsorName));
    }

    @Test
    public void newsAndPartnerNewsListTheFeedWithThumbnailsAndOpenALink() {
        RadiodaysNewsActivity news = Robolectric.buildActivity(RadiodaysNewsActivity.class).setup().get();
        ListView list = news.findViewById(R.id.lstNews);
        waitFor("news", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Programme published", "Keynote speaker confirmed", "Register for Tuesday drinks", "Listen live"),
                rows(list, R.id.txtNewsTitle));
        // Child 3 is the fourth and last news row, so its thumbnail is waited on separately from
        // the titles.
        waitFor("thumbnails", () -> ((ImageView) list.getChildAt(3).findViewById(R.id.imgNewsIcon)).getDrawable() != null);
        // A second visit asks if the feed changed; unchanged (304), it is read from the cache.
        ListView again = Robolectric.buildActivity(RadiodaysNewsActivity.class).setup().get().findViewById(R.id.lstNews);
        // A second activity built from scratch must list the same titles as the first.
        waitFor("news again", () -> again.getAdapter() != null);
        assertEquals(rows(list, R.id.txtNewsTitle), rows(again, R.id.txtNewsTitle));
        tap(list, R.id.txtNewsTitle, "Listen live");
        // The tapped item's link travels as the "url" extra of the started intent.
        assertEquals("https://example.org/news/live", next(news).getStringExtra("url"));

        // The partner news screen reuses the lstNews and txtNewsTitle ids, so the same helpers
        // read its five rows.
        IRFPartnerActivity partnerNews = Robolectric.buildActivity(IRFPartnerActivity.class).setup().get();
        ListView partnerList = partnerNews.findViewById(R.id.lstNews);
        waitFor("partner news", () -> partnerList.getAdapter() != null);
        assertEquals(5, rows(partnerList, R.id.txtNewsTitle).size());
        waitFor("partner logos", () -> ((ImageView) partnerList.getChildAt(0).findViewById(R.id.imgNewsIcon)).getDrawable() != null);
        tap(partnerList, R.id.txtNewsTitle, "Meridian Transmitters");
        Intent web = next(partnerNews);
        assertEquals(RadiodaysWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/meridian", web.getStringExtra("url"));
    }

    @Test
    public void webViewShowsAUrlOrADrawableWithItsControls() {
        // Passing the URL extra makes the web view call loadUrl with it, which the shadow records
        // as the last loaded URL.
        Intent intent = new Intent().putExtra(RadiodaysWebViewActivity.URL, rig.base + "/files/about.html");
        RadiodaysWebViewActivity page = Robolectric.buildActivity(RadiodaysWebViewActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webPage));
        assertEquals(rig.base + "/files/about.html", web.getLastLoadedUrl());
        assertTrue(((WebView) page.findViewById(R.id.webPage)).getSettings().getJavaScriptEnabled());

        // A link tapped in the page stays in the web view.
        WebView view = page.findViewById(R.id.webPage);
        // Returning true from shouldOverrideUrlLoading stops WebView from handling the link
        // itself. The client loads the link into the same view instead, which is why the last
        // loaded URL becomes the contact page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, rig.base + "/files/contact.html"));
        assertEquals(rig.base + "/files/contact.html", web.getLastLoadedUrl());
        View content = page.findViewById(android.R.id.content);
        // The toolbar buttons are found by their label text, not by id. With an empty history,
        // Previous must not call goBack.
        FeedScreensRig.findText(content, page.getString(R.string.previous)).performClick();
        assertEquals(0, web.getGoBackInvocations()); // nothing to go back to yet
        // Two pushed entries give the shadow a page to go back to. The successful-load callbacks
        // then run the client's page-finished handling, which hides the progress view.
        web.pushEntryToHistory(rig.base + "/files/about.html");
        web.pushEntryToHistory(rig.base + "/files/contact.html");
        web.performSuccessfulPageLoadClientCallbacks();
        // The progress view is expected to be INVISIBLE here, not GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.progress).getVisibility());
        FeedScreensRig.findText(content, page.getString(R.string.previous)).performClick();
        assertEquals(1, web.getGoBackInvocations());
        FeedScreensRig.findText(content, page.getString(R.string.next)).performClick();
        assertEquals(1, web.getGoForwardInvocations());
        FeedScreensRig.findText(content, page.getString(R.string.refresh)).performClick();
        assertEquals(1, web.getReloadInvocations());
        // Home reloads the URL the activity was started with, not the page currently shown.
        FeedScreensRig.findText(content, page.getString(R.string.home)).performClick();
        assertEquals(rig.base + "/files/about.html", web.getLastLoadedUrl());

        Intent drawable = new Intent().putExtra(RadiodaysWebViewActivity.RESOURCE, R.drawable.more_icon_about);
        RadiodaysWebViewActivity image = Robolectric.buildActivity(RadiodaysWebViewActivity.class, drawable).setup().get();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) image.findViewById(R.id.webPage)).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_res/drawable/", data.baseUrl);
        // The HTML itself is the failure message, so a failed check prints what was actually
        // loaded.
        assertTrue(data.data, data.data.contains("<img src='more_icon_about'/>"));
    }

    @Test
    public void mapShowsTheVenueMap() {
        // The maps screen shows the venue_map drawable through the same load-data path as the
        // RESOURCE extra.
        RadiodaysMapsActivity map = Robolectric.buildActivity(RadiodaysMapsActivity.class).setup().get();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) map.findViewById(R.id.webPage)).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_res/drawable/", data.baseUrl);
        assertTrue(data.data, data.data.contains("<img src='venue_map'/>"));
    }

    @Test
    public void socialListsThePostsOfTheFeed() {
        RadiodaysMainActivity home = Robolectric.buildActivity(RadiodaysMainActivity.class).setup().get();
        // The social screen is reached from the main screen's button, found by its home_social
        // label.
        FeedScreensRig.findText(home.findViewById(android.R.id.content), home.getString(R.string.home_social)).performClick();
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, next(home)).setup().get();
        ListView list = social.findViewById(R.id.lstSocial);
        // The wait is for exactly three posts. Calling getCount assumes the adapter is already set
        // when the activity is built.
        waitFor("posts", () -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Doors open at 8:30 in the Main Hall. Welcome to day one!", "Photos from the opening keynote are up.",
                "Drinks on the terrace tonight."), rows(list, R.id.txtSocialText));
        // The "no posts" text stays GONE when the feed has posts.
        assertEquals(View.GONE, social.findViewById(R.id.txtNoSocial).getVisibility());
        tap(list, R.id.txtSocialText, "Drinks on the terrace tonight.");
        assertEquals("https://example.org/social/s3", next(social).getStringExtra("url"));
    }

    @Test
    public void drinksRegistrationIsCheckedSentAndRemembered() throws Exception {
        DrinksActivity drinks = Robolectric.buildActivity(DrinksActivity.class).setup().get();
        // The intro text shown must equal the config value "drinksText" in the "text" section.
        assertEquals(rig.app.config.getValue("text", "drinksText"), ((TextView) drinks.findViewById(R.id.txtDrinks)).getText().toString());
        View register = drinks.findViewById(R.id.btnRegisterDrinks);
        ((EditText) drinks.findViewById(R.id.edtDrinksName)).setText("Ana Ruiz");
        ((EditText) drinks.findViewById(R.id.edtDrinksCompany)).setText("Radio Sur");
        ((EditText) drinks.findViewById(R.id.edtDrinksEmail)).setText("ana@radiosur");
        // The address "ana@radiosur" is refused with an alert. The button stays enabled so the
        // user can correct it and try again.
        register.performClick();
        assertEquals("Please add a valid email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(register.isEnabled());

        ((EditText) drinks.findViewById(R.id.edtDrinksEmail)).setText("ana@radiosur.example.com");
        register.performClick();
        // The send runs in the background, so the test waits for the success toast. After it, the
        // button stays disabled.
        waitFor("registered", () -> "Thanks for registering".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isEnabled());
        // The body the rig received at /drinks must hold the email as a JSON field.
        assertTrue(rig.get("/drinks").contains("\"email\":\"ana@radiosur.example.com\""));

        // A new DrinksActivity starts with the button disabled, so a finished registration is
        // remembered beyond the screen that sent it.
        DrinksActivity again = Robolectric.buildActivity(DrinksActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.btnRegisterDrinks).isEnabled());
    }

    @Test
    public void tweetButtonComposesATweetWithTheConferenceHandle() {
        RadiodaysMainActivity home = Robolectric.buildActivity(RadiodaysMainActivity.class).setup().get();
        // The post button shares plain text through ACTION_SEND; the text is the conference handle
        // from config.
        FeedScreensRig.findText(home.findViewById(android.R.id.content), home.getString(R.string.home_post)).performClick();
        Intent tweet = next(home);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("text/plain", tweet.getType());
        assertEquals("sampleradioconf", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }
}
