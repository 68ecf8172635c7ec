/*
 * ImageView that can swap its bitmap without asking for a new layout pass.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewEx extends android.widget.ImageView{

	public ImageViewEx(Context context) {
		super(context);
	}
	public ImageViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	 public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
	 }
	 public void setImageBitmapNoRequestLayout(Bitmap bm)
	 {
		 // The flag is off only while setImageBitmap runs, so any requestLayout it triggers is
		 // dropped and later calls go through as usual.
		 requestLayoutAllowed=false;
		 setImageBitmap(bm);
		 requestLayoutAllowed=true;
	 }
	 @Override
	 public void requestLayout() {
		 // Blocked calls are discarded, not delayed, so layout is not updated if the new bitmap
		 // changes the view's size.
		 if(requestLayoutAllowed) {
			 super.requestLayout();
		 }
	 }
	 private boolean requestLayoutAllowed=true;
}
