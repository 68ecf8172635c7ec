/*
 * Builds renderers for plain media files, one video renderer per URI, and passes them to the
 * listener before buildRenderers returns. Each URI gets its own data source and extractor sample
 * source. With an empty URI array, the listener gets a null audio renderer and an empty renderer
 * array.
 */
package com.google.vr.sdk.widgets.video.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class ExtractorRendererBuilder implements RendererBuilder {

  private final Uri[] uris;
  /**
   * Passed as the video renderer's dropped-frame notification count, next to a null event handler
   * and a null event listener.
   */
  private static final int MAX_DROPPED_FRAME_COUNT_TO_NOTIFY = 1;
  private final Context context;

  public ExtractorRendererBuilder(Context context, Uri[] uris) {
    this.uris = uris;
    this.context = context;
  }

  @Override
  public void buildRenderers(Listener listener) {
    MediaCodecAudioTrackRenderer audioRenderer = null;
    TrackRenderer[] renderers = new TrackRenderer[uris.length];

    for(int i = 0; i < uris.length; i++) {
        // Build the video renderer.
        DefaultUriDataSource si =
            new DefaultUriDataSource(context, "Video Player Widget");
        // The allocator hands out 65536-byte segments, and the requested buffer of 0x800000 bytes
        // equals 128 of them.
        ExtractorSampleSource ses = new ExtractorSampleSource(
            uris[i], si, new DefaultAllocator(65536), 0x800000);
        renderers[i] = new MediaCodecVideoTrackRenderer(context, ses,
              MediaCodecSelector.DEFAULT, MediaCodecVideoTrackRenderer.VIDEO_SCALING_MODE_SCALE_TO_FIT,
              0, null, null, MAX_DROPPED_FRAME_COUNT_TO_NOTIFY);

        // Build the audio renderer. Only the first source supplies audio;
        // the audio of the other sources is ignored.
        if (i == 0) {
          // Reuses ses from renderers[0], so one extractor feeds both the first video renderer and
          // the audio renderer.
          audioRenderer = new MediaCodecAudioTrackRenderer(ses, MediaCodecSelector.DEFAULT);
        }
    }
    listener.onRenderersReady(audioRenderer, renderers);

  }
}
