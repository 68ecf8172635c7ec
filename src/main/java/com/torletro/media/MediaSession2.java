/*
 * Plays a data source by pulling samples from a CLMediaExtractor on a master handler thread into
 * audio and video CLMediaCodec decoders, whose output is drained on separate audio and video
 * handler threads. The video thread paces frames against the audio renderer's clock while it runs,
 * or a system clock otherwise, and renders or drops them through the VideoPresenter. A seek is a
 * SeekCommand: the master thread flushes and repositions, each output thread marks its half done,
 * and SEEK_DONE clears it. State is shared through StateSet flags and fields under three ordered
 * locks, and prepare must set PREPARED before start, seek or track selection.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.StateSet.State;
import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.extra.AudioEqualizer;
import com.torletro.media.utility.FrameCounter;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.CLVideoView.RenderMode;
import com.torletro.media.video.VideoPresenter;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements AdvancedPlayer and AudioEqualizer on top of MediaSessionAdaptor. Equalizer and
 * playback-rate calls go to the audio renderer, which exists only after the first decoded audio
 * buffer.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaSession2 extends MediaSessionAdaptor implements AdvancedPlayer, AudioEqualizer {
    private static final String TAG = "MediaSession2";
    private final static boolean DEBUG = false;

    private final static boolean DMP_LOGO_BUILD = false;

    // Internal debug facility.
    private final static boolean DEBUG_NO_AUDIO = false;
    private final static boolean DEBUG_NO_VIDEO = false;
    private final static boolean DEBUG_SYNC = false;
    private final static boolean DEBUG_SEEK = false;
    private final static boolean DEBUG_SEEK_OR_SYNC = DEBUG_SYNC || DEBUG_SEEK;
    private final static boolean DEBUG_FPS = false;
    private final FrameCounter mFrameCounter = new FrameCounter(TAG);

    /**
     * Holds flags such as PREPARING, PLAYING, SEEK_PREVIEW, SKIP_AUDIO and the per-stream EOS
     * markers, read from every thread. The PLAYING flag decides whether the audio and video loops
     * reschedule themselves.
     */
    protected final StateSet mState = new StateSet();
    /**
     * Built by createTrackInfo during onInit and reset to the shared empty array by stop.
     */
    protected MediaPlayer.TrackInfo[] mTrackInfo = EMPTY_TRACK_INFO;
    private static final MediaPlayer.TrackInfo[] EMPTY_TRACK_INFO = new MediaPlayer.TrackInfo[0];
    protected CLMediaExtractor mExtractor;
    protected CLMediaCodec mVideoDecoder;
    protected CLMediaCodec mAudioDecoder;
    /**
     * Each index is -1 (INVALID_TRACK_INDEX) while no stream of that kind is active. The uninit
     * methods reset them, so an index is assigned only after its stream has started.
     */
    protected int mVideoTrackIndex = -1;
    protected int mAudioTrackIndex = -1;
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;

    // Used to implement the AVTimeLock for video-only & audio-only media.
    private final SystemTimeSource mSystemTimeSource = new SystemTimeSource();

    // mVideoOutputFormat & mVideoInputFormat must be protected by mMainLock
    private MediaFormat mVideoInputFormat, mVideoOutputFormat;

    // mVideoWidth and mVideoHeight must be protected by mMainLock
    protected int mVideoWidth, mVideoHeight;

    // mLastVideoOutputBufferIndex must be protected by mVideoLock
    private int mLastVideoOutputBufferIndex = -1;
    /**
     * Metadata for the decoded frame held at mLastVideoOutputBufferIndex. It is copied from
     * mVideoBufferInfo on each successful dequeue and zeroed when the held frame is released.
     */
    private final MediaCodec.BufferInfo mLastVideoOutputBufferInfo = new MediaCodec.BufferInfo();

    // mDuration must be protected by mMainLock
    protected int mDuration;

    // DataSource, should be protect by mMainLock
    protected DataSource mDataSource;

    // These locks should always be held in the following order:
    // A -> B whenever A needs to be held prior to B.
    // e.g, mMainLock -> mVideoLock
    protected final Object mMainLock = new Object();
    protected final Object mAudioLock = new Object();
    protected final Object mVideoLock = new Object();

    /**
     * Scratch objects filled by dequeueOutputBuffer. The end-of-stream checks read their flags
     * after every dequeue, whatever index came back.
     */
    private final MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();

    // Audio output related, should be protected by mAudioLock
    protected AudioRenderer mAudioRenderer;
    private ByteBuffer mAudioRawBuffer;

    // Audio input buffers
    protected ByteBuffer[] mAudioInputBuffers;

    // Video input buffers
    protected ByteBuffer[] mVideoInputBuffers;

    // Audio output buffers
    private ByteBuffer[] mAudioOutputBuffers;

    // Video output buffers
    private ByteBuffer[] mVideoOutputBuffers;

    // video thread
    private Handler mVideoHandler;

    // audio thread
    private Handler mAudioHandler;

    // master thread
    private Handler mMasterHandler;

    private static final int INVALID_TRACK_INDEX = -1;

    /**
     * Handler delays in milliseconds. The audio value sets the audio loop period and the input
     * retry period; the video value is the default gap between video events.
     */
    private static final long AUDIO_EVENT_INTERVAL = 4;
    private static final long VIDEO_EVENT_INTERVAL = 8;
    /**
     * In a non-fast seek, a first decoded video frame at least this far (5 s) from the requested
     * time is skipped and another tried, up to SEEK_WORKAROUND_ATTEMPTS times.
     */
    private static final long SEEK_WORKAROUND_THRESHOLD_US = 5 * 1000000;
    private static final int SEEK_WORKAROUND_ATTEMPTS = 10;
    /**
     * SDK level at which createTrackInfo switches the parcel layout it writes.
     */
    private static final int ANDROID_6_VERSION = 23;

    protected final VideoPresenter mVideoPresenter = new VideoPresenter();
    CLVideoView mVideoView;
    /**
     * checkVideoPresenter falls back to GLES20 when the decoder cannot render to its input
     * surface; prepareVideoPresenter restores this default.
     */
    private static final RenderMode DEFAULT_RENDER_MODE = RenderMode.EGL_IMAGE_EXTERNAL;
    protected RenderMode mRenderMode = DEFAULT_RENDER_MODE;
    private SurfaceHolder mSurfaceHolder;
    private int mVideoScalingMode;

    boolean mScreenOnWhilePlaying;
    /**
     * Cached position in microseconds. seekToUs stores the requested time so position queries
     * report the target at once. Rendering audio or video sets it back to -1 so that
     * getCurrentPositionUs asks the presenter or renderer again.
     */
    private volatile long mCurrentPosition = -1;
    /**
     * Raised with every front-of-queue master message so that a running onProcessInput loop yields
     * to that message.
     */
    private volatile boolean mHasUrgentEvent;
    private long mLastAudioTime;
    /**
     * Counts frames rendered since the last drop. syncAVSample drops a late frame only when this
     * is above zero, so two frames in a row are never dropped.
     */
    private long mSinceLastDropped;
    /**
     * Set by notifySeekComplete so that a series of seeks notifies only once; onSeekTo and
     * onFastSeekTo clear it.
     */
    private boolean mSeekNotificationSent;
    /**
     * The seek in progress, set on the master thread by onSeekInput and cleared by
     * finishSeekIfNecessary. The audio and video threads read it to tell whether they are still
     * seeking.
     */
    private SeekCommand mCurrentSeekCmd;

    private void postUrgentMessage(int what) {
        postUrgentMessage(mMasterHandler.obtainMessage(what));
    }

    /**
     * Puts msg ahead of everything queued on the master thread, including PROCESS_INPUT. It also
     * raises mHasUrgentEvent so a busy input loop breaks out instead of starving the message.
     */
    private void postUrgentMessage(Message msg) {
        mMasterHandler.sendMessageAtFrontOfQueue(msg);
        mHasUrgentEvent = true;
    }

    private void postAudioSeekDone() {
        Log.v("MediaSession2", "postAudioSeekDone");
        // SEEK_DONE is posted only when markAudioDone returns true; with no active seek nothing
        // happens.
        if (mCurrentSeekCmd != null && mCurrentSeekCmd.markAudioDone()) {
            postUrgentMessage(MasterHandler.SEEK_DONE);
        }
    }

    private void postVideoSeekDone() {
        Log.v("MediaSession2", "postVideoSeekDone");
        // Same as the audio case: SEEK_DONE is posted only when markVideoDone returns true.
        if (mCurrentSeekCmd != null && mCurrentSeekCmd.markVideoDone()) {
            postUrgentMessage(MasterHandler.SEEK_DONE);
        }
    }

    public Set getState() {
        return mState.view();
    }

    @Override
    public boolean isPlaying() {
        return getState().contains(State.PLAYING);
    }

    /**
     * Records that one stream reached its end and, once both have, moves to AT_EOS. A stream
     * without a decoder counts as already finished, so audio-only media ends on AUDIO_AT_EOS
     * alone. Any active seek is completed first, then playback pauses. After AT_EOS is set, later
     * calls return at once, so completion is signalled one time per playback end.
     */
    protected void checkAndNotifyStreamDoneEvent(State state) {
        Log.d(TAG, "checkAndNotifyStreamDoneEvent " + state);
        if (mState.contains(State.AT_EOS)) {
            return;
        }

        mState.add(state);

        // A stream that is not set up can never report its own end, so it is marked finished here.
        if (!isAudioTopologyComplete()) {
            mState.add(State.AUDIO_AT_EOS);
        }

        if (!isVideoTopologyComplete()) {
            mState.add(State.VIDEO_AT_EOS);
        }

        if (!mState.contains(State.AT_EOS) && mState.contains(State.AUDIO_AT_EOS) &&
                mState.contains(State.VIDEO_AT_EOS)) {
            finishSeek();
            Log.d(TAG, "AT_EOS");
            mState.add(State.AT_EOS);
            pause();
            // Must call at the very last statement
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Video is usable only with a selected track and a live decoder. disableVideoTrack, or a
     * restart with a null surface, makes this false.
     */
    private boolean isVideoTopologyComplete() {
        return mVideoTrackIndex >= 0 && mVideoDecoder != null;
    }

    private boolean isAudioTopologyComplete() {
        return mAudioTrackIndex >= 0 && mAudioDecoder != null;
    }

    /**
     * True while a seek command exists whose video half has not finished; the audio check below
     * works the same way for audio.
     */
    private boolean needSeekVideo() {
        return mCurrentSeekCmd != null && !mCurrentSeekCmd.isVideoDone();
    }

    private boolean needSeekAudio() {
        return mCurrentSeekCmd != null && !mCurrentSeekCmd.isAudioDone();
    }

    /**
     * A queued but unhandled SEEK means a newer seek will replace the current one.
     */
    private boolean seekPending() {
        return mMasterHandler.hasMessages(MasterHandler.SEEK);
    }

    /**
     * Audio is discarded while a seek is queued, during a paused seek preview, and after an audio
     * track switch until the next video sample arrives.
     */
    private boolean shouldSkipAudio() {
        return seekPending() ||
                mState.contains(State.SEEK_PREVIEW) ||
                mState.contains(State.SKIP_AUDIO);
    }

    /**
     * Starts a named HandlerThread at the given priority and binds a Handler with the callback to
     * its looper. HandlerThread.getLooper blocks until the thread has created the looper.
     */
    private static Handler newHandlerThread(String name, Handler.Callback callback, int priority) {
        HandlerThread t = new HandlerThread(name);
        t.setPriority(priority);
        t.start();
        return new Handler(t.getLooper(), callback);
    }
    /**
     * Creates each thread only if it is missing, so a repeated prepareAsync reuses them; stop
     * nulls them so a later prepare starts fresh ones. The three loopers are then handed to
     * onInitHandlers.
     */
    private void initHandlers() {
        if (mMasterHandler == null) {
            mMasterHandler = newHandlerThread(
                    "MediaSession.Master", new MasterHandler(this), Thread.MAX_PRIORITY);
        }

        if (mVideoHandler == null) {
            mVideoHandler = newHandlerThread(
                    "MediaSession.Video", new VideoHandler(this), Thread.MAX_PRIORITY);
        }

        if (mAudioHandler == null) {
            mAudioHandler = newHandlerThread(
                    "MediaSession.Audio", new AudioHandler(this), Thread.MAX_PRIORITY);
        }

        onInitHandlers(
                mMasterHandler.getLooper(),
                mAudioHandler.getLooper(),
                mVideoHandler.getLooper());
    }

    /**
     * Hook with an empty default body, called after all three threads exist.
     */
    protected void onInitHandlers(Looper masterLooper, Looper audioLooper, Looper videoLooper) {

    }

    /**
     * Schedules the next video step only while PLAYING, so once pause clears the flag the loop
     * dies out after its current event. postNextAudioEvent follows the same rule.
     */
    final void postNextVideoEvent(long delayMs) {
        if (!mState.contains(State.PLAYING)) {
            return;
        }

        mVideoHandler.sendEmptyMessageDelayed(VideoHandler.PROCESS_VIDEO, delayMs);
    }

    final void postNextAudioEvent(long delayMs) {
        if (!mState.contains(State.PLAYING)) {
            return;
        }

        mAudioHandler.sendEmptyMessageDelayed(AudioHandler.PROCESS_AUDIO, delayMs);
    }

    /**
     * Sends the active audio track index to mHandler; nothing is sent while no audio track is
     * active.
     */
    private void notifyAudioTrackChanged() {
        if (mAudioTrackIndex >= 0) {
            mHandler.sendMessage(mHandler.obtainMessage(
                    200, 5203, mAudioTrackIndex));
        }
    }

    /**
     * Reports the name of the chosen decoder; the callers here pass 1 for video and 2 for audio.
     */
    private void notifyCodecInfo(int streamType, String codecInfo) {
        mHandler.sendMessage(mHandler.obtainMessage(
                200, 5207, streamType, codecInfo));
    }

    /**
     * Requires mSurfaceHolder to be non-null.
     */
    private boolean isValidSurface() {
        final Surface surface = mSurfaceHolder.getSurface();
        return surface != null && surface.isValid();
    }

    /**
     * Resets the render mode and adopts the presenter's SurfaceHolder. If that holder's surface is
     * not yet valid, it sets WANT_SURFACE and blocks the master thread in wait() on this object.
     * It resumes only when another thread calls notify and the surface has become valid. With no
     * holder it returns at once.
     */
    private synchronized void prepareVideoPresenter() throws InterruptedException {
        mRenderMode = DEFAULT_RENDER_MODE;
        mVideoPresenter.setRenderMode(mRenderMode);
        setSurfaceHolder(mVideoPresenter.getSurfaceHolder());

        if (mSurfaceHolder != null && !isValidSurface()) {
            Log.w(TAG, "Surface is not avaliable yet!");
            mState.add(State.WANT_SURFACE);
            while(!isValidSurface()) {
                wait();
            }
            Log.i(TAG, "Surface is avaliable now, here we go!");
        }
    }

    /**
     * Runs once the decoders exist. A video decoder that cannot render to its input surface forces
     * GLES20 mode and the presenter's holder for that mode. The decoder restart that
     * setSurfaceHolder requests does nothing in that case, because restartVideoDecoder acts only
     * when the decoder can render to the surface.
     */
    private void checkVideoPresenter() {
        if (mVideoDecoder == null || mVideoDecoder.canRenderToInputSurface()) {
            // Keep the current render mode.

        } else {
            mRenderMode = RenderMode.GLES20;
            mVideoPresenter.setRenderMode(mRenderMode);

            setSurfaceHolder(mVideoPresenter.getSurfaceHolder());
        }
    }

    /**
     * Refreshes the cached codec buffer arrays; they become null when there is no decoder. Called
     * after start and on INFO_OUTPUT_BUFFERS_CHANGED, for audio here and for video below.
     */
    private void initAudioBuffers() {
        mAudioInputBuffers = (mAudioDecoder != null) ? mAudioDecoder.getInputBuffers() : null;
        mAudioOutputBuffers = (mAudioDecoder != null) ? mAudioDecoder.getOutputBuffers() : null;
    }

    private void initVideoBuffers() {
        mVideoInputBuffers = (mVideoDecoder != null) ? mVideoDecoder.getInputBuffers() : null;
        mVideoOutputBuffers = (mVideoDecoder != null) ? mVideoDecoder.getOutputBuffers() : null;
    }

    /**
     * Runs on the master thread for INIT. On success PREPARING becomes PREPARED, which unblocks a
     * waiting prepare(), then mHandler is notified and the audio track reported. Any throwable
     * sets PREPARE_CANCELLED instead and breaks out of the labelled block to notifyError; the
     * success path returns and skips it.
     */
    final void init() {
        poke:
        {
            try {
                prepareVideoPresenter();
                onInit();
                checkVideoPresenter();

                // PREPARING is cleared only after the decoders exist, since prepare() waits on
                // exactly this flag.
                mState.remove(State.PREPARING);
                mState.add(State.PREPARED);

                mHandler.sendEmptyMessage(1);
                notifyAudioTrackChanged();
            } catch (Throwable e) {
                Log.e(TAG, "init", e);

                mState.remove(State.PREPARING);
                mState.add(State.PREPARE_CANCELLED);
                break poke;
            }
            return;
        }
        notifyError();
    }

    /**
     * Opens a new extractor and picks the first audio track and the first video track whose
     * decoders start, selecting only those on the extractor. Example with tracks [video,
     * unsupported audio, audio]: 0 becomes video, 1 goes to the unknown list, 2 becomes audio, and
     * the loop stops. It throws when neither stream could start, and init turns that into
     * PREPARE_CANCELLED.
     */
    protected void onInit() {
        Log.d(TAG, "onInit");

        final CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);

        boolean needVideo = false;

        // The init helpers reset these again through their uninit step, which is why each index is
        // assigned only after its initAudioStream or initVideoStream succeeds.
        mAudioTrackIndex = INVALID_TRACK_INDEX;
        mVideoTrackIndex = INVALID_TRACK_INDEX;

        final List<Integer> unknownTrackIndexList = new ArrayList<Integer>();

        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            final MediaFormat trackFormat = extractor.getTrackFormat(i);
            // Only audio tracks seen before a working one are tried. Failed audio tracks are kept
            // for the licensing check below, and continue skips the early break.
            if (mAudioTrackIndex < 0 && CLMediaFormat.isAudio(trackFormat)) {
                try {
                    initAudioStream(trackFormat);
                } catch (Throwable e) {
                    unknownTrackIndexList.add(i);
                    continue;
                }

                extractor.selectTrack(i);

                mAudioTrackIndex = i;
                Log.d(TAG, "[onInit] mActiveAudioIndex: " + mAudioTrackIndex);
            } else if (mVideoTrackIndex < 0 && CLMediaFormat.isVideo(trackFormat)) {
                // needVideo records that a video track exists even if its decoder fails; it
                // chooses between the two error codes below.
                needVideo = true;
                try {
                    initVideoStream(trackFormat);
                } catch (Throwable e) {
                    continue;
                }

                extractor.selectTrack(i);
                mVideoTrackIndex = i;
                Log.d(TAG, "[onInit] mActiveVideoIndex: " + mVideoTrackIndex);
            }

            if (mAudioTrackIndex >= 0 && mVideoTrackIndex >= 0) {
                break;
            }
        }

        if (mAudioTrackIndex < 0 && mVideoTrackIndex < 0) {
            throw new IllegalStateException("No vaild audio and video stream.");
        }

        mExtractor = extractor;
        // Built only after mExtractor is assigned, because getTrackFormat reads mExtractor.
        mTrackInfo = createTrackInfo();

        // Reports at most once, for the first failed audio track whose canonical MIME needs an
        // in-app purchase, passing the component ordinal from InsufficientLicenseException. The
        // check applies only while no audio renderer exists.
        boolean dispatched = false;
        for (Integer i : unknownTrackIndexList) {
            String mime = ContentType.getCanonicalType(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));

            if (mAudioRenderer == null && StaticConfig.hasInAppPurchase(mime)) {
                notifyError(5204,
                        InsufficientLicenseException.Component.of(mime).ordinal());
                dispatched = true;
                break;
            }
        }

        // When no licensing error was sent, code 5206 is reported if the media had no video track
        // at all, and 5205 if a video track existed but none started.
        if (!dispatched) {
            if (!needVideo) {
                notifyError(5206, 0);
            } else if (mVideoTrackIndex < 0) {
                notifyError(5205, 0);
            }
        }
    }

    /**
     * The overloads default to MEDIA_ERROR_UNKNOWN and extra 0. All of them post message 100 to
     * mHandler with what and extra as its int arguments.
     */
    private void notifyError() {
        notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
    }

    private void notifyError(int what) {
        notifyError(what, 0);
    }

    private void notifyError(int what, int extra) {
        mHandler.sendMessage(mHandler.obtainMessage
                        (100, what, extra)
        );
    }

    /**
     * Synchronous wrapper that starts preparation and blocks until PREPARING is cleared, whether
     * by success or failure, with a waitNoneOf timeout argument of 15000. A timeout throws
     * IllegalStateException. A failed init still returns normally here and leaves PREPARED unset.
     */
    @Override
    public void prepare() {
        prepareAsync();
        if (!mState.waitNoneOf(15000, State.PREPARING)) {
            throw new IllegalStateException("prepare() timeout!");
        }
    }

    /**
     * Creates the threads if needed, resets the preparation flags and posts INIT, so the work in
     * init runs later on the master thread.
     */
    @Override
    public synchronized void prepareAsync() {
        initHandlers();
        mState.add(State.PREPARING);
        mState.remove(State.PREPARED);
        mState.remove(State.PREPARE_CANCELLED);
        mMasterHandler.sendEmptyMessage(MasterHandler.INIT);
    }

    /**
     * Creates a decoder for the format's MIME, asking for the extra decoder path when the format
     * has an ffmpeg-codec-id other than -1. Any failure during creation or setup returns false,
     * which initAudioStream turns into an exception. Success reports the decoder name.
     */
    private boolean initAudioDecoder(MediaFormat mediaFormat) {

        boolean ret = true;
        final String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, "audio type: " + mime);
        boolean useExtra = mediaFormat.containsKey("ffmpeg-codec-id") && mediaFormat.getLong("ffmpeg-codec-id") != -1;
        try {
            Log.w(TAG, "audio decoder" + " useExtra:" + useExtra);
            setupAudioDecoder(CLMediaCodec.createDecoderByType(mime, useExtra), mediaFormat);
        } catch (Throwable ex) {
            Log.d(TAG, "Cannot decode " + mime);
            return false;
        }

        if (mAudioDecoder != null) {
            notifyCodecInfo(2, mAudioDecoder.getName());
        }
        return ret;
    }

    /**
     * The queue size is 20 for the two named decoders and 45 otherwise, but it is applied only
     * when the decoder is not CL.FFmpeg.audio. In effect OMX.CL.AUDIO.DECODER gets 20 and other
     * decoders 45. mAudioDecoder is assigned only after configure and start succeed; a
     * RuntimeException stops and releases this decoder and is rethrown.
     */
    private void setupAudioDecoder(CLMediaCodec audioDecoder, MediaFormat audioFormat) {
        try {
            boolean isDefaultAudioDecoder = audioDecoder.getName().equals("CL.FFmpeg.audio");
            int queueSize = 45;
            try {
                if (audioDecoder.getName().equals("OMX.CL.AUDIO.DECODER")
                        || audioDecoder.getName().equals("CL.FFmpeg.audio")) {
                    queueSize = 20;
                }
            } catch (Throwable e) {}
            if (!isDefaultAudioDecoder)
                audioDecoder.setInputQueueSize(queueSize);
            audioDecoder.configure(audioFormat, null, null, 0);
            audioDecoder.start();
            mAudioDecoder = audioDecoder;
            initAudioBuffers();
            updateMediaDuration(audioFormat);
        } catch (RuntimeException e) {
            audioDecoder.stop();
            audioDecoder.release();
            throw e;
        }
    }

    /**
     * Replaces any existing renderer with a new one for the stream type, telling it whether video
     * is present. If InitAudioOutput returns null, the new renderer is released, mAudioRenderer
     * stays null and a RuntimeException is thrown.
     */
    private void initAudioOutput(MediaFormat format) {
        if (mAudioRenderer != null) {
            mAudioRenderer.release();
            mAudioRenderer = null;
        }

        mAudioRenderer = new AudioRenderer(mAudioStreamType, isVideoTopologyComplete());

        boolean bSucceed = (mAudioRenderer.InitAudioOutput(format, true) != null);
        if (!bSucceed) {
            mAudioRenderer.release();
            mAudioRenderer = null;
            throw new RuntimeException("Cannot initialize audio output.");
        }
    }

    /**
     * Under mAudioLock, first tears down the previous audio stream, which unselects its extractor
     * track and resets mAudioTrackIndex, then builds a decoder. The renderer is not made here; it
     * is created from the first decoded buffer. On failure the partly built stream is torn down
     * again before rethrowing, so callers end with either a running decoder or none.
     */
    protected final void initAudioStream(MediaFormat audioFormat) {
        synchronized (mAudioLock) {
            try {
                // Uinitialize first
                uninitAudioStream();

                if (!initAudioDecoder(audioFormat)) {
                    throw new RuntimeException("Cannot create audio decoder.");
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "uninitAudioStream", e);
                uninitAudioStream();
                throw e;
            }
        }
    }

    /**
     * Releases the renderer before stopping the decoder. Resetting the buffers afterwards sets
     * them to null because the decoder is gone.
     */
    private void uninitAudioStream() {
        synchronized (mAudioLock) {
            mAudioRawBuffer = null;


            if (mAudioTrackIndex >= 0) {
                if (mExtractor != null) {
                    mExtractor.unselectTrack(mAudioTrackIndex);
                }
                mAudioTrackIndex = INVALID_TRACK_INDEX;
            }

            // Still needs to uninitialize audio output.
            if (mAudioRenderer != null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
            }
            mState.remove(State.AUDIO_RUNNING);

            if (mAudioDecoder != null) {
                mAudioDecoder.stop();
                mAudioDecoder.release();
                mAudioDecoder = null;
            }

            initAudioBuffers();
        }
    }

    /**
     * private inialize of VideoDecoder
     */
    private boolean initVideoDecoder(Surface surface) {
        Log.d(TAG, "ENTER initVideoDecoder " + surface);

        boolean ret = true;

        // Reads the MIME from mVideoInputFormat, which the caller must set first.
        String mime = mVideoInputFormat.getString(MediaFormat.KEY_MIME);
        Log.d("MediaSession2", "video type: " + mime);

        poke:
        {
            try {
                Log.w(TAG, "video decoder");
                // Only an IllegalStateException from creation becomes a false return; exceptions
                // from configure or start propagate to the caller.
                mVideoDecoder = CLMediaCodec.createDecoderByType(mime);
            } catch (IllegalStateException e) {
                Log.d(TAG, "Cannot decode " + mime);
                break poke;
            }

            notifyCodecInfo(1, mVideoDecoder.getName());

            /** mVideoOutputFormat will be set from INFO_OUTPUT_FORMAT_CHANGED */
            mVideoDecoder.configure(mVideoInputFormat, surface, null, 0);

            // The scaling mode is applied only when decoding straight to a surface and
            // setVideoScalingMode set a non-zero mode.
            if (surface != null && mVideoScalingMode != 0) {
                mVideoDecoder.setVideoScalingMode(mVideoScalingMode);
            }

            mVideoDecoder.start();

            initVideoBuffers();

            Log.d(TAG, "LEAVE initVideoDecoder");
            return ret;
        }

        return false;
    }

    /**
     * Returns any held frame unrendered before stopping the codec. It clears the output format so
     * the next INFO_OUTPUT_FORMAT_CHANGED sets it again.
     */
    private void uninitVideoDecoder() {
        if (mVideoDecoder != null) {
            mVideoOutputFormat = null;

            releaseVideoFrame(mLastVideoOutputBufferIndex);
            mVideoDecoder.stop();
            mVideoDecoder.release();
            mVideoDecoder = null;

            initVideoBuffers();
        }
    }

    /**
     * May be called from any thread when the surface changes. It acts only when an input format is
     * known and the decoder is absent or renders to its input surface. It posts UPDATE_SURFACE at
     * the front of the master queue and raises mHasUrgentEvent so onProcessInput yields to it.
     * Decoders in GLES20 mode are left running.
     */
    final void restartVideoDecoder(Surface surface) {
        if (mVideoInputFormat != null && (mVideoDecoder == null || mVideoDecoder.canRenderToInputSurface())) {
            mMasterHandler.sendMessageAtFrontOfQueue(
                    mMasterHandler.obtainMessage(MasterHandler.UPDATE_SURFACE, surface));
            mHasUrgentEvent = true;
        }
    }

    /**
     * recreate video decoder with new surface
     *
     */
    final void onRestartVideoDecoder(Surface surface) {
        synchronized (mVideoLock) {
            // Checks the same condition again on the master thread, because the decoder may have
            // changed since the message was posted.
            if (mVideoInputFormat == null || (mVideoDecoder != null && !mVideoDecoder.canRenderToInputSurface())) {
                return;
            }

            // The old decoder is always torn down. A null surface leaves video with no decoder, so
            // isVideoTopologyComplete stays false until a new surface arrives.
            uninitVideoDecoder();

            if (surface != null) {
                initVideoDecoder(surface);
                // A fresh decoder needs a key frame first, so a non-fast seek to the presenter's
                // last position, clamped at 0, refills it.
                seekToUs(new SeekCommand(Math.max(mVideoPresenter.getCurrentPosition(), 0), false));
            }
        }
    }

    /**
     * Under mVideoLock, tears down previous video, extends mDuration from the format, stores it as
     * the input format, builds a decoder on the presenter's current surface and reports the
     * format's size. On a RuntimeException the stream is torn down, which leaves mVideoInputFormat
     * null, and the exception is rethrown.
     */
    protected final void initVideoStream(MediaFormat videoFormat) {
        synchronized (mVideoLock) {
            try {
                // Uninitialize first
                uninitVideoStream();

                // mDuration should be protect with a lock! Same as mVideoWidth & mVideoHeight.
                updateMediaDuration(videoFormat);

                mVideoInputFormat = videoFormat;
                if (!initVideoDecoder(mVideoPresenter.getSurface())) {
                    throw new RuntimeException("Cannot create video decoder.");
                }

                notifyVideoSizeChanged(mVideoInputFormat);

            } catch (RuntimeException e) {
                Log.e(TAG, "initVideoStream", e);
                uninitVideoStream();
                throw e;
            }
        }
    }

    /**
     * Zeroes the reported size and input format, unselects the extractor track if one was active,
     * then releases the decoder.
     */
    private void uninitVideoStream() {
        synchronized (mVideoLock) {
            mVideoWidth = 0;
            mVideoHeight = 0;
            mVideoInputFormat = null;

            if (mVideoTrackIndex >= 0) {
                if (mExtractor != null) {
                    mExtractor.unselectTrack(mVideoTrackIndex);
                }
                mVideoTrackIndex = INVALID_TRACK_INDEX;
            }

            uninitVideoDecoder();
        }
    }

    /**
     * Called with the input format at setup and again with the decoder's output format when it
     * changes, so the size sent to mHandler follows the decoded frames.
     */
    protected void notifyVideoSizeChanged(MediaFormat videoFormat) {
        mVideoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        mVideoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        mHandler.sendMessage(mHandler.obtainMessage(5, mVideoWidth, mVideoHeight));
    }

    /**
     * Either hands the buffer to the presenter to draw at timestampNs, or returns it to the codec
     * without drawing.
     */
    private void renderAndReleaseVideoFrame(int bufferIndex, boolean render, long timestampNs) {
        if (render) {
            mVideoPresenter.render(mVideoDecoder, mVideoOutputBuffers[bufferIndex], bufferIndex, timestampNs);
        } else {
            mVideoDecoder.releaseOutputBuffer(bufferIndex, false);
        }
    }

    /**
     * render / release video frame and clean up last frame output buffer
     */
    private void releaseVideoFrame(int bufferIndex, boolean render, long timestampNs) {
        // Under mVideoLock; it ignores the call when there is no decoder or the index is negative.
        // When bufferIndex is the held frame, that frame is rendered or released and the hold
        // cleared. Otherwise the held buffer is returned unrendered first, and then bufferIndex is
        // handled.
        synchronized (mVideoLock) {
            if (mVideoDecoder == null || bufferIndex < 0) {
                return;
            }

            if (mLastVideoOutputBufferIndex == -1 && null == mLastVideoOutputBufferInfo) {
                renderAndReleaseVideoFrame(bufferIndex, render, timestampNs);
            } else if (bufferIndex == mLastVideoOutputBufferIndex) {
                renderAndReleaseVideoFrame(mLastVideoOutputBufferIndex, render, timestampNs);
                mLastVideoOutputBufferIndex = -1;
                mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
            } else {
                mVideoDecoder.releaseOutputBuffer(mLastVideoOutputBufferIndex, false);
                mLastVideoOutputBufferIndex = -1;
                mLastVideoOutputBufferInfo.set(0, 0, 0, 0);

                renderAndReleaseVideoFrame(bufferIndex, render, timestampNs);
            }
        }
    }

    private void renderVideoFrame(int bufferIndex, long timestampNs) {
        // Invalidate current position to allow getCurrentPosition() to query from decoder.
        mCurrentPosition = -1;

        releaseVideoFrame(bufferIndex, true, timestampNs);
    }

    /**
     * Returns a frame to the codec without drawing it.
     */
    private void releaseVideoFrame(int bufferIndex) {
        releaseVideoFrame(bufferIndex, false, -1);
    }

    /**
     * Handles a SEEK message on the master thread. While an earlier seek is still in flight, this
     * command is queued again at the back, unless a newer SEEK is already waiting, in which case
     * it is dropped. Otherwise the decoders are flushed, the extractor moves to the sync sample
     * closest to the target, and this command becomes current.
     */
    final void onSeekInput(SeekCommand command) {
        if (null != mCurrentSeekCmd) {
            // Synchronized on this, which seekToUs also holds while it removes and posts SEEK
            // messages, so the check and the send are not interleaved with it.
            synchronized (this) {
                if (!seekPending()) {
                    mMasterHandler.sendMessage(mMasterHandler.obtainMessage(MasterHandler.SEEK, command));
                }
            }
            return;
        }

        synchronized (mMainLock) {
            boolean processInput;
            synchronized (mVideoLock) {
                synchronized (mAudioLock) {
                    // flush because we need first frame after seek
                    if (mVideoDecoder != null) {
                        try {
                            mVideoDecoder.flush();
                        } catch (Throwable e) {
                            Log.e(TAG, "Flushing video decoder failed!", e);
                            disableVideoTrack();
                        }
                        // Flushing returns all output buffers to the codec, so the held frame
                        // index is no longer valid.
                        mLastVideoOutputBufferIndex = -1;
                    }

                    if (mAudioDecoder != null) {
                        try {
                            mAudioDecoder.flush();
                            Log.d(TAG, "flush end");
                        } catch (Throwable e) {
                            Log.e(TAG, "Flushing audio decoder failed!", e);
                            disableAudioTrack();
                        }
                    }

                    mExtractor.seekTo(command.getRequestedTimeUs(), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    mCurrentSeekCmd = command;

                    // Input is fed only when video can carry the seek or playback is running. For
                    // paused audio-only media no output loop runs, so the audio half is marked
                    // done at once and the seek completes without decoding.
                    processInput = isVideoTopologyComplete() || mState.contains(State.PLAYING);
                    if (!processInput) {
                        postAudioSeekDone();
                    }
                }
            }

            // Input is processed after the video and audio locks are released.
            if (processInput) {
                onProcessInput();
            }
        }
    }

    /**
     * While PLAYING, feeds one extractor sample per pass under mMainLock. It yields by re-posting
     * PROCESS_INPUT when an urgent message was posted, or when a newer seek waits and none is
     * active. It stops without re-posting when the extractor has no valid sample. A false from
     * processOneInput ends the loop; that method has already re-posted it if a decoder had no free
     * buffer. A failing track is disabled and its sample skipped.
     */
    final void onProcessInput() {
        while (mState.contains(State.PLAYING)) {
            if (mHasUrgentEvent ||
                    (seekPending() && null == mCurrentSeekCmd)) {
                // Clearing the flag before re-posting means each urgent post causes exactly one
                // yield.
                mHasUrgentEvent = false;

                mMasterHandler.sendEmptyMessage(MasterHandler.PROCESS_INPUT);
                break;
            }

            synchronized (mMainLock) {
                int trackIndex = INVALID_TRACK_INDEX;
                try {
                    // An extractor error is treated as having no sample, which ends the loop.
                    trackIndex = mExtractor.getSampleTrackIndex();
                } catch (Throwable ignored) {
                }

                if (trackIndex < 0) {
                    Log.d(TAG, "invalid trackIndex");
                    break;
                }
                if (trackIndex == mAudioTrackIndex) {
                    try {
                        if (!processOneInput(TrackType.Audio)) {
                            break;
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "processOneInput(" + TrackType.Audio + ") failed.", e);
                        try {
                            disableAudioTrack();
                            mExtractor.advance();
                        } catch (Throwable any) {
                        }
                    }
                } else if (trackIndex == mVideoTrackIndex) {
                    try {
                        if (!processOneInput(TrackType.Video)) {
                            break;
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "processOneInput(" + TrackType.Video + ") failed.", e);
                        try {
                            disableVideoTrack();
                            mExtractor.advance();
                        } catch (Throwable any) {
                        }
                    }
                } else {
                    // A sample from a track that is not active is skipped, and the loop continues
                    // as a new message rather than inline.
                    Log.w(TAG, "Got a sample from inactive track #" + trackIndex + ", ignoring ...");
                    mExtractor.advance();
                    mMasterHandler.sendEmptyMessage(MasterHandler.PROCESS_INPUT);
                    break;
                }
            }
        }
    }

    /**
     * queue the current extractor sample into the decoder of the given track
     */
    private boolean processOneInput(TrackType trackType) {
        final CLMediaCodec decoder;
        final ByteBuffer buffers[];

        //If video is still seeking, we don't send audio data now.
        //This can let video input buffer still have the oppotunity to be enqueued in seeking.
        //Otherwise only audio buffer will be enqueued into buffer queue in decoder.
        if (trackType == TrackType.Audio) {
            // The result is that of advance, so the input loop keeps going unless the extractor is
            // exhausted.
            if (needSeekVideo() || shouldSkipAudio()) {
                return mExtractor.advance();
            }

            decoder = mAudioDecoder;
            buffers = mAudioInputBuffers;
        } else {
            // A video sample ends the audio skip that onSelectAudioTrack starts, so audio input
            // resumes alongside video.
            mState.remove(State.SKIP_AUDIO);

            decoder = mVideoDecoder;
            buffers = mVideoInputBuffers;
        }

        // With a zero timeout, a missing input slot retries the whole input loop after
        // AUDIO_EVENT_INTERVAL ms instead of blocking the master thread.
        int bufferIndex = decoder.dequeueInputBuffer(0);

        if (bufferIndex < 0) {
            mMasterHandler.sendEmptyMessageDelayed(MasterHandler.PROCESS_INPUT, AUDIO_EVENT_INTERVAL);
            return false;
        }

        long timestampUs = 0;
        int sample, flags;
        boolean EOS = false;
        // Reads the next data chunk from an input stream into a direct ByteBuffer
        sample = mExtractor.readSampleData(buffers[bufferIndex], 0);
        // getSampleFlags just returns the flags associated with a sample in the current track
        // does not return the path to the next sample
        if (sample < 0) {
            // A negative read means there is no more data. An empty buffer carrying the
            // end-of-stream flag is queued so the decoder can drain.
            sample = 0;
            flags = 0;
            EOS = true;
        } else {
            flags = 0;
            timestampUs = mExtractor.getSampleTime();
        }
        // The extractor's sync flag is passed on as the codec's key-frame flag.
        if ((mExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }

        decoder.queueInputBuffer(bufferIndex, 0, sample, timestampUs, EOS ? (flags | MediaCodec.BUFFER_FLAG_END_OF_STREAM) : flags);
        // Input also counts as ended when the extractor cannot advance or its next sample has no
        // time or track. INPUT_AT_EOS then lets the output side treat an empty dequeue as the end
        // of its stream, and returning false stops the input loop.
        if (!EOS && (!mExtractor.advance() || mExtractor.getSampleTime() == -1 || mExtractor.getSampleTrackIndex() == -1)) {
            EOS = true;
        }
        if (EOS) {
            Log.d(TAG, "INPUT EOS");
            mState.add(State.INPUT_AT_EOS);
        }

        return !EOS;
    }

    /**
     * One step of the video loop, run on the video thread under mVideoLock. During a seek it waits
     * up to 2000 µs for a decoded frame. That frame's time becomes the adjusted seek time and the
     * starting point of the system clock. Once inside the try, the finally block schedules the
     * next step with the delay chosen, which takes effect only while PLAYING.
     */
    final void onVideoEvent() {
        if (!mState.contains(State.PLAYING)) {
            Log.w(TAG, "[onVideoEvent] not playing");
            return;
        }

        synchronized (mVideoLock) {
            long delay = VIDEO_EVENT_INTERVAL;
            try {
                if (mVideoDecoder == null) {
                    Log.w(TAG, "[onVideoEvent] Video not ready");
                    return;
                }

                // A frame that syncAVSample held as too early is timed again without dequeuing,
                // unless a seek is active.
                if (mCurrentSeekCmd == null && mLastVideoOutputBufferIndex != -1) {
                    delay = syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                    return;
                }

                boolean seekDone = false;
                if (needSeekVideo()) {
                    // Example of the retry: requested 60,000,000 µs and first frame at 2,000,000
                    // µs. The 58 s gap exceeds 5 s, so the frame stays held, the attempt count
                    // rises and the next event runs at once. The next dequeue returns the held
                    // frame unrendered. After 10 attempts the frame is accepted.
                    if (fillVideoOutputBuffer(2000) >= 0) {
                        //If a big seek is requested, the first video sample is dequeued late sometimes.
                        if (!mCurrentSeekCmd.isFastSeek() &&
                                mCurrentSeekCmd.mSeekWorkaroundAttempts < SEEK_WORKAROUND_ATTEMPTS &&
                                Math.abs(mLastVideoOutputBufferInfo.presentationTimeUs -
                                        mCurrentSeekCmd.getRequestedTimeUs()) >= SEEK_WORKAROUND_THRESHOLD_US) {
                                Log.w(TAG, "[onVideoEvent] The decoder sent a buffer before seek. presentationTimeUs: "
                                                + mLastVideoOutputBufferInfo.presentationTimeUs
                                );
                            // Still need more attempts.
                            mCurrentSeekCmd.mSeekWorkaroundAttempts++;
                            delay = 0;
                            return;
                        }

                        final long requestedTimeUs = mCurrentSeekCmd.getRequestedTimeUs();
                        mCurrentSeekCmd.setAdjustedTimeUs(mLastVideoOutputBufferInfo.presentationTimeUs);

                        Log.d(TAG, "[onVideoEvent] seek video to " + requestedTimeUs + "us " + "=> " +
                                mLastVideoOutputBufferInfo.presentationTimeUs + "us");

                        // Seeds the fallback clock at the frame time so that video-only playback
                        // resumes from there.
                        mSystemTimeSource.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);

                        seekDone = true;
                    } else {
                        delay = VIDEO_EVENT_INTERVAL;
                        return;
                    }
                } else {
                    fillVideoOutputBuffer(2000);
                }

                // While a seek is active, syncAVSample skips the timing check and renders the
                // frame at once; only after that is the video half marked done.
                delay = syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                if (seekDone) {
                    postVideoSeekDone();
                }

            } catch (Throwable e) {
                // On failure the held frame is returned, and an active seek still gets its video
                // half marked done, so the seek does not stall.
                Log.e(TAG, "onVideoEvent", e);
                releaseVideoFrame(mLastVideoOutputBufferIndex);

                if (needSeekVideo()) {
                    postVideoSeekDone();
                }

                return;
            } finally {
                postNextVideoEvent(delay);
            }
        }
    }

    /**
     * One step of the audio loop under mAudioLock. Once inside the try, the finally block
     * reschedules it every AUDIO_EVENT_INTERVAL ms while PLAYING. The renderer is started on first
     * use, and outside a seek one buffer is drained without waiting.
     */
    final void onAudioEvent() {
        if (!mState.contains(State.PLAYING)) {
            Log.w(TAG, "[onAudioEvent] not playing");
            return;
        }

        synchronized (mAudioLock) {
            try {
                if (mAudioDecoder == null) {
                    Log.w(TAG, "[onAudioEvent] Audio not ready");
                    return;
                }

                startAudioPlayer();

                if (needSeekAudio()) {
                    // When audio is skipped during a seek, a fast seek just marks audio done. A
                    // normal seek first waits for video to finish, then sets the renderer to the
                    // command's getTimeUs and finishes seeking there without decoding.
                    if (shouldSkipAudio()) {
                        if (!mCurrentSeekCmd.isFastSeek()) {
                            if (!mCurrentSeekCmd.isVideoDone()) {
                                return;
                            }

                            // The audio seek done at preview doesn't need to fill the buffer,
                            // just set to correct position while the time source is created.
                            if (null != mAudioRenderer) {
                                mAudioRenderer.seekTo(mCurrentSeekCmd.getTimeUs());
                                mAudioRenderer.finishSeeking();
                            }
                        }
                        postAudioSeekDone();
                        return;
                    }

                    // Otherwise the renderer moves to the seek time and waits up to 30000 µs for a
                    // decoded buffer. If none comes, the seek stays open and the next event tries
                    // again.
                    if (null != mAudioRenderer) {
                        mAudioRenderer.seekTo(mCurrentSeekCmd.getTimeUs());
                    }

                    if (fillAudioOutputBuffer(30000) < 0) {
                        return;
                    }

                    Log.d(TAG, "[onAudioEvent] seek audio completed");
                    if (null != mAudioRenderer) {
                        mAudioRenderer.finishSeekingAndStart();
                    }
                    postAudioSeekDone();

                } else {
                    fillAudioOutputBuffer(0);
                }
            } catch (Throwable e) {
                Log.e(TAG, "onAudioEvent", e);
                // A failure during a seek still marks the audio half done, so the seek can
                // complete.
                if (needSeekAudio()) {
                    postAudioSeekDone();
                }
                return;
            } finally {
                postNextAudioEvent(AUDIO_EVENT_INTERVAL);
            }
        }
    }

    /**
     * Passes a playback status flag to the extractor on the master thread; pause sends 1.
     */
    final void onStatusChanged(int flag) {
        synchronized (mMainLock) {
            mExtractor.onStatusChanged(flag);
        }
    }

    /**
     * Switches audio to trackIndex on the master thread, taking mMainLock then mAudioLock as the
     * lock order requires. It saves the position and the old track's format and index, rebuilds
     * audio for the new format, then seeks to the saved position so both streams line up again. If
     * the new track fails, the error is reported and the old track is restored the same way. If
     * that also fails, audio is left with no track.
     */
    final void onSelectAudioTrack(int trackIndex, MediaFormat format) {
        Log.d(TAG, "onSelectAudioTrack " + trackIndex);

        synchronized (mMainLock) {
            synchronized (mAudioLock) {
                if (trackIndex == mAudioTrackIndex || mExtractor == null) {
                    return;
                }

                final long currentPosition = getCurrentPositionUs();
                MediaFormat oldFormat = null;
                if (mAudioTrackIndex != INVALID_TRACK_INDEX) {
                    oldFormat = mExtractor.getTrackFormat(mAudioTrackIndex);
                }

                int oldIndex = mAudioTrackIndex;

                // With video present, audio input is dropped until the next video sample arrives.
                if (isVideoTopologyComplete()) {
                    mState.add(State.SKIP_AUDIO);
                }

                boolean unsupported = true;
                try {
                    // initAudioStream unselects the old track and resets mAudioTrackIndex, which
                    // is why oldIndex was saved before this call.
                    initAudioStream(format);
                    mExtractor.selectTrack(trackIndex);
                    mAudioTrackIndex = trackIndex;
                    notifyAudioTrackChanged();
                    seekToUs(new SeekCommand(currentPosition, false));
                    unsupported = false;
                    Log.d(TAG, "onSelectAudioTrack OK " + trackIndex);

                } catch (InsufficientLicenseException e) {
                    // A licensing failure carries its component only when the canonical MIME is
                    // one sold in-app; otherwise the generic 5203 code is sent.
                    if (StaticConfig.hasInAppPurchase(ContentType.getCanonicalType(format.getString(MediaFormat.KEY_MIME)))) {
                        notifyError(5204,
                                e.getComponent().ordinal());
                    } else {
                        notifyError(5203);
                    }
                } catch (Throwable e) {
                    notifyError(5203);
                }

                if (unsupported && null != oldFormat) {
                    try {
                        Log.d(TAG, "onSelectAudioTrack selecting back ...");
                        initAudioStream(oldFormat);
                        mExtractor.selectTrack(oldIndex);
                        mAudioTrackIndex = oldIndex;
                        notifyAudioTrackChanged();
                        seekToUs(new SeekCommand(currentPosition, false));
                        Log.d(TAG, "onSelectAudioTrack selecting back OK");

                    } catch (Throwable ignored) {
                        mAudioTrackIndex = INVALID_TRACK_INDEX;
                        notifyError(5203);
                    }
                }
            }
        }
    }

    /**
     * get output buffer from specific video decoder
     */
    private int fillVideoOutputBuffer(int timeoutUs) {
        // Dequeues one video output, with the timeout in microseconds. A decoded frame takes the
        // place of the held one, whose buffer is returned unrendered, and is kept rather than
        // rendered so that syncAVSample decides its fate. Returns the codec index or its negative
        // INFO code.
        int bufferIndex = mVideoDecoder.dequeueOutputBuffer(mVideoBufferInfo, timeoutUs);

        if (bufferIndex >= 0) {
            releaseVideoFrame(mLastVideoOutputBufferIndex);
            mLastVideoOutputBufferIndex = bufferIndex;

            // XXX: Not really a useful algorithm, swap the address of
            // mVideoInfo and mLastVideoOuputBufferInfo will be better.
            CLMediaCodec.copyBufferInfo(mVideoBufferInfo, mLastVideoOutputBufferInfo);

        } else if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output available yet.

        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            initVideoBuffers();

        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_FORMAT_CHANGED");
            // The output format, not the input one, gives the final frame size, so the presenter
            // and listeners are told again.
            mVideoOutputFormat = mVideoDecoder.getOutputFormat();
            mVideoPresenter.onFormatChanged(mVideoOutputFormat);
            notifyVideoSizeChanged(mVideoOutputFormat);
        }

        // Video ends when the decoder flags end of stream, or when a dequeue yields no frame after
        // input has reached its end.
        if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ||
                bufferIndex < 0 && mState.contains(State.INPUT_AT_EOS)) {
            checkAndNotifyStreamDoneEvent(State.VIDEO_AT_EOS);
        }
        return bufferIndex;
    }

    private void renderAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // Empty buffers are skipped, and so is all output while no renderer exists.
        if (bufferInfo.size > 0 && null != mAudioRenderer) {
            mLastAudioTime = bufferInfo.presentationTimeUs;
            mAudioRenderer.render(bufferInfo, buffer);
        }
    }

    /**
     * Creates the renderer from the first decoded buffer if none exists; a failure is ignored and
     * that buffer simply goes unplayed. Each decoded buffer is returned to the codec after
     * rendering. A format change rebuilds the renderer, and if that fails the whole audio stream
     * is torn down and the error rethrown to onAudioEvent.
     */
    private int fillAudioOutputBufferFromDecoder(int timeoutUs) {
        int bufferIndex = mAudioDecoder.dequeueOutputBuffer(mAudioBufferInfo, timeoutUs);

        if (bufferIndex >= 0) {
            // audio output not yet created, create it now
            if (mAudioRenderer == null) {
                try {
                    initAudioOutput(mAudioDecoder.getOutputFormat());
                } catch (Throwable ignored) {
                }
            }

            renderAudioFrame(mAudioOutputBuffers[bufferIndex], mAudioBufferInfo);
            mAudioDecoder.releaseOutputBuffer(bufferIndex, false);

        } else if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output available yet.

        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_BUFFERS_CHANGED");
            initAudioBuffers();

        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_FORMAT_CHANGED");

            try {
                initAudioOutput(mAudioDecoder.getOutputFormat());
            } catch (RuntimeException e) {
                // Uninitialize both audio output and audio codec.
                // We don't want to send the data to the decoder if
                // the audio output is not working.
                uninitAudioStream();
                throw e;
            }
        }
        return bufferIndex;
    }

    private int fillAudioOutputBuffer(int timeoutUs) {
        // Invalidate current position to allow getCurrentPosition() to query from decoder.
        mCurrentPosition = -1;

        int bufferIndex = fillAudioOutputBufferFromDecoder(timeoutUs);

        // Audio ends when the decoder flags end of stream, or when a dequeue is empty after input
        // has ended. For audio-only media this counts only near the duration, so an early empty
        // dequeue does not end playback.
        if (((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ||
                bufferIndex < 0 && mState.contains(State.INPUT_AT_EOS)) &&
                (isVideoTopologyComplete() || isCloseToEOS())) {
                checkAndNotifyStreamDoneEvent(State.AUDIO_AT_EOS);
        }
        return bufferIndex;
    }

    // True when the current position is within 0.5s of the duration, or the duration is unknown.
    private boolean isCloseToEOS() {
        // Example: mDuration 60000 ms is 60,000,000 µs. At position 59,700,000 µs the remaining
        // 300,000 µs is within 500,000, so the result is true; at 50,000,000 µs it is false.
        Log.d(TAG, "duration:" + mDuration);
        boolean closeToEOS = true;
        if (mDuration > 0) {
            long durationTimeUs = mDuration * 1000L;
            long currentTimeUs = getCurrentPositionUs();
            Log.d(TAG, "Current position:" + currentTimeUs + "us, Duration:" + durationTimeUs + "us");
            if (durationTimeUs - currentTimeUs > 500000) {
                closeToEOS = false;
            }
        }
        return closeToEOS;
    }

    /**
     * The audio renderer is the master clock while it exists, is running and has not ended.
     * Otherwise the system clock, which syncAVSample keeps aligned to it, takes over.
     */
    private TimeSource getTimeSource() {
        if (null != mAudioRenderer &&
                !mState.contains(State.AUDIO_AT_EOS) &&
                mState.contains(State.AUDIO_RUNNING)) {
            return mAudioRenderer;
        } else {
            return mSystemTimeSource;
        }
    }

    /**
     * Decides the fate of the held frame and returns the delay in ms before the next video event;
     * with no frame it returns 0. Outside a seek it compares the clock with the frame time. More
     * than 160 ms late drops the frame, unless the previous frame was dropped, and returns 0. More
     * than 10 ms early keeps it held and returns 4. Otherwise the frame is rendered and 8
     * returned. During a seek the frame is rendered at once.
     */
    private long syncAVSample(MediaCodec.BufferInfo videoInfo, int videoIndex) {
        long delayMs = 0;

        if (videoInfo == null || videoIndex == -1) {
            Log.w(TAG, "[syncAVSample] No decoded video frame!");
            return delayMs;
        }

        final long nowUs = videoInfo.presentationTimeUs;

        // Seed the time for video-only media
        if (mState.contains(State.FIRST_FRAME)) {
            // FIRST_FRAME is set by startInternal and notifySeekComplete, so the fallback clock
            // restarts at the first frame after a start or a seek.
            mState.remove(State.FIRST_FRAME);

            mSystemTimeSource.seekTo(videoInfo.presentationTimeUs);
            mSinceLastDropped = 0;
        }

        TimeSource timeSource = getTimeSource();

        if (null == mCurrentSeekCmd) {
            long anchorUs = timeSource.getCurrentPosition();
            // Example: clock 1,300,000 µs and frame 1,100,000 µs give diff 200,000, late enough to
            // drop. Clock 1,000,000 µs and frame 1,020,000 µs give -20,000, so the frame waits.
            long diffUs = anchorUs - videoInfo.presentationTimeUs;

            // When audio render is ready, system time has to catch up.
            if (timeSource != mSystemTimeSource) {
                // Keeps the system clock at the audio position, so a switch to it, such as at the
                // end of audio, continues from there.
                mSystemTimeSource.seekTo(anchorUs);
            }

            /** just drop frame when video is late too much */
            if (diffUs > 160000 && mSinceLastDropped > 0) {
                releaseVideoFrame(videoIndex);
                mSinceLastDropped = 0;
                return delayMs;

            /** wait when the frame is too early */
            } else if (diffUs < -10000) {
                return 4;
            }
        }

        ++mSinceLastDropped;
        renderVideoFrame(videoIndex, nowUs);
        return VIDEO_EVENT_INTERVAL;
    }

    /** Guard a state against sending more than one NOTIFY message
     in a series of seek operation */
    private void notifySeekComplete() {
        // The check-and-set runs while synchronized on this, so concurrent callers send the
        // notification once.
        synchronized (this) {
            if (mSeekNotificationSent) {
                return;
            }
            mSeekNotificationSent = true;
        }

        mState.add(State.FIRST_FRAME);
        // Must call at the very last statement
        mHandler.sendEmptyMessage(4);
    }

    final void finishSeekIfNecessary() {
        // Runs on the master thread for SEEK_DONE. When both halves are done, the command is
        // cleared so input and timing resume normally. A preview started from pause is paused
        // again, and completion is notified.
        if (mCurrentSeekCmd != null && mCurrentSeekCmd.isDone()) {
            mCurrentSeekCmd = null;
            if (mState.contains(State.SEEK_PREVIEW)) {
                pause();
            }
            notifySeekComplete();
        }
    }

    /** Finish seek as soon as possible when the player is stopped or the topologies are
     not active */
    private void finishSeek() {
        // Forces both halves done so the end-of-stream path clears the seek immediately.
        if (mCurrentSeekCmd != null) {
            mCurrentSeekCmd.markAudioDone();
            mCurrentSeekCmd.markVideoDone();
            finishSeekIfNecessary();
        }
    }

    @Override
    public synchronized void start() {
        ensurePrepared();
        Log.d(TAG, "start in");

        // Leaving SEEK_PREVIEW turns a preview into real playback, so finishSeekIfNecessary will
        // not pause it.
        mState.remove(State.SEEK_PREVIEW);

        startInternal();
        Log.d(TAG, "start out");
    }

    /**
     * Sets FIRST_FRAME so the clock is reseeded and PLAYING so the loops run. After AT_EOS it
     * rewinds to 0 first. It then starts the input loop and, for each present stream, its output
     * loop with zero delay via START_VIDEO and START_AUDIO.
     */
    public synchronized void startInternal(){
        ensurePrepared();
        Log.d(TAG, "startInternal in");

        mState.add(State.FIRST_FRAME);
        mState.add(State.PLAYING);
        updateSurfaceScreenOn();

        if (mState.contains(State.AT_EOS)) {
            seekToUs(new SeekCommand(0, false));

        }

        mMasterHandler.sendEmptyMessage(MasterHandler.PROCESS_INPUT);

        if (isVideoTopologyComplete()) {
            mMasterHandler.sendEmptyMessage(MasterHandler.START_VIDEO);
        }

        if (isAudioTopologyComplete()) {
            mMasterHandler.sendEmptyMessage(MasterHandler.START_AUDIO);
        }
        Log.d(TAG, "startInternal out");
    }

    /**
     * Runs only with video. It plays in SEEK_PREVIEW mode so a seek while paused decodes and shows
     * the target frame, with audio skipped; finishSeekIfNecessary pauses again afterwards.
     */
    private synchronized void startSeekPreview() {
        Log.d(TAG, "startSeekPreview in");
        if (isVideoTopologyComplete()) {
            mState.add(State.SEEK_PREVIEW);
            startInternal();
            Log.d(TAG, "startSeekPreview out");
        }
    }

    /**
     * Does nothing unless PLAYING. Clearing PLAYING first stops the loops from rescheduling. Then
     * every queued message on the three threads is dropped, including any pending seek. The
     * renderer is paused and the extractor informed through CHANGE_STATUS with flag 1.
     */
    @Override
    public synchronized void pause() {
        Log.d(TAG, "pause in");
        if (!mState.contains(State.PLAYING)) {
            return;
        }

        mState.remove(State.PLAYING);
        /** clear all events in main, video, audio thread */
        clearAVEvents();

        if (null != mAudioRenderer) {
            mAudioRenderer.pause();
            mState.remove(State.AUDIO_RUNNING);
        }

        mState.remove(State.PLAYING);
        mState.remove(State.SEEK_PREVIEW);
        updateSurfaceScreenOn();

        mMasterHandler.sendMessage(mMasterHandler.obtainMessage(MasterHandler.CHANGE_STATUS, 1, 0));
        Log.d(TAG, "pause out");
    }

    /**
     * Clears every state flag, so prepare is needed again. It zeroes the duration and quits the
     * three threads before tearing down the presenter, video, audio and the extractor.
     * prepareAsync recreates the threads because their handlers are nulled here.
     */
    @Override
    public synchronized void stop() {
        mState.clear();
        updateSurfaceScreenOn();

        mDuration = 0;

        releaseTimers();

        mVideoPresenter.clear();

        uninitVideoStream();
        uninitAudioStream();

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }

        mTrackInfo = EMPTY_TRACK_INFO;
    }

    @Override
    public synchronized void release() {
        Log.d(TAG, "release in");
        // Beyond stop, it releases the presenter, detaches the holder callback, drops pending
        // mHandler messages and forgets the view.
        stop();

        mVideoPresenter.release();
        setSurfaceHolder(null);

        mHandler.removeCallbacksAndMessages(null);
        mVideoView = null;
        Log.d(TAG, "release out");
    }

    private void clearAVEvents() {
        if (mMasterHandler != null) {
            mMasterHandler.removeCallbacksAndMessages(null);
        }
        if (mVideoHandler != null) {
            mVideoHandler.removeCallbacksAndMessages(null);
        }
        if (mAudioHandler != null) {
            mAudioHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each looper is quit while holding its thread's lock, so an event holding that lock finishes
     * first; Looper.quit discards the pending messages. The handler fields are then cleared.
     */
    private void releaseTimers() {
        releaseTimer(mMainLock, mMasterHandler);
        releaseTimer(mVideoLock, mVideoHandler);
        releaseTimer(mAudioLock, mAudioHandler);
        mMasterHandler = null;
        mVideoHandler = null;
        mAudioHandler = null;
    }

    private void releaseTimer(Object lock, Handler handler) {
        synchronized (lock) {
            if (handler != null) {
                handler.getLooper().quit();
            }
        }
    }

    private void disableTrack(TrackType trackType) {
        if (trackType == TrackType.Audio) {
            disableAudioTrack();
        } else {
            disableVideoTrack();
        }
    }

    /**
     * Tears down the audio stream and quits the audio thread's looper; video keeps playing.
     * disableVideoTrack does the same for video.
     */
    private void disableAudioTrack() {
        Log.w(TAG, "disableAudioTrack");
        uninitAudioStream();
        releaseTimer(mAudioLock, mAudioHandler);
    }

    private void disableVideoTrack() {
        Log.w(TAG, "disableVideoTrack");
        uninitVideoStream();
        releaseTimer(mVideoLock, mVideoHandler);
    }

    private void startAudioPlayer() {
        // Starts the renderer once and records AUDIO_RUNNING; pause and uninitAudioStream clear
        // that flag, so the next audio event starts it again.
        if (null != mAudioRenderer && !mState.contains(State.AUDIO_RUNNING)) {
            mAudioRenderer.start();
            mState.add(State.AUDIO_RUNNING);
        }
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Needs PREPARED. A fast seek accepts the first decoded frame however far it is from the
     * target, skipping the retries in onVideoEvent and the wait for video in onAudioEvent.
     */
    @Override
    public final void fastSeekTo(int msec) {
        Log.v(TAG, "fastSseekTo " + msec);
        ensurePrepared();
        onFastSeekTo(msec);
    }

    @Override
    public final void seekTo(int msec) {
        Log.v(TAG, "seekTo " + msec);
        ensurePrepared();
        onSeekTo(msec);
    }

    protected synchronized void onFastSeekTo(int msec) {
        // Clearing the flag allows this seek to notify. Multiplying by 1000L keeps the value in
        // long range: 3,000,000 ms gives 3,000,000,000 µs, which an int product would wrap.
        mSeekNotificationSent = false;
        seekToUs(new SeekCommand(msec * 1000L, true));
    }

    protected synchronized void onSeekTo(int msec) {
        mSeekNotificationSent = false;
        seekToUs(new SeekCommand(msec * 1000L, false));
    }

    /**
     * Common entry for all seeks. It clears every end-of-stream flag, starts a preview when paused
     * and marks halves done for streams that are not present. It then replaces any queued SEEK and
     * PROCESS_INPUT with this command, so only the latest seek runs, and the position reads as the
     * target at once.
     */
    private synchronized void seekToUs(SeekCommand command) {
        mState.remove(State.AT_EOS);
        mState.remove(State.AUDIO_AT_EOS);
        mState.remove(State.VIDEO_AT_EOS);
        mState.remove(State.INPUT_AT_EOS);

        // Signal the preview to support scrubbing for videos.
        if (!mState.contains(State.PLAYING)) {
            startSeekPreview();
        }

        // Ignores seek message if the corresponding decoder is not present.
        if (!isVideoTopologyComplete()) {
            command.markVideoDone();
        }

        if (!isAudioTopologyComplete()) {
            command.markAudioDone();
        }

        // Clear all the previously piled seek command.
        mMasterHandler.removeMessages(MasterHandler.SEEK);
        mMasterHandler.removeMessages(MasterHandler.PROCESS_INPUT);

        mMasterHandler.sendMessage(mMasterHandler.obtainMessage(MasterHandler.SEEK, command));
        mCurrentPosition = command.getRequestedTimeUs();
    }

    private long getCurrentPositionUs() {
        // Prefers the cached seek target, then the presenter's position clamped at 0 when video is
        // present, then the audio renderer, and otherwise 0.
        long ret = 0;
        if (mCurrentPosition >= 0) {
            ret = mCurrentPosition;
        } else if (isVideoTopologyComplete()) {
            ret = Math.max(mVideoPresenter.getCurrentPosition(), 0);
        } else if (mAudioRenderer != null) {
            ret = mAudioRenderer.getCurrentPosition();
        }
        return ret;
    }

    @Override
    public int getCurrentPosition() {
        // At end of stream the duration is reported. Otherwise microseconds are truncated to ms,
        // so 1,234,567 µs gives 1234.
        if (mState.contains(State.AT_EOS)) {
            return mDuration;
        }
        return (int) (getCurrentPositionUs()/1000);
    }

    /**
     * Keeps the longest stream duration in ms. Example: audio of 60,000,000 µs sets 60000, and a
     * later video of 59,900,000 µs leaves it unchanged. Missing or negative durations are ignored,
     * and stop resets the value to 0.
     */
    private void updateMediaDuration(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            long us = format.getLong(MediaFormat.KEY_DURATION);
            // NOTE: mDuration is in milisecond
            if (us >= 0) {
                int msec = (int) (us/1000);
                if (msec > mDuration) {
                    mDuration = msec;
                }
            }
        }
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Returns one format per extractor track, or an empty list without an extractor.
     */
    protected List getTrackFormat() {
        final List list = new ArrayList<MediaFormat>();
        if (mExtractor != null) {
            for (int i = 0; i < mExtractor.getTrackCount(); ++i) {
                list.add(mExtractor.getTrackFormat(i));
            }
        }
        return list;
    }

    /**
     * Builds MediaPlayer.TrackInfo objects by writing their parcel layout by hand and reading it
     * back through the class's CREATOR, obtained by reflection. For each track it writes a leading
     * int chosen by SDK level, then the type (2 audio, 1 video, 0 other, matching TrackInfo's
     * MEDIA_TRACK_TYPE constants), then the MIME on SDK 23 and up, then the language or und. A
     * reflection failure gives the empty array.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private MediaPlayer.TrackInfo[] createTrackInfo() {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.setDataPosition(0);

            List<MediaFormat> formatList = getTrackFormat();

            parcel.writeInt(formatList.size());
            for (MediaFormat format : formatList) {
                if (Build.VERSION.SDK_INT >= ANDROID_6_VERSION) {
                    parcel.writeInt(3);
                } else {
                    parcel.writeInt(2);
                }

                if (CLMediaFormat.isAudio(format)) {
                    parcel.writeInt(2);
                } else if (CLMediaFormat.isVideo(format)) {
                    parcel.writeInt(1);
                } else {
                    parcel.writeInt(0);
                }

                if (Build.VERSION.SDK_INT >= ANDROID_6_VERSION) {
                    if (format.containsKey(MediaFormat.KEY_MIME)) {
                        parcel.writeString(format.getString(MediaFormat.KEY_MIME));
                    } else {
                        parcel.writeString("und");
                    }
                }

                // SDK levels 17 and 18 satisfy neither condition and always write und.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN &&
                        format.containsKey(MediaFormat.KEY_LANGUAGE))
                {
                    parcel.writeString(format.getString(MediaFormat.KEY_LANGUAGE));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                        format.containsKey(MediaFormat.KEY_LANGUAGE))
                {
                    parcel.writeString(format.getString(MediaFormat.KEY_LANGUAGE));
                } else {
                    parcel.writeString("und");
                }
            }

            final Field f;
            try {
                f = MediaPlayer.TrackInfo.class.getDeclaredField("CREATOR");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                Parcelable.Creator<MediaPlayer.TrackInfo> creator
                        = (Parcelable.Creator<MediaPlayer.TrackInfo>) f.get(null);
                // Rewinds before reading. The typed array is created before the finally block
                // recycles the parcel.
                parcel.setDataPosition(0);
                return parcel.createTypedArray(creator);

            } catch (Throwable e) {
                Log.e(TAG, "Reflection access error", e);
            }

        } finally {
            parcel.recycle();
        }

        return EMPTY_TRACK_INFO;
    }

    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        return mTrackInfo;
    }

    @Override
    public final synchronized void selectTrack(int index) {
        ensurePrepared();
        onSelectTrack(index);
    }

    /**
     * Only the upper bound is checked. A non-audio track is logged and ignored, while an audio
     * track is switched on the master thread through an urgent SELECT_TRACK message carrying its
     * format.
     */
    protected void onSelectTrack(int index) {
        Log.d(TAG, "selectTrack " + index);

        if (mExtractor != null) {
            if (index >= mExtractor.getTrackCount()) {
                throw new IndexOutOfBoundsException("No such track!");
            }

            final MediaFormat format = mExtractor.getTrackFormat(index);
            if (!CLMediaFormat.isAudio(format)) {
                Log.w(TAG, "selectTrack: Track #" + index + " is not an audio track!");
            } else {
                postUrgentMessage(mMasterHandler.obtainMessage(
                        MasterHandler.SELECT_TRACK, index, 0, format));
            }
        }
    }

    @Override
    public final void deselectTrack(int index) {
        ensurePrepared();
        onDeselectTrack(index);
    }

    /**
     * deSelectTrack() can be done automatically, so nothing should done there
     */
    protected void onDeselectTrack(int index) {
        Log.w(TAG, "deselectTrack() is not supported by this backend. " +
                "Use selectTrack() will deselect current selected track automatically.");
        // It is deselected when the alternative track is selected.
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        this.mDataSource = dataSource;
    }

    @Override
    public void setAudioStreamType(int stream) {
        mAudioStreamType = stream;
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
        mVideoView = videoView;
        mVideoPresenter.setVideoView(videoView);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // The flag is stored even without a view, but it has an effect only through
        // updateSurfaceScreenOn, which needs mVideoView.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mVideoView == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective " +
                        "without a VideoView");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * Runs on the view's thread and keeps the screen on only while the flag is set and playback is
     * running.
     */
    private final Runnable mUpdateSurfaceScreenOnTask = new Runnable() {
        @Override
        public void run() {
            if (mVideoView != null) {
                mVideoView.setKeepScreenOn(mScreenOnWhilePlaying && isPlaying());
            }
        }
    };

    private void updateSurfaceScreenOn() {
        if (mVideoView != null) {
            mVideoView.post(mUpdateSurfaceScreenOnTask);
        }
    }

    @Override
    @Deprecated
    public synchronized void setSurface(Surface surface) {
        Log.w(TAG, "setSurface() is called! " +
                        "You must call it again whenever the surface is destroyed and/or " +
                        "created. Otherwise the video will stop!"
        );

        // Hands the surface to the presenter, then recreates the decoder on it when
        // restartVideoDecoder's conditions allow.
        mVideoPresenter.setSurface(surface);
        restartVideoDecoder(surface);
    }

    @Override
    public synchronized void setDisplay(SurfaceHolder sh) {
        mVideoPresenter.setSurfaceHolder(sh);
        setSurfaceHolder(sh);
    }

    /**
     * Moves mSurfaceCallback from the old holder to the new one and restarts the decoder on the
     * new surface, or with null when the holder is cleared. Passing the current holder again does
     * nothing.
     */
    private void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (mSurfaceHolder != surfaceHolder) {
            if (mSurfaceHolder != null) {
                mSurfaceHolder.removeCallback(mSurfaceCallback);
            }

            mSurfaceHolder = surfaceHolder;
            if (mSurfaceHolder != null) {
                mSurfaceHolder.addCallback(mSurfaceCallback);
                restartVideoDecoder(mSurfaceHolder.getSurface());
            } else {
                restartVideoDecoder(null);
            }
        }
    }

    private final SurfaceCallback mSurfaceCallback = new SurfaceCallback(this);

    @Override
    public void setVideoScalingMode(int mode) {
        Log.w(TAG, "setVideoScalingMode() is called, this feature may " +
                "not play well with CLVideoView.");
        // Only stored here; initVideoDecoder applies it the next time a decoder is created on a
        // surface.
        mVideoScalingMode = mode;
    }

    private void ensurePrepared() {
        // Guards the public calls that need decoders and threads; PREPARED is set only by a
        // successful init and cleared by stop.
        if (!mState.contains(State.PREPARED)) {
            throw new IllegalStateException("MediaSession has not been prepared yet!");
        }
    }

    public CLTimedTextRenderer getTimedTextRenderer() {
        return mVideoPresenter.getTimedTextRenderer();
    }

    @Override
    public void setPlaybackRate(int rate) {
        // Rate control belongs to the audio renderer, so these rate methods throw
        // IllegalStateException until the first decoded audio buffer has created it.
        if (null == mAudioRenderer) {
            throw new IllegalStateException();
        }
        mAudioRenderer.setRate(rate);
    }

    @Override
    public int getPlaybackRate() {
        if (null == mAudioRenderer) {
            throw new IllegalStateException();
        }
        return mAudioRenderer.getRate();
    }

    @Override
    public int[] getRateChangeCapability() {
        if (null == mAudioRenderer) {
            throw new IllegalStateException();
        }
        return mAudioRenderer.getRateChangeCaps();
    }

    @Override
    public void forwardStep() {
    }

    @Override
    public void backwardStep() {
    }

    @Override
    public Bitmap captureFrame() {
        if (mVideoPresenter == null) {
            throw new RuntimeException(new IllegalStateException("VideoPresenter not available"));
        }
        return mVideoPresenter.captureFrame();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        throw new UnsupportedOperationException("setWakeMode() is unsupported!");
    }

    /**
     * Looks up the equalizer as a post-processor of the current renderer. It throws a
     * RuntimeException wrapping IllegalStateException when either one is missing. The five
     * equalizer methods below all delegate through it.
     */
    private AudioEqualizer ensureEqualizerAvailable() {
        if (mAudioRenderer == null) {
            throw new RuntimeException(new IllegalStateException("AudioRenderer not available"));
        }

        AudioEqualizer eq = (AudioEqualizer)mAudioRenderer.getPostProcessorInterface(
                AudioEqualizer.class);
        if (eq == null) {
            throw new RuntimeException(new IllegalStateException("AudioEqualizer not available"));
        }

        return eq;
    }

    @Override
    public void setPreamp(float amp) {
        ensureEqualizerAvailable().setPreamp(amp);
    }

    @Override
    public void setBandAmp(Map bands) {
        ensureEqualizerAvailable().setBandAmp(bands);
    }

    @Override
    public void configureEqualizer(String name, String data) {
        ensureEqualizerAvailable().configureEqualizer(name, data);
    }

    @Override
    public float getPreamp() {
        return ensureEqualizerAvailable().getPreamp();
    }

    @Override
    public Map getBands() {
        return ensureEqualizerAvailable().getBands();
    }
}
