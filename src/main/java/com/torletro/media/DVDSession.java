/*
 * Plays a DVD directory by building a DvdNavigator on the data source path, wrapping its audio and
 * video extractors with CLMediaExtractorDVD, and passing them to the MediaSession stream setup.
 * Audio and video messages run on two Handlers bound to the loopers the base class supplies. Track
 * selection is posted to the audio handler rather than done on the caller's thread. stop and
 * release extend the base behaviour by stopping the navigator and then dropping it and both
 * handlers.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torletro.media.dvd.DvdNavigator;
import com.torletro.media.dvd.DvdStream;
import com.torletro.media.extra.DVDPlayer;

import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class DVDSession extends MediaSession implements DVDPlayer {

    private static final String     TAG = "DVDSession";
    private static final boolean    DEBUG = false;

    private DvdNavigator    mNavigator;

    private Handler mAudioHandler;
    private Handler mVideoHandler;

    @Override
    protected void onInitHandlers(Looper audioLooper, Looper videoLooper) {
        // The handler classes are static and hold the session through an explicit field.
        mAudioHandler = new Handler(audioLooper, new AudioHandler(this));
        mVideoHandler = new Handler(videoLooper, new VideoHandler(this));
    }

    @Override
    protected void onInit() {
        // Fails before any navigator is built, so setDataSource() must run before the session
        // initialises.
        if (mDataSource.path == null) {
            throw new IllegalStateException("No source is avaliable. setDataSource() must be called beforehand.");
        }

        mNavigator = new DvdNavigator();
        mNavigator.setDvdDirectory(mDataSource.path);

        // Each stream is set up on its own: a failure is logged and playback goes on with the
        // other stream. Catching Throwable also covers errors thrown by the extractor or format
        // code.
        boolean hasAudio = false;
        boolean hasVideo = false;
        try {
            initAudioStream(CLMediaExtractorDVD.wrap(mNavigator.getExtractor(DvdStream.Audio)), getAudioFormat(0));
            hasAudio = true;
        } catch (Throwable e) {
            Log.e(TAG, "initAudioStream", e);
        }
        try {
            initVideoStream(CLMediaExtractorDVD.wrap(mNavigator.getExtractor(DvdStream.Video)), getVideoFormat());
            hasVideo = true;
        } catch (Throwable e) {
            Log.e(TAG, "initVideoStream", e);
        }

        // The session is only aborted when neither stream could be set up.
        if (!hasAudio && !hasVideo) {
            throw new IllegalStateException("No audio and video!");
        }
    }

    @Override
    public synchronized void stop() {
        // mNavigator is null if stop runs before onInit has built it.
        super.stop();
        if (mNavigator != null) {
            mNavigator.stop();
        }
    }

    @Override
    public synchronized void release() {
        super.release();
        // After release, onSelectTrack has no handler to post to, so it may only be used between
        // onInitHandlers and release.
        mNavigator    = null;
        mAudioHandler = null;
        mVideoHandler = null;
    }

    @Override
    protected void onSeekTo(int msec) {
    }

    @Override
    protected void onSelectTrack(int index) {
        // The track index travels in arg1, and arg2 is unused (0).
        mAudioHandler.sendMessage(mAudioHandler.obtainMessage(AudioHandler.SELECT_TRACK, index, 0));
    }

    @Override
    protected List getTrackFormat() {
        return Collections.emptyList();
    }

    @Override
    protected void notifyVideoSizeChanged(MediaFormat format) {
    }

    private MediaFormat getAudioFormat(int index) {
        mNavigator.getAudioAttributes(0L);
        return null;
    }

    /**
     * The video format is fixed at MPEG-2 720x480 rather than read from the disc.
     */
    private MediaFormat getVideoFormat() {
        // 720x480
        return MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_MPEG2,
                720,
                480
            );
    }

    /**
     * Consumes FLUSH and SELECT_TRACK by returning true. Any other code returns false, so the
     * Handler's own handleMessage gets it.
     */
    static class AudioHandler implements Handler.Callback {
        static final int FLUSH        = 1;
        static final int SELECT_TRACK = 2;

        final DVDSession session;
        AudioHandler(DVDSession session) {
            this.session = session;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FLUSH:
                case SELECT_TRACK:
                    return true;
                default:
                    return false;
            }
        }
    } // AudioHandler

    /**
     * Consumes only FLUSH. Other codes return false and fall through to the Handler.
     */
    static class VideoHandler implements Handler.Callback {
        static final int FLUSH = 1;

        final DVDSession session;
        VideoHandler(DVDSession session) {
            this.session = session;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FLUSH:
                    return true;
                default:
                    return false;
            }
        }
    } // VideoHandler

}
