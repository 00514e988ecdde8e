package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the selected tracks type of
 * ExoPlayer.EventListener.onTracksChanged. The stand-in selects no tracks and never makes that call.
 */
public final class TrackSelectionArray {

	private TrackSelectionArray() {
	}
}
