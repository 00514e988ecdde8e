package com.google.android.exoplayer2.extractor;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): makes the extractors for each stream ExtractorMediaSource
 * opens.
 */
public interface ExtractorsFactory {

	/** Returns new extractor instances. */
	Extractor[] createExtractors();
}
