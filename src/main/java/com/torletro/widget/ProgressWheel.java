/*
 * ProgressBar that can draw its progress as a percent string near its bottom edge and resizes its
 * own layout params: 100 by 100 dp normally, 100 by 120 dp when the percent is shown. setProgress
 * rebuilds the text before delegating, and onDraw paints it over the normal drawing.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressWheel extends ProgressBar {
	private Paint  paint;
	/**
	 * Sizes in dp; updateLayoutParams multiplies them by the screen density, for example 120 at
	 * density 2 gives 240 px.
	 */
	private final int percentTypeHeight = 120;
	private final int normalTypeHeight = 100;
	private final int normalTypeWidth = 100;
	private boolean showPercent = false;
	private float density = 0;
	private Rect textBounds = new Rect();
	public String progressText;
	
	public ProgressWheel(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		initPaint();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;

		initPaint();
	}

	public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;

		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
        paint.setTextSize(20);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(this.showPercent) {
			paint.getTextBounds(progressText, 0, progressText.length(), textBounds);
			
			// Centers the text horizontally: with width 200 and a text bounds centerX of 30,
			// drawing starts at x 70. The baseline sits the text's height above the bottom edge.
			int textX = (this.getWidth() / 2) - textBounds.centerX();
			int textY = (this.getHeight() - textBounds.height());

			canvas.drawText(progressText, textX, textY, paint);
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		// The text is rebuilt first so any redraw that follows uses the new percent.
		setProgressText(progress);
		super.setProgress(progress);
	}
	@Override
	public void setVisibility(int visibility) {
		// Layout params are resized on each visibility change, using the current showPercent.
		updateLayoutParams();
		super.setVisibility(visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		updateLayoutParams();
		super.onVisibilityChanged(changedView, visibility);
	}

	private void setProgressText(int progress) {
		
		// The value is clamped to 0..max before scaling. For example, with max 200 and progress
		// 100, the result is "50%", and no value above max reaches this step.
		if(progress > this.getMax()) {
			progress = this.getMax();
		} else if (progress < 0) {
			progress = 0;
		}
		
		// Integer division truncates: progress 1 of max 3 gives 33%.
		progressText = String.valueOf((progress * 100) / this.getMax()) + "%";
	}
	
	public void setShowPercent(boolean show) {
		showPercent = show;
		
		updateLayoutParams();
	}
	
	public boolean getShowPercent() {
		return showPercent;
	}
	
	private void updateLayoutParams() {
		
		if(showPercent) {
			getLayoutParams().height = (int) (this.percentTypeHeight * density);
		} else {
			getLayoutParams().height = (int) (this.normalTypeHeight * density);
		}
		
		getLayoutParams().width = (int) (this.normalTypeWidth * density);
	}
	
	/**
	 * Both getters return the dp value, not the pixel height set on the layout params.
	 */
	public int getPercentTypeHeight() {
		return this.percentTypeHeight;
	}
	
	public int getNormalTypeHeight() {
		return this.normalTypeHeight;
	}
}
