/*
 * Caches the arrow, new-icon and text views of one notice group row; getGroupView sets it as that
 * row's tag.
 */
package com.torletro.browser;

import android.widget.ImageView;
import android.widget.TextView;

final class NoticeViewHolder {

	ImageView arrowUp;
	ImageView arrowDown;
	ImageView newIcon;
	TextView dateText;
	TextView versionText;
	TextView featureText;

	NoticeViewHolder(NoticeAdapter adapter) {
		this.owner = adapter;
	}
	final NoticeAdapter owner;
}
