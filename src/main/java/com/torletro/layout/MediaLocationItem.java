/*
 * Menu entry for the media-location row. It holds the row's layout resource and one click
 * listener, which MenuAdapter attaches to every location and refresh button in that row.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.media.MediaSource;
import com.torletro.powerdvd.PDA111031_01.R;

public final class MediaLocationItem implements MenuItem {
    View.OnClickListener clickListener;
    private MediaSource mediaSource;
    private int viewType = 6;
    int layoutRes;
    
    public MediaLocationItem(MediaSource mediaSource, View.OnClickListener onClick) {
        layoutRes = R.layout.more_menu_item_media_location;
        this.mediaSource = mediaSource;
        clickListener = onClick;
    }
    
    public final int getViewType() {
        return viewType;
    }
}
