/*
 * Receives playback lifecycle events (start, pause, resume, stop and end) plus per-player position
 * and progress updates for both playback and buffering, with Animated variants that carry an
 * animate flag.
 */
package com.torletro.layout;

public interface PlaybackCallback {
    public void onStart();
    public void onProgress(int playerId, int position, double progress);
    public void onProgressAnimated(int playerId, int position, double progress, boolean animate);
    public void onStop();
    public void onBuffer(int playerId, int position, double progress);
    public void onBufferAnimated(int playerId, int position, double progress, boolean animate);
    public void onPause();
    public void onResume();
    public void onEnd();
}
