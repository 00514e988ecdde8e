package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): told by a data source about the data it transfers.
 */
public interface TransferListener<S> {

	void onTransferStart(S source, DataSpec dataSpec);

	void onBytesTransferred(S source, int bytesTransferred);

	void onTransferEnd(S source);
}
