package com.torletro.media.video;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;

/**
 * Interface definition of an overlay drawn over video.
 */
interface VideoOverlay
{
    /**
     * Draw the overlay within the given bounds.
     */
    void draw(DrawingContext ctx, Rect bounds);

    /**
     * Returns the measured width of the video overlay's contents.
     * <p>Does not force a measure pass.</p>
     */
    int getMeasuredWidth();

    /**
     * Returns the measured height of the video overlay's contents.
     * <p>Does not force a measure pass.</p>
     */
    int getMeasuredHeight();

    /**
     * Indicates that this overlay does not have the same look as the last time it was measured (and drawn).
     */
    boolean isDirty();

    /**
     * Re-measure the contents to be drawn in order to refresh the following attributes:<br/>
     * <ul>
     *     <li>{@link #getMeasuredWidth()}</li>
     *     <li>{@link #getMeasuredHeight()}</li>
     *     <li>{@link #isDirty()}</li>
     * </ul>
     * <p>Should not call {@link #draw(DrawingContext, Rect)}.</p>
     */
    void measure(DrawingContext ctx);

    /**
     * State shared by overlays while measuring and drawing.
     */
    class DrawingContext
    {
        /*****
         * Member fields.
         ****/ //region

        /**
         * The Canvas on which to draw.
         */
        Canvas canvas;
        /**
         * The bounds of the drawing area.
         */
        Rect bounds;
        /**
         * The style container for various settings.
         */
        VideoOverlayStyle style;
        /**
         * The TextPaint used for text drawing.
         */
        TextPaint paint;
        /**
         * Indicates that drawing operations should produce premultiplied-alpha results.
         */
        boolean premultiplied = true;

        //endregion
    }
}
