package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): describes the data a DataSource opens.
 */
public final class DataSpec {

	public final Uri uri;

	/** Position of the data in the whole stream. */
	public final long absoluteStreamPosition;

	/** Position of the data in the resource at uri. */
	public final long position;

	/** Number of bytes to read, or C.LENGTH_UNSET for all that remain. */
	public final long length;

	/** Key for caching the data, or null. */
	public final String key;

	/** Flags for the data source; none are defined by this stand-in. */
	public final int flags;

	public DataSpec(Uri uri) {
		this(uri, 0, C.LENGTH_UNSET, null, 0);
	}

	public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
		this(uri, absoluteStreamPosition, length, key, 0);
	}

	public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key, int flags) {
		this.uri = uri;
		this.absoluteStreamPosition = absoluteStreamPosition;
		this.position = absoluteStreamPosition;
		this.length = length;
		this.key = key;
		this.flags = flags;
	}
}
