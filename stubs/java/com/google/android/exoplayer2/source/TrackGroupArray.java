package com.google.android.exoplayer2.source;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the track groups type of ExoPlayer.EventListener.onTracksChanged.
 * The stand-in exposes no tracks and never makes that call.
 */
public final class TrackGroupArray {

	private TrackGroupArray() {
	}
}
