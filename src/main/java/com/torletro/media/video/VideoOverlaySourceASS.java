/*
 * Wraps a native ASS/SSA subtitle engine as an overlay source that can be read by time only. The
 * constructor hands the subtitle file to native code, either as the descriptor for UTF-8 and
 * US-ASCII or as a decoded string for other charsets, and throws IOException when no native
 * context results. Bounds and style callbacks from the renderer are passed on as the native image
 * size and font settings. Each read fills an Element through native getImage; the Element turns
 * its native image into a bitmap only when dirty, draws it inside the current bounds, and narrows
 * those bounds for later tracks.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.torletro.media.JNILoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Set;

/**
 *  JNI wrapper of a native ASS/SSA text renderer,
 *  a {@link VideoOverlaySource} that generates
 *  ARGB_8888 {@link VideoOverlay}s.
 */
final class VideoOverlaySourceASS implements VideoOverlaySource.WithCallbacks {
    /**
     * Fills the bitmap from the element's native image, premultiplied or not as the caller asks.
     */
    static native void renderImage(Element textImage, Bitmap bitmap, boolean premultiplied);

    /**
     * Stays 0 when opening fails, which the constructor turns into an IOException.
     */
    private long mNativeContext;
    private final String mContentType;

    private static final int TRACK_TYPE_UNKNOWN = 0;
    private static final int TRACK_TYPE_ASS = 1;
    private static final int TRACK_TYPE_SSA = 2;

    private static final String TAG = "VideoOverlaySourceASS";

    static {
        // The engine library must be loaded before the native init call can be made.
        JNILoader.ensureEngineLoaded();
        init();
    }

    public VideoOverlaySourceASS(FileDescriptor fd, File filePath, Charset charset) throws IOException {
        if ("UTF-8".equals(charset.name())
        ||  "US-ASCII".equals(charset.name())) {
            openFD(fd);
            if (mNativeContext == 0) {
                throw new IOException("Cannot parse ASS");
            }
        } else {
            // The whole file is decoded into memory 40960 chars at a time; the loop ends when read
            // returns -1 at end of stream.
            Reader r = new InputStreamReader(new FileInputStream(fd), charset);
            try {
                StringBuilder content = new StringBuilder();
                char[] buf = new char[40960];
                int read;
                while ((read = r.read(buf)) > 0) {
                    content.append(buf, 0, read);
                }
                open(content.toString());
                if (mNativeContext == 0) {
                    throw new IOException("Cannot parse ASS");
                }
            } finally {
                r.close();
            }
        }

        // Track types other than SSA, including unknown ones, are reported as ASS.
        switch (getTrackType()) {
        case TRACK_TYPE_ASS:
            mContentType = "application/x-ass";
            break;
        case TRACK_TYPE_SSA:
            mContentType = "application/x-ssa";
            break;
        default:
            mContentType = "application/x-ass";
        }
    }

    // Interface implementation of VideoOverlaySource
    public final VideoOverlay getOverlayAt(long time, VideoOverlaySource.Option readBy, VideoOverlay source) {
        // Only BY_TIME is accepted; the renderer's findReadOption throws before this point for any
        // other mode.
        if (!getCapabilities().contains(readBy)) {
            throw new IllegalArgumentException();
        }

        // A non-null previous overlay is cast to Element and refilled in place, so it must come
        // from this class.
        final Element element = (source != null) ? (Element)source : new Element();
        // The position is divided by 1000 before being passed as millis; for example, 5000000
        // becomes 5000.
        getImage(element, time / 1000);
        if (source == null) {
            // A fresh element is marked dirty, so its first draw renders the bitmap.
            element.mChanged = 3;
        }
        return element;
    }

    public final Set getCapabilities() {
        return EnumSet.of(VideoOverlaySource.Option.BY_TIME);
    }

    public final String getLanguage() {
        return "und";
    }

    public final String getContentType() {
        return mContentType;
    }

    public final void onSizeChanged(Rect bounds) {
        Log.d(TAG, "onSizeChanged " + bounds.width() + "x" + bounds.height());
        setImageSize(bounds.width(), bounds.height());
    }

    public final void onStyleChanged(VideoOverlayStyle style) {
        // Text size and line spacing are truncated to ints, so a text size of 18.7 is passed as
        // 18.
        setStyle((int)style.getTextSize(), (int)style.getLineSpacing(), style.getFontScale());
    }

    /** Make this {@link VideoOverlaySourceASS} unusable */
    public final native void release();

    /** Releases the native context when this object is collected */
    protected final void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * One-time native initialization for this class.
     */
    private static native void init();
    private native void open(String combinedText);
    private native void openFD(FileDescriptor fd);
    private native int getTrackType();
    private native void setStyle(int fontSize, int lineSpace, double fontScale);
    private native void setImageSize(int width, int height);
    private native void getImage(Element element, long millis);

    /** Overlay backed by a native image, rendered into a Bitmap when dirty */
    static class Element implements VideoOverlay {
        private long mNativeImage;
        /**
         * Any non-zero value means dirty; draw sets it back to 0 after rendering.
         */
        int mChanged = 3;

        private final Rect mImageRect = new Rect();
        private Bitmap mBitmap;
        private final Rect mRect = new Rect();

        public boolean isDirty() { return mChanged != 0; }

        public int getMeasuredWidth() { return mImageRect.width(); }
        public int getMeasuredHeight() { return mImageRect.height(); }

        public void measure(DrawingContext params) {
        }

        public void draw(DrawingContext params, Rect result) {
            // Without a native image, nothing is drawn and neither the bounds nor the result rect
            // change.
            if (mNativeImage == 0) {
                return;
            }

            final int w = getMeasuredWidth();
            final int h = getMeasuredHeight();
            if (w > 0 && h > 0) {
                // The bitmap is recreated whenever the image size changes, and the new, empty
                // bitmap must then be rendered, hence the dirty mark.
                if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
                    if (mBitmap != null) {
                        mBitmap.recycle();
                    }
                    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    assert(mBitmap.hasAlpha());
                    mChanged = 3;
                }
                if (isDirty()) {
                    renderImage(this, mBitmap, params.premultiplied);
                    mChanged = 0;
                }

                // mImageRect is relative to the bounds' origin; for example, with bounds top 10,
                // an image at y 590 to 690 lands at 600 to 700.
                mRect.set(mImageRect);
                mRect.offset(params.bounds.left, params.bounds.top);
                params.canvas.drawBitmap(mBitmap, null, mRect, null);

                // Continuing that example, with bounds 10 to 710 the image's center 650 lies below
                // the bounds' center 360, so bounds.bottom becomes 600 and later tracks are
                // clipped above this image.
                if (mRect.centerY() > params.bounds.centerY()) {
                    params.bounds.bottom = mRect.top;
                } else {
                    params.bounds.top = mRect.bottom;
                }

                // result grows to cover every area drawn during this render.
                result.union(mRect);
            }
        }
    }
}
