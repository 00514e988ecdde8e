/*
 * Exercises the feed classes over HTTP against a ConferenceServer started before each test on a
 * free port, serving stubs/server/data. The tests cover falling back to a feed's cache file in the
 * app's cache directory once the server is stopped, and reloads that replace items rather than add
 * to them. They also cover parsing items with missing elements, conditional requests answered with
 * not-modified, and a load running while another is still downloading. Feeds started with
 * startFeed deliver results on another thread through Observable observers, so those tests wait on
 * a CountDownLatch.
 */
package com.brimelor.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.ConferenceServer;

/** The feeds through Feed's own load path, over HTTP from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedTest {

    private ConferenceServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, which base then reads back so every URL points at this
        // server.
        server = ConferenceServer.start(0, new File("stubs/server/data"));
        base = "http://localhost:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Every call builds a new feed with caching on for the same URL. Successive feeds therefore
     * share one cache file, named from the URL path as _files_news.xml.
     */
    private NewsFeed cachedNews() {
        NewsFeed feed = new NewsFeed();
        feed.setCache(RuntimeEnvironment.getApplication(), true);
        feed.setUrl(base + "/files/news.xml");
        return feed;
    }

    @Test
    public void failedLoadFallsBackToTheCache() {
        assertTrue(cachedNews().loadFeed());

        // Once the server is stopped, the second feed still loads its four items from the cache
        // the first load filled.
        server.stop();
        NewsFeed second = cachedNews();
        assertTrue(second.loadFeed());
        assertEquals(4, second.getNewsItems().size());

        // Without a cache and with no earlier fetch of this URL, the load has nothing to fall back
        // on and fails.
        NewsFeed uncached = new NewsFeed();
        uncached.setUrl(base + "/files/other.xml");
        assertTrue(!uncached.loadFeed());
    }

    @Test
    public void reloadingAFeedReplacesItsItems() {
        NewsFeed news = new NewsFeed();
        news.setUrl(base + "/files/news.xml");
        // Two loads in a row must leave the counts of a single load, so each load replaces the
        // items instead of appending to them.
        assertTrue(news.loadFeed() && news.loadFeed());
        assertEquals(4, news.getNewsItems().size());

        SponsorFeed sponsors = new SponsorFeed();
        sponsors.setUrl(base + "/files/sponsors.xml");
        assertTrue(sponsors.loadFeed() && sponsors.loadFeed());
        assertEquals(3, sponsors.getSponsors().length);

        SponsorPartnerFeed partners = new SponsorPartnerFeed();
        partners.setUrl(base + "/files/partners.xml");
        assertTrue(partners.loadFeed() && partners.loadFeed());
        assertEquals(5, partners.getSponsorsPartners().size());
        // The headed list holds ten rows for five partners, so five of its rows are not partners
        // themselves.
        assertEquals(10, partners.getSponsorsPartnersWithHeaders().size());
    }

    @Test
    public void itemsMissingAnElementOrAThumbnailAreKept() {
        // Declares the media namespace so media:thumbnail is recognised. The string opens both the
        // rss and channel elements.
        String media = "xmlns:media='http://search.yahoo.com/mrss/'><channel>";
        String thumbnail = "<media><media:thumbnail url='c.png'/></media>";
        SponsorPartnerFeed partners = new SponsorPartnerFeed();
        // B has an empty media element, A has no company, and C has no type. All three are kept,
        // and come back as A, B, C although given as B, A, C.
        partners.parseData(new InputSource(new StringReader("<rss " + media
                + "<item><title>B</title><company>B</company><sponsortype>2 Media Partners</sponsortype><media/></item>"
                + "<item><title>A</title><sponsortype>1 Media Partners</sponsortype></item>"
                + "<item><title>C</title><company>C</company>" + thumbnail + "</item></channel></rss>")));
        List<SponsorPartnerItem> items = partners.getSponsorsPartners();
        assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(items.get(0).title, items.get(1).title, items.get(2).title));
        assertEquals("c.png", items.get(2).icon_url);
        // C has no type, so no header takes it.
        assertEquals(7, partners.getSponsorsPartnersWithHeaders().size());

        String stands = "<rss " + media + "<item><title>Stand 2</title><media/></item><item><title>Stand 1</title>" + thumbnail
                + "</item></channel></rss>";
        ExhibitorsFeed exhibitors = new ExhibitorsFeed();
        exhibitors.parseData(new InputSource(new StringReader(stands)));
        // Parsing the same stands twice still yields two items, and Stand 1, the one with the
        // thumbnail, comes first.
        exhibitors.parseData(new InputSource(new StringReader(stands)));
        assertEquals(2, exhibitors.getExibitorItems().size());
        assertEquals("c.png", exhibitors.getExibitorItems().get(0).icon_url);

        NewsFeed news = new NewsFeed();
        // A news item with only a title and an empty media element still parses.
        news.parseData(new InputSource(new StringReader("<rss " + media + "<item><title>N</title><media/></item></channel></rss>")));
        assertEquals("N", news.getNewsItems().get(0).title);
    }

    @Test
    public void feedFailedWithAnUnchangedDateIsFetchedAgain() throws Exception {
        assertTrue(cachedNews().loadFeed());
        // The system empties the cache folder; the feed's saved date stays, so the next ask is 304.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "_files_news.xml").delete());
        NewsFeed polled = cachedNews();
        // These two calls set up the polling that startFeed begins. The observer must receive a
        // List within 30 seconds even though the cache file was deleted while the saved date
        // stayed.
        polled.setIgnoreUnmodified(true);
        polled.setUpdateInterval(60);
        CountDownLatch loaded = new CountDownLatch(1);
        polled.addObserver((Observable o, Object data) -> {
            // Only a List counts as a load; any other notification is ignored.
            if (data instanceof List) loaded.countDown();
        });
        polled.startFeed();
        try {
            assertTrue(loaded.await(30, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally, so polling does not outlive the test when the wait fails.
            polled.stopFeed();
        }
    }

    @Test
    public void aFeedLoadsWhileAnotherIsStillDownloading() throws Exception {
        // The live stream never ends, so its load is still copying to the cache file.
        Feed stream = new Feed();
        stream.setCache(RuntimeEnvironment.getApplication(), true);
        stream.setUrl(base + "/stream/live");
        // The stream's load runs on its own thread and never returns, so the test only waits, up
        // to 100 rounds of 50 ms, for bytes to reach its cache file.
        new Thread(stream::load).start();
        File copying = new File(RuntimeEnvironment.getApplication().getCacheDir(), "_stream_live");
        for (int i = 0; i < 100 && copying.length() == 0; i++) Thread.sleep(50);
        assertTrue(copying.length() > 0);

        NewsFeed news = new NewsFeed();
        news.setUrl(base + "/files/news.xml");
        // This load has no cache and must succeed while the stream's download is still running.
        assertTrue(news.load());
        assertEquals(4, news.getNewsItems().size());
    }

    @Test
    public void notModifiedIsReadFromTheCacheWithoutAnError() {
        assertTrue(cachedNews().loadFeed());

        // Clears earlier log lines so only those from the next load are scanned.
        ShadowLog.clear();
        // Each line is stamped with the thread that logs it. The programme feeds of the apps that
        // earlier tests started may still be retrying, and logging errors, on their own threads;
        // only this feed's lines, logged on this thread by loadFeed, are read.
        String self = String.valueOf(Thread.currentThread().getId());
        // Replaces each log line's time stamp with the id of the logging thread, which the loop
        // compares against self.
        ShadowLog.setTimeSupplier(() -> String.valueOf(Thread.currentThread().getId()));
        NewsFeed again = cachedNews();
        assertTrue(again.loadFeed());
        assertEquals("Programme published", again.getNewsItems().get(0).title);
        // The feed asks if it changed since the cached copy (a line logged as an error); the 304 is none.
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (!item.timeString.equals(self)) continue;
            // asked records that the conditional request was logged. Any other error-level line
            // fails the test, with its message shown.
            asked |= item.msg.startsWith("If-Modified-Since:");
            assertTrue(item.msg, item.type != android.util.Log.ERROR || item.msg.startsWith("If-Modified-Since:"));
        }
        assertTrue(asked);
    }

    @Test
    public void socialFeedParsesPostsAndFallsBackToItsCache() throws Exception {
        ATSocialFeed feed = new ATSocialFeed();
        feed.setUrl(base + "/files/social.json");
        feed.setCache(RuntimeEnvironment.getApplication());
        assertEquals(3, load(feed).size());
        assertEquals(ATSocialItem.SocialType.TWITTER, feed.socialItems.get(0).type);
        assertEquals("Doors open at 8:30 in the Main Hall. Welcome to day one!", feed.socialItems.get(0).text);
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // Polls up to 100 rounds of 50 ms for a non-empty json_ file in the cache directory, which
        // the second feed needs once the server is stopped.
        for (int i = 0; i < 100 && cacheDir.list((dir, name) -> name.startsWith("json_") && new File(dir, name).length() > 0).length == 0; i++) {
            Thread.sleep(50); // the result is written to the cache after the observers hear of it
        }

        server.stop();
        ATSocialFeed again = new ATSocialFeed();
        again.setUrl(base + "/files/social.json");
        again.setCache(RuntimeEnvironment.getApplication());
        // With the server gone, this result can only come from the file written by the first feed.
        List<ATSocialItem> cached = load(again);
        assertEquals("Photos from the opening keynote are up.", cached.get(1).text);
    }

    @SuppressWarnings("unchecked")
    private static List<ATSocialItem> load(ATSocialFeed feed) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[1];
        feed.addObserver((Observable o, Object data) -> {
            result[0] = data;
            done.countDown();
        });
        feed.startFeed();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return (List<ATSocialItem>) result[0];
    }
}
