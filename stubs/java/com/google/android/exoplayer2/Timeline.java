package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2 (r2.4 API): the timeline type of ExoPlayer.EventListener.onTimelineChanged.
 * This stand-in builds no timeline, so that callback is never made.
 */
public abstract class Timeline {
}
