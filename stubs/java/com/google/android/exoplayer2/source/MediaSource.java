package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): media that the player is prepared with. Here a media source
 * only gives the player its byte stream.
 */
public interface MediaSource {

	/**
	 * Opens the media's byte stream, on the player's loading thread. The player reads it until
	 * C.RESULT_END_OF_INPUT and closes it.
	 */
	DataSource openStream() throws IOException;
}
