package com.google.android.exoplayer2.mediacodec;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): chooses decoders for a renderer. The stand-in decodes
 * nothing, so only the DEFAULT selector exists and it chooses nothing.
 */
public interface MediaCodecSelector {

	MediaCodecSelector DEFAULT = new MediaCodecSelector() {
	};
}
