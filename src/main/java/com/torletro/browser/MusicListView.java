/*
 * Presents a music list of songs, folders or playlists inside a host container, and drives a
 * MusicListAdapter3 that holds the rows and the checked state. Rows arrive one per setLoading
 * call. Once the count since resetData reaches the total given to removeItem, the adapter is
 * activated, a native ad may be requested and dataLoaded turns true, which reload reports. setMode
 * turns checkboxes on for Edit and Add, and setItemFlag keeps the adapter's checked ids, the
 * host's checked file paths and the bottom bar count in step.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.media.MediaSource;
import com.torletro.media2.MediaItem;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.util.FbNativeAdManager;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public final class MusicListView implements BrowserView {
    /**
     * Path of the playing track; together with pendingScrollIndex it is handed back to the adapter
     * after each load batch.
     */
    String currentPath;
    MusicListAdapter3 adapter = null;
    private BottomBarCallback selectionListener = null;
    private ViewGroup container = null;
    private RelativeLayout addPlaylistButton = null;
    boolean dataLoaded = false;
    String type;
    /**
     * Index of the playing track to mark again after loads; -1 means none, and startEdit sets it
     * back to -1.
     */
    int pendingScrollIndex = -1;
    /**
     * Rows added since the last resetData; compared with totalCount to tell when loading is
     * complete.
     */
    int addedCount = 0;
    /**
     * Expected number of rows, set through removeItem; a value of 0 makes setItemSelected mark the
     * data as loaded at once.
     */
    private int totalCount = 0;
    ListView listView = null;
    private View rootView;
    boolean hasAddButton = false;
    /**
     * Set by setLastFolderIndex and cleared only after the scroll to savedFolderIndex succeeds.
     */
    boolean needsScroll = false;
    int pageIndex = 0;
    int savedFolderIndex = 0;
    HufHost host;
    private final ViewGroup listRoot;

    /**
     * Builds the plain list variant: the new-playlist button is wired but hidden, and the adapter
     * stays out of playlist mode.
     */
    public MusicListView(HufHost host, ViewGroup container) {
        Log.d("ListView", "ListView()");
        this.host = host;
        this.container = container;
        listRoot = (ViewGroup) container.findViewById(R.id.musicListViewRoot);

        LayoutInflater inflater = (LayoutInflater) host
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be added to the scroll parent below, and later
        // removed and added again by finishEdit and updateTopBar.
        rootView = inflater.inflate(R.layout.music_listview, null, false);

        listView = (ListView) rootView.findViewById(R.id.music_listView);
        addPlaylistButton = (RelativeLayout) rootView
                .findViewById(R.id.musicPlaylistViewAddBtn);
        setAddButtonText(addPlaylistButton, host.getString(R.string.new_playlist));
        ImageView addPlaylistImage = (ImageView) addPlaylistButton
                .findViewById(R.id.musicPlaylistViewAddBtnImage);
        // findViewById checks the view's own id first, so this resolves to addPlaylistButton
        // itself; the button and its image both get the same click listener.
        ViewGroup addBtnContainer = (ViewGroup) addPlaylistButton
                .findViewById(R.id.musicPlaylistViewAddBtn);
        addPlaylistImage.setOnClickListener(clickListener);
        addBtnContainer.setOnClickListener(clickListener);
        setAddButtonVisible(false);

        final ViewGroup scrollViewParent = (ViewGroup) listRoot
                .findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.addView(rootView);

        adapter = new MusicListAdapter3(host, listView);
    }

    /**
     * Builds the playlist variant; from is only logged. The add button is shown only when the
     * current browser controller reads from the Local source, and any exception during that check
     * hides it.
     */
    public MusicListView(HufHost host, ViewGroup container, String from) {
        Log.d("ListView", "ListView() from: " + from);
        this.host = host;
        this.container = container;
        listRoot = (ViewGroup) container.findViewById(R.id.musicListViewRoot);

        LayoutInflater inflater = (LayoutInflater) host
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.music_listview, null, false);

        listView = (ListView) rootView.findViewById(R.id.music_listView);

        addPlaylistButton = (RelativeLayout) rootView
                .findViewById(R.id.musicPlaylistViewAddBtn);
        setAddButtonText(addPlaylistButton, host.getString(R.string.new_playlist));
        ImageView addPlaylistImage = (ImageView) addPlaylistButton
                .findViewById(R.id.musicPlaylistViewAddBtnImage);
        ViewGroup addBtnContainer = (ViewGroup) addPlaylistButton
                .findViewById(R.id.musicPlaylistViewAddBtn);
        addPlaylistImage.setOnClickListener(clickListener);
        addBtnContainer.setOnClickListener(clickListener);

        try {
            if (host.getLayoutManager().getCurrentContentBrowserController() != null
                    && host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {
                setAddButtonVisible(true);
            } else {
                setAddButtonVisible(false);
            }
        } catch (Exception e1) {
            setAddButtonVisible(false);
            Log.e("ListView", "[ListView] Add PlaylistViewAddBtn ERROR!!!" + e1.getMessage());
        }

        final ViewGroup scrollViewParent = (ViewGroup) listRoot
                .findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.addView(rootView);

        adapter = new MusicListAdapter3(host, listView);
        // Only this constructor turns on playlist mode, which setMode requires before it will show
        // the add button.
        adapter.playlistMode = true;
    }

    private static void setAddButtonText(View addButton, String text) {
        if (addButton != null) {
            TextView addBtnText = (TextView) addButton.findViewById(R.id.musicPlaylistViewAddBtnText);
            addBtnText.setText(text);
        }
    }

    @Override
    public final void setContainer(ViewGroup container) {
        this.container = container;
    }

    @Override
    public final void setVisible(boolean visible) {
        // Without listRoot the call does nothing; hiding also resets the adapter, so the data must
        // be loaded again before it is shown.
        if (listRoot != null) {
            Log.i("ListView", "toggleView: " + visible);
            listRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
            container.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (!visible) {
                adapter.reset();
            }
        }
    }

    /**
     * Steps run in this order: add-button visibility, clearing of host paths, checkbox state under
     * the adapter lock, then viewMode. Add mode keeps the host's checked file paths and every
     * other mode clears them; any mode other than Edit or Add also empties checkedIds.
     */
    @Override
    public final void setMode(ItemMode mode) {
        Log.i("ListView", "setMode " + mode);
        try {
            if (host.getLayoutManager().getCurrentContentBrowserController() != null
                    && host.getLayoutManager()
                            .getCurrentContentBrowserController().getMediaSource() == MediaSource.Local && adapter.playlistMode == true) {
                setAddButtonVisible(mode != ItemMode.Edit);
            } else {
                setAddButtonVisible(false);
            }
        } catch (Exception e1) {
            setAddButtonVisible(false);
            Log.e("ListView", "[ListView] setMode PlaylistViewAddBtn ERROR!!!" + e1.getMessage());
        }

        if (mode != ItemMode.Add)
            host.clearCheckedFilePath();
        boolean showCheckbox = mode == ItemMode.Edit || mode == ItemMode.Add;
        synchronized (adapter.lock) {
            Log.i(MusicListAdapter3.TAG, "toggleCheckbox, " + showCheckbox);
            adapter.editMode = showCheckbox;
            if (!showCheckbox) {
                adapter.checkedIds.clear();
            }
            // keepCheckedState is one-shot: when it is set, this mode change does not count as a
            // change to the checked set, and the flag is cleared either way.
            if (adapter.keepCheckedState) {
                adapter.checkedChanged = false;
            } else {
                adapter.checkedChanged = true;
            }
            adapter.keepCheckedState = false;
            Log.i(MusicListAdapter3.TAG, "mtype = " + adapter.category);
            // Only these four categories redraw at once; other lists pick up editMode on their
            // next redraw.
            if (adapter.category != null && (adapter.category.contentEquals("music_file")
                    || adapter.category.contentEquals("music_dms_file")
                    || adapter.category.contentEquals("music_folder")
                    || adapter.category.contentEquals("music_browseByFolder"))) {
                adapter.notifyDataSetChanged();
            }
        }
        adapter.viewMode = mode;
    }

    /**
     * The button, its image and its text are toggled together so that none of them is left showing
     * alone.
     */
    private void setAddButtonVisible(boolean visible) {
        if (visible) {
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.VISIBLE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.VISIBLE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.VISIBLE);
        } else {
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.GONE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.GONE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.GONE);
        }
    }

    /**
     * Checks or unchecks one item by id. Missing ids are skipped without touching the checked set,
     * and so are entries that are not music files in browse-by-folder lists; a lookup failure
     * still goes ahead with an empty path. For an item that is handled, the id is added at most
     * once or removed, the host's path list follows, and a visible checkbox tagged "chkbox_<id>"
     * is updated. The bottom bar gets the count even when the item was skipped, so
     * setBottomBarListener must be called first.
     */
    @Override
    public final void setItemFlag(int itemId, boolean select) {
        boolean updated = false;
        synchronized (adapter.lock) {
            Log.d(MusicListAdapter3.TAG, "setCheckedData " + itemId + select);
            // items that are missing, or folders while browsing by folder, are not checked
            boolean skip = false;
            String filePath = null;
            try {
                if (adapter.itemsById == null || adapter.itemsById.indexOfKey(itemId) < 0
                        || adapter.itemsById.get(itemId) == null) {
                    skip = true;
                } else if ("music_browseByFolder".equals(adapter.category)
                        && !((MediaItem2) adapter.itemsById.get(itemId)).isMusicFile) {
                    skip = true;
                } else {
                    filePath = ((MediaItem2) adapter.itemsById.get(itemId)).filePath;
                }
            } catch (Throwable e1) {
                Log.e(MusicListAdapter3.TAG, "ListViewMusicAllSong: Error, get file path of checked item Exception");
                filePath = "";
            }
            if (!skip) {
                if (select) {
                    // indexOf keeps an id from being added twice when the same item is checked
                    // again.
                    if (adapter.checkedIds.indexOf(Integer.valueOf(itemId)) == -1) {
                        adapter.checkedIds.add(Integer.valueOf(itemId));
                    }
                    if (filePath != "") {
                        adapter.host.addCheckedFilePath(filePath);
                    }
                } else {
                    // The position found here goes to remove(int), so the entry is removed by
                    // position rather than by value.
                    int index = adapter.checkedIds.indexOf(itemId);
                    if (index != -1) {
                        adapter.checkedIds.remove(index);
                    }
                    if (filePath != "") {
                        adapter.host.removeCheckedFilePath(filePath);
                    }
                }
                adapter.checkedChanged = true;
                if (adapter.editMode) {
                    CheckBox box = (CheckBox) adapter.listView.findViewWithTag("chkbox_" + itemId);
                    if (box != null) {
                        box.setChecked(select);
                    }
                }
                updated = true;
            }
        }
        // notifyDataSetChanged runs outside the lock, and only after a real change.
        if (updated) {
            adapter.notifyDataSetChanged();
        }
        int checkCount = adapter.getCheckedCount();
        // The first argument is false exactly when the checked count equals adapter.folderCount,
        // for example 0 checked with folderCount 0; otherwise it is true.
        if (checkCount == adapter.folderCount)
            selectionListener.onBottomBarChanged(false, checkCount);
        else
            selectionListener.onBottomBarChanged(true, checkCount);
    }

    /**
     * Copies the item behind each checked id into a new MediaItem, in the order the ids were
     * checked; path and filePath both get the item's file path.
     */
    @Override
    public final ArrayList getSelectedItems() {
        Iterator iterator = adapter.checkedIds.iterator();
        ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            Integer id = (Integer) iterator.next();
            MediaItem selected = new MediaItem();
            MediaItem2 item = (MediaItem2) adapter.itemsById.get(id.intValue());
            selected.title = item.title;
            selected.filePath = item.filePath;
            selected.path = item.filePath;
            selected.estimatedSize = item.estimatedSize;
            selected.transcodingByDms = item.transcodingByDms;
            list.add(selected);
        }
        return list;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            try {
                Log.d("ListView", "[listView] [music_playlist_header] MusicPlaylistCreatPlaylist click");
                // Passes playlist creation to the script side with no arguments; a failure is only
                // logged.
                HufHost.callJSFunction(host,"huf.MusicBrowserController.createPlaylistBtnClicked", null);
            }
            catch (Exception e) {
                Log.e("ListView", "[PlaylistView] [music_listview_header] MusicListViewAddNewSong click ERROR!!!" + e.getMessage());
            }
        }
    };

    /**
     * The track last played from an album or artist list; the adapter scrolls to its album once
     * the list is active.
     */
    public final void setDefaultScrollIndex(int index) {
        adapter.playingIndex = index;
        adapter.scrollPending = true;
    }

    /**
     * The folder row last opened; the list scrolls there once it has been added (see setLoading).
     */
    public final void setLastFolderIndex(int index) {
        savedFolderIndex = index;
        needsScroll = true;
    }

    /**
     * Marks the playing track and redraws the rows; the track is marked again after a reload.
     */
    public final void setCurrentPlayingIndex(int index, String path) {
        setCurrentPlayingIndexWithoutNotify(index, path);
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the playing track for the rows bound from now on.
     */
    public final void setCurrentPlayingIndexWithoutNotify(int index, String path) {
        // Kept so that setLoading can apply the mark again after rows are added.
        pendingScrollIndex = index;
        currentPath = path;
        adapter.setPlaying(index, path, true);
    }

    public final void resetData() {
        Log.i("ListView", "resetData");
        addedCount = 0;
        // addedCount is zeroed along with the reload so the completion check in setLoading starts
        // over; clearing adRequestPending lets the next complete load request an ad again.
        adapter.resetWithReload(true);
        adapter.adRequestPending = false;
    }

    @Override
    public final void setItemListener(ItemListener listener) {
        Log.i("ListView", "setOnClickListener");
        adapter.callback = listener;
    }

    @Override
    public final void setDataListener(CloudListener listener) {
        adapter.loadTask = listener;
    }

    @Override
    public final void removeItem(int count) {
        totalCount = count;
    }

    /**
     * Every call adds one item parsed from info, even when load is false; load only decides
     * whether completion is checked and the list redrawn. With totalCount 3, the first two calls
     * leave the adapter inactive and the third activates it and sets dataLoaded.
     */
    @Override
    public final void setLoading(boolean load, int total, String info) {
        adapter.addTrack(new MediaItem2(info));
        addedCount++;

        if (load) {
            if (needsScroll) {
                listView.clearFocus();
                // Posted so the scroll runs after the list has laid out. addedCount is read when
                // the runnable runs: with savedFolderIndex 5 and only 3 rows added nothing happens
                // and needsScroll stays true, so a later call posts again.
                listView.post(new Runnable() {
                    @Override
                    public final void run() {
                        Log.i("ListView", "need Scroll to saved folder index: " + savedFolderIndex);
                        if (savedFolderIndex < addedCount) {
                            listView.setSelection(savedFolderIndex);
                            needsScroll = false;
                            dataLoaded = true;
                        }
                    }
                });
            }
            if (addedCount == totalCount) {
                adapter.setActive(true);
                // request a native ad once the whole list has been added
                if (adapter.canShowNativeAd() && !adapter.adRequestPending) {
                    // The provider comes from a preference string, and the callback is set before
                    // requestAd so the result reaches the adapter; a type that matches neither
                    // provider requests nothing.
                    ApplicationPreferences preferences = ApplicationPreferences.getInstance(App.getAppContext());
                    String nativeAdsType = preferences.getNativeAdsType();
                    if (nativeAdsType.contentEquals(AdProvider.Facebook.toString())) {
                        FbNativeAdManager.getInstance().callback = adapter.nativeAdListener;
                        String adId = preferences.getNativeAdId(AdProvider.Facebook, AdFormat.MUSIC_BROWSE);
                        FbNativeAdManager.getInstance().requestAd(adapter.host, adId);
                    } else if (nativeAdsType.contentEquals(AdProvider.Google.toString())) {
                        AdMobNativeAdManager.getInstance().callback = adapter.nativeAdCallback;
                        String adId = preferences.getNativeAdId(AdProvider.Google, AdFormat.MUSIC_BROWSE);
                        AdMobNativeAdManager.getInstance().requestAd(adapter.host, adId);
                    }
                } else if (!adapter.canShowNativeAd()) {
                    // Ads cannot be shown, so any ad objects held from an earlier load are
                    // dropped.
                    adapter.fbNativeAd = null;
                    adapter.contentAd = null;
                    adapter.appInstallAd = null;
                }
                dataLoaded = true;
            } else {
                adapter.setActive(false);
            }
            Log.d("ListView", "setNoUpdateAlbumArt addedCount=" + addedCount
                    + " totalDataLength=" + totalCount);
            // New rows may include the playing track, so its mark is applied again before the
            // redraw.
            if (pendingScrollIndex != -1)
                adapter.setPlaying(pendingScrollIndex, currentPath, true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches the inflated list so that updateTopBar can add rootView again; a view that still
     * has a parent cannot be added elsewhere, so this must run first.
     */
    @Override
    public final void finishEdit() {
        Log.i("ListView", "preConfigChanged");
        ViewGroup scrollViewParent = (ViewGroup) container
                .findViewById(R.id.musicListViewScrollViewParent);
        Log.e("ListView", "child count = " + scrollViewParent.getChildCount());
        scrollViewParent.removeAllViews();
    }

    @Override
    public final void updateTopBar() {
        Log.i("ListView", "postConfigChanged");
        ViewGroup scrollViewParent = (ViewGroup) container
                .findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.addView(rootView);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean isItemSelected(int itemId) {
        return adapter.isIdChecked(itemId);
    }

    /**
     * position and reload are only logged. After the reset, dataLoaded is true only when no rows
     * are expected; otherwise it waits until setLoading has added totalCount rows.
     */
    @Override
    public final void setItemSelected(int position, boolean reload) {
        Log.v("ListView", "reload: " + position + ", " + reload);
        resetData();
        if (totalCount == 0) {
            dataLoaded = true;
        } else {
            dataLoaded = false;
        }
    }

    @Override
    public final void setTitle(String type) {
        Log.v("ListView", "setType: " + type);
        this.type = type;
        Log.i(MusicListAdapter3.TAG, "ListView setType: " + type);
        // The category decides which lists setMode redraws at once and whether setItemFlag skips
        // entries that are not music files.
        adapter.category = type;
    }

    @Override
    public final void setSortKey(SortKey sortKey) {
    }

    @Override
    public final void setSearchText(String id) {
        Log.d("ListView", "setHeaderButton: Do nothing");
    }

    @Override
    public final void setItemInfo(int itemId, String albumArtPath,
            String albumArtUrl, String extraInfo) {
        // A null or empty path leaves the current artwork as it is.
        if (albumArtPath != null && albumArtPath.length() > 0) {
            adapter.replaceAlbumArt(albumArtPath, albumArtUrl);
        }
    }

    @Override
    public final void setBottomBarListener(BottomBarCallback listener) {
        selectionListener = listener;
    }

    @Override
    public final void clearSelection() {
        Log.i("ListView", "start");
        adapter.setActive(true);
    }

    @Override
    public final void setEditable(boolean edit) {
    }

    /**
     * Clears the playing mark so later loads do not apply it again, deactivates the adapter, and
     * detaches the list views if the scroll parent is present.
     */
    @Override
    public final void startEdit() {
        pendingScrollIndex = -1;
        currentPath = "";
        adapter.setActive(false);

        View viewgroup = container.findViewById(R.id.musicListViewScrollViewParent);
        if (viewgroup != null) {
            ((ViewGroup) viewgroup).removeAllViews();
        }
    }

    /**
     * True once all expected rows have been added, or when setItemSelected found totalCount to be
     * 0.
     */
    @Override
    public final boolean reload() {
        return dataLoaded;
    }
}
