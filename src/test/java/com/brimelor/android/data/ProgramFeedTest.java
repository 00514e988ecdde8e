package com.brimelor.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The schedule rules of ProgramFeed, on a programme loaded through Feed's load path over HTTP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgramFeedTest {

    private static final String PROGRAMME = "<programme>"
            + "<item id='3' day='Monday' sortTime='10.00' stream='1' title='Late'><speakerIds><speakerId>s2</speakerId></speakerIds></item>"
            + "<item id='2' day='Monday' sortTime='9.30' stream='2' title='Room B'><speakerIds><speakerId>s1</speakerId></speakerIds></item>"
            + "<item id='1' day='Monday' sortTime='9.30' stream='1'><title>Opening</title>"
            + "<description><![CDATA[Welcome <b>all</b>]]></description>"
            + "<speakerIds><speakerId>s1</speakerId><speakerId>s2</speakerId></speakerIds></item>"
            + "<item id='4' day='Tuesday' sortTime='11.00' stream='1' title='Day two'/>"
            + "<speaker speakerId='s1' name='Zoe Adams'><programIds><programId>1</programId><programId>2</programId></programIds></speaker>"
            + "<speaker speakerId='s2' name='Jane Doe'><programIds><programId>1</programId><programId>3</programId></programIds></speaker>"
            + "</programme>";

    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ProgramFeed load() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/programme.xml", exchange -> {
            byte[] bytes = PROGRAMME.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ProgramFeed feed = new ProgramFeed();
        feed.setUrl("http://localhost:" + server.getAddress().getPort() + "/files/programme.xml");
        assertTrue(feed.loadFeed());
        return feed;
    }

    @Test
    public void parsesSortsAndLooksUpTheSchedule() throws Exception {
        ProgramFeed feed = load();

        // Items sorted by time (stable within a slot), with their positions; speakers by last name.
        assertEquals(4, feed.getTotalProgrammeItem());
        assertEquals(Arrays.asList("2", "1", "3", "4"), ids(feed.getProgrammeItems()));
        assertEquals(1, feed.getItemById("1").position);
        assertEquals("Zoe Adams", feed.getSpeakerItems()[0].name);
        assertEquals("Jane Doe", feed.getSpeakerItems()[1].name);

        // Child elements: title, description with CDATA, speaker ids.
        ProgrammeItem opening = feed.getItemById("1");
        assertEquals("Opening", opening.title);
        assertEquals("Welcome <b>all</b>", opening.description);
        assertArrayEquals(new String[]{"s1", "s2"}, opening.speakers);
        assertNull(feed.getItemById("9"));
        assertArrayEquals(new String[]{"1", "3"}, feed.getSpeakerById("S2").programmeId);

        // A day: a header per time slot, the slot's items by stream.
        ProgrammeItem[] monday = feed.getItemByDay("monday");
        assertEquals(5, monday.length);
        assertTrue(monday[0].header);
        assertEquals("9.30", monday[0].sort);
        assertEquals(Arrays.asList("1", "2"), ids(Arrays.copyOfRange(monday, 1, 3)));
        assertTrue(monday[3].header);
        assertEquals("3", monday[4].id);
        assertEquals(Arrays.asList("Monday", "Tuesday"), feed.getDays());

        // By speaker, both ways.
        assertEquals(Arrays.asList("2", "1"), ids(feed.getProgrammesBySpeakerId("s1")));
        assertNull(feed.getProgrammesBySpeakerId("s9"));
        assertEquals(2, feed.getSpeakerByProgrammeId("1").length);
        assertEquals("s2", feed.findSpeakerWithProgramme("Jane Doe, Host").id);
    }

    private static java.util.List<String> ids(ProgrammeItem[] items) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (ProgrammeItem item : items) ids.add(item.id);
        return ids;
    }
}
