package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the parameter type of
 * ExoPlayer.EventListener.onPlaybackParametersChanged. This stand-in plays at normal speed only and
 * never makes that callback.
 */
public final class PlaybackParameters {

	private PlaybackParameters() {
	}
}
