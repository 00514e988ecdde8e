package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the audio renderer. Nothing is decoded or played; it keeps
 * the volume sent to it (C.MSG_SET_VOLUME).
 */
public class MediaCodecAudioRenderer implements Renderer {

	private volatile float volume = 1.0f;

	public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector) {
	}

	@Override
	public void handleMessage(int messageType, Object message) {
		// Every other message type is ignored here.
		if (messageType == C.MSG_SET_VOLUME) {
			volume = (Float) message;
		}
	}
}
