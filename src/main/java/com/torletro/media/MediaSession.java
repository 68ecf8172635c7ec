/*
 * Plays a media source by pairing an extractor and a decoder for one video and one audio stream,
 * each driven by its own handler thread. Preparation runs on the video thread: it waits for a
 * surface if needed, picks the first decodable audio and video tracks and reports the outcome
 * through mHandler. While PLAYING, the video thread polls every 10 ms, holds at most one decoded
 * frame and renders or drops it against a clock taken from the audio renderer or the system clock;
 * the audio thread polls every 5 ms and feeds decoded or raw samples to the renderer. Seeks are
 * queued as SeekCommand objects, done first by video and then by audio at the time of the frame
 * video landed on. mVideoLock and mAudioLock guard each stream's objects, and the StateSet flags
 * coordinate the threads.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.StateSet.State;
import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.utility.FrameCounter;
import com.torletro.media.utility.LimitingCounter;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.CLVideoView.RenderMode;
import com.torletro.media.video.VideoPresenter;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaSession extends MediaSessionAdaptor implements AdvancedPlayer {

    // ============================================================================================
    // Constants, Initializers, and Instance Variables
    // ============================================================================================

    private static final String TAG = "MediaSession";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_NO_VIDEO = false;
    private static final boolean DEBUG_NO_AUDIO = false;
    private static final boolean DEBUG_SYNC = false;
    private static final boolean DEBUG_SEEK = false;
    private static final boolean DEBUG_SEEK_OR_SYNC = false;
    private static final boolean DEBUG_FPS = false;
    public static final int AUDIO_EVENT_INTERVAL = 5; // ms
    public static final int VIDEO_EVENT_INTERVAL = 10; // ms
    private static final int VIDEO_DECODE_TIMEOUT = 100; // ms
    private static final int THRESHOLD_OUT_OF_SYNC = 5; // at most 5 late
                                                        // frames allowed
    private static final int SEEK_WORKAROUND_ATTEMPTS = 10;
    /**
     * A post-seek frame counts as landed only if its timestamp is within 5,000,000 us (5 s) of the
     * target, unless video is at EOS; up to SEEK_WORKAROUND_ATTEMPTS decode rounds are tried.
     */
    private static final long SEEK_WORKAROUND_THRESHOLD_US = 5000000L;
    /**
     * Shared empty result used before preparation, after stop and when reflection fails, so
     * getTrackInfo has an array to return in those cases.
     */
    private static final MediaPlayer.TrackInfo[] EMPTY_TRACK_INFO = new MediaPlayer.TrackInfo[0];
    private static final RenderMode DEFAULT_RENDER_MODE = RenderMode.EGL_IMAGE_EXTERNAL;
    private final FrameCounter mFrameCounter = new FrameCounter(TAG);
    protected final StateSet mState = new StateSet();
    private SurfaceHolder mSurfaceHolder;
    protected DataSource mDataSource;
    protected CLMediaExtractor mVideoSource;
    protected CLMediaExtractor mAudioSource;
    protected MediaPlayer.TrackInfo mTrackInfo[] = EMPTY_TRACK_INFO;
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;
    private final SystemTimeSource mSystemTimeSource = new SystemTimeSource();
    protected AudioRenderer mAudioRenderer;
    CLVideoView mVideoView;
    protected int mVideoWidth;
    protected int mVideoHeight;
    protected int mDuration;
    boolean mScreenOnWhilePlaying;
    /**
     * Container track indices of the chosen streams, -1 while a stream has no track; the topology
     * checks test them.
     */
    protected int mActiveVideoIndex = -1;
    protected int mActiveAudioIndex = -1;
    /**
     * Index of the one decoded video output buffer held back for rendering, with its BufferInfo
     * copied into mLastVideoOutputBufferInfo; MediaCodec.INFO_TRY_AGAIN_LATER (-1) doubles as the
     * marker for no held frame.
     */
    private int mLastVideoOutputBufferIndex = -1;
    private final BufferInfo mLastVideoOutputBufferInfo = new BufferInfo();
    private final LimitingCounter mOutOfSyncCounter = new LimitingCounter(THRESHOLD_OUT_OF_SYNC);
    private int mVideoScalingMode;
    private long mLastAudioTime;
    /**
     * Milliseconds spent waiting for the first frame after start or a seek, raised by
     * VIDEO_EVENT_INTERVAL on each video event while FIRST_FRAME is set.
     */
    private int mWaitFirstFrameTime;
    /**
     * Frames rendered since the last drop; a late frame is dropped only while this is above zero,
     * so two frames in a row are never dropped.
     */
    private long mSinceLastDropped;
    /**
     * Each event thread holds its stream's lock for a whole event, and stream set-up and tear-down
     * take the same lock, so an event does not run against a stream being rebuilt. Both are
     * reentrant, which nested calls such as initAudioStream into uninitAudioStream rely on.
     */
    protected final ReentrantLock mAudioLock = new ReentrantLock();
    protected final ReentrantLock mVideoLock = new ReentrantLock();

    protected CLMediaCodec mAudioCodec;
    protected ByteBuffer mAudioInputBuffers[];
    private ByteBuffer mAudioOutputBuffers[];
    private final BufferInfo mAudioBufferInfo = new BufferInfo();
    private MediaFormat mAudioOutputFormat;
    private ByteBuffer mAudioRawBuffer;
    /**
     * True when the track is raw PCM: there is no audio codec and samples go from the extractor
     * through mAudioRawBuffer straight to the renderer.
     */
    private boolean mAudioIsRaw;

    protected CLMediaCodec mVideoCodec;
    protected ByteBuffer mVideoInputBuffers[];
    private ByteBuffer mVideoOutputBuffers[];
    private final BufferInfo mVideoBufferInfo = new BufferInfo();
    protected final VideoPresenter mVideoPresenter = new VideoPresenter();
    protected RenderMode mRenderMode = DEFAULT_RENDER_MODE;
    /**
     * Position override in microseconds, set to a seek target so getCurrentPosition reports it at
     * once; -1 means none, and rendering a video frame or filling audio output resets it. Volatile
     * because it is written and read from several threads.
     */
    private volatile long mCurrentPosition = -1;
    private MediaFormat mVideoOutputFormat;
    private MediaFormat mVideoInputFormat;
    private Handler mVideoEventHandler;
    private Handler mAudioEventHandler;
    /**
     * Latest seek request not yet started; a newer seekToUs replaces it, and an event thread moves
     * it into mCurrentSeekCmd only when no seek is in progress.
     */
    private SeekCommand mPendingSeekCmd;
    private SeekCommand mCurrentSeekCmd;
    /**
     * Keeps finishSeekIfNecessary from sending the seek notification more than once; only onSeekTo
     * clears it.
     */
    private boolean mSeekNotificationSent;
    private final SurfaceCallback mSurfaceCallback = new SurfaceCallback(this);

    public Set getState() {
        return mState.view();
    }

    @Override
    public boolean isPlaying() {
        return getState().contains(State.PLAYING);
    }

    // This method is callback from audio and video handlers
    protected void checkAndNotifyStreamDoneEvent(State state) {
        Log.d(TAG, "checkAndNotifyStreamDoneEvent " + state);
        // Once AT_EOS is set the rest is skipped, so completion is signalled once until a seek
        // clears the EOS flags.
        if (!mState.contains(State.AT_EOS)) {
            mState.add(state);

            // A stream that is not set up counts as already finished; for an audio-only file
            // VIDEO_AT_EOS is added here, so the audio stream's own EOS is enough to reach AT_EOS.
            if (!isAudioTopologyComplete()) {
                mState.add(State.AUDIO_AT_EOS);
            }
            if (!isVideoTopologyComplete()) {
                mState.add(State.VIDEO_AT_EOS);
            }

            if (!mState.contains(State.AT_EOS)
                    && mState.contains(State.AUDIO_AT_EOS)
                    && mState.contains(State.VIDEO_AT_EOS)) {
                Log.d(TAG, "AT_EOS");

                mState.add(State.AT_EOS);
                // pause removes PLAYING, which stops both event loops from re-posting themselves.
                pause();

                // Notify completion
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Video counts only with a selected track and a live decoder, so a decoder torn down for a
     * null surface makes this false and audio then takes over seek start-up and EOS handling.
     */
    private boolean isVideoTopologyComplete() {
        return mActiveVideoIndex >= 0 && mVideoCodec != null;
    }

    private boolean isAudioTopologyComplete() {
        // Raw PCM needs no codec, so either a codec or mAudioIsRaw is enough, but a renderer is
        // required in both cases.
        return mActiveAudioIndex >= 0 && (mAudioIsRaw || mAudioCodec != null) && mAudioRenderer != null;
    }

    private boolean needSeekVideo() {
        // True from the moment a seek is adopted until the video side has handled it.
        return mCurrentSeekCmd != null
                && mCurrentSeekCmd.getProgress() == SeekProgress.INITIAL;
    }

    private boolean needSeekAudio() {
        // Audio seeks only for the two VIDEO_AUDIO types, and only after video has landed, so
        // audio can follow the frame actually reached; with no video it goes at once. VIDEO_ONLY
        // seeks leave audio alone.
        return mCurrentSeekCmd != null
                && EnumSet.of(SeekType.VIDEO_AUDIO, SeekType.VIDEO_AUDIO_PREVIOUS_SYNC).contains(mCurrentSeekCmd.getType())
                && (mCurrentSeekCmd.getProgress() == SeekProgress.VIDEO_FRAME_SEEKED || !isVideoTopologyComplete());
    }

    // ============================================================================================
    // Event Handling
    // ============================================================================================

    private static Handler newHandlerThread(String name, Handler.Callback callback) {
        // Each handler gets its own started thread; releaseTimers later quits these loopers.
        HandlerThread t = new HandlerThread(name);
        t.start();
        return new Handler(t.getLooper(), callback);
    }

    private void initHandlers() {
        // Handlers are reused across prepares; stop quits them and clears the fields, so the next
        // prepareAsync builds fresh threads.
        if (mVideoEventHandler == null) {
            mVideoEventHandler = newHandlerThread("MediaSession.Video", new VideoEventHandler(this));
        }
        if (mAudioEventHandler == null) {
            mAudioEventHandler = newHandlerThread("MediaSession.Audio", new AudioEventHandler(this));
        }
        onInitHandlers(mAudioEventHandler.getLooper(), mVideoEventHandler.getLooper());
    }

    protected void onInitHandlers(Looper audioLooper, Looper videoLooper) {
        // Do nothing
    }

    private void postNextVideoEvent(int delayMillis) {
        // Event loops re-arm only while PLAYING; once pause removes the flag, the running event
        // posts nothing and the loop ends.
        if (mState.contains(State.PLAYING)) {
            mVideoEventHandler.sendEmptyMessageDelayed(VideoEventHandler.PROCESS_VIDEO, delayMillis);
        }
    }

    private void postNextAudioEvent(int delayMillis) {
        if (mState.contains(State.PLAYING)) {
            mAudioEventHandler.sendEmptyMessageDelayed(AudioEventHandler.PROCESS_AUDIO, delayMillis);
        }
    }

    // It is possible that the surface is removed by system but mSurfaceHolder is not notified yet
    private boolean isValidSurface() {
        Surface surface = mSurfaceHolder.getSurface();
        return surface != null && surface.isValid();
    }

    /**
     * Synchronized because wait() needs the session's monitor; SurfaceCallback takes the same
     * monitor to clear WANT_SURFACE and call notifyAll.
     */
    private synchronized void prepareVideoPresenter() throws InterruptedException {
        mRenderMode = DEFAULT_RENDER_MODE;
        mVideoPresenter.setRenderMode(mRenderMode);
        setSurfaceHolder(mVideoPresenter.getSurfaceHolder());

        // Ensure surface available before initializing video decoder
        if (mSurfaceHolder != null && !isValidSurface()) {
            Log.w(TAG, "Surface is not avaliable yet!");
            mState.add(State.WANT_SURFACE);
            // The loop rechecks after every wake-up, so an early or spurious notify just waits
            // again; there is no timeout, so prepare() on the caller side may give up after 15 s
            // while this thread keeps waiting.
            while (!isValidSurface()) {
                wait();
            }
            Log.i(TAG, "Surface is avaliable now, here we go!");
        }
    }

    private void checkVideoPresenter() {
        // A codec that cannot render to the presenter's input surface switches the presenter to
        // GLES20 mode and its holder; restartVideoDecoder skips such a codec, so swapping the
        // holder only moves the surface callback.
        if (mVideoCodec != null && !mVideoCodec.canRenderToInputSurface()) {
            mRenderMode = RenderMode.GLES20;
            mVideoPresenter.setRenderMode(mRenderMode);
            setSurfaceHolder(mVideoPresenter.getSurfaceHolder());
        }
    }

    private void initAudioBuffers() {
        // A null codec clears the cached arrays, so raw audio and torn-down streams keep no
        // buffers from an old codec.
        mAudioInputBuffers = mAudioCodec != null ? mAudioCodec.getInputBuffers() : null;
        mAudioOutputBuffers = mAudioCodec != null ? mAudioCodec.getOutputBuffers() : null;
    }

    private void initVideoBuffers() {
        mVideoInputBuffers = mVideoCodec != null ? mVideoCodec.getInputBuffers() : null;
        mVideoOutputBuffers = mVideoCodec != null ? mVideoCodec.getOutputBuffers() : null;
    }

    /**
     * Runs on the video thread from the INIT message; any Throwable, including a failed track
     * search in onInit, ends in PREPARE_CANCELLED instead of PREPARED.
     */
    final void init() {
        try {
            prepareVideoPresenter();
            onInit();
            checkVideoPresenter();

            // Change state to prepared
            mState.remove(State.PREPARING);
            // Removing PREPARING is what releases a caller blocked in prepare().
            mState.add(State.PREPARED);

            // Notify MediaPlayer that prepare is done
            mHandler.sendEmptyMessage(1);

            // Notify MediaPlayer what audio track was selected during prepare phase
            if (mActiveAudioIndex >= 0) {
                mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mActiveAudioIndex));
            }
        } catch (Throwable e) {
            Log.e(TAG, "init", e);
            mState.remove(State.PREPARING);
            mState.add(State.PREPARE_CANCELLED);
            mHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Opens a separate extractor only to inspect formats; each chosen stream gets its own
     * extractor from initAudioStream or initVideoStream, and this one is released at the end.
     */
    protected void onInit() {
        Log.v(TAG, "onInit");
        CLMediaExtractor sniffer = CLMediaExtractor.create(mDataSource);
        List<Integer> failedAudioTracks = new ArrayList<Integer>();
        List<Integer> failedVideoTracks = new ArrayList<Integer>();
        boolean hasVideo = false;
        for (int i = 0; i < sniffer.getTrackCount(); i++) {
            MediaFormat format = sniffer.getTrackFormat(i);
            // Audio tracks are tried in order only until one yields a renderer, so the first
            // decodable audio track wins and later ones are not opened.
            if (mAudioRenderer == null && CLMediaFormat.isAudio(format)) {
                if (initAudioStream(i, format)) {
                    mActiveAudioIndex = i;
                    Log.d(TAG, "[onInit] mActiveAudioIndex: " + i);
                } else {
                    failedAudioTracks.add(i);
                }
            }
            if (!hasVideo && CLMediaFormat.isVideo(format)) {
                if (initVideoStream(i, format)) {
                    mActiveVideoIndex = i;
                    hasVideo = true;
                    Log.d(TAG, "[onInit] mActiveVideoIndex: " + i);
                } else {
                    failedVideoTracks.add(i);
                }
            }
            // Stops scanning once both streams are chosen, so remaining tracks are never opened.
            if (mAudioRenderer != null && hasVideo) {
                break;
            }
        }

        // Throw exceptions if need
        Log.w(TAG, "init fail tracks A = " + failedAudioTracks + ", V = " + failedVideoTracks);
        // Fails when nothing plays, or when video tracks exist but none decoded; an audio-only
        // file has no failed video tracks and passes. For example, audio decodes and the single
        // video track fails: the second exception is thrown.
        if (!hasVideo) {
            if (mAudioRenderer == null) {
                throw new IllegalStateException("No vaild audio and video stream.");
            } else if (!failedVideoTracks.isEmpty()) {
                throw new IllegalStateException("No vaild video stream.");
            }
        }

        // Built after the streams are chosen because getTrackFormat reads from their extractors.
        mTrackInfo = createTrackInfo();

        // Notify license error
        for (Integer index : failedAudioTracks) {
            String mime = ContentType.getCanonicalType(sniffer.getTrackFormat(index).getString(MediaFormat.KEY_MIME));
            // Reported only when no audio stream was set up, and only for the first failed audio
            // track whose canonical MIME type StaticConfig.hasInAppPurchase accepts.
            if (mAudioRenderer == null) {
                if (StaticConfig.hasInAppPurchase(mime)) {
                    mHandler.sendMessage(mHandler.obtainMessage(100, 5204, InsufficientLicenseException.Component.of(mime).ordinal()));
                    break;
                }
            }
        }
        sniffer.release();

        dumpTopologyInfo("onInit done");
    }

    private void dumpTopologyInfo(String event) {
        // Ensure no dump method crashes here
        try {
            Log.d(TAG, "==========" + event + "==========");
            if (mActiveVideoIndex != -1) {
                Log.d(TAG, "[Video] Track index: " + mActiveVideoIndex);
                Log.d(TAG, "[Video] Extractor: " + mVideoSource.toString());
                Log.d(TAG, "[Video] Codec: " +  mVideoCodec.toString());
                if (mVideoInputFormat != null) {
                    Log.d(TAG, "[Video] Input Format: " +  mVideoInputFormat.toString());
                }
                if (mVideoOutputFormat != null) {
                    Log.d(TAG, "[Video] Output Format: " +  mVideoOutputFormat.toString());
                }
            }
            if (mActiveAudioIndex != -1) {
                Log.d(TAG, "[Audio] Track index: " + mActiveAudioIndex);
                Log.d(TAG, "[Audio] Extractor: " + mAudioSource.toString());
                Log.d(TAG, "[Audio] Codec: " +  mAudioCodec.toString());
                if (mAudioOutputFormat != null) {
                    Log.d(TAG, "[Audio] Output Format:" + mAudioOutputFormat.toString());
                }
            }
            Log.d(TAG, "=================================");
        } catch (Throwable t) {
            // Ignore any error
        }
    }

    // ============================================================================================
    // MediaPlayerControl Implementation
    // ============================================================================================

    @Override
    public void prepare() {
        // Reuses the asynchronous path, then blocks up to 15000 ms for PREPARING to clear; init
        // clears it on success and on failure, so a failed init returns normally here and leaves
        // PREPARE_CANCELLED set.
        prepareAsync();

        // Block here until prepare() finished
        if (!mState.waitNoneOf(15000, State.PREPARING)) {
            throw new IllegalStateException("prepare() timeout!");
        }
    }

    @Override
    public synchronized void prepareAsync() {
        initHandlers();
        mState.add(State.PREPARING);
        mState.remove(State.PREPARED);
        mState.remove(State.PREPARE_CANCELLED);
        mVideoEventHandler.sendEmptyMessage(VideoEventHandler.INIT);
    }

    private boolean initAudioDecoder(MediaFormat format) {
        boolean result = true;
        String mime = format.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, String.format("MIME TYPE: %s", mime));
        // Raw PCM skips the codec; this 8192-byte direct buffer receives one extractor sample at a
        // time in fillAudioOutputBufferFromExtractor.
        if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime)) {
            mAudioIsRaw = true;
            mAudioRawBuffer = ByteBuffer.allocateDirect(8192);
        } else {
            mAudioIsRaw = false;
            try {
                mAudioCodec = CLMediaCodec.createDecoderByType(mime);
            } catch (IllegalStateException e) {
                Log.d(TAG, "Cannot decode " + mime);
                return false;
            }
            updateMediaDuration(format);
            mAudioCodec.configure(format, null, null, 0);
            mAudioCodec.start();
            initAudioBuffers();
        }
        return result;
    }

    private boolean initAudioStream(int index, MediaFormat format) {
        CLMediaExtractor selector = CLMediaExtractor.create(mDataSource);
        selector.selectTrack(index);
        return initAudioStream(selector, format);
    }

    /**
     * Keeps selector as mAudioSource on success. The current audio stream is torn down first, so a
     * failed call leaves no audio at all, which is why onSelectAudioTrack rebuilds the old track
     * in that case.
     */
    protected final boolean initAudioStream(CLMediaExtractor selector, MediaFormat format) {
        boolean result = false;
        mAudioLock.lock();
        try {
            uninitAudioStream();

            if (!initAudioDecoder(format)) {
                // While preparing, failures are only collected by onInit; once PREPARED, each
                // failure is reported to mHandler at once.
                if (mState.contains(State.PREPARED)) {
                    mHandler.sendMessage(mHandler.obtainMessage(100, 5203, 0));
                }
                uninitAudioStream();
                return false;
            }

            mAudioSource = selector;
            mAudioRenderer = new AudioRenderer(mAudioStreamType, isVideoTopologyComplete());
            mAudioOutputFormat = mAudioRenderer.InitAudioOutput(format, DEBUG_NO_AUDIO);
            // A renderer that cannot produce an output format is discarded, and the finally block
            // then tears down the codec and extractor as well.
            if (mAudioOutputFormat == null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
                return false;
            }
            result = true;
        } catch (InsufficientLicenseException e) {
            // Notify the license error
            if (mState.contains(State.PREPARED)) {
                mHandler.sendMessage(mHandler.obtainMessage(100, 5204, e.getComponent().ordinal()));
            }
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "initAudioStream catch Throwable: ", t);
            return false;
        } finally {
            // Tear down a partially initialized stream
            if (!result) {
                uninitAudioStream();
            }
            mAudioLock.unlock();
        }
        return true;
    }

    /**
     * Each resource is released only if present, so this can run with nothing set up; the lock is
     * reentrant, so callers already holding it do not block.
     */
    private void uninitAudioStream() {
        mAudioLock.lock();
        try {
            mAudioOutputFormat = null;
            mAudioIsRaw = false;
            mAudioRawBuffer = null;
            if (mAudioSource != null) {
                mAudioSource.release();
                mAudioSource = null;
            }
            if (mAudioRenderer != null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
            }
            if (mAudioCodec != null) {
                mAudioCodec.stop();
                mAudioCodec.release();
                mAudioCodec = null;
            }
            // Runs after mAudioCodec is null, so this clears the cached buffer arrays.
            initAudioBuffers();
        } finally {
            mAudioLock.unlock();
        }

    }

    /**
     * Reads the MIME type from mVideoInputFormat, so initVideoStream must set that field first; a
     * null surface is accepted and configures the decoder without one.
     */
    private boolean initVideoDecoder(Surface surface) {
        Log.d(TAG, "ENTER initVideoDecoder " + surface);

        boolean result = true;

        String mime = mVideoInputFormat.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, String.format("MIME TYPE: %s", mime));

        try {
            mVideoCodec = CLMediaCodec.createDecoderByType(mime);
        } catch (IllegalStateException e) {
            Log.d(TAG, "Cannot decode " + mime);
            return false;
        }

        mVideoCodec.configure(mVideoInputFormat, surface, null, 0);
        // The scaling mode needs an output surface, and 0 means none was set through
        // setVideoScalingMode.
        if (surface != null && mVideoScalingMode != 0) {
            mVideoCodec.setVideoScalingMode(mVideoScalingMode);
        }
        mVideoCodec.start();
        initVideoBuffers();

        Log.d(TAG, "LEAVE initVideoDecoder");
        return result;

    }

    private void uninitVideoDecoder() {
        if (mVideoCodec != null) {
            mVideoOutputFormat = null;
            // Must run while mVideoCodec is still live, since the held buffer belongs to it; this
            // also resets the held index to none so it does not carry over to a new decoder.
            releaseVideoFrame(mLastVideoOutputBufferIndex); // Release the held output frame
            mVideoCodec.stop();
            mVideoCodec.release();
            mVideoCodec = null;
            initVideoBuffers();
        }
    }

    // This is used to pause/resume seamlessly when surface is changed.
    final void restartVideoDecoder(Surface surface) {
        mVideoLock.lock();
        try {
            // With no stream there is nothing to restart, and a codec that cannot render to the
            // input surface draws through GLES20 and is left untouched.
            if (mVideoInputFormat == null || (mVideoCodec != null && !mVideoCodec.canRenderToInputSurface())) {
                return;
            }
            uninitVideoDecoder();
            // A null surface leaves the decoder torn down until another surface arrives, and
            // isVideoTopologyComplete is false meanwhile.
            if (surface == null) {
                return;
            }
            initVideoDecoder(surface);
            // The restarted decoder starts over, so seek back to the current position.
            seekToUs(Math.max(mVideoPresenter.getCurrentPosition(), 0), SeekType.VIDEO_AUDIO);
        } finally {
            mVideoLock.unlock();
        }
    }

    private boolean initVideoStream(int index, MediaFormat format) {
        CLMediaExtractor selector = CLMediaExtractor.create(mDataSource);
        selector.selectTrack(index);
        return initVideoStream(selector, format);
    }

    /**
     * Assigns mVideoSource before anything can fail so the finally block's uninitVideoStream
     * releases selector on failure; on success the extractor, format and decoder stay with the
     * session until the next uninit.
     */
    protected final boolean initVideoStream(CLMediaExtractor selector, MediaFormat format) {
        boolean result = false;
        mVideoLock.lock();
        try {
            uninitVideoStream();
            mVideoSource = selector;
            // Either stream's format can raise mDuration but never lower it.
            updateMediaDuration(format);
            mVideoInputFormat = format;
            if (!initVideoDecoder(mVideoPresenter.getSurface())) {
                return false;
            }
            // Reports the container's width and height; a later INFO_OUTPUT_FORMAT_CHANGED reports
            // the decoder's output size again.
            notifyVideoSizeChanged(mVideoInputFormat);
            result = true;
        } catch (Throwable t) {
            Log.e(TAG, "initVideoStream", t);
            return false;
        } finally {
            // Tear down a partially initialized stream
            if (!result) {
                uninitVideoStream();
            }
            mVideoLock.unlock();
        }
        return true;
    }

    private void uninitVideoStream() {
        mVideoLock.lock();
        try {
            mVideoWidth = 0;
            mVideoHeight = 0;
            mVideoInputFormat = null;
            uninitVideoDecoder();
            if (mVideoSource != null) {
                mVideoSource.release();
                mVideoSource = null;
            }
        } finally {
            mVideoLock.unlock();
        }
    }

    protected void notifyVideoSizeChanged(MediaFormat format) {
        mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        mHandler.sendMessage(mHandler.obtainMessage(5, mVideoWidth, mVideoHeight));
    }

    /**
     * Rendering hands the buffer to the presenter with its timestamp; otherwise it goes back to
     * the codec unrendered.
     */
    private void renderAndReleaseVideoFrame(int outIndex, boolean render, long timestampUs) {
        if (render) {
            mVideoPresenter.render(mVideoCodec, mVideoOutputBuffers[outIndex], outIndex, timestampUs);
        } else {
            mVideoCodec.releaseOutputBuffer(outIndex, false);
        }
    }

    // Renders or drops the given output buffer, dropping any other held buffer first
    private void releaseVideoFrame(int outIndex, boolean render, long timestampUs) {
        mVideoLock.lock();
        try {
            // No codec or a negative index, including the no-frame marker, does nothing.
            if (mVideoCodec == null || outIndex < 0) {
                return;
            }

        // Three cases keep at most one buffer held: with none held, outIndex is handled directly;
        // with outIndex itself held, it is handled and the slot cleared; with another buffer held,
        // that one is dropped unrendered first. For example, held 3 and outIndex 5: buffer 3 is
        // released without rendering, then 5 is rendered or dropped.
        if (mLastVideoOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Release and render current frame
            renderAndReleaseVideoFrame(outIndex, render, timestampUs);
        } else if (outIndex == mLastVideoOutputBufferIndex) {
            // Render current frame
            renderAndReleaseVideoFrame(mLastVideoOutputBufferIndex, render, timestampUs);
            mLastVideoOutputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
            mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
        } else {
            // Skip current frame
            mVideoCodec.releaseOutputBuffer(mLastVideoOutputBufferIndex, false);
            mLastVideoOutputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
            mLastVideoOutputBufferInfo.set(0, 0, 0, 0);

            // Render current frame
            renderAndReleaseVideoFrame(outIndex, render, timestampUs);
        }
        } finally {
            mVideoLock.unlock();
        }
    }

    private void renderVideoFrame(int outIndex, long timestampUs) {
        // Clearing the override hands position reporting back to the presenter once real frames
        // are shown.
        mCurrentPosition = -1;
        releaseVideoFrame(outIndex, true, timestampUs);
    }
    
    private void releaseVideoFrame(int outIndex) {
        releaseVideoFrame(outIndex, false, -1);
    }

    final void onVideoEvent() {
        // A message that arrives after pause does nothing and posts nothing.
        if (!mState.contains(State.PLAYING)) {
            Log.w(TAG, "[onVideoEvent] not playing");
            return;
        }
        mVideoLock.lock();
        try {
            boolean finishSeek = false;
            if (mVideoSource == null || mVideoCodec == null) {
                Log.w(TAG, "[onVideoEvent] Video not ready");
                return;
            }

            // A new seek is adopted only between seeks, so a request arriving mid-seek waits in
            // mPendingSeekCmd until the current one finishes.
            if (mCurrentSeekCmd == null) {
                // Immediate start seeking
                mCurrentSeekCmd = mPendingSeekCmd;
                mPendingSeekCmd = null;
            }
            
            // While a frame is held, an event only retries syncing it and decodes nothing more, so
            // an early frame stays held until its time comes; during a seek, the frame video
            // landed on is re-synced this way while audio catches up.
            if (mCurrentSeekCmd == null || mCurrentSeekCmd.getProgress() == SeekProgress.VIDEO_FRAME_SEEKED) {
                // Render current frame to screen
                if (mLastVideoOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                    return;
                }
            }
        
            // Whenever isVideoTopologyComplete holds, only this thread adopts and starts seeks;
            // the audio thread takes them only when there is no video.
            if (needSeekVideo()) {
                int seekMode;
                switch (mCurrentSeekCmd.getType()) {
                case VIDEO_AUDIO_PREVIOUS_SYNC:
                    seekMode = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
                    break;
                case VIDEO_ONLY:
                    seekMode = MediaExtractor.SEEK_TO_NEXT_SYNC;
                    break;
                case VIDEO_AUDIO:
                default:
                    seekMode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
                    break;
                }
                // Drops the held frame before the flush so no index from before the flush
                // survives.
                releaseVideoFrame(mLastVideoOutputBufferIndex);
                mVideoCodec.flush();
                final long desiredVideoTimeUs = mCurrentSeekCmd.getTargetTimeUs();
                Log.d(TAG, "[onVideoEvent] seek video to " + desiredVideoTimeUs + " us");
                mVideoSource.seekTo(desiredVideoTimeUs, seekMode);

                // Retry until the decoder outputs a frame near the seek target
                for (int i = 0; i < SEEK_WORKAROUND_ATTEMPTS; i++) {
                    // Each round drops the previous candidate, queues one sample and polls without
                    // waiting; if nothing comes out it fills every free input buffer and waits up
                    // to 500,000 us. A frame 7,000,000 us from the target, with video not at EOS,
                    // is rejected and another round runs, up to 10 rounds.
                    releaseVideoFrame(mLastVideoOutputBufferIndex);
                    drainVideoInputBuffer(false);
                    if (fillVideoOutputBuffer(0) < 0) {
                        // The decoder is still busy
                        drainVideoInputBuffer(true);
                        if (fillVideoOutputBuffer(500000) < 0) {
                            // The decoder still can not decode new frame. Keep waiting.
                            Log.w(TAG, "[onVideoEvent] The decoder can not decode new frame");
                            continue;
                        }
                    }
                    if (!mState.contains(State.VIDEO_AT_EOS) && Math.abs(mLastVideoOutputBufferInfo.presentationTimeUs - desiredVideoTimeUs) >= SEEK_WORKAROUND_THRESHOLD_US) {
                        // The decoder sent a buffer that was displayed before seek. Ignore it.
                        Log.w(TAG, "[onVideoEvent] The decoder sent a buffer before seek. presentationTimeUs: " + mLastVideoOutputBufferInfo.presentationTimeUs);
                        continue;
                    }
                    break;
                }

                // If every round failed nothing is held, the clocks stay put and audio later seeks
                // to the requested time; otherwise the last kept frame is used even when it lies
                // outside the threshold.
                if (mLastVideoOutputBufferIndex >= 0) {
                    // Both clocks restart at the landed frame's time so that frame is judged
                    // neither late nor early.
                    mSystemTimeSource.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
                    if (mAudioRenderer != null) {
                        mAudioRenderer.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
                    }
                    mCurrentSeekCmd.setSeekedVideoTimeUs(mLastVideoOutputBufferInfo.presentationTimeUs);

                    Log.d(TAG, "[onVideoEvent] seek video completed at " + mCurrentSeekCmd.getSeekedVideoTimeUs());
                } else {
                    Log.w(TAG, "[onVideoEvent] decoding timed out after seek video!");
                }

                // Without an audio seek, the video side completes the seek
                if (mCurrentSeekCmd.getType() == SeekType.VIDEO_ONLY || mAudioRenderer == null) {
                    finishSeek = true;
                }

                // VIDEO_FRAME_SEEKED is what lets needSeekAudio start the audio half on the audio
                // thread.
                mCurrentSeekCmd.setProgress(SeekProgress.VIDEO_FRAME_SEEKED);
            } else {
                // Normal playback: queue at most one sample and poll output once without waiting.
                drainVideoInputBuffer(false);
                fillVideoOutputBuffer(0);
            }
        
            // Runs on every path, including right after a seek, so the landed frame can be shown
            // at once.
            syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);

            if (finishSeek) {
                finishSeekIfNecessary();
            }

            // syncAVSample clears FIRST_FRAME when a frame arrives, so this counts only while none
            // has.
            if (mState.contains(State.FIRST_FRAME)) {
                mWaitFirstFrameTime += VIDEO_EVENT_INTERVAL;
            } else {
                mWaitFirstFrameTime = 0;
            }
            
            if (!mState.contains(State.AUDIO_RUNNING)) {
                // Start audio if the first frame has not been shown for a while
                if (mWaitFirstFrameTime > VIDEO_DECODE_TIMEOUT) {
                    // Starts audio without picture after more than 100 ms, i.e. on the 11th event
                    // with no frame (11 x 10 = 110).
                    startAudioPlayer();
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "onVideoEvent", t);

            // Clear last screen
            releaseVideoFrame(mLastVideoOutputBufferIndex);

            // Ensure that the seeking flow is terminated
            if (needSeekVideo()) {
                finishSeekIfNecessary();
            }

            // Starts audio if it is not running, so a failing video stream still leaves sound
            // playing.
            if (!mState.contains(State.AUDIO_RUNNING)) {
                startAudioPlayer();
            }

            // Notify that the video decode failed through the video handler
            mVideoEventHandler.sendEmptyMessageDelayed(VideoEventHandler.VIDEO_DECODE_ERROR, 0);
        } finally {
            // Re-posts in finally even after a failure, so the loop runs on until pause;
            // postNextVideoEvent skips it once PLAYING is gone.
            postNextVideoEvent(VIDEO_EVENT_INTERVAL);
            mVideoLock.unlock();
        }
    }

    final void onAudioEvent(){
        if (!mState.contains(State.PLAYING)) {
            Log.w(TAG, "[onAudioEvent] not playing");
            return;
        }
        mAudioLock.lock();
        try {
            // Raw audio needs only the extractor, compressed audio also a codec; after
            // onAudioDecodeError tears the stream down, every event stops here.
            if (mAudioSource == null || (!mAudioIsRaw && mAudioCodec == null)) {
                Log.w(TAG, "[onAudioEvent] Audio not ready");
                return;
            }

            // With video present the video thread owns seek start-up; audio adopts pending seeks
            // only when there is no video.
            if (!isVideoTopologyComplete() && mCurrentSeekCmd == null) {
                // Immediate start seeking
                mCurrentSeekCmd = mPendingSeekCmd;
                mPendingSeekCmd = null;
            }
            
            if (needSeekAudio()) {
                if (mAudioCodec != null) {
                    // Raw audio has no codec to flush.
                    mAudioCodec.flush();
                }
                final long desiredAudioTimeUs = mCurrentSeekCmd.getTargetTimeUs();
                if (mAudioRenderer != null) {
                    mAudioRenderer.seekTo(desiredAudioTimeUs);
                }
                Log.d(TAG, "[onAudioEvent] seek audio to " + desiredAudioTimeUs + " us");
                mAudioSource.seekTo(desiredAudioTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                // Fill first audio output buffer to get the real beginning timestamp
                final int SEEK_TIMEOUT_US = 30000;

                // During a paused seek preview audio is positioned but not decoded, since only the
                // video frame is shown.
                if (!mState.contains(State.SEEK_PREVIEW)) {
                    drainAudioInputBuffer(true);
                    // Repeats until one output buffer reaches the renderer, so its clock picks up
                    // the real first timestamp after the sync point; each poll waits up to 30,000
                    // us, and only audio EOS ends the loop early. The raw path returns 0, so it
                    // stops after one read.
                    do {
                        if (fillAudioOutputBuffer(SEEK_TIMEOUT_US) >= 0) {
                            break;
                        }
                        drainAudioInputBuffer(true);
                    } while (!mState.contains(State.AUDIO_AT_EOS));
                }

                Log.d(TAG, "[onAudioEvent] seek audio completed");
                mCurrentSeekCmd.setProgress(SeekProgress.AUDIO_FRAME_SEEKED);
                // Audio is the last half of a VIDEO_AUDIO seek, so it completes the command.
                finishSeekIfNecessary();
            } else {
                // Outside seeks, fills every free input buffer, then polls output once without
                // waiting.
                if (!mState.contains(State.SEEK_PREVIEW)) {
                    drainAudioInputBuffer(true);
                    fillAudioOutputBuffer(0);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "onAudioEvent catch exception", t);

            // Ensure that the seeking flow is terminated
            if (needSeekAudio()) {
                finishSeekIfNecessary();
            }

            // Notify that the audio decode failed through the audio handler
            mAudioEventHandler.sendEmptyMessageDelayed(AudioEventHandler.AUDIO_DECODE_ERROR, 0);
        } finally {
            postNextAudioEvent(AUDIO_EVENT_INTERVAL);
            mAudioLock.unlock();
        }
    }

    /**
     * Runs on the audio thread from SELECT_TRACK; the old track's format is read first because
     * initAudioStream discards the current stream either way, and the old track may have to be
     * rebuilt.
     */
    final void onSelectAudioTrack(int trackIndex, MediaFormat mediaFormat) {
        Log.d(TAG, "onSelectAudioTrack " + trackIndex);

        final MediaFormat curMediaFormat = mAudioSource.getTrackFormat(mActiveAudioIndex);

        mAudioLock.lock();
        try {
            // Selecting the active track is a no-op.
            if (trackIndex == mActiveAudioIndex)
                return;

            // Taken before the rebuild, since for audio-only media the position comes from the
            // renderer that the rebuild replaces.
            long currentPositionUs = getCurrentPositionUs();

            boolean isInitSucceeded = initAudioStream(trackIndex, mediaFormat);

            if (!isInitSucceeded) {
                // Fallback to previous track
                isInitSucceeded = initAudioStream(mActiveAudioIndex, curMediaFormat);
            } else {
                mActiveAudioIndex = trackIndex;
            }

            if (!isInitSucceeded) {
                // Tell user no audio stream is available
                mHandler.sendMessage(mHandler.obtainMessage(100, 5203, 0));
                mActiveAudioIndex = -1;
                return;
            }

            // Moves the new extractor to the old playback position, e.g. 42,300,000 us, so
            // playback continues from there on the new track.
            mAudioSource.seekTo(currentPositionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            if (mActiveAudioIndex >= 0) {
                mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mActiveAudioIndex));
            }
        } finally {
            dumpTopologyInfo("onSelectAudioTrack");
            mAudioLock.unlock();
        }
    }

    final void onAudioDecodeError() {
        Log.w(TAG, "onAudioDecodeError need to uninit audio stream!");
        mVideoLock.lock();
        try {
            // Only tears down; isAudioTopologyComplete then turns false, so EOS logic treats audio
            // as finished and getTimeSource falls back to the system clock.
            uninitAudioStream();
        } finally {
            mVideoLock.unlock();
        }
    }

    final void onVideoDecodeError() {
        Log.w(TAG, "onVideoDecodeError");
        // Only forwards the failure to mHandler; the video loop keeps re-posting itself.
        mHandler.sendEmptyMessage(100);
    }

    protected void drainVideoInputBuffer(boolean blocking) {
        // An extractor with no more samples reports track index -1, and the stream is then marked
        // finished without feeding the codec.
        if (mVideoSource.getSampleTrackIndex() == -1) {
            Log.d(TAG, "[drainVideoInputBuffer] VIDEO_AT_EOS");
            checkAndNotifyStreamDoneEvent(State.VIDEO_AT_EOS);
        } else {
            drainInputBuffer(mVideoSource, mVideoCodec, blocking);
        }
    }

    protected void drainAudioInputBuffer(boolean blocking) {
        if (mAudioSource.getSampleTrackIndex() == -1) {
            Log.d(TAG, "[drainAudioInputBuffer] AUDIO_AT_EOS");
            checkAndNotifyStreamDoneEvent(State.AUDIO_AT_EOS);
        } else if (!mAudioIsRaw) {
            drainInputBuffer(mAudioSource, mAudioCodec, blocking);
        }
    }

    /**
     * blocking never waits: dequeueInputBuffer uses a 0 timeout, and blocking only repeats the
     * loop until no input buffer is free. Without it at most one sample is queued.
     */
    protected void drainInputBuffer(CLMediaExtractor extractor, CLMediaCodec codec, boolean blocking) {
        // Picks the cached buffer array by comparing codec with mAudioCodec, so only this
        // session's two codecs fit here.
        ByteBuffer inputBuffers[] = codec == mAudioCodec ? mAudioInputBuffers : mVideoInputBuffers;

        int inIndex;

        do {
            inIndex = codec.dequeueInputBuffer(0);
            if (inIndex < 0) {
                break;
            }

            boolean encounteredEOS = false;
            int inSize = extractor.readSampleData(inputBuffers[inIndex], 0);
            long presentationTimeUs;
            // At the end of data an empty buffer flagged END_OF_STREAM is queued so the decoder
            // can emit its last frames, and the extractor is not advanced.
            if (inSize < 0) {
                Log.d(TAG, "INPUT EOS");
                encounteredEOS = true;
                inSize = 0;
                presentationTimeUs = 0;
            } else {
                presentationTimeUs = extractor.getSampleTime();
            }

            int extractorSampleFlags = extractor.getSampleFlags();
            int bufferFlags = 0;
            // Carries the extractor's sync flag over to the codec buffer.
            if ((extractorSampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                bufferFlags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            }
            if (encounteredEOS) {
                bufferFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
            codec.queueInputBuffer(inIndex, 0, inSize, presentationTimeUs, bufferFlags);

            if (!encounteredEOS) {
                extractor.advance();
            }
        } while (blocking && inIndex >= 0);
    }

    /**
     * Polls once with timeoutUs; a new output buffer replaces the held one, which is dropped
     * unrendered, so only the newest decoded frame waits for syncAVSample.
     */
    private int fillVideoOutputBuffer(int timeoutUs) {
        int outIndex = mVideoCodec.dequeueOutputBuffer(mVideoBufferInfo, timeoutUs);

        if (outIndex >= 0) {            
            releaseVideoFrame(mLastVideoOutputBufferIndex);
            mLastVideoOutputBufferIndex = outIndex;
            CLMediaCodec.copyBufferInfo(mVideoBufferInfo, mLastVideoOutputBufferInfo);
        } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no op
        } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            // The output buffer arrays were replaced; refetch them before the next index lookup.
            initVideoBuffers();
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_FORMAT_CHANGED");
            // The decoder's output size may differ from the container's, so the presenter and
            // listeners get it again.
            mVideoOutputFormat = mVideoCodec.getOutputFormat();
            mVideoPresenter.onFormatChanged(mVideoOutputFormat);
            notifyVideoSizeChanged(mVideoOutputFormat);
            dumpTopologyInfo("INFO_OUTPUT_FORMAT_CHANGED");
        } else {
            // no op
        }
        // Checked on each poll, so the stream is marked finished when the decoder reports its
        // flagged final buffer.
        if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            checkAndNotifyStreamDoneEvent(State.VIDEO_AT_EOS);
        }

        // Negative values are MediaCodec INFO_ codes; onVideoEvent treats any of them as no new
        // frame.
        return outIndex;
    }

    /**
     * Empty buffers, such as a bare END_OF_STREAM marker, are not rendered, and without a renderer
     * samples are discarded.
     */
    private void renderAudioFrame(ByteBuffer audioBuffer, BufferInfo bufferInfo) {
        if (bufferInfo.size > 0 && mAudioRenderer != null) {
            mLastAudioTime = bufferInfo.presentationTimeUs;
            mAudioRenderer.render(bufferInfo, audioBuffer);
        }
    }

    private int fillAudioOutputBufferFromDecoder(int timeoutUs) {
        int outIndex = mAudioCodec.dequeueOutputBuffer(mAudioBufferInfo, timeoutUs);

        if (outIndex >= 0) {
            ByteBuffer audioBuffer = mAudioOutputBuffers[outIndex];
            renderAudioFrame(audioBuffer, mAudioBufferInfo);
            // Audio buffers go to the renderer and back to the codec within one call, so unlike
            // video none is held.
            mAudioCodec.releaseOutputBuffer(outIndex, false);
        } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no op
        } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_BUFFERS_CHANGED");
            initAudioBuffers();
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_FORMAT_CHANGED");
            if (mAudioRenderer != null) {
                mAudioOutputFormat = mAudioRenderer.InitAudioOutput(mAudioCodec.getOutputFormat(), true);
                if (mAudioOutputFormat == null) {
                    // The media will be still playable without the audio output format
                    mAudioRenderer.release();
                    mAudioRenderer = null;
                }
            }
        }

        return outIndex;
    }

    private void fillAudioOutputBufferFromExtractor() {
        // Fields are reset per read so a flag from an earlier read does not linger.
        mAudioBufferInfo.flags = 0;
        mAudioBufferInfo.offset = 0;
        mAudioBufferInfo.size = mAudioSource.readSampleData(mAudioRawBuffer, 0);
        // readSampleData returns -1 when no samples remain; that becomes the END_OF_STREAM flag
        // tested in fillAudioOutputBuffer.
        if (mAudioBufferInfo.size < 0) {
            mAudioBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        } else {
            mAudioBufferInfo.presentationTimeUs = mAudioSource.getSampleTime();
            mAudioSource.advance();
            renderAudioFrame(mAudioRawBuffer, mAudioBufferInfo);
        }
    }

    /**
     * The raw path always reports 0, so callers treat each raw read as a delivered buffer.
     */
    private int fillAudioOutputBuffer(int timeoutUs) {
        // Drops the seek-target position override once audio output is produced.
        mCurrentPosition = -1;
        int outIndex = 0;
        if (mAudioIsRaw) {
            fillAudioOutputBufferFromExtractor();
        } else {
            outIndex = fillAudioOutputBufferFromDecoder(timeoutUs);
        }

        if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            checkAndNotifyStreamDoneEvent(State.AUDIO_AT_EOS);
        }

        return outIndex;
    }

    /**
     * The audio renderer is the master clock only after it has been started and while audio has
     * not ended; otherwise, including after audio was torn down, the system clock is used.
     */
    private TimeSource getTimeSource() {
        if (mAudioRenderer != null && !mState.contains(State.AUDIO_AT_EOS) && mState.contains(State.AUDIOPLAYER_STARTED)) {
            return mAudioRenderer;
        } else {
            return mSystemTimeSource;
        }
    }

    /**
     * Decides the held frame's fate against the clock: more than 40,000 us late drops it unless
     * the previous frame was dropped, more than 10,000 us early keeps it held for a later event,
     * otherwise it is rendered. For example, clock 5,050,000 us and frame 5,000,000 us give 50,000
     * us late and a drop.
     */
    private void syncAVSample(BufferInfo outBufferInfo, int outIndex) {
        if (outBufferInfo == null || outIndex == -1) {
            return;
        }
        // The first frame reaching sync starts audio, so sound does not run ahead of the picture.
        if (!mState.contains(State.AUDIO_RUNNING)) {
            startAudioPlayer();
        }

        long timestampUs = outBufferInfo.presentationTimeUs;

        if (mState.contains(State.FIRST_FRAME)) {
            mState.remove(State.FIRST_FRAME);
            // The first frame after start or a seek sets the system clock to its own timestamp, so
            // against that clock it is exactly on time.
            mSystemTimeSource.seekTo(outBufferInfo.presentationTimeUs);
            mSinceLastDropped = 0;
        }

        TimeSource ts = getTimeSource();

        long currentPosition = ts.getCurrentPosition();
        long lateByUs = currentPosition - outBufferInfo.presentationTimeUs;

        // Keep the system clock in step with the render clock
        if (ts != mSystemTimeSource) {
            mSystemTimeSource.seekTo(currentPosition);
        }

        // mSinceLastDropped > 0 forbids two drops in a row: after a drop the next late frame is
        // rendered anyway.
        if (lateByUs > 40 * 1000 && mSinceLastDropped > 0) {
            // we're more than 40ms late
            Log.w(TAG, "[syncAVSample] we're late by " + lateByUs + " us, dropping one after " + mSinceLastDropped + " frames");
            releaseVideoFrame(outIndex);
            mSinceLastDropped = 0;
        } else if (lateByUs < -10 * 1000) {
            // render only if we're early by at most 10ms
        } else {
            mOutOfSyncCounter.clear();
            mSinceLastDropped++;
            renderVideoFrame(outIndex, timestampUs);
        }
    }

    private void finishSeekIfNecessary() {
        if (mCurrentSeekCmd == null) {
            return;
        }
    
        try {
            // VIDEO_ONLY seeks skip the renderer, preview pause and notification; every type
            // clears mCurrentSeekCmd in finally, so the next pending seek can start.
            if (mCurrentSeekCmd.getType() != SeekType.VIDEO_ONLY) {
                if (mAudioRenderer != null) {
                    mAudioRenderer.finishSeeking();
                }
                if (mState.contains(State.SEEK_PREVIEW)) {
                    // Pause immediately after seek complete since we have shown the frame.
                    pause();
                }

                if (!mSeekNotificationSent) {
                    mSeekNotificationSent = true;
                    // FIRST_FRAME makes syncAVSample restart the system clock and the first-frame
                    // audio timeout count again.
                    mState.add(State.FIRST_FRAME);
                    mHandler.sendEmptyMessage(4);
                }
            }
        } finally {
            mCurrentSeekCmd = null;
        }
    }

    /**
     * Requires PREPARED. With a video decoder, audio starts from the first synced frame or the 100
     * ms timeout in onVideoEvent; without one it starts here.
     */
    @Override
    public synchronized void start() {
        ensurePrepared();
        Log.d(TAG, "start in");

        mState.add(State.FIRST_FRAME);
        mState.add(State.PLAYING);

        updateSurfaceScreenOn();

        postNextVideoEvent(0);

        if (!isVideoTopologyComplete()) {
            startAudioPlayer();
        }

        // Restart from the beginning after EOS
        if (mState.contains(State.AT_EOS)) {
            // Seeking to 0 also clears the EOS flags, so both streams run again.
            seekToUs(0, SeekType.VIDEO_AUDIO);
        }

        Log.d(TAG, "start out");
    }

    /**
     * Used for seeks while paused: playback runs only until the seek finishes, then
     * finishSeekIfNecessary pauses again. Without a video decoder there is no frame to show, so
     * the pending seek waits for the next start.
     */
    private synchronized void startSeekPreview() {
        if (isVideoTopologyComplete()) {
            mState.add(State.SEEK_PREVIEW);
            start();
        }
    }

    @Override
    public synchronized void pause() {
        Log.d(TAG, "pause in");

        // Calling pause when not playing changes nothing.
        if (!mState.contains(State.PLAYING)) {
            return;
        }

        // Clears queued events first, taking each stream lock, so an event already running
        // finishes and its re-post is removed too.
        clearAVEvents();
        
        if (mAudioRenderer != null) {
            mAudioRenderer.pause();
            mState.remove(State.AUDIO_RUNNING);
        }
        mState.remove(State.PLAYING);
        mState.remove(State.SEEK_PREVIEW);

        updateSurfaceScreenOn();

        Log.d(TAG, "pause out");
    }

    @Override
    public synchronized void stop() {
        // Clears every flag, including PREPARED, so calls guarded by ensurePrepared throw until
        // the next prepare.
        mState.clear();
        updateSurfaceScreenOn();

        mDuration = 0;
        // Quits both handler threads; initHandlers creates new ones on the next prepareAsync.
        releaseTimers();
        mVideoPresenter.clear();
        uninitVideoStream();
        uninitAudioStream();
        mTrackInfo = EMPTY_TRACK_INFO;
    }

    @Override
    public synchronized void release() {
        Log.d(TAG, "release in");
        stop();
        mVideoPresenter.release();
        // Detaching the holder unregisters the surface callback; restartVideoDecoder(null) then
        // finds no stream and returns.
        setSurfaceHolder(null);
        mHandler.removeCallbacksAndMessages(null);
        mVideoView = null;
        Log.d(TAG, "release out");
    }

    private void clearAVEvents() {
        mVideoLock.lock();
        try {
            if (mVideoEventHandler != null) {
                mVideoEventHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            mVideoLock.unlock();
        }
        
        mAudioLock.lock();
        try {
            if (mAudioEventHandler != null) {
                mAudioEventHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            mAudioLock.unlock();
        }
    }

    /**
     * Quitting a looper ends its thread's loop and discards its queued messages.
     */
    private void releaseTimers() {
        mVideoLock.lock();
        try {
            if (mVideoEventHandler != null) {
                mVideoEventHandler.getLooper().quit();
                mVideoEventHandler = null;
            }
        } finally {
            mVideoLock.unlock();
        }

        mAudioLock.lock();
        try {
            if (mAudioEventHandler != null) {
                mAudioEventHandler.getLooper().quit();
                mAudioEventHandler = null;
            }
        } finally {
            mAudioLock.unlock();
        }
    }

    private void startAudioPlayer() {
        if (mAudioRenderer == null) {
            return;
        }

        // Both branches start the renderer; the first start also sets AUDIOPLAYER_STARTED, which
        // lets getTimeSource use the renderer as the clock.
        if (!mState.contains(State.AUDIOPLAYER_STARTED)) {
            mAudioRenderer.start();

            mState.add(State.AUDIOPLAYER_STARTED);
        } else {
            mAudioRenderer.start();
        }

        // Kicks the audio loop at once; it then re-arms itself every AUDIO_EVENT_INTERVAL ms.
        postNextAudioEvent(0);

        mState.add(State.AUDIO_RUNNING);
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public final void seekTo(int msec) {
        // Takes milliseconds; onSeekTo converts to microseconds, e.g. 90500 ms becomes 90,500,000
        // us.
        ensurePrepared();
        onSeekTo(msec);
    }

    protected void onSeekTo(int msec) {
        // Only seeks made through seekTo reset this flag, so each of them sends its notification
        // once.
        mSeekNotificationSent = false;
        seekToUs(msec * 1000L, SeekType.VIDEO_AUDIO);
    }

    /**
     * Records the latest request for an event thread to start; the caller does not wait, and
     * repeated calls before pickup keep only the last.
     */
    private synchronized void seekToUs(long posUs, SeekType type) {
        mPendingSeekCmd = new SeekCommand(posUs, type);

        // Reset the EOS flags so that playback can continue after the seek
        mState.remove(State.AT_EOS);
        mState.remove(State.AUDIO_AT_EOS);
        mState.remove(State.VIDEO_AT_EOS);
        // A paused player briefly plays to show the frame at the seek target.
        if (!mState.contains(State.PLAYING)) {
            startSeekPreview();
        }

        // getCurrentPosition reports the target at once, before any frame from the new position
        // appears.
        mCurrentPosition = posUs;
    }

    /**
     * Priority: pending seek target, then the presenter's video position clamped at 0, then the
     * audio renderer, else 0.
     */
    private long getCurrentPositionUs() {
        long result = 0;
        if (mCurrentPosition >= 0) {
            result = mCurrentPosition;
        } else if (isVideoTopologyComplete()) {
            result = Math.max(mVideoPresenter.getCurrentPosition(), 0);
        } else if (mAudioRenderer != null) {
            result = mAudioRenderer.getCurrentPosition();
        }
        return result;
    }

    @Override
    public int getCurrentPosition() {
        // Truncating division: 42,345,678 us gives 42345 ms.
        return (int) (getCurrentPositionUs() / 1000);
    }

    /**
     * Keeps the largest duration seen across stream formats, in milliseconds; negative or missing
     * durations change nothing. For example, 125,450,000 us becomes 125450 ms.
     */
    private void updateMediaDuration(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            long durationUs = format.getLong(MediaFormat.KEY_DURATION);
            if (durationUs >= 0) {
                int durationMsec = (int) (durationUs / 1000);
                if (durationMsec > mDuration) {
                    mDuration = durationMsec;
                }
            }
        }
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Both extractors are opened on mDataSource, so either lists every track of the source, and
     * the list position matches the track index used by selectTrack.
     */
    protected List getTrackFormat() {
        List<MediaFormat> result = new ArrayList<MediaFormat>();
        CLMediaExtractor sniffer = mVideoSource;
        if (sniffer == null) {
            sniffer = mAudioSource;
        }
        if (sniffer != null) {
            for (int i = 0; i < sniffer.getTrackCount(); i++) {
                result.add(sniffer.getTrackFormat(i));
            }
        }
        return result;
    }

    /**
     * Writes the count and then, per track, a marker, a type and a language into a parcel, and
     * reads them back through TrackInfo's creator to get real TrackInfo objects.
     */
    private MediaPlayer.TrackInfo[] createTrackInfo() {
        // Build TrackInfo[] from a parcel through the CREATOR obtained by reflection
        Parcel p = Parcel.obtain();
        MediaPlayer.TrackInfo[] result;
        try {
            p.setDataPosition(0);

            List trackFormats = getTrackFormat();
            p.writeInt(trackFormats.size());

            for (Object o : trackFormats) {
                MediaFormat f = (MediaFormat) o;
                // non-null marker read by createTypedArray
                p.writeInt(2);
                // track type: audio 2, video 1, unknown 0
                if (CLMediaFormat.isAudio(f)) {
                    p.writeInt(2);
                } else if (CLMediaFormat.isVideo(f)) {
                    p.writeInt(1);
                } else {
                    p.writeInt(0);
                }
                // language code
                if (f.containsKey(MediaFormat.KEY_LANGUAGE)) {
                    p.writeString(f.getString(MediaFormat.KEY_LANGUAGE));
                } else {
                    // "und" is the ISO 639 code for an undetermined language.
                    p.writeString("und");
                }
            }

            try {
                Field f = MediaPlayer.TrackInfo.class.getDeclaredField("CREATOR");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                Parcelable.Creator<MediaPlayer.TrackInfo> trackInfoCreator = (Parcelable.Creator<MediaPlayer.TrackInfo>) f.get(null);
                // Rewinds to read what was just written; a missing creator or any reflection error
                // yields the empty array instead.
                p.setDataPosition(0);
                result = p.createTypedArray(trackInfoCreator);
            } catch (Throwable t) {
                Log.e(TAG, "Reflection access error", t);
                result = EMPTY_TRACK_INFO;
            }
        } finally {
            // The parcel is recycled on every path, including reflection failure.
            p.recycle();
        }
        return result;
    }

    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        return mTrackInfo;
    }

    @Override
    public final synchronized void selectTrack(int index) {
        // Synchronized and requires PREPARED; the switch itself happens later on the audio thread.
        ensurePrepared();
        onSelectTrack(index);
    }

    /**
     * Only one audio track is active at a time; selecting an audio track
     * replaces the current one.
     */
    protected void onSelectTrack(int index) {
        Log.d(TAG, "selectTrack " + index);
        // With no audio stream there is nothing to switch from, so the request is ignored.
        if (mAudioSource == null) {
            return;
        }

        // Indices are container track numbers, as listed by getTrackInfo.
        if (index >= mAudioSource.getTrackCount()) {
            throw new IndexOutOfBoundsException("No such track!");
        }

        MediaFormat inFormat = mAudioSource.getTrackFormat(index);
        if (!CLMediaFormat.isAudio(inFormat)) {
            Log.w(TAG, "selectTrack: Track #" + index + " is not an audio track!");
            return;
        }

        // Queued at the front so the switch runs before pending audio events.
        mAudioEventHandler.sendMessageAtFrontOfQueue(mAudioEventHandler.obtainMessage(AudioEventHandler.SELECT_TRACK, index, 0, inFormat));
    }

    @Override
    public final void deselectTrack(int index) {
        ensurePrepared();
        onDeselectTrack(index);
    }

    protected void onDeselectTrack(int index) {
        Log.w(TAG, "deselectTrack() is not supported by this backend. Use selectTrack() will deselect current selected track automatically.");
    }

    @Override
    public void setDataSource(DataSource ds) {
        mDataSource = ds;
    }

    @Override
    public void setAudioStreamType( int streamType ) {
        mAudioStreamType = streamType;
    }

    @Override
    public void setVideoView(CLVideoView clvideoView) {
        mVideoView = clvideoView;
        mVideoPresenter.setVideoView(mVideoView);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Only a change triggers an update; the posted task reads isPlaying when it runs.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mVideoView == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a VideoView");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * Posted to the view so setKeepScreenOn runs on its thread; the screen stays on only while
     * playing with the option set.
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
        Log.w(TAG, "setSurface() is called! You must call it again whenever the surface is destroyed and/or created. Otherwise the video will stop!");
        // The presenter gets the surface directly and the decoder is rebuilt on it; no holder
        // callback tracks this surface, so later changes must be passed in again.
        mVideoPresenter.setSurface(surface);
        restartVideoDecoder(surface);
    }

    @Override
    public synchronized void setDisplay(SurfaceHolder surfaceHolder) {
        // Presenter and session both switch to the new holder; setSurfaceHolder moves the callback
        // and restarts the decoder on the holder's current surface.
        mVideoPresenter.setSurfaceHolder(surfaceHolder);
        setSurfaceHolder(surfaceHolder);
    }

    private void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        // Passing the same holder again does nothing, so the decoder restarts only on a real
        // change.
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

    @Override
    public void setVideoScalingMode(int mode) {
        Log.w(TAG, "setVideoScalingMode() is called, this feature may not play well with CLVideoView.");
        // Stored only; it takes effect when initVideoDecoder next configures a decoder with a
        // surface.
        mVideoScalingMode = mode;
    }

    /**
     * PREPARED is set by init and cleared by prepareAsync and stop.
     */
    private void ensurePrepared() {
        if (!mState.contains(State.PREPARED)) {
            throw new IllegalStateException("MediaSession has not been prepared yet!");
        }
    }

    public CLTimedTextRenderer getTimedTextRenderer() {
        return mVideoPresenter.getTimedTextRenderer();
    }

    @Override
    public void setPlaybackRate(int speed) {
        // Rate control goes through the audio renderer, so it needs an audio stream.
        if (mAudioRenderer == null) {
            throw new IllegalStateException();
        }
        mAudioRenderer.setRate(speed);
    }

    @Override
    public int getPlaybackRate() {
        if (mAudioRenderer == null) {
            throw new IllegalStateException();
        }
        return mAudioRenderer.getRate();
    }

    @Override
    public int[] getRateChangeCapability() {
        if (mAudioRenderer == null) {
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
    public void setWakeMode(Context context, int mode) {
        throw new UnsupportedOperationException("setWakeMode() is unsupported!");
    }

    @Override
    public Bitmap captureFrame() {
        if (mVideoPresenter == null) {
            throw new RuntimeException(new IllegalStateException("VideoPresenter not available"));
        }
        return mVideoPresenter.captureFrame();
    }

    @Override
    public void fastSeekTo(int msec) {
        // Same as seekTo, with no separate fast path.
        seekTo(msec);
    }
}
