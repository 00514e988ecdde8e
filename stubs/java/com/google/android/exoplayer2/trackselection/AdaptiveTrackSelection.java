package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): bandwidth-based track selection. Only its Factory is used,
 * to build a DefaultTrackSelector; the stand-in selects no tracks.
 */
public final class AdaptiveTrackSelection {

	private AdaptiveTrackSelection() {
	}

	public static final class Factory {

		public Factory(DefaultBandwidthMeter bandwidthMeter) {
		}
	}
}
