package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): decides when buffered media is enough to start playing.
 * The stand-in player counts as buffered the time since stream data started arriving, and stops
 * asking once it reports READY.
 */
public interface LoadControl {

	/** Called when the player is prepared with a media source. */
	void onPrepared();

	/** Called when the player is stopped. */
	void onStopped();

	/** Called when the player is released. */
	void onReleased();

	/**
	 * Called while buffering, after each read of stream data.
	 *
	 * @param bufferedDurationUs media buffered ahead of the playback position, in microseconds
	 * @param rebuffering whether playback stalled after it had started (always false here)
	 * @return whether playback should start
	 */
	boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering);
}
