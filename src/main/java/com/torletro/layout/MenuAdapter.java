/*
 * List adapter that turns MenuItem objects into rows. The row type comes from each item's class,
 * not from getViewType: IconTextItem is 0, SpacerItem 1, MediaLocationItem 2 and anything else -1.
 * Icon-text and spacer rows reuse convertView. Media-location rows are inflated fresh each time
 * and mark the source currently shown by the layout manager's content browser. Whether a row is
 * enabled follows the enabled flag of icon-text items.
 */
package com.torletro.layout;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.media.MediaSource;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.widget.SingleLineTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MenuAdapter extends BaseAdapter {
	
    private List items;
    /**
     * Three entries, so getViewTypeCount returns 3 to match types 0 to 2.
     */
    List viewTypes = new ArrayList(Arrays.asList(new Integer[] {Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)}));

    private LayoutInflater inflater;
    private HufHost host;

	private final int iconSize;

    public MenuAdapter(HufHost host, List items) {
        inflater = LayoutInflater.from(host);
        this.items = items;
        this.host = host;
		// This pixel size is used as both the width and the height of every icon's bounds.
		this.iconSize = host.getResources().getDimensionPixelSize(R.dimen.more_icon_btn_size);
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final int getViewTypeCount() {
        return viewTypes.size();
    }

    public final int getItemViewType(int position) {
        MenuItem item = (MenuItem) items.get(position);
        // For example, a SpacerItem gives 1, and a MenuItem of any other class gives -1.
        return ((item instanceof IconTextItem) ? 0 : ((item instanceof SpacerItem) ? 1 : ((item instanceof MediaLocationItem) ? 2 : -1)));
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        switch (getItemViewType(position)) {
            // Type -1 always inflates a new empty view with no parent and ignores convertView.
            case -1:
                view = inflater.inflate(R.layout.view_empty, null);
                break;

            case 1:
                if (convertView == null) {
                    view = inflater.inflate(R.layout.view_empty, parent, false);
                }
                break;

            // A reused view gets its text, icon and enabled state set again, so a recycled row
            // keeps nothing from its old item.
            case 0:
                if (convertView == null) {
                    view = inflater.inflate(R.layout.more_menu_item_icon_text, parent, false);
                }
                IconTextItem item = (IconTextItem) items.get(position);
                TextView text = ((TextView) (view.findViewById(R.id.itemIconText)));
                text.setText(item.label);
                // The cast applies to density before multiplying. Density 1.5 gives 1 × 10 = 10
                // px, and density 2.0 gives 20 px.
                text.setCompoundDrawablePadding((int) host.getResources().getDisplayMetrics().density * 10);
                Drawable icon = host.getResources().getDrawable(item.iconRes);
                // Every icon is tinted with the drawer icon color using SRC_ATOP.
                icon.setColorFilter(new PorterDuffColorFilter(host.getResources().getColor(R.color.color_drawer_icon), PorterDuff.Mode.SRC_ATOP));
                if (icon != null) {
					// setCompoundDrawablesRelative draws using the bounds the drawable already
					// has, so they are set here first.
					icon.setBounds(0, 0, iconSize, iconSize);
					TextViewCompat.setCompoundDrawablesRelative(text, icon, null, null, null);
                }
                view.setEnabled(item.enabled);
                
                break;

            // The two optional location buttons are shown only when HufPalCore enables their
            // feature. The same listener is set on all six buttons.
            case 2:
                MediaLocationItem mediaLocationItem = (MediaLocationItem) items.get(position);
                view = inflater.inflate(mediaLocationItem.layoutRes, null);

                HufPalCore hufPal = host.getHufPalCore();
				view.findViewById(R.id.BtnCLCloud).setVisibility(hufPal.isEnableCLCloud() ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.BtnHomeMedia).setVisibility(hufPal.isEnabledDMC() ? View.VISIBLE : View.GONE);

                view.findViewById(R.id.BtnLocalDevice).setOnClickListener(mediaLocationItem.clickListener);
				view.findViewById(R.id.BtnCLCloud).setOnClickListener(mediaLocationItem.clickListener);
				view.findViewById(R.id.BtnHomeMedia).setOnClickListener(mediaLocationItem.clickListener);
                view.findViewById(R.id.BtnRefreshLocalDevice).setOnClickListener(mediaLocationItem.clickListener);
				view.findViewById(R.id.BtnRefreshHomeMedia).setOnClickListener(mediaLocationItem.clickListener);
				view.findViewById(R.id.BtnRefreshCLCloud).setOnClickListener(mediaLocationItem.clickListener);
				
				// Assumes the layout manager has a current content browser controller. Its media
				// source decides which location is marked.
				final LayoutManager lm = host.getLayoutManager();
				MediaSource source = lm.getCurrentContentBrowserController().getMediaSource(); 
				View localDeviceView = view.findViewById(R.id.BtnLocalDevice);
				View clCloudView = view.findViewById(R.id.BtnCLCloud);
				View homeMediaView = view.findViewById(R.id.BtnHomeMedia);
				
				// Each location button that exists is selected when it matches the current source.
				// Its refresh button is shown only then, and its label is bold only then. For
				// example, with DLNA_DMS the home media button is selected and only its refresh
				// button is visible.
				if (localDeviceView != null) {
					boolean isSelected = (source == MediaSource.Local);
					localDeviceView.setSelected(isSelected);
					if (isSelected)
						view.findViewById(R.id.BtnRefreshLocalDevice).setVisibility(View.VISIBLE);
					else
						view.findViewById(R.id.BtnRefreshLocalDevice).setVisibility(View.GONE);
					SingleLineTextView localDeviceTextView = (SingleLineTextView)localDeviceView.findViewById(R.id.BtnLocalDeviceTextView);
					localDeviceTextView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
				}
				
				if (homeMediaView != null) {
					boolean isSelected = (source == MediaSource.DLNA_DMS);
					homeMediaView.setSelected(isSelected);
					if (isSelected)
						view.findViewById(R.id.BtnRefreshHomeMedia).setVisibility(View.VISIBLE);
					else
						view.findViewById(R.id.BtnRefreshHomeMedia).setVisibility(View.GONE);
					SingleLineTextView homeMediaTextView = (SingleLineTextView)homeMediaView.findViewById(R.id.BtnHomeMediaTextView);
					homeMediaTextView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
				}			
				
				if (clCloudView != null) {
					boolean isSelected = (source == MediaSource.CL_Cloud);
					clCloudView.setSelected(isSelected);
					if (isSelected)
						view.findViewById(R.id.BtnRefreshCLCloud).setVisibility(View.VISIBLE);
					else
						view.findViewById(R.id.BtnRefreshCLCloud).setVisibility(View.GONE);
					SingleLineTextView clCloudTextView = (SingleLineTextView)clCloudView.findViewById(R.id.BtnCLCloudTextView);
					clCloudTextView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
				}                
                break;
        }
        return view;
    }

    /**
     * Icon-text rows follow their item's enabled flag. Every other type, including spacers, is
     * enabled.
     */
    public final boolean isEnabled(int position) {
        if (getItemViewType(position) == 0) {
            IconTextItem iconTextItem = (IconTextItem) items.get(position);
            if (iconTextItem.enabled)
                return true;
            else
                return false;
        } else {
            return true;
        }
    }
}
