/*
 * Keeps a list of overlay sources as tracks, reads the overlays of the selected tracks at a time
 * or frame position, and paints them either onto a caller's Canvas or into two alternating
 * ARGB_8888 bitmaps. Setting a position runs updateOverlays, which asks each selected source for
 * its overlay, marks the image dirty when any overlay changed or disappeared, and then notifies
 * update listeners outside the main lock. draw and getImage first re-read overlays if the sources,
 * the selection or the size changed since the last read, then paint each selected overlay in list
 * order into bounds that shrink as each one is placed. Size and style changes are passed on to
 * sources that accept callbacks. Most state is guarded by mLock, which is the source list itself,
 * while the listeners are guarded by their own set.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.Log;

import com.torletro.media.CLTimedTextDriver.TimedTextTrackInfo;
import com.torletro.media.CLTimedTextRenderer;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  Renders the selected {@link VideoOverlaySource}s either directly into a given
 *  {@link Canvas} via {@link #draw(Canvas)}, or into one of {@link #mCanvases two Canvas}es
 *  used alternately as double buffers via {@link #getImage()}.
 *
 *  This class is thread safe through a lock, {@link #mLock}.
 */
final class VideoOverlayRenderer implements CLTimedTextRenderer {
    /**
     * Tracks stay in insertion order, and selectTimedTextTrack addresses them by their index in
     * this list.
     */
    private final List mSources = new ArrayList();
    /**
     * Counts the tracks whose mSelected is true, so updateOverlays can skip the loop entirely when
     * the count is zero.
     */
    private int mSelectedTracks;
    /**
     * An identity-based set, so listeners are matched by reference rather than by equals; it is
     * locked on its own so that callbacks never run while mLock is held.
     */
    private final Set mOnUpdatedListeners =
        Collections.newSetFromMap(new IdentityHashMap());

    /**
     * Stays null until setRenderAtTime or setRenderAtFrame is first called, and while it is null
     * the lazy re-read in updateOverlaysIfNecessary does nothing.
     */
    private VideoOverlaySource.Option mReadOption;
    private long mPosition;
    /**
     * While false, getImage returns the last rendered bitmap without painting again.
     */
    private volatile boolean mDirty = true;
    /**
     * When true, render only clears the canvas and draws no overlay.
     */
    private boolean mImageIsEmpty = true;

    private VideoOverlayStyle mStyle;
    private TextPaint mPaint;
    private int mWidth, mHeight;
    /**
     * Holds the image area minus the style padding; it stays empty until setImageSize supplies a
     * size.
     */
    private final Rect mBounds = new Rect();

    private final Bitmap[] mBitmaps = new Bitmap[2];
    private final Canvas[] mCanvases = new Canvas[2];
    /**
     * Holds 0 or 1, the index of the buffer the next getImage render writes into.
     */
    private byte mCurrentBitmap;
    private Bitmap mBitmapToRead;

    /**
     * Raised by any change to the sources, the selection or the image size, and cleared by
     * updateOverlays.
     */
    private volatile boolean mSourceChanged;
    private final Object mLock = mSources;

    private static final String TAG = "VideoOverlayRenderer";
    private static final boolean DEBUG = false;

    VideoOverlayRenderer() {
        // mWidth and mHeight are still 0 here, so the updateBounds call inside setStyle leaves the
        // bounds empty.
        setStyle(VideoOverlayStyle.DEFAULT_STYLE);
    }

    final void setSource(VideoOverlaySource source, boolean selected) {
        synchronized(mLock) {
            // Every existing source is released before the new one is added, so afterwards the
            // list holds exactly this one track.
            clearSource();
            addSource(source, selected);
        }
    }

    final void addSource(VideoOverlaySource source, boolean selected) {
        synchronized(mLock) {
            mSources.add(new Track(source, selected));
            if (source instanceof VideoOverlaySource.WithCallbacks) {
                VideoOverlaySource.WithCallbacks sourceCb = (VideoOverlaySource.WithCallbacks)source;
                // A new source hears about the bounds only once they are non-empty; otherwise it
                // learns them on a later updateBounds call.
                if (mBounds.width() > 0 && mBounds.height() > 0) {
                    sourceCb.onSizeChanged(mBounds);
                }
                sourceCb.onStyleChanged(mStyle);
            }
            if (selected) {
                ++mSelectedTracks;
            }

            onSourceChanged();
        }
    }

    final void clearSource() {
        synchronized(mLock) {
            for (Iterator iter = mSources.iterator(); iter.hasNext(); ) {
                Track t = (Track)iter.next();
                // Each source is released before the list drops it, so no track is removed without
                // its source being released.
                t.mSource.release();
            }
            mSources.clear();
            mSelectedTracks = 0;
            // Until a later read finds an overlay, render clears the canvas and draws nothing.
            mImageIsEmpty = true;

            onSourceChanged();
        }
    }

    /**
     * The mode and position stored here are also used by later lazy re-reads from draw and
     * getImage; the read itself happens at once.
     */
    final void setRenderAtTime(long time) {
        mReadOption = VideoOverlaySource.Option.BY_TIME;
        mPosition = time;
        updateOverlays();
    }

    final void setRenderAtFrame(long frameIndex) {
        mReadOption = VideoOverlaySource.Option.BY_FRAME;
        mPosition = frameIndex;
        updateOverlays();
    }

    private void updateOverlays() {
        // The pending flag is captured first, so a size or selection change forces invalidate and
        // listener notification even when no overlay reports itself dirty.
        boolean sourceChanged = mSourceChanged;
        synchronized(mLock) {
            boolean imageIsEmpty = true;
            if (mSelectedTracks > 0) {
                for (Iterator it = mSources.iterator(); it.hasNext(); ) {
                    Track track = (Track)it.next();
                    if (!track.mSelected) {
                        continue;
                    }

                    // For example, in BY_FRAME mode a source whose capabilities are only {BY_TIME}
                    // has no UNSPECIFIED entry, so this call throws UnsupportedOperationException.
                    VideoOverlaySource.Option readOption = findReadOption(track.mSource, mReadOption);
                    VideoOverlay previous = track.mOverlay;
                    // The previous overlay is handed back so that the source can refill it;
                    // VideoOverlaySourceASS reuses the same Element.
                    track.mOverlay = track.mSource.getOverlayAt(mPosition, readOption, track.mOverlay);
                    if (track.mOverlay != null) {
                        imageIsEmpty = false;
                    }
                    // A source may return no overlay; losing a previous overlay counts as a change.
                    sourceChanged = sourceChanged || (track.mOverlay == null ? previous != null : track.mOverlay.isDirty());
                }
            }

            mImageIsEmpty = imageIsEmpty;
            // Cleared while still under the lock, so draw and getImage skip re-reading until the
            // next change is flagged.
            mSourceChanged = false;
            if (sourceChanged) {
                invalidate();
            }
        }
        // Iterating a copy lets a listener add or remove listeners from inside its callback
        // without disturbing this loop.
        if (sourceChanged && !mOnUpdatedListeners.isEmpty()) {
            List copied = new ArrayList(mOnUpdatedListeners.size());
            // Copy listeners under their lock, then notify outside of it.
            synchronized(mOnUpdatedListeners) {
                copied.addAll(mOnUpdatedListeners);
            }
            for (Iterator it = copied.iterator(); it.hasNext(); ) {
                ((OnUpdatedListener)it.next()).onVideoOverlayUpdated(this);
            }
        }
    }

    // Re-reads the overlays if the sources changed since the last read
    private void updateOverlaysIfNecessary() {
        // Without a read mode there is no position to read from, so a pending change simply waits
        // for the first setRenderAt call.
        if (mReadOption != null && mSourceChanged)
            updateOverlays();
    }

    final void updateBounds() {
        if (mWidth > 0 && mHeight > 0) {
            // For a 1280x720 image with a padding of 10 on every side, the bounds become (10, 10,
            // 1270, 710); fractional padding is truncated by the int casts.
            mBounds.set((int)mStyle.getPaddingLeft(),
                        (int)mStyle.getPaddingTop(),
                        mWidth - (int)mStyle.getPaddingRight(),
                        mHeight - (int)mStyle.getPaddingBottom());

            for (Iterator iter = mSources.iterator(); iter.hasNext(); ) {
                Track t = (Track)iter.next();
                if (t.mSource instanceof VideoOverlaySource.WithCallbacks) {
                    ((VideoOverlaySource.WithCallbacks)t.mSource).onSizeChanged(mBounds);
                }
            }
        }
    }

    final void setImageSize(int width, int height) {
        // Zero or negative sizes are rejected before the lock is taken, which also keeps
        // allocateBitmap's size assertions true.
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("setImageSize("+width+", "+height+") is invalid");
        synchronized(mLock) {
            if (mWidth != width || mHeight != height) {
                Log.d(TAG, "setImageSize " + width + "x" + height);

                mWidth = width;
                mHeight = height;
                updateBounds();
                // Both buffers are dropped so that getImage allocates new ones at the new size.
                releaseBitmap();
                // Flags a re-read, which invalidates the image so the next getImage paints at the
                // new size.
                onSourceChanged();
            }
        }
    }

    final void draw(Canvas canvas) {
        synchronized(mLock) {
            updateOverlaysIfNecessary();
            render(canvas, false);
        }
    }

    /**
     * Due to the nature of double-buffers getImage() returns, the returned {@link Bitmap} may
     * be obsolete after the next call to the same method, or {@link #setImageSize}.
     *
     * @return Bitmap with Bitmap.Config.ARGB_8888
     */
    final Bitmap getImage() {
        synchronized (mLock) {
            if (mWidth <= 0 || mHeight <= 0)
                throw new IllegalStateException("setImageSize() has not been called yet!");
            updateOverlaysIfNecessary();

            // When nothing changed, the same bitmap as the previous call is returned again.
            if (!mDirty) {
                // return mBitmapToRead
            } else {
                // Each of the two buffers is allocated lazily, the first time it is drawn into.
                if (mBitmaps[mCurrentBitmap] == null)
                    allocateBitmap();
                Canvas canvas = mCanvases[mCurrentBitmap];
                render(canvas, true);
                mDirty = false;
                mBitmapToRead = mBitmaps[mCurrentBitmap];
                // For example, with mCurrentBitmap 0 the image is painted into bitmap 0, which is
                // returned, and the index flips to 1, so the next dirty render writes into bitmap
                // 1 while the caller may still be reading bitmap 0.
                mCurrentBitmap ^= 1;
            }
            return mBitmapToRead;
        }
    }

    private void render(Canvas canvas, boolean unpremultiplied) {
        // CLEAR mode wipes every pixel to transparent, so nothing from the previous frame remains
        // even when no overlay is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (!mImageIsEmpty) {
            Rect dirty = new Rect();
            VideoOverlay.DrawingContext context = new VideoOverlay.DrawingContext();
            context.canvas = canvas;
            context.paint = mPaint;
            context.style = mStyle;
            // A copy is used because overlays shrink context.bounds while drawing, and mBounds
            // itself must stay intact.
            context.bounds = new Rect(mBounds);
            // getImage passes true here, so overlays draw unpremultiplied pixels into its bitmaps;
            // draw passes false, so they draw premultiplied pixels onto the caller's canvas.
            context.premultiplied = !unpremultiplied;

            for (Iterator iter = mSources.iterator(); iter.hasNext(); ) {
                Track track = (Track)iter.next();
                if (!track.mSelected || track.mOverlay == null) {
                    continue;
                }
                // save and restore confine each track's clip to that track, so the next track can
                // apply its own clip to the narrowed bounds.
                canvas.save();
                try {
                    // Clips to the bounds that remain after earlier tracks have taken their share.
                    canvas.clipRect(context.bounds);
                    track.mOverlay.measure(context);
                    track.mOverlay.draw(context, dirty);
                } finally {
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Falls back to UNSPECIFIED when the source cannot read in the renderer's current mode, and
     * throws when the source supports neither.
     */
    private static VideoOverlaySource.Option findReadOption(VideoOverlaySource source, VideoOverlaySource.Option readOption) {
        final Set capabilities = source.getCapabilities();
        if (!capabilities.contains(readOption)) {
            if (capabilities.contains(VideoOverlaySource.Option.UNSPECIFIED)) {
                readOption = VideoOverlaySource.Option.UNSPECIFIED;
            }
            else {
                throw new UnsupportedOperationException("this VideoOverlaySource is incompatible with currently reading mode " + readOption);
            }
        }
        return readOption;
    }

    private void invalidate() {
        mDirty = true;
    }

    private void onSourceChanged() {
        mSourceChanged = true;
    }

    private void allocateBitmap() {
        assert(mWidth > 0);
        assert(mHeight > 0);
        // Allocation only ever fills an empty slot; releaseBitmap is what empties the slots again.
        assert(mBitmaps[mCurrentBitmap] == null);
        mBitmaps[mCurrentBitmap] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Log.d(TAG, "allocateBitmap " + mBitmaps[mCurrentBitmap].getWidth() + "x" + mBitmaps[mCurrentBitmap].getHeight());
        mCanvases[mCurrentBitmap] = new Canvas(mBitmaps[mCurrentBitmap]);
    }

    final void setStyle(VideoOverlayStyle style) {
        synchronized (mLock) {
            mStyle = style;
            mPaint = mStyle.getPaint();

            updateBounds();
            for (Iterator iter = mSources.iterator(); iter.hasNext(); ) {
                Track t = (Track)iter.next();
                if (t.mSource instanceof VideoOverlaySource.WithCallbacks) {
                    ((VideoOverlaySource.WithCallbacks)t.mSource).onStyleChanged(mStyle);
                }
            }
            // A style change only repaints the current overlays and does not read them again from
            // the sources.
            invalidate();
        }
    }

    private void releaseBitmap() {
        mBitmapToRead = null;
        Arrays.fill(mBitmaps, null);
        Arrays.fill(mCanvases, null);
    }

    public final void release() {
        synchronized (mLock) {
            releaseBitmap();
            // The bitmaps are dropped first, then every source is released and removed.
            clearSource();
        }
    }

    interface OnUpdatedListener {
        /**
         * Called after the overlays have been read again and their content changed.
         */
        void onVideoOverlayUpdated(VideoOverlayRenderer renderer);
    }

    /**
     * Pairs a source with its selection flag and with the last overlay it returned, which is
     * passed back to the source on the next read.
     */
    static class Track {
        final VideoOverlaySource mSource;
        boolean mSelected;
        VideoOverlay mOverlay;

        Track(VideoOverlaySource source, boolean selected) {
            mSource = source;
            mSelected = selected;
        }
    }

    public final List addTimedTextSource(FileDescriptor fd, File path, Charset charset) {
        List r = new ArrayList();
        List overlaySrcList = VideoOverlaySources.create(fd, path, charset);
        if (overlaySrcList.size() > 0) {
            try {
                for (Iterator it = overlaySrcList.iterator(); it.hasNext(); ) {
                    VideoOverlaySource source = (VideoOverlaySource)it.next();
                    // Timed-text sources are added unselected and produce no image until
                    // selectTimedTextTrack turns them on.
                    addSource(source, false);
                    r.add(new TimedTextTrackInfo(path.getPath(), source.getLanguage(), source.getContentType()));
                }
            } catch (Throwable t) {
                // On failure, the infos for sources added before the throw are returned; those
                // sources stay in the track list.
                Log.e(TAG, "addSource", t);
                return r;
            }
            // Made read-only only when every source was added; an empty result from create is
            // returned as a plain empty list.
            r = Collections.unmodifiableList(r);
        }
        return r;
    }

    public final void clearTimedTextSource() {
        clearSource();
    }

    public final void selectTimedTextTrack(int index, boolean select) {
        synchronized (mLock) {
            if (index < 0 || index >= mSources.size())
                throw new IndexOutOfBoundsException("index (" + index + ") is not in [0, " + (mSources.size() - 1) + "]");

            // The count and the flag change only when the selection actually flips, so selecting
            // an already selected track does nothing.
            if (((Track)mSources.get(index)).mSelected != select) {
                ((Track)mSources.get(index)).mSelected = select;
                if (select) {
                    ++mSelectedTracks;
                } else {
                    --mSelectedTracks;
                }

                onSourceChanged();
            }
        }
    }

    public final void addOnUpdatedListener(OnUpdatedListener listener) {
        synchronized (mOnUpdatedListeners) {
            mOnUpdatedListeners.add(listener);
        }
    }

    public final void removeOnUpdatedListener(OnUpdatedListener listener) {
        synchronized (mOnUpdatedListeners) {
            mOnUpdatedListeners.remove(listener);
        }
    }
}
