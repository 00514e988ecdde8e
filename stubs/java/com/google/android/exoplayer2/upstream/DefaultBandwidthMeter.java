package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the bandwidth meter given to AdaptiveTrackSelection.Factory.
 * The stand-in makes no bandwidth-based choices, so it measures nothing.
 */
public final class DefaultBandwidthMeter {

	public DefaultBandwidthMeter() {
	}
}
