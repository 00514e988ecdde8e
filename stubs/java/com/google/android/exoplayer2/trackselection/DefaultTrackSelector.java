package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the track selector handed to ExoPlayerFactory. The stand-in
 * player decodes nothing and selects no tracks (an HLS master playlist plays its first variant).
 */
public final class DefaultTrackSelector {

	public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
	}
}
