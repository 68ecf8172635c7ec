/*
 * Feeds a ListView of music rows from items kept in a SparseArray keyed by item index, and answers
 * the fast scroller's section queries. Items enter through addItem. getView then binds each
 * position by reading the item whose index equals that position. Checked rows are tracked as
 * Integer indexes in checkedIds and the playing row as playingPosition, and a full bind in getView
 * reapplies both. Tags of the form "playing_" and "chkbox_" plus the index let setPlayingPosition
 * and the checkbox listener reach row views without rebinding. init puts the adapter on the list,
 * and reset clears all adapter state and empties the list.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torletro.media.MediaSource;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.NewMediaTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

// backs ListView to show music list
class MusicListAdapter extends ArrayAdapter implements SectionIndexer {
    /**
     * Maps a section label to its Integer list position; read by getPositionForSection.
     */
    HashMap sectionPositions;
    
    /**
     * Maps a list position to its section object, whose place in sectionList gives the section
     * number.
     */
    HashMap positionSections;

    /**
     * Handed to the fast scroller as the sections; a section number indexes this array.
     */
    String[] sectionLabels;
    
    final ListView listView;

    static final String TAG = MusicListAdapter.class.getSimpleName();

    ArrayList sectionList = null;

    /**
     * One instance of each listener serves every row, because each reads the row id from the
     * view's tag rather than holding it.
     */
    private View.OnClickListener rowClickListener = new RowClickListener(this);

    private View.OnClickListener checkboxClickListener = new CheckboxClickListener(this);

    private View.OnLongClickListener rowLongClickListener = new RowLongClickListener(this);

    private final MediaSource imageLoader;

    private final int decodeSize;

    /**
     * While null, the three listeners ignore every tap and long press.
     */
    ItemListener rowActionListener;

    /**
     * -1 means no row shows the playing indicator.
     */
    private int playingPosition = -1;

    // items cached by their index, for easy access
    SparseArray itemsById;

    /**
     * Integer item indexes in the order they were checked; addItem and setCheckedData never add
     * one twice.
     */
    ArrayList checkedIds;

    ConcurrentHashMap itemsByPath;

    @Override
    public int getPositionForSection(int section) {
        int pos = 0;

        try {
            if (null == sectionLabels)
                return pos;
                
            if (null == sectionPositions.get(sectionLabels[section]))
                return pos;
            
            pos = ((Integer) sectionPositions.get(sectionLabels[section])).intValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "getPositionForSection ArrayIndexOutOfBoundsException");
            e.printStackTrace();
        }
        
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A position with no section, or whose section is absent from sectionList (indexOf gives
        // -1), maps to section 0.
        int pos = 0;

        if (null != positionSections.get(position)) {
            pos = this.sectionList.indexOf(positionSections.get(position));
            if (pos < 0)
                pos = 0;
        }
        
        return pos;
    }

    @Override
    public Object[] getSections() {
        return sectionLabels;
    }

    /**
     * An item whose index is already present is skipped, so adding it again keeps the first copy
     * and its flags. A new one is marked as new content, and is re-checked if the host already
     * holds its file path as checked.
     */
    final void addItem(MediaItem2 item) {
        if (itemsById.indexOfKey(item.index) < 0) {
           
            item.selectedFlag = NewMediaTracker.getInstance(host).hasNewContentFor(item.itemId, item.index);
            itemsById.put(item.index, item);
            super.add(item);

            if (host.getIndexOfCheckedFilePath(item.filePath) != -1)
                if (checkedIds.indexOf(item.index) == -1)
                    checkedIds.add(item.index);
        }
    }

    final void setPlayingPosition(int pos) {
        // Only rows currently on screen carry these tags; rows bound later take their indicator
        // state from playingPosition in getView.
        View pView = listView.findViewWithTag("playing_" + playingPosition);
        if (pView != null) pView.setVisibility(View.INVISIBLE);

        playingPosition = pos;
        pView = listView.findViewWithTag("playing_" + playingPosition);
        if (pView != null) pView.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d(TAG, "notifyDataSetChanged");
    }

    boolean selectionMode = false;

    HufHost host;

    /**
     * Linear search; the int is boxed so it matches the Integer elements.
     */
    final boolean isChecked(final int id) {
        return (checkedIds.indexOf(id) != -1);
    }

    /**
     * Clears the adapter's own state before emptying the list so the refresh that follows finds no
     * stale checks or items.
     */
    final void reset() {
        playingPosition = -1;
        selectionMode = false;
        checkedIds.clear();
        itemsById.clear();

        super.clear();
        notifyDataSetChanged();
    }

    View headerView, footerView;

    /**
     * Checkboxes show while selection mode is on.
     */
    final void setSelectionMode(boolean on) {
        selectionMode = on;
        notifyDataSetChanged();
    }

    /**
     * Updates the cover, second line and title of a loaded row; rows not loaded yet are ignored.
     */
    final void replaceData(int id, String thumbPath, String subtitle, String title) {
        // Does not notify the list, so rows on screen show the new artist and title only on their
        // next bind; the getView shortcut for an unchanged row never sets the cover.
        MediaItem2 item = (MediaItem2) itemsById.get(id);
        if (item != null) {
            item.thumbPath = thumbPath;
            item.artist = subtitle;
            item.title = title;
        }
    }

    final void setCheckedData(int id, boolean checked) {
        // Boxing makes indexOf compare by value, and the int it returns is then used by remove as
        // a list position. Checking an already checked id or unchecking an absent one changes
        // nothing.
        int index = checkedIds.indexOf(Integer.valueOf(id));
        if (checked && index == -1) {
            checkedIds.add(Integer.valueOf(id));
        } else if (!checked && index != -1) {
            checkedIds.remove(index);
        }
    }

    /**
     * The checked rows as media items, with the fields the browser hands on to play, share or
     * transfer them (the same as MusicListView.getSelectedItems).
     */
    final ArrayList getCheckedItemData() {
        // Ids whose item is no longer loaded are skipped, and the result follows the order in
        // which rows were checked.
        ArrayList list = new ArrayList();
        for (Object id : checkedIds) {
            MediaItem2 item = (MediaItem2) itemsById.get(((Integer) id).intValue());
            if (item != null) {
                com.torletro.media2.MediaItem selected = new com.torletro.media2.MediaItem();
                selected.title = item.title;
                selected.filePath = item.filePath;
                selected.path = item.filePath;
                selected.estimatedSize = item.estimatedSize;
                selected.transcodingByDms = item.transcodingByDms;
                list.add(selected);
            }
        }
        return list;
    }

    /**
     * Puts the list on screen with its footer.
     */
    final void init() {
        LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.music_listview_footer, listView, false);
        // The footer is not selectable, and it is added before setAdapter, which older Android
        // releases require.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(this);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the footer that init added, so it expects init to have run.
     */
    final void removeUIComponent() {
        listView.setVisibility(View.INVISIBLE);
        listView.removeFooterView(footerView);
    }

    /**
     * Drops the rows kept by file path.
     */
    final void removeAllTagData() {
        itemsByPath.clear();
    }

    MusicListAdapter(HufHost _host, ListView _listView, MediaSource imageLoader) {
        super(_host, R.layout.music_listview_row_details);
        itemsById = new SparseArray();
        checkedIds = new ArrayList();
        itemsByPath = new ConcurrentHashMap();
        sectionPositions = new LinkedHashMap();
        positionSections = new LinkedHashMap();
        host = _host;
        listView = _listView;
        decodeSize = host.getResources().getInteger(R.integer.browser_music_list_decode_size);
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int pos, View row, ViewGroup parent)
    {
        // Relies on each item's index equalling its adapter position.
        final MediaItem2 d = (MediaItem2) itemsById.get(pos);
        if (row == null) {
            // A fresh row gets its listeners and holder once; recycled rows keep them and only
            // rebind data below.
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           
            row = inflater.inflate(R.layout.music_listview_row_allsong_details, null);
            row.setOnClickListener(rowClickListener);
            row.setOnLongClickListener(rowLongClickListener);
            row.findViewById(R.id.musicListViewCheckBox).setOnClickListener(checkboxClickListener);

            RowViewHolder holder = new RowViewHolder();
            holder.playingIndicator = row.findViewById(R.id.musicListViewPlaying);
            holder.albumView = (TextView) row.findViewById(R.id.musicListViewAlbum);
            holder.artistView = (TextView) row.findViewById(R.id.musicListViewArtist);
            holder.durationView = (TextView) row.findViewById(R.id.musicListViewDuration);
            holder.titleView = (TextView) row.findViewById(R.id.musicListViewTitle);
            holder.checkBox = (CheckBox) row.findViewById(R.id.musicListViewCheckBox);
            holder.newTagView = (RelativeLayout) row.findViewById(R.id.musicListViewNew);
            row.setTag(holder);
       }

        RowViewHolder holder = (RowViewHolder) row.getTag();

        int metaVis = MediaUtils.visibilityFor(host.getResources().getInteger(R.string.MusicListView_rowDetailVisibility));

        holder.albumView.setVisibility(metaVis);
        holder.artistView.setVisibility(metaVis);

        // A row already bound to this index and path only needs its checkbox visibility, artist and
        // title refreshed; tags and the new marker keep their last values.
        if ((holder.rowId == d.index) && d.filePath.equals(holder.filePath)) {
            holder.artistView.setText(d.artist);
            holder.titleView.setText(d.title);
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
            return row;
        }

        holder.rowId = d.index;
        holder.filePath = d.filePath;

        // Retagging here keeps a recycled row reachable under its new index by setPlayingPosition
        // and the checkbox listener.
        holder.playingIndicator.setTag("playing_" + d.index);
        holder.checkBox.setTag("chkbox_" + d.index);
        row.setTag(holder);

        holder.albumView.setText(d.album);
        holder.artistView.setText(d.artist);
        holder.titleView.setText(d.title);
      
        // Read as "h:mm:ss", with missing leading parts and a missing duration counting as 0. For
        // example "0:03:07" shows as "3:07", "1:03:07" stays "1:03:07", and "0:00:00" shows nothing.
        String dur = (d.duration == null || d.duration.isEmpty()) ? "0:00:00" : d.duration;
        while (dur.split(":").length < 3)
            dur = "0:" + dur;
        String[] s = dur.split(":");
        int hour = Integer.parseInt(s[0]); 
        int minute = Integer.parseInt(s[1]); 
      
        String str ="";
        if (hour ==0)
          str = Integer.toString(minute) + ":"+ s[2];
        else
          str = Integer.toString(hour) + ":"+ s[1] + ":" + s[2];
      
        if (hour ==0 && minute == 0 && Integer.parseInt(s[2]) == 0) {
          str = "";
          holder.durationView.setText(str);
        }
        else{
          holder.durationView.setText(str);;
        }
      
        holder.playingIndicator.setVisibility(d.index == playingPosition
                                              ? View.VISIBLE : View.INVISIBLE);
        // The checked state is only applied in selection mode.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isChecked(d.index));
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
       
        // Since && binds tighter than ||, one item alone always turns fast scroll off. Otherwise
        // it is off when the visible span plus two equals the item count: first 0, last 8 and 10
        // items give 8 - 0 + 2 = 10, so it is off. Both flags change only when the current state
        // differs.
        if ((itemsById.size() > 1) && (listView.getFirstVisiblePosition() >= 0) && (listView.getLastVisiblePosition() >= 0) &&
            (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 2 == itemsById.size()) || (itemsById.size() == 1)) {

            if (listView.isFastScrollAlwaysVisible()) {
                listView.setFastScrollAlwaysVisible(false);
                listView.setFastScrollEnabled(false);
            }
        } else {
            if (!listView.isFastScrollAlwaysVisible()) {
                listView.setFastScrollAlwaysVisible(true);
                listView.setFastScrollEnabled(true);
            }
        }
        
        // The new marker is shown only when the item is new and the preference allows it. With a
        // new item and the preference off, the marker keeps whatever visibility the row last had.
        if (d.selectedFlag && holder.newTagView.getVisibility() != View.VISIBLE && ApplicationPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
            holder.newTagView.setVisibility(View.VISIBLE);
        }
        else if (!d.selectedFlag &&	holder.newTagView.getVisibility() != View.GONE) {
            holder.newTagView.setVisibility(View.GONE);
        }
        
        return row;
    }

    CloudListener dataLoader;
}
