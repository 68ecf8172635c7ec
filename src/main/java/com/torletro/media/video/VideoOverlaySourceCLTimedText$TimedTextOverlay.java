/*
 * Lays out and paints the text of one subtitle set as a single block inside the area a drawing
 * context offers. measure() joins the set's subtitles into one string, sets up the shared paint
 * and builds a StaticLayout whose size it records. draw() places that size by the style's gravity
 * and paints an optional stroke pass and then a fill pass. It then shrinks the context bounds, so
 * anything drawn afterwards with the same bounds lands outside this block. The owning source
 * writes mSet, mLayout and mDirty and clears mLayout whenever the set changes, so measure() must
 * run again before draw().
 */
package com.torletro.media.video;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.StaticLayout;
import android.view.Gravity;

import com.torletro.media.CLTimedTextSource$Subtitle;
import com.torletro.media.CLTimedTextSource$SubtitleSet;
import com.torletro.media.utility.ReverseIterable;

import java.util.Iterator;
import java.util.List;

class VideoOverlaySourceCLTimedText$TimedTextOverlay implements VideoOverlay {
    // implementation
    private final Rect mRect = new Rect();
    // data
    CLTimedTextSource$SubtitleSet mSet;
    /**
     * Null until measure() runs on a non-empty set, and reset to null by the source on each set
     * change, which makes draw() throw until the next measure().
     */
    StaticLayout mLayout;
    /**
     * Starts true so a new overlay counts as changed; after that, the source sets it on every
     * lookup.
     */
    boolean mDirty = true;
    // used by getMeasuredWidth/Height()
    private int mMeasuredWidth, mMeasuredHeight;

    @Override
    public int getMeasuredWidth() {
        return this.mMeasuredWidth;
    }

    @Override
    public int getMeasuredHeight() {
        return this.mMeasuredHeight;
    }

    @Override
    public boolean isDirty() {
        return this.mDirty;
    }

    @Override
    public void measure(VideoOverlay.DrawingContext ctx) {
        // On a null or empty set nothing is rebuilt, so mLayout and the measured size keep
        // whatever an earlier call left.
        if(this.mSet != null && !this.mSet.isEmpty()) {
            String text;
            List subtitles = this.mSet.getSubtitles();
            if(subtitles.size() == 1) {
                text = ((CLTimedTextSource$Subtitle) subtitles.get(0)).getText();
            }
            else {
                StringBuilder builder = new StringBuilder();
                // bottom-aligned text lists the subtitles in reverse order
                Iterator iterator;
                // Listing in reverse keeps the first subtitle nearest the bottom edge.
                if((ctx.style.getGravity() & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    iterator = ReverseIterable.of(this.mSet.getSubtitles()).iterator();
                }
                else {
                    iterator = this.mSet.getSubtitles().iterator();
                }

                // With subtitles A then B under bottom gravity the loop builds "B\nA\n", and
                // trimming the last character leaves "B\nA".
                while(iterator.hasNext()) {
                    builder.append(((CLTimedTextSource$Subtitle) iterator.next()).getText()).append('\n');
                }

                // remove last '\n'
                text = builder.substring(0, builder.length() - 1);
            }

            // The paint used for measuring gets the same stroke-dependent style and shadow that
            // the drawing passes use.
            if(ctx.style.hasStroke()) {
                ctx.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            else {
                ctx.paint.setStyle(Paint.Style.FILL);
            }

            ctx.style.setShadowLayerOnPaint(ctx.paint);
            // The layout wraps at the full bounds width, with a spacing multiplier of 1 and the
            // style's extra spacing, so getWidth() returns the bounds width and only the height
            // depends on the text.
            this.mLayout = new StaticLayout(text, ctx.paint, ctx.bounds.width(), ctx.style.getTextAlignment(), 1f, ctx.style.getLineSpacingExtra(), false);
            this.mMeasuredWidth = this.mLayout.getWidth();
            this.mMeasuredHeight = this.mLayout.getHeight();
        }
    }

    @Override
    public void draw(VideoOverlay.DrawingContext ctx, Rect region) {
        if(this.mSet != null && !this.mSet.isEmpty()) {
            if(this.mLayout == null) {
                throw new IllegalStateException("not measured yet!");
            }

            // Places a block of the measured size inside ctx.bounds according to the style's
            // gravity, writing the result into the reused mRect.
            Gravity.apply(ctx.style.getGravity(), this.mMeasuredWidth, this.mMeasuredHeight, ctx.bounds, this.mRect);
            ctx.canvas.save();
            try {
                // The layout draws from its own origin, so the canvas is moved to the block's
                // top-left corner; the save/restore pair undoes this even if drawing throws.
                ctx.canvas.translate(this.mRect.left, this.mRect.top);
                // The shadow goes only on the first pass drawn: with a stroke, the stroke pass
                // carries it and it is cleared before the fill; otherwise the fill carries it.
                ctx.style.setShadowLayerOnPaint(ctx.paint);
                if(ctx.style.hasStroke()) {
                    ctx.paint.setStyle(Paint.Style.STROKE);
                    ctx.paint.setColor(ctx.style.getStrokeColor());
                    this.mLayout.draw(ctx.canvas);
                    ctx.paint.clearShadowLayer();
                }

                // The fill pass is drawn last so it sits on top of the stroke outline.
                ctx.paint.setStyle(Paint.Style.FILL);
                ctx.paint.setColor(ctx.style.getColor());
                this.mLayout.draw(ctx.canvas);
            }
            finally {
                ctx.canvas.restore();
            }

            // shrink the remaining bounds past the drawn area
            if((ctx.style.getGravity() & Gravity.BOTTOM) == Gravity.BOTTOM) {
                // With bottom gravity the free area ends above this block, e.g. bounds 0..720 and
                // a block at 640..720 leave 0..640.
                ctx.bounds.bottom = this.mRect.top;
            }
            else {
                // Otherwise the free area starts just below the block.
                ctx.bounds.top = this.mRect.bottom;
            }

            // Adds the drawn block to the caller's accumulated region.
            region.union(this.mRect);
        }
    }
}
