package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the player interface, its listener and its messages.
 * The implementation (ExoPlayerImpl) decodes nothing; it reads the media source's bytes and reports
 * the playback states.
 */
public interface ExoPlayer {

	/** Listener of player events, called on the thread of the Looper that created the player. */
	interface EventListener {

		void onTimelineChanged(Timeline timeline, Object manifest);

		void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

		void onLoadingChanged(boolean isLoading);

		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayerError(ExoPlaybackException error);

		void onPositionDiscontinuity();

		void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
	}

	/** A component that messages can be sent to. */
	interface ExoPlayerComponent {

		void handleMessage(int messageType, Object message) throws ExoPlaybackException;
	}

	/** A message for a component. */
	final class ExoPlayerMessage {

		public final ExoPlayerComponent target;
		public final int messageType;
		public final Object message;

		public ExoPlayerMessage(ExoPlayerComponent target, int messageType, Object message) {
			this.target = target;
			this.messageType = messageType;
			this.message = message;
		}
	}

	/** No media source, or stopped. */
	int STATE_IDLE = 1;

	/** Waiting for enough data to play. */
	int STATE_BUFFERING = 2;

	/** Playing (or able to play). */
	int STATE_READY = 3;

	/** The media source reached its end. */
	int STATE_ENDED = 4;

	void addListener(EventListener listener);

	void setPlayWhenReady(boolean playWhenReady);

	/** Starts loading the media source. Any previous source is stopped first. */
	void prepare(MediaSource mediaSource);

	/** The state last reported to the listeners. */
	int getPlaybackState();

	/** Moves the playback position (ms) of the current media. */
	void seekTo(long positionMs);

	/** The playback position in ms: time played (READY while playWhenReady) since prepare or a seek. */
	long getCurrentPosition();

	/** The media's duration in ms, or C.TIME_UNSET: the stand-in decodes nothing, so it is never known. */
	long getDuration();

	/** Delivers the messages to their targets straight away. */
	void sendMessages(ExoPlayerMessage... messages);

	/** Stops loading and closes the source; the listeners get STATE_IDLE. */
	void stop();

	/** Stops loading and drops any undelivered events. The player must not be used afterwards. */
	void release();
}
