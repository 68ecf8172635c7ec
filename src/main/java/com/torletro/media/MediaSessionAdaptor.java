package com.torletro.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * Base of the engine's sessions: turns the MediaPlayer-style data source calls into a
 * {@link DataSource}, and delivers the events a session posts to {@link #mHandler} to the
 * listeners on the thread that created it. Events use the {@link ICLPlayer} MEDIA_* codes as
 * message what; the listeners get a null MediaPlayer.
 */
abstract class MediaSessionAdaptor implements ICLPlayer {
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private CLMediaPlayerWrapper.OnExtraInfoListener mOnExtraInfoListener;

    /**
     * MEDIA_SET_VIDEO_SIZE carries width and height in arg1 and arg2, MEDIA_ERROR and MEDIA_INFO
     * carry what and extra; a MEDIA_INFO with a String obj goes to the extra info listener.
     */
    protected final Handler mHandler;

    MediaSessionAdaptor() {
        // A thread without a Looper gets its events on the main thread instead.
        final Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every message is taken here, so the Handler's own handleMessage is never
                // reached.
                dispatch(msg);
                return true;
            }
        });
    }

    private void dispatch(Message msg) {
        switch (msg.what) {
            case MEDIA_PREPARED:
                if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(null);
                break;
            case MEDIA_PLAYBACK_COMPLETE:
                if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(null);
                break;
            case MEDIA_BUFFERING_UPDATE:
                if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(null, msg.arg1);
                break;
            case MEDIA_SEEK_COMPLETE:
                if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete(null);
                break;
            case MEDIA_SET_VIDEO_SIZE:
                if (mOnVideoSizeChangedListener != null) mOnVideoSizeChangedListener.onVideoSizeChanged(null, msg.arg1, msg.arg2);
                break;
            case MEDIA_ERROR:
                // As with MediaPlayer, an error nobody handles ends playback.
                final boolean handled = mOnErrorListener != null && mOnErrorListener.onError(null, msg.arg1, msg.arg2);
                if (!handled && mOnCompletionListener != null) mOnCompletionListener.onCompletion(null);
                break;
            case MEDIA_INFO:
                // A String obj always goes to the extra info listener; when that is unset, the
                // event is dropped rather than passed to onInfo.
                if (msg.obj instanceof String) {
                    if (mOnExtraInfoListener != null) mOnExtraInfoListener.onExtraInfo(null, msg.arg1, msg.arg2, (String) msg.obj);
                } else if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(null, msg.arg1, msg.arg2);
                }
                break;
            // Codes the adaptor does not know are dropped.
            default:
                break;
        }
    }

    /**
     * Every MediaPlayer-style overload below ends here, so a session only has to handle a
     * DataSource.
     */
    public abstract void setDataSource(DataSource dataSource);

    @Override
    public void setDataSource(Context context, Uri uri) {
        setDataSource(new DataSource.Builder(context, uri).build());
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        setDataSource(new DataSource.Builder(context, uri).headers(headers).build());
    }

    @Override
    public void setDataSource(String path) {
        setDataSource(new DataSource.Builder(path).build());
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        setDataSource(new DataSource.Builder(fd).build());
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        // Offset and length are passed on as given; no range check is made here.
        setDataSource(new DataSource.Builder(fd).offset(offset).length(length).build());
    }

    /**
     * A session draws into a SurfaceHolder or a CLVideoView, which tell it when the surface
     * changes; a bare Surface is taken only by sessions that override this.
     */
    @Override
    @Deprecated
    public void setSurface(Surface surface) {
        throw new UnsupportedOperationException("setSurface() is unsupported, use setVideoView() or setDisplay().");
    }

    /**
     * A null listener unsets it; its events are then dropped when they arrive.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnExtraInfoListener(CLMediaPlayerWrapper.OnExtraInfoListener listener) {
        mOnExtraInfoListener = listener;
    }
}
