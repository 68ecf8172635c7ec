/*
 * Backs a reorderable music list. Its rows come from the public items list rather than from the
 * ArrayAdapter's own storage, and both getCount and getView read that list. Each row is inflated
 * once and its views are cached in a tagged holder. The row is then refilled with album, artist,
 * title, a one-based number and a new tag driven by the entry's flag and the user preference.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

import java.util.ArrayList;
import java.util.List;

public final class MusicListReorderAdapter extends ArrayAdapter {

    public MusicListReorderAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
        this.context = context;
    }

    public final int getCount() {
        return items.size();
    }

    // Returns the position as the row id.
    public final long getItemId(int position) {
        return position;
    }

    // Get a View that displays the data at the specified position in the data
    // set. You can either create a View manually or inflate it from an XML
    // layout file. When the View is inflated, the parent View (GridView,
    // ListView...) will apply layout parameters using layoutParams.
    public final View getView(int position, View convertView, ViewGroup parent) {
        // items holds raw objects, so each entry is cast; a null entry leaves convertView as it
        // was passed.
        MediaItem2 item = (MediaItem2) items.get(position);
        if (item != null) {
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(
                        R.layout.music_listview_row_reorder, null);
                ItemViewHolder viewHolder = new ItemViewHolder();
                viewHolder.titleText = (TextView)convertView
                        .findViewById(R.id.musicListViewAlbum);
                viewHolder.subtitleText = (TextView)convertView
                        .findViewById(R.id.musicListViewArtist);
                viewHolder.extraText = (TextView)convertView
                        .findViewById(R.id.musicListViewTrack);
                viewHolder.detailText = (TextView)convertView
                        .findViewById(R.id.musicListViewTitle);
                viewHolder.containerLayout = (LinearLayout)convertView
                        .findViewById(R.id.linearLayoutGrabber);
                viewHolder.rootLayout = (RelativeLayout)convertView
                        .findViewById(R.id.musicListViewNew);
                convertView.setTag(viewHolder);
            }

            ItemViewHolder viewHolder = (ItemViewHolder)convertView.getTag();
            // The holder records the entry's own index field, not the row position.
            viewHolder.position = item.index;
            viewHolder.titleText.setText(item.album);
            viewHolder.subtitleText.setText(item.artist);
            viewHolder.detailText.setText(item.title);
            // The number follows the row, not the entry: position 0 shows "1." and position 4
            // shows "5.".
            viewHolder.extraText.setText((position + 1) + ".");
            viewHolder.containerLayout.setVisibility(View.VISIBLE);

            // The new tag is shown only when the entry is flagged and the preference allows it;
            // with the preference off, a hidden tag stays hidden. Checking the current visibility
            // first skips redundant calls.
            if ((item.selectedFlag)
                    && (viewHolder.rootLayout.getVisibility() != View.VISIBLE))
            {
                if(ApplicationPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
                    viewHolder.rootLayout.setVisibility(View.VISIBLE);
                }
            }
            else if ((!item.selectedFlag)
                    && (viewHolder.rootLayout.getVisibility() != View.INVISIBLE)) {
                viewHolder.rootLayout.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    public List items = new ArrayList();

    private Context context;
}
