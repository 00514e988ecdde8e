package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): a source of bytes that the player opens, reads and closes.
 */
public interface DataSource {

	/** Makes data sources. */
	interface Factory {

		DataSource createDataSource();
	}

	/**
	 * Opens the source to read the data that dataSpec describes.
	 *
	 * @return the number of bytes that can be read, or C.LENGTH_UNSET if not known
	 */
	long open(DataSpec dataSpec) throws IOException;

	/**
	 * Reads up to readLength bytes into buffer at offset, blocking until at least one byte is read.
	 *
	 * @return the number of bytes read, or C.RESULT_END_OF_INPUT at the end of the data
	 */
	int read(byte[] buffer, int offset, int readLength) throws IOException;

	/** The uri being read (after redirects), or null if not open. */
	Uri getUri();

	/** Closes the source. Called after open, even if open failed. */
	void close() throws IOException;
}
