package com.renvolia.framework.player;

import com.renvolia.framework.chromecast.ChromecastOnDemandListener;

/**
 * Listener of the on-demand binder: state, errors and progress (as for a cast session), plus the
 * playlist index being played, the buffered percentage and metadata.
 */
public interface OnDemandServiceListener extends ChromecastOnDemandListener {

    /**
     * Called with the index in the playlist of the item now being played.
     */
    void setPlaylistIdx(int playlistIdx);

    /**
     * How much of the item is buffered, in percent; this is separate from the play progress.
     */
    void setBufferPercent(int percent);

    void setMetadata(String metadata);
}
