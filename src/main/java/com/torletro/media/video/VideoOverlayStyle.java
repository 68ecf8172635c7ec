package com.torletro.media.video;

import android.graphics.ColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

/**
 * Contains settings to control rendering of {@link VideoOverlayFactory},
 * 
 */
public final class VideoOverlayStyle {
	/**
	 * @see TextPaint#isAntiAlias()
	 */
	public final boolean isAntiAlias() {
		return mPaint.isAntiAlias();
	}

	/**
	 * @see TextPaint#isDither()
	 */
	public final boolean isDither() {
		return mPaint.isDither();
	}

	/**
	 * @see TextPaint#getTextSize()
	 */
	public final float getTextSize() {
		return mPaint.getTextSize();
	}

	/**
	 * @see TextPaint#getTypeface()
	 */
	public final Typeface getTypeface() {
		return mPaint.getTypeface();
	}

	/**
	 * @see Gravity
	 */
	public final int getGravity() {
		return mGravity;
	}

	/**
	 * @see StaticLayout#Layout(CharSequence, TextPaint, int, android.text.Layout.Alignment, float, float, boolean)
	 */
	public final Layout.Alignment getTextAlignment() {
		return mTextAlignment;
	}

	/**
	 * @see View#getPaddingLeft()
	 */
	public final float getPaddingLeft() {
		return mPaddingLeft;
	}

	/**
	 * @see View#getPaddingTop()
	 */
	public final float getPaddingTop() {
		return mPaddingTop;
	}

	/**
	 * @see View#getPaddingRight()
	 */
	public final float getPaddingRight() {
		return mPaddingRight;
	}

	/**
	 * @see View#getPaddingBottom()
	 */
	public final float getPaddingBottom() {
		return mPaddingBottom;
	}

	/**
	 * @see TextView#getLineSpacing()
	 * @see TextView#getLineSpacingExtra()
	 * @see StaticLayout#getLineTop(int)
	 */
	public final float getLineSpacing() {
		return mLineSpacing;
	}

	/**
	 * @see StaticLayout#Layout(CharSequence, TextPaint, int, android.text.Layout.Alignment, float, float, boolean)
	 */
	public final float getLineSpacingExtra() {
		// Extra spacing is the requested line spacing minus the font's own leading, clamped at
		// zero, e.g. 10 minus 4 gives 6, while 3 minus 4 gives 0.
		final float spacingExtra = mLineSpacing
				- mPaint.getFontMetrics().leading;

		return spacingExtra > 0.0f ? spacingExtra : 0.0f;
	}

	/**
	 * @see Paint#getColor()
	 */
	public final int getColor() {
		return mColor;
	}

	/**
	 * @see Paint#getColor()
	 */
	public final int getStrokeColor() {
		return mStrokeColor;
	}

	/**
	 * @see Paint#getStrokeWidth()
	 */
	public final float getStrokeWidth() {
		return mPaint.getStrokeWidth();
	}

	/**
	 * @see Paint#getStrokeMiter()
	 */
	public final float getStrokeMiter() {
		return mPaint.getStrokeMiter();
	}

	/**
	 * @see Paint#getStrokeCap()
	 */
	public final Paint.Cap getStrokeCap() {
		return mPaint.getStrokeCap();
	}

	/**
	 * @see Paint#getStrokeJoin()
	 */
	public final Paint.Join getStrokeJoin() {
		return mPaint.getStrokeJoin();
	}

	/**
	 * @return true if {@link #getStrokeWidth()} greater than 0
	 */
	public final boolean hasStroke() {
		// Stroke width doubles as the on/off switch: zero disables the stroke pass entirely.
		return mPaint.getStrokeWidth() > 0;
	}

	/**
	 * @see TextView#getShadowRadius()
	 * @see Paint#setShadowLayer(float, float, float, int)
	 */
	public final float getShadowRadius() {
		return mShadowRadius;
	}

	/**
	 * @see TextView#getShadowDx()
	 * @see Paint#setShadowLayer(float, float, float, int)
	 */
	public final float getShadowDx() {
		return mShadowDx;
	}

	/**
	 * @see TextView#getShadowDy()
	 * @see Paint#setShadowLayer(float, float, float, int)
	 */
	public final float getShadowDy() {
		return mShadowDy;
	}

	/**
	 * @see TextView#getShadowColor()
	 * @see Paint#setShadowLayer(float, float, float, int)
	 */
	public final int getShadowColor() {
		return mShadowColor;
	}

	/**
	 * @return true if {@link #getShadowRadius()} greater than 0.
	 */
	public final boolean hasShadow() {
		// A zero radius means no shadow even if offsets and color are set.
		return mShadowRadius > 0;
	}

	/**
	 * Set or clear shadow layer on the given paint.
	 */
	public final void setShadowLayerOnPaint(Paint paint) {
		// Always clears when no shadow is set, so a paint reused across styles never keeps a stale
		// shadow.
		if (hasShadow()) {
			paint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
		} else {
			paint.clearShadowLayer();
		}
	}

	/**
	 * @see Paint#getColorFilter()
	 */
	public final ColorFilter getColorFilter() {
		return mPaint.getColorFilter();
	}

	/**
	 * @see Paint#getMaskFilter()
	 */
	public final MaskFilter getMaskFilter() {
		return mPaint.getMaskFilter();
	}

	/**
	 * Get default font scale for ASS subtitle.
	 * @return		Font scale
	 */
	public final double getFontScale() {
		return mFontScale;
	}

	// default style
	public static final VideoOverlayStyle DEFAULT_STYLE;

	// static
	static final DisplayMetrics DEFUALT_METRICS = new DisplayMetrics();

	static {
		// Metrics must be set before the default style is built, because setToDefaults() reads
		// them.
		DEFUALT_METRICS.setToDefaults();
		DEFAULT_STYLE = new VideoOverlayStyle$Builder().setToDefaults().build();
	}

	// make new Paint() private
	private final Paint mPaint;

	// everything else
	private final int mGravity;
	private final Layout.Alignment mTextAlignment;
	private final float mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	private final float mLineSpacing;
	private final int mColor, mStrokeColor;
	private final float mShadowRadius, mShadowDx, mShadowDy;
	private final int mShadowColor;
	private final double mFontScale;

	// package-private functions
	final TextPaint getPaint() {
		// Each caller gets its own copy, so changes made while drawing never alter this style.
		return new TextPaint(mPaint);
	}

	VideoOverlayStyle(VideoOverlayStyle$Builder builder) {
		// Copying the builder's paint keeps the style unchanged if the builder is modified after
		// build().
		mPaint = new Paint(builder.mPaint);
		mGravity = builder.mGravity;
		mTextAlignment = builder.mTextAlignment;
		mPaddingLeft = builder.mPaddingLeft;
		mPaddingTop = builder.mPaddingTop;
		mPaddingRight = builder.mPaddingRight;
		mPaddingBottom = builder.mPaddingBottom;
		mLineSpacing = builder.mLineSpacing;
		mColor = builder.mColor;
		mStrokeColor = builder.mStrokeColor;
		mShadowRadius = builder.mShadowRadius;
		mShadowDx = builder.mShadowDx;
		mShadowDy = builder.mShadowDy;
		mShadowColor = builder.mShadowColor;
		mFontScale = builder.mFontScale;
	}
}
