package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the media format type named in load events. This stand-in
 * decodes nothing, so it never knows a format and passes null where one is expected.
 */
public final class Format {

	private Format() {
	}
}
