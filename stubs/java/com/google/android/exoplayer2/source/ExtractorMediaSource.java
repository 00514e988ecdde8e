package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): a single progressive stream (MP3, AAC, ...) read from uri
 * through a DataSource of the given factory. The extractors are created per stream and released
 * with it, but are fed nothing. Failed loads are not retried (minLoadableRetryCount is ignored);
 * the error goes to the player and to eventListener.
 */
public final class ExtractorMediaSource implements MediaSource {

	/** Told about load errors, through eventHandler. */
	public interface EventListener {

		void onLoadError(IOException error);
	}

	private final Uri uri;
	private final DataSource.Factory dataSourceFactory;
	private final ExtractorsFactory extractorsFactory;
	private final Handler eventHandler;
	private final EventListener eventListener;
	private final String customCacheKey;

	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
			int minLoadableRetryCount, Handler eventHandler, EventListener eventListener, String customCacheKey) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
		this.extractorsFactory = extractorsFactory;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
		this.customCacheKey = customCacheKey;
	}

	@Override
	public DataSource openStream() throws IOException {
		Stream stream = new Stream(dataSourceFactory.createDataSource(), extractorsFactory.createExtractors());
		try {
			// Always reads the whole resource from byte 0 and cannot seek within it, unlike
			// ExoPlayer's source.
			stream.open(new DataSpec(uri, 0, C.LENGTH_UNSET, customCacheKey));
		} catch (IOException e) {
			notifyLoadError(e);
			try {
				stream.close();
			} catch (IOException closeError) {
				// the open failure is what gets reported
			}
			throw e;
		}
		return stream;
	}

	/** The upstream data source, with the extractors released when it closes. */
	private final class Stream implements DataSource {

		private final DataSource upstream;
		private final Extractor[] extractors;
		private volatile boolean closed;

		Stream(DataSource upstream, Extractor[] extractors) {
			this.upstream = upstream;
			this.extractors = extractors;
		}

		@Override
		public long open(DataSpec dataSpec) throws IOException {
			return upstream.open(dataSpec);
		}

		@Override
		public int read(byte[] buffer, int offset, int readLength) throws IOException {
			try {
				return upstream.read(buffer, offset, readLength);
			} catch (IOException e) {
				if (!closed) {
					notifyLoadError(e);
				}
				throw e;
			}
		}

		@Override
		public Uri getUri() {
			return upstream.getUri();
		}

		@Override
		public void close() throws IOException {
			closed = true;
			try {
				upstream.close();
			} finally {
				for (Extractor extractor : extractors) {
					extractor.release();
				}
			}
		}
	}

	private void notifyLoadError(final IOException error) {
		if (eventHandler != null && eventListener != null) {
			eventHandler.post(() -> eventListener.onLoadError(error));
		}
	}
}
