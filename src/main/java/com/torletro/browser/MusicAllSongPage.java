/*
 * Lists every song in a ListView that is inflated once and attached under the container's
 * musicListViewScrollViewParent. Songs arrive one call at a time through setLoading, and each song
 * gets the next sequential index. After setLastPlayedIndex, the list scrolls to that index once
 * enough songs have arrived, and from then on reload reports ready. Checkbox selection is kept in
 * the adapter and reported through the bottom-bar callback against the total set by removeItem, so
 * setBottomBarListener must be called before setItemFlag. startEdit and finishEdit detach the
 * content view and updateTopBar re-attaches it.
 */
package com.torletro.browser;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.media.MediaSource;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicAllSongPage implements BrowserView {
    static final String TAG = MusicAllSongPage.class.getSimpleName();

    private HufHost host;
    private ViewGroup containerView;
    private View contentView;
    private ViewGroup listViewRoot;
    ListView listView;
    MusicListAdapter adapter;
    private BottomBarCallback callback;
    /**
     * Only removeItem sets this, and setItemFlag compares the checked count against it.
     */
    private int totalItemCount = 0;
    /**
     * Holds the index given to the next added song; clearSongs resets it to 0.
     */
    int addedCount = 0;
    private boolean ready = false;
    /**
     * Both are set by setLastPlayedIndex and consumed by setLoading.
     */
    boolean pendingScroll = false;
    int savedSongIndex = 0;

    public MusicAllSongPage(HufHost aHost, ViewGroup aContainerView, MediaSource aSource) {
        host = aHost;
        containerView = aContainerView;
        // Looked up once from the first container; setContainer does not change it.
        listViewRoot = (ViewGroup) aContainerView.findViewById(R.id.musicListViewRoot);

        LayoutInflater inflater = (LayoutInflater) aHost.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.music_listview_all, null, false);
        listView = (ListView) contentView.findViewById(R.id.music_listView);
        listView.setOnItemClickListener(itemClickListener);

        ViewGroup parentView = (ViewGroup) listViewRoot.findViewById(R.id.musicListViewScrollViewParent);
        parentView.addView(contentView);
        if (adapter == null)
            adapter = new MusicListAdapter(aHost, listView, aSource);
    }

    @Override
    public final void setContainer(ViewGroup aContainer) {
        containerView = aContainer;
    }

    @Override
    public final void setVisible(boolean aVisible) {
        // Hiding also empties the list, so the next load numbers songs from 0 again.
        listViewRoot.setVisibility(aVisible ? View.VISIBLE : View.GONE);
        containerView.setVisibility(aVisible ? View.VISIBLE : View.GONE);

        if (!aVisible)
            clearSongs();
    }

    @Override
    public final void setMode(ItemMode aIM) {
        boolean showCheckbox;
        // Any mode other than Add clears the host's checked paths. Checkboxes show in Edit and
        // Add, and the fast-scroll thumb stays pinned visible only when they are hidden.
        if (aIM != ItemMode.Add)
            host.clearCheckedFilePath();
        showCheckbox = (aIM == ItemMode.Edit) || (aIM == ItemMode.Add);
        listView.setFastScrollAlwaysVisible(showCheckbox ? false : true);
        adapter.setSelectionMode(showCheckbox);
    }

    @Override
    public final void setItemListener(ItemListener aListener) {
        adapter.rowActionListener = aListener;
    }

    @Override
    public final void setDataListener(CloudListener aLoader) {
        adapter.dataLoader = aLoader;
    }

    @Override
    public final void setBottomBarListener(BottomBarCallback aListener) {
        callback = aListener;
    }

    @Override
    public final void setTitle(String aTitle) {

    }

    @Override
    public final void setSearchText(String aSearchText) {
        Log.d(TAG, "setHeaderButton: Do nothing");
    }

    @Override
    public final void setSortKey(SortKey aSortKey) {

    }

    @Override
    public final void setEditable(boolean aEditable) {

    }

    @Override
    public final void setLoading(boolean aLoading, int aIndex, String aFilePath) {
        // Every call appends a song whatever aLoading is, and aIndex is unused; three calls give
        // indices 0, 1 and 2. The refresh, scroll and ready check below run only on calls with
        // aLoading true.
        MediaItem2 mi = new MediaItem2(aFilePath);
        mi.index = addedCount++;
        adapter.addItem(mi);
        if (aLoading) {
            Log.i(TAG, "current adapter song number: " + adapter.getCount());

            if (pendingScroll) {
                listView.clearFocus();
                // Posted so the selection is made after the list processes the new data, and the
                // bound is rechecked when the runnable runs. With savedSongIndex 5, the calls that
                // leave addedCount at 1 through 5 do not scroll; the sixth gives 5 < 6, selects
                // row 5 and clears pendingScroll.
                listView.post(new Runnable() {
                    public void run() {
                        Log.i(TAG, "need Scroll to saved index: " + savedSongIndex);
                        if (savedSongIndex < addedCount) {
                            listView.setSelection(savedSongIndex);
                            pendingScroll = false;
                        }
                    }
                });
            }

            if (savedSongIndex < addedCount)
                ready = true;

            Log.i(TAG, "isReady: " + ready);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void setItemInfo(int aId, String aThumbPath, String aSubTitle, String aTitle) {
        Log.w(TAG, "replaceData");
        adapter.replaceData(aId, aThumbPath, aSubTitle, aTitle);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void setItemFlag(int aId, boolean aFlag) {
        adapter.setCheckedData(aId, aFlag);
        // Only rows currently inflated carry this tag, so off-screen rows depend on the adapter's
        // checked data.
        CheckBox chkBox = (CheckBox) adapter.listView.findViewWithTag("chkbox_" + aId);
        if (chkBox != null) {
            Log.v(adapter.TAG, " > chkBox.setChecked: " + aFlag);
            chkBox.setChecked(aFlag);
        }
        int count = adapter.checkedIds.size();
        // With 10 songs in total, 10 checked passes false and 9 checked passes true; with
        // totalItemCount still 0, no checked songs also passes false.
        if (count == totalItemCount)
            callback.onBottomBarChanged(false, count);
        else
            callback.onBottomBarChanged(true, count);

    }

    @Override
    public final ArrayList getSelectedItems() {
        return adapter.getCheckedItemData();
    }

    @Override
    public final boolean isItemSelected(int aId) {
        return adapter.isChecked(aId);
    }

    @Override
    public final void setItemSelected(int aId, boolean aFlag) {
        // Both arguments are ignored, and the list is emptied.
        clearSongs();
    }

    public final void clearSongs() {
        // pendingScroll and ready are left as they are, so a pending scroll applies to the
        // reloaded songs.
        addedCount = 0;
        adapter.reset();
    }

    @Override
    public final boolean reload() {
        // Nothing is reloaded; this only reports whether the saved index has been reached during
        // loading.
        return ready;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView aParent, View aView, int aPosition, long aId) {
            Log.d(TAG, "ListViewMusicAllSong item click");
            // The row click is forwarded to the row view's own click listener; rows without one do
            // nothing.
            if (aView.hasOnClickListeners())
                aView.performClick();
        }
    };

    @Override
    public final void clearSelection() {
        adapter.init();
    }

    @Override
    public final void startEdit() {
        // The list is hidden with INVISIBLE and the content view is detached; updateTopBar
        // attaches it again.
        adapter.removeUIComponent();
        listView.setVisibility(View.INVISIBLE);
        adapter.removeAllTagData();
        ViewGroup vg = (ViewGroup) containerView.findViewById(R.id.musicListViewScrollViewParent);
        vg.removeAllViews();
    }

    @Override
    public final void finishEdit() {
        Log.i(TAG, "preConfigChanged");
        // Uses the current container from setContainer, unlike listViewRoot.
        ViewGroup vg = (ViewGroup) containerView.findViewById(R.id.musicListViewScrollViewParent);
        vg.removeAllViews();
    }

    @Override
    public final void updateTopBar() {
        Log.i(TAG, "postConfigChanged");
        ViewGroup vg = (ViewGroup) containerView.findViewById(R.id.musicListViewScrollViewParent);
        // The view must have been detached first, by startEdit or finishEdit, since adding a view
        // that already has a parent throws IllegalStateException.
        vg.addView(contentView);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void removeItem(int aCount) {
        totalItemCount = aCount;
    }

    public final void setData(HashMap aSectionPositions, HashMap aPositionSections, ArrayList aSectionList) {
        // The maps and list are stored as given; the labels array is rebuilt to match the list
        // size.
        adapter.sectionPositions = aSectionPositions;
        adapter.positionSections = aPositionSections;
        adapter.sectionList = aSectionList;
        adapter.sectionLabels = new String[aSectionList.size()];
        adapter.sectionList.toArray(adapter.sectionLabels);
    }

    /**
     * Marks the playing song; the rows are redrawn so rows off screen show it too.
     */
    public final void setCurrentIndex(int aIndex) {
        adapter.setPlayingPosition(aIndex);
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the playing song on the rows on screen only.
     */
    public final void setCurrentIndexWithoutNotify(int aIndex) {
        adapter.setPlayingPosition(aIndex);
    }

    public final void setLastPlayedIndex(int aValue) {
        // The scroll is deferred until setLoading has added a song past this index.
        Log.d(TAG, "last song playback index: " + aValue);
        pendingScroll = true;
        savedSongIndex = aValue;
    }
}
