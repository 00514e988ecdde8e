package com.renvolia.framework.chromecast;

import android.content.Context;

import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a stream or playlist (.pls, .m3u) URL to the stream URLs it lists, in order. A plain
 * stream URL gives itself. Downloads, so call it off the main thread.
 */
public class GetStreamingUrl {

    /**
     * @param context the caller's context; reading a playlist needs nothing from it
     */
    public GetStreamingUrl(Context context) {
    }

    /** The stream URLs, empty when the playlist cannot be read or lists none. */
    public List<String> getStreamingUrl(String url) {
        List<String> urls = new ArrayList<String>();
        PlayList playList = new PlayList();
        // Parse failure returns the empty list rather than null.
        if (playList.parse(url)) {
            PlayListEntry entry;
            // getStream gives null past the last entry, which ends the loop. URLs keep the
            // playlist's order.
            for (int i = 0; (entry = playList.getStream(i)) != null; i++) {
                urls.add(entry.file);
            }
        }
        return urls;
    }
}
