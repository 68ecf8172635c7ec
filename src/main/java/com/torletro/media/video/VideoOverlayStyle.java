/*
 * Holds an immutable set of text rendering settings, built through the nested Builder and read by
 * the timed-text overlay while measuring and drawing. Settings a Paint can carry (size, typeface,
 * stroke geometry, anti-aliasing, dither, filters) live in a private Paint. Gravity, alignment,
 * padding, line spacing, colors, shadow and font scale live in separate final fields. The Builder
 * changes its own Paint and fields, and build() copies them, so a style never changes after
 * construction. A static DEFAULT_STYLE is built once from default display metrics.
 */
package com.torletro.media.video;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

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
		// Subtracts the font's leading and clamps at zero: a line spacing of 10 with leading 2
		// gives 8, while the default spacing of 0 gives 0.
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
		// A stroke width of 0, the Paint default, turns off the overlay's stroke pass.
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
		// A radius of 0 means no shadow, whatever the offsets and color hold.
		return mShadowRadius > 0;
	}

	/**
	 * Set or clear shadow layer on the given paint.
	 */
	public final void setShadowLayerOnPaint(Paint paint) {
		// The paint's shadow is always overwritten, either set from this style or cleared, so no
		// shadow lingers from earlier use of a shared paint.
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
		// The metrics must be defaulted before DEFAULT_STYLE is built, because setToDefaults reads
		// density and scaledDensity from them.
		DEFUALT_METRICS.setToDefaults();
		DEFAULT_STYLE = new VideoOverlayStyle.Builder().setToDefaults().build();
	}

	// make new Paint() private
	private final Paint mPaint;

	// everything else
	private final int mGravity;
	private final Layout.Alignment mTextAlignment;
	private final float mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	/**
	 * The total spacing between lines, from which getLineSpacingExtra subtracts the font's
	 * leading.
	 */
	private final float mLineSpacing;
	/**
	 * Colors are kept outside the paint because the overlay sets the paint color separately for
	 * its stroke and fill passes.
	 */
	private final int mColor, mStrokeColor;
	/**
	 * The shadow is kept outside the paint and applied on demand through setShadowLayerOnPaint.
	 */
	private final float mShadowRadius, mShadowDx, mShadowDy;
	private final int mShadowColor;
	private final double mFontScale;

	// package-private functions
	final TextPaint getPaint() {
		// Returns a new copy on each call, so callers can change it without touching this style's
		// paint.
		return new TextPaint(mPaint);
	}

	VideoOverlayStyle(VideoOverlayStyle.Builder builder) {
		// Copying the builder's paint keeps later builder changes out of this style.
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

	/**
	 * Builder for {@link VideoOverlayStyle}.
	 * 
	 */
	public static class Builder {
	    // data
	    Paint mPaint;
	    /**
	     * Builder fields are package-private so the style constructor can read them directly.
	     */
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
	    /**
	     * Starts from bottom-centered, center-aligned white text with black stroke and shadow
	     * colors on an anti-aliased paint with bevel joins. Padding, line spacing, shadow radius
	     * and stroke width all start at zero, so there is no shadow or stroke until they are set.
	     */
	    public Builder() {
	        this.mPaint = new Paint();
	        this.mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	        this.mTextAlignment = Layout.Alignment.ALIGN_CENTER;
	        this.mColor = Color.WHITE;
	        this.mStrokeColor = Color.BLACK;
	        this.mShadowColor = Color.BLACK;
	        this.mFontScale = 1;
	        this.mPaint.setAntiAlias(true);
	        this.mPaint.setStrokeJoin(Paint.Join.BEVEL);
	    }

	    public Builder setToDefaults() {
	        // Example: with density 2 and scaledDensity 2 this gives top and bottom padding of 28,
	        // text size 48 and stroke width 10, while the shadow radius stays 5 unscaled. The
	        // shadow takes the stroke color current at this call, so a later setStrokeColor leaves
	        // the shadow color unchanged.
	        return this.setPadding(0, VideoOverlayStyle.DEFUALT_METRICS.density * 14.f, 0, 14f * VideoOverlayStyle.DEFUALT_METRICS.density).setTextSize(VideoOverlayStyle.DEFUALT_METRICS.scaledDensity * 24f).setStrokeWidth(5f * VideoOverlayStyle.DEFUALT_METRICS.density).setShadowLayer(5f, 0f, 0f, this.mStrokeColor);
	    }

	    /**
	     * Overwrites text size in pixels, default text color, typeface, padding and gravity with
	     * the view's values, and gravity passes through setGravity's mask. Stroke settings,
	     * alignment and line spacing are left as they were.
	     */
	    public Builder inheritViewStyles(TextView textView) {
	        this.inheritShadowLayer(textView);
	        return this.setTextSize(textView.getTextSize()).setColor(textView.getTextColors().getDefaultColor()).setTypeface(textView.getTypeface()).setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom()).setGravity(textView.getGravity());
	    }

	    /**
	     * TextView has shadow getters only from API 16, so on older systems the builder's shadow
	     * settings are left unchanged.
	     */
	    @TargetApi(value = 16) private void inheritShadowLayer(TextView textView) {
	        if(Build.VERSION.SDK_INT >= 16) {
	            this.setShadowLayer(textView.getShadowRadius(), textView.getShadowDx(), textView.getShadowDy(), textView.getShadowColor());
	        }
	    }

	    public Builder setTextSize(float textSize) {
	        this.mPaint.setTextSize(textSize);
	        return this;
	    }

	    public Builder setTypeface(Typeface typeface) {
	        this.mPaint.setTypeface(typeface);
	        return this;
	    }

	    public Builder setGravity(int gravity) {
	        // Keeps only the horizontal and vertical gravity bits and drops any other flags.
	        this.mGravity = gravity & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK);
	        return this;
	    }

	    public Builder setTextAlignment(Layout.Alignment textAlignment) {
	        this.mTextAlignment = textAlignment;
	        return this;
	    }

	    public Builder setPaddingLeft(float paddingLeft) {
	        this.mPaddingLeft = paddingLeft;
	        return this;
	    }

	    public Builder setPaddingTop(float paddingTop) {
	        this.mPaddingTop = paddingTop;
	        return this;
	    }

	    public Builder setPaddingRight(float paddingRight) {
	        this.mPaddingRight = paddingRight;
	        return this;
	    }

	    public Builder setPaddingBottom(float paddingBottom) {
	        this.mPaddingBottom = paddingBottom;
	        return this;
	    }

	    /**
	     * Stores all four sides as given, with no density scaling.
	     */
	    public Builder setPadding(float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
	        this.mPaddingLeft = paddingLeft;
	        this.mPaddingTop = paddingTop;
	        this.mPaddingRight = paddingRight;
	        this.mPaddingBottom = paddingBottom;
	        return this;
	    }

	    public Builder setLineSpacing(float lineSpacing) {
	        this.mLineSpacing = lineSpacing;
	        return this;
	    }

	    public Builder setColor(int color) {
	        this.mColor = color;
	        return this;
	    }

	    public Builder setStrokeColor(int strokeColor) {
	        this.mStrokeColor = strokeColor;
	        return this;
	    }

	    public Builder setStrokeWidth(float strokeWidth) {
	        this.mPaint.setStrokeWidth(strokeWidth);
	        return this;
	    }

	    public Builder setStrokeMiter(float strokeMiter) {
	        this.mPaint.setStrokeMiter(strokeMiter);
	        return this;
	    }

	    public Builder setStrokeCap(Paint.Cap cap) {
	        this.mPaint.setStrokeCap(cap);
	        return this;
	    }

	    public Builder setStrokeJoin(Paint.Join join) {
	        this.mPaint.setStrokeJoin(join);
	        return this;
	    }

	    public Builder setAntiAlias(boolean aa) {
	        this.mPaint.setAntiAlias(aa);
	        return this;
	    }

	    public Builder setDither(boolean dither) {
	        this.mPaint.setDither(dither);
	        return this;
	    }

	    public Builder setShadowLayer(float radius, float dx, float dy, int color) {
	        this.mShadowRadius = radius;
	        this.mShadowDx = dx;
	        this.mShadowDy = dy;
	        this.mShadowColor = color;
	        return this;
	    }

	    public Builder clearShadowLayer() {
	        // A zero radius makes hasShadow() false, so setShadowLayerOnPaint clears the paint's
	        // shadow.
	        return this.setShadowLayer(0f, 0f, 0f, 0);
	    }

	    public Builder setColorFilter(ColorFilter filter) {
	        this.mPaint.setColorFilter(filter);
	        return this;
	    }

	    public Builder setMaskFilter(MaskFilter filter) {
	        this.mPaint.setMaskFilter(filter);
	        return this;
	    }

	    public Builder setFontScale(double fontScale) {
	        this.mFontScale = fontScale;
	        return this;
	    }

	    public VideoOverlayStyle build() {
	        // The style copies the builder's state, so the builder can keep being changed and
	        // reused to build further styles.
	        return new VideoOverlayStyle(this);
	    }
	}
}
