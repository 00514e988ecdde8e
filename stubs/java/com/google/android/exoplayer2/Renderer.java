package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): a renderer handed to ExoPlayerFactory.newInstance. Here it
 * only receives messages (ExoPlayer.sendMessages).
 */
public interface Renderer extends ExoPlayer.ExoPlayerComponent {
}
