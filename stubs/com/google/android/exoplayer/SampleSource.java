// Stand-in for ExoPlayer 1.x's SampleSource: where a renderer reads its samples from.
package com.google.android.exoplayer;

public interface SampleSource {
}
