/*
 * An ExoPlayer-based audio streamer that plays either HLS playlists or plain AAC+/MP3 streams,
 * optionally reading ICY metadata from the stream. The constructor builds a player with one audio
 * renderer, bandwidth-driven adaptive track selection and a custom load control. startStreaming
 * picks a URL, builds the matching media source and prepares the player on a background thread.
 * The player's state callbacks then drive the listener state, audio events, remote controls, the
 * buffering timer and retries. ICY titles and FLV cue points are queued and released after a delay
 * equal to the current buffer length, and the stopping and starting flags cover the gaps before
 * the player reports its own state.
 */
package com.renvolia.framework.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.renvolia.framework.R;
import com.renvolia.framework.model.MetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Interceptor;

/**
 * AIMStreamer
 * 
 * A library to stream HLS/AAC+/MP3 audio.
 * Compatible with ICY shoutcast metadata and ID3 metadata.
 * ExoPlayer implementation.
 */
public class StreamingServiceBinderExo extends StreamingServiceBinder 
	implements IcyMetadataCallback, ExoPlayer.EventListener, AdaptiveMediaSourceEventListener {

	/** Debug tag */
	private static final String TAG = "StreamingServiceBdrExo";
	
	/**
	 * Read on every start, and only for non-HLS streams with metadata enabled: true picks
	 * IcyOkHttpDataSource, which also gets the stream interceptors; false picks IcyDataSource,
	 * which gets no interceptors. Being static, it applies to every instance.
	 */
	public static boolean useOkHttpIcyDataSource = true;

	/**
	 * Shared by all instances and handed to every OkHttp-based data source factory built in
	 * startStreaming: the HLS source, the plain source and the ICY OkHttp source.
	 */
	private static ArrayList<Interceptor> streamInterceptors = new ArrayList<>();
	
	/**
	 * A null interceptor is ignored and a duplicate is added a second time. Only streams started
	 * after the call pick it up, because the list is passed when the factories are built.
	 */
	public static void addStreamInterceptor(Interceptor interceptor) {
		if (interceptor == null)
			return;

		streamInterceptors.add(interceptor);
	}
	
	/** ExoPlayer will play the stream audio */
	private ExoPlayer exoPlayer;

	/** Audio renderer used by ExoPlayer */
	private MediaCodecAudioRenderer audioRenderer;
	
	/**
	 * Set by stopStreaming right after exoPlayer.stop(), so isPlaying returns false at once even
	 * before the player reports a new state. Any state change or player error clears it.
	 */
	private boolean stopping = false;
	
	/**
	 * Lets isPlaying report true between startStreaming queuing the stream thread and the player's
	 * first state callback, which clears it.
	 */
	private boolean starting = false;
	
	/** Controls the buffering of the player */
	private ExoLoadControl exoLoadControl;

	/**
	 * Constructor
	 * 
	 */
	public StreamingServiceBinderExo() {
		super();
		Log.d(TAG, "StreamingServiceBinderExo ()");
		
		// determine the bandwidth for HLS stream selection
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		
		// track selection factory from the bandwidth meter
		AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
		
		// create the default track selector
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(factory);		
		
		// create the audio renderer
		audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
		
		// create the load control used for buffering
		exoLoadControl = new ExoLoadControl();
		
		// create the ExoPlayer
		exoPlayer = ExoPlayerFactory.newInstance(new Renderer[] { audioRenderer }, trackSelector, exoLoadControl);
		
		// Handler() binds to the looper of the constructing thread, and HlsMediaSource posts its
		// load events through this handler to this object's AdaptiveMediaSourceEventListener
		// methods.
		hlsEventHandler = new HLSEventHandler();
		
	}
	
	
	
	/**
	 * Set the minimum, maximum and initial buffer times of the load control
	 */
	public void initBuffer(int minBufferMs, int maxBufferMs, long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
		
		// Forwards the four buffer limits unchanged to the load control. The same object's
		// getCurrentBufferMs sets the metadata delay.
		if (exoLoadControl != null) {
			exoLoadControl.initBuffer(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
		}
	}
	
	@Override
	public void setSelectedStream(String selectedStreamId, String streamURL, String streamMimeType, String streamName, boolean highQuality) {
		Log.d(TAG, "EXO setSelectedStream (" + selectedStreamId + ", " + streamURL + ")");
		// selectedStreamId appears only in the log. The superclass gets the URL, the name and the
		// quality flag with two nulls, and the MIME type is stored separately afterwards.
		super.setSelectedStream(streamURL, null, streamName, null, highQuality);
		setMimeType(streamMimeType);
	}
	
	@Override
	public synchronized void startStreaming() {
		// Uses the inherited parseShoutcastMetaData flag as the default for metadata parsing.
		startStreaming(parseShoutcastMetaData);
	}
	
	@Override
	public synchronized void startStreaming(final boolean enableMetaData) {
		// The superclass runs on every call, but the rest runs only when no streamer thread exists
		// and a context is set, so repeated calls while a stream thread exists start nothing new.
		super.startStreaming(enableMetaData);
		
 		Log.d(TAG, "EXO startStreaming (" + enableMetaData + ")");				
 		
 		// start streaming off a separate thread
		if (streamer == null && appContext != null) {
			
			starting = true;
			
			Runnable streamTask = new Runnable() {

				@Override
				public void run() {
						try {
							
							String url = null;
							// The low quality URL is used only when one is set and highQuality is
							// false; otherwise the high quality URL is used. mimeType is
							// overwritten with the chosen variant's type.
							if (mediaUrlLowQuality != null && highQuality == false) {
								Log.d(TAG, "EXO Selected low quality stream (" + mediaUrlLowQuality + ")");
								mimeType = mimeTypeLowQuality;
								// An HLS MIME type with a URL ending in m3u8 or m3u is passed
								// through as is. For example, "audio/mpeg" with "list.m3u" instead
								// goes through getStreamingUrl with playlistIdx.
								if (mimeType != null && mimeType.equalsIgnoreCase("application/x-mpegURL") && (mediaUrlLowQuality.endsWith("m3u8") || 
										mediaUrlLowQuality.endsWith("m3u"))) {			
									url = mediaUrlLowQuality;
								} else {
									url = getStreamingUrl(mediaUrlLowQuality, playlistIdx, true);
								}
							} else {
								Log.d(TAG, "EXO Selected high quality stream (" + mediaUrlHighQuality + ")");
								mimeType = mimeTypeHighQuality;
								if (mimeType != null && mimeType.equalsIgnoreCase("application/x-mpegURL") && (mediaUrlHighQuality.endsWith("m3u8") || 
										mediaUrlHighQuality.endsWith("m3u"))) {
									url = mediaUrlHighQuality;
								} else {
									url = getStreamingUrl(mediaUrlHighQuality, playlistIdx, true);
								}
							}
							Log.d(TAG, "EXO mediaURL (" + url + ")");

							Log.d(TAG, "EXO mimeType: " + mimeType);
							
							// decide whether to use HLS or not
							MediaSource audioSource = null;
							// HLS is chosen if the MIME type matches case-insensitively, or if the
							// resolved URL ends in m3u8 or m3u even when the MIME type is null or
							// different; every other case uses the extractor path.
							if ((mimeType != null && mimeType.equalsIgnoreCase("application/x-mpegURL")) ||
									(url != null && (url.endsWith("m3u8") || url.endsWith("m3u")))) {
								
								Log.d(TAG, "EXO HLS");

								DataSource.Factory factory = new OkHttpDataSource.Factory(getUserAgent(), null, true, headers, streamInterceptors);

								Log.d(TAG, "EXO HLS");

								// In this ExoPlayer API the 1000 is the minimum load retry count.
								// Load events reach this object through hlsEventHandler.
								audioSource = new HlsMediaSource(Uri.parse(url), factory, 1000, hlsEventHandler, StreamingServiceBinderExo.this);
								
							} else {
								
								Log.d(TAG, "EXO Other (AAC+, MP3)");
								// For AAC+ and MP3
							    DataSource.Factory dataSourceFactory;
							    
							    // With metadata enabled, this object is passed as the
							    // IcyMetadataCallback, so titles parsed from the stream arrive in
							    // playerMetadata.
							    if (enableMetaData) {

							    	if (useOkHttpIcyDataSource) {
										dataSourceFactory = new IcyOkHttpDataSource.Factory(getUserAgent(), null, true, StreamingServiceBinderExo.this, headers, streamInterceptors);
									} else {
							    		dataSourceFactory = new IcyDataSource.Factory(getUserAgent(), null, StreamingServiceBinderExo.this, headers);
									}
							    	
							    } else {
							    	// set the user agent
							    	dataSourceFactory = new OkHttpDataSource.Factory(getUserAgent(), null, true, headers, streamInterceptors);
							    }
							    
							    
								// ExtractorMediaSource below receives the custom extractors
								// factory, a minimum retry count of 1000, and no event handler,
								// listener or cache key.
								AimExtractorsFactory aimExtractorsFactory = new AimExtractorsFactory();
							    
								// setup data source
								audioSource = new ExtractorMediaSource (Uri.parse(url), dataSourceFactory, aimExtractorsFactory, 1000, null, null, null);
							}

							// start the pre roll if one is set
							if (preRollUrl != null) {
								
								// The pre-roll starts before the player is prepared. If
								// stopStreamDuringPreRoll is set, the thread returns here and the
								// built source is never prepared.
								startPreRoll();
								
								if (stopStreamDuringPreRoll) {
									return;
								}
								
							}

							// Prepare the player with the source.
							exoPlayer.addListener(StreamingServiceBinderExo.this);
							// The listener is added before prepare so the first state changes are
							// seen. playWhenReady makes playback begin as soon as the player
							// reaches STATE_READY.
							exoPlayer.setPlayWhenReady(true);
							exoPlayer.prepare(audioSource);

							

						} catch (Exception e) {
							// Any failure while building the URL or source is handed to
							// retryOnError, and stopping is cleared so isPlaying follows the
							// player again.
							Log.e(TAG, "Exception: " + e.getMessage());
							e.printStackTrace();
							retryOnError();
							stopping = false;
						}
				}
			};	
			// The source is built and prepared off the caller's thread. The notification, state
			// and event updates below run right away without waiting for it.
			streamer = new Thread(streamTask);
			streamer.setPriority(Thread.MAX_PRIORITY);
			streamer.start();
			
			if (notify != null) {
				// Shows the connecting text from resources while the stream thread works.
				notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_connecting), notificationLine1, notificationLine2,
						isPlaying(), false);
			}
			
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
			}
			
			fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
			
			// FLV cue points arrive as local broadcasts with this action. The receiver is
			// unregistered again in stopStreaming and clean.
			IntentFilter intentFilter = new IntentFilter("com.renvolia.framework.player.extractor.flv");
			LocalBroadcastManager.getInstance(appContext).registerReceiver(flvCuePointReceiver, intentFilter);
			
			
			// Paired with lock(false) in stopStreaming and clean.
			lock(true);
		}
	}
    
	@Override
	public void stopStreaming() {
		Log.d(TAG, "EXO stopStreaming ()");
		super.stopStreaming();
		// Queued ICY titles and the pending send task are dropped so no stale title shows up after
		// the stop.
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(flvCuePointReceiver);
		
		metaDataList.clear();
		handler.removeCallbacks(sendMetaDataTask);
		if (streamer != null) {
			// The thread is interrupted and nulled, because startStreaming creates a new thread
			// only while streamer is null.
			streamer.interrupt();
			streamer = null;
		}

		if (exoPlayer != null) {
			exoPlayer.stop();
		}
		
		// Set after stop() so isPlaying returns false until the player's next state callback.
		stopping = true;
			
		if (streamingServiceListener != null) {
			streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
			remoteControlUpdated = true;
			// The new behaviour keeps the controls and refreshes them to the stopped state; the
			// old one hides the notification.
			if (useNewNotificationBehaviour) {
				refreshRemoteControls();
			} else {
				hideNotification();
			}
		}
		
		fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
		
		restartOnGainedAudioFocus = false;
		
		lock(false);

	}

	@Override
	public boolean isPlaying() {

		// After startStreaming and before the first callback, with starting true and the player
		// idle, this returns true; once the player reports STATE_IDLE, it returns false.
		if (stopping) {
			return false;
		} else {
			return (exoPlayer != null && (exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || 
					exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY || starting));
		}
	}

	@Override
	public boolean isPlayingOnly() {
		return (isPlaying());
	}
	
	@Override
	public long getBufferTime() {
		// The same value serves as the delay before queued metadata is shown.
		return exoLoadControl.getCurrentBufferMs();
	}
	
	@Override
	public void clean() {
		Log.d(TAG, "clean ()");

		// Cancels the notification, stops the service, unregisters the receiver while appContext
		// is still set, then drops the context. After this, startStreaming does nothing because
		// appContext is null.
		if (notify != null)
			notify.cancel(NOTIFICATION_ID);
		notify = null;

		if (streamingService != null)
			streamingService.stopSelf();
		
		notificationLargeImage = null;
		audioManager = null;
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(flvCuePointReceiver);
		appContext = null;
		
		// The player is stopped only if playing, then released and nulled, and the null checks
		// elsewhere skip it after that.
		if (exoPlayer != null) {
			if(isPlaying()) {
				exoPlayer.stop();
			}
			exoPlayer.release();
			exoPlayer = null;
		}

		cancelBufferingTimer();
		
		lock(false);

	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
		
		Log.d(TAG, "EXO onTimelineChanged ()");
		
		
	}



	@Override
	public void onTracksChanged(TrackGroupArray trackGroupArray,
			TrackSelectionArray trackSelectionArray) {
		Log.d(TAG, "EXO onTracksChanged ()");
		
	}



	@Override
	public void onLoadingChanged(boolean isLoading) {
		Log.d(TAG, "EXO onLoadingChanged (" + isLoading + ")");
		
		
	}



	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		Log.d(TAG, "EXO onPlaybackParametersChanged (" + playbackParameters.toString() + ")");
		
		
	}		
	


	/**
	 * Update the UI and other data based on the state of the player.
	 * 
	 */
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");

		// Every callback clears both flags, so isPlaying now follows the player's real state.
		stopping = false;
		starting = false;
		
		// update the UI
		switch (playbackState) {
		
		case ExoPlayer.STATE_IDLE:
			Log.d(TAG, "EXO STATE_IDLE");
			
			break;
		// For a live stream, reaching the end counts as a failure: stopped is reported, the
		// controls are refreshed and a retry is requested.
		case ExoPlayer.STATE_ENDED:
			Log.d(TAG, "EXO STATE_ENDED");
			
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
			}
			fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
			
			remoteControlUpdated = true;
			refreshRemoteControls();
			// retry here
			retryOnError();
			break;
		case ExoPlayer.STATE_READY:
			Log.d(TAG, "EXO STATE_READY");
			// Reaching READY resets the error flag and retry count and flushes metadata that was
			// stored while not playing.
			onError = false;
			sendAllMetaData(); // send any other remaining meta data that is stored in a list
			retryCount = 0;
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
			}
			
			fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
			
			try {
				remoteControlUpdated = true;
				refreshRemoteControls();
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
			}
			
			break;
		case ExoPlayer.STATE_BUFFERING:
			Log.d(TAG, "EXO STATE_BUFFERING");
			// Marks when buffering began, for use with the buffering timer started below.
			bufferStartTime = System.currentTimeMillis();
			if (streamingServiceListener != null) {
				streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
			}
			fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
			remoteControlUpdated = true;
			refreshRemoteControls();
			break;
		}
		
		// time the buffering state only while buffering
		if (playbackState == ExoPlayer.STATE_BUFFERING) {
			// The timer runs only in the buffering state; any other state cancels it.
			startBufferingTimer();
		} else {
			cancelBufferingTimer();
		}
		
	}
	
	@Override
	public void onPlayerError(ExoPlaybackException e) {
		Log.e(TAG, "EXO onPlayerError ()");
		Log.e(TAG, "EXO ExoPlaybackException: " + e.getMessage());
		e.printStackTrace();

		// retry here
		retryOnError();
		
		stopping = false;
	}

	@Override
	public void onPositionDiscontinuity() {
		Log.w(TAG, "EXO onPositionDiscontinuity()");
	}

	@Override
	public void playerMetadata(String metaData) {
		Log.d(TAG, "EXO playerMetadata (" + metaData + ")");
		
		if (streamingServiceListener != null) {
			// add meta data to the list, or it may never be displayed in the app UI
			metaDataList.add(new MetaData(metaData, (new Date()).getTime()));
			// only send meta data to display in UI if playing
			if (isPlayingOnly()) {
				Log.d(TAG, "EXO metadataText: " + metaData + " (sending in " + getBufferTime() / 1000 + "secs)");
				
				handler.postDelayed(sendMetaDataTask,  getBufferTime());
			}
		}
	}

	@Override
	public void unMute() {
		super.unMute();
		if (exoPlayer != null) {
			// Volume is set through a message to the audio renderer, 1.0f for unmute and 0.0f for
			// mute.
			exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 1.0f));
		}
	}

	@Override
	public void mute() {
		super.mute();
		if (exoPlayer != null) {
			exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 0.0f));
		}
	}

	/**
	 * FIFO queue of FLV cue-point extras, filled by flvCuePointReceiver and drained one item per
	 * run of sendFlvMetaDataTask.
	 */
	protected ArrayList<Bundle> flvMetaDataList = new ArrayList<>();
	
	protected Runnable sendFlvMetaDataTask = new Runnable() {
		
		@Override
		public void run() {
			Log.d(TAG, "sendFlvMetaDataTask()");
			// Each run removes only the oldest bundle, and each broadcast posts one run, so every
			// cue point is sent once in arrival order. An empty queue or a null bundle sends
			// nothing.
			if (flvMetaDataList != null && flvMetaDataList.size() > 0) {
				Bundle bundle = flvMetaDataList.remove(0);
				if (bundle != null) {
					fireMetadataAudioEvent(bundle);
				}
			}
		}
	};
	
	
	public BroadcastReceiver flvCuePointReceiver = new BroadcastReceiver() {
		
	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "flvCuePointReceiver()");
			
			// The extras are stored as received, possibly null, and are sent after the current
			// buffer time so they line up with the audio that carries them.
			flvMetaDataList.add(intent.getExtras());
			
			final long currentBufferTime = getBufferTime();
			Log.d(TAG, "EXO FLV Metadata: currentBufferTime: " + currentBufferTime);
			Log.d(TAG, "EXO FLV Metadata: Sending in " + currentBufferTime / 1000 + "secs");

			handler.postDelayed(sendFlvMetaDataTask, currentBufferTime);
		}
	};

	/**
	 * Only logs each message; HLS load events take effect through the listener methods below.
	 */
	public class HLSEventHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Log.d(TAG, msg.toString());
		}
	}

	private HLSEventHandler hlsEventHandler;

	/**
	 * The HLS load callbacks only log and change no state.
	 */
	@Override
	public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
		Log.d(TAG, "EXO HLS onLoadStarted()");
	}

	@Override
	public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
		Log.d(TAG, "EXO HLS onLoadCompleted()");
	}

	@Override
	public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
		Log.d(TAG, "EXO HLS onLoadCanceled()");
	}

	@Override
	public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
		Log.d(TAG, "EXO HLS onLoadError()");
	}

	@Override
	public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
		Log.d(TAG, "EXO HLS onUpstreamDiscarded()");
	}

	@Override
	public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
		Log.d(TAG, "EXO HLS onDownstreamFormatChanged()");
	}
}
