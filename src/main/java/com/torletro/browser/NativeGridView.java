/*
 * Shows media thumbnails in an Android GridView as a BrowserView. A strip of playlist header
 * buttons sits above the grid, and a static ThumbnailGridAdapter holds the items, checked
 * positions and worker executors. Items arrive one call at a time through setLoading, which parses
 * JSON metadata into a MediaItem, hands it to the adapter and, when its loading flag is set, asks
 * dataLoader for the next index range: the visible rows first when saved scroll indices exist,
 * then the gap before them, then fixed-size batches. setItemSelected resets the adapter and
 * counters, removeItem fills placeholders for the new total and restores scroll, and dataLoader is
 * then told the count changed. Views, adapter, host and counts are static and replaced by each
 * constructor, so the static helpers act on the most recently built instance and need one built
 * first.
 */
package com.torletro.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PlaylistReorderActivity;
import com.torletro.media2.ItemStyleRegistry;
import com.torletro.media2.MediaItem;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.media.MediaSource;
import com.torletro.util.BitmapSource;
import com.torletro.widget.DialogBridge;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selection changes are guarded by the adapter's bitmapLock, while item arrival is guarded by
 * dataLock.
 */
public class NativeGridView implements BrowserView {
    static final String TAG = NativeGridView.class.getSimpleName();

    /**
     * Static, so every instance and static helper shares it; each constructor replaces it with one
     * bound to the new grid.
     */
    private static ThumbnailGridAdapter adapter = null;
    /**
     * Item total for the grid, set only by removeItem; setLoading compares loadedCount against it,
     * and the reorder and last-item checks read it.
     */
    private static int totalCount = 0;

    /**
     * True only while setSearchText last saw "PhotoPlaylistDetail"; every other header type resets
     * it.
     */
    protected static boolean inPlaylistDetail = false;
    /**
     * Set when the reorder button is clicked and cleared once the reorder activity is started.
     */
    protected static boolean canReorder = true;
    /**
     * While false with a non-empty grid, startPlaylistReorder only shows a blocking dialog; while
     * true, it hides that dialog and goes on.
     */
    protected static boolean isPreparing = false;
    /**
     * Shallow copy of adapter.items taken as the reorder activity starts; reorderPlaylist sends
     * the ids in this list's order.
     */
    public static ArrayList playlistItems = new ArrayList();

    /**
     * Static copy of the last constructor argument; the static helpers use it to reach JavaScript,
     * dialogs, resources and the window manager.
     */
    static HufHost host = null;
    /**
     * Width of each range asked from dataLoader in the gap and sequential stages.
     */
    static int batchSize = 100;
    /** Root containing the grid view and the playlist header buttons. */
    private static ViewGroup containerView = null;
    /**
     * The add-button layout itself; setAddButtonVisible and setSearchText search it for the button
     * image, text and reorder image, and a lookup of its own id returns the layout.
     */
    private static RelativeLayout addButtonView = null;

    private ViewGroup rootView = null;
    private BottomBarCallback selectionListener = null;
    /**
     * Receives the index ranges to fetch through onPreload and the reset signal through
     * onItemCountChanged.
     */
    private final PreloadListener dataLoader;

    /**
     * Picks which metadata field becomes each item's caption in setLoading.
     */
    private SortKey captionType = SortKey.Unknown;
    private boolean loadComplete = false;
    boolean headerButtonVisible = false;
    private boolean isLoadingMore = false;
    /**
     * Monitor held while an item is built and stored; notifyAll on it when loading is true wakes
     * any thread waiting on this lock.
     */
    private Object dataLock = new Object();
    /**
     * Next id for items in the initial, gap and sequential stages; once the visible range and the
     * gap before it are loaded it jumps to visibleLast + 1, so visible rows already loaded are not
     * fetched again.
     */
    int loadedCount = 0;

    private String browseType = "photo_folder";
    private int orientation = 0;
    private boolean hasNoItems = false;

    /**
     * Replaced in updateTopBar from the same container, so code must read this field rather than
     * keep its own reference.
     */
    GridView gridView;
    /**
     * Saved index of the last played photo; besides the scroll restore, a zero here makes loading
     * skip the visible-first stage.
     */
    int savedFirstIndex = 0;
    /**
     * Saved index of the last opened folder; besides the scroll restore, a zero here makes loading
     * skip the visible-first stage.
     */
    int savedLastIndex = 0;

    /** Reorders the playlist or opens the add-photos view. */
    private View.OnClickListener addPhotoListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The reorder image shares this listener with the add button, so the view id decides
            // which action runs.
            if (v.getId() == R.id.photoPlaylistViewReorderBtnImage) {
                canReorder = true;
                startPlaylistReorder();
            } else {
                try {
                    Log.d(TAG, "[NativeGridView] AddPhoto click");
                    String args[] = {"addNewContentLocal"};
                    // Hands control to the JavaScript controller with a single argument naming the
                    // view to open.
                    HufHost.callJSFunction(host, "huf.PhotoBrowserController.viewBySelected", args);
                } catch (Exception e) {
                    Log.e(TAG, "[NativeGridView] AddPhoto click ERROR!!!" + e.getMessage());
                }
            }
        }
    };

    private View.OnClickListener createPlaylistListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            try {
                Log.d(TAG, "[NativeGridView] CreatePhotoPlaylist click");
                // The JavaScript function is called with a null argument array.
                String args[] = null;
                HufHost.callJSFunction(host,
                        "huf.PhotoBrowserController.createPlaylistBtnClicked", args);
            } catch (Exception e) {
                Log.e(TAG, "[NativeGridView] CreatePhotoPlaylist click ERROR!!!" + e.getMessage());
            }
        }
    };

    // Loading runs first over the visible range, then fills the gap before it,
    // then continues sequentially in batches.
    int loadState = LoadState.INITIAL;
    /**
     * First and last grid positions on screen, read on the UI thread when the visible stage
     * starts; visibleFirst is raised to loadedCount if rows before it are already loaded.
     */
    int visibleFirst = -1;
    int visibleLast = -1;
    /**
     * Next id handed out while the visible range loads, starting at visibleFirst.
     */
    int nextIndex = -1;

    /**
     * Armed by setItemSelected from browseType and consumed by removeItem, which scrolls back once
     * and then clears the flag.
     */
    private boolean restoreFileScroll = false;
    private boolean restoreFolderScroll = false;

    /**
     * Inflates a fresh container, replaces the static views and adapter, and makes the container
     * the only child of the root layout. setSearchText("None") runs only after addButtonView and
     * adapter are set, because it looks views up in addButtonView; "None" matches no header type,
     * so it hides the header buttons.
     */
    public NativeGridView(HufHost host, ViewGroup rootView, PreloadListener dataLoader) {
        this.orientation = host.getResources().getConfiguration().orientation;
        this.dataLoader = dataLoader;
        this.host = host;
        this.rootView = rootView;
        final LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        containerView = (ViewGroup) inflater.inflate(R.layout.gridview_container, null, false);
        gridView = (GridView) containerView.findViewById(R.id.grid_view);
        addButtonView = (RelativeLayout) containerView.findViewById(R.id.photoPlaylistViewAddBtn);
        adapter = new ThumbnailGridAdapter(host, gridView);

        setSearchText("None");

        RelativeLayout root = (RelativeLayout) this.rootView
                .findViewById(R.id.gl_root_view_layout);
        // Clears the root so a container from an earlier instance does not stay under the new one.
        root.removeAllViews();

        root.addView(containerView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        gridView.setAdapter(adapter);
    }

    @Override
    public final void setContainer(ViewGroup rootView) {
        this.rootView = rootView;
    }
    
    @Override
    public final void setVisible(boolean visibility) {
        // Only the static container is checked; rootView is toggled along with it.
        if (containerView != null) {
            Log.i(TAG, "toggleView: " + visibility);
            containerView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
            rootView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public final void setMode(ItemMode mode) {
        Log.i(TAG, "setMode " + mode);
        // Switching to any mode but Add drops the host's list of checked file paths; Add keeps it.
        if (mode != ItemMode.Add) {
            host.clearCheckedFilePath();
        }
        boolean showCheckbox = mode == ItemMode.Edit || mode == ItemMode.Add;
        // Checkbox flag, checked positions and the all-checked flag change under the adapter's
        // bitmapLock, the same lock setItemFlag holds, so no reader sees them half updated.
        // Leaving the checkbox modes also forgets every checked position.
        synchronized (adapter.bitmapLock) {
            Log.i(ThumbnailGridAdapter.TAG, "toggleCheckbox");
            adapter.selectMode = showCheckbox;
            if (!showCheckbox) {
                adapter.checkedPositions.clear();
            }
            adapter.allChecked = false;
            adapter.notifyDataSetChanged();
        }
        // gridMode is set after the lock is released and after the redraw request.
        adapter.gridMode = mode;
    }

    @Override
    public final void setItemListener(ItemListener listener) { 
        Log.i(TAG, "setOnClickListener");
        adapter.folderInfo = listener;
    }

    @Override
    public final void setDataListener(CloudListener listener) { }

    @Override
    public final void setBottomBarListener(BottomBarCallback listener) {
        selectionListener = listener;
    }

    @Override
    public final void setTitle(String type) {
        // The same string goes to the adapter as mediaType, which setItemFlag compares with
        // "photo_browseByFolder", and it sets the column width in updateColumns.
        this.browseType = type;
        adapter.mediaType = type;
        updateColumns();
    }

    private static void setTextById(View parentView, int id, String text) {
        // A null parent or a missing id is silently ignored.
        if (parentView == null)
            return;
        TextView textView = (TextView) (parentView.findViewById(id));
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * With a non-empty grid and isPreparing false, it shows a blocking preparing dialog and
     * returns without opening anything; with isPreparing true it hides that dialog and continues,
     * and an empty grid goes straight on. It then snapshots adapter.items into playlistItems and
     * opens PlaylistReorderActivity for a result with request code 108, so the outcome comes back
     * to the host's activity.
     */
    protected static void startPlaylistReorder() {
        if (totalCount != 0) {
            if (!isPreparing) {
                if (host != null) {
                    DialogBridge Loading = (DialogBridge) host
                            .getJavaScriptInterface("HUFPALWIDGET");
                    if (Loading != null) {
                        Loading.showBlockDialogWithoutBtn(R.string.Preparing_media_files);
                        return;
                    } else
                        return;
                } else
                    return;
            } else {
                DialogBridge Loading = (DialogBridge) host.getJavaScriptInterface("HUFPALWIDGET");
                Loading.hideDialog();
            }
        }
        playlistItems = (ArrayList) adapter.items.clone();
        
        Intent playlistIntent = new Intent(host, PlaylistReorderActivity.class);
        playlistIntent.putExtra("playlistType", "photoPlaylist");
        host.startActivityForResult(playlistIntent, 108);
        canReorder = false;
    }

    private static void setAddButtonVisible(boolean visible) {
        // The layout, its image and its text change together; GONE also frees the header's space,
        // unlike INVISIBLE.
        if (visible) {
            addButtonView.findViewById(R.id.photoPlaylistViewAddBtn).setVisibility(View.VISIBLE);
            addButtonView.findViewById(R.id.photoPlaylistViewAddBtnImage).setVisibility(
                    View.VISIBLE);
            addButtonView.findViewById(R.id.photoPlaylistViewAddBtnText).setVisibility(
                    View.VISIBLE);
        } else {
            addButtonView.findViewById(R.id.photoPlaylistViewAddBtn).setVisibility(View.GONE);
            addButtonView.findViewById(R.id.photoPlaylistViewAddBtnImage).setVisibility(View.GONE);
            addButtonView.findViewById(R.id.photoPlaylistViewAddBtnText).setVisibility(View.GONE);
        }
    }

    public static boolean isLastInPlaylist(int position) {
        // Example: with totalCount 5 in a playlist detail, position 4 returns true and every other
        // position false; outside a detail every position is false.
        if (position == totalCount - 1 && inPlaylistDetail == true)
            return true;
        else
            return false;
    }

    /*
     * Handled button types: "PhotoPlaylist" / "PhotoPlaylistDetail" /
     * "NoneInPlaylist"; anything else shows no header button.
     */
    @Override
    public final void setSearchText(String buttonType) {
        // Starts from a known state, with the reorder image hidden and inPlaylistDetail false, so
        // only the detail branch turns them back on. Matching calls compareTo on buttonType, so a
        // null buttonType throws.
        Log.d(TAG, "[NativeGridView] setHeaderButton, buttonType = " + buttonType);
        ImageView addPlaylistViewAddBtnImage = (ImageView) addButtonView
                .findViewById(R.id.photoPlaylistViewAddBtnImage);
        ViewGroup addPlaylistViewAddBtn = (ViewGroup) addButtonView
                .findViewById(R.id.photoPlaylistViewAddBtn);
        ImageView reorderBtnImage = (ImageView) addButtonView
                .findViewById(R.id.photoPlaylistViewReorderBtnImage);
        addButtonView.findViewById(R.id.photoPlaylistViewReorderBtnImage)
                .setVisibility(View.GONE);
        inPlaylistDetail = false;

        if (buttonType.compareTo("PhotoPlaylist") == 0) {
            // Playlist list: the add button creates a new playlist, and the adapter treats items
            // as folders.
            addPlaylistViewAddBtnImage.setOnClickListener(createPlaylistListener);
            addPlaylistViewAddBtn.setOnClickListener(createPlaylistListener);
            setTextById(addButtonView, R.id.photoPlaylistViewAddBtnText,
                    host.getString(R.string.new_playlist));
            headerButtonVisible = true;
            if (adapter != null)
                adapter.isFolderView = true;
        } else if (buttonType.compareTo("PhotoPlaylistDetail") == 0) {
            // Inside one playlist: the add button and the reorder image share addPhotoListener,
            // which tells them apart by view id.
            inPlaylistDetail = true;
            addPlaylistViewAddBtnImage.setOnClickListener(addPhotoListener);
            addPlaylistViewAddBtn.setOnClickListener(addPhotoListener);
            setTextById(addButtonView, R.id.photoPlaylistViewAddBtnText,
                    host.getString(R.string.add_photos));
            addButtonView.findViewById(R.id.photoPlaylistViewReorderBtnImage).setVisibility(
                    View.VISIBLE);
            reorderBtnImage.setOnClickListener(addPhotoListener);
            headerButtonVisible = true;
            if (adapter != null)
                adapter.isFolderView = false;
        } else if (buttonType.compareTo("NoneInPlaylist") == 0) {
            // This branch writes to the view with id musicPlaylistViewAddBtnText; setTextById does
            // nothing if addButtonView holds no such view.
            setTextById(addButtonView, R.id.musicPlaylistViewAddBtnText,
                    host.getString(R.string.None));
            headerButtonVisible = false;
            if (adapter != null)
                adapter.isFolderView = true;
        } else {
            setTextById(addButtonView, R.id.photoPlaylistViewAddBtnText,
                    host.getString(R.string.None));
            headerButtonVisible = false;
            try {
                if (adapter != null)
                    adapter.isFolderView = false;
            } catch (Exception e) {
                Log.i(TAG, "[NativeGridView] setHeaderButton setIsPlaylist fail!" + e.getMessage());
            }
        }

        try {
            // The header shows only if a header type asked for it and the current browser
            // controller reads from the Local source. A missing controller gives false, and any
            // exception on the way hides the header too.
            if (headerButtonVisible == true
                    && host.getLayoutManager().getCurrentContentBrowserController() != null
                    && host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {
                setAddButtonVisible(true);
            } else {
                setAddButtonVisible(false);
            }
        } catch (Exception e) {
            setAddButtonVisible(false);
            Log.e(TAG, "[NativeGridView] Add PlaylistViewAddBtn ERROR!!!" + e.getMessage());
        }
    }

    private void updateColumns() {
        // Uses the ratio for browseType as a target column width in dp, with the quotient
        // truncated to int. Example: a 360 dp wide screen with ratio 120 gives 3; if the
        // orientation's column count is 3 or more, the grid gets that fixed count, otherwise the
        // column width becomes 120 dp in pixels.
        Display display = host.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenDpWidth = DisplayUtils.dpFromPixal(host, screenWidth);
        int columnCount = BrowserSpecs.getColumnCount(host.getResources().getConfiguration().orientation);
        int dpWidth = (int) (screenDpWidth / BrowserSpecs.getDefaultRatio(browseType));
        if(dpWidth <= columnCount) {
            gridView.setNumColumns(columnCount);
        }else {
            gridView.setColumnWidth(DisplayUtils.pixalFromDp(host, BrowserSpecs.getDefaultRatio(browseType)));
        }
    }

    @Override
    public final void setSortKey(SortKey captionType){
        Log.v(TAG, "setCaptionType " + captionType);
        this.captionType = captionType;
    }
    @Override
    public final void setEditable(boolean editable){ }
    /**
     * Adds one item parsed from its JSON metadata and schedules the next load.
     */
    @Override
    public final void setLoading(boolean loading, int totalCount, String meta) {
        this.isLoadingMore = !loading;
        synchronized (dataLock) {
            // The initial, gap and sequential stages number items by loadedCount; the visible
            // stage uses nextIndex. Example: with rows 40 to 60 on screen and 10 loaded, visible
            // items get ids 40, 41 and on, while loadedCount stays 10 for the gap that follows.
            int id;
            if (loadState == LoadState.INITIAL || loadState == LoadState.GAP
                    || loadState == LoadState.SEQUENTIAL) {
                id = loadedCount;
                loadedCount++;
            } else {
                id = nextIndex;
                nextIndex++;
            }
            ItemStyleRegistry registry = ItemStyleRegistry.getInstance();
            // Only the JSONObject constructor can throw here, since the getJson helpers catch
            // their own errors; malformed meta leaves an item with just its id, which is still
            // stored.
            MediaItem item = new MediaItem(id, (byte) 0);
            try {
                JSONObject jsonMeta = new JSONObject(meta);
                item.filePath = getJsonString(jsonMeta, "filePath");
                item.path = item.filePath;
                item.id = id;
                item.itemId = getJsonString(jsonMeta, "itemId");
                if (getJsonBoolean(jsonMeta, "isTranscodingByPDVDDMS"))
                    item.isTranscoding = true;
                item.estimatedSize = getJsonInt(jsonMeta, "estimatedSize");
                item.thumbPath = getJsonString(jsonMeta, "thumbPath");
                item.style = registry.styleFor(getJsonString(jsonMeta, "type"));
                item.caption = "";
                item.totalCount = totalCount;
                item.orientation = getJsonInt(jsonMeta, "orientation");
                if (captionType == SortKey.Artist)
                    item.caption = getJsonString(jsonMeta, "artist");
                else if (captionType == SortKey.Album)
                    item.caption = getJsonString(jsonMeta, "album");
                else
                    item.caption = getJsonString(jsonMeta, "title");
                // A missing type becomes "unknown", so type is non-null after a successful parse.
                item.type = getJsonString(jsonMeta, "type") == null ? "unknown" : getJsonString(
                        jsonMeta, "type");
                item.isPhotoFile = item.type != null && item.type.equals("photo_file");
            } catch (JSONException e) {
                Log.w(TAG, "addData but failed: " + e.getMessage());
            }
            if (loading) {
                Log.i(TAG, "onGetDataPreLoadSync addData: notifyAll");
                // notifyAll must be called while holding dataLock, as this block does; outside it
                // Java throws IllegalMonitorStateException.
                dataLock.notifyAll();
            }
            // The item is stored under dataLock, so ids and stored items advance together.
            adapter.updateItem(item);
        }

        loadComplete = loading;

        if (loadComplete) {
            // When loadedCount reaches the grid total the adapter is paused; otherwise it is
            // resumed.
            if (loadedCount == NativeGridView.totalCount) {
                adapter.setPaused(true);
                hasNoItems = true;
            } else
                adapter.setPaused(false);

            if (hasNoItems) {
                hasNoItems = false;
            }
            // Redraws are held back while the adapter reports scrolling.
            if (!adapter.scrolling) {
                adapter.notifyDataSetChanged();
            }
        }

        if (loading) {
            // The first completed request picks the path: with both saved indices non-zero the
            // visible rows load next, otherwise loading runs in batches from loadedCount.
            if (loadState == LoadState.INITIAL) {
                if (savedFirstIndex == 0 || savedLastIndex == 0) {
                    loadState = LoadState.SEQUENTIAL;
                } else {
                    loadState = LoadState.VISIBLE;
                }
            } else if (loadState == LoadState.VISIBLE) {
                // Missing rows before the visible range start the gap stage; otherwise loadedCount
                // skips past the visible rows.
                if ((visibleFirst - loadedCount) > 0) {
                    loadState = LoadState.GAP;
                } else {
                    loadedCount = visibleLast + 1;
                    loadState = LoadState.SEQUENTIAL;
                }
            } else if (loadState == LoadState.GAP) {
                // Stays in the gap stage until loadedCount reaches visibleFirst, then jumps past
                // the loaded visible rows.
                if ((visibleFirst - loadedCount) > 0) {
                    loadState = LoadState.GAP;
                } else {
                    loadedCount = visibleLast + 1;
                    loadState = LoadState.SEQUENTIAL;
                }
            } else if (loadState == LoadState.SEQUENTIAL) {
            } // Do nothing

            if (loadState == LoadState.VISIBLE) {
                // Grid positions are read on the UI thread, so this request reaches dataLoader
                // from there, after this method has returned.
                host.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        visibleFirst = gridView.getFirstVisiblePosition();
                        visibleLast = gridView.getLastVisiblePosition();
                        nextIndex = gridView.getFirstVisiblePosition();
                        // Rows already loaded are not fetched again, because the start of the
                        // range is raised to loadedCount; if that leaves an empty range, loading
                        // switches to batches from loadedCount.
                        if (visibleFirst < loadedCount) {
                            visibleFirst = loadedCount;
                            nextIndex = loadedCount;
                        }
                        if (visibleFirst > visibleLast) {
                            loadState = LoadState.SEQUENTIAL;
                            dataLoader.onPreload(loadedCount, loadedCount
                                    + batchSize);
                        } else
                            dataLoader.onPreload(visibleFirst, visibleLast);
                    }
                });
            } else if (loadState == LoadState.GAP) {
                // Gap requests are capped at batchSize. Example: loadedCount 20 and visibleFirst
                // 300 give 20 to 120; with visibleFirst 80 it gives 20 to 80.
                if ((visibleFirst - loadedCount) > batchSize) {
                    dataLoader.onPreload(loadedCount, loadedCount + batchSize);
                } else {
                    dataLoader.onPreload(loadedCount, visibleFirst);
                }
            } else if (loadState == LoadState.SEQUENTIAL) {
                // Asks for the next batchSize items from loadedCount on each completion in this
                // stage.
                dataLoader.onPreload(loadedCount, loadedCount + batchSize);
            }// else Do nothing
        } // if loading
    }
    /**
     * Replaces the album art of an item when a non-empty path is given.
     * 
     * @param id
     * @param albumArt
     */
    @Override
    public final void setItemInfo(int id, String albumArt, String album, String time){
        if (null != albumArt && albumArt.length() > 0)
            adapter.replaceAlbumArt(id, albumArt);
    }
    @Override
    public final void setItemFlag(int id, boolean select) {
        boolean changed = false;
        // Runs under bitmapLock, like setMode, so checked positions and the host's path list
        // change together.
        synchronized (adapter.bitmapLock) {
            Log.d(ThumbnailGridAdapter.TAG, "setCheckedData " + id);
            String filePath;
            boolean skip = false;
            try {
                // For the "photo_browseByFolder" type only photo files can be checked; folders and
                // null items are skipped and leave the selection unchanged. A lookup failure
                // instead gives an empty path but still toggles the position.
                if (adapter.items != null && (adapter.items.get(id)) != null
                        && (!"photo_browseByFolder".equals(adapter.mediaType)
                                || adapter.items.get(id).isPhotoFile)) {
                    filePath = adapter.items.get(id).filePath;
                } else {
                    filePath = "";
                    skip = true;
                }
            } catch (Throwable th) {
                Log.e(ThumbnailGridAdapter.TAG, "NativeGridView: Error, get file path of checked item Exception");
                filePath = "";
            }
            if (!skip) {
                if (select) {
                    // indexOf keeps each position at most once, even if the same id is selected
                    // twice.
                    if (adapter.checkedPositions.indexOf(id) == -1) {
                        adapter.checkedPositions.add(id);
                    }
                    // The "" assigned above marks no path, which is not sent to the host.
                    if (filePath != "") adapter.host.addCheckedFilePath(filePath);
                } else {
                    // remove gets the int index from indexOf, so the element at that place goes
                    // rather than an element equal to id.
                    int index = adapter.checkedPositions.indexOf(id);
                    if (index != -1) {
                        adapter.checkedPositions.remove(index);
                    }
                    if (filePath != "") adapter.host.removeCheckedFilePath(filePath);
                }
                changed = true;
            }
        }
        if (changed) {
            adapter.notifyDataSetChanged();
        }
        // update the bottom bar with the selection count:
        int selectedCount = adapter.checkedPositions == null ? 0 : adapter.checkedPositions.size();
        if (selectedCount == adapter.currentPosition) {
            selectionListener.onBottomBarChanged(false, selectedCount);
        } else {
            selectionListener.onBottomBarChanged(true, selectedCount);
        }
    }
    @Override
    public final ArrayList getSelectedItems() {
        // Items come out in the order their positions were checked, not in grid order.
        ArrayList list = new ArrayList();
        for (Integer position : adapter.checkedPositions) {
            int index = position;
            list.add(adapter.items.get(index));
        }
        return list;
    }
    @Override
    public final boolean isItemSelected(int id){
        int index = adapter.checkedPositions.indexOf(id);
        return  (index != -1);
    }
    @Override
    public final void setItemSelected(int id, boolean selected){
        // Resets the adapter and loading stages, then removeItem rebuilds id placeholder items, so
        // id is the new total count and selected is only logged. Scroll restore is armed for
        // "photo_folder" and the two file browse types only. Example: id 0 gives an empty grid and
        // loadComplete true.
        Log.v(TAG, "reload: " + id + ", " + selected);
        Log.i(TAG, "resetData");
        adapter.reset();
        loadedCount = 0;
        loadState = LoadState.INITIAL;
        if (browseType != null
                && browseType.contentEquals("photo_folder")) {
            restoreFolderScroll = true;
        } else if (browseType != null
                && (browseType.contentEquals("photo_file") ||
                        browseType.contentEquals("photo_dms_file"))) {
            restoreFileScroll = true;
        }
        removeItem(id);

        Log.i(TAG, "onItemCountChanged");
        if (totalCount == 0) {
            loadComplete = true;
        } else {
            loadComplete = false;
        }
        if (dataLoader != null) {
            dataLoader.onItemCountChanged();
        }
    }
    @Override
    public final boolean reload(){
        return true;
    }
    @Override
    public final void clearSelection(){
        Log.i(TAG, "start");
    }
    @Override
    public final void startEdit(){
        // shutdownNow interrupts running tasks and drops queued ones, and a shut-down executor
        // rejects later tasks.
        adapter.localExecutor.shutdownNow();
        adapter.displayExecutor.shutdownNow();
    }
    @Override
    public final void finishEdit(){
        // Detaches the container and everything else from the root layout; updateTopBar puts it
        // back.
        RelativeLayout root = (RelativeLayout) rootView
                .findViewById(R.id.gl_root_view_layout);
        root.removeAllViews();
    }
    @Override
    public final void updateTopBar(){
        // Reattaches the kept container, refreshes the grid reference and orientation, recomputes
        // columns and redraws.
        RelativeLayout root = (RelativeLayout) rootView
                .findViewById(R.id.gl_root_view_layout);
        root.removeAllViews();

        root.addView(containerView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        gridView = (GridView) containerView.findViewById(R.id.grid_view);
        orientation = host.getResources().getConfiguration().orientation;
        updateColumns();

        adapter.notifyDataSetChanged();
    }

    @Override
    public final void removeItem(int id){
        // Treats id as the new item count and refills adapter.items with that many placeholder
        // MediaItems, so positions can be addressed before data arrives; 0 leaves the grid empty.
        if (id == 0) {
            hasNoItems = true;
        }

        totalCount = id;
        adapter.count = totalCount;
        adapter.items.clear();
        for (int i = 0; i < adapter.count; i++) {
            adapter.items.add(new MediaItem(i));
        }
        // A pending scroll restore runs on the UI thread and clears its saved index only when it
        // runs; when no restore is pending, the adapter is told to redraw here instead.
        if (restoreFileScroll) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(savedFirstIndex);
                    savedFirstIndex = 0;
                }
            });
            restoreFileScroll = false;
        } else if (restoreFolderScroll) {
            Log.i(TAG, "need scroll to saved folder index");
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(savedLastIndex);
                    savedLastIndex = 0;
                }
            });
            restoreFolderScroll = false;
        } else {
            adapter.notifyDataSetChanged();
        }
    }//removeItem

    /**
     * Missing or mistyped fields give null, 0 or false from these helpers instead of an exception.
     */
    private static String getJsonString(JSONObject jobj, String field) {
        String res = null;
        try {
            res = jobj.getString(field);
        } catch (JSONException e) {
        }
        return res;
    }

    private static int getJsonInt(JSONObject jobj, String field) {
        int res = 0;
        try {
            res = jobj.getInt(field);
        } catch (JSONException e) {
        }
        return res;
    }

    private static boolean getJsonBoolean(JSONObject jobj, String field) {
        boolean res = false;
        try {
            res = jobj.getBoolean(field);
        } catch (JSONException e) {
        }
        return res;
    }

    public static void releaseResources() {
    }

    public static void setMultiSelect(boolean enable) {
        // Only sets the adapter's isFolderView flag, the same one setSearchText sets.
        adapter.isFolderView = enable;
    }

    /**
     * The photo last played; a file view scrolls back to it after a reload.
     */
    public final void setLastPlayedIndex(int index) {
        savedFirstIndex = index;
    }

    /**
     * The folder last opened; a folder view scrolls back to it after a reload.
     */
    public final void setLastFolderIndex(int index) {
        savedLastIndex = index;
    }

    /**
     * Keeps the last row clear of the bottom bar: while the bar shows, the grid gets its height as
     * bottom padding.
     */
    public final void onBottomBarVisibilityChanged(boolean visible) {
        View bar = gridView.getRootView().findViewById(R.id.BottomBarRoot);
        // A missing bar, or one not yet laid out and so 0 high, gives zero bottom padding; left,
        // top and right padding are kept.
        int bottom = visible && bar != null ? bar.getHeight() : 0;
        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), bottom);
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void setBackgroundBitmap(BitmapSource bs) {
        // Needs containerView and host from a constructor. The target side is half the display's
        // shorter dimension, and both scale factors divide it by the bitmap height, so the image
        // keeps its aspect and its height becomes that size. Example: a 1080 by 1920 display gives
        // 540, and an 800 by 600 bitmap scales by 0.9 to 720 by 540.
        ImageView bgImg = (ImageView) containerView.findViewById(R.id.bgImage);
        Display display = host.getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        int size = w > h ? h : w;
        size /= 2;
        Bitmap bmp = bs.getBitmap();
        int wb = bmp.getWidth();
        int hb = bmp.getHeight();

        final Matrix matrix = new Matrix();
        final float scaleW = (float) size / hb;
        final float scaleH = (float) size / hb;
        matrix.postScale(scaleW, scaleH);

        Bitmap slidBmp = Bitmap.createBitmap(bmp, 0, 0, wb, hb, matrix, true);
        bgImg.setImageBitmap(slidBmp);
    }

    public static boolean reorderPlaylist(int original) {

        // Only -1 sends anything: one JavaScript call per snapshot item with its id and "false",
        // the last one with "true". Example: three items send false, false, true. Other values and
        // an empty list send nothing, and the result is true either way.
        if (original == -1) {
            for (int i = 0; i < playlistItems.size(); i++) {
                String args[] = {String.valueOf(((MediaItem) playlistItems.get(i)).id), "false"};
                if (i == playlistItems.size() - 1)
                    args[1] = "true";
                HufHost.callJSFunction(host,
                        "huf.PhotoBrowserController.reorderPlayListItem", args);
            }
        }
        return true;
    }
}
