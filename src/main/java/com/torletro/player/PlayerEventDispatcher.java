/*
 * Adapts the platform MediaPlayer listener callbacks into calls on every client listener held by
 * the service. Error and info events are offered to clients one by one until a client reports them
 * handled, and that result is returned to MediaPlayer. Completion, prepare, seek and buffering
 * events go to every client, and a RemoteException from any client is logged without stopping the
 * loop.
 */
package com.torletro.player;

import android.media.MediaPlayer;
import android.os.RemoteException;
import android.util.Log;

final class PlayerEventDispatcher
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Only the service's client list is used.
     */
    final MusicService service;

    PlayerEventDispatcher(MusicService service) {
        this.service = service;
    }

    // MediaPlayerListener
    @Override
    public final boolean onError(MediaPlayer mediaplayer, int errorCode, int extra) {
        boolean result = false;

        // once a client has handled the error, the remaining clients are not asked
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                if (!result) {
                    result = listener.onError(errorCode, extra);
                }
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onError", e);
            }
        }

        return result;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaplayer, int arg1, int arg2) {
        boolean result = false;

        // once a client has handled the info, the remaining clients are not asked
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                if (!result) {
                    result = listener.onInfo(arg1, arg2);
                }
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onInfo", e);
            }
        }
        return result;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaplayer) {
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                listener.onCompletion();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onCompletion", e);
            }
        }
    }

    // MediaPlayerListener
    @Override
    public final void onPrepared(MediaPlayer mediaplayer) {
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                listener.onPrepared();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onPrepared", e);
            }
        }
    }

    // MediaPlayerListener
    @Override
    public final void onSeekComplete(MediaPlayer mediaplayer) {
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                listener.onSeekComplete();
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onSeekComplete", e);
            }
        }
    }

    // MediaPlayerListener
    @Override
    public final void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
        // The buffered percentage, 0 to 100, is forwarded as client progress.
        for (ServicePlayerListener listener : this.service.clients) {
            try {
                listener.onProgress(percent);
            } catch (RemoteException e) {
                Log.e(MusicService.TAG, "onBufferingUpdate", e);
            }
        }
    }

    /**
     * Behaves exactly like the one-argument constructor.
     */
    PlayerEventDispatcher(MusicService musicservice, byte byte0) {
        this(musicservice);
    }
}
