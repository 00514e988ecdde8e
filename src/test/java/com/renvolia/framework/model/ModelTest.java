package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelTest {

    @Test
    public void settingsSurviveSaveAndLoad() {
        Settings settings = new Settings();
        settings.load(RuntimeEnvironment.getApplication(), "test");
        settings.set("token", "abc");
        settings.set("delegate", 7);
        settings.set("when", 1234567890123L);
        settings.set("calendar", true);
        settings.set("gone", "x");
        settings.delete("gone");
        settings.save();

        Settings again = new Settings();
        again.load(RuntimeEnvironment.getApplication(), "test");
        assertEquals("abc", again.getString("token"));
        assertEquals(7, again.getInt("delegate"));
        assertEquals(1234567890123L, again.getLong("when"));
        assertTrue(again.getBoolean("calendar"));
        assertFalse(again.contains("gone"));
        assertEquals(-1, again.getInt("missing"));
        assertNull(again.getString("missing"));

        again.deleteAll();
        again.save();
        Settings cleared = new Settings();
        cleared.load(RuntimeEnvironment.getApplication(), "test");
        assertTrue(cleared.getAll().isEmpty());
    }

    @Test
    public void playListParsesM3uAndPls() {
        PlayList m3u = new PlayList();
        assertTrue(m3u.parse("#EXTM3U\n#EXTINF:-1,Live\nhttp://localhost/live\n\nhttp://localhost/backup\n"));
        assertEquals("http://localhost/live", m3u.getStream(0).file);
        assertEquals("Live", m3u.getStream(0).title);
        assertEquals("http://localhost/backup", m3u.getStream(1).file);
        assertNull(m3u.getStream(2));

        PlayList pls = new PlayList();
        assertTrue(pls.parse("[playlist]\nNumberOfEntries=2\nFile2=http://localhost/b\nFile1=http://localhost/a\nTitle1=A\nVersion=2\n"));
        assertEquals("http://localhost/a", pls.getStream(0).file);
        assertEquals("A", pls.getStream(0).title);
        assertEquals("http://localhost/b", pls.getStream(1).file);

        PlayList plain = new PlayList();
        assertTrue(plain.parse("http://localhost/stream"));
        assertEquals("http://localhost/stream", plain.getStream(0).file);
        assertFalse(new PlayList().parse(""));
    }
}
