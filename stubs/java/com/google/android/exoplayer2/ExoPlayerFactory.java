package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): creates the stand-in player (see ExoPlayerImpl).
 */
public final class ExoPlayerFactory {

	private ExoPlayerFactory() {
	}

	/**
	 * Creates a player. Its events are delivered on the Looper of the calling thread, or on the main
	 * Looper if the calling thread has none. Renderers get messages sent to them directly and the
	 * track selector is not consulted, as nothing is decoded.
	 */
	public static ExoPlayer newInstance(Renderer[] renderers, DefaultTrackSelector trackSelector, LoadControl loadControl) {
		return new ExoPlayerImpl(loadControl);
	}
}
