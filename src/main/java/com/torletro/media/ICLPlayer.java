/*
 * Declares a MediaPlayer-shaped player contract that implementations fill in: choose a data
 * source, attach a video target, prepare synchronously or asynchronously, then control playback
 * and tracks. Progress and failures reach callers through the platform MediaPlayer listener types,
 * plus one extra listener for events the platform has no listener for. The int constants give the
 * event codes used for those notifications.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public interface ICLPlayer {

    /**
     * Codes 0–5 are ordinary playback events. Errors and info messages sit apart at 100 and 200.
     */
    int MEDIA_NOP               = 0;
    int MEDIA_PREPARED          = 1;
    int MEDIA_PLAYBACK_COMPLETE = 2;
    int MEDIA_BUFFERING_UPDATE  = 3;
    int MEDIA_SEEK_COMPLETE     = 4;
    int MEDIA_SET_VIDEO_SIZE    = 5;

    int MEDIA_ERROR             = 100;
    int MEDIA_INFO              = 200;

    /**
     * Each overload names the media in a different way: a Uri with optional request headers, a
     * path, or a whole or partial file descriptor.
     */
    void    setDataSource(Context context, Uri uri) throws IOException;
    void    setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;
    void    setDataSource(String path) throws IOException;
    void    setDataSource(FileDescriptor fd) throws IOException;
    void    setDataSource(FileDescriptor fd, long offset, long length) throws IOException;
    @Deprecated
    void    setDisplay(SurfaceHolder sh);
    @Deprecated
    void    setSurface(Surface surface);
    /**
     * Takes the place of the deprecated setDisplay and setSurface as the way to attach video
     * output.
     */
    void    setVideoView(CLVideoView videoView);
    void    prepare() throws IOException;
    void    prepareAsync();
    void    start();
    void    stop();
    void    pause();
    int     getDuration();
    int     getCurrentPosition();
    /**
     * The position argument is in milliseconds.
     */
    void    seekTo(int msec);
    boolean isPlaying();
    void    setVideoScalingMode(int mode);
    int     getVideoWidth();
    int     getVideoHeight();
    void    release();
    void    setAudioStreamType(int streamtype);
    void    setWakeMode(Context context, int mode);
    void    setScreenOnWhilePlaying(boolean screenOn);
    /**
     * Returns platform TrackInfo objects, so callers can read track types with the standard
     * MediaPlayer API.
     */
    MediaPlayer.TrackInfo[] getTrackInfo();

    void    selectTrack(int index);
    void    deselectTrack(int index);

    // listener

    void    setOnPreparedListener           (MediaPlayer.OnPreparedListener         listener);
    void    setOnCompletionListener         (MediaPlayer.OnCompletionListener       listener);
    void    setOnSeekCompleteListener       (MediaPlayer.OnSeekCompleteListener     listener);
    void    setOnBufferingUpdateListener    (MediaPlayer.OnBufferingUpdateListener  listener);
    void    setOnVideoSizeChangedListener   (MediaPlayer.OnVideoSizeChangedListener listener);
    void    setOnErrorListener              (MediaPlayer.OnErrorListener            listener);
    void    setOnInfoListener               (MediaPlayer.OnInfoListener             listener);
    /**
     * Carries TorleTro-specific events that have no MediaPlayer listener.
     */
    void    setOnExtraInfoListener          (CLMediaPlayerWrapper.OnExtraInfoListener listener);
}
