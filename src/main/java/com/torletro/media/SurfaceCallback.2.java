package com.torletro.media;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/**
 * Holds the session weakly and removes itself from the holder once the session has been collected.
 */
class SurfaceCallback implements SurfaceHolder.Callback {
    private final WeakReference mSession;

    SurfaceCallback(MediaSession2 session) {
        mSession = new WeakReference(session);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("MediaSession2", "surfaceCreated");
        onNewSurface(surfaceHolder, surfaceHolder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("MediaSession2", "surfaceDestroyed");
        onNewSurface(holder, null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d("MediaSession2", "surfaceChanged format: " + format + " dimension: " + w + "x" + h);

        // Remove dead reference if necessary.
        if (mSession.get() == null) {
            holder.removeCallback(this);
        }
    }

    private void onNewSurface(SurfaceHolder holder, Surface surface) {

        final MediaSession2 session = (MediaSession2)mSession.get();
        if (session != null) {
            synchronized(session) {
                // While prepare is waiting for a surface, a new one only wakes it up; after that,
                // surface changes rebuild the decoder.
                if (session.mState.contains(StateSet.State.WANT_SURFACE)) {
                    if (surface != null) {
                        Log.d("MediaSession2", "Got a surface!");
                        session.mState.remove(StateSet.State.WANT_SURFACE);
                        session.notifyAll();
                    }
                } else {
                    session.restartVideoDecoder(surface);
                }
            }
        } else {
            // Remove dead reference.
            holder.removeCallback(this);
        }
    }

}
