package com.torletro.media.video;

import android.annotation.TargetApi;
import android.graphics.ColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.widget.TextView;

/**
 * Builder for {@link VideoOverlayStyle}.
 * 
 */
public class VideoOverlayStyle$Builder {
    // data
    Paint mPaint;
    int mGravity;
    Layout.Alignment mTextAlignment;
    float mPaddingLeft;
    float mPaddingTop;
    float mPaddingRight;
    float mPaddingBottom;
    float mLineSpacing;
    int mColor;
    int mStrokeColor;
    float mShadowRadius;
    float mShadowDx;
    float mShadowDy;
    int mShadowColor;
    double mFontScale;
    public VideoOverlayStyle$Builder() {
        this.mPaint = new Paint();
        // 81 is the bottom flag (80) combined with horizontal centering (1).
        this.mGravity = 81;
        this.mTextAlignment = Layout.Alignment.ALIGN_CENTER;
        // -1 is opaque white and -16777216 is opaque black in ARGB.
        this.mColor = -1;
        this.mStrokeColor = -16777216;
        this.mShadowColor = -16777216;
        this.mFontScale = 1;
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStrokeJoin(Paint.Join.BEVEL);
    }

    public VideoOverlayStyle$Builder setToDefaults() {
        // Padding, text size and stroke scale with the default density, e.g. density 2 gives 28 px
        // top and bottom padding and 10 px stroke; the shadow takes the current stroke color.
        return this.setPadding(0, VideoOverlayStyle.DEFUALT_METRICS.density * 14.f, 0, 14f * VideoOverlayStyle.DEFUALT_METRICS.density).setTextSize(VideoOverlayStyle.DEFUALT_METRICS.scaledDensity * 24f).setStrokeWidth(5f * VideoOverlayStyle.DEFUALT_METRICS.density).setShadowLayer(5f, 0f, 0f, this.mStrokeColor);
    }

    public VideoOverlayStyle$Builder inheritViewStyles(TextView textView) {
        // Shadow is copied first and only on API 16 or later, where TextView exposes its shadow
        // getters; older versions keep the current shadow.
        this.inheritShadowLayer(textView);
        return this.setTextSize(textView.getTextSize()).setColor(textView.getTextColors().getDefaultColor()).setTypeface(textView.getTypeface()).setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom()).setGravity(textView.getGravity());
    }

    @TargetApi(value = 16) private void inheritShadowLayer(TextView textView) {
        if(Build.VERSION.SDK_INT >= 16) {
            this.setShadowLayer(textView.getShadowRadius(), textView.getShadowDx(), textView.getShadowDy(), textView.getShadowColor());
        }
    }

    public VideoOverlayStyle$Builder setTextSize(float textSize) {
        this.mPaint.setTextSize(textSize);
        return this;
    }

    public VideoOverlayStyle$Builder setTypeface(Typeface typeface) {
        this.mPaint.setTypeface(typeface);
        return this;
    }

    public VideoOverlayStyle$Builder setGravity(int gravity) {
        // Masking with 119 keeps only the horizontal and vertical gravity bits and drops any other
        // flags.
        this.mGravity = gravity & 119;
        return this;
    }

    public VideoOverlayStyle$Builder setTextAlignment(Layout.Alignment textAlignment) {
        this.mTextAlignment = textAlignment;
        return this;
    }

    public VideoOverlayStyle$Builder setPaddingLeft(float paddingLeft) {
        this.mPaddingLeft = paddingLeft;
        return this;
    }

    public VideoOverlayStyle$Builder setPaddingTop(float paddingTop) {
        this.mPaddingTop = paddingTop;
        return this;
    }

    public VideoOverlayStyle$Builder setPaddingRight(float paddingRight) {
        this.mPaddingRight = paddingRight;
        return this;
    }

    public VideoOverlayStyle$Builder setPaddingBottom(float paddingBottom) {
        this.mPaddingBottom = paddingBottom;
        return this;
    }

    public VideoOverlayStyle$Builder setPadding(float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        this.mPaddingLeft = paddingLeft;
        this.mPaddingTop = paddingTop;
        this.mPaddingRight = paddingRight;
        this.mPaddingBottom = paddingBottom;
        return this;
    }

    public VideoOverlayStyle$Builder setLineSpacing(float lineSpacing) {
        this.mLineSpacing = lineSpacing;
        return this;
    }

    public VideoOverlayStyle$Builder setColor(int color) {
        this.mColor = color;
        return this;
    }

    public VideoOverlayStyle$Builder setStrokeColor(int strokeColor) {
        this.mStrokeColor = strokeColor;
        return this;
    }

    public VideoOverlayStyle$Builder setStrokeWidth(float strokeWidth) {
        this.mPaint.setStrokeWidth(strokeWidth);
        return this;
    }

    public VideoOverlayStyle$Builder setStrokeMiter(float strokeMiter) {
        this.mPaint.setStrokeMiter(strokeMiter);
        return this;
    }

    public VideoOverlayStyle$Builder setStrokeCap(Paint.Cap cap) {
        this.mPaint.setStrokeCap(cap);
        return this;
    }

    public VideoOverlayStyle$Builder setStrokeJoin(Paint.Join join) {
        this.mPaint.setStrokeJoin(join);
        return this;
    }

    public VideoOverlayStyle$Builder setAntiAlias(boolean aa) {
        this.mPaint.setAntiAlias(aa);
        return this;
    }

    public VideoOverlayStyle$Builder setDither(boolean dither) {
        this.mPaint.setDither(dither);
        return this;
    }

    public VideoOverlayStyle$Builder setShadowLayer(float radius, float dx, float dy, int color) {
        this.mShadowRadius = radius;
        this.mShadowDx = dx;
        this.mShadowDy = dy;
        this.mShadowColor = color;
        return this;
    }

    public VideoOverlayStyle$Builder clearShadowLayer() {
        // A zero radius makes hasShadow() false, which clears the shadow on the paint.
        return this.setShadowLayer(0f, 0f, 0f, 0);
    }

    public VideoOverlayStyle$Builder setColorFilter(ColorFilter filter) {
        this.mPaint.setColorFilter(filter);
        return this;
    }

    public VideoOverlayStyle$Builder setMaskFilter(MaskFilter filter) {
        this.mPaint.setMaskFilter(filter);
        return this;
    }

    public VideoOverlayStyle$Builder setFontScale(double fontScale) {
        this.mFontScale = fontScale;
        return this;
    }

    /**
     * Each call makes an independent style, so one builder can produce several.
     */
    public VideoOverlayStyle build() {
        return new VideoOverlayStyle(this);
    }
}
