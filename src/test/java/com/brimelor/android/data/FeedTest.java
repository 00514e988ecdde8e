package com.brimelor.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The feeds through Feed's own load path, over HTTP from a server in the test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedTest {

    private HttpServer server;
    private String body;
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
            if (status == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static final String RSS = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
            + "<item><title>First</title><link>http://localhost/1</link><description>One</description>"
            + "<media><media:thumbnail url=\"http://localhost/1.png\"/></media></item>"
            + "<item><title>Second</title><link>http://localhost/2</link></item></channel></rss>";

    @Test
    public void newsFeedReadsItemsWithThumbnails() {
        body = RSS;
        NewsFeed feed = new NewsFeed();
        feed.setUrl(url("/news.xml"));
        assertTrue(feed.loadFeed());
        List<NewsItem> items = feed.getNewsItems();
        assertEquals(2, items.size());
        assertEquals("First", items.get(0).title);
        assertEquals("http://localhost/1.png", items.get(0).icon_url);
        assertEquals("http://localhost/2", items.get(1).link);
    }

    @Test
    public void sponsorFeedReadsSponsorsInOrder() {
        body = "<sponsors><sponsor name=\"Acme\" imageUrl=\"a.png\" linkUrl=\"http://a\" level=\"gold\"/>"
                + "<sponsor name=\"Bolt\" linkUrl=\"http://b\"/></sponsors>";
        SponsorFeed feed = new SponsorFeed();
        feed.setUrl(url("/sponsors.xml"));
        assertTrue(feed.loadFeed());
        SponsorItem[] sponsors = feed.getSponsors();
        assertEquals(2, sponsors.length);
        assertEquals("Acme", sponsors[0].name);
        assertEquals("gold", sponsors[0].level);
        assertEquals("", sponsors[1].imageUrl);
    }

    @Test
    public void sponsorPartnerFeedGroupsItemsUnderHeaders() {
        body = "<rss><channel>"
                + "<item><company>Zeta</company><sponsortype>1 Media Partners</sponsortype></item>"
                + "<item><company>Alpha</company><sponsortype>Commercial Partners</sponsortype></item>"
                + "<item><company>Beta</company><sponsortype>Media Partners</sponsortype></item>"
                + "</channel></rss>";
        SponsorPartnerFeed feed = new SponsorPartnerFeed();
        feed.setUrl(url("/partners.xml"));
        assertTrue(feed.loadFeed());
        List<String> rows = new ArrayList<>();
        for (SponsorPartnerItem item : feed.getSponsorsPartnersWithHeaders()) {
            rows.add(item.isHeader ? "#" + item.title : item.company);
        }
        assertEquals("[#Premium Commercial Partners, #Commercial Partners, Alpha, #Premium Media Partners, "
                + "#Partner organisations, #Media Partners, Beta, Zeta]", rows.toString());
    }

    @Test
    public void failedLoadFallsBackToTheCache() {
        body = RSS;
        NewsFeed first = new NewsFeed();
        first.setCache(RuntimeEnvironment.getApplication(), true);
        first.setUrl(url("/cached/news.xml"));
        assertTrue(first.loadFeed());

        status = 500;
        NewsFeed second = new NewsFeed();
        second.setCache(RuntimeEnvironment.getApplication(), true);
        second.setUrl(url("/cached/news.xml"));
        assertTrue(second.loadFeed());
        assertEquals(2, second.getNewsItems().size());

        NewsFeed uncached = new NewsFeed();
        uncached.setUrl(url("/other/news.xml"));
        assertTrue(!uncached.loadFeed());
    }

    @Test
    public void reloadingAFeedReplacesItsItems() {
        body = RSS;
        NewsFeed news = new NewsFeed();
        news.setUrl(url("/news.xml"));
        assertTrue(news.loadFeed() && news.loadFeed());
        assertEquals(2, news.getNewsItems().size());

        body = "<sponsors><sponsor name=\"Acme\"/></sponsors>";
        SponsorFeed sponsors = new SponsorFeed();
        sponsors.setUrl(url("/sponsors.xml"));
        assertTrue(sponsors.loadFeed() && sponsors.loadFeed());
        assertEquals(1, sponsors.getSponsors().length);

        body = "<rss><channel><item><company>Alpha</company><sponsortype>Media Partners</sponsortype></item></channel></rss>";
        SponsorPartnerFeed partners = new SponsorPartnerFeed();
        partners.setUrl(url("/partners.xml"));
        assertTrue(partners.loadFeed() && partners.loadFeed());
        assertEquals(1, partners.getSponsorsPartners().size());
        assertEquals(6, partners.getSponsorsPartnersWithHeaders().size());
    }

    @Test
    public void notModifiedIsReadFromTheCacheWithoutAnError() {
        body = RSS;
        NewsFeed first = new NewsFeed();
        first.setCache(RuntimeEnvironment.getApplication(), true);
        first.setUrl(url("/unchanged/news.xml"));
        assertTrue(first.loadFeed());

        status = 304;
        ShadowLog.clear();
        NewsFeed again = new NewsFeed();
        again.setCache(RuntimeEnvironment.getApplication(), true);
        again.setUrl(url("/unchanged/news.xml"));
        assertTrue(again.loadFeed());
        assertEquals("First", again.getNewsItems().get(0).title);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertTrue(item.msg, item.type != android.util.Log.ERROR);
        }
    }

    @Test
    public void socialFeedParsesPostsAndFallsBackToItsCache() throws Exception {
        body = "[{\"id\":\"1\",\"type\":\"twitter\",\"fromName\":\"Ann\",\"text\":\"Hello\"},"
                + "{\"id\":\"2\",\"type\":\"instagram\",\"text\":\"Pic\"}]";
        ATSocialFeed feed = new ATSocialFeed();
        feed.setUrl(url("/social.json"));
        feed.setCache(RuntimeEnvironment.getApplication());
        assertEquals(2, load(feed).size());
        assertEquals(ATSocialItem.SocialType.TWITTER, feed.socialItems.get(0).type);
        assertEquals("Hello", feed.socialItems.get(0).text);
        java.io.File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int i = 0; i < 100 && cacheDir.list((dir, name) -> name.startsWith("json_")).length == 0; i++) {
            Thread.sleep(50); // the result is cached after the observers hear of it
        }

        status = 500;
        ATSocialFeed again = new ATSocialFeed();
        again.setUrl(url("/social.json"));
        again.setCache(RuntimeEnvironment.getApplication());
        List<ATSocialItem> cached = load(again);
        assertEquals("Pic", cached.get(1).text);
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
