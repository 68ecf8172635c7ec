package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.utility.CLUtility;
import com.torletro.media.video.CLVideoView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CLMediaPlayerWrapper {
    private static final String TAG = "CLMediaPlayerWrapper";

    public static final String HEADER_PNCODE = "CL-PNCODE", HEADER_DURATION = "CL-DURATION", HEADER_SEEK_MODE = "CL-SEEK-MODE";
    public static final String HEADER_CL_CONTENT_TYPE = "CL-Content-Type", HEADER_CL_CONTENT_LENGTH = "CL-Content-Length";
    public static final String HEADER_CONTENT_TYPE = "Content-Type", HEADER_CONTENT_LENGTH = "Content-Length";

    @Deprecated
    public static final String HEADER_MIMETYPE = HEADER_CL_CONTENT_TYPE, HEADER_FILESIZE = HEADER_CL_CONTENT_LENGTH;
    public static final String HEADER_DTCP_PORT = "CL-DTCP-Port";

    public static final int
            MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200,
            MEDIA_ERROR_TIMED_OUT = -110,
            MEDIA_ERROR_UNSUPPORTED = -1010,
            MEDIA_ERROR_IO = -1004,
            MEDIA_ERROR_MALFORMED = -1007;

    public static final int
            CL_MEDIA_INFO_ACTIVE_AUDIO_TRACK_CHANGED = 5203,
            CL_MEDIA_INFO_CODEC = 5207,
            CL_MEDIA_ERROR_NO_VIDEO = 5206,
            CL_MEDIA_ERROR_REQUIRE_LICENSE_FEE = 5204,
            CL_MEDIA_ERROR_UNSUPPORT_AUDIO = 5203,
            CL_MEDIA_ERROR_UNSUPPORT_VIDEO = 5205;

    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;

    public static final int PLAYBACK_ENGINE_AUTODETECT = 1;
    public static final int PLAYBACK_ENGINE_CLDROIDMF = 2;
    public static final int PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER = 3;
    public static final int PLAYBACK_ENGINE_CLDVDENGINE = 4;
    public static final int PLAYBACK_ENGINE_CLSTREAMINGENGINE = 5;
    public static final int PLAYBACK_ENGINE_EXTENSION = 6;

    /**
     * The video frame will be stretched to fill the view.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 0x00000001;

    /**
     * The video frame will be scaled uniformly (the aspect ratio is maintained).
     * The scaled frame may be larger than the view (cropped) if its aspect ratio differs to the
     * view. However, there will be no black area outside the view.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 0x00000002;

    /**
     * Engine used for AVI whenever MediaFormatChecker.defaultPlayerCanPlay reports the platform
     * player can handle it.
     */
    private static final Engine PREFERRED_AVI_PLAYBACK_ENGINE = Engine.ANDROID_PLAYER;

    ICLPlayer mMediaPlayerInst;

    OnPreparedListener mOnPreparedListener;
    OnCompletionListener mOnCompletionListener;
    OnBufferingUpdateListener mOnBufferingUpdateListener;
    OnSeekCompleteListener mOnSeekCompleteListener;
    OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    OnErrorListener mOnErrorListener;
    OnInfoListener mOnInfoListener;
    CLTimedTextDriver$OnTimedTextListener mOnTimedTextListener;
    OnExtraInfoListener mOnExtraInfoListener;

    private boolean mIsEngineReady;
    boolean mPrepared;

    @Deprecated
    CLTimedTextDriver$TimedTextPlayer mTimedTextPlayer;
    CLTimedTextDriver mTimedTextDriver;

    /**
     * One Callbacks object serves every engine this wrapper creates. Only the app-side listener
     * fields change.
     */
    private final Callbacks mCallbacks = new Callbacks(this);
    private CLVideoView mVideoView;
    private CLTimedTextRenderer mTimedTextRenderer;
    private InternalVideoOverlayPlayer mVideoOverlayPlayer;


    /**
     * Get a Singleton CLMediaPlayerWrapper instance.
     */
    public static CLMediaPlayerWrapper getInstance() {
        return Singleton.INSTANCE;
    }


    /**
     * Create a CLMediaPlayerWrapper instance.
     */
    public static CLMediaPlayerWrapper createInstance() {
        return new CLMediaPlayerWrapper();
    }


    /**
     * Delegate to the {@link Class#cast } directly
     */
    public final <T> T getExtraInterface(Class<T> extendedClass) {
        // Returns null, rather than throwing, when the engine does not implement the requested
        // interface. A failed cast is swallowed. When no engine exists, casting null also yields
        // null.
        T asClass = null;
        try {
            asClass = extendedClass.cast(mMediaPlayerInst);
        } catch (Throwable e) {
        }
        return asClass;
    }


    /**
     * @param sh the SurfaceHolder to use for video display
     * @see MediaPlayer#setDisplay
     * @deprecated Use {@link #setVideoView(CLVideoView)}
     */
    @Deprecated
    public final void setDisplay(SurfaceHolder sh) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // Clears the view so the timed text driver will not try to render into an overlay that no
        // longer matches the output surface.
        mVideoView = null;
        mMediaPlayerInst.setDisplay(sh);
    }


    /**
     * @see MediaPlayer#setSurface(Surface)
     * @deprecated Use {@link #setVideoView(CLVideoView)}
     */
    @Deprecated
    public final void setSurface(Surface surface) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mVideoView = null;
        mMediaPlayerInst.setSurface(surface);
    }

    /**
     * Binds the video view used for display and subtitle rendering.
     */
    public final void setVideoView(CLVideoView view) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        // This debug switch forces the old surface-holder path, which also drops mVideoView and
        // with it overlay subtitles.
        if (StaticConfig.getBoolean("DEBUG_DEPRECATED_SURFACE_RENDERING", false)) {
            setDisplay(view.asInternals().getSurfaceHolder());
        } else {
            mVideoView = view;
            mMediaPlayerInst.setVideoView(mVideoView);
        }
    }

    /**
     * Sets the video scaling mode. Ignored below API level 16.
     */
    public final void setVideoScalingMode(int mode) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        // setVideoScalingMode exists on MediaPlayer only from API 16, so on older devices the mode
        // is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mMediaPlayerInst.setVideoScalingMode(mode);
    }

    /**
     * Picks an engine from the url alone. A null or empty url, or API below 16, always gets the
     * platform MediaPlayer. The MAIN, DVD and STREAMING engines are created only from API 16
     * anyway.
     */
    private static Engine selectPlaybackEngine(String url) {
        Engine playbackEngine;
        if (url == null || url.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            playbackEngine = Engine.ANDROID_PLAYER;
        } else {
            // The ".avi" extension is checked before probing the content. The platform player is
            // preferred whenever it reports it can play the file.
            String ext = CLUtility.getFileExtension(url).toLowerCase(Locale.US);
            if ("avi".equals(ext)) {
                if (MediaFormatChecker.defaultPlayerCanPlay(url)) {
                    Log.d(TAG, "The default player supports AVI playback, will using it ...");
                    playbackEngine = PREFERRED_AVI_PLAYBACK_ENGINE;
                } else {
                    playbackEngine = Engine.MAIN;
                }
            } else {
                // Any exception from probing the content, including a bad path, falls back to the
                // platform player instead of failing init.
                try {
                    final MediaFormatChecker checker = new MediaFormatChecker(url);
                    switch (checker.getMediaType()) {
                        case DVD_VIDEO:
                            playbackEngine = Engine.DVD;
                            break;
                        // HTTP content is left to the platform player.
                        case HTTP_FILE:
                            playbackEngine = Engine.ANDROID_PLAYER;
                            break;
                        case LOCAL_FILE:
                            String containerMIME = checker.getContainerMIME();
                            // Files detected as AVI by content, whatever their extension, get the
                            // same platform-player preference as the extension check above.
                            if ("video/avi".equals(containerMIME)) {
                                if (MediaFormatChecker.defaultPlayerCanPlay(url)) {
                                    Log.d(TAG, "The default player supports AVI playback, will using it ...");
                                    playbackEngine = PREFERRED_AVI_PLAYBACK_ENGINE;
                                    break;
                                }
                            }

                            boolean mpeg2File;
                            // Only MPEG transport or program streams and MPEG audio containers are
                            // scanned for MPEG-2 video or Layer II audio tracks.
                            if ("video/mp2ts".equals(containerMIME) | "video/mp2p".equals(containerMIME) | "audio/mpeg".equals(containerMIME)) {
                                mpeg2File = false;
                                final List<MediaFormat> mediaFormats = Arrays.asList(checker.getMediaFormats(url));
                                for (MediaFormat format : mediaFormats) {
                                    // check if there're mpeg2video/audio media tracks
                                    if (format.getString(MediaFormat.KEY_MIME).equals("video/mpeg2") ||
                                            format.getString(MediaFormat.KEY_MIME).equals("audio/mpeg-L2")) {
                                        mpeg2File = true;
                                        break;
                                    }
                                }
                            } else {
                                // Other containers go to MAIN only when the extractor claims the
                                // file extension. For example, a file whose extension it does not
                                // list plays on the platform player.
                                playbackEngine = CLMediaExtractorExtra.isSupportedFileExtension(ext) ? Engine.MAIN : Engine.ANDROID_PLAYER;
                                break;
                            }

                            if (mpeg2File && (!mpeg2File || !StaticConfig.hasMPEG2Video())) {
                                Log.d(TAG, "Use the default player for mpeg2 playback");
                                playbackEngine = Engine.ANDROID_PLAYER;
                            } else {
                                playbackEngine = Engine.MAIN;
                            }
                            break;
                        default:
                            playbackEngine = Engine.ANDROID_PLAYER;
                            break;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "MediaFormatChecker error", e);
                    playbackEngine = Engine.ANDROID_PLAYER;
                }
            }
        }
        return playbackEngine;
    }

    private void registerListeners() {
        mMediaPlayerInst.setOnPreparedListener(mCallbacks);
        mMediaPlayerInst.setOnCompletionListener(mCallbacks);
        mMediaPlayerInst.setOnBufferingUpdateListener(mCallbacks);
        mMediaPlayerInst.setOnSeekCompleteListener(mCallbacks);
        mMediaPlayerInst.setOnVideoSizeChangedListener(mCallbacks);
        mMediaPlayerInst.setOnErrorListener(mCallbacks);
        mMediaPlayerInst.setOnInfoListener(mCallbacks);
        mMediaPlayerInst.setOnExtraInfoListener(mCallbacks);
    }

    private void unregisterListeners() {
        mMediaPlayerInst.setOnPreparedListener(null);
        mMediaPlayerInst.setOnCompletionListener(null);
        mMediaPlayerInst.setOnBufferingUpdateListener(null);
        mMediaPlayerInst.setOnSeekCompleteListener(null);
        mMediaPlayerInst.setOnVideoSizeChangedListener(null);
        mMediaPlayerInst.setOnErrorListener(null);
        mMediaPlayerInst.setOnInfoListener(null);
        mMediaPlayerInst.setOnExtraInfoListener(null);
    }

    /**
     * Initialize a ICLPlayer instance
     *
     * @param player the ICLPlayer instance to use. A default MediaPlayer is created if it is null
     * @throws IllegalStateException if called from thread without a Looper.
     */
    public final void init(ICLPlayer player) {
        init(Engine.EXTENSION, player, null);
    }

    /**
     * Initialize a ICLPlayer instance according given engine type
     *
     * @throws IllegalStateException if called from thread without a Looper.
     */
    public final void init(Engine engine, String url) {
        init(engine, null, url);
    }

    private void init(Engine engine, ICLPlayer playerInst, String url) {
        Log.d(TAG, "init");
        // MediaPlayer posts its callbacks to the Looper of the thread that created it. Without a
        // Looper no prepared, error or completion event would ever reach the wrapper, so this
        // refuses to build an engine at all.
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("createPlaybackEngine() cannot be called from a thread without a looper." +
                    " Please call it from main thread!");
        }

        // A worker thread that has its own Looper passes the check above but still gets callbacks
        // on that thread rather than the UI thread, so it is only logged.
        if (!CLUtility.isMainThread()) {
            Log.e(TAG, "Create playback engine from a thread other than main thread is unsupported! The engine will NOT behave correctly!");
        }

        // Tears down any previous engine first. That clears mMediaPlayerInst, the timed text
        // driver, the renderer and mIsEngineReady, so every branch below starts from null. Re-init
        // on the same wrapper, including the singleton, never leaks the old player.
        releasePlaybackEngine();

        // AUTO is resolved from the url here. An explicit engine skips detection entirely.
        if (engine == Engine.AUTO) {
            engine = selectPlaybackEngine(url);
        }

        // The DVD, MAIN, STREAMING and EXTENSION branches leave mMediaPlayerInst null when their
        // condition fails. The null check after the switch supplies the default MediaPlayer for
        // them.
        switch (engine) {
            case DVD: {
                if (StaticConfig.supportsDVD() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Log.d(TAG, "Create DVDSession");
                    mMediaPlayerInst = new DVDSession();
                    // The DVD and MediaSession2 engines bring their own subtitle renderer.
                    // initTimedTextDriver then uses it instead of binding the video view's
                    // overlay.
                    mTimedTextRenderer = ((DVDSession) mMediaPlayerInst).getTimedTextRenderer();
                } else {
                    Log.d(TAG, "Do not support PLAYBACK_ENGINE_CLDVDENGINE, create default MediaPlayer");
                }
            }
            break;
            case ANDROID_PLAYER:
                Log.d(TAG, "Create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                break;
            case MAIN:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Log.d(TAG, "Create MediaSession2");
                    mMediaPlayerInst = new MediaSession2();
                    mTimedTextRenderer = ((MediaSession2) mMediaPlayerInst).getTimedTextRenderer();
                } else {
                    Log.d(TAG, "API level not support PLAYBACK_ENGINE_CLDROIDMF, create default MediaPlayer");
                }
                break;
            case STREAMING:
                if (StaticConfig.supportsCLStreaming() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Log.d(TAG, "Create MediaSession2");
                    mMediaPlayerInst = new MediaSession2();
                    mTimedTextRenderer = ((MediaSession2) mMediaPlayerInst).getTimedTextRenderer();
                } else {
                    Log.d(TAG, "Do not support PLAYBACK_ENGINE_CLSTREAMINGENGINE, create default MediaPlayer");
                }
                break;
            case EXTENSION:
                if (playerInst != null) {
                    mMediaPlayerInst = playerInst;
                    Log.d(TAG, "init() Extension mode");
                } else {
                    Log.d(TAG, "init() Extension payer is null!! create default MediaPlayer");
                }
                break;
            default:
                Log.d(TAG, "unknown mode, create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                break;
        }

        // This is the single fallback for every unsupported engine, so the wrapper always ends
        // init with a non-null player.
        if (mMediaPlayerInst == null) {
            mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
        }

        // Listeners are attached only after the final instance is chosen, so the fallback player
        // gets them too. They point at the shared Callbacks object, which forwards to whatever the
        // app registers later.
        registerListeners();

        mMediaPlayerInst.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Set last. Every public entry point checks this flag, so a failure earlier in init leaves
        // the wrapper unusable rather than half-built.
        mIsEngineReady = true;
    }

    /**
     * Initialize a ICLPlayer instance according given engine type
     *
     * @param engineType the engine mode. Must be one of the PLAYBACK_ENGINE_* constants
     * @throws IllegalArgumentException if the engine type is unknown.
     * @deprecated Use {@link #init} instead.
     */
    @Deprecated
    public final void createPlaybackEngine(int engineType, String url) {
        // Unrecognised ints map to UNKNOWN, which is rejected below instead of being treated as a
        // default.
        Engine engine = Engine.valueOf(engineType);
        if (engine == Engine.UNKNOWN) {
            throw new IllegalArgumentException("given mode is unknown.");
        }

        init(engine, null, url);
    }

    /**
     * Initialize a ICLPlayer instance according given data source
     * If the action is called before DataSource is set, setDataSource() should be remind.
     */
    public final void init(String url, Map<String, String> headers) {
        Engine engine = Engine.AUTO;
        // Only a url with headers is tested for the streaming engine. Empty headers fall through
        // to AUTO detection. A null url or map throws here.
        if (!url.isEmpty() && !headers.isEmpty() &&
                CLMediaExtractorExtra.isSupportedByStreamingEngine(new DataSource.Builder(url).headers(headers).build())) {
            engine = Engine.STREAMING;
        }
        init(engine, null, url);
    }

    /**
     * Initialize the playback engine according the content url
     * If the action is called before DataSource is set, setDataSource should be remind.
     *
     * @deprecated Use {@link #init} instead.
     */
    @Deprecated
    public final void createPlaybackEngineByHeader(String url, Map<String, String> header) {
        init(url, header);
    }

    /**
     * The driver is created lazily and once per engine. release() nulls it, so the next engine
     * gets a fresh one bound to the new player.
     */
    private void initTimedTextDriver() {
        if (mTimedTextDriver == null) {
            // The overlay view is used only with a CLVideoView whose overlay is not in legacy
            // mode. With setDisplay or setSurface, mVideoView is null and the driver gets a null
            // renderer. Subtitles then reach only the deprecated OnTimedTextListener path.
            boolean canUseOverlayView = mVideoView != null && !mVideoView.getOverlayView().isLegacyRendering();
            CLTimedTextRenderer renderer = null;

            if (canUseOverlayView) {
                // An engine-supplied renderer wins. The overlay is bound, and mVideoOverlayPlayer
                // created, only when the engine did not provide one.
                if (mTimedTextRenderer == null) {
                    mVideoOverlayPlayer = mVideoView.getOverlayView().bind(this);
                    mTimedTextRenderer = mVideoOverlayPlayer.getTimedTextRenderer();
                }

                renderer = mTimedTextRenderer;
            }

            mTimedTextDriver = CLTimedTextDriver.create(mMediaPlayerInst, renderer);
            mTimedTextDriver.setOnTimedTextLoadedListener(mCallbacks);

            // asPlayer may return null. Every later use of mTimedTextPlayer is guarded, and the
            // guard also requires at least one timed text track.
            mTimedTextPlayer = mTimedTextDriver.asPlayer();
            if (mTimedTextPlayer != null) {
                mTimedTextPlayer.setOnTimedTextListener(mCallbacks);
            }
        }
    }

    /**
     * Stop any current playback and destroy the playback engine
     */
    public final void release() {
        Log.d(TAG, "release");

        // Flags are cleared first, so calls made from listeners during teardown see a not-ready,
        // not-prepared wrapper.
        mIsEngineReady = false;
        mPrepared = false;

        mTimedTextRenderer = null;
        mTimedTextPlayer = null;

        // The overlay and the driver are released before the player they read positions from.
        if (mVideoOverlayPlayer != null) {
            mVideoOverlayPlayer.release();
            mVideoOverlayPlayer = null;
        }

        if (mTimedTextDriver != null) {
            mTimedTextDriver.release();
            mTimedTextDriver = null;
        }

        if (mMediaPlayerInst != null) {
            // Listeners are detached before stop and release, so no late callback from the dying
            // player reaches the app's listeners.
            unregisterListeners();
            mMediaPlayerInst.stop();
            mMediaPlayerInst.release();
            mMediaPlayerInst = null;
        }

        // The view is dropped so a later init does not render into a view from the previous
        // session unless setVideoView is called again.
        mVideoView = null;
    }

    /**
     * Stop any current playback and destroy the playback engine
     *
     * @deprecated Use {@link #release} instead
     */
    @Deprecated
    public final void releasePlaybackEngine() {
        release();
    }

    /**
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri     the Content URI of the data you want to play
     */
    public final void setDataSource(Context context, Uri uri) throws IOException {
        // The user _must_ call createPlaybackEngine to assign the mMediaPlayerInst a correct value.
        // Otherwise "this" would be an invalid CLMediaPlayerWrapper object.
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setDataSource(context, uri);
    }

    /**
     * Sets the data source as a content Uri. The headers are ignored below API level 14.
     *
     * @param headers the headers associated with the http request for the stream you want to play
     * @see MediaPlayer#setDataSource
     */
    public final void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        // Headers need API 14. Below it they are dropped and the Uri is opened without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mMediaPlayerInst.setDataSource(context, uri, headers);
        else
            mMediaPlayerInst.setDataSource(context, uri);
    }

    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param path the path of the file, or the http URL
     */
    public final void setDataSource(String path) throws IOException {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setDataSource(path);
    }

    /**
     * Sets the data source (FileDescriptor) to use. It is the caller's responsibility to close the file descriptor.
     *
     * @param fd the FileDescriptor to use
     */
    public final void setDataSource(FileDescriptor fd) throws IOException {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setDataSource(fd);
    }

    /**
     * Sets the data source (FileDescriptor) to use.
     *
     * @param fd     the FileDescriptor for the file you want to play
     * @param offset the offset into the file where the data to be played starts, in bytes
     * @param length the length in bytes of the data to be played
     */
    public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setDataSource(fd, offset, length);
    }

    /**
     * Starts or resumes playback.
     *
     * @see MediaPlayer#start
     */
    public final void start() {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.start();

        // Subtitles are started from the engine's current position after the engine itself starts,
        // and only when at least one timed text track exists.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
            mTimedTextPlayer.setState(true);
            mTimedTextPlayer.start(mMediaPlayerInst.getCurrentPosition());
        }

        // The overlay player follows the main player's start. stop and pause both stop it.
        if (mVideoOverlayPlayer != null)
            mVideoOverlayPlayer.start();
    }

    /**
     * Stops playback after playback has been started or paused.
     *
     * @see MediaPlayer#stop
     */
    public final void stop() {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        if (mVideoOverlayPlayer != null) {
            mVideoOverlayPlayer.stop();
        }
        mMediaPlayerInst.stop();
    }

    /**
     * Pauses playback. Call start() to resume.
     *
     * @see MediaPlayer#pause
     */
    public final void pause() {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        if (mVideoOverlayPlayer != null) {
            mVideoOverlayPlayer.stop();
        }
        mMediaPlayerInst.pause();

        // Pausing resets the subtitle player. The next start() restarts it from the then-current
        // position.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
            mTimedTextPlayer.setState(false);
            mTimedTextPlayer.reset();
        }
    }

    /**
     * Set the low-level power management behavior for this MediaPlayer to force certain behavior.
     *
     * @see MediaPlayer#setWakeMode
     */
    public final void setWakeMode(Context context, int mode) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setWakeMode(context, mode);
    }

    /**
     * Control whether we should use the attached SurfaceHolder to keep the screen on while video playback is occurring.
     */
    public final void setScreenOnWhilePlaying(boolean screenOn) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * @see MediaPlayer#prepare
     */
    public final void prepare() throws IOException {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.prepare();
    }

    /**
     * @see MediaPlayer#prepareAsync
     */
    public final void prepareAsync() {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.prepareAsync();
    }

    /**
     * Returns the width of the video.
     *
     * @see MediaPlayer#getVideoWidth
     */
    public final int getVideoWidth() {
        // Size, position and duration queries return 0 instead of throwing when no engine is
        // ready, so UI code can poll them at any time.
        return mIsEngineReady ? mMediaPlayerInst.getVideoWidth() : 0;
    }

    /**
     * Returns the height of the video.
     *
     * @see MediaPlayer#getVideoHeight
     */
    public final int getVideoHeight() {
        return mIsEngineReady ? mMediaPlayerInst.getVideoHeight() : 0;
    }

    /**
     * Checks whether the MediaPlayer is playing.
     *
     * @see MediaPlayer#isPlaying
     */
    public final boolean isPlaying() {
        return mIsEngineReady && mMediaPlayerInst.isPlaying();
    }

    /**
     * Seeks to specified time position.
     *
     * @see MediaPlayer#seekTo
     */
    public final void seekTo(int msec) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.seekTo(msec);

        // Subtitles are only reset here. They are restarted in Callbacks.onSeekComplete, once the
        // engine reports the seek done.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
            Log.d(TAG, "mTimedTextDriver seeking!");
            mTimedTextPlayer.reset();
        }
    }

    /**
     * Seek to specified time position.
     * Uses {@link AdvancedPlayer#fastSeekTo} when the engine supports it, otherwise {@link #seekTo}.
     *
     * @see AdvancedPlayer#fastSeekTo
     */
    public final void fastSeekTo(int msec) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        // Only engines implementing AdvancedPlayer get a fast seek. Others take the regular
        // seekTo, which also resets subtitles.
        final AdvancedPlayer advancedPlayer = getExtraInterface(AdvancedPlayer.class);
        if (advancedPlayer != null) {
           advancedPlayer.fastSeekTo(msec);
        } else {
           seekTo(msec);
        }
    }

    /**
     * Gets the current playback position.
     *
     * @see MediaPlayer#getCurrentPosition
     */
    public final int getCurrentPosition() {
        return !mIsEngineReady ? 0 : mMediaPlayerInst.getCurrentPosition();
    }

    /**
     * Gets the duration of the file.
     *
     * @see MediaPlayer#getDuration
     */
    public final int getDuration() {
        return !mIsEngineReady ? 0 : mMediaPlayerInst.getDuration();
    }

    /**
     * Get information for each track contained in the data source.
     *
     * @see MediaPlayer#getTrackInfo
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final MediaPlayer.TrackInfo[] getTrackInfo() {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                return mMediaPlayerInst.getTrackInfo();
        } catch (Throwable e) {
            Log.e(TAG, "getTrackInfo failed", e);
        }

        return new MediaPlayer.TrackInfo[0];
    }

    /**
     * Selects a track.
     *
     * @see MediaPlayer#selectTrack
     */
    public final void selectTrack(int index) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mMediaPlayerInst.selectTrack(index);
        } catch (Throwable e) {
            Log.e(TAG, "selectTrack", e);
        }
    }

    /**
     * Deselects a track.
     *
     * @see MediaPlayer#deselectTrack
     */
    public final void deselectTrack(int index) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mMediaPlayerInst.deselectTrack(index);
    }

    /**
     * Adds an external timed text file.
     * <p>If the given file is a directory, this method automatically add all files located in it.</p>
     */
    public final void addTimedTextSource(String path, Charset charset) throws IOException {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        initTimedTextDriver();

        // A directory adds every plain file directly inside it. Subdirectories are not descended
        // into.
        final File textFile = new File(path);
        if (textFile.isDirectory()) {
            final File[] files = textFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile();
                }
            });

            // In directory mode a file that fails to load is logged and skipped, so one bad file
            // does not stop the rest. A single-file path lets the exception reach the caller.
            for (File file : files) {
                try {
                    // The last argument tells the driver whether the engine is still unprepared.
                    // Sources added before onPrepared can make the prepared callback wait for
                    // them.
                    mTimedTextDriver.addTimedTextSource(file, charset, !mPrepared);
                } catch (Throwable th) {
                    Log.w(TAG, "addTimedTextSource failed " + file.getPath());
                }
            }
        } else {
            mTimedTextDriver.addTimedTextSource(textFile, charset, !mPrepared);
        }
    }

    /**
     * Adds an external timed text source (Uri).
     */
    public final void addTimedTextSource(Context context, Uri uri, String mimeType) {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        throw new UnsupportedOperationException("addTimedTextSource(Context context, Uri uri, String mimeType) is not implemented yet.");
    }

    /**
     * Adds an external timed text file (FileDescriptor).
     */
    public final void addTimedTextSource(FileDescriptor fd, String mimeType) {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        throw new UnsupportedOperationException("addTimedTextSource(FileDescriptor fd, String mimeType) is not implemented yet.");
    }

    /**
     * Adds an external timed text file (FileDescriptor).
     * It is the caller's responsibility to close the file.
     */
    public final void addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType) {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        throw new UnsupportedOperationException("addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType) is not implemented yet.");
    }

    /**
     * Enables or disables a timed text track.
     * Caution: Do not call this until {@link OnPreparedListener#onPrepared} returns.
     */
    public final void selectTimedTextTrack(int index, boolean select) {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // Track info is only meaningful after preparation, so selection and queries are rejected
        // until onPrepared has run.
        if (!mPrepared)
            throw new IllegalStateException("The engine has not been prepared yet! Is onPrepared() called?");
        initTimedTextDriver();
        mTimedTextDriver.selectTimedTextTrack(index, select);
    }

    /**
     * Returns the track information of the timed text tracks.
     */
    public final List getTimedTextTrackInfo() {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        if (!mPrepared)
            throw new IllegalStateException("The engine has not been prepared yet! Is onPrepared() called?");
        initTimedTextDriver();
        return mTimedTextDriver.getTimedTextTrackInfo();
    }

    public final void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public final void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Register a callback to be invoked when the video size is known or updated.
     */
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Register a callback to be invoked when a timed text is available for display.
     *
     * @deprecated Use VideoOverlayView based subtitle rendering instead.
     */
    @Deprecated
    public final void setOnTimedTextListener(CLTimedTextDriver$OnTimedTextListener listener) {
        Log.e(TAG, "setOnTimedTextListener() is deprecated! Use VideoOverlayView based subtitle rendering instead.");
        mOnTimedTextListener = listener;
    }

    public final void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Register a callback to be invoked when an info/warning is
     * available.
     */
    public final void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Register a callback to be invoked when an info is available.
     */
    public final void setOnExtraInfoListener(OnExtraInfoListener listener) {
        mOnExtraInfoListener = listener;
    }

    /**
     * Set the media player listeners.
     *
     * @deprecated Use the setOnXXXListener instead
     */
    @Deprecated
    public final void setMediaPlayerListener(CLMediaPlayerWrapperListener listener) {
        // Just set all listeners to the given listener reference
        setOnPreparedListener(listener);
        setOnCompletionListener(listener);
        setOnBufferingUpdateListener(listener);
        setOnSeekCompleteListener(listener);
        setOnVideoSizeChangedListener(listener);
        setOnErrorListener(listener);
        setOnInfoListener(listener);
        // The combined listener also becomes the deprecated timed text listener, which logs an
        // error each time it is set.
        setOnTimedTextListener(listener);
    }

    /**
     * Package-private, so outside code goes through getInstance or createInstance.
     */
    CLMediaPlayerWrapper() {
    }

    public enum Engine {
        UNKNOWN(0),
        AUTO(1),
        MAIN(2),
        ANDROID_PLAYER(3),
        DVD(4),
        STREAMING(5),
        EXTENSION(6);

        private int value;

        Engine(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Integer lookup matching the PLAYBACK_ENGINE_* constants. For example, 3 gives
         * ANDROID_PLAYER, and any value outside 0 to 6 gives UNKNOWN.
         */
        public static Engine valueOf(int value) {
            switch (value) {
                default:
                case 0:
                    return UNKNOWN;
                case 1:
                    return AUTO;
                case 2:
                    return MAIN;
                case 3:
                    return ANDROID_PLAYER;
                case 4:
                    return DVD;
                case 5:
                    return STREAMING;
                case 6:
                    return EXTENSION;
            }
        }
    }

    /**
     * A holder class. The shared instance is built on the first getInstance call, and the JVM's
     * class initialisation makes that happen once.
     */
    static class Singleton {
        final static CLMediaPlayerWrapper INSTANCE = CLMediaPlayerWrapper.createInstance();

        private Singleton() {
        }
    }

    /**
     * Forwards the callbacks of the inner player to the listeners registered on the wrapper.
     */
    static class Callbacks implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener,
            OnExtraInfoListener,
            CLTimedTextDriver$OnTimedTextListener,
            CLTimedTextDriver$OnTimedTextLoadedListener {
        final CLMediaPlayerWrapper owner;

        Callbacks(CLMediaPlayerWrapper owner) {
            this.owner = owner;
        }

        @Override
        public void onTimedTextLoaded() {
            // A prepared callback deferred in onPrepared is delivered here once subtitles finish
            // loading. It is only delivered if the engine is already prepared, so loads that
            // finish earlier do not fire it.
            if (owner.mOnPreparedListener != null && owner.mPrepared) {
                owner.mOnPreparedListener.onPrepared(owner);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before any dispatch, so onTimedTextLoaded and the timed text APIs see the
            // prepared state even when delivery to the app is postponed.
            owner.mPrepared = true;

            if (owner.mOnPreparedListener != null) {
                // While external subtitles are still loading, the app's onPrepared is held back.
                // This keeps track info complete when the app first sees it.
                if (owner.mTimedTextDriver != null && owner.mTimedTextDriver.isLoading()) {
                    Log.w(CLMediaPlayerWrapper.TAG, "Timed texts are under loading ..., postpone onPrepared() callback.");
                    // The callback will be dispatched later in onTimedTextLoaded() callback.
                } else {
                    owner.mOnPreparedListener.onPrepared(owner);
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (owner.mOnCompletionListener != null) {
                owner.mOnCompletionListener.onCompletion(owner);
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (owner.mOnBufferingUpdateListener != null) {
                owner.mOnBufferingUpdateListener.onBufferingUpdate(owner, percent);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (owner.mOnSeekCompleteListener != null) {
                owner.mOnSeekCompleteListener.onSeekComplete(owner);
            }

            // The subtitle player is reset and restarted only when tracks exist, which pairs with
            // the reset done in seekTo.
            if (owner.mTimedTextPlayer != null && !owner.mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
                Log.d(CLMediaPlayerWrapper.TAG, "mTimedTextDriver seek complete!");
                owner.mTimedTextPlayer.reset();

                // restart the timed text player 1000 ms ahead of the current position
                owner.mTimedTextPlayer.start(owner.mMediaPlayerInst.getCurrentPosition() + 1000);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (owner.mOnVideoSizeChangedListener != null) {
                owner.mOnVideoSizeChangedListener.onVideoSizeChanged(owner, width, height);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "onError " + what + ", " + extra);
            // With no listener registered the error is reported as unhandled. The inner player
            // then treats it as it would an unhandled error.
            return owner.mOnErrorListener != null && owner.mOnErrorListener.onError(owner, what, extra);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "onInfo " + what + ", " + extra);
            // Unhandled as well when no info listener is set.
            return owner.mOnInfoListener != null && owner.mOnInfoListener.onInfo(owner, what, extra);
        }

        @Override
        public void onTimedText(CLTimedText text) {
            // This is reached only through the deprecated timed text player path, used when no
            // overlay renderer is in use.
            if (owner.mOnTimedTextListener != null) {
                owner.mOnTimedTextListener.onTimedText(text);
            }
        }

        @Override
        public boolean onExtraInfo(CLMediaPlayerWrapper mp, int what, int extra, String extraString) {
            Log.i(TAG, "onInfo " + what + ", " + extra + ", " + extraString);
            // The mp argument from the engine is ignored. The app always receives this wrapper.
            return owner.mOnExtraInfoListener != null && owner.mOnExtraInfoListener.onExtraInfo(owner, what, extra, extraString);
        }
    }

    /**
     * CLMediaPlayerWrapperListener is a combination of the listeners of CLMediaPlayerWrapper. You can also
     * use the CLMediaPlayerWrapper.setOn&lt;EventName&gt;Listener() to register each of them independently.
     *
     * @deprecated Use the setOn&lt;EventName&gt;Listener instead
     */
    @Deprecated
    public interface CLMediaPlayerWrapperListener
        extends OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnInfoListener,
                OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener,
                CLTimedTextDriver$OnTimedTextListener {
    }

    /**
     * The callback that is invoked to notify the application for updates on the fill status of the buffer used by the
     * media player during playback.
     */
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent);
    }

    /**
     * The callback that is invoked upon a notification from the media player that the end of a stream has been reached.
     */
    public interface OnCompletionListener {
        void onCompletion(CLMediaPlayerWrapper mp);
    }

    /**
     * The callback that is invoked if a problem occurred in the media player.
     */
    public interface OnErrorListener {
        /**
         * @param what  It is the major information of this error. Can be MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, MEDIA_ERROR_TIMED_OUT, MEDIA_ERROR_UNSUPPORTED, MEDIA_ERROR_IO, or MEDIA_ERROR_MALFORMED.
         * @param extra Optional information of this error.
         * @return A boolean value indicating if this event is handled.
         */
        boolean onError(CLMediaPlayerWrapper mp, int what, int extra);
    }

    /**
     * Interface definition of a callback to be invoked by the player to notify application of extra information
     * during playback or preparing time.
     */
    public interface OnExtraInfoListener {
        /**
         * In addition to the arguments of {@link OnInfoListener#onInfo}, this listener is given a string of
         * extra information.
         */
        boolean onExtraInfo(CLMediaPlayerWrapper mp, int what, int extra, String extraInfo);
    }

    /**
     * The callback that is invoked to communicate an extra information/warning from the media player.
     */
    public interface OnInfoListener {
        boolean onInfo(CLMediaPlayerWrapper mp, int what, int extra);
    }

    /**
     * The callback that is invoked when the media source is ready for playback.
     */
    public interface OnPreparedListener {
        void onPrepared(CLMediaPlayerWrapper mp);
    }

    /**
     * The callback that is invoked indicating the completion of a seek operation.
     */
    public interface OnSeekCompleteListener {
        void onSeekComplete(CLMediaPlayerWrapper mp);
    }

    /**
     * The callback that is invoked when the video size is known or updated.
     */
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(CLMediaPlayerWrapper mp, int width, int height);
    }
}
