/*
 * Plays decoded 16-bit PCM audio through an AudioTrack and serves as a playback clock. render
 * copies each decoded buffer into a byte-bounded queue and submits a task to a single-thread
 * executor; doRenderAudioFrame takes one frame, runs it through the optional equalizer
 * post-processor, writes it to the track and updates the timing fields under the object's lock.
 * Periodic position notifications on a dedicated handler thread count played frames, and
 * getCurrentPosition combines the last written media time, the estimated latency and the real time
 * elapsed since that write. InitAudioOutput creates the track, so it must run before start,
 * rendering or rate calls; release stops the handler thread and the executor.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.torletro.media.utility.CLUtility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class AudioRenderer implements AudioTrack.OnPlaybackPositionUpdateListener, TimeSource {
    /**
     * Starting byte capacity of the frame queue; InitAudioOutput replaces it with twice the
     * track's minimum buffer size.
     */
    private static final int DEFAULT_CAPACITY = 8192;
    /**
     * Track buffer length used when a video stream is ready; for example, 48000 Hz stereo 16-bit
     * gives 48000 * 2 * 2 * 0.1 = 19200 bytes.
     */
    static final float BUFFER_DURATION_SMALL_IN_SEC = 0.1f;
    /**
     * Track buffer length used for audio alone; the same 48000 Hz stereo stream gives 192000
     * bytes.
     */
    static final float BUFFER_DURATION_LARGE_IN_SEC = 1.0f;
    private static final boolean DEBUG = false;
    private static final String TAG = "AudioRenderer";
    private AudioTrack mAudioTrack = null;
    private final int mEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int mStreamType;

    private int mFrameSize = 0;
    private int mSampleRate = 0;

    /**
     * Frames written to the track since the last flush, converted from bytes with mFrameSize.
     */
    private long mNumBufferedFramesSinceLastFlush = 0;
    /**
     * Monotonic time of the last write in microseconds, or -1 when nothing has been written since
     * a flush or start.
     */
    private long mLastBufferedTimeUs = -1;
    private long mNumPlayedFramesSinceLastFlush = 0;
    /**
     * Divisor for the notification period: at 44100 Hz the track reports every 44100 / 50 = 882
     * frames, about every 20 ms of audio.
     */
    private final int mPositionUpdateDuration = 50; //sample count will be sampleRate/mPositionUpdateDuration
    private long mLatencyUs = 0;
    /**
     * When non-negative, getRealTimeOffset uses this frozen instant instead of the current time,
     * so the reported position stops advancing.
     */
    private long mPinnedTimeUs = -1;
    private long mPositionTimeMediaUs = -1;
    private long mPositionTimeRealUs = -1;
    private boolean mSeeking = false;
    /**
     * Target of the current seek; getMediaTimeUs reports it until a written frame supplies a real
     * media time.
     */
    private long mSeekTimeUs = -1;
    private long mStartSeekingTime;
    /**
     * One worker thread, so submitted render tasks run one at a time in submission order, and
     * mBufferInfo is only touched from this thread.
     */
    private final ScheduledExecutorService mExService = Executors.newScheduledThreadPool(1);
    /**
     * Selects the short track buffer, and makes flushes stop the track instead of pausing it.
     */
    private final boolean mVideoStreamReady;

        /*
    ** Track post processor
    */
    private CLMediaTransformer mPostProcessor;


    private final Handler mUpdatePosHandler;


    /**
     * The handler thread started here receives the track's position callbacks and keeps running
     * until release quits its looper.
     */
    AudioRenderer(int streamType, boolean videoStreamReady) {
        this.mStreamType = streamType;
        mVideoStreamReady = videoStreamReady;
        HandlerThread hThread = new HandlerThread("AudioRenderer.UpdatePosThread");
        hThread.start();
        mUpdatePosHandler = new Handler(hThread.getLooper());
    }

    /**
     * The track is nulled before flush runs, so flush only clears the queue and counters and does
     * not touch a track.
     */
    private synchronized void reset() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if(mPostProcessor != null) {
            mPostProcessor.release();
            mPostProcessor = null;
        }
        mFrameSize = 0;
        mSampleRate = 0;
        mSeeking = false;
        mSeekTimeUs = -1;

        flush();
    }

    /**
     * Drops queued frames and timing state; after this, getMediaTimeUs falls back to mSeekTimeUs,
     * or 0 when no seek is pending.
     */
    private synchronized void flush() {
        flushAudioTrack();
        mAudioFrameHolder.clear();

        mNumBufferedFramesSinceLastFlush = 0;
        mLastBufferedTimeUs = -1;
        mNumPlayedFramesSinceLastFlush = 0;
        mLatencyUs = 0;
        mPinnedTimeUs = -1;
        mPositionTimeMediaUs = -1;
        mPositionTimeRealUs = -1;
    }

    /**
     * AudioTrack.flush only discards data when the track is stopped or paused, so one of those
     * comes first. The listener and notification period are then set again.
     */
    private synchronized void flushAudioTrack() {
        if (mAudioTrack != null) {
            if(mVideoStreamReady) {
                mAudioTrack.stop();
            } else {
                mAudioTrack.pause();
            }
            mAudioTrack.flush();
            mAudioTrack.setPlaybackPositionUpdateListener(this, mUpdatePosHandler);
            mAudioTrack.setPositionNotificationPeriod(mSampleRate / mPositionUpdateDuration);
        }
    }

    @Override
    public final void onMarkerReached(AudioTrack audioTrack) {
    }

    @Override
    public final void onPeriodicNotification(AudioTrack audioTrack) {
        synchronized (this) {
            // Each notification stands for one period of played frames; at 44100 Hz it adds 882.
            mNumPlayedFramesSinceLastFlush = mNumPlayedFramesSinceLastFlush + mSampleRate / mPositionUpdateDuration;
        }
    }

    /**
     * Needs a track created by InitAudioOutput. Clearing both times makes the real-time offset 0,
     * or seek-based, until the next frame is written.
     */
    public final synchronized void start() {
        Log.d(TAG, "start in");
        mAudioTrack.play();
        mPinnedTimeUs = -1;
        mLastBufferedTimeUs = -1;
        Log.d(TAG, "start out");
    }

    public final synchronized void pause() {
        Log.d(TAG, "stop in");
        // Read before flush clears the fields it depends on.
        long positionUs = getCurrentPosition();
        flush();
        // Both times get the same instant, so getRealTimeOffset returns 0; with
        // mPositionTimeRealUs at 0, getMediaTimeUs returns the captured position, freezing the
        // clock.
        mPinnedTimeUs = CLUtility.monotonicTimeUS();
        mLastBufferedTimeUs = mPinnedTimeUs;
        mPositionTimeMediaUs = positionUs;
        mPositionTimeRealUs = 0;
        Log.d(TAG, "stop out");
    }

    public final synchronized void release() {
        Log.d(TAG, "release in");
        reset();
        // Ends the position-callback thread and the render executor, so this object cannot be
        // reused.
        mUpdatePosHandler.getLooper().quit();
        mExService.shutdown();
        Log.d(TAG, "release out");
    }

    /**
     * Microseconds since the last write, or since the seek began when nothing has been written.
     * For example, a write at 1,000,000 and a current time of 1,030,000 give 30,000. Returns 0
     * when neither applies.
     */
    private long getRealTimeOffset() {
        long offset = 0;
        if (mLastBufferedTimeUs >= 0) {
            long now;
            if (mPinnedTimeUs >= 0) {
                now = mPinnedTimeUs;
            } else {
                now = CLUtility.monotonicTimeUS();
            }
            offset = now - mLastBufferedTimeUs;
        } else if(mSeekTimeUs >= 0) {
            offset = CLUtility.monotonicTimeUS() - mStartSeekingTime;
        }
        return offset;
    }

    /**
     * get current media time
     */
    public final synchronized long getMediaTimeUs() {
        // Uses the last written frame's time only when both position fields are set. Otherwise it
        // uses a pending seek target, and failing that 0.
        long mediaTimeUs = 0;
        if (mPositionTimeMediaUs >= 0 && mPositionTimeRealUs >= 0) {
            mediaTimeUs = mPositionTimeMediaUs;
        } else if(mSeekTimeUs >= 0) {
            mediaTimeUs = mSeekTimeUs;
        }
        return mediaTimeUs;
    }

    public final synchronized void finishSeekingAndStart(){
        finishSeeking();
        start();
    }

    public final synchronized void finishSeeking(){
        mSeeking = false;
    }

    @Override
    public final synchronized void seekTo(long time){
        // A repeated seek to the same target while still seeking is ignored.
        if(mSeeking == false || mSeekTimeUs != time) {
            pause();
            // This flush discards the time pinned by pause. Until the next write, the position is
            // therefore mSeekTimeUs plus the time elapsed since mStartSeekingTime.
            flush();
            mSeeking = true;
            mSeekTimeUs = time;
            mStartSeekingTime = CLUtility.monotonicTimeUS();
        }
    }

    @Override
    public final synchronized long getCurrentPosition() {
        // For example, a media time of 2,000,000, latency of 100,000 and offset of 30,000 give
        // 1,930,000 microseconds.
        return getMediaTimeUs() - mLatencyUs + getRealTimeOffset();
    }

    /**
     * Rebuilds the whole output for a new format and returns that format, or null when the track
     * fails to initialize. Counters, queued frames and the post processor are discarded first.
     */
    public final synchronized MediaFormat InitAudioOutput(MediaFormat newFormat, boolean playing) {
        reset();

        // using 16bit PCM for internal play back
        mFrameSize = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * CLUtility.AudioBytesPerSample(mEncodeFormat);
        Log.d(TAG, "mFrameSize: " + mFrameSize);

        int outputChannelMask = 0;
        if (newFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK)){
            outputChannelMask = newFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK);
            Log.d(TAG, String.format("Has channel mask: 0x%x", outputChannelMask));
        }
        int channelCount = 0;
        if(newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Log.d(TAG, String.format("Has channel count: %d", channelCount));
        }

        // The channel mask, or 0 when absent, is combined with the channel count to choose the
        // output channel configuration.
        int outputConfig =  CLUtility.AudioChannelOutConfig(outputChannelMask, channelCount);
        mSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, outputConfig, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(TAG, String.format("Format change! AudioTrack min bufSize: %d, outputConfig: 0x%x, sampleRarte: %d channelCount: %d",
                minBufferSize, outputConfig, mSampleRate, newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
        float bufferDurationInSec = mVideoStreamReady ? BUFFER_DURATION_SMALL_IN_SEC : BUFFER_DURATION_LARGE_IN_SEC;
        // Bytes for the chosen duration at two bytes per sample, raised to the platform minimum on
        // the next line when smaller.
        int renderBufferSize = (int) (mSampleRate * newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2 * bufferDurationInSec);
        renderBufferSize = renderBufferSize > minBufferSize ? renderBufferSize : minBufferSize;
        Log.d(TAG, "renderBufferSize:" + renderBufferSize);
        mAudioTrack = new AudioTrack(mStreamType, mSampleRate, outputConfig, AudioFormat.ENCODING_PCM_16BIT, renderBufferSize, AudioTrack.MODE_STREAM);

        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.release();
            mAudioTrack = null;
            newFormat = null;
        } else {
            initPostProcessor(newFormat);
            mAudioTrack.setPlaybackPositionUpdateListener(this,mUpdatePosHandler);
            mAudioTrack.setPositionNotificationPeriod(mSampleRate / mPositionUpdateDuration);
            // Resizing also empties the queue, so any frames queued before this call are dropped.
            mAudioFrameHolder.changeCapapcity(minBufferSize * 2);
            // Starts playback immediately only when the caller reports it was already playing.
            if (playing) {
                mAudioTrack.play();
            }
        }

        return newFormat;
    }

    /**
     * Any failure, including errors, leaves no post processor, and frames are then written
     * unprocessed.
     */
    public final synchronized void initPostProcessor(MediaFormat format) {
        try {
            if(mPostProcessor != null) {
                mPostProcessor.release();
            }
            mPostProcessor = CLMediaTransformer.create(CLMediaTransformer.TransformerModule.CL_AUDIO_EQUALIZER, format);
        }catch(Throwable e){
             mPostProcessor = null;
        }
    }

    /**
     * One shared task object is submitted for every rendered frame.
     */
    private final Runnable mRenderAudioFrameRunnable = new Runnable() {
        @Override
        public void run() {
            doRenderAudioFrame();
        }
    };

    /**
     * Copies info.size bytes from the buffer's current position, then restores that position so
     * the caller's buffer is left as it was.
     */
    public final void render(MediaCodec.BufferInfo info, ByteBuffer b) {
        int oldPosition = b.position();
        byte[] data = new byte[info.size];
        b.get(data);
        ((Buffer) b).position(oldPosition);
        // Blocks the caller while the queue holds its byte capacity, which holds back the decoder.
        mAudioFrameHolder.add(info, data);
        mExService.submit(mRenderAudioFrameRunnable);
    }

    /**
     * Handles at most one queued frame per call. The do/while(false) block only provides break
     * exits.
     */
    final void doRenderAudioFrame() {
        do {
            MediaCodec.BufferInfo info = mBufferInfo;
            byte[] soundChunk = mAudioFrameHolder.poll(info);
            if (soundChunk == null || info.size <= 0) {
                break;
            }
            // A frame polled while the track is not playing is dropped.
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Log.d(TAG, "[render] AudioTrack not in PLAYSTATE_PLAYING");
                break;
            }

            //invoke post process
            synchronized(this) {
                if(mPostProcessor != null){
                    // Null output arguments; only changes the processor makes to the wrapped array
                    // reach the track.
                    CLMediaTransformer.Status result =  mPostProcessor.process(info, ByteBuffer.wrap(soundChunk), null, null);
                    if(result != CLMediaTransformer.Status.PROCESS_OK) {
                        Log.w(TAG, "[render] post processor not return 0 but return " + result);
                    }
                }
            }
            //write to AudioTrack and update current time
            int frameWritten = mAudioTrack.write(soundChunk, 0, soundChunk.length);

            if (frameWritten < 0) {
                mAudioTrack.flush();
                Log.d(TAG, "[render] write error: " + frameWritten);
            }

            synchronized(this) {
                // While seeking, timing is left alone so the reported position stays tied to the
                // seek target.
                if(!mSeeking) {
                    mNumBufferedFramesSinceLastFlush += (soundChunk.length / mFrameSize);
                    mLastBufferedTimeUs = CLUtility.monotonicTimeUS();
                    mPositionTimeMediaUs = info.presentationTimeUs;
                    mPositionTimeRealUs = (mNumBufferedFramesSinceLastFlush + soundChunk.length / mFrameSize) * 1000000L / mSampleRate;
                    // Written frames not yet reported as played, in microseconds: 8820 written and
                    // 4410 played at 44100 Hz give 100,000.
                    mLatencyUs = ((mNumBufferedFramesSinceLastFlush- mNumPlayedFramesSinceLastFlush) * 1000000L) / mSampleRate;
                    // A written frame ends the use of the seek target in getMediaTimeUs and
                    // getRealTimeOffset.
                    mSeekTimeUs = -1;
                }
            }
        } while (false);
    }

    private void dump() {
        Log.v(TAG, "[render] mNumBufferedFrames: " + mNumBufferedFramesSinceLastFlush);
        Log.v(TAG, "[render] mLastBufferedTimeUs: " + mLastBufferedTimeUs);
        Log.v(TAG, "[render] mNumPlayedFrames: " + mNumPlayedFramesSinceLastFlush);
        Log.v(TAG, "[render] mLatencyUS: " + mLatencyUs);
        Log.v(TAG, "[render] mPositionTimeMediaUs: " + mPositionTimeMediaUs);
        Log.v(TAG, "[render] mPositionTimeRealUs: " + mPositionTimeRealUs);
    }

    /**
     * A blocking queue bounded by total bytes rather than frame count. One frame may push
     * mDataLength past mCapacity, since only the check before an add blocks.
     */
    private static class AudioFrameHolder {
        static class AudioFrame {
            public final MediaCodec.BufferInfo info;
            public final byte[] chunk;
            AudioFrame(MediaCodec.BufferInfo info, byte[] chunk) {
                this.info = CLMediaCodec.newBufferInfo(info);
                this.chunk = chunk;
            }
        }

        private int mCapacity;
        private int mDataLength = 0;
        private Queue mAudioFrameQueue = new LinkedList<>();
        private Lock mLock = new ReentrantLock();
        private final Condition mNotFullCond  = mLock.newCondition();
        private final Condition mNotEmptyCond = mLock.newCondition();
        AudioFrameHolder(int capacity) {
            mCapacity = capacity;
        }

        void changeCapapcity(int capacity) {
            mLock.lock();
            try {
                mCapacity = capacity;
                mAudioFrameQueue.clear();
                mDataLength = 0;
            }
            finally {
                mLock.unlock();
            }
        }

        boolean add(MediaCodec.BufferInfo info, byte[] chunk) {
            mLock.lock();
            try {
                // Waits for poll or clear to free space; an interrupt abandons the frame and
                // returns false.
                while (mDataLength >= mCapacity) {
                    mNotFullCond.await();
                }
                mAudioFrameQueue.add(new AudioFrame(info, chunk));
                mDataLength += info.size;
                mNotEmptyCond.signal();
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            } finally {
                mLock.unlock();
            }
        }

        byte[] poll(MediaCodec.BufferInfo info) {
            mLock.lock();
            try {
                // Returns null at once on an empty queue rather than waiting, so render tasks
                // never block on it.
                if(mAudioFrameQueue.size() <= 0) {
                    return null;
                }
                while (mDataLength == 0) {
                    mNotEmptyCond.await();
                }

                AudioFrame audioFrame = (AudioFrame) mAudioFrameQueue.poll();
                // Copies the frame's metadata into the caller's object, which the renderer reuses
                // for every frame.
                info.set(audioFrame.info.offset, audioFrame.info.size, audioFrame.info.presentationTimeUs, audioFrame.info.flags);
                mDataLength -= info.size;
                mNotFullCond.signal();
                return audioFrame.chunk;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            } finally {
                mLock.unlock();
            }
        }

        void clear() {
            mLock.lock();
            try {
                mAudioFrameQueue.clear();
                mDataLength = 0;
                // Wakes one blocked producer, which can add again now that the byte count is zero.
                mNotFullCond.signal();
            } finally {
                mLock.unlock();
            }
        }
    }

    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final AudioFrameHolder mAudioFrameHolder = new AudioFrameHolder(DEFAULT_CAPACITY);

    /**
     * Rate is in thousandths of the track's sample rate. For example, 44100 Hz with rate 1500
     * gives 66150, which must be positive and at most twice the native output rate.
     */
    public final void setRate(int rate) {
        if (mAudioTrack == null) {
            throw  new IllegalStateException();
        }
        if (rate == 0) {
            throw new IllegalArgumentException();
        }
        int sampleRate = mAudioTrack.getSampleRate();
        int newRate = (int) ((float) sampleRate * rate / 1000.0f);
        if (newRate > 0 && newRate <= AudioTrack.getNativeOutputSampleRate(mStreamType) * 2) {
            mAudioTrack.setPlaybackRate(newRate);
            Log.d(TAG, "setRate() sampleRate: " + sampleRate + ", newRate: " + newRate);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Inverse of setRate: a playback rate of 66150 on a 44100 Hz track returns 1500.
     */
    public final int getRate() {
        if (mAudioTrack == null) {
            throw  new IllegalStateException();
        }
        int sampleRate = mAudioTrack.getSampleRate();
        int playbackRate = mAudioTrack.getPlaybackRate();
        int rate = playbackRate * 1000 / sampleRate;
        Log.d(TAG, "getRate() sampleRate: " + sampleRate + ", playbackRate: " + playbackRate);
        return rate;
    }

    public final int[] getRateChangeCaps() {
        if (mAudioTrack == null) {
            throw  new IllegalStateException();
        }
        // Allowed rates in the same thousandths units as setRate, from 0.1x to 2x.
        int[] rates = { 100, 2000 };
        return rates;
    }

    /**
     * The post processor decides what it returns for the requested type; with no post processor a
     * RuntimeException is thrown.
     */
    public final synchronized Object getPostProcessorInterface(Class targetClass){
        if(mPostProcessor == null) throw new RuntimeException (new IllegalStateException("PostProcessor is not available"));
        return mPostProcessor.getExtraInterface(targetClass);
    }
}
