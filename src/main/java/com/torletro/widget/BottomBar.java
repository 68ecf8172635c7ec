/*
 * Drives a bottom toolbar whose buttons send action names to a JavaScript object through the host,
 * plus a popup list anchored above a clicked button. The constructor maps button ids to action
 * names and registers named menus, each with a layout, a listener and button ids.
 * menuClickListener handles context-menu buttons, viewClickListener handles tab buttons and
 * itemClickListener handles picks in the popup list; each calls a function on jsObject.
 * appendBottomListData fills that list, moving a default item to the front and remembering
 * swapIndex so that clicks report original positions. The host, the bar style and the selection
 * ids are static, so every bar shares them.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BottomBar {
    public static final String TAG = BottomBar.class.getSimpleName();    // 偵錯用字串
    /**
     * Static, so every BottomBar shares the host last passed to a constructor; the click listeners
     * and the popup's dismiss listener read it through getHost when the event happens.
     */
    public static HufHost host = null;
    public View barView = null; //底部按鈕列的view
    /**
     * At most one popup is kept: showBottomListPopup dismisses and drops any current one before
     * building a new one.
     */
    PopupWindow popupWindow = null; //底部列表的Popup

    // button id -> action name passed to JS
    public SparseArray buttonActions= new SparseArray();;
    /**
     * Static and shared by all bars; -1 means none. viewClickListener stores each tab click here
     * and getLastMenuIndex reads it.
     */
    private static int selectedId = -1;
    /**
     * These three are only stored and returned by the static accessors below; nothing in this
     * class acts on them.
     */
    public static int anchorId = -1;
    public static int prevId = -1;
    public static int extraId = -1;

    /**
     * Static; set through setBarStyle, and updateSelectAllButton tests it with contains, not
     * equality.
     */
    public static String barStyle = ""; // Used to tell current bar's style.
    /**
     * The tab last selected in the music, photo and video browsers, kept apart so each browser
     * gets its own tab back. -1 means none.
     */
    private static int musicSelectedId = -1, photoSelectedId = -1, videoSelectedId = -1;
    /**
     * Whether the page wants the bar shown; set when the bar is built into the page.
     */
    public boolean visible = false;

    /**
     * Items shown by the popup list, in display order after the default-item swap; the adapter
     * reads them.
     */
    public ArrayList bottomListItems = new ArrayList();
    public BottomDeviceAdapter bottomListAdapter = null;
    public String defaultItem = ""; // the item on bottom list view with this value will be swapped with the first item.
    public int swapIndex = -1; // the item on bottom list view to be swapped to be the first item.
    /**
     * Id of the last button handled by menuClickListener; showBottomListPopup anchors the popup to
     * it and disables it until dismissal. Tab clicks through viewClickListener do not change it.
     */
    int clickedViewId = -1;

    public String jsObject = ""; // PhotoView 或 MusicView物件名稱
    public boolean popupShowing = false;
    public View activityView = null;
    public PopupListener popupListener = null;

    /**
     * Maps a style name to its BottomBarMenu; filled once in the constructor.
     */
    public Map menuConfigs = new HashMap();
    /**
     * State shown by the select-all button: true shows Select All with tag selAll, false shows
     * Deselect All with tag deSelAll. A selectedCount of two or more hides rename in the playlist
     * menu.
     */
    public boolean allSelected = true;
    public int selectedCount = 0;
    public UploadListener uploadListener = null;
    public SaveToListener saveToListener = null;

    public CloudListener cloudListener = null;

    /**
     * Handles context-menu buttons and returns false from consumeClick. Each click records its id
     * in clickedViewId before dispatch.
     */
    private BottomBarClickListener menuClickListener = new BottomBarClickListener() {
        @Override
        public boolean consumeClick() {
            return false;
        }

        @Override
        public void onClick(View v) {
            clickedViewId = v.getId();
            // Case order matters only for btn_cloud_delete, which has no break and so runs the
            // default branch too. btn_saveto, the cloud playlist buttons and btn_upload go only to
            // their local listeners, so JS is not told, even though btn_saveto has an action name.
            switch (clickedViewId) {
                //PL tab: 選取全部
                case R.id.btn_selectall:
                    // The tag comes from updateSelectAllButton, so JS receives selAll or deSelAll;
                    // before the first update the tag is null and selAll is sent.
                    String objAttr = (String) v.getTag();
                    if (objAttr == null)
                        objAttr = "selAll";

                    String[] args = {objAttr};
                    getHost().CallJSFunction(jsObject + ".onBottomBarItemClickListener", args);
                    break;

                case R.id.btn_cloud_delete:
                    if (cloudListener != null)
                        cloudListener.onCloudDelete();
                    // falls through: JS is notified as well

                //PL IN list: 刪除，更名，加入播放清單等
                default:
                    String jsFunction = null; //點了底部工具列的某個按鈕後，傳給JS的動作名稱
                    // For btn_delete JS gets {"delete"}; an unmapped id such as btn_cloud_delete
                    // sends null args.
                    if(buttonActions.get(v.getId())!=null)
                        jsFunction = (String) buttonActions.get(v.getId());
                    args = (jsFunction!=null) ? new String[]{jsFunction} : null;
                    getHost().CallJSFunction(jsObject + ".onBottomBarItemClickListener", args);
                    break;

                case R.id.btn_saveto:
                    if (saveToListener != null)
                        saveToListener.onSaveTo();
                    break;

                case R.id.btn_cloud_sync_playlist:
                    if (cloudListener != null)
                        cloudListener.onSyncPlaylist();
                    break;

                case R.id.btn_cloud_download_playlist:
                    if (cloudListener != null)
                        cloudListener.onDownloadPlaylist();
                    break;

                case R.id.btn_upload:
                    if (uploadListener != null)
                        uploadListener.onUpload();
                    break;
            }
        }
    };

    // Listener for View mode: Music, Photo, etc.
    private BottomBarClickListener viewClickListener = new BottomBarClickListener() {
        // Handles tab buttons and returns true from consumeClick.
        @Override
        public boolean consumeClick() {
            return true;
        }

        @Override
        public void onClick(View v) {
            // The tab id is stored as the shared selectedId even when it has no action name;
            // viewBySelected is called only when a name exists, e.g. btn_albums sends "Album".
            setSelectedId(v.getId());
            if(buttonActions.get(v.getId())!=null) {
                String jsFunction = (String) buttonActions.get(v.getId());
                String[] args = new String[]{jsFunction};
                getHost().CallJSFunction(jsObject + ".viewBySelected", args);
            }
        }
    };

    /**
     * Maps a clicked popup row back to its position before the default-item swap, tells JS, then
     * closes the popup. Example: appending ["A","B","C"] with defaultItem "C" shows [C,B,A] with
     * swapIndex 2; row 0 reports 2, row 2 reports 0 and row 1 stays 1.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int pos, long id) {
            int swappedPos = pos;
            if (swapIndex >= 0) {
                if (pos == 0) {
                    swappedPos = swapIndex;
                    Log.d(TAG, "onBottomListViewClick swapped 0->" + swapIndex);
                } else if (pos == swapIndex) {
                    swappedPos = 0;
                    Log.d(TAG, "onBottomListViewClick swapped " + swapIndex + "->0");
                }
            }

            String[] args = {String.valueOf(swappedPos)};
            getHost().CallJSFunction(jsObject + ".onBottomListViewClickListener", args);
            // Dismissal runs the popup's dismiss listener, which re-enables the anchor button.
            if(popupWindow !=null)
                popupWindow.dismiss();
        }
    };

    /**
     * These static setters write the fields shared by all bars and return the stored value.
     */
    public static int setAnchorId(int i) {
        anchorId = i;
        return anchorId;
    }

    public static int setSelectedId(int i) {
        selectedId = i;
        return selectedId;
    }

    public static int setPrevId(int i) {
        prevId = i;
        return prevId;
    }

    public static int setExtraId(int i) {
        extraId = i;
        return extraId;
    }

    /**
     * The per-browser saved tabs are only stored and returned here; nothing in this class reads
     * them.
     */
    public static void saveMusicSelectedId(int id) {
        musicSelectedId = id;
    }

    public static int getMusicSelectedId() {
        return musicSelectedId;
    }

    public static void savePhotoSelectedId(int id) {
        photoSelectedId = id;
    }

    public static int getPhotoSelectedId() {
        return photoSelectedId;
    }

    public static void saveVideoSelectedId(int id) {
        videoSelectedId = id;
    }

    public static int getVideoSelectedId() {
        return videoSelectedId;
    }

    public static HufHost getHost() {
        return host;
    }

    public static String getBarStyle() {
        return barStyle;
    }

    public static int getSelectedId() {
        return selectedId;
    }

    public static int getAnchorId() {
        return anchorId;
    }

    public static int getPrevId() {
        return prevId;
    }

    public static int getExtraId() {
        return extraId;
    }

    public BottomBar(HufHost contextHost){
        // Every new bar replaces the static host shared by all bars.
        host = contextHost;

        // Action names sent to JS; an id missing here, such as btn_cloud_delete or btn_upload,
        // sends no name.
        buttonActions.put(R.id.btn_selectall, "selAll");
        buttonActions.put(R.id.btn_delete, "delete");
        buttonActions.put(R.id.btn_shareto, "shareTo");
        buttonActions.put(R.id.btn_playto, "playTo");
        buttonActions.put(R.id.btn_add_to, "addPL");
        buttonActions.put(R.id.btn_rename, "renamePL");
        buttonActions.put(R.id.btn_saveto, "saveTo");
        //底部列music
        buttonActions.put(R.id.btn_playlists, "playlist");
        buttonActions.put(R.id.btn_artists, "Artist");
        buttonActions.put(R.id.btn_albums, "Album");
        buttonActions.put(R.id.btn_songs, "All");
        //Music 選歌清單
        buttonActions.put(R.id.btn_add_new_song_artists, "addNewSongArtist");
        buttonActions.put(R.id.btn_add_new_song_albums, "addNewSongAlbum");
        buttonActions.put(R.id.btn_add_new_song_songs, "addNewSongAll");
        buttonActions.put(R.id.btn_add_new_song_by_folder, "addNewSongByFolder");
        //底部列photo
        buttonActions.put(R.id.btn_folder, "local");
        buttonActions.put(R.id.btn_group_all, "All");
        buttonActions.put(R.id.btn_group_date, "Date");
        buttonActions.put(R.id.btn_group_remote_all, "remoteAll");
        buttonActions.put(R.id.btn_group_remote_folder, "remoteFolder");
        //Cloud version tab menu items
        buttonActions.put(R.id.btn_cloud_albums, "cloudAlbum");
        buttonActions.put(R.id.btn_cloud_artists, "cloudArtist");
        buttonActions.put(R.id.btn_cloud_songs, "cloudAll");
        buttonActions.put(R.id.btn_cloud_folder, "cloudFolder");
        buttonActions.put(R.id.btn_cloud_playlists, "cloudPlaylists");
        buttonActions.put(R.id.btn_cloud_group_all, "cloudGroupAll");
        buttonActions.put(R.id.btn_cloud_group_date, "cloudGroupDate");

        buttonActions.put(R.id.btn_play, "play");
        buttonActions.put(R.id.btn_browse_by_folder, "browseByFolder");

        // With play-to disabled the id becomes -1 (View.NO_ID). findViewById returns null for it,
        // so showButtons skips that slot, and getLastMenuIndex never matches it because -1 is its
        // no-selection value.
        int playToButtonId = R.id.btn_playto;
        if (!host.getHufPalCore().isEnabledPlayToDMR()) {
            playToButtonId = -1;
        }

        // The adapter is built over bottomListItems, which appendBottomListData refreshes. Each
        // menu below lists its button ids in order, and the first becomes firstButtonId;
        // BottomBarMusic and BottomBarMusicDefaultPlaylist differ only in that order, starting
        // with albums or with playlists.
        bottomListAdapter = new BottomDeviceAdapter(host, bottomListItems);

        //PhotoView, MusicView初始設定
        // menu manifest樣版
        // 各個按鈕連結到不同的型別 (根據底部工具列型態來決定)
        // 若有play to功能，則加入play to按鈕
        // context menu DMS
        menuConfigs.put("BottomBarContextMenuDMS",
                new BottomBarMenu(R.layout.tabbar_context_menu_dms, menuClickListener,
                        R.id.btn_selectall, playToButtonId, R.id.btn_saveto));
        // context menu playlist
        menuConfigs.put("BottomBarContextMenuPlaylist",
                new BottomBarMenu(R.layout.tabbar_playlist, menuClickListener,
                        R.id.btn_selectall, R.id.btn_delete, R.id.btn_rename));

        //MUSIC VIEW底部工具列
        // music tab
        menuConfigs.put("BottomBarMusic",
                new BottomBarMenu(R.layout.tabbar_music, viewClickListener,
                        R.id.btn_albums, R.id.btn_artists, R.id.btn_playlists, R.id.btn_songs, R.id.btn_browse_by_folder));
        // music tab (default playlist show first)
        menuConfigs.put("BottomBarMusicDefaultPlaylist",
                new BottomBarMenu(R.layout.tabbar_music, viewClickListener,
                        R.id.btn_playlists, R.id.btn_albums, R.id.btn_artists, R.id.btn_songs, R.id.btn_browse_by_folder));
        // Add New Song 選歌清單底部工具列
        menuConfigs.put("BottomBarMusicAddNewSong",
                new BottomBarMenu(R.layout.tabbar_music_add_new_song, viewClickListener,
                        R.id.btn_add_new_song_songs, R.id.btn_add_new_song_artists, R.id.btn_add_new_song_albums,
                        R.id.btn_add_new_song_by_folder));
        // context menu music
        menuConfigs.put("BottomBarContextMenuMusic",
                new BottomBarMenu(R.layout.tabbar_context_menu_music, menuClickListener,
                        R.id.btn_selectall, R.id.btn_play, R.id.btn_delete, R.id.btn_shareto, playToButtonId,
                        R.id.btn_add_to));

        // photo tab
        menuConfigs.put("BottomBarPhoto",
                new BottomBarMenu(R.layout.tabbar_photo, viewClickListener,
                        R.id.btn_folder, R.id.btn_playlists, R.id.btn_browse_by_folder));

        // Photo group by tab
        menuConfigs.put("BottomBarPhotoGroup",
                new BottomBarMenu(R.layout.tabbar_photo_group, viewClickListener,
                        R.id.btn_group_all, R.id.btn_group_date));

        // Add new content: main tab
        menuConfigs.put("BottomBarPhotoGroupAddNewContentMain",
                new BottomBarMenu(R.layout.tabbar_photo_group_add_new_content, viewClickListener,
                        R.id.btn_folder, R.id.btn_browse_by_folder));

        // Add new content: group by tab
        menuConfigs.put("BottomBarPhotoGroupAddNewContent",
                new BottomBarMenu(R.layout.tabbar_photo_group, viewClickListener,
                        R.id.btn_group_all, R.id.btn_group_date));

        // Add new content: group by tab; default byDate show first
        menuConfigs.put("BottomBarPhotoGroupAddNewContentDefaultByDate",
                new BottomBarMenu(R.layout.tabbar_photo_group, viewClickListener,
                        R.id.btn_group_date, R.id.btn_group_all));

        // DMS music group by tab
        menuConfigs.put("BottomBarMusicGroupDMS",
                new BottomBarMenu(R.layout.tabbar_music_group_dms, viewClickListener,
                        R.id.btn_group_remote_all, R.id.btn_group_remote_folder));

        //Cloudlink music view tab with local+cloud mixed list
        menuConfigs.put("BottomBarMusicCLCloud",
                new BottomBarMenu(R.layout.tabbar_music_cloud, viewClickListener,
                        R.id.btn_cloud_albums, R.id.btn_cloud_artists, R.id.btn_cloud_playlists, R.id.btn_cloud_songs));
        //Cloudlink photo view tab with local+cloud mixed list
        menuConfigs.put("BottomBarPhotoCLCloud",
                new BottomBarMenu(R.layout.tabbar_photo_cloud, viewClickListener,
                        R.id.btn_cloud_folder, R.id.btn_cloud_playlists));
        //Cloudlink photo view group-by local+cloud mixed list
        menuConfigs.put("BottomBarPhotoCLCloudGroup",
                new BottomBarMenu(R.layout.tabbar_photo_cloud_group, viewClickListener,
                        R.id.btn_cloud_group_all, R.id.btn_cloud_group_date));
        // context menu photo
        menuConfigs.put("BottomBarContextMenuPhoto",
                new BottomBarMenu(R.layout.tabbar_context_menu_photo, menuClickListener,
                        R.id.btn_selectall, R.id.btn_add_to, R.id.btn_play, R.id.btn_delete, R.id.btn_shareto, playToButtonId,
                        R.id.btn_upload));
        //Cloudlink photo view context menu items
        menuConfigs.put("BottomBarContextMenuCloud",
                new BottomBarMenu(R.layout.tabbar_context_menu_cloud, menuClickListener,
                        R.id.btn_selectall, R.id.btn_cloud_delete, R.id.btn_saveto, R.id.btn_play));
        //Cloud playlist editing items
        menuConfigs.put("BottomBarContextMenuCloudPlaylistEditing",
                new BottomBarMenu(R.layout.tabbar_context_menu_cloud, menuClickListener,
                        R.id.btn_selectall, R.id.btn_saveto, R.id.btn_play));
        // context menu for music sync playlist (play only)
        menuConfigs.put("BottomBarContextMenuMusicSyncPlaylist",
                new BottomBarMenu(R.layout.tabbar_context_menu_cloud_playlist, menuClickListener,
                        R.id.btn_selectall, R.id.btn_play));
        // context menu for music cloud playlist
        menuConfigs.put("BottomBarContextMenuCloudMusicPlaylist",
                new BottomBarMenu(R.layout.tabbar_context_menu_cloud_playlist, menuClickListener,
                        R.id.btn_selectall, R.id.btn_cloud_download_playlist, R.id.btn_cloud_sync_playlist, R.id.btn_play));
        // context menu cloud photo playlist
        menuConfigs.put("BottomBarContextMenuCloudPlaylist",
                new BottomBarMenu(R.layout.tabbar_context_menu_cloud_playlist, menuClickListener,
                        R.id.btn_selectall, R.id.btn_cloud_download_playlist, R.id.btn_play));

        // A new bar starts with the select-all button offering Select All and no items counted.
        allSelected = true;
        selectedCount = 0;
    }

    /**
     * Detaches the bar view from its parent and forgets it, then empties the layout_bottombar
     * holder of activityView. A bar view without a parent is kept, and an open popup is left open.
     */
    public final void recycle() {
        Log.i(TAG, "recycle");
        if (barView != null && barView.getParent() != null) {
            ((ViewGroup) barView.getParent()).removeView(barView);

            barView = null;
        }

        if (activityView != null) {
            ViewGroup barHolder = (ViewGroup) activityView.findViewById(R.id.layout_bottombar);
            if (barHolder != null)
                barHolder.removeAllViews();
        }
    }

    //JS動態傳入底部清單內的字串
    public final void appendBottomListData(String stringArrayJson) {
        Log.i(TAG, "appendBottomListDataProvider(): " + stringArrayJson);

        try{
            JSONArray jsonArray = new JSONArray(stringArrayJson);
            for(int i=0; i<jsonArray.length(); i++) {
                // A value equal to defaultItem is moved to the front only if defaultItem is
                // non-empty and no swap has happened yet (swapIndex < 0); later equal values are
                // appended normally.
                String o = jsonArray.getString(i);
                // Processing for swap: swap default item to the first item on list.
                if ((defaultItem.isEmpty()) || (swapIndex >= 0) || (o.compareTo(defaultItem)!=0)) // no need to swap
                {
                    bottomListItems.add(o);
                } else {
                    if (bottomListItems.isEmpty()) // empty list, no need to swap
                    {
                        // The default item is already first, so swapIndex 0 makes the click
                        // mapping an identity.
                        bottomListItems.add(o);
                        swapIndex = 0;

                    } else { // swap
                        // The default goes to index 0 and the old first item goes to the end, so
                        // swapIndex equals the default's would-be index. Example: [A,B] plus C
                        // gives [C,B,A] with swapIndex 2.
                        String firstItem = (String)bottomListItems.remove(0);
                        bottomListItems.add(0, o);
                        bottomListItems.add(firstItem);
                        swapIndex = bottomListItems.size()-1;
                    }
                }
            }
        } catch (JSONException e) {
            // On bad JSON the items parsed before the failure stay in the list, and the adapter is
            // still notified below.
            e.printStackTrace();
        }
        if (bottomListAdapter != null) {
            bottomListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the popup list with the given JSON string array; the swap of the default item starts
     * over.
     */
    public final void setListData(String stringArrayJson) {
        bottomListItems.clear();
        swapIndex = -1;
        appendBottomListData(stringArrayJson);
    }

    public final void dismiss() {
        // Passing false only dismisses the current popup, if any; its dismiss listener then
        // re-enables the anchor button.
        showBottomListPopup(activityView, false);
    }

    /**
     * Drops the shared host, so a bar of a page that was left no longer calls into it.
     */
    public final void resetHufHost() {
        host = null;
    }

    /**
     * The action name of the button last selected in the given menu, or null when no button of
     * that menu is selected.
     */
    public final String getLastMenuIndex(String menuName) {
        // Returns the action name, not an index: with selectedId btn_artists and menu
        // BottomBarMusic it gives "Artist". An unknown menu name gives null. selectedId is shared,
        // so a tab picked in another bar counts if its id is in this menu.
        BottomBarMenu menu = (BottomBarMenu) menuConfigs.get(menuName);
        if (menu != null && selectedId != -1) {
            for (int buttonId : menu.buttonIds) {
                if (buttonId == selectedId) {
                    return (String) buttonActions.get(selectedId);
                }
            }
        }
        return null;
    }

    // 1.先建立一個view
	// 2.接著把view放進popup widow內
	// 3,將popupwindow關聯到活動的主view   .showAtLocation 畫面跳出即為添加view到各component上
    // show/hide bottom list
    public final void showBottomListPopup(View activityView, boolean show) {
        Log.i(TAG, "showHideBottomListPopup(): " + show + " " + barView);
        // Dismiss current showed popup before creating a new popup window
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (show) {
            final int BottomListPopupShiftPosY = App.getResInteger(R.integer.BottomListPopupShiftPosY);
            int baseWidth = host.getResources().getInteger(R.integer.BottomListPopupWidth);
            int baseHeight = host.getResources().getInteger(R.integer.BottomListPopupHeight);
            DisplayMetrics dm = new DisplayMetrics();
            host.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Example: base width 200 at densityDpi 240 gives 200 * 1.5 = 300 px.
            int width = (int) ((float) baseWidth * (dm.densityDpi / 160.0f));	// (base unit)px to (current unit)px, (dm.density == dm.densityDpi / 160.0f)
            int height = (int) ((float) baseHeight * (dm.densityDpi / 160.0f));
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.bottomdevice_popup, null, false);
            // consider main UI focus, which is on list view
            ListView deviceList = (ListView) layout.findViewById(R.id.itemlist);
            deviceList.setAdapter(bottomListAdapter);
            deviceList.setItemsCanFocus(false);
            deviceList.setOnItemClickListener(itemClickListener);
            deviceList.setDividerHeight(0);
            // Focusable popup; the empty BitmapDrawable background together with
            // setOutsideTouchable(true) lets a touch outside close it.
            PopupWindow pWindow = new PopupWindow(layout, width, height, true);
            pWindow.setBackgroundDrawable(new BitmapDrawable(host.getResources()));
            pWindow.setOutsideTouchable(true);
            popupWindow =pWindow;
            // Disables the anchor button while the popup is open; the dismiss listener below turns
            // it back on. clickedViewId must be a view id in the host, so a menu button must have
            // been clicked first.
            host.findViewById(clickedViewId).setEnabled(false);

            int[] coords = new int[2];
            int activityWidth = host.getHufPalCore().getWidth();
            int popupWidth = popupWindow.getWidth();
            int arrowWidth = host.getResources().getDrawable(R.drawable.dialog_arrow).getIntrinsicWidth();
            boolean toLeft = false;
            View btnView = barView.findViewById(clickedViewId);
            btnView.getLocationInWindow(coords);
            // A button whose left edge lies in the left half of the activity counts as left-side,
            // which flips the arrow shift below.
            if (coords[0] < activityWidth / 2) {
                toLeft = true;
            }
            View mainView = host.findViewById(R.id.activity_main);
            // Centres the popup on the button: for a button at 100 that is 80 wide and a 300 px
            // popup, x = 100 + 80 / 2 - 300 / 2 = -10.
            coords[0] = coords[0] + btnView.getWidth() / 2 - popupWindow.getWidth() / 2;
            // With Gravity.BOTTOM, y is measured up from the bottom: height 1000, button top 900
            // and shift 10 give 90.
            coords[1] = activityView.getHeight() - coords[1] - BottomListPopupShiftPosY;
            // Caps the popup height to the space left above that offset.
            if (popupWindow.getHeight() > activityView.getHeight() - coords[1]) {
                pWindow.setHeight(activityView.getHeight() - coords[1]);
            }

            int arrowShift = 0;
            // Keeps the popup inside the activity width; arrowShift records how far it moved, e.g.
            // x = -10 becomes 0 with shift 10.
            if (coords[0] < 0) {
                arrowShift = -coords[0];
                coords[0] = 0;
            } else if (coords[0] + popupWidth > activityWidth) {
                arrowShift = coords[0] + popupWidth - activityWidth;
                coords[0] -= arrowShift;
            }
            // For a left-side button the shift is negated, since the second test holds for any
            // positive popupWidth: shift 10 becomes -10.
            if (toLeft && coords[0] < (coords[0] + popupWidth)) { // not occur when toLeft is false
                arrowShift = arrowShift * -1;
            }
            View arrowView = pWindow.getContentView().findViewById(R.id.image_arrow);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
            // Example: popup 300, arrow 20 and shift -10 give leftMargin 130, ten pixels left of
            // centre, under the middle of the button.
            lp.leftMargin = arrowShift + (popupWidth - arrowWidth) / 2; // relocate the arrow's position for center
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Reads the host and clickedViewId when dismissal happens, not when the popup
                    // was built.
                    getHost().findViewById(clickedViewId).setEnabled(true);
                    if (popupListener != null) {
                        popupListener.onPopupDismiss();
                    }
                }
            });

            // onPopupShown is called before showAtLocation actually displays the popup.
            if (popupListener != null) {
                popupListener.onPopupShown();
            }

            popupWindow.showAtLocation(mainView, Gravity.LEFT | Gravity.BOTTOM, coords[0], coords[1]);
        }
    }

    //主頁面在切換tab的時候，要觸發底部欄tab狀態改變
    public final void updateTabSelection(){
        // Sets fixed states whatever tab is current: playlists selected, folder and
        // browse-by-folder cleared. Each lookup is null-checked because a layout may lack these
        // buttons.
        if (barView != null) {
            //music view tab的playlist tab
            View btnView = barView.findViewById(R.id.btn_playlists);
            if (btnView != null) {
                btnView.setSelected(true);
            }
            //photo view tab的folder tab
            btnView = barView.findViewById(R.id.btn_folder);
            if (btnView != null) {
                btnView.setSelected(false);
            }
            //photo view tab的browse by folder tab
            btnView = barView.findViewById(R.id.btn_browse_by_folder);
            if (btnView != null) {
                btnView.setSelected(false);
            }
        }
    }

    public static void setBarStyle(String barStyle) {
        Log.v(TAG, "setBottomBarStyle: " + barStyle);
        BottomBar.barStyle = barStyle;
    }

    /**
     * Returns the same static value as getBarStyle.
     */
    public static String getCurrentBarStyle() {
        return BottomBar.barStyle;
    }

    /**
     * Clears the shared tab selection, so getLastMenuIndex returns null for every menu until the
     * next tab click.
     */
    public static void resetSelectedId() {
        selectedId = -1;
    }

    // update select all button accordingly
    public final void updateSelectAllButton() {
        // Refreshes the select-all button from allSelected and selectedCount; it does nothing
        // unless barView exists and contains btn_selectall. The tag set here is what
        // menuClickListener later sends to JS.
        if (barView != null) {
            View btnSelectAll = barView.findViewById(R.id.btn_selectall);
            if (btnSelectAll != null) {
                // Hide bottombar rename under PL tab in while multiple selection enable
                if (barStyle.contains("BottomBarContextMenuPlaylist")) {
                    // Rename is hidden at two or more selected items and shown again at zero or
                    // one.
                    if (selectedCount >= 2)
                        barView.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                    else
                        barView.findViewById(R.id.btn_rename).setVisibility(View.VISIBLE);
                }

                TextView label = (TextView) btnSelectAll.findViewById(R.id.select_text);
                ImageView iconView = (ImageView) btnSelectAll.findViewById(R.id.select_icon);

                if (allSelected) {
                    btnSelectAll.setTag("selAll");
                    iconView.setImageResource(R.drawable.state_tab_selectall);
                    label.setText(host.getString(R.string.Select_All));
                } else {
                    btnSelectAll.setTag("deSelAll");
                    iconView.setImageResource(R.drawable.state_tab_de_selectall);
                    label.setText(host.getString(R.string.Deselect_All));
                }
            }
        }
    }

}
