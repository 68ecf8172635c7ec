// Stand-in for ExoPlayer 1.x's TrackRenderer: renders the samples of a track. Nothing in this
// app plays through ExoPlayer, so a renderer only holds what it was built from.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
