/*
 * Notice list row whose children are inflated straight into this RelativeLayout. The constructor
 * caches the child views, and setters update the new-item icon, date, version and feature text.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

public class NoticeGridItem extends RelativeLayout {
    protected final Context context;

	public NoticeGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;

        LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root, inflate attaches the layout's views to this item and returns it,
        // so the lookups find this item's own children.
        View view =li.inflate(R.layout.notice_grid_item, this);
        newIconView = (ImageView) view.findViewById(R.id.NoticeItemNewIcon);
        arrowUpView = (ImageView) view.findViewById(R.id.NoticeItemArrowUp);
        arrowDownView = (ImageView) view.findViewById(R.id.NoticeItemArrowDown);
        dateView = (TextView) view.findViewById(R.id.NoticeItemDate);
        versionView = (TextView) view.findViewById(R.id.NoticeItemVersion);
        featureView = (TextView) view.findViewById(R.id.NoticeItemFeature);
	}

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setNewIconVisibility(int visibility) {
        newIconView.setVisibility(visibility);
    }

    /**
     * The setters can be called any time after construction, because the constructor caches all
     * the views they use.
     */
    public void setDate(String text) {
        dateView.setText(text);
    }

    public void setVersion(String text) {
        versionView.setText(text);
    }

    public void setFeature(String text) {
        featureView.setText(text);
    }

	private ImageView newIconView, arrowUpView, arrowDownView;
    private TextView dateView, versionView, featureView;
}
