package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the constants the app and the other stand-in classes use.
 */
public final class C {

	/** A time or duration that is not known. */
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;

	/** A length that is not known (e.g. an open-ended stream). */
	public static final long LENGTH_UNSET = -1;

	/** Returned by a read when the end of the input has been reached. */
	public static final int RESULT_END_OF_INPUT = -1;

	/** Message type that sets a renderer's volume; the message is a Float. */
	public static final int MSG_SET_VOLUME = 2;

	/** Load data types reported to load event listeners. */
	public static final int DATA_TYPE_MEDIA = 1;
	public static final int DATA_TYPE_MANIFEST = 4;

	/** Track type of a load whose track is not known. */
	public static final int TRACK_TYPE_UNKNOWN = -1;

	/** Track selection reason when none is known. */
	public static final int SELECTION_REASON_UNKNOWN = 0;

	private C() {
	}
}
