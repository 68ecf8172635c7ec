// Stand-in for ExoPlayer 1.x's LoadControl: shares buffer memory among sample sources.
package com.google.android.exoplayer;

public interface LoadControl {
}
