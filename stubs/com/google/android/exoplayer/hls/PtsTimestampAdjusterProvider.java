// Stand-in for ExoPlayer 1.x's PtsTimestampAdjusterProvider: shared by chunk sources so their
// timestamps are adjusted alike.
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
