/*
 * Turns metadata sequences into MediaSession queues and finds positions in those queues.
 * convertToQueue gives each item a queue ID equal to its position. So for a queue built here,
 * looking up an item by media ID or by queue ID gives the same index. QueueWrapper just pairs a
 * media ID with a queue list and does no checks.
 */
package com.renvolia.framework.androidauto;

import android.annotation.TargetApi;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QueueHelper {

    private static final String TAG = "QueueHelper";

    /**
     * Linear scan that returns the position of the first match, or -1 if none. mediaId must not be
     * null because equals is called on it, while items whose own media ID is null simply never
     * match.
     */
    public static final int getMusicIndexOnQueue(Iterable<MediaSession.QueueItem> queue,
                                                 String mediaId) {
        int index = 0;
        for (MediaSession.QueueItem item : queue) {
            if (mediaId.equals(item.getDescription().getMediaId())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Same scan, matching on queue ID; duplicate IDs resolve to the first occurrence.
     */
    public static final int getMusicIndexOnQueue(Iterable<MediaSession.QueueItem> queue,
                                                 long queueId) {
        int index = 0;
        for (MediaSession.QueueItem item : queue) {
            if (queueId == item.getQueueId()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Tracks are numbered in iteration order, so three tracks get queue IDs 0, 1 and 2, each equal
     * to its index.
     */
    public static final ArrayList<MediaSession.QueueItem> convertToQueue(
            Iterable<MediaMetadata> tracks) {
        ArrayList<MediaSession.QueueItem> queue = new ArrayList<>();
        int count = 0;
        for (MediaMetadata track : tracks) {
            // The item index is used as the queueId.
            MediaSession.QueueItem item = new MediaSession.QueueItem(
                    track.getDescription(), count++);
            queue.add(item);
        }
        return queue;
    }

    /**
     * False for a null queue, a negative index, or an index at or beyond the size. With three
     * items, 0 to 2 pass and 3 fails.
     */
    public static final boolean isIndexPlayable(int index, List<MediaSession.QueueItem> queue) {
        return (queue != null && index >= 0 && index < queue.size());
    }

    /**
     * Numbers items from 0 like the one-argument form, but builds each item from a Builder copy of
     * the track and returns a plain List. queueTitle is not read.
     */
    public static List<MediaSession.QueueItem> convertToQueue(Iterable<MediaMetadata> metadataList, String queueTitle) {
        List<MediaSession.QueueItem> queue = new ArrayList<MediaSession.QueueItem>();
        int count = 0;
        for (MediaMetadata track : metadataList) {
            MediaMetadata copy = new MediaMetadata.Builder(track)
                    .build();
            MediaSession.QueueItem item = new MediaSession.QueueItem(
                    copy.getDescription(), count++);
            queue.add(item);
        }
        return queue;
    }


    /**
     * Stores the list reference it is given, so later changes to that list show through
     * getPlayingQueue.
     */
    public static class QueueWrapper {

        private String mediaId;
        private ArrayList<MediaSession.QueueItem> mPlayingQueue;

        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }

        public ArrayList<MediaSession.QueueItem> getPlayingQueue() {
            return mPlayingQueue;
        }

        public void setPlayingQueue(ArrayList<MediaSession.QueueItem> mPlayingQueue) {
            this.mPlayingQueue = mPlayingQueue;
        }

        public QueueWrapper() {
        }

        public QueueWrapper(String mediaId, ArrayList<MediaSession.QueueItem> mPlayingQueue) {
            this.mediaId = mediaId;
            this.mPlayingQueue = mPlayingQueue;
        }

    }

}
