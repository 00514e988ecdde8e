package com.google.android.exoplayer2;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the error passed to ExoPlayer.EventListener.onPlayerError.
 */
public final class ExoPlaybackException extends Exception {

	/** The media source failed to load (the cause is the IOException). */
	public static ExoPlaybackException createForSource(IOException cause) {
		return new ExoPlaybackException(cause);
	}

	/** Something other than loading failed (the cause is the RuntimeException). */
	public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
		return new ExoPlaybackException(cause);
	}

	/**
	 * Keeps no type field, unlike ExoPlayer.
	 */
	private ExoPlaybackException(Throwable cause) {
		super(cause);
	}
}
