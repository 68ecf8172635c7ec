/*
 * Shows videos, folders or playlist entries in a ListView backed by ListViewVideoAdapter and lets
 * a browser controller drive it through BrowserView. A reload resets the adapter and sets the
 * expected total (setItemSelected, removeItem), then items arrive one by one as JSON through
 * setLoading; when the last one arrives the view restores the saved scroll position, enables
 * thumbnail loading and may request a native ad. setSearchText configures the header add and
 * reorder buttons, while setMode and setItemFlag maintain check state and report counts to the
 * bottom bar. Adapter, host and header views are static, so every instance shares the most
 * recently constructed ones.
 */
package com.torletro.browser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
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
import com.torletro.huf4android.PlaylistReorderActivity;
import com.torletro.media.MediaSource;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.util.FbNativeAdManager;
import com.torletro.widget.DialogBridge;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public final class ListViewVideo implements BrowserView
{
  /**
   * Static so the static helpers isReorderable, openPlaylistReorder and reorderPlaylistItems can
   * reach the current adapter.
   */
  private static ListViewVideoAdapter adapter = null;

  private BottomBarCallback              callback = null;
  static HufHost                         hufHost;
  private static RelativeLayout          addButtonLayout;

  /**
   * Expected number of items for the current load; set by removeItem and compared with addedCount
   * in setLoading.
   */
  private static int                     totalCount = 0;
  /**
   * True only after setSearchText("VideoPlaylistDetail"); isReorderable returns false otherwise.
   */
  private static boolean                 playlistDetailMode = false;
  protected static boolean               reorderRequested = false;
  protected static boolean               progressShowing = false;
  /**
   * Copy of the adapter items without the ad row, filled by openPlaylistReorder and replayed by
   * reorderPlaylistItems.
   */
  public static SparseArray<MediaItem>   savedItems = new SparseArray<MediaItem>();

  String                 browseType;

  private static View    listViewContainer;
  private ViewGroup      rootView = null;
  private final ViewGroup contentRoot;

  private boolean        finished = false;
  boolean                showAddButton = false;
  private boolean        pendingFlag = false;
  /**
   * Index given to the next item in setLoading; resetData sets it back to 0.
   */
  private int            addedCount = 0;
  ListView               listView = null;
  int                    savedScrollIndex = 0;
  /**
   * Set by setItemSelected and consumed once, when the last item of the load arrives.
   */
  boolean                scrollToSaved = false;

  @Override
  public void setContainer(ViewGroup parent)
  {
    this.rootView = parent;
  }

  public ListViewVideo(final HufHost context, ViewGroup rootView)
  {
    Log.d("ListViewVideo", "ListViewVideo()");
    hufHost = context;
    this.rootView = rootView;
    // The list container is inflated here and attached under musicListViewScrollViewParent;
    // finishEdit and updateTopBar later detach and reattach the same container.
    contentRoot = (ViewGroup) this.rootView.findViewById(R.id.musicListViewRoot);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    listViewContainer = inflater.inflate(R.layout.music_listview, null, false);
    listView = (ListView) listViewContainer.findViewById(R.id.music_listView);

    addButtonLayout = (RelativeLayout) listViewContainer.findViewById(R.id.musicPlaylistViewAddBtn);

    adapter = new ListViewVideoAdapter(context, listView, this);

    // Starts with the add button hidden and no mode; the adapter must already exist here so
    // multiSelect can be set.
    setSearchText("None");

    final ViewGroup listViewParent = (ViewGroup) contentRoot.findViewById(R.id.musicListViewScrollViewParent);
    listViewParent.addView(listViewContainer);
    // Change notification is turned off so each setItem call does not refresh the list; setLoading
    // refreshes once when the last item arrives.
    adapter.setNotifyOnChange(false);
  }

  private static void setAddButtonText(View layout, String text)
  {
    if (layout != null)
    {
      TextView textView = (TextView)layout.findViewById(R.id.musicPlaylistViewAddBtnText);
      if (textView != null)
      {
        textView.setText(text);
      }
    }
  }

  private static void setAddButtonVisible (boolean visable)
  {
    if (visable)
    {
      addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.VISIBLE);
      addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.VISIBLE);
      addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.VISIBLE);
    }
    else
    {
      addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.GONE);
      addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.GONE);
      addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.GONE);
    }
  }

  /**
   * Example: with totalCount 5 in playlist detail mode, position 4 is reorderable, and position 5
   * as well when adapter.onAdFailed() is true.
   */
  public static boolean isReorderable(int position)
  {
    return (position == totalCount - 1 ||
            (adapter.onAdFailed() && position == totalCount)) && playlistDetailMode;

  }

  @Override
  public void setSearchText(String buttonType)
  {
    Log.d("ListViewVideo", "[ListViewVideo] setHeaderButton, buttonType = " + buttonType);

    ImageView imageView = (ImageView)addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage);
    ViewGroup btnView = (ViewGroup)addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn);
    ImageView reorderView = (ImageView)addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage);
    addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(View.GONE);
    playlistDetailMode = false;
    if (buttonType.compareTo("VideoPlaylist") == 0)
    {
      imageView.setOnClickListener(createPlaylistClickListener);
      btnView.setOnClickListener(createPlaylistClickListener);
      setAddButtonText(addButtonLayout, hufHost.getString(R.string.new_playlist));
      showAddButton = true;
      if (adapter != null)
        adapter.multiSelect = true;
    }
    else if (buttonType.compareTo("VideoPlaylistDetail") == 0)
    {
      playlistDetailMode = true;
      imageView.setOnClickListener(addVideosClickListener);
      btnView.setOnClickListener(addVideosClickListener);
      setAddButtonText(addButtonLayout, hufHost.getString(R.string.add_videos));
      addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(View.VISIBLE);
      reorderView.setOnClickListener(addVideosClickListener);
      showAddButton = true;
      if (adapter != null)
        adapter.multiSelect = false;
    }
    else if (buttonType.compareTo("NoneInPlaylist") == 0)
    {
      setAddButtonText(addButtonLayout, hufHost.getString(R.string.None));
      showAddButton = false;
      if (adapter != null)
        adapter.multiSelect = true;
    }
    else
    {
      setAddButtonText(addButtonLayout, hufHost.getString(R.string.None));
      showAddButton = false;
      try
      {
        if (adapter != null)
          adapter.multiSelect = false;
      }
      catch (Exception ex)
      {
        Log.i("ListViewVideo", "[ListViewVideo] setHeaderButton setIsPlaylist fail!" + ex.getMessage());
      }
    }

    try
    {
      // The button is shown only when a mode wants it and the current controller browses the Local
      // source; any exception while checking hides it.
      if (showAddButton && hufHost.getLayoutManager().getCurrentContentBrowserController() != null && hufHost.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local)
        setAddButtonVisible(true);
      else
        setAddButtonVisible(false);
    } catch (Exception e)
    {
      setAddButtonVisible(false);
      Log.e("ListViewVideo", "[ListViewVideo] Add PlaylistViewAddBtn ERROR!!!" + e.getMessage());
    }
  }

  protected static void openPlaylistReorder()
  {
    if (totalCount != 0)
    {
      if (progressShowing)
      {
        ((DialogBridge) hufHost.getJavaScriptInterface("HUFPALWIDGET")).hideDialog();
      }
      else
      {
        // still loading: show a blocking dialog instead of opening the reorder screen
        if (hufHost != null)
        {
          DialogBridge dialogBridge = (DialogBridge) hufHost.getJavaScriptInterface("HUFPALWIDGET");
          if (dialogBridge != null)
          {
            dialogBridge.showBlockDialogWithoutBtn(R.string.Preparing_media_files);
          }
        }
        return;
      }
    }

    // The list is cloned so removing the ad row does not change the adapter's own items; removeAt
    // uses an index, adPosition - 1.
    SparseArray<MediaItem> clonedItems = adapter.items.clone();
    //remove ad from list
    if (adapter.fbAd != null || adapter.contentAd != null || adapter.appInstallAd != null)
      clonedItems.removeAt(adapter.adPosition-1);
    savedItems = clonedItems;
    final Intent newIntent = new Intent(hufHost, PlaylistReorderActivity.class);
    newIntent.putExtra("playlistType", "videoPlaylist");
    // Request code 107 lets the host recognise the reorder result.
    hufHost.startActivityForResult(newIntent, 107);
    reorderRequested = false;
  }

  @Override
  public void setVisible(boolean visible)
  {
    if (contentRoot != null)
    {
      Log.i("ListViewVideo", "toggleView: " + visible);

      contentRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
      rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
      if (!visible)
      {
        adapter.reload();
      }
    }
  }

  @Override
  public void setMode(ItemMode mode)
  {
    Log.i("ListViewVideo", "setMode " + mode);
    if(mode != ItemMode.Add)
      hufHost.clearCheckedFilePath();
    boolean checkable = false;
    if (mode == ItemMode.Edit || mode == ItemMode.Add)
      checkable = true;
    synchronized (adapter.lock)
    {
      Log.i(ListViewVideoAdapter.TAG, "toggleCheckbox");
      adapter.editMode = checkable;
      if (!checkable)
        adapter.checkedPositions.clear();
      // keepCheckState works once: it suppresses checkStateChanged for this call and is then reset
      // to false.
      if (adapter.keepCheckState)
        adapter.checkStateChanged = false;
      else
        adapter.checkStateChanged = true;
      adapter.keepCheckState = false;
      adapter.notifyDataSetChanged();
    }
    adapter.viewMode = mode;
  }

  @Override
  public void setItemFlag(int position, boolean flag)
  {
    synchronized (adapter.lock)
    {
      Log.d(ListViewVideoAdapter.TAG, "setCheckedData " + position);
      // skip over the ad row inserted into the list
      if ((adapter.fbAd != null || adapter.contentAd != null || adapter.appInstallAd != null)
          && position >= adapter.adPosition - 1)
        position++;
      update:
      {
        String filePath;
        try
        {
          if (adapter.items == null || adapter.items.indexOfKey(position) < 0
              || adapter.items.get(position) == null)
            break update;
          // In folder browsing only video files can be checked; folders leave the state unchanged.
          if ("video_browseByFolder".equals(adapter.currentType)
              && !((MediaItem) adapter.items.get(position)).isVideoFile)
            break update;
          filePath = ((MediaItem) adapter.items.get(position)).filePath;
        }
        catch (Throwable e)
        {
          Log.e(ListViewVideoAdapter.TAG, "ListViewVideo: Error, get file path of checked item Exception");
          filePath = "";
        }
        if (flag)
        {
          // A position is added only once, so repeated checks do not inflate the count.
          if (adapter.checkedPositions.indexOf(Integer.valueOf(position)) == -1)
            adapter.checkedPositions.add(Integer.valueOf(position));
          if (filePath != "")
            adapter.host.addCheckedFilePath(filePath);
        }
        else
        {
          int indexOf = adapter.checkedPositions.indexOf(position);
          if (indexOf != -1)
            adapter.checkedPositions.remove(indexOf);
          if (filePath != "")
            adapter.host.removeCheckedFilePath(filePath);
        }
        adapter.checkStateChanged = true;
        // Row checkboxes are found by the tag "chkbox_" plus position, so an off-screen row simply
        // is not updated here.
        CheckBox checkBox = (CheckBox) adapter.listView.findViewWithTag("chkbox_" + position);
        if (checkBox != null)
        {
          Log.v(ListViewVideoAdapter.TAG, " > chkBox.setChecked: " + flag);
          checkBox.setChecked(flag);
        }
      }
    }
    int count = adapter.getCheckedCount();
    // When the checked count equals adapter.folderCount, the bar is told false, otherwise true,
    // together with the count.
    if (count == adapter.folderCount)
      callback.onBottomBarChanged(false, count);
    else
      callback.onBottomBarChanged(true, count);
  }

  @Override
  public ArrayList getSelectedItems()
  {
    Iterator iterator = adapter.checkedPositions.iterator();
    ArrayList list = new ArrayList();
    while (iterator.hasNext())
    {
      Integer position = (Integer) iterator.next();
      com.torletro.media2.MediaItem fileInfo = new com.torletro.media2.MediaItem();
      MediaItem item = (MediaItem) adapter.items.get(position.intValue());
      fileInfo.title = item.title;
      fileInfo.filePath = item.filePath;
      fileInfo.path = item.filePath;
      fileInfo.estimatedSize = item.estimatedSize;
      fileInfo.transcodingByDms = item.transcodingByDdms;
      list.add(fileInfo);
    }
    return list;
  }

  @Override
  public void setDataListener(CloudListener listener)
  {
    adapter.selectionListener = listener;
  }

  @Override
  public void setBottomBarListener(BottomBarCallback listener)
  {
    callback = listener;
  }

  @Override
  public void removeItem(int pos)
  {
    totalCount = pos;
    resetData();
    adapter.setItemCount(totalCount);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void setSortKey(SortKey key)
  {
  }

  @Override
  public void setLoading(boolean isLastData, int wantedIndex, String jsonPhotoItem)
  {
    adapter.setItem(new MediaItem(jsonPhotoItem), addedCount++);

    finished = isLastData;
    if (finished)
    {
      if (scrollToSaved)
      {
        listView.clearFocus();
        // Posted so setSelection runs after the list has laid out the new data.
        listView.post(
          new Runnable()
            {

              @Override
              public void run()
              {
                Log.i("ListViewVideo", "need Scroll to saved index: " + savedScrollIndex);
                listView.setSelection(savedScrollIndex);
                scrollToSaved = false;
              }
            });
      }
      // Thumbnail loading and ads start only when every expected item has arrived; a short load
      // keeps thumbnails off.
      if (addedCount == totalCount)
      {
        adapter.setThumbLoadEnabled(true);
        // A native ad is requested from the provider chosen in preferences; when
        // adapter.onAdClosed() is false all ad references are cleared instead.
        if (adapter.onAdClosed() && !adapter.adsShown)
        {
          ApplicationPreferences applicationPreferences = ApplicationPreferences.getInstance(App.getAppContext());
          final String nativeAdsType = applicationPreferences.getNativeAdsType();
          if (nativeAdsType.contentEquals(AdProvider.Facebook.toString()))
          {
            FbNativeAdManager.getInstance().callback = adapter.fbListener;
            final String fbID = applicationPreferences.getNativeAdId(AdProvider.Facebook, AdFormat.VIDEO_BROWSE);
            FbNativeAdManager.getInstance().requestAd(adapter.host, fbID);
          }
          else if (nativeAdsType.contentEquals(AdProvider.Google.toString()))
          {
            AdMobNativeAdManager.getInstance().callback = adapter.nativeAdListener;
            final String adId = applicationPreferences.getNativeAdId(AdProvider.Google, AdFormat.VIDEO_BROWSE);
            AdMobNativeAdManager.getInstance().requestAd(adapter.host, adId);
          }
        }
        else if (!adapter.onAdClosed())
        {
          adapter.fbAd = null;
          adapter.contentAd = null;
          adapter.appInstallAd = null;
        }
      }
      else
      {
        adapter.setThumbLoadEnabled(false);
      }
      Log.d("ListViewVideo", "setNoUpdateThumbnail addedCount=" + addedCount + " totalDataLength=" + totalCount);
      adapter.notifyDataSetChanged();
      // Notification is switched off again so later items are batched the same way.
      adapter.setNotifyOnChange(false);
    }
  }

  @Override
  public void finishEdit()
  {
    Log.i("ListViewVideo", "preConfigChanged");

    final ViewGroup listViewParent = (ViewGroup) rootView.findViewById(R.id.musicListViewScrollViewParent);
    Log.e("ListViewVideo", "child count = " + listViewParent.getChildCount());
    listViewParent.removeAllViews();
  }

  @Override
  public void updateTopBar()
  {
    Log.i("ListViewVideo", "postConfigChanged");
    final ViewGroup listViewParent = (ViewGroup) rootView.findViewById(R.id.musicListViewScrollViewParent);
    listViewParent.addView(listViewContainer);
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean isItemSelected(int pos)
  {
    return adapter.isChecked(pos);
  }

  /**
   * The video last played and the folder last opened; after a reload a folder list scrolls back
   * to the folder and a file list to the video.
   */
  public void setLastFolderIndex(int playbackIndex, int folderIndex)
  {
    // Example: browseType "video_browseByFolder" contains "older", so the folder index is used.
    savedScrollIndex = (browseType != null && browseType.contains("older")) ? folderIndex : playbackIndex;
  }

  /**
   * Keeps the last row clear of the bottom bar: while the bar shows, the list gets its height as
   * bottom padding.
   */
  public void onBottomBarVisibilityChanged(boolean visible)
  {
    View bar = listView.getRootView().findViewById(R.id.BottomBarRoot);
    // If the bar is not found the padding falls back to 0.
    int bottom = visible && bar != null ? bar.getHeight() : 0;
    listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottom);
  }

  @Override
  public void setItemSelected(int total, boolean isFinished)
  {
    Log.v("ListViewVideo", "reload: " + total + ", " + isFinished);
    resetData();
    scrollToSaved = true;
    finished = false;
    removeItem(total);
  }

  @Override
  public void setTitle(String title)
  {
    this.browseType = title;
    adapter.currentType = title;
  }

  @Override
  public void setItemInfo(int position, String thumbnail, String movie_path, String subtitle)
  {
    if (thumbnail != null)
    {
      if (thumbnail.length() > 0)
      {
        adapter.replaceThumbnail(position, thumbnail);
      }
    }
  }

  @Override
  public void clearSelection()
  {
    Log.i("ListViewVideo", "start");
    adapter.init();
  }

  @Override
  public void setItemListener(ItemListener listener)
  {
    Log.i("ListViewVideo", "setOnClickListener");
    adapter.itemListener = listener;
  }

  @Override
  public void startEdit()
  {
    adapter.uninit();
    View vg = rootView.findViewById(R.id.musicListViewScrollViewParent);
    if (vg != null)
      ((ViewGroup) vg).removeAllViews();
  }

  @Override
  public boolean reload()
  {
    return finished;
  }

  public void resetData()
  {
    Log.i("ListViewVideo", "resetData");
    addedCount = 0;
    adapter.reset(true);
    adapter.adsShown = false;
  }

  @Override
  public void setEditable(boolean enable)
  {
  }

  private final View.OnClickListener addVideosClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (view.getId() == R.id.musicPlaylistViewReorderBtnImage)
        {
          reorderRequested = true;
          openPlaylistReorder();
        }
        else
        {
          try
          {
            Log.d("ListViewVideo", "[ListViewVideo] AddVideo click");
            String[] argus = { "addNewContentLocal" };
            HufHost.callJSFunction(hufHost, "huf.VideoBrowserController.viewBySelected", argus);
          }
          catch (Exception e)
          {
            Log.e("ListViewVideo", "[ListViewVideo] AddVideo click ERROR!!!" + e.getMessage());
          }
        }
      }
    };

  private final View.OnClickListener createPlaylistClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        try
        {
          Log.d("ListViewVideo", "[ListViewVideo] CreateVideoPlaylist click");
          HufHost.callJSFunction(hufHost, "huf.VideoBrowserController.createPlaylistBtnClicked", null);
        }
        catch (Exception e)
        {
          Log.e("ListViewVideo", "[ListViewVideo] CreateVideoPlaylist click ERROR!!!" + e.getMessage());
        }
      }
    };

  public static boolean reorderPlaylistItems(int playlistKey)
  {
    if (playlistKey == -1)
    {
      for (int i = 0;i < savedItems.size();i++)
      {
        MediaItem item = savedItems.get(i);
        // Example: with adPosition 3 and adapter.onAdFailed() true, an item of order 4 is sent as
        // 3, removing the gap left by the ad row.
        if (adapter.onAdFailed() && item.order > adapter.adPosition-1)
        {
          item.order -= 1;
        }
        String[] argus = {String.valueOf(item.order), "false"};
        // The last call passes "true" as its second argument, the rest pass "false".
        if (i == savedItems.size()-1)
        {
          argus[1] = "true";
        }
        HufHost.callJSFunction(hufHost, "huf.VideoBrowserController.reorderPlayListItem", argus);
      }
    }
    return true;
  }
}
