package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): an HLS stream. It loads the playlist at manifestUri (a
 * master playlist plays its first variant) and reads the media segments in order through data
 * sources of the given factory, reloading a live playlist for new segments until it ends
 * (#EXT-X-ENDLIST). Segments are neither decrypted nor decoded. Each load is reported to
 * eventListener through eventHandler. Failed loads are not retried (minLoadableRetryCount is ignored).
 */
public final class HlsMediaSource implements MediaSource {

	/** A live playlist starts this many segments from its end. */
	private static final int LIVE_START_SEGMENTS = 3;

	private final Uri manifestUri;
	private final DataSource.Factory dataSourceFactory;
	private final Handler eventHandler;
	private final AdaptiveMediaSourceEventListener eventListener;

	public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
			Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
		this.manifestUri = manifestUri;
		this.dataSourceFactory = dataSourceFactory;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	@Override
	public DataSource openStream() throws IOException {
		Stream stream = new Stream();
		stream.open(new DataSpec(manifestUri));
		return stream;
	}

	/** One load (a playlist or a segment) through a data source of the factory. */
	private static final class Load {

		final DataSpec dataSpec;
		final int dataType;
		final DataSource source;
		final long startRealtimeMs = SystemClock.elapsedRealtime();
		final long startNanos = System.nanoTime();
		long bytesLoaded;

		Load(DataSpec dataSpec, int dataType, DataSource source) {
			this.dataSpec = dataSpec;
			this.dataType = dataType;
			this.source = source;
		}
	}

	/** The segments' bytes, one after the other. */
	private final class Stream implements DataSource {

		private Uri playlistUri;
		private final ArrayDeque<Uri> segments = new ArrayDeque<>();
		/** Media sequence number of the next segment to queue; -1 before the first playlist. */
		private long nextSequence = -1;
		private boolean endList;
		private long targetDurationMs = 10000;
		private long playlistLoadedMs;

		/** The open load, or null; the one who takes it from here closes it. */
		private Load current;
		private Load segment;
		private boolean closed;

		@Override
		public long open(DataSpec dataSpec) throws IOException {
			playlistUri = dataSpec.uri;
			String[] lines = loadPlaylist();
			Uri variant = firstVariant(lines);
			if (variant != null) {
				playlistUri = variant;
				lines = loadPlaylist();
			}
			queueSegments(lines);
			return C.LENGTH_UNSET;
		}

		@Override
		public int read(byte[] buffer, int offset, int readLength) throws IOException {
			while (true) {
				if (segment == null) {
					if (segments.isEmpty()) {
						if (endList) {
							return C.RESULT_END_OF_INPUT;
						}
						waitForReload();
						queueSegments(loadPlaylist());
						continue;
					}
					segment = start(new DataSpec(segments.poll()), C.DATA_TYPE_MEDIA);
				}
				int read;
				try {
					read = segment.source.read(buffer, offset, readLength);
				} catch (IOException e) {
					Load failed = segment;
					segment = null;
					finish(failed, e);
					throw e;
				}
				if (read != C.RESULT_END_OF_INPUT) {
					segment.bytesLoaded += read;
					return read;
				}
				Load done = segment;
				segment = null;
				finish(done, null);
			}
		}

		@Override
		public Uri getUri() {
			return playlistUri;
		}

		@Override
		public void close() throws IOException {
			Load load;
			synchronized (this) {
				closed = true;
				load = current;
				current = null;
			}
			if (load != null) {
				report(load, null, true);
				load.source.close();
			}
		}

		private String[] loadPlaylist() throws IOException {
			Load load = start(new DataSpec(playlistUri), C.DATA_TYPE_MANIFEST);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				int read;
				while ((read = load.source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
					out.write(buffer, 0, read);
					load.bytesLoaded += read;
				}
			} catch (IOException e) {
				finish(load, e);
				throw e;
			}
			finish(load, null);
			playlistLoadedMs = System.nanoTime() / 1000000;
			return new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r?\n");
		}

		/** The uri of the first variant of a master playlist, or null for a media playlist. */
		private Uri firstVariant(String[] lines) throws IOException {
			boolean streamInf = false;
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("#EXT-X-STREAM-INF")) {
					streamInf = true;
				} else if (streamInf && line.length() > 0 && !line.startsWith("#")) {
					return resolve(line);
				}
			}
			return null;
		}

		/** Queues the media playlist's segments that have not been queued yet. */
		private void queueSegments(String[] lines) throws IOException {
			long firstSequence = 0;
			ArrayDeque<Uri> listed = new ArrayDeque<>();
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("#EXT-X-TARGETDURATION:")) {
					targetDurationMs = (long) (Double.parseDouble(line.substring(22).trim()) * 1000);
				} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
					firstSequence = Long.parseLong(line.substring(22).trim());
				} else if (line.startsWith("#EXT-X-ENDLIST")) {
					endList = true;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					listed.add(resolve(line));
				}
			}
			if (nextSequence < 0) {
				nextSequence = firstSequence + (endList ? 0 : Math.max(0, listed.size() - LIVE_START_SEGMENTS));
			}
			long sequence = firstSequence;
			for (Uri uri : listed) {
				if (sequence >= nextSequence) {
					segments.add(uri);
					nextSequence = sequence + 1;
				}
				sequence++;
			}
		}

		/** Waits half a target duration after the last playlist load before loading it again. */
		private void waitForReload() throws IOException {
			long waitMs = playlistLoadedMs + targetDurationMs / 2 - System.nanoTime() / 1000000;
			if (waitMs > 0) {
				try {
					Thread.sleep(waitMs);
				} catch (InterruptedException e) {
					throw new InterruptedIOException("Interrupted waiting for the playlist");
				}
			}
		}

		private Uri resolve(String entry) throws IOException {
			try {
				return Uri.parse(URI.create(playlistUri.toString()).resolve(entry).toString());
			} catch (IllegalArgumentException e) {
				throw new IOException("Bad playlist entry: " + entry, e);
			}
		}

		/** Opens a load; it stays current (closable by close()) until finished. */
		private Load start(DataSpec dataSpec, int dataType) throws IOException {
			Load load = new Load(dataSpec, dataType, dataSourceFactory.createDataSource());
			synchronized (this) {
				if (closed) {
					throw new InterruptedIOException("Stream closed");
				}
				current = load;
			}
			post(() -> eventListener.onLoadStarted(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, null,
					C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, load.startRealtimeMs));
			try {
				load.source.open(dataSpec);
			} catch (IOException e) {
				finish(load, e);
				throw e;
			}
			return load;
		}

		/** Closes a load and reports it as completed or failed, unless close() already took it. */
		private void finish(Load load, IOException error) throws IOException {
			synchronized (this) {
				if (current != load) {
					return;
				}
				current = null;
			}
			try {
				load.source.close();
			} finally {
				report(load, error, false);
			}
		}

		private void report(final Load load, final IOException error, final boolean canceled) {
			final long nowMs = SystemClock.elapsedRealtime();
			final long durationMs = (System.nanoTime() - load.startNanos) / 1000000;
			final long bytes = load.bytesLoaded;
			if (canceled) {
				post(() -> eventListener.onLoadCanceled(load.dataSpec, load.dataType, C.TRACK_TYPE_UNKNOWN, null,
						C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, nowMs, durationMs, bytes));
			} else if (error != null) {
				post(() -> eventListener.onLoadError(load.dataSpec, load.dataType, C.TRACK_TYPE_UNKNOWN, null,
						C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, nowMs, durationMs, bytes,
						error, false));
			} else {
				post(() -> eventListener.onLoadCompleted(load.dataSpec, load.dataType, C.TRACK_TYPE_UNKNOWN, null,
						C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, nowMs, durationMs, bytes));
			}
		}
	}

	private void post(Runnable event) {
		if (eventHandler != null && eventListener != null) {
			eventHandler.post(event);
		}
	}
}
