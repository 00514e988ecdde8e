/*
 * Checks the Android Auto helpers under Robolectric: MetaDataHelper builds MediaMetadata and
 * browsable MediaItems from track ids, and QueueHelper turns metadata lists into session queue
 * items and finds positions in them. The first test follows one pair of tracks from metadata
 * through items, now-playing data and a queue; the second covers lookups that miss, null inputs
 * and bitmap squaring.
 */
package com.renvolia.framework.androidauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The Android Auto helpers: browsable items, now-playing metadata and the play queue. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoHelpersTest {

    @Test
    public void buildsPlayableItemsNowPlayingAndAQueueThatFindsItsItems() {
        MediaMetadata keynote = MetaDataHelper.createMediaMetaData("s1", 1800000, null, "http://localhost/k.png", "Keynote");
        // This overload takes one more string, "Day 1"; the now-playing builder below stores the
        // same argument as the album.
        MediaMetadata panel = MetaDataHelper.createMediaMetaData("s2", "Day 1", 2400000, null, "http://localhost/p.png", "Panel");
        HashMap<String, MediaMetadata> tracks = new HashMap<>();
        tracks.put("s1", keynote);
        tracks.put("s2", panel);

        List<MediaBrowser.MediaItem> items = MetaDataHelper.createPlayableItemsList(tracks, "Sessions");
        assertEquals(2, items.size());
        for (MediaBrowser.MediaItem item : items) {
            assertTrue(item.isPlayable());
            // A HashMap gives no order, so either id may come first; each media id is the
            // category, a bar and the track id.
            assertTrue(item.getMediaId().equals("Sessions|s1") || item.getMediaId().equals("Sessions|s2"));
        }
        MediaBrowser.MediaItem item = MetaDataHelper.createPlayableItem(panel, "Sessions");
        assertEquals("Sessions|s2", item.getMediaId());
        assertEquals("Panel", item.getDescription().getTitle().toString());
        // Building an item leaves the metadata's own media id as the bare track id.
        assertEquals("s2", panel.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));

        MediaMetadata nowPlaying = MetaDataHelper.createNowPlayingMediaMetaData("s2", "Day 1", 2400000, "http://localhost/p.png", "Panel");
        assertEquals("Panel", nowPlaying.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Day 1", nowPlaying.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(2400000, nowPlaying.getLong(MediaMetadata.METADATA_KEY_DURATION));

        List<MediaSession.QueueItem> queue = QueueHelper.convertToQueue(Arrays.asList(keynote, panel), "Sessions");
        // The second entry has queue id 1, matching its position.
        assertEquals(1, queue.get(1).getQueueId());
        int index = QueueHelper.getMusicIndexOnQueue(queue, "s2");
        assertEquals(1, index);
        // The overload without a category looks up by queue id instead of media id and finds the
        // same position.
        assertEquals(index, QueueHelper.getMusicIndexOnQueue(QueueHelper.convertToQueue(Arrays.asList(keynote, panel)), 1L));
        assertTrue(QueueHelper.isIndexPlayable(index, queue));
    }

    @Test
    public void unknownItemsAreNotPlayableAndArtworkIsSquared() {
        MediaMetadata keynote = MetaDataHelper.createMediaMetaData("s1", 1800000, null, null, "Keynote");
        List<MediaSession.QueueItem> queue = QueueHelper.convertToQueue(Arrays.asList(keynote), "Sessions");
        int missing = QueueHelper.getMusicIndexOnQueue(queue, "s9");
        assertEquals(-1, missing);
        // Queue id 7 is absent from a one-entry queue, so the id lookup also gives -1.
        assertEquals(-1, QueueHelper.getMusicIndexOnQueue(queue, 7L));
        assertFalse(QueueHelper.isIndexPlayable(missing, queue));
        // Index 1 is past the end of a one-entry queue, and a null queue below gives false rather
        // than throwing.
        assertFalse(QueueHelper.isIndexPlayable(1, queue));
        assertFalse(QueueHelper.isIndexPlayable(0, null));
        assertNull(MetaDataHelper.createPlayableItemsList(null, "Sessions"));
        assertNull(MetaDataHelper.createPlayableItem(null, "Sessions"));

        // A 20 by 30 input comes back 30 by 30, so here the side of the square is the larger
        // dimension.
        Bitmap square = MetaDataHelper.squareBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888));
        assertEquals(30, square.getWidth());
        assertEquals(30, square.getHeight());
        assertNull(MetaDataHelper.squareBitmap(null));
    }
}
