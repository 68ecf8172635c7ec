// Stand-in for ExoPlayer 1.x's DefaultBandwidthMeter: would estimate the bandwidth of loads.
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter {
}
