/*
 * Sizes and fills each cell of a thumbnail grid and drives thumbnail loading in the background.
 * getView lays out a cell from the screen width, the column count and ratios for each media type;
 * it then shows a cached bitmap at once or submits a DecodeTask that puts the path on the
 * DecodeDispatchThread queue for its worker pools. A scroll listener holds back remote downloads
 * while the grid moves, and once it stops it replaces both pools and queues the visible range
 * again through preloadVisible. Queue access is serialized on loaderLock and each pool swap on its
 * own decode lock; reset tears down the thread and pools and rebuilds them when the item list is
 * cleared.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.cache.AlbumArtCache;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.media2.MediaItem;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.NewMediaTracker;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ThumbnailGridAdapter extends BaseAdapter
{
    final static String    TAG   = ThumbnailGridAdapter.class.getSimpleName();
    /**
     * Held by reset while it clears checkedPositions.
     */
    Object                          bitmapLock      = new Object();
    /**
     * localDecodeLock is held while the dispatch thread's local pool is checked, used, shut down
     * or replaced; remoteDecodeLock does the same for its download pool.
     */
    Object                          localDecodeLock = new Object();
    Object                          remoteDecodeLock = new Object();
    AlbumArtCache                   bitmapCache     = null;
    /**
     * reset replaces this thread. DecodeTask reads the field only when it runs, so each task goes
     * to whichever thread is current at that moment.
     */
    DecodeDispatchThread            decodeThread    = new DecodeDispatchThread(this);
    /**
     * Items indexed by position. The list may be shorter than count, in which case getItem returns
     * an empty MediaItem and getView draws a blank cell.
     */
    ArrayList<MediaItem>            items           = new ArrayList<MediaItem>();
    private boolean                 skipReload      = false;
    boolean                         dirty           = false;
    private boolean                 paused          = false;
    private int                     unusedIndex     = 0;
    /**
     * Positions ticked in select mode; getView shows the check and frame icons for positions in
     * this list, and updateItem adds to it without duplicates.
     */
    ArrayList<Integer>              checkedPositions  = new ArrayList<Integer>();
    boolean                         selectMode;
    /** Set while every item is checked; cleared when the checkboxes are toggled. */
    boolean                         allChecked      = false;
    boolean                         hideDescription;
    /**
     * Returned by getCount on its own, not tied to items.size(); positions at or past items.size()
     * get blank cells.
     */
    int                             count;
    ItemListener                    folderInfo;
    boolean                         isFolderView    = false;
    String                          mediaType;
    ItemMode                        gridMode        = ItemMode.Normal;
    int                             currentPosition = 0;
    final private String FILE_KEY                   = "photo_file";
    private final String FOLDER_KEY                 = "photo_folder";
    private final String BROWSE_BY_FOLDER_KEY       = "photo_browseByFolder";

    /**
     * Single-thread pools. localExecutor runs the DecodeTasks so getView itself never takes
     * loaderLock, and displayExecutor runs the ImageUpdateTasks from setThumbnail one at a time.
     */
    ExecutorService localExecutor;
    ExecutorService displayExecutor;

    /**
     * Highest position getView has drawn since the last reset; -1 means none yet.
     */
    private int lastVisiblePosition = -1;
    private GridItemClickListener clickListener = null;
    private GridItemLongClickListener longClickListener = null;
    /**
     * Set by the scroll listener and read by the dispatch thread, which drops remote downloads
     * while it is true.
     */
    public boolean scrolling = false;

    final GridView gridView;
    final HufHost  host;

    public ThumbnailGridAdapter(final HufHost host, final GridView gridView)
    {
        this.gridView   = gridView;
        this.host       = host;

        // The thread is started here and not when the field is set up, because it waits on
        // loaderLock, which a later field initializer assigns. All field initializers have run
        // before this constructor body starts.
        decodeThread.start();
        decodeThread.setPriority(Thread.NORM_PRIORITY);
        bitmapCache     = AlbumArtCache.getInstance(this.host);
        clickListener = new GridItemClickListener(this);
        longClickListener = new GridItemLongClickListener(this);

        this.gridView.setOnScrollListener( new OnScrollListener() {
            @Override
            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState)
            {
                // Any state other than idle, such as a touch scroll or a fling, counts as
                // scrolling.
                if (scrollState != OnScrollListener.SCROLL_STATE_IDLE)
                {
                    scrolling = true;
                }
                else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
                {
                    scrolling = false;

                    // Restart the decode executors once scrolling stops
                    DecodeDispatchThread thread = decodeThread;
                    // shutdownNow cancels queued and running downloads. The pool is swapped under
                    // the same lock the dispatch thread holds when it submits, so a submit sees
                    // either the old pool before its shutdown or the new one.
                    synchronized(thread.owner.remoteDecodeLock)
                    {
                        thread.remoteExecutor.shutdownNow();
                        thread.remoteExecutor = Executors.newFixedThreadPool(5);
                    }
                    // Clearing pendingUrls lets the cancelled paths be submitted again by the
                    // preload below.
                    thread.pendingUrls.clear();
                    synchronized(thread.owner.localDecodeLock)
                    {
                        thread.localExecutor.shutdownNow();
                        thread.localExecutor = Executors.newFixedThreadPool(1);
                    }
                    // Queues a margin around the visible range again, and also the visible cells
                    // that have no cached bitmap, with reload forced for those.
                    preloadVisible(true);
                }
            }

            @Override
            public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
            {
            }
        });

        localExecutor = Executors.newFixedThreadPool(1);
        displayExecutor = Executors.newFixedThreadPool(1);
    }

    /**
     * With forceSet the bitmap goes straight into the cell's holder on the calling thread, as
     * getView does; otherwise an ImageUpdateTask on the single display thread gets the view,
     * bitmap, path and position. A null view is ignored.
     */
    final void setThumbnail(View view, Bitmap bitmap, String path, int position, boolean forceSet)
    {
        if(view != null)
        {
            if(forceSet)
            {

                final GridViewHolder holder = (GridViewHolder) view.getTag();
                holder.thumbnail.setImageBitmapNoRequestLayout(bitmap);
                holder.thumbnail.setVisibility(View.VISIBLE);
            }
            else
            {
                displayExecutor.submit(new ImageUpdateTask(this, view, bitmap, path, position));
            }
        }
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public Object getItem(final int position)
    {
        // A position out of range gets a new empty MediaItem instead of an exception, since count
        // can exceed items.size().
        if(items.size() <= position)
        {
            return new MediaItem();
        }
        else
        {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        android.util.Log.d(TAG,"getView()  enter position:"+position);

        final MediaItem info;

        // info stays null for positions past the end of items, and such cells are drawn blank
        // further down.
        if (items.size() > position)
        {
            info = items.get(position);
        }
        else
        {
            info = null;
        }

        final GridViewHolder holder;

        // A new cell stores its child views in a GridViewHolder kept as the view's tag, and
        // recycled cells reuse it. The position, url, loaded, selected and slot fields set here
        // therefore describe the position the cell was first built for.
        if (convertView == null)
        {
            @SuppressWarnings("static-access")
            final LayoutInflater li = (LayoutInflater) host.getSystemService(host.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.gridview_item, parent, false);

            convertView.setDrawingCacheEnabled(false);

            holder = new GridViewHolder(this);
            holder.newIcon = (ImageView) convertView.findViewById(R.id.defaultImage);

            holder.thumbnail = (ImageViewEx) convertView.findViewById(R.id.thumbnail);
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.unCheckBox);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.checkBox);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.selectedBorder);
            holder.label = (TextView) convertView.findViewById(R.id.description);
            holder.container = convertView;

            holder.position = position;
            holder.url = mediaType;

            holder.loaded = selectMode;

            holder.selected = (checkedPositions.indexOf(position) != -1);

            holder.slot = host.getResources().getConfiguration().orientation;

            holder.frame = (RelativeLayout) convertView.findViewById(R.id.photoGridViewNew);

            convertView.setTag(holder);
        }
        else
        {
            holder = (GridViewHolder) convertView.getTag();
        }
        // This is the per-item selected flag on MediaItem, which is separate from the select-mode
        // ticks kept in checkedPositions.
        boolean selected = (info != null && info.selected);

        final GridViewHolder h = (GridViewHolder) convertView.getTag();
        final ViewGroup.LayoutParams layout = convertView.getLayoutParams();
        Display display = host.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int orientation = host.getResources().getConfiguration().orientation;

        int widthDp = DisplayUtils.dpFromPixal(host, width);

        // Example of the column choice: at a width of 360 dp with getDefaultRatio giving 120,
        // 360/120 = 3. If the orientation's column count is 4, then 3 <= 4 keeps a fixed 4
        // columns; otherwise AUTO_FIT packs columns of the default width.
        int column = BrowserSpecs.getColumnCount(host.getResources().getConfiguration().orientation);
        if((int)(widthDp/BrowserSpecs.getDefaultRatio(mediaType)) <= column)
        {
            gridView.setNumColumns(column);
        }
        else
        {
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setColumnWidth(DisplayUtils.pixalFromDp(host, BrowserSpecs.getDefaultRatio(mediaType)));
        }
        // Shrink ratio: the two file types use photoOffsetRatio, folders use photoWidthRatio, and
        // any other type uses 0, so its cell fills the column.
        float ratio = mediaType.compareTo(FILE_KEY) == 0 ? PhotoStyle.photoOffsetRatio :
            mediaType.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoOffsetRatio :
            mediaType.compareTo(FOLDER_KEY) ==0 ? PhotoStyle.photoWidthRatio: 0;

        // width/getNumColumns is integer division done before the float assignment. For example,
        // 1080 px over 4 columns gives 270, and with ratio 0 each cell is 270 x 270. The cell is
        // square, and every child size below is a fraction of this side.
        float tempsize = width/gridView.getNumColumns();
        int size = (int)(tempsize*(1-ratio));
        layout.height = size;
        layout.width = size;
        int totalWidth = layout.width;
        int totalHeight= layout.height;

        // The icon layout has three cases: an unselected item in browse-by-folder mode, a selected
        // item outside folder view, and a default case keyed by mediaType. Each sets the icon to
        // the side minus two ratios, places it with four margins taken from the same ratios, and
        // then sets the frame's top margin to 15 dp, 0 or 10 dp.
        ViewGroup.LayoutParams temp = h.newIcon.getLayoutParams();

        if((BROWSE_BY_FOLDER_KEY.equals(mediaType) && !selected))   //Folder mode
        {
            // For example, with a side of 270 and ratios of 0.1 and 0.05, the width is (int)(270 *
            // 0.85) = 229.
            temp.width = (int)(totalWidth * (1 - BrowserSpecs.getIconHeightRatio(FOLDER_KEY) - BrowserSpecs.getPaddingRatio(FOLDER_KEY)));
            temp.height = (int)(totalHeight * (1 - BrowserSpecs.getIconWidthRatio(FOLDER_KEY) - BrowserSpecs.getTextRatio(FOLDER_KEY)));
            // The width and height set on temp carry over, because temp is the same params object
            // that MarginLayoutParams copies before the margins are added and the result becomes a
            // RelativeLayout.LayoutParams.
            ViewGroup.MarginLayoutParams margin_temp = new ViewGroup.MarginLayoutParams(h.newIcon.getLayoutParams());
            margin_temp.setMargins((int)(totalWidth * BrowserSpecs.getIconHeightRatio(FOLDER_KEY)), (int)(totalHeight*BrowserSpecs.getPaddingRatio(FOLDER_KEY)), (int)(totalWidth*BrowserSpecs.getIconWidthRatio(FOLDER_KEY)), (int)(totalHeight*BrowserSpecs.getTextRatio(FOLDER_KEY)));
            RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(margin_temp);
            h.newIcon.setLayoutParams(l2);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    h.frame.getLayoutParams());
            params.setMargins(0, DisplayUtils.pixalFromDp(host, 15.0f), 0, 0);
            h.frame.setLayoutParams(params);
        }

        else if (selected && !isFolderView) //Single item mode
        {
            temp.width = (int)(totalWidth * (1 - BrowserSpecs.getIconHeightRatio(FILE_KEY) - BrowserSpecs.getPaddingRatio(FILE_KEY)));
            temp.height = (int)(totalHeight * (1 - BrowserSpecs.getIconWidthRatio(FILE_KEY) - BrowserSpecs.getTextRatio(FILE_KEY)));
            ViewGroup.MarginLayoutParams margin_temp = new ViewGroup.MarginLayoutParams(h.newIcon.getLayoutParams());
            margin_temp.setMargins((int)(totalWidth * BrowserSpecs.getIconHeightRatio(FILE_KEY)), (int)(totalHeight*BrowserSpecs.getPaddingRatio(FILE_KEY)), (int)(totalWidth*BrowserSpecs.getIconWidthRatio(FILE_KEY)), (int)(totalHeight*BrowserSpecs.getTextRatio(FILE_KEY)));
            RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(margin_temp);
            h.newIcon.setLayoutParams(l2);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    h.frame.getLayoutParams());
            params.topMargin = 0;
            h.frame.setLayoutParams(params);
        }

        else
        {
            temp.width = (int)(totalWidth * (1 - BrowserSpecs.getIconHeightRatio(mediaType) - BrowserSpecs.getPaddingRatio(mediaType)));
            temp.height = (int)(totalHeight * (1 - BrowserSpecs.getIconWidthRatio(mediaType) - BrowserSpecs.getTextRatio(mediaType)));
            ViewGroup.MarginLayoutParams margin_temp = new ViewGroup.MarginLayoutParams(h.newIcon.getLayoutParams());
            margin_temp.setMargins((int)(totalWidth * BrowserSpecs.getIconHeightRatio(mediaType)), (int)(totalHeight*BrowserSpecs.getPaddingRatio(mediaType)), (int)(totalWidth*BrowserSpecs.getIconWidthRatio(mediaType)), (int)(totalHeight*BrowserSpecs.getTextRatio(mediaType)));
            RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(margin_temp);
            h.newIcon.setLayoutParams(l2);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    h.frame.getLayoutParams());
            params.setMargins(0, DisplayUtils.pixalFromDp(host, 10.0f), 0, 0);
            h.frame.setLayoutParams(params);
        }

        // Files, and selected items outside folder view, stretch the icon to fill its box; every
        // other case keeps the icon's aspect ratio.
        if((mediaType.compareTo(FILE_KEY) == 0 || selected) && !isFolderView)
        {
            h.newIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else
        {
            h.newIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The thumbnail box follows the same pattern with its own four ratios. The bottom margin
        // is computed from the width, which equals the height because the cell is square.
        temp = h.thumbnail.getLayoutParams();
        temp.width = (int)(totalWidth * (1 - BrowserSpecs.getDurationRatio(mediaType) - BrowserSpecs.getTitleRatio(mediaType)));
        temp.height = (int)(totalHeight * (1 - BrowserSpecs.getMarginRatio(mediaType) - BrowserSpecs.getSubtitleRatio(mediaType)));
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(h.thumbnail.getLayoutParams());
        margin.setMargins((int)(totalWidth *  BrowserSpecs.getDurationRatio(mediaType)), (int)(totalHeight*BrowserSpecs.getMarginRatio(mediaType)), (int)(totalWidth*BrowserSpecs.getTitleRatio(mediaType)), (int)(totalWidth*BrowserSpecs.getSubtitleRatio(mediaType)));
        RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(margin);
        h.thumbnail.setLayoutParams(l1);

        // In select mode a ticked cell gets the check icon at a third of the side (90 px for a 270
        // side) plus a frame sized by ratios; an unticked cell gets the empty checkbox at the same
        // size.
        if (selectMode)
        {
            if (checkedPositions.indexOf(position) != -1)
            {
                temp = h.checkIcon.getLayoutParams();
                temp.height   = size/3;
                temp.width    = size/3;
                margin = new ViewGroup.MarginLayoutParams(h.checkIcon.getLayoutParams());
                margin.setMargins((int)(totalWidth * BrowserSpecs.getGrabberRatio(mediaType)), (int)(totalHeight*BrowserSpecs.getArrowRatio(mediaType)),0,0);
                l1 = new RelativeLayout.LayoutParams(margin);
                h.checkIcon.setLayoutParams(l1);

                temp = h.playIcon.getLayoutParams();
                temp.width = (int)(totalWidth * (1 - BrowserSpecs.getBadgeRatio(mediaType) - BrowserSpecs.getStateRatio(mediaType)));
                temp.height = (int)(totalHeight * (1 - BrowserSpecs.getCheckRatio(mediaType) - BrowserSpecs.getBoxRatio(mediaType)));
                margin = new ViewGroup.MarginLayoutParams(h.playIcon.getLayoutParams());
                margin.setMargins((int)(totalWidth * BrowserSpecs.getBadgeRatio(mediaType)), (int)(totalHeight*BrowserSpecs.getCheckRatio(mediaType)),(int)(BrowserSpecs.getStateRatio(mediaType)),(int)BrowserSpecs.getBoxRatio(mediaType));
                l1 = new RelativeLayout.LayoutParams(margin);
                h.playIcon.setLayoutParams(l1);
            }
            else
            {
                temp = h.selectedIcon.getLayoutParams();
                temp.height   = size/3;
                temp.width    = size/3;
                margin = new ViewGroup.MarginLayoutParams(h.selectedIcon.getLayoutParams());
                margin.setMargins((int)(totalWidth * BrowserSpecs.getGrabberRatio(mediaType)), (int)(totalHeight*BrowserSpecs.getArrowRatio(mediaType)),0,0);
                l1 = new RelativeLayout.LayoutParams(margin);
                h.selectedIcon.setLayoutParams(l1);
            }
        }

        temp =h.label.getLayoutParams();
        margin = new ViewGroup.MarginLayoutParams(h.label.getLayoutParams());
        // The label sits photoScaleRatio of the height down from the top, with equal side margins.
        margin.setMargins((int)(totalWidth * PhotoStyle.photoMarginRatio), (int)(totalHeight * PhotoStyle.photoScaleRatio), (int)(totalWidth * PhotoStyle.photoMarginRatio), 0);
        l1 = new RelativeLayout.LayoutParams(margin);
        h.label.setLayoutParams(l1);

        // showDes marks folder-like cells: every cell for folder media, and unselected items for
        // browse-by-folder media. Such cells get no long-click listener unless isFolderView is
        // set.
        boolean showDes = false;

        if(FOLDER_KEY.equals(mediaType)
           || (BROWSE_BY_FOLDER_KEY.equals(mediaType)
                && (info != null && !info.selected)))
        {
                showDes = true;
        }
        if (info != null)
        {
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(!showDes || isFolderView ? longClickListener : null);
            // The caption is shown unless hideDescription is set, and unselected browse-by-folder
            // items always show it.
            if (!hideDescription || (BROWSE_BY_FOLDER_KEY.equals(mediaType) && !selected)) holder.label.setText(info.caption);

            // The same view with the same position was created (when scrolling down and then up). Skip reloading thumbnail image.
            if (!skipReload || h.position != position)
            {
                // Storing the position lets a recycled cell tell whether it was last bound to this
                // same position.
                h.position = position;

                // On a cache hit the bitmap is set straight away. On a miss the cell is blanked,
                // any bitmap the holder still owns is recycled, and a DecodeTask queues the path
                // for the decode pipeline.
                Bitmap bitmap = bitmapCache.get(info.thumbnailPath);

                // A recycled bitmap can't be drawn, so it is handled like a cache miss.
                if ((bitmap != null)&&!bitmap.isRecycled())
                {
                    h.thumbnail.setImageDrawable(null);
                    setThumbnail(convertView, bitmap, h.path, h.position, true);
                    android.util.Log.v(TAG, "Get thumbnail" + position);
                }
                else
                {
                    android.util.Log.v(TAG, "decode thumbnail" + position);
                    h.thumbnail.setImageDrawable(null);

                    if (h.bitmap != null)
                    {
                        h.bitmap.recycle();
                        h.bitmap = null;
                    }

                    h.path = info.thumbnailPath;
                    localExecutor.submit(new DecodeTask(this, h.path, h.position));
                }
            }
        }
        else
        {
            // A position past the end of items gets a blank cell: no caption, no click handling
            // and no image.
            holder.label.setText("");
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);
            h.thumbnail.setImageDrawable(null);
        }

        // folderView repeats the showDes test; in select mode, folder-like cells show no checkbox
        // unless isFolderView is set.
        boolean folderView = (FOLDER_KEY.equals(mediaType)
            || (BROWSE_BY_FOLDER_KEY.equals(mediaType)
                && (info != null && !info.selected)));
        if (selectMode && (!folderView || isFolderView))
        {
            boolean inList = (checkedPositions.indexOf(position) != -1);
            h.selectedIcon.setVisibility(inList ? View.GONE: View.VISIBLE);
            h.checkIcon.setVisibility(inList ? View.VISIBLE: View.GONE);
            h.playIcon.setVisibility(inList ? View.VISIBLE: View.GONE);
        }
        else
        {
            h.selectedIcon.setVisibility(View.GONE);
            h.checkIcon.setVisibility(View.GONE);
            h.playIcon.setVisibility(View.GONE);
        }
        // Browse-by-folder mode hides the label on selected items, and all other media follow
        // hideDescription.
        if(BROWSE_BY_FOLDER_KEY.equals(mediaType))
        {
            h.label.setVisibility((info != null && info.selected) ? ImageView.GONE: ImageView.VISIBLE);
        }
        else
        {
            h.label.setVisibility(hideDescription ? ImageView.GONE: ImageView.VISIBLE);
        }

        // Selected browse-by-folder items use the file icon; otherwise folder view uses the folder
        // icon and every other case uses the icon for mediaType.
        if(BROWSE_BY_FOLDER_KEY.equals(mediaType) && info!=null && info.selected)
        {
            h.newIcon.setImageResource(BrowserSpecs.getBrowseType(FILE_KEY));
        }
        else
        {
           h.newIcon.setImageResource(isFolderView ? BrowserSpecs.getBrowseType(FOLDER_KEY) : BrowserSpecs.getBrowseType(mediaType));
        }

        h.checkIcon.setImageResource(R.drawable.checkbox_check);
        h.selectedIcon.setImageResource(R.drawable.checkbox_bg);
        // The frame drawable is the photo style for the four photo types, the video style for
        // video_file, and 0 for any other type.
        h.playIcon.setImageResource(mediaType.compareTo(FILE_KEY) == 0 ? PhotoStyle.photoCheckboxFrameRes :
            mediaType.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoCheckboxFrameRes :
            mediaType.compareTo(FOLDER_KEY) ==0 ? PhotoStyle.photoCheckboxFrameRes:
            mediaType.compareTo(BROWSE_BY_FOLDER_KEY) ==0 ? PhotoStyle.photoCheckboxFrameRes:
            mediaType.compareTo("video_file") ==0 ? VideoStyle.videoCheckboxFrameRes : 0);

        // Tracks the highest position drawn so far; reset sets it back to -1.
        if(position > lastVisiblePosition)
        {
            lastVisiblePosition = position;
        }

        // The frame layout is shown only for locked items, which updateItem sets from
        // NewMediaTracker, and only while the new-tag preference is on.
        if(info!=null && info.locked && ApplicationPreferences.getInstance(App.getAppContext()).getIsShowNewTag())
        {
            holder.frame.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.frame.setVisibility(View.GONE);
        }
        // While editing in select mode outside folder view, folder-like cells are dimmed to 70%
        // alpha and made unclickable. Every other cell is set back to full alpha and a transparent
        // background, because recycled views keep their earlier settings.
        if(selectMode && folderView && (gridMode == ItemMode.Edit) && !isFolderView)
        {
            convertView.setAlpha(0.7f);
            convertView.setBackgroundResource(R.color.color_folder_disable);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);
        }
        else
        {
            convertView.setAlpha(1.0f);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /**
     * Clear collection of thumbnails, the cache is not cleared.
     */
    synchronized final void reset()
    {
        android.util.Log.i(TAG, "reset: true");

        // The old dispatch thread shuts its pools and empties its queue before a new thread is
        // built. The shut-down localExecutor is replaced at the end, because a pool that has been
        // shut down can't be reused. All of this runs under the adapter's monitor, which
        // preloadVisible also takes when it copies items.
        decodeThread.interrupt();
        localExecutor.shutdownNow();

        selectMode = false;
        items.clear();
        lastVisiblePosition = -1;
        currentPosition = 0;

        synchronized(bitmapLock)
        {
            checkedPositions.clear();
        }
        // A Thread can be started only once, so a fresh dispatch thread replaces the interrupted
        // one.
        decodeThread = new DecodeDispatchThread(this);
        decodeThread.start();
        dirty = true;
        localExecutor = Executors.newFixedThreadPool(1);
    }

    /**
     * Update data for specific item.
     *
     * @param item MediaItem
     */
    synchronized final void updateItem(final MediaItem item)
    {
        // item.id is used as the item's position. Ids outside the current list are ignored, and
        // removing then adding at the same index leaves every other position unchanged.
        if (items.size() > item.id)
        {
            items.remove(item.id);
            items.add(item.id, item);

            // isPreparing is worked out again on every update, so it reflects only the latest
            // item.
            NativeGridView.isPreparing = NativeGridView.isLastInPlaylist(item.id);

            if (NativeGridView.isPreparing && NativeGridView.canReorder)
            {
                NativeGridView.startPlaylistReorder();
            }

            // An item whose path the host lists as checked joins checkedPositions; the indexOf
            // test keeps each position in the list only once.
            if (host.getIndexOfCheckedFilePath(item.path) != -1 && checkedPositions.indexOf(item.id) == -1) checkedPositions.add(item.id);

            boolean isAlbum = BROWSE_BY_FOLDER_KEY.equals(mediaType);
            // The locked flag set here controls the new-tag frame in getView; isAlbum tells the
            // tracker whether the list is in browse-by-folder mode.
            item.locked = NewMediaTracker.getInstance(host).hasNewContent(item.title, item.id, item.path, 1, isAlbum);
        }
    }

    /**
     * Pausing queues decodes for a margin around the visible range but leaves the visible cells
     * alone; unpausing does nothing here.
     */
    synchronized final void setPaused(final boolean paused)
    {
        this.paused = paused;

        if (this.paused)
        {
            preloadVisible(false);
        }
    }
    /**
     * Runs on a new thread so the caller doesn't block on loaderLock. It copies items under the
     * adapter's monitor and then, under loaderLock, queues uncached items up to preloadRange/3
     * positions before the first visible one and preloadRange*2 after the last, with reload off.
     * With visibleOnly it also walks the visible range: uncached items are queued with reload on,
     * and cached ones are pushed to their child views.
     */
    final void preloadVisible(final boolean visibleOnly)
    {
        new Thread(){
        	private final boolean preloadAround = true;

	            @Override
	            public final void run()
	            {
                    final int lastVisible = gridView.getLastVisiblePosition();
                    final int firstVisible = gridView.getFirstVisiblePosition();
                    // Example: with the first visible at 10 and the last at 21, preloadRange = 16.
                    // The pass behind covers positions 5 to 9, the pass ahead covers 22 to 53, and
                    // the visible pass covers 10 to 26, each loop starting from its farthest
                    // position.
                    final int preloadRange = lastVisible - firstVisible + 5;
                    final ArrayList<MediaItem> items;
                    synchronized(ThumbnailGridAdapter.this)
                    {
                        // The copy is taken under the adapter's monitor, which reset and
                        // updateItem also hold, so the list can't change while it is being copied.
                        items = new ArrayList<MediaItem>(ThumbnailGridAdapter.this.items);
                    }




	                // loaderLock is held across every enqueue because the notify in enqueue
	                // requires it, so the dispatch thread can't pop anything until the whole batch
	                // is queued.
	                synchronized(loaderLock)
	                {
	                    if (preloadAround)
	                    {
                            for(int i=preloadRange/3; i>0; i--)
                            {
                                // The loop stops at negative positions, and the size checks skip
                                // positions past the end of the copy.
                                if(firstVisible - i < 0) break;
                                if(items.size() > (firstVisible - i))
                                {
                                    MediaItem item = items.get(firstVisible - i);
                                    if(item != null)
                                        if(bitmapCache.get(item.thumbnailPath) == null)
                                            decodeThread.enqueue(item.thumbnailPath, (firstVisible - i), false);
                                }
                            }

	                        for(int i=preloadRange*2; i>0; i--)
	                        {
                                if(lastVisible + i < 0) break;
                                if(items.size() > (lastVisible + i))
                                {
                                    MediaItem item = items.get(lastVisible + i);
                                    if(item != null)
                                        if(bitmapCache.get(item.thumbnailPath) == null)
                                            decodeThread.enqueue(item.thumbnailPath, (lastVisible + i), false);
                                }
	                        }

	                    }

                        if(visibleOnly)
                        {
                            for(int i = preloadRange; i >= 0; i--)
                            {
                                // A position past the end of the copy, a negative first position,
                                // or a dispatch thread that is no longer alive skips the cell.
                                if(!decodeThread.isAlive() || items.size() <= (firstVisible + i)||firstVisible < 0||items.size() <= (firstVisible + i)) continue;


                                final MediaItem item = items.get(firstVisible + i);
                                if(item == null) continue;
                                final Bitmap bitmap = bitmapCache.get(item.thumbnailPath);

                                if(bitmap == null)
                                {
                                    decodeThread.enqueue(item.thumbnailPath, (firstVisible + i), true);
                                }
                                else
                                {
                                    // The child index is the position minus the grid's first
                                    // visible position as read now, which may have moved since the
                                    // range was taken. getChildAt returns null for an index out of
                                    // range, and setThumbnail ignores a null view.
                                    int flatViewPositon = (firstVisible + i) - gridView.getFirstVisiblePosition();
                                    final View v = gridView.getChildAt(flatViewPositon);
                                    setThumbnail(v, bitmap, item.thumbnailPath, (firstVisible + i), false);
                                }
                            }
                        }
	                }

	            }
	        }.start();
    }

    /**
     * Points the item at a new thumbnail path and queues it through a DecodeTask, which forces
     * reload; an index past the end of items is ignored.
     */
    final synchronized void replaceAlbumArt(final int index, final String path)
    {
        if(items.size() > index)
        {
            MediaItem item = items.get(index);
            if(item != null)
            {
                android.util.Log.i(TAG, "replaceAlbumArt: " + path);
                item.thumbnailPath = path;
                localExecutor.submit(new DecodeTask(this, path, index));
            }
        }
    }

    /**
     * Monitor for the dispatch queue, held by enqueue callers, takeRequest, the wait in run and
     * every preload batch. Its initializer runs after the one for decodeThread, which is why the
     * thread is started in the constructor body.
     */
    Object loaderLock = new Object();

}
