package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the player made by ExoPlayerFactory. It decodes nothing.
 * prepare() opens the media source's stream on a loading thread and reads and discards its bytes,
 * reporting BUFFERING, then READY once the LoadControl accepts the time data has been arriving,
 * ENDED at the end of the stream, or IDLE and onPlayerError when the stream fails. Events go to the
 * listeners through a Handler on the Looper that created the player.
 */
final class ExoPlayerImpl implements ExoPlayer {

	private static final int READ_BUFFER_SIZE = 8192;

	private final LoadControl loadControl;
	private final Handler eventHandler;
	private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

	private volatile boolean playWhenReady;
	private volatile int playbackState = STATE_IDLE;

	/** The playback position at playingSinceMs, and when playing (READY with playWhenReady) began, or -1. */
	private long positionMs;
	private long playingSinceMs = -1;

	/** Loads the current media source; null when idle. Events from any other loader are dropped. */
	private volatile Loader loader;

	ExoPlayerImpl(LoadControl loadControl) {
		this.loadControl = loadControl;
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		eventHandler = new Handler(looper);
	}

	@Override
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			updateClock();
			postState(loader, playbackState);
		}
	}

	@Override
	public synchronized void prepare(MediaSource mediaSource) {
		Loader previous = loader;
		if (previous != null) {
			previous.cancel();
		}
		Loader current = new Loader(mediaSource);
		loader = current;
		synchronized (this) {
			positionMs = 0;
			playingSinceMs = -1;
		}
		loadControl.onPrepared();
		postState(current, STATE_BUFFERING);
		current.start();
	}

	@Override
	public int getPlaybackState() {
		return playbackState;
	}

	@Override
	public synchronized void seekTo(long positionMs) {
		this.positionMs = Math.max(0, positionMs);
		if (playingSinceMs >= 0) {
			playingSinceMs = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public synchronized long getCurrentPosition() {
		// Counts wall-clock time while READY with playWhenReady, not the position of played media
		// as ExoPlayer does.
		return playingSinceMs >= 0 ? positionMs + SystemClock.elapsedRealtime() - playingSinceMs : positionMs;
	}

	@Override
	public long getDuration() {
		// Always C.TIME_UNSET here; ExoPlayer returns the media's duration once it is known.
		return C.TIME_UNSET;
	}

	/** Starts or stops the position clock as the player starts or stops playing. */
	private synchronized void updateClock() {
		boolean playing = playWhenReady && playbackState == STATE_READY;
		if (playing && playingSinceMs < 0) {
			playingSinceMs = SystemClock.elapsedRealtime();
		} else if (!playing && playingSinceMs >= 0) {
			positionMs += SystemClock.elapsedRealtime() - playingSinceMs;
			playingSinceMs = -1;
		}
	}

	@Override
	public void sendMessages(ExoPlayerMessage... messages) {
		// Handled at once on the calling thread; ExoPlayer delivers messages on its playback
		// thread.
		for (ExoPlayerMessage message : messages) {
			try {
				message.target.handleMessage(message.messageType, message.message);
			} catch (ExoPlaybackException e) {
				postError(loader, e);
			}
		}
	}

	@Override
	public synchronized void stop() {
		Loader current = loader;
		if (current != null) {
			loader = null;
			current.cancel();
			loadControl.onStopped();
			postState(null, STATE_IDLE);
		}
	}

	@Override
	public synchronized void release() {
		Loader current = loader;
		loader = null;
		if (current != null) {
			current.cancel();
		}
		loadControl.onReleased();
		eventHandler.removeCallbacksAndMessages(null);
		playbackState = STATE_IDLE;
	}

	/** Reports a state to the listeners, unless the loader it comes from is no longer current. */
	private void postState(final Loader from, final int state) {
		eventHandler.post(() -> {
			if (from != loader) {
				return;
			}
			playbackState = state;
			updateClock();
			for (EventListener listener : listeners) {
				listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}

	private void postLoading(final Loader from, final boolean isLoading) {
		eventHandler.post(() -> {
			if (from != loader) {
				return;
			}
			for (EventListener listener : listeners) {
				listener.onLoadingChanged(isLoading);
			}
		});
	}

	/** Reports an error; the player goes idle. */
	private void postError(final Loader from, final ExoPlaybackException error) {
		eventHandler.post(() -> {
			if (from != loader) {
				return;
			}
			playbackState = STATE_IDLE;
			updateClock();
			for (EventListener listener : listeners) {
				listener.onPlayerStateChanged(playWhenReady, STATE_IDLE);
			}
			for (EventListener listener : listeners) {
				listener.onPlayerError(error);
			}
		});
	}

	/** Reads one media source's stream on its own thread. */
	private final class Loader implements Runnable {

		private final MediaSource mediaSource;
		private final Thread thread;
		private volatile boolean canceled;

		/** The open stream; closed exactly once, by cancel() or at the end of run(). */
		private DataSource dataSource;
		private boolean closed;

		Loader(MediaSource mediaSource) {
			this.mediaSource = mediaSource;
			thread = new Thread(this, "ExoPlayerImpl:Loader");
		}

		void start() {
			thread.start();
		}

		void cancel() {
			canceled = true;
			thread.interrupt();
			close();
		}

		@Override
		public void run() {
			try {
				DataSource source = mediaSource.openStream();
				if (!attach(source)) {
					return;
				}
				postLoading(this, true);
				byte[] buffer = new byte[READ_BUFFER_SIZE];
				long firstDataMs = -1;
				boolean ready = false;
				while (!canceled) {
					int read = source.read(buffer, 0, buffer.length);
					if (read == C.RESULT_END_OF_INPUT) {
						postLoading(this, false);
						postState(this, STATE_ENDED);
						break;
					}
					if (read == 0) {
						Thread.sleep(10);
						continue;
					}
					if (!ready) {
						long now = System.nanoTime() / 1000000;
						if (firstDataMs < 0) {
							firstDataMs = now;
						}
						if (loadControl.shouldStartPlayback((now - firstDataMs) * 1000, false)) {
							ready = true;
							postState(this, STATE_READY);
						}
					}
				}
			} catch (InterruptedException e) {
				// cancelled
			} catch (IOException e) {
				if (!canceled) {
					postError(this, ExoPlaybackException.createForSource(e));
				}
			} catch (RuntimeException e) {
				if (!canceled) {
					postError(this, ExoPlaybackException.createForUnexpected(e));
				}
			} finally {
				close();
			}
		}

		/** Keeps the opened stream so cancel() can close it; closes it at once if already cancelled. */
		private boolean attach(DataSource source) {
			synchronized (this) {
				dataSource = source;
			}
			if (canceled) {
				close();
				return false;
			}
			return true;
		}

		private void close() {
			DataSource source;
			synchronized (this) {
				if (dataSource == null || closed) {
					return;
				}
				closed = true;
				source = dataSource;
			}
			try {
				source.close();
			} catch (IOException | RuntimeException e) {
				// the stream is being dropped
			}
		}
	}
}
