/*
 * Child row under a notice showing a feature description and an underlined action link; a click on
 * the link is passed to the caller as a click on this row. Both constructors inflate the same
 * layout through initViews.
 */
package com.torletro.browser;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

public class NoticeGridItemChild extends RelativeLayout {
    protected final Context context;

    public NoticeGridItemChild(Context context) {
        super(context);
        this.context = context;
        initViews();
    }
	public NoticeGridItemChild(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;
        initViews();
	}

    /**
     * Must run in each constructor, because the setters below use the views it looks up.
     */
    private void initViews() {
        LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached into this row, so the lookups find its own children.
        View view =li.inflate(R.layout.notice_grid_item_child, this);
        actionView = (TextView) view.findViewById(R.id.NoticeItemChildDownloadBtn);
        featureDescriptionView = (TextView) view.findViewById(R.id.NoticeItemChildFeatureDescription);
    }

    public void setFeatureDescription(String text) {
        featureDescriptionView.setText(text);
    }

    public void setActionName(String text) {
        // The underline covers the whole text, from 0 to its length; for an empty string the span
        // is empty.
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        actionView.setText(content);
    }

    public final void setActionVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden link takes no space.
        actionView.setVisibility(visible ? View.VISIBLE: View.GONE);
    }

    /**
     * Each call replaces the link's previous listener; l is called without a null check, so it
     * must not be null.
     */
    public void setActionOnclickListener(final OnClickListener l) {
        actionView.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Report the click as coming from the whole item rather than the inner button
                l.onClick(NoticeGridItemChild.this);
            }
        });
    }

    protected TextView actionView, featureDescriptionView;
}
