/*
 * Holds the child views of one video row, looked up once when the row is inflated and kept as its
 * tag so the row can be recycled.
 */
package com.torletro.browser;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ViewHolder2 {
	public ImageView thumbDefaultView;
	public ImageView thumbView;
	public TextView titleView;
	public TextView durationView;
	public RelativeLayout grabberLayout;
	public RelativeLayout newTagView;

	public ViewHolder2() {
		thumbView = null;
		thumbDefaultView = null;
		titleView = null;
        durationView = null;
        newTagView = null;
	}
}
