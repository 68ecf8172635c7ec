/*
 * Fetches an HLS playlist asynchronously and, once it arrives, builds one video renderer and one
 * audio renderer. buildRenderers stores the listener before starting the fetch, because the
 * fetcher later calls onSingleManifest or onSingleManifestError, and both report to that listener.
 * Both chunk sources share the load control, the bandwidth meter and the timestamp adjuster
 * provider. A second, audio-only chunk source is added only when a master playlist lists audio
 * renditions.
 */
package com.google.vr.sdk.widgets.video.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.ManifestFetcher.ManifestCallback;

import java.io.IOException;

/**
 * A {@link RendererBuilder} for HLS.
 */
public class HlsRendererBuilder implements ManifestCallback<HlsPlaylist>, RendererBuilder {

  /**
   * Buffer sizes are counted in 65536-byte allocator segments: 254 segments give the main source
   * 16,646,144 bytes, and 54 segments give the audio source 3,538,944 bytes.
   */
  private static final int MAIN_BUFFER_SEGMENTS = 254;
  private static final int AUDIO_BUFFER_SEGMENTS = 54;

  private final Context context;
  private final Uri uri;
  private final Handler handler;

  /**
   * Both fields stay null until buildRenderers runs, so the callbacks below depend on it having
   * been called first.
   */
  private ManifestFetcher<HlsPlaylist> playlistFetcher;
  private RendererBuilder.Listener listener;

  public HlsRendererBuilder(Context context, Uri uri) {
    this.context = context;
    this.uri = uri;
    // Tied to the main looper, so playlist callbacks, and through them the listener, run on the
    // main thread whichever thread calls buildRenderers.
    this.handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void buildRenderers(Listener listener) {
    this.listener = listener;
    HlsPlaylistParser parser = new HlsPlaylistParser();
    playlistFetcher = new ManifestFetcher<>(uri.toString(),
        new DefaultUriDataSource(context, "Video Player Widget"), parser);
    playlistFetcher.singleLoad(handler.getLooper(), this);
  }

  @Override
  public void onSingleManifestError(IOException e) {
    // The capacity of 30 is the length of the fixed prefix, so the builder holds prefix plus
    // exception text without growing.
    listener.onRenderersError(
        new StringBuilder(30 + String.valueOf(e).length()).append("Error fetching video manifest ").append(e)
            .toString());
  }

  @Override
  public void onSingleManifest(HlsPlaylist manifest) {
    DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(65536));
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

    boolean haveAudios = false;
    // A media playlist, or a master playlist with an empty audio list, leaves haveAudios false.
    if (manifest instanceof HlsMasterPlaylist) {
      HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
      haveAudios = !masterPlaylist.audios.isEmpty();
    }

    // Build the video renderer.
    DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter,
        "Video Player Widget");
    // The bandwidth meter given to the data source is the same one the chunk source receives, so
    // downloads are measured by the meter it reads.
    HlsChunkSource chunkSource = new HlsChunkSource(true /* isMaster */, dataSource, manifest,
        DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter,
        timestampAdjusterProvider);
    HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
        MAIN_BUFFER_SEGMENTS * 65536);
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
        sampleSource, MediaCodecSelector.DEFAULT,
        MediaCodecVideoTrackRenderer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

    // Build the audio renderer.
    MediaCodecAudioTrackRenderer audioRenderer;
    if (haveAudios) {
      DefaultUriDataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter,
          "Video Player Widget");
      HlsChunkSource audioChunkSource = new HlsChunkSource(false /* isMaster */, audioDataSource,
          manifest, DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter,
          timestampAdjusterProvider);
      HlsSampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl,
          AUDIO_BUFFER_SEGMENTS * 65536);

      // Given both sample sources, main first, so the audio renderer can read audio tracks from
      // the main stream or from the separate rendition.
      audioRenderer = new MediaCodecAudioTrackRenderer(
          new SampleSource[] {sampleSource, audioSampleSource}, MediaCodecSelector.DEFAULT, null,
          true, null, null, AudioCapabilities.getCapabilities(context),
          AudioManager.STREAM_MUSIC);
    } else {
      // Reads audio from the same sample source that feeds the video renderer.
      audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
    }

    listener.onRenderersReady(audioRenderer, new TrackRenderer[] {videoRenderer});

  }
}
