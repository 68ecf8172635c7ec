/*
 * Feeds the video browser's ListView. MediaItems live in the SparseArray items, keyed by list
 * position and mirrored in the ArrayAdapter's own list, and getView turns each one into a folder,
 * file or native ad row. A DecodeThread loads thumbnails queued by getView, preloadThumbnails and
 * replaceThumbnail, while the scroll and touch listeners clear thumbLoadAllowed. Ad callbacks
 * arrive on the UI thread. The first accepted ad rebuilds the list with a placeholder at index
 * adPosition - 1 and shifts every later item down one, and the click listeners undo that shift
 * before reporting a position. Checked rows are kept as item orders in checkedPositions.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.cache.AlbumArtCache;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdCallback;
import com.torletro.util.AdLoadListener;
import com.torletro.util.FbNativeAdManager;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.NewMediaTracker;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The helper listener and callback classes in this package read and write its package-private
 * fields directly, so changing those fields affects them too.
 */
class ListViewVideoAdapter extends ArrayAdapter {

    static final String TAG = ListViewVideoAdapter.class.getSimpleName();
    /**
     * Bitmap cache looked up by thumbPath in getView and preloadThumbnails before a decode is
     * queued.
     */
    AlbumArtCache thumbnailCache = null;

    /**
     * getView draws at most one ad, testing fbAd, then contentAd, then appInstallAd; while any of
     * the three is set, the click listeners shift positions past adPosition.
     */
    com.facebook.ads.l fbAd = null;
    NativeContentAd contentAd;
    NativeAppInstallAd appInstallAd;
    /**
     * View added into the Facebook ad row's container; it is recreated whenever it is missing or
     * is not a child of the current row's container.
     */
    private com.facebook.ads.b fbAdView;

    final HufHost host;
    final ListView listView;

    /**
     * These values are compared with currentType to choose how getView draws a row; ads are
     * accepted only while currentType equals fileType.
     */
    private final String folderType = "video_folder";
    private final String dmsFolderType = "dms_folder";
    private final String fileType = "video_file";
    private final String browseByFolderType = "video_browseByFolder";
    private ListViewVideo browserState = null;

    ItemListener itemListener = null;
    CloudListener selectionListener = null;

    /**
     * Cleared by the touch and scroll listeners and by reset. While false, getView rebinds the
     * thumbnail of every row it draws; while true, it rebinds only rows whose holder shows another
     * position.
     */
    boolean thumbLoadAllowed = false;

    boolean editMode = false;
    /**
     * checkStateChanged tells that the checked rows changed since the last redraw; keepCheckState
     * keeps the checked rows over the next mode change.
     */
    boolean checkStateChanged = false;
    boolean keepCheckState = false;

    /**
     * Row count set by setItemCount; onAdClosed compares it with adPosition.
     */
    private int itemCount = 0;
    /**
     * Start index passed to preloadThumbnails when scrolling stops; reset sets it to -1, which
     * makes that preload queue nothing.
     */
    int preloadStart = -1;
    private View footerView = null;

    /**
     * Set when reset(true) starts a new decode thread.
     */
    boolean threadRestarted = false;
    /**
     * Gates the decode requests from getView; enabling it through setThumbLoadEnabled also
     * preloads from position 0.
     */
    private boolean thumbLoadEnabled = false;

    /**
     * When set, folders also get a visible check box and a long-click handler.
     */
    boolean multiSelect = false;

    //multiselect
    Object lock = new Object();
    /**
     * Holds the orders (list positions) of checked rows; isChecked and reset lock on lock while
     * reading or clearing it.
     */
    ArrayList checkedPositions = new ArrayList();

    /**
     * Keyed by list position. setItemCount fills every key with one shared placeholder, and
     * setItem swaps real items in, keeping this map in step with the ArrayAdapter list.
     */
    SparseArray items = new SparseArray();
    String currentType = "";
    /**
     * In edit mode, folders are dimmed and made unclickable only while this is Edit.
     */
    ItemMode viewMode = ItemMode.Normal;
    /**
     * Set to 0 by reset and increased in setItem for each item whose isVideoFile is set.
     */
    int folderCount = 0;

    private FbNativeAdManager nativeAdManager = null;

    /**
     * One-based slot for the ad, whose row sits at list index adPosition - 1; a value of 0 or
     * below keeps onAdClosed false, so no ad is accepted.
     */
    int adPosition = 0;
    /**
     * Set once a placeholder row has been inserted, so later ads only replace the ad object;
     * NativeAdCallback clears it on failure.
     */
    boolean adsShown = false;

    /**
     * Started in the constructor and replaced by reset(true); getView, preloadThumbnails and
     * replaceThumbnail enqueue paths with their row position.
     */
    private DecodeThread thumbThread = new DecodeThread(this);

    // Facebook native ad callbacks; falls back to an AdMob ad on failure
    AdCallback fbListener = new FacebookAdCallback(this);

    /**
     * Interface implementation --- Callback from AdMobNativeAdManager.
     */
    AdLoadListener nativeAdListener = new NativeAdCallback(this);

    private View.OnClickListener itemClickListener = new ItemClickListener(this);

    private View.OnClickListener checkClickListener = new CheckClickListener(this);

    private View.OnLongClickListener itemLongClickListener = new ItemLongClickListener(this);

    /**
     * Reads adPosition from preferences, hooks the recycler, scroll and touch listeners onto the
     * list, and starts the decode thread before raising its priority.
     */
    ListViewVideoAdapter(final HufHost host, ListView listView, ListViewVideo browserState) {
        super(host, R.layout.video_listview_row);

        Log.i(TAG, "ListViewVideoAdapter");
        this.host = host;
        this.thumbnailCache = AlbumArtCache.getInstance(this.host);

        this.listView = listView;
        this.browserState = browserState;

        adPosition = ApplicationPreferences.getInstance(host.getApplicationContext()).getNativeAdVideoPos();
        this.listView.setScrollingCacheEnabled(false);
        this.listView.setRecyclerListener(new RecycleListener(this));
        this.listView.setOnScrollListener(new ScrollListener(this));
        this.listView.setOnTouchListener(new TouchListener(this));
        this.thumbThread.start();
        this.thumbThread.setPriority(Thread.MAX_PRIORITY);
    }

    // Index of the list child showing the given position, or -1 if it is not visible
    int getChildIndex(int position) {
        // Converts an adapter position to a child index: with first visible position 10, one
        // header and 8 children, position 12 gives 12 - 9 = 3, while position 8 gives -1 and
        // position 17 gives 8, which is out of range and also returns -1.
        int index = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
        return index < 0 || index >= listView.getChildCount() ? -1 : index;
    }

    /**
     * True only when the network is up, adPosition is positive, the list has at least adPosition -
     * 1 rows and a file list is shown; for adPosition 5 that means itemCount of 4 or more. All
     * three ad setters need this before keeping an ad.
     */
    final boolean onAdClosed() {
        return DisplayUtils.isNetworkAvailable(host)
                && 0 < adPosition
                && itemCount >= adPosition - 1
                && fileType.equals(currentType);
    }

    /**
     * True while any ad object is held; the click listeners repeat the same test to decide whether
     * to shift positions.
     */
    public final boolean onAdFailed() {
        return (fbAd != null
                || contentAd != null
                || appInstallAd != null);
    }

    /**
     * AdLoadedRunnable calls this on the UI thread. A null ad, or one arriving while onAdClosed is
     * false, is dropped without being stored.
     */
    public final synchronized void onAdLoaded(com.facebook.ads.l ad) {
        if (null == ad) {
            return;
        }

        if (onAdClosed()) {
            // A previous Facebook ad is let go and the list refreshed before the new one is kept.
            if (null != fbAd) {
                fbAd.t();
                fbAd = null;
                notifyDataSetChanged();
            }

            fbAd = ad;

            // The rows are rebuilt only once; later ads just replace fbAd and reuse the existing
            // placeholder.
            if (!adsShown) {
                MediaItem defaultItem = new MediaItem("");
                // Copy the current items before reset clears them.
                SparseArray newItems = items.clone();
                // reset turns edit mode off, so it is saved and restored around the rebuild.
                boolean em = editMode;
                reset(true);
                editMode = em;
                // setItemCount only appends to the ArrayAdapter list, so it must follow reset,
                // which empties that list.
                setItemCount(newItems.size() + 1);
                // With adPosition 3 and 5 items, indexes 0 and 1 keep items 0 and 1, index 2 gets
                // the empty placeholder, and indexes 3 to 5 take items 2 to 4.
                for (int i = 0; i < newItems.size() + 1; i++) {
                    if (i == adPosition - 1) {
                        setItem(defaultItem, i);
                    } else if (i >= adPosition) {
                        setItem((MediaItem) (newItems.get(i - 1)), i);
                    } else {
                        setItem((MediaItem) (newItems.get(i)), i);
                    }
                }
                adsShown = true;
            }
        }
    }

    /**
     * Does the same insertion as onAdLoaded for a Google content ad; ContentAdRunnable calls it on
     * the UI thread.
     */
    public final synchronized void setNativeContentAd(NativeContentAd nativeContentAd) {
        if (null == nativeContentAd) {
            return;
        }

        if (onAdClosed()) {

            contentAd = nativeContentAd;

            // A placeholder already inserted for an earlier ad of any kind is reused.
            if (!adsShown) {
                MediaItem defaultItem = new MediaItem("");
                SparseArray newItems = items.clone();

                boolean em = editMode;
                reset(true);
                editMode = em;
                setItemCount(newItems.size() + 1);
                for (int i = 0; i < newItems.size() + 1; i++) {
                    if (i == adPosition - 1) {
                        setItem(defaultItem, i);
                    } else if (i >= adPosition) {
                        setItem((MediaItem) (newItems.get(i - 1)), i);
                    } else {
                        setItem((MediaItem) (newItems.get(i)), i);
                    }
                }
                adsShown = true;
            }
        }
    }

    /**
     * Does the same insertion for a Google app-install ad; AppInstallAdRunnable calls it on the UI
     * thread.
     */
    public final synchronized void setNativeAppInstallAd(NativeAppInstallAd nativeAppInstallAd) {
        if (null == nativeAppInstallAd) {
            return;
        }

        if (onAdClosed()) {

            appInstallAd = nativeAppInstallAd;

            if (!adsShown) {
                MediaItem defaultItem = new MediaItem("");
                SparseArray newItems = items.clone();

                boolean em = editMode;
                reset(true);
                editMode = em;
                setItemCount(newItems.size() + 1);
                for (int i = 0; i < newItems.size() + 1; i++) {
                    if (i == adPosition - 1) {
                        setItem(defaultItem, i);
                    } else if (i >= adPosition) {
                        setItem((MediaItem) (newItems.get(i - 1)), i);
                    } else {
                        setItem((MediaItem) (newItems.get(i)), i);
                    }
                }
                adsShown = true;
            }
        }
    }


    /**
     * Enabling also queues decodes for the first 20 rows whose thumbnails are not cached.
     */
    final synchronized void setThumbLoadEnabled(boolean isEnabled) {
        this.thumbLoadEnabled = isEnabled;

        if (isEnabled) {
            preloadThumbnails(0);
        }
    }

    /**
     * Ad rows always inflate a new view. File and folder rows reuse convertView unless that view
     * came from an ad row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView() position=" + position);

        // For the ad slot this is the empty placeholder item, which only the normal-row path
        // reads.
        MediaItem item = (MediaItem) items.get(position);

        // holder.checked is set to true only on ad rows, so a recycled ad view is never rebound as
        // a normal row.
        boolean checked = false;

        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder.checked)
                checked = true;
        }

        // This branch is tested first, so when several ads are held only the Facebook one is
        // drawn.
        if (null != fbAd && position == adPosition - 1) {
            convertView = ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.view_native_ad_video_browser, parent, false);
            // Click handlers are cleared so that this row does not report a position to the item
            // listener.
            convertView.setDrawingCacheEnabled(false);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            ImageView nativeAdIcon = (ImageView) convertView.findViewById(R.id.nativeAdVideoListViewIcon);
            TextView nativeAdTitle = (TextView) convertView.findViewById(R.id.nativeAdVideoListViewTitle);
            TextView nativeAdDesc = (TextView) convertView.findViewById(R.id.nativeAdVideoListViewBody);
            Button nativeAdBtn = (Button) convertView.findViewById(R.id.nativeAdVideoListButton);
            View view = convertView.findViewById(R.id.nativeAdVideoListView);

            nativeAdBtn.setText(fbAd.j());
            nativeAdBtn.setVisibility(View.VISIBLE);
            nativeAdTitle.setText(fbAd.h());
            nativeAdDesc.setText(fbAd.i());
            com.facebook.ads.l.a(fbAd.f(), nativeAdIcon);

            if (fbAdView == null || ((RelativeLayout) view).indexOfChild(fbAdView) == -1) {
                fbAdView = new com.facebook.ads.b(convertView.getContext(), fbAd);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)fbAdView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // Margins are in pixels: 15 from the top and 15 from the right.
                layoutParams.setMargins(0, 15, 15, 0);
                fbAdView.setBackgroundColor(Color.parseColor("#5f4d4d4d"));

                fbAdView.setLayoutParams(layoutParams);
                ((RelativeLayout) view).addView(fbAdView, 0);
            }

            fbAd.a(convertView, Arrays.<View>asList(nativeAdBtn));

            FbNativeAdManager.getInstance().invalidate(fbAd.c);

            // Marks the view as an ad row for the recycle check above.
            ViewHolder holder = new ViewHolder(this);
            holder.checked = true;
            holder.position = position;
            holder.rowView = convertView;
            convertView.setTag(holder);

        } else if (null != contentAd && position == adPosition - 1) {

            convertView = ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.view_google_native_content_ad_video_browser, parent, false);
            convertView.setDrawingCacheEnabled(false);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            // This layout's root is a NativeContentAdView; headline, image, call-to-action and
            // body views are registered with it before setNativeAd.
            NativeContentAdView adView = (NativeContentAdView) convertView;

            adView.setHeadlineView(adView.findViewById(R.id.nativeAdVideoListViewTitle));
            adView.setImageView(adView.findViewById(R.id.nativeAdVideoListViewIcon));
            adView.setCallToActionView(adView.findViewById(R.id.nativeAdVideoListButton));
            adView.setBodyView(adView.findViewById(R.id.nativeAdVideoListViewBody));

            ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
            ((TextView) adView.getBodyView()).setText(contentAd.getBody());
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            // A content ad may come without images, and the first image is shown only when there
            // is one.
            if (contentAd.getImages().size() > 0)
                ((ImageView) adView.getImageView()).setImageDrawable(contentAd.getImages().get(0).getDrawable());

            adView.setNativeAd(contentAd);

            ViewHolder holder = new ViewHolder(this);
            holder.checked = true;
            holder.position = position;
            holder.rowView = convertView;
            convertView.setTag(holder);

        } else if (null != appInstallAd && position == adPosition - 1) {

            convertView = ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.view_google_native_app_install_ad_video_browser, parent, false);
            convertView.setDrawingCacheEnabled(false);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            // Same view registration for app-install ads, which show their icon where content ads
            // show an image.
            NativeAppInstallAdView adView = (NativeAppInstallAdView) convertView;

            adView.setHeadlineView(adView.findViewById(R.id.nativeAdVideoListViewTitle));
            adView.setImageView(adView.findViewById(R.id.nativeAdVideoListViewIcon));
            adView.setCallToActionView(adView.findViewById(R.id.nativeAdVideoListButton));
            adView.setBodyView(adView.findViewById(R.id.nativeAdVideoListViewBody));

            ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
            ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((ImageView) adView.getImageView()).setImageDrawable(appInstallAd.getIcon().getDrawable());

            adView.setNativeAd(appInstallAd);

            ViewHolder holder = new ViewHolder(this);
            holder.checked = true;
            holder.position = position;
            holder.rowView = convertView;
            convertView.setTag(holder);

        } else {
            // Inflate a new row when no view is offered or the offered view came from an ad row.
            if (convertView == null || checked) {
                Log.d(TAG, "getView() new rowView");
                convertView = ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.video_listview_row, parent, false);

                convertView.setDrawingCacheEnabled(false);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);

                ViewHolder holder = new ViewHolder(this);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.videoListViewThumb);
                holder.badgeImage = (ImageView) convertView.findViewById(R.id.videoListViewThumbDefault);
                holder.titleText = (TextView) convertView.findViewById(R.id.videoListViewFolderTitle);
                holder.subtitleText = (TextView) convertView.findViewById(R.id.videoListViewFileCount);
                holder.sizeText = (TextView) convertView.findViewById(R.id.videoListViewFileDuration);
                holder.durationText = (TextView) convertView.findViewById(R.id.videoListViewFileTitle);
                holder.countText = (TextView) convertView.findViewById(R.id.videoListViewFolderCount);
                holder.checked = false;
                holder.container = (RelativeLayout) convertView.findViewById(R.id.videoListViewNew);
                holder.rowView = convertView;
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Bind the thumbnail unless loading is allowed and this view already shows this
            // position.
            if (!thumbLoadAllowed || (holder != null && holder.position != position)) {
                holder.position = position;
                Bitmap thumbBitmap = thumbnailCache.get(item.thumbPath);
                // A recycled bitmap cannot be drawn, so it counts as a cache miss.
                if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
                    holder.thumbImage.setImageBitmap(thumbBitmap);
                    holder.thumbImage.setVisibility(View.VISIBLE);
                    holder.thumbnail = thumbBitmap;

                    if (holder.thumbImage.getVisibility() == View.INVISIBLE) {
                        AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
                        animation.setDuration(400);
                        holder.thumbImage.startAnimation(animation);
                    }
                } else {
                    // On a miss the old image is hidden and detached, the bitmap this holder kept
                    // is recycled, and a decode is queued when the path is not empty.
                    holder.thumbImage.setVisibility(View.INVISIBLE);
                    if (holder.thumbImage.getDrawable() != null)
                        holder.thumbImage.getDrawable().setCallback(null);
                    holder.thumbImage.setImageDrawable(null);
                    if (holder.thumbnail != null) {
                        holder.thumbnail.recycle();
                        holder.thumbnail = null;
                    }

                    if (thumbLoadEnabled && !TextUtils.isEmpty(item.thumbPath)) {
                        thumbThread.enqueue(item.thumbPath, position, true);
                    }
                }
            }

            // Folder rows are every row of a folder list and, in a browse-by-folder list, every
            // item that is not a video file.
            boolean isFolder = folderType.equals(currentType) || (browseByFolderType.equals(currentType) && !item.isVideoFile);
            boolean isDmsFolder = dmsFolderType.equals(currentType);

            if (isFolder || isDmsFolder) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.sizeText.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.GONE);
                holder.titleText.setText(item.title);
                if (isFolder) {
                    holder.subtitleText.setVisibility(View.VISIBLE);
                    // childCount 1 gives "1 " plus the Video string, 0 gives an empty line, and 5
                    // gives "5 " plus the Videos string.
                    if (item.childCount == 1) {
                        holder.subtitleText.setText(item.childCount + " " + host.getResources().getString(R.string.Video));
                    } else if (item.childCount == 0) {
                        holder.subtitleText.setText("");
                    } else {
                        holder.subtitleText.setText(item.childCount + " " + host.getResources().getString(R.string.Videos));
                    }
                } else {
                    holder.subtitleText.setVisibility(View.INVISIBLE);
                    holder.subtitleText.setText("");
                }

                if (browseByFolderType.equals(currentType) && !item.isVideoFile) {
                    holder.countText.setVisibility(View.VISIBLE);

                    // A folder with no subfolders and no videos shows the empty-folder text, one
                    // with 2 subfolders shows "2 " plus the Folder string, and any other folder
                    // hides the line.
                    if (item.folderCount == 0 && item.childCount == 0) {
                        holder.countText.setText(host.getResources().getString(R.string.Folder_empty));
                    } else if (item.folderCount > 0) {
                        holder.countText.setText(item.folderCount + " " + host.getResources().getString(R.string.Folder));
                    } else {
                        holder.countText.setText("");
                        holder.countText.setVisibility(View.GONE);
                    }
                } else {
                    holder.countText.setText("");
                    holder.countText.setVisibility(View.GONE);
                }
            } else {
                holder.titleText.setVisibility(View.INVISIBLE);
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.durationText.setText(item.title);
                // duration needs at least three colon-separated numeric parts, as in
                // hours:minutes:seconds, or the indexing and parsing below throw.
                String durationAry[] = item.duration.split(":");
                String duration = "";

                int hr = 0;
                int m = 0;
                int s = 0;

                if (durationAry[0] != "" && durationAry[1] != "" && durationAry[2] != "") {
                    hr = Integer.parseInt(durationAry[0]);
                    m = Integer.parseInt(durationAry[1]);
                    s = Integer.parseInt(durationAry[2]);
                }

                // "00:03:07" shows "3:07", "01:02:03" shows "1:02:03", and "00:00:00" shows
                // nothing; only the leading field is reformatted, and the remaining fields keep
                // their text.
                if (hr == 0 && m == 0 && s == 0) {
                    duration = "";
                } else if (hr == 0) {
                    duration = Integer.toString(m) + ":" + durationAry[2];
                } else {
                    duration = Integer.toString(hr) + ":" + durationAry[1] + ":" + durationAry[2];
                }

                holder.sizeText.setText(duration);

            }

            // In a browse-by-folder list a video file gets the file badge instead of the list's
            // own badge.
            if (browseByFolderType.equals(currentType) && item.isVideoFile) {
                holder.badgeImage.setImageResource(BrowserSpecs.getBrowseType(fileType));
            } else {
                holder.badgeImage.setImageResource(BrowserSpecs.getBrowseType(currentType));
            }

            // The index view stores item.order, which the click and check listeners parse back
            // into a position.
            if (convertView != null) {
                String tmpString = item.order + "";
                if (convertView != null) {
                    TextView tvCur = (TextView) convertView.findViewById(R.id.videoListViewIndex);
                    tvCur.setText(tmpString);
                }
            }

            CheckBox chkBox = (CheckBox) convertView.findViewById(R.id.musicListViewCheckBox);
            // The check box shows only in edit mode, on non-folder rows, or on any row when
            // multiSelect is on.
            chkBox.setVisibility((editMode && (isFolder == false || multiSelect)) ? View.VISIBLE : View.INVISIBLE);
            chkBox.setTag("chkbox_" + item.order);
            // The checked state is looked up by order in checkedPositions, so it carries over when
            // views are recycled.
            chkBox.setChecked(isChecked(item.order));

            convertView.setOnClickListener(itemClickListener);
            // Folders get no long-click handler unless multiSelect is on.
            convertView.setOnLongClickListener((isFolder == false || multiSelect) ? itemLongClickListener : null);
            convertView.findViewById(R.id.musicListViewCheckBox).setOnClickListener(checkClickListener);

            // item.selected is the new-content flag computed in setItem; the badge also needs the
            // show-new-tag preference.
            if (item.selected && holder.container.getVisibility() != View.VISIBLE && ApplicationPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
                holder.container.setVisibility(View.VISIBLE);
            } else if (!item.selected && holder.container.getVisibility() != View.GONE) {
                holder.container.setVisibility(View.GONE);
            }

            // Edit-mode folders are dimmed and lose both click handlers set just above, so they
            // cannot be opened or long-pressed.
            if (editMode && isFolder && viewMode == ItemMode.Edit) {
                convertView.setAlpha(0.7f);
                convertView.setBackgroundResource(R.color.color_folder_disable);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
            } else {
                // Because views are reused, every other row gets full opacity and a transparent
                // background back.
                convertView.setAlpha(1.0f);
                convertView.setBackgroundColor(0);
            }
        }

        return convertView;
    }

    /**
     * Clears everything but keeps the interrupted decode thread; reset(true) is the variant that
     * starts a new one.
     */
    final synchronized void reload() {
        reset(false);
    }

    /**
     * Empties both item stores and the checked set, turns edit mode off, resets the counters, and
     * interrupts the current decode thread.
     */
    final synchronized void reset(boolean isClean) {
        Log.i(TAG, "reset: " + isClean);
        thumbThread.interrupt();
        // clear() empties the ArrayAdapter's list, and items is cleared separately below.
        clear();

        editMode = false;
        itemCount = 0;
        preloadStart = -1;
        thumbLoadAllowed = false;

        folderCount = 0;

        synchronized (lock) {
            checkedPositions.clear();
        }

        items.clear();

        // Only a clean reset starts a fresh DecodeThread and sets threadRestarted.
        if (isClean) {
            thumbThread = new DecodeThread(this);
            thumbThread.start();
            threadRestarted = true;
        }

        notifyDataSetChanged();
    }

    /**
     * Adds a non-selectable footer and then attaches the adapter; adding the footer before
     * setAdapter is what older platform versions require.
     */
    final synchronized void init() {
        Log.i(TAG, "ListViewVideo init");

        footerView = ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.music_listview_footer, listView, false);
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(this);

        (listView).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list, removes the footer added by init, detaches the recycler listener and
     * interrupts the decode thread; the scroll and touch listeners stay attached.
     */
    final synchronized void uninit() {
        Log.i(TAG, "uninit");

        listView.setVisibility(View.INVISIBLE);

        listView.removeFooterView(footerView);
        listView.setRecyclerListener(null);

        thumbThread.interrupt();
    }

    /**
     * Positions at or past items.size() are ignored, so setItemCount must size the list first.
     */
    final synchronized void setItem(MediaItem item, int position) {

        if (items.size() > position) {
            // order becomes the list position, and the row's index view later passes it to the
            // click listeners.
            item.order = position;

            // The new-content flag read by getView for the new badge.
            item.selected = NewMediaTracker.getInstance(host).hasNewContent(item.itemId, item.order, item.filePath, 3,
                    browseByFolderType.equals(currentType));

            if (item.isVideoFile) {
                folderCount++;
            }

            // setItemCount puts one shared placeholder in every slot, so remove drops the first
            // entry equal to it. Filling slots in ascending order, as the ad rebuild does, keeps
            // that entry at this position before insert puts the real item there.
            super.remove(items.get(position));
            items.remove(position);
            items.put(position, item);

            // Updates static state in ListViewVideo and opens the reorder view when a pending
            // reorder request meets a reorderable position.
            ListViewVideo.progressShowing = ListViewVideo.isReorderable(item.order);
            if (ListViewVideo.progressShowing && ListViewVideo.reorderRequested) {
                ListViewVideo.openPlaylistReorder();
            }

            super.insert(item, position);

            // Rows whose file path the host lists as checked are added to checkedPositions, at
            // most once each.
            if (host.getIndexOfCheckedFilePath(item.filePath) != -1
                    && checkedPositions.indexOf(item.order) == -1) {
                checkedPositions.add(item.order);
            }
        }
    }

    /**
     * Queues decodes for up to 20 rows from startPos whose thumbnails are missing or recycled.
     * With 25 items and startPos 10, only positions 10 to 24 are checked, and a negative startPos
     * or a dead thread queues nothing.
     */
    final synchronized void preloadThumbnails(int startPos) {
        for (int i = 0; i < 20; i++) {
            int position = i + startPos;
            if (thumbThread.isAlive() && items.size() > position && startPos >= 0) {
                MediaItem item = (MediaItem) items.get(position);
                Bitmap thumbBitmap = thumbnailCache.get(item.thumbPath);
                if (thumbBitmap == null || thumbBitmap.isRecycled()) {
                    thumbThread.enqueue(item.thumbPath, position, false);
                }
            }
        }
    }

    /**
     * Number of checked rows recorded in checkedPositions.
     */
    final synchronized int getCheckedCount() {
        return (checkedPositions == null) ? 0 : checkedPositions.size();
    }

    /**
     * Takes an item order, not a child index; the int is boxed, so indexOf matches the boxed
     * orders stored by setItem.
     */
    final boolean isChecked(int position) {
        boolean checked = false;

        synchronized (lock) {
            if (checkedPositions.indexOf(position) != -1)
                checked = true;
        }

        return checked;
    }

    /**
     * Overridden only to log each refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        Log.d(TAG, "notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    /**
     * Points the item at a new thumbnail file and queues it with the same flag getView uses; a
     * position with no item is ignored.
     */
    final synchronized void replaceThumbnail(int pos, String path) {
        MediaItem item = (MediaItem) items.get(pos);
        Log.i(TAG, "replaceThumbnail: " + path);

        if (item != null) {
            item.thumbPath = path;
            thumbThread.enqueue(path, pos, true);
        }
    }

    /**
     * Replaces items with count references to one placeholder and appends the same number to the
     * ArrayAdapter list without clearing it, so callers reset first; setItem then swaps the real
     * items in.
     */
    public final void setItemCount(int count) {
        itemCount = count;
        items.clear();

        MediaItem defaultItem = new MediaItem();
        for (int i = 0; i < itemCount; i++) {
            items.put(i, defaultItem);
            super.add(defaultItem);
        }
    }

}
