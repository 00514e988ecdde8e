package com.google.android.exoplayer2.extractor;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): a container extractor made by an ExtractorsFactory. The
 * stand-in player feeds it no data; it is created when a stream opens and released when it closes.
 */
public interface Extractor {

	/** Releases the extractor's resources. */
	void release();
}
