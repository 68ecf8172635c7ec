/*
 * Drives a GL-drawn media grid through the BrowserView calls: it owns a GlRootView and configures
 * the DataRenderer's slot view, adapter, loader and slot layout. JSON item records passed to
 * setLoading become MediaItem objects with consecutive ids, appended to dataList under lock;
 * clearAll resets the ids and wakes waiters on that lock. Checked and disabled id sets are changed
 * under the renderer's syncLock, and pausing, resuming and clearing run between glRootView.lock()
 * and unlock(). updateTopBar needs setContainer first and builds, attaches and resumes the view;
 * finishEdit pauses and detaches it; startEdit releases the renderer parts and nulls the fields,
 * after which methods that check those fields log and return.
 */
package com.torletro.browser;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.media2.DataRenderer;
import com.torletro.media2.FolderStyle;
import com.torletro.media2.GridMetrics;
import com.torletro.media2.ItemStyleRegistry;
import com.torletro.media2.LayoutStyle;
import com.torletro.media2.MediaDataController;
import com.torletro.media2.MediaItem;
import com.torletro.media2.gl.GlRootView;
import com.torletro.media2.gl.GlRootViewApi14;
import com.torletro.media2.gl.GlRootViewLegacy;
import com.torletro.media2.gl.HeaderView;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.BitmapSource;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserPresenter implements BrowserView {
  /**
   * One GL view shared by every presenter through the static attach and detach methods, separate
   * from the per-instance glRootView; it is created on the first attach.
   */
  private static GlRootView glTempView = null;
  static final String TAG = BrowserPresenter.class.getSimpleName();

  DataRenderer dataRenderer;
  GlRootView glRootView;

  private Activity activity;
  private BottomBarCallback selectionListener;
  private GridMetrics labelSpec;
  private CloudListener dataListener;
  private FolderStyle paddingSpec;
  private LayoutStyle slotSpec;
  private MediaDataController dataController;
  private ViewGroup parentView;
  private SortKey captionType;
  private ItemListener clickListener;
  /**
   * Receives each MediaItem built by setLoading, in arrival order; the shown code adds to it and
   * clears it only while holding lock.
   */
  private ArrayList dataList = new ArrayList();
  private HeaderView headerView;
  /**
   * Guards dataList and nextRequestId; setLoading with reload set and clearAll call notifyAll on
   * it, waking any thread waiting on this monitor after new data or a reset.
   */
  private final Object lock = new Object();
  private ItemMode mode;
  private boolean stopped;
  /**
   * Id for the next item from setLoading; it counts up from 0 and returns to 0 in clearAll
   * together with the list, so after a clear the third added item gets id 2 and sits at dataList
   * index 2.
   */
  private int nextRequestId;
  private boolean reloadPending;
  private BitmapSource background;
  private BitmapSource waterMark;

  /**
   * Moves the shared GL view into attachView, creating it on first use; a null attachView changes
   * nothing. An existing parent is removed first because addView throws for a view that already
   * has a parent.
   */
  public static void attachGLView(Activity activity, ViewGroup attachView) {
    if (attachView == null) {
      return;
    }
    if (glTempView == null) {
      glTempView = createGLView(activity);
    }
    if (glTempView.getView().getParent() != null) {
      Log.w(TAG, "addGLTemp: mGLTemp already got a parent");
      ((ViewGroup) glTempView.getView().getParent()).removeView(glTempView.getView());
    }
    attachView.addView(glTempView.getView());
  }

  /**
   * Removes the shared view from its parent and drops the reference so the next attach builds a
   * new one; a view with no parent is kept as is.
   */
  public static void detachGLView() {
    if (glTempView == null) {
      return;
    }
    if (glTempView.getView().getParent() != null) {
      ((ViewGroup) glTempView.getView().getParent()).removeView(glTempView.getView());
      glTempView = null;
    }
  }

  /**
   * Picks the variant by platform level: API 14 and later get GlRootViewApi14, earlier levels
   * GlRootViewLegacy.
   */
  private static GlRootView createGLView(Activity activity) {
    final GlRootView glRootView;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      glRootView = new GlRootViewApi14(activity);
    } else {
      glRootView = new GlRootViewLegacy(activity);
    }
    return glRootView;
  }

  /**
   * Returns null instead of throwing when getString fails, for example on a missing key.
   */
  private static String getJsonString(JSONObject source, String key) {
    String result = null;
    try {
      result = source.getString(key);
    } catch (JSONException exception) {
      result = null;
    }
    return result;
  }

  /**
   * Falls back to 0 when getInt throws, so a missing or non-numeric value reads as 0.
   */
  private static int getJsonInt(JSONObject source, String key) {
    int result = 0;
    try {
      result = source.getInt(key);
    } catch (JSONException exception) {
      result = 0;
    }
    return result;
  }

  /**
   * Falls back to false, so an absent flag counts as not set.
   */
  private static boolean getJsonBoolean(JSONObject source, String key) {
    boolean result = false;
    try {
      result = source.getBoolean(key);
    } catch (JSONException exception) {
      result = false;
    }
    return result;
  }

  @Override
  public final void setLoading(final boolean reload, final int state, final String json) {
    reloadPending = !reload;
    synchronized (lock) {
      // Taking and advancing the counter inside lock keeps ids unique when several threads add at
      // once.
      final int index = nextRequestId;
      nextRequestId++;

      final ItemStyleRegistry reg = ItemStyleRegistry.getInstance();
      final MediaItem item = new MediaItem(index, (byte) 0);
      try {
        // Malformed text throws here; the catch only logs, so the item keeps just its constructor
        // values and is still added with its id.
        final JSONObject data = new JSONObject(json);
        item.path = getJsonString(data, "filePath");
        item.id = index;
        if (getJsonBoolean(data, "disableSelected")) {
          // A disabled id is recorded only when the renderer has a slot view, and the set is
          // changed under syncLock, the lock setMode and setItemFlag also use.
          if (dataRenderer.slotView != null) {
            synchronized (dataRenderer.syncLock) {
              dataRenderer.disabledIds.add(Integer.valueOf(index));
            }
          }
        }
        if (getJsonBoolean(data, "isTranscodingByPDVDDMS")) {
          item.favorite = true;
        }
        item.colorMode = getJsonInt(data, "estimatedSize");
        item.thumbnailPath = getJsonString(data, "thumbPath");
        item.style = reg.styleFor(getJsonString(data, "type"));
        item.caption = "";
        item.state = state;
        item.rotation = getJsonInt(data, "orientation");
        // captionType picks the caption key: artist or album for those sort keys, title for
        // anything else, including null when setSortKey was never called. A missing key leaves the
        // caption null, replacing the empty default.
        if (captionType == SortKey.Artist) {
          item.caption = getJsonString(data, "artist");
        } else if (captionType == SortKey.Album) {
          item.caption = getJsonString(data, "album");
        } else {
          item.caption = getJsonString(data, "title");
        }
      } catch (JSONException exception) {
        Log.w(TAG, "addData but failed: " + exception.getMessage());
      }
      // Outside the try, so each call grows dataList by one whether or not parsing succeeded.
      dataList.add(item);
      if (reload) {
        Log.i(TAG, "onGetDataPreLoadSync addData: notifyAll");
        lock.notifyAll();
      }
    }
  }

  /**
   * Pauses the GL view, then pauses the renderer while the GL view's lock is held; the finally
   * releases the lock even if pause throws.
   */
  public final void onPause() {
    if (glRootView == null) {
      Log.e(TAG, "onPause mGLRootView is null!");
      return;
    }
    if (dataRenderer == null) {
      Log.e(TAG, "onPause mDataRenderer is null!");
      return;
    }

    Log.i(TAG, "onPause");
    glRootView.onPause();
    glRootView.lock();
    try {
      dataRenderer.pause();
    } finally {
      glRootView.unlock();
    }
    Log.i(TAG, "onPause End");
  }

  /**
   * Mirrors onPause in reverse: the renderer resumes under the GL lock before the GL view itself
   * resumes, then a redraw is posted.
   */
  public final void onResume() {
    if (glRootView == null) {
      Log.e(TAG, "onResume mGLRootView is null!");
      return;
    }
    if (dataRenderer == null) {
      Log.e(TAG, "onResume mDataRenderer is null!");
      return;
    }

    Log.i(TAG, "onResume");
    glRootView.lock();
    try {
      dataRenderer.resume();
    } finally {
      glRootView.unlock();
    }
    glRootView.onResume();
    glRootView.getView().postInvalidate();
    // Blocks the calling thread for 300 ms before returning; an interrupt only prints its stack
    // trace and the method still returns.
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Log.i(TAG, "onResume End");
  }

  @Override
  public final void setEditable(boolean enabled) {
    // Without a loader the call does nothing.
    if (dataRenderer.loader != null) {
      dataRenderer.loader.viewChecked = enabled;
    }
  }

  /**
   * Empties the grid under the GL lock: renderer paused, adapter and slot view reset, list and id
   * counter cleared, controller cleared, renderer resumed. If glRootView, dataRenderer or
   * dataController is null it logs and changes nothing.
   */
  private void clearAll() {
    if (glRootView == null) {
      Log.e(TAG, "clearAll mGLRootView is null!");
      return;
    }
    if (dataRenderer == null) {
      Log.e(TAG, "clearAll mDataRenderer is null!");
      return;
    }
    if (dataController == null) {
      Log.e(TAG, "clearAll mDataController is null!");
      return;
    }

    Log.i(TAG, "clearAll");
    glRootView.lock();
    try {
      dataRenderer.pause();
      if (dataRenderer.adapter != null) {
        dataRenderer.adapter.clearAll();
        // The slot view is reset only when an adapter exists.
        dataRenderer.slotView.reset();
      }
      synchronized (lock) {
        nextRequestId = 0;
        dataList.clear();
        // Wakes threads waiting on lock so they see the empty list.
        lock.notifyAll();
      }
      dataController.clearAll();
      dataRenderer.resume();
    } finally {
      glRootView.unlock();
    }
    Log.i(TAG, "clearAll End");
  }

  @Override
  public final void setContainer(ViewGroup rootView) {
    Log.v(TAG, "setParentView " + rootView);
    this.parentView = rootView;
  }

  @Override
  public final boolean reload() {
    return stopped;
  }

  /**
   * Takes the GL view out of its parent but keeps the reference, so updateTopBar can attach the
   * same view again.
   */
  private void removeGLView() {
    if (glRootView == null) {
      Log.e(TAG, "removeGLView mGLRootView is null!");
      return;
    }

    Log.i(TAG, "removeGLView");
    if (glRootView.getView().getParent() != null) {
      ((ViewGroup) glRootView.getView().getParent()).removeView(glRootView.getView());
    }
  }

  @Override
  public final void setItemListener(ItemListener listener) {
    Log.v(TAG, "setOnClickListener " + listener);
    this.clickListener = listener;
  }

  @Override
  public final void setDataListener(CloudListener listener) {
    dataListener = listener;
  }

  @Override
  public final void setMode(ItemMode value) {
    if (dataRenderer == null) {
      Log.e(TAG, "setMode mDataRenderer is null!");
      return;
    }
    Log.v(TAG, "setMode " + value);
    mode = value;
    // Only Edit turns edit mode on; any other mode also clears every checked id. With no slot view
    // the mode is stored but the renderer is untouched.
    final boolean editMode = mode == ItemMode.Edit;
    if (dataRenderer.slotView != null) {
      synchronized (dataRenderer.syncLock) {
        dataRenderer.editMode = editMode;
        if (!dataRenderer.editMode) {
          dataRenderer.checkedIds.clear();
        }
        dataRenderer.slotView.requestRender();
      }
    }
  }

  @Override
  public final boolean isItemSelected(int index) {
    final boolean result;
    // Reports false when there is no renderer.
    if (dataRenderer == null) {
      Log.e(TAG, "isCheckedData mDataRenderer is null!");
      result = false;
    } else {
      result = dataRenderer.isChecked(index);
    }
    return result;
  }

  @Override
  public final void setItemFlag(int index, boolean check) {
    if (dataRenderer == null) {
      Log.e(TAG, "setCheckedData mDataRenderer is null!");
      return;
    }
    Log.v(TAG, "setCheckedData index:" + index + " ischecked:" + check);
    // An id is added or removed only when its checked state actually changes and a slot view
    // exists; the bottom-bar callback is told in every case, so setBottomBarListener must have
    // been called first.
    if (check) {
      if (!dataRenderer.isChecked(index) && dataRenderer.slotView != null) {
        synchronized (dataRenderer.syncLock) {
          dataRenderer.checkedIds.add(Integer.valueOf(index));
          dataRenderer.slotView.requestRender();
        }
      }
    } else {
      if (dataRenderer.isChecked(index) && dataRenderer.slotView != null) {
        synchronized (dataRenderer.syncLock) {
          dataRenderer.checkedIds.remove(Integer.valueOf(index));
          dataRenderer.slotView.requestRender();
        }
      }
    }

    ArrayList selectedItems = dataRenderer.getCheckedIds();
    // Selectable count is adapter capacity minus disabled items, with capacity 0 when there is no
    // adapter.
    int selectableItemCount = ((dataRenderer.adapter == null) ? 0 : dataRenderer.adapter.capacity) - dataRenderer.getDisabledCount();
    int selectedItemCount = selectedItems.size();
    // False only when at least one item is checked and all selectable ones are: capacity 10 with 2
    // disabled gives (false, 8) for 8 checked, (true, 7) for 7, and (true, 0) for none.
    if (selectedItems.size() > 0 && selectedItems.size() == selectableItemCount) {
      this.selectionListener.onBottomBarChanged(false, selectedItemCount);
    } else {
      this.selectionListener.onBottomBarChanged(true, selectedItemCount);
    }
  }

  @Override
  public final ArrayList getSelectedItems() {
    final ArrayList result;
    // Null without a renderer; otherwise a new list with the item for each checked id, in the
    // order getCheckedIds returns them.
    if (dataRenderer == null) {
      Log.e(TAG, "getCheckedData mDataRenderer is null!");
      result = null;
    } else {
      result = new ArrayList();
      Log.v(TAG, "getCheckedData");
      final ArrayList checkedIDs = dataRenderer.getCheckedIds();
      Log.v(TAG, "checkedIDs.length: " + checkedIDs.size());
      for (Object checkedID : checkedIDs) {
        // Ids are unboxed as Integer, matching the Integer.valueOf values setItemFlag stores.
        int ID = (Integer) checkedID;
        Log.v(TAG, "selected id: " + ID);
        MediaItem selectedItem = dataRenderer.getMediaItem(ID);
        result.add(selectedItem);
      }
    }
    return result;
  }

  /**
   * finishEdit sets this flag before detaching the view, and updateTopBar clears it before
   * attaching again.
   */
  private void setConfigChangedState(boolean isConfigChanged) {
    if (glRootView == null) {
      Log.e(TAG, "setOnConfigChangedState mGLRootView is null!");
      return;
    }

    Log.v(TAG, "setOnConfigChangedState " + isConfigChanged);
    glRootView.setOnConfigChangedState(isConfigChanged);
  }


  @Override
  public final void setVisible(boolean value) {
    Log.v(TAG, "toggleView:" + value);
    // Only true has an effect, posting a redraw; false, as passed by startEdit, does nothing.
    if (value) {
      if (glRootView == null) {
        Log.e(TAG, "toggleView mGLRootView is null!");
        return;
      }
      glRootView.getView().postInvalidate();
    }
  }

  @Override
  public final void setItemInfo(final int index, String filePath, String cacheFilePath, String desc) {
    if (dataRenderer == null) {
      Log.e(TAG, "replaceData mDataRenderer is null!");
      return;
    }

    // An index with no item returns quietly. Null or empty filePath and desc keep the current
    // thumbnail path and caption; the changed item is written back only when an adapter exists.
    final MediaItem dmsItem = dataRenderer.getMediaItem(index);
    if (dmsItem == null) {
      return;
    }
    Log.d(TAG, "replaceData: " + dmsItem);
    if (filePath != null && filePath.length() > 0) {
      dmsItem.thumbnailPath = filePath;
    }
    if (desc != null && desc.length() > 0) {
      dmsItem.caption = desc;
    }
    if (dataRenderer.adapter != null) {
      dataRenderer.adapter.putItem(index, dmsItem);
    }
  }

  @Override
  public final void clearSelection() {
    Log.i(TAG, "start");
    // Leaves the checked ids untouched; only the flag returned by reload() is reset.
    this.stopped = false;
  }

  @Override
  public final void startEdit() {
    Log.i(TAG, "leave");
    // Pauses and clears, then releases controller, header, GL view and each renderer part in turn,
    // nulling every reference. Only updateTopBar assigns a new GL view afterwards.
    onPause();

    setVisible(false);
    clearAll();

    Log.i(TAG, "onDestroy");
    if (dataController != null) {
      // Runs again because clearAll above returns early when any of its three fields is null.
      dataController.clearAll();
      dataController = null;
    }
    if (headerView != null) {
      headerView = null;
    }
    if (glRootView != null) {
      // The content pane is dropped before the view is detached and released.
      glRootView.setContentPane(null);
      removeGLView();
      glRootView = null;
    }
    if (dataRenderer != null) {
      if (dataRenderer.slotView != null) {
        dataRenderer.slotView.requestRender();
        dataRenderer.slotView = null;
      }
      if (dataRenderer.adapter != null) {
        dataRenderer.adapter.terminate();
        dataRenderer.adapter.clearAll();
        dataRenderer.adapter = null;
      }
      if (dataRenderer.loader != null) {
        dataRenderer.loader.cancelAll();
        // shutdownNow also interrupts decode tasks that are already running.
        dataRenderer.loader.decoder.executor.shutdownNow();
        dataRenderer.loader = null;
      }
      if (dataRenderer.slotLayout != null) {
        dataRenderer.slotLayout.release();
        dataRenderer.slotLayout = null;
      }
      dataRenderer = null;
    }
    Log.i(TAG, "onDestroy End");
  }

  @Override
  public final void finishEdit() {
    // Flags the config change, pauses and detaches the view while keeping the reference;
    // updateTopBar undoes these steps in reverse order.
    Log.i(TAG, "preConfigChanged");
    setConfigChangedState(true);
    onPause();
    removeGLView();
  }

  @Override
  public final void updateTopBar() {
    Log.i(TAG, "postConfigChanged");
    // Clears the config flag, removes the shared temporary view, creates a GL view only when none
    // exists, places it to fill gl_root_view_layout and resumes.
    setConfigChangedState(false);

    Log.i(TAG, "addGLView");
    detachGLView();
    if (glRootView == null) {
      // Requires the container's context to be an Activity.
      activity = (Activity) parentView.getContext();
      glRootView = createGLView(activity);
    }
    RelativeLayout mGLRootViewLayout = (RelativeLayout) parentView.findViewById(R.id.gl_root_view_layout);
    // Without that layout in the container the view is not attached, but onResume still runs.
    if (mGLRootViewLayout != null) {
      mGLRootViewLayout.removeAllViews();
      mGLRootViewLayout.addView(glRootView.getView(), new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
      ));
    }

    onResume();
  }

  @Override
  public final void setItemSelected(int dataTotalSize, boolean showProgress) {
    Log.i(TAG, "reload: totalSize:" + dataTotalSize + " withReset:" + showProgress);
    // If clearAll returns early, the size is still passed on when a controller exists; without one
    // it is not set.
    clearAll();
    if (dataController == null) {
      Log.e(TAG, "setTotalMediaSize mDataController is null!");
      return;
    }
    Log.v(TAG, "setTotalMediaSize: " + dataTotalSize);
    dataController.setTotalMediaSize(dataTotalSize);
  }

  @Override
  public final void setTitle(String value) {
    Log.v(TAG, "setType: " + value);
    final ItemStyleRegistry reg = ItemStyleRegistry.getInstance();

    // The type string sets all three specs: label metrics (video metrics for music_file and
    // music_folder, photo metrics otherwise), the slot style and the padding; for example
    // photo_folder gets photo metrics and musicFolderFolder padding.
    if (value.compareTo("music_file") == 0) {
      labelSpec = reg.videoMetrics;
    } else if (value.compareTo("music_folder") == 0) {
      labelSpec = reg.videoMetrics;
    } else {
      labelSpec = reg.photoMetrics;
    }

    slotSpec = reg.styleFor(value);
    if (value.compareTo("photo_folder") == 0) {
      paddingSpec = reg.musicFolderFolder;
    } else if (value.compareTo("photo_file") == 0) {
      paddingSpec = reg.videoFolderFolder;
    } else if (value.compareTo("video_folder") == 0) {
      paddingSpec = reg.dmsLayout;
    } else if (value.compareTo("video_file") == 0) {
      paddingSpec = reg.dmsFolderLayout;
    } else if (value.compareTo("music_folder") == 0) {
      paddingSpec = reg.dmsRootLayout;
    } else {
      paddingSpec = reg.photoFolderFolder;
    }

    if (dataRenderer == null) {
      Log.e(TAG, "setSlotSpec mDataRenderer is null!");
    } else {
      Log.v(TAG, "setSlotSpec: " + slotSpec);
      // The slot spec reaches the renderer only when slot view, slot layout and loader all exist;
      // otherwise it is just stored.
      if (dataRenderer.slotView != null && dataRenderer.slotLayout != null && dataRenderer.loader != null) {
        dataRenderer.slotLayout.slotSpec = slotSpec;
        dataRenderer.slotLayout.update();
        dataRenderer.slotView.layout.slotSpec = slotSpec;
        dataRenderer.loader.slotSize = slotSpec.slotSize;
      }
    }

    if (dataRenderer == null) {
      Log.e(TAG, "setLabelSpec mDataRenderer is null!");
    } else {
      Log.v(TAG, "setLabelSpec " + labelSpec);
      if (dataRenderer.loader != null) {
        // Set apart from the slot spec; setDisableLabel restores this value when labels are turned
        // back on.
        dataRenderer.loader.labelRenderer.labelSpec = labelSpec;
      }
    }

    // The chain above sets paddingSpec in every branch, so these reads can't hit null.
    final int left = paddingSpec.left;
    final int top = paddingSpec.top;
    final int right = paddingSpec.right;
    final int bottom = paddingSpec.bottom;
    if (glRootView == null) {
      Log.e(TAG, "setPaddings mGLRootView is null!");
    } else {
      glRootView.setPadding(left, top, right, bottom);
      glRootView.refreshLayout();
    }
    // Each call ends by turning the renderer's checked mode on.
    setSelectable(true);
  }

  @Override
  public final void setSearchText(String value) {
    Log.d(TAG, "setHeaderButton: Do nothing");
  }

  @Override
  public final void setSortKey(SortKey value) {
    Log.v(TAG, "setCaptionType " + value);
    // Affects only items added by later setLoading calls; captions already built keep their text.
    this.captionType = value;
  }

  /**
   * Hides the slot labels while set; the label spec of setTitle comes back when cleared.
   */
  public final void setDisableLabel(boolean disable) {
    if (dataRenderer != null && dataRenderer.loader != null) {
      dataRenderer.loader.labelRenderer.labelSpec = disable ? null : labelSpec;
      // The redraw is requested only when a slot view exists.
      if (dataRenderer.slotView != null) {
        dataRenderer.slotView.requestRender();
      }
    }
  }

  /**
   * The background drawn behind the slots.
   */
  public final void setBackground(BitmapSource source) {
    background = source;
    if (glRootView != null) {
      glRootView.getView().postInvalidate();
    }
  }

  /**
   * The picture drawn over the background when there are no items.
   */
  public final void setWaterMark(BitmapSource source) {
    waterMark = source;
    if (glRootView != null) {
      glRootView.getView().postInvalidate();
    }
  }

  /**
   * Keeps the slots clear of the top and bottom bars: their heights are added to the grid
   * paddings set by setTitle.
   */
  public final void setTopBottomHeight(int top, int bottom) {
    // Does nothing until setTitle has chosen paddingSpec or while there is no GL view. A spec with
    // top 10 and bottom 20 plus bars of 48 and 56 gives top 58 and bottom 76; the bar heights
    // aren't stored, so a later setTitle puts back the spec alone.
    if (glRootView == null || paddingSpec == null) {
      return;
    }
    glRootView.setPadding(paddingSpec.left, paddingSpec.top + top, paddingSpec.right, paddingSpec.bottom + bottom);
    glRootView.refreshLayout();
  }

  public final void setSelectable(boolean value) {
    // Without a renderer the value is dropped, not kept for later.
    if (dataRenderer != null) {
      dataRenderer.checkedMode = value;
    }
  }

  @Override
  public final void removeItem(int index) {

  }

  @Override
  public final void setBottomBarListener(BottomBarCallback callback) {
    // setItemFlag reports each selection change to this callback.
    this.selectionListener = callback;
  }
}
