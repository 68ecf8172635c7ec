package com.google.vr.sdk.widgets.video.exoplayer;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Creates components required for video playback.
 */
public interface RendererBuilder {

  /**
   * A listener to notify once a video's main and Audio renderers have been constructed.
   */
  public interface Listener {
    /**
     * Invoked if building renderers failed.
     *
     * @param error A description of the failure.
     */
    public void onRenderersError(String error);

    /**
     * Invoked once a video's main and Audio renderers have been constructed.
     *
     * @param audioRenderer Audio renderer for the video
     * @param renderers Array of renderers to render the video
     */
    public void onRenderersReady(MediaCodecAudioTrackRenderer audioRenderer,
        TrackRenderer[] renderers);
  }

  /**
   * Builds any renderers required for playback and passes them to the callback.
   *
   * @param callback The callback to invoke once renderers have been built.
   */
  public void buildRenderers(Listener callback);

}
