/*
 * Declares what a presenter drives on a render target: format changes, per-frame rendering,
 * clearing to a color, reset and release. Base implements every method as a no-op, so subclasses
 * override only what they use.
 */
package com.torletro.media.video;

import android.media.MediaFormat;

import com.torletro.media.OnFormatChangedListener;

interface VideoRenderer extends OnFormatChangedListener {

    void render(BufferHolder bufferHolder);

    void clear(int color);

    void reset();

    void release();


    public static class Base implements VideoRenderer {
        @Override
        public void onFormatChanged(MediaFormat format) {
        }

        @Override
        public void render(BufferHolder bufferHolder) {
        }

        @Override
        public void clear(int color) {
        }

        @Override
        public void reset() {
        }

        @Override
        public void release() {
        }
    }
}
