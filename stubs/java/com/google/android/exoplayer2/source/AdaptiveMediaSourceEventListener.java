package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): listener of an adaptive (HLS) media source's loads, called
 * through the source's event Handler. Formats are never known here, so trackFormat is null and
 * media times are C.TIME_UNSET.
 */
public interface AdaptiveMediaSourceEventListener {

	void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
			int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
			long elapsedRealtimeMs);

	void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
			int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
			long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

	void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
			int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
			long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

	void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
			int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
			long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled);

	void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs);

	/**
	 * HlsMediaSource here never calls this; ExoPlayer's calls it when the played format changes.
	 */
	void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason,
			Object trackSelectionData, long mediaTimeMs);
}
