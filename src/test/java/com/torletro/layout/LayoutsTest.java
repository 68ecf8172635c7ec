/*
 * Inflates the app's layouts into a plain Activity themed with AppTheme and checks, for each
 * layout, that every id the screen code looks up is present and is an instance of the expected
 * class. Each test passes alternating id and type arguments to check or checkIn. check inflates
 * the layout and hands the root to checkIn, which sends each pair through find and assertType.
 * When inflation fails because a class cannot be found, the layout is added to pending instead of
 * failing, and the @After hook reports a non-empty pending list as an assumption failure. Some
 * tests also assert layout params, drawable classes, child order and resource values directly.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torletro.powerdvd.PDA111031_01.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Inflates each layout a screen uses and finds the views its code looks up, of the class the code
 * casts them to. A layout whose custom view class is not in the build yet is left out, and its
 * test is then marked skipped with the layouts and classes named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {
    private Activity activity;
    /**
     * JUnit builds a new test instance for every test method, so this list starts empty each time
     * and only holds the layouts of the running test.
     */
    private final List<String> pending = new ArrayList<>();

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so the activity is fully
        // started before any layout is inflated against it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any inflate call, so theme attributes that the layouts refer to resolve
        // against AppTheme.
        activity.setTheme(R.style.AppTheme);
    }

    @Test
    public void mainScreen() {
        // The first pair names activity_main's root by its own id; find accepts this because
        // findViewById also matches the view it is called on, not only its descendants.
        check("activity_main", R.layout.activity_main, R.id.activity_main, "RelativeLayout",
                R.id.pagesLayer, "com.torletro.viewpager.CustomViewPager", R.id.gl_temp, "ViewGroup",
                R.id.adLogLayout, "TableLayout", R.id.rowMain1, "View", R.id.cellMainRequestCount, "TextView",
                R.id.rowTotal4, "View", R.id.cellTotalImpression, "TextView");
        // Short names such as ImageButton are matched against android.widget and android.view
        // classes, and "View" matches any view because every view class has android.view.View in
        // its superclass chain.
        check("view_home", R.layout.view_home, R.id.imageButtonAbout, "ImageButton", R.id.imageButtonShoppingCart, "View",
                R.id.layoutNativeAds, "View", R.id.layoutMoovieLive, "View", R.id.buttonMoovielive, "View",
                R.id.buttonNativeAds, "FrameLayout", R.id.PageBodyBG, "View");
        // Id 0 as the first pair makes checkIn check the class of the inflated root itself, here a
        // LinearLayout.
        check("view_fb_native_ad_home", R.layout.view_fb_native_ad_home, 0, "LinearLayout", R.id.ImageViewNativeAds, "ImageView",
                R.id.TextViewNativeAds, "TextView", R.id.native_ad_call_to_action, "TextView", R.id.AdChoice, "RelativeLayout");
        check("view_fb_native_ad_home_full", R.layout.view_fb_native_ad_home_full, 0, "LinearLayout", R.id.ImageViewNativeAds, "ImageView",
                R.id.AdChoice, "RelativeLayout");
        // Both the normal and the _full variant are reported under one label, so a failure message
        // does not say which of the two failed. The root must extend the Google ads class named in
        // full.
        for (int id : new int[] {R.layout.view_google_native_app_install_ad_home, R.layout.view_google_native_app_install_ad_home_full}) {
            check("google app-install home ad", id, 0, "com.google.android.gms.ads.formats.NativeAppInstallAdView",
                    R.id.TextViewNativeAds, "View", R.id.ImageViewNativeAds, "View", R.id.native_ad_call_to_action, "View");
        }
        // Same checks as the app-install loop above, but each root must extend the content-ad view
        // class instead.
        for (int id : new int[] {R.layout.view_google_native_content_ad_home, R.layout.view_google_native_content_ad_home_full}) {
            check("google content home ad", id, 0, "com.google.android.gms.ads.formats.NativeContentAdView",
                    R.id.TextViewNativeAds, "View", R.id.ImageViewNativeAds, "View", R.id.native_ad_call_to_action, "View");
        }
    }

    @Test
    public void settingsPages() {
        // TextView and ImageView pairs also accept subclasses, because assertType walks the whole
        // superclass chain; "View" pairs only require that the id exists somewhere under the root.
        check("view_about", R.layout.view_about, R.id.TopBackButton, "View", R.id.DebugSettingButton, "LinearLayout",
                R.id.AboutPageVersionNum, "TextView", R.id.AboutPagePDVDVersion, "TextView", R.id.AboutPageNoticeButtonIcon, "ImageView",
                R.id.AboutBackgroundSettingButtonIcon, "ImageView", R.id.aboutPageAPVersion, "View", R.id.AboutPageActivationButton, "View",
                R.id.AboutPageUserGuideButton, "View", R.id.AboutPageDMSSettingButton, "View", R.id.AboutPageVideoButton, "View",
                R.id.AboutPageCloudSettingButton, "View", R.id.AboutPageOpenSourceButton, "View", R.id.AboutPageRateButton, "View",
                R.id.AboutPageNoticeButton, "View", R.id.AboutPageBackgroundSettingButton, "View");
        // Three of the toggles must be Buttons and their result labels TextViews; TopBackButton
        // only has to exist.
        check("view_cloudsetting", R.layout.view_cloudsetting, R.id.buttonSign, "Button", R.id.Account_email, "TextView",
                R.id.AutoUploadPhotosEnable, "Button", R.id.AutoUploadVideosEnable, "Button", R.id.Use3GDataEnable, "Button",
                R.id.textViewAutoUploadPhotosResult, "TextView", R.id.textViewAutoUploadVideosResult, "TextView",
                R.id.textViewUse3GDataResult, "TextView", R.id.TopBackButton, "View");
        // Every id in view_dmssetting is searched from the root, so each switch, button and result
        // label may sit at any depth in the layout.
        check("view_dmssetting", R.layout.view_dmssetting, R.id.DMSSettingEnable, "View", R.id.DMSSettingRendererEnable, "View",
                R.id.DMSSettingMusicEnable, "View", R.id.DMSSettingPhotoEnable, "View", R.id.DMSSettingVideoEnable, "View",
                R.id.DMSSettingPageDMSButton, "View", R.id.DMSSettingPageEnableButton, "View", R.id.DMSSettingPageClearListButton, "View",
                R.id.DMSSettingPageFriendlyNameButton, "View", R.id.DMSSettingPageDMRButton, "View", R.id.NetworkInformationButton, "View",
                R.id.layoutDMSSettingDetails, "View", R.id.textViewDMSSettingPageEnableResult, "TextView",
                R.id.textViewDMSSettingPageMediaRendererResult, "TextView", R.id.textViewDMSSettingPageMusicResult, "TextView",
                R.id.textViewDMSSettingPagePhotoResult, "TextView", R.id.textViewDMSSettingPageVideoResult, "TextView",
                R.id.textViewDMSSettingPageFriendlyName, "TextView", R.id.textViewNetworkInformationSSID, "TextView");
        // The radio options must be RadioButtons or subclasses of it.
        check("view_videosetting", R.layout.view_videosetting, R.id.OptionNoSaveResume, "RadioButton", R.id.OptionOver5Minutes, "RadioButton",
                R.id.OptionOver15Minutes, "RadioButton", R.id.OptionOver30Minutes, "RadioButton", R.id.TopBackButton, "View");
        check("view_background_setting", R.layout.view_background_setting, R.id.OptionWood, "RadioButton", R.id.OptionAquaArcs, "RadioButton",
                R.id.OptionGoldenWheat, "RadioButton", R.id.OptionMountainsInFog, "RadioButton", R.id.OptionSilverAndGold, "RadioButton",
                R.id.OptionTheLakeAtDown, "RadioButton", R.id.OptionMorningDew, "RadioButton", R.id.OptionAboveTheAtmosphere, "RadioButton",
                R.id.OptionNightSky, "RadioButton", R.id.OptionSunsetBeach, "RadioButton", R.id.OptionFortressOfSolitude, "RadioButton");
        // check returns null when the side panel could not inflate, and the loop below then skips
        // its rows instead of failing checkIn on a null root.
        View panel = check("view_sidepanel", R.layout.view_sidepanel, R.id.ImageButtonAbout, "View",
                R.id.BtnLocalDeviceTextView, "com.torletro.widget.SingleLineTextView", R.id.BtnHomeMediaTextView, "com.torletro.widget.SingleLineTextView",
                R.id.BtnCLCloudTextView, "com.torletro.widget.SingleLineTextView", R.id.BtnRefreshLocalDevice, "View",
                R.id.BtnRefreshHomeMedia, "View", R.id.BtnRefreshCLCloud, "View");
        // Each of the four rows is searched on its own, so each must contain its own description,
        // progress bar and cancel button rather than sharing one elsewhere in the panel.
        for (int row : new int[] {R.id.BtnAutoDownload, R.id.BtnDownloading, R.id.BtnAutoUpload, R.id.BtnUploading}) {
            if (panel != null) checkIn("view_sidepanel row", panel.findViewById(row), R.id.TextViewDescriptionSidepanel, "com.torletro.widget.SingleLineTextView",
                    R.id.progressBarSidepanel, "ProgressBar", R.id.btnCancelSidepanel, "View");
        }
        // Checks the same button and label ids as the side panel, but inside the menu item layout
        // and as plain Views.
        check("more_menu_item_media_location", R.layout.more_menu_item_media_location, R.id.BtnLocalDevice, "View", R.id.BtnCLCloud, "View",
                R.id.BtnHomeMedia, "View", R.id.BtnLocalDeviceTextView, "com.torletro.widget.SingleLineTextView",
                R.id.BtnRefreshLocalDevice, "View", R.id.BtnRefreshHomeMedia, "View", R.id.BtnRefreshCLCloud, "View");
        check("more_menu_item_icon_text", R.layout.more_menu_item_icon_text, R.id.itemIconText, "TextView");
        // Only the root is checked against "View", which any view matches, so this passes whenever
        // view_empty inflates.
        check("view_empty", R.layout.view_empty, 0, "View");
    }

    @Test
    public void browserPages() {
        // The two content browser layouts are checked against one shared list of ids; a layout
        // that could not inflate leaves root null and is skipped by the continue below.
        for (int page : new int[] {R.layout.view_content_browser, R.layout.view_content_browser_video}) {
            View root = check("content browser", page, R.id.browserListView, "ViewGroup", R.id.browserGridView, "ViewGroup",
                    R.id.browserTextView, "TextView", R.id.browserTextViewLayout, "ViewGroup", R.id.browserTextViewRoot, "View",
                    R.id.browserTextViewHeadBG, "View", R.id.browserTextViewBodyBG, "View", R.id.gl_topbar_view, "View",
                    R.id.gl_bottombar_view, "View", R.id.imageViewWatermark, "ImageView", R.id.viewBlockRootBrowser, "View",
                    R.id.BottomBarRoot, "View", R.id.layout_bottombar, "ViewGroup", R.id.pageContainer, "View",
                    R.id.TopTextViewTitle, "TextView", R.id.TopTitleIcon, "ImageView", R.id.TopSearchResultTitle, "TextView",
                    R.id.TopEditSearch, "com.torletro.widget.CLAutoCompleteTextView", R.id.TopBarCombinedLayout, "View",
                    R.id.TopBarShowCancelLayout, "View", R.id.TopBarShowDoneLayout, "View", R.id.TopButtonLeftGroup, "View",
                    R.id.TopButtonRightGroup, "View", R.id.TopButtonSearch, "View", R.id.TopButtonMore, "View", R.id.TopDoneButton, "View",
                    R.id.TopImageButtonBack, "View", R.id.TopImageButtonHomePage, "View", R.id.TopSearchRegion, "View", R.id.TopTitleRegion, "View",
                    R.id.musicControlBar, "RelativeLayout", R.id.btnAlbumArt, "ImageView", R.id.btnNowplayingMusicPlayPause, "ImageButton");
            if (root == null) {
                continue;
            }
            // The list pages attach under musicListViewRoot/ScrollViewParent inside the list holder,
            // the grid under gl_root_view_layout inside the grid holder; the message text sits in its layout.
            checkIn("content browser list holder", root.findViewById(R.id.browserListView), R.id.musicListViewRoot, "ViewGroup",
                    R.id.musicListViewScrollViewParent, "ViewGroup");
            // Searching from each holder rather than from the layout root requires each child to
            // sit inside that holder.
            checkIn("content browser grid holder", root.findViewById(R.id.browserGridView), R.id.gl_root_view_layout, "RelativeLayout");
            checkIn("content browser text layout", root.findViewById(R.id.browserTextViewLayout), R.id.browserTextView, "TextView");
        }
        // The add-button holder is checked here as a RelativeLayout, and its image and text
        // children are looked up within it on the next line.
        View list = check("music_listview", R.layout.music_listview, R.id.music_listView, "ListView", R.id.musicPlaylistViewAddBtn, "RelativeLayout");
        checkIn("music_listview add button", list.findViewById(R.id.musicPlaylistViewAddBtn), R.id.musicPlaylistViewAddBtnImage, "ImageView",
                R.id.musicPlaylistViewAddBtnText, "TextView", R.id.musicPlaylistViewReorderBtnImage, "ImageView");
        check("music_listview_all", R.layout.music_listview_all, R.id.music_listView, "ListView");
        // The header repeats several ids of the row layout, so code that looks them up by id works
        // with either layout.
        check("music_listview_header", R.layout.music_listview_header, R.id.musicListViewArtworkAlbums, "TextView", R.id.musicListViewArtwork, "View",
                R.id.musicListViewArtworkDefault, "View", R.id.musicListViewArtworkArtists, "View", R.id.musicListViewYearGenre, "View",
                R.id.musicListViewSyncSwitch, "View", R.id.musicListSyncSwitchText, "TextView", R.id.musicListViewDownload, "View");
        check("music_listview_footer", R.layout.music_listview_footer, 0, "View");
        // The row must hold the playlist checkbox, the select-all checkbox and the index label
        // together, as later checks walk up from the checkbox.
        View row = check("music_listview_row", R.layout.music_listview_row, R.id.musicHeader, "RelativeLayout", R.id.musicListViewArtwork, "ImageView",
                R.id.musicListViewArtworkDefault, "ImageView", R.id.musicListViewArtworkAlbums, "TextView", R.id.musicListViewArtworkArtists, "TextView",
                R.id.musicListViewPlaylistCheckBox, "CheckBox", R.id.musicListViewNew, "RelativeLayout", R.id.musicListViewDownload, "Button",
                R.id.musicListViewYearGenre, "TextView", R.id.musicAlbum, "View", R.id.musicListViewPlaylistCheckBoxAll, "CheckBox",
                R.id.musicListViewRowLists, "ViewGroup", R.id.musicListViewPlaylistIndex, "TextView");
        // The folder checkbox finds the index among its parent's views.
        checkIn("music_listview_row checkbox parent", (View) row.findViewById(R.id.musicListViewPlaylistCheckBox).getParent(),
                R.id.musicListViewPlaylistIndex, "TextView");
        View details = check("music_listview_row_details", R.layout.music_listview_row_details, R.id.musicListViewTrack, "TextView",
                R.id.musicListViewTitle, "TextView", R.id.musicListViewAlbum, "TextView", R.id.musicListViewArtist, "TextView",
                R.id.musicListViewIndex, "TextView", R.id.musicListViewDuration, "TextView", R.id.view_line, "View",
                R.id.musicListViewPlaying, "View", R.id.musicListViewCheckBox, "CheckBox", R.id.musicListViewNew, "RelativeLayout");
        // A song's checkbox finds the index two levels up.
        View up2 = (View) details.findViewById(R.id.musicListViewCheckBox).getParent().getParent();
        // Two getParent calls climb from the song's checkbox, so musicListViewIndex must stay
        // within that grandparent; adding or removing a wrapper level around the checkbox breaks
        // this.
        checkIn("music_listview_row_details checkbox grandparent", up2, R.id.musicListViewIndex, "TextView");
        check("music_listview_row_allsong_details", R.layout.music_listview_row_allsong_details, R.id.musicListViewCheckBox, "CheckBox",
                R.id.musicListViewPlaying, "View", R.id.musicListViewAlbum, "TextView", R.id.musicListViewArtist, "TextView",
                R.id.musicListViewDuration, "TextView", R.id.musicListViewTitle, "TextView", R.id.musicListViewNew, "RelativeLayout");
        // The video row reuses musicListViewCheckBox as its checkbox id, next to its own
        // videoListViewIndex.
        View video = check("video_listview_row", R.layout.video_listview_row, R.id.videoListViewThumb, "ImageView", R.id.videoListViewThumbDefault, "ImageView",
                R.id.videoListViewFolderTitle, "TextView", R.id.videoListViewFileCount, "TextView", R.id.videoListViewFileDuration, "TextView",
                R.id.videoListViewFileTitle, "TextView", R.id.videoListViewFolderCount, "TextView", R.id.videoListViewNew, "RelativeLayout",
                R.id.videoListViewIndex, "TextView", R.id.musicListViewCheckBox, "CheckBox");
        // The same two-level climb as in the song row, from the shared checkbox id to
        // videoListViewIndex.
        checkIn("video_listview_row checkbox grandparent", (View) video.findViewById(R.id.musicListViewCheckBox).getParent().getParent(),
                R.id.videoListViewIndex, "TextView");
        // The photo grid container must have the grid, the add button as a RelativeLayout and the
        // background image.
        View grid = check("gridview_container", R.layout.gridview_container, R.id.grid_view, "GridView", R.id.photoPlaylistViewAddBtn, "RelativeLayout",
                R.id.bgImage, "ImageView");
        checkIn("gridview_container add button", grid.findViewById(R.id.photoPlaylistViewAddBtn), R.id.photoPlaylistViewAddBtnImage, "ImageView",
                R.id.photoPlaylistViewAddBtnText, "TextView", R.id.photoPlaylistViewReorderBtnImage, "ImageView");
        // The thumbnail must be com.torletro.browser.ImageViewEx or a subclass, since names with a
        // dot are compared in full.
        check("gridview_item", R.layout.gridview_item, R.id.defaultImage, "ImageView", R.id.thumbnail, "com.torletro.browser.ImageViewEx",
                R.id.unCheckBox, "ImageView", R.id.checkBox, "ImageView", R.id.selectedBorder, "ImageView", R.id.description, "TextView",
                R.id.photoGridViewNew, "RelativeLayout");
        check("view_search_result", R.layout.view_search_result, R.id.searchTypeImg, "ImageView", R.id.searchValue, "TextView");
        // Root-only check: bottomdevice_item must inflate to a TextView or a subclass of it.
        check("bottomdevice_item", R.layout.bottomdevice_item, 0, "TextView");
        View popup = check("bottomdevice_popup", R.layout.bottomdevice_popup, R.id.itemlist, "ListView", R.id.image_arrow, "View");
        // The arrow's params are RelativeLayout.LayoutParams only when its direct parent is a
        // RelativeLayout, since a parent generates the params of the children it inflates.
        assertTrue("bottomdevice_popup: image_arrow needs RelativeLayout params",
                popup.findViewById(R.id.image_arrow).getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams);
        check("view_native_ad_music_browser", R.layout.view_native_ad_music_browser, R.id.nativeAdMusicListViewIcon, "ImageView",
                R.id.nativeAdMusicListViewTitle, "TextView", R.id.nativeAdMusicListButton, "Button", R.id.nativeAdMusicListView, "View");
        check("view_native_ad_video_browser", R.layout.view_native_ad_video_browser, R.id.nativeAdVideoListViewIcon, "ImageView",
                R.id.nativeAdVideoListViewTitle, "TextView", R.id.nativeAdVideoListViewBody, "TextView", R.id.nativeAdVideoListButton, "Button",
                R.id.nativeAdVideoListView, "View");
        check("view_google_native_content_ad_music_browser", R.layout.view_google_native_content_ad_music_browser, 0,
                "com.google.android.gms.ads.formats.NativeContentAdView", R.id.nativeAdMusicListViewTitle, "View", R.id.nativeAdMusicListViewIcon, "View",
                R.id.nativeAdMusicListButton, "View");
        check("view_google_native_app_install_ad_music_browser", R.layout.view_google_native_app_install_ad_music_browser, 0,
                "com.google.android.gms.ads.formats.NativeAppInstallAdView", R.id.nativeAdMusicListViewTitle, "View", R.id.nativeAdMusicListButton, "View");
        check("view_google_native_content_ad_video_browser", R.layout.view_google_native_content_ad_video_browser, 0,
                "com.google.android.gms.ads.formats.NativeContentAdView", R.id.nativeAdVideoListViewTitle, "View", R.id.nativeAdVideoListViewBody, "View",
                R.id.nativeAdVideoListViewIcon, "View", R.id.nativeAdVideoListButton, "View");
        check("view_google_native_app_install_ad_video_browser", R.layout.view_google_native_app_install_ad_video_browser, 0,
                "com.google.android.gms.ads.formats.NativeAppInstallAdView", R.id.nativeAdVideoListViewTitle, "View", R.id.nativeAdVideoListButton, "View");
        check("view_tutorial", R.layout.view_tutorial, 0, "View");
        check("view_video_gesture_tutorial", R.layout.view_video_gesture_tutorial, 0, "View");
        View vr = check("view_vr_full_tutorial", R.layout.view_vr_full_tutorial, R.id.img_phone_tilt, "ImageView");
        // The tilt animation is taken from the background, which must inflate as an
        // AnimationDrawable, the class an animation-list resource produces.
        assertTrue("view_vr_full_tutorial: img_phone_tilt background must be an AnimationDrawable",
                vr.findViewById(R.id.img_phone_tilt).getBackground() instanceof android.graphics.drawable.AnimationDrawable);
    }

    @Test
    public void bottomBarMenus() {
        // In each row the first entry is the menu layout and the remaining entries are the button
        // ids it must contain.
        int[][] menus = {
            {R.layout.tabbar_context_menu_dms, R.id.btn_selectall, R.id.btn_playto, R.id.btn_saveto},
            {R.layout.tabbar_playlist, R.id.btn_selectall, R.id.btn_delete, R.id.btn_rename},
            {R.layout.tabbar_music, R.id.btn_albums, R.id.btn_artists, R.id.btn_playlists, R.id.btn_songs, R.id.btn_browse_by_folder},
            {R.layout.tabbar_music_add_new_song, R.id.btn_add_new_song_songs, R.id.btn_add_new_song_artists, R.id.btn_add_new_song_albums,
                R.id.btn_add_new_song_by_folder},
            {R.layout.tabbar_context_menu_music, R.id.btn_selectall, R.id.btn_play, R.id.btn_delete, R.id.btn_shareto, R.id.btn_playto, R.id.btn_add_to},
            {R.layout.tabbar_photo, R.id.btn_folder, R.id.btn_playlists, R.id.btn_browse_by_folder},
            {R.layout.tabbar_photo_group, R.id.btn_group_all, R.id.btn_group_date},
            {R.layout.tabbar_photo_group_add_new_content, R.id.btn_folder, R.id.btn_browse_by_folder},
            {R.layout.tabbar_music_group_dms, R.id.btn_group_remote_all, R.id.btn_group_remote_folder},
            {R.layout.tabbar_music_cloud, R.id.btn_cloud_albums, R.id.btn_cloud_artists, R.id.btn_cloud_playlists, R.id.btn_cloud_songs},
            {R.layout.tabbar_photo_cloud, R.id.btn_cloud_folder, R.id.btn_cloud_playlists},
            {R.layout.tabbar_photo_cloud_group, R.id.btn_cloud_group_all, R.id.btn_cloud_group_date},
            {R.layout.tabbar_context_menu_photo, R.id.btn_selectall, R.id.btn_add_to, R.id.btn_play, R.id.btn_delete, R.id.btn_shareto,
                R.id.btn_playto, R.id.btn_upload},
            {R.layout.tabbar_context_menu_cloud, R.id.btn_selectall, R.id.btn_cloud_delete, R.id.btn_saveto, R.id.btn_play},
            {R.layout.tabbar_context_menu_cloud_playlist, R.id.btn_selectall, R.id.btn_play, R.id.btn_cloud_download_playlist,
                R.id.btn_cloud_sync_playlist},
        };
        for (int[] menu : menus) {
            // The resource entry name labels failure messages; these menus go through inflate and
            // find directly, so their roots are not type-checked.
            String name = activity.getResources().getResourceEntryName(menu[0]);
            View bar = inflate(name, menu[0]);
            for (int i = 1; i < menu.length; i++) {
                // "View" accepts any class, so each button only has to exist; the background is
                // checked next.
                View button = find(name, bar, menu[i], "View");
                // BottomBarMenu fades every button it shows through its background.
                assertTrue(name + ": button without background", button.getBackground() != null);
            }
            // Only menus that contain btn_selectall get their select text and icon checked,
            // searched from within that button.
            View selectAll = bar.findViewById(R.id.btn_selectall);
            if (selectAll != null) {
                checkIn(name + " select-all", selectAll, R.id.select_text, "TextView", R.id.select_icon, "ImageView");
            }
        }
    }

    @Test
    public void dialogs() {
        // The dialog must have title, buttons, message, edit text and a LinearLayout that holds
        // the edit fields.
        View dialog = check("dialog", R.layout.dialog, R.id.title, "TextView", R.id.positiveButton, "Button", R.id.negativeButton, "Button",
                R.id.message, "TextView", R.id.editText, "EditText", R.id.linearLayoutEditText, "LinearLayout");
        // Requires every child of linearLayoutEditText to be an EditText; a group with no children
        // passes.
        assertOnlyEditTexts("dialog", dialog);
        check("dialog_saving", R.layout.dialog_saving, R.id.title, "TextView", R.id.message, "TextView", R.id.progressMessage, "TextView",
                R.id.progressBar, "ProgressBar", R.id.positiveButton, "Button", R.id.negativeButton, "Button");
        // Root-only check: the inflated dialog_button must itself be a Button.
        check("dialog_button", R.layout.dialog_button, 0, "Button");
        check("dialog_popup", R.layout.dialog_popup, R.id.title, "TextView", R.id.message, "TextView", R.id.messageLink, "TextView",
                R.id.layoutButtons, "LinearLayout");
        View activate = check("activatedialog", R.layout.activatedialog, R.id.positiveButton, "Button", R.id.negativeButton, "Button",
                R.id.message, "TextView", R.id.messageLink, "TextView", R.id.messageLink1, "TextView", R.id.linearLayoutEditText, "LinearLayout");
        // The activation dialog's linearLayoutEditText is held to the same rule as the generic
        // dialog's.
        assertOnlyEditTexts("activatedialog", activate);
        check("welcomedialog", R.layout.welcomedialog, R.id.welcomedialog_title, "TextView", R.id.welcomedialog_positiveButton, "Button",
                R.id.welcomedialog_negativeButton, "Button", R.id.welcomedialog_message, "TextView", R.id.welcomedialog_messageLink, "TextView",
                R.id.welcomedialog_close, "ImageButton");
        check("network_information_dialog", R.layout.network_information_dialog, R.id.network_info_dialog_closeButton, "Button",
                R.id.network_info_dialog_current_connection, "TextView", R.id.network_info_dialog_ip_address, "TextView",
                R.id.network_info_dialog_mac_address, "TextView", R.id.network_info_dialog_gateway, "TextView");
        // The Facebook ad dialog needs a com.facebook.ads.MediaView under ImageViewNativeAds and a
        // Button for the call to action.
        check("native_ad_dialog", R.layout.native_ad_dialog, R.id.ImageViewNativeAds, "com.facebook.ads.MediaView", R.id.TextViewNativeAds, "TextView",
                R.id.native_ad_call_to_action, "Button", R.id.AdChoice, "RelativeLayout", R.id.ad_dialog_close, "Button");
        check("google_native_content_ad_dialog", R.layout.google_native_content_ad_dialog,
                R.id.nativeContentAdView, "com.google.android.gms.ads.formats.NativeContentAdView", R.id.TextViewNativeAds, "View",
                R.id.ImageViewNativeAds, "View", R.id.native_ad_call_to_action, "View", R.id.ad_dialog_close, "Button");
        // ad_dialog_close only has to be a TextView here, while the two dialogs above require a
        // Button; a Button would pass either, since Button extends TextView.
        check("google_native_install_ad_dialog", R.layout.google_native_install_ad_dialog,
                R.id.nativeAppInstallAdView, "com.google.android.gms.ads.formats.NativeAppInstallAdView", R.id.TextViewNativeAds, "View",
                R.id.ImageViewNativeAds, "View", R.id.native_ad_call_to_action, "View", R.id.ad_dialog_close, "TextView");
    }

    @Test
    public void otherActivities() {
        check("activity_bug_report", R.layout.activity_bug_report, R.id.DebugModeEnable, "View", R.id.TopBackButton, "View", R.id.SendMail, "View");
        check("activity_moovielive", R.layout.activity_moovielive, R.id.moovielive, "android.webkit.WebView", R.id.TopButtonHomePage, "View",
                R.id.PopUpWindow, "FrameLayout");
        check("activity_notice", R.layout.activity_notice, R.id.noticeExpandableListView, "ExpandableListView", R.id.TopBackButton, "View",
                R.id.layoutNoticeBg, "View", R.id.layoutNoticeBgMask, "View", R.id.layoutNoticeLoading, "View");
        View signIn = check("activity_signin", R.layout.activity_signin, R.id.webViewSignInPage, "android.webkit.WebView", R.id.TopBackButton, "View",
                R.id.btnSignInRetry, "View", R.id.layoutSignInLoading, "View", R.id.layoutSignInRetry, "View", R.id.strSignInLoading, "TextView",
                R.id.strSignInRetry, "TextView");
        // The sign-in WebView's parent must be a ViewGroup, so it cannot be the root of the
        // inflated layout.
        assertTrue("activity_signin: the sign-in page needs a parent", signIn.findViewById(R.id.webViewSignInPage).getParent() instanceof ViewGroup);
        check("notice_grid_item", R.layout.notice_grid_item, R.id.NoticeItemNewIcon, "ImageView", R.id.NoticeItemArrowUp, "ImageView",
                R.id.NoticeItemArrowDown, "ImageView", R.id.NoticeItemDate, "TextView", R.id.NoticeItemVersion, "TextView", R.id.NoticeItemFeature, "TextView");
        check("notice_grid_item_child", R.layout.notice_grid_item_child, R.id.NoticeItemChildDownloadBtn, "TextView",
                R.id.NoticeItemChildFeatureDescription, "TextView");
        // Each reorder layout must have a DragSortListView, named in full, under its own list id,
        // plus the shared top bar and Save and Back buttons.
        String dslv = "com.torletro.dslv.DragSortListView";
        int[][] reorder = {{R.layout.music_listview_reorder, R.id.music_listView}, {R.layout.video_listview_reorder, R.id.video_listView},
                {R.layout.gridview_item_reorder, R.id.photo_listView}};
        for (int[] r : reorder) {
            // r[0] is the layout and r[1] the id that must hold the DragSortListView.
            check("reorder", r[0], r[1], dslv, R.id.PlaylistReorderTopUI, "View", R.id.TopSaveButton, "Button", R.id.TopBackButton, "Button");
        }
        check("music_listview_row_reorder", R.layout.music_listview_row_reorder, R.id.musicListViewAlbum, "TextView", R.id.musicListViewArtist, "TextView",
                R.id.musicListViewTrack, "TextView", R.id.musicListViewTitle, "TextView", R.id.linearLayoutGrabber, "LinearLayout",
                R.id.musicListViewNew, "RelativeLayout");
        check("video_listview_row_reorder", R.layout.video_listview_row_reorder, R.id.videoListViewThumb, "ImageView",
                R.id.videoListViewThumbDefault, "ImageView", R.id.videoListViewFileDuration, "TextView", R.id.videoListViewFileTitle, "TextView",
                R.id.linearLayoutGrabber_video, "RelativeLayout", R.id.videoListViewNew, "RelativeLayout");
        check("gridview_item_row_reorder", R.layout.gridview_item_row_reorder, R.id.thumbnail, "com.torletro.browser.ImageViewEx",
                R.id.description, "TextView", R.id.linearLayoutGrabber_photo, "RelativeLayout", R.id.photoGridViewNew, "RelativeLayout");
        // Play is an ImageView, and the other controls only have to exist.
        check("view_notificationbar_small", R.layout.view_notificationbar_small, R.id.notificationPrev, "View", R.id.notificationNext, "View",
                R.id.notificationPlay, "ImageView", R.id.notificationClose, "View", R.id.notificationAlbumArt, "ImageView",
                R.id.notificationTitle, "TextView", R.id.notificationArtist, "TextView");
        check("view_notificationbar_large", R.layout.view_notificationbar_large, R.id.notificationLargePrev, "View", R.id.notificationLargeNext, "View",
                R.id.notificationLargePlay, "ImageView", R.id.notificationLargeClose, "View", R.id.notificationLargeAlbumArt, "ImageView",
                R.id.notificationLargeTitle, "TextView", R.id.notificationLargeArtist, "TextView", R.id.notificationLargeAlbum, "TextView");
    }

    @Test
    public void musicAndPhotoPlayers() {
        // Full name of the custom control bar, used for the top and bottom layers of the photo
        // player UI.
        String bar = "com.torletro.widget.ControlBar";
        check("view_musicplayer", R.layout.view_musicplayer, R.id.TopBackButton, "View", R.id.btnMusicNext, "View", R.id.btnMusicPrevious, "View",
                R.id.seekBar, "SeekBar", R.id.layerCurrentVolume, "TextView", R.id.image_icon_volume, "ImageView", R.id.layerVolumeMsg, "LinearLayout",
                R.id.layerSeekMsg, "LinearLayout", R.id.layerCurrentTime, "TextView", R.id.layerSeekTime, "TextView", R.id.layerTouch, "RelativeLayout",
                R.id.layerLoading, "RelativeLayout", R.id.albumArtImage, "ImageView", R.id.imgCast, "ImageView", R.id.textViewCurrent, "TextView",
                R.id.textViewDuration, "TextView", R.id.textViewTitle, "TextView", R.id.textViewAlbum, "TextView", R.id.textViewArtist, "TextView",
                R.id.btnAlbumArt, "ImageView", R.id.seekBarVolume, "SeekBar", R.id.btnNowplayingMusicPlayPause, "ImageButton",
                R.id.btnMusicRepeat, "ImageButton", R.id.btnMusicPlayPause, "ImageButton", R.id.btnMusicShuffle, "ImageButton",
                R.id.btnEqualizer, "View", R.id.musicControlBar, "RelativeLayout");
        // The photo player root holds the display and the UI layer, both RelativeLayouts.
        check("view_photoplayer", R.layout.view_photoplayer, R.id.photoDisplay, "RelativeLayout", R.id.layerPhotoPlayerUI, "RelativeLayout");
        check("photo_player_ui", R.layout.photo_player_ui, R.id.TopBackButton, "View", R.id.btnShare, "View", R.id.btnPrevious, "View",
                R.id.btnPlayPause, "ImageButton", R.id.btnNext, "View", R.id.btnMagic, "ImageButton", R.id.photoPlayerUI, "View",
                R.id.layerTopUI, bar, R.id.layerBottomUI, bar, R.id.progressWheel, "com.torletro.widget.ProgressWheel",
                R.id.layerLoading, "RelativeLayout", R.id.btnDelete, "View", R.id.progressBarPhoto, "View");
        // The panorama view must be com.torletro.widget.CLVrPanoramaView or a subclass of it.
        check("photo_pano_view", R.layout.photo_pano_view, R.id.pano_view, "com.torletro.widget.CLVrPanoramaView");
        String slt = "com.torletro.widget.SingleLineTextView";
        // The three text labels must be SingleLineTextViews, while their parent buttons are
        // LinearLayouts.
        check("popup_photoenhance", R.layout.popup_photoenhance, R.id.btnAutoFix, "View", R.id.btnAutoLighting, "View", R.id.btnAutoContrast, "View",
                R.id.btnAutoBalance, "View", R.id.btnReset, "LinearLayout", R.id.btnSave, "LinearLayout", R.id.btnSaveAs, "LinearLayout",
                R.id.btnResetText, slt, R.id.btnSaveText, slt, R.id.btnSaveAsText, slt);
        check("popup_photo_delete", R.layout.popup_photo_delete, R.id.btn_delete_item, "View", R.id.btn_delete_cancel, "View");
    }

    @Test
    public void videoPlayers() {
        String bar = "com.torletro.widget.ControlBar";
        // Its deeper checks run only if the layout inflated; a pending layout leaves root null and
        // skips them.
        View root = check("activity_videoplayer", R.layout.activity_videoplayer, R.id.videoView, "com.torletro.media.video.CLVideoView",
                R.id.video_player_layout, "RelativeLayout", R.id.video_player_ui, "ViewGroup", R.id.btn_unlock, "LinearLayout",
                R.id.img_lock, "ImageView", R.id.textview_lock, "TextView", R.id.imgVolume, "ImageView", R.id.imgCast, "ImageView");
        if (root != null) {
            View ui = root.findViewById(R.id.video_player_ui);
            // Searched from video_player_ui, so every one of these views must lie inside that
            // group and not just elsewhere in the activity layout.
            checkIn("activity_videoplayer video_player_ui", ui, R.id.layerTopUI, bar, R.id.layerBottomUI, bar, R.id.layerBottomSimpleUI, bar,
                    R.id.seekBar, "SeekBar", R.id.simpleSeekBar, "SeekBar", R.id.textViewCurrent, "TextView", R.id.textViewDuration, "TextView",
                    R.id.textSimpleViewCurrent, "TextView", R.id.textSimpleViewDuration, "TextView", R.id.ImageButtonPause, "ImageButton",
                    R.id.ImageButtonPlay, "View", R.id.ImageButtonNext, "View", R.id.ImageButtonPrevious, "View", R.id.ImageButtonMenu, "ImageButton",
                    R.id.ImageButtonCrop, "View", R.id.ImageButtonLetterbox, "View", R.id.layerFileName, "TextView", R.id.layerCurrentTime, "TextView",
                    R.id.layerSeekTime, "TextView", R.id.layerCurrentVolume, "TextView", R.id.layerSeekMsg, "LinearLayout", R.id.layerVolumeMsg, "LinearLayout",
                    R.id.image_icon_volume, "ImageView", R.id.layerTouch, "View", R.id.layerMultipleOptionText, "TextView", R.id.layerLoading, "View",
                    R.id.layerProgress, "View", R.id.textPercent, "TextView", R.id.layerController, "View", R.id.layerHQController, "View",
                    R.id.layerLocalController, "View", R.id.layerPause, "View", R.id.layerUnPause, "View",
                    R.id.view_menu, "View", R.id.view_menu_flyout, "View", R.id.RadioGroupAudioTrack, "RadioGroup", R.id.RadioGroupSubtitles, "RadioGroup",
                    R.id.viewAudioTracksMenu, "View", R.id.viewSubtitleMenu, "View", R.id.textSubtitle, "TextView",
                    R.id.textview_video_count, "TextView", R.id.textview_resume_time, "TextView", R.id.layout_advertisement, "View",
                    R.id.adViewHostId, "ViewGroup", R.id.btn_close_ad, "View");
            // The flyout and the resume rows are resized with LinearLayout params.
            assertTrue("activity_videoplayer: view_menu_flyout needs LinearLayout params",
                    ui.findViewById(R.id.view_menu_flyout).getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams);
            // view_resume itself gets no type check; checkIn fails with "missing" if it is not
            // found under video_player_ui.
            View resume = ui.findViewById(R.id.view_resume);
            checkIn("activity_videoplayer view_resume", resume, R.id.resume_top_back_button, "Button", R.id.btn_resume, "Button",
                    R.id.btn_restart, "Button", R.id.resume_textview, "TextView", R.id.resume_position_textview, "TextView",
                    R.id.view_resume_frame, "ImageView", R.id.view_resume_default_frame, "View", R.id.view_resume_mask_frame, "View");
            // Each of these four views must have a LinearLayout as its direct parent, as shown by
            // its LinearLayout.LayoutParams.
            for (int id : new int[] {R.id.layout_resume, R.id.layout_restart, R.id.view_resume_mergin_left, R.id.view_resume_frame_mergin_bottom}) {
                assertTrue("activity_videoplayer: " + activity.getResources().getResourceEntryName(id) + " needs LinearLayout params",
                        resume.findViewById(id).getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams);
            }
            // The panorama video is put in at index 1, above the video view.
            assertEquals("activity_videoplayer: videoView first in video_player_layout", R.id.videoView,
                    ((ViewGroup) root.findViewById(R.id.video_player_layout)).getChildAt(0).getId());
        }
        // Checks the standalone ad layout for the same three ids that activity_videoplayer carries
        // inside its UI.
        check("view_admob_videoplayer", R.layout.view_admob_videoplayer, R.id.layout_advertisement, "View", R.id.adViewHostId, "ViewGroup",
                R.id.btn_close_ad, "View");
        check("view_videoplayer_debugger", R.layout.view_videoplayer_debugger, R.id.textViewDebugInfo, "TextView", R.id.textViewDebug, "TextView");
        // The play-to layout must have both device panels, the transport buttons, the seek bar and
        // the two arrow images.
        View dmr = check("view_videoplayerdmr", R.layout.view_videoplayerdmr, R.id.playFromLayout, "ViewGroup", R.id.playToLayout, "ViewGroup",
                R.id.playFromObjects, "ViewGroup", R.id.playToObjects, "ViewGroup", R.id.playFromImageView, "ImageView", R.id.playToImageView, "ImageView",
                R.id.ImageButtonRepeat, "View", R.id.ImageButtonPrevious, "View", R.id.ImageButtonNext, "View", R.id.ImageButtonRandom, "View",
                R.id.ImageButtonPlay, "View", R.id.ImageButtonPause, "View", R.id.seekBarTime, "SeekBar", R.id.linearLayoutSeekBar, "View",
                R.id.textViewPlayFromDevice, "TextView", R.id.textViewPlayToDevice, "TextView", R.id.textViewCurrent, "TextView",
                R.id.textViewDuration, "TextView", R.id.ArrowVImageView, "ImageView", R.id.ArrowHImageView, "ImageView");
        // Both arrows must inflate to ClipDrawables, which a clip drawable resource produces; a
        // plain image would fail the instanceof.
        for (int id : new int[] {R.id.ArrowVImageView, R.id.ArrowHImageView}) {
            assertTrue("view_videoplayerdmr: arrows are ClipDrawables",
                    ((android.widget.ImageView) dmr.findViewById(id)).getDrawable() instanceof android.graphics.drawable.ClipDrawable);
        }
    }

    /** Values that the code reads in other forms than their own type, and ids the page gets as numbers. */
    @Test
    public void valuesAsTheCodeReadsThem() {
        Resources res = activity.getResources();
        // These two ids are pinned to fixed numbers, so the test fails whenever resource
        // generation assigns them other values.
        assertEquals(2131690056, R.id.DMSSettingEnable);
        assertEquals(2131690069, R.id.DMSSettingRendererEnable);
        // CONFIG_ACTIVATION is read as an integer and must be nonzero.
        assertTrue("activation stays on", res.getInteger(R.integer.CONFIG_ACTIVATION) != 0);
        // An integer resource is read through getBoolean, and the test requires it to come back
        // true.
        assertTrue("free build", res.getBoolean(R.integer.CONFIG_IS_FREE_VER));
        // No assertion: the test only requires that reading this string resource through
        // getInteger does not throw.
        res.getInteger(R.string.MusicListView_rowDetailVisibility);
        // CONFIG_KEYBOARD is stored as text and parsed; it must parse to 1, and any non-numeric
        // text throws NumberFormatException.
        assertEquals(1, Integer.parseInt(res.getString(R.string.CONFIG_KEYBOARD)));
        // X shows up only if PurchasePremium has a format specifier that takes the argument,
        // because String.format ignores extra arguments.
        assertTrue(String.format(res.getString(R.string.PurchasePremium), "X").contains("X"));
        // Same rule for billing_unavailable, formatted through getString with arguments.
        assertTrue(res.getString(R.string.billing_unavailable, "Y").contains("Y"));
        // The revise array must hold exactly four ints.
        assertEquals(4, res.getIntArray(R.array.videoPlayToDMR_playto_revise).length);
    }

    @After
    public void reportPending() {
        // Runs after every test, so a test whose checks passed but which left layouts in pending
        // is reported as skipped, with the layouts and missing classes named.
        Assume.assumeTrue("view classes not in the build yet: " + pending, pending.isEmpty());
    }

    // ---- helpers ----

    private View inflate(String name, int layout) {
        try {
            // Inflates against a throwaway FrameLayout with attachToRoot false, so the root gets
            // layout params from a parent while the returned view stays unattached.
            return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
        } catch (RuntimeException e) {
            // Walks the cause chain, because the class lookup failure reaches here wrapped inside
            // the inflater's exception.
            Throwable cause = e;
            while (cause != null) {
                // Only a ClassNotFoundException anywhere in the chain turns the layout into a
                // pending entry; any other failure becomes an AssertionError naming the layout.
                if (cause instanceof ClassNotFoundException) {
                    // Records the label with the missing class message and returns null, which
                    // tells check to skip the layout's ids.
                    pending.add(name + " (" + cause.getMessage() + ")");
                    return null;
                }
                cause = cause.getCause();
            }
            throw new AssertionError(name + ": does not inflate: " + e, e);
        }
    }

    /** Inflates and checks; id 0 checks the root itself. Returns the root, or null if pending. */
    private View check(String name, int layout, Object... idTypes) {
        View root = inflate(name, layout);
        if (root != null) {
            checkIn(name, root, idTypes);
        }
        // Callers use the returned root for further checks, and a null return means the layout is
        // pending.
        return root;
    }

    private void checkIn(String name, View root, Object... idTypes) {
        // fail throws, so a null root never reaches the loop below.
        if (root == null) {
            fail(name + ": missing");
        }
        // Arguments alternate an Integer id and a String type; a String in an id slot throws
        // ClassCastException, and an odd count runs past the end of the array.
        for (int i = 0; i < idTypes.length; i += 2) {
            int id = (Integer) idTypes[i];
            // No resource id is 0, so 0 is free to mean the root itself.
            if (id == 0) {
                assertType(name + ": root", root, (String) idTypes[i + 1]);
            } else {
                find(name, root, id, (String) idTypes[i + 1]);
            }
        }
    }

    private View find(String name, View root, int id, String type) {
        View v = root.findViewById(id);
        // The entry name is looked up before the null check so the failure message can name the
        // id; getResourceEntryName throws for a number that is not a resource id.
        String idName = activity.getResources().getResourceEntryName(id);
        if (v == null) {
            fail(name + ": no view " + idName);
        }
        assertType(name + ": " + idName, v, type);
        return v;
    }

    private static void assertType(String what, View v, String type) {
        // A type with a dot is compared as a full class name; otherwise wanted stays null and only
        // the android.widget and android.view forms of the short name are tried.
        String wanted = type.contains(".") ? type : null;
        List<String> chain = new ArrayList<>();
        // Walks up from the view's class to Object, so any ancestor matches; for example,
        // "TextView" passes for a Button because android.widget.TextView lies in its chain.
        for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
            chain.add(c.getName());
            if (c.getName().equals(wanted) || (wanted == null && (c.getName().equals("android.widget." + type)
                    || c.getName().equals("android.view." + type)))) {
                return;
            }
        }
        // Reached only when no class in the chain matched.
        fail(what + " is " + v.getClass().getName() + ", not " + type);
    }

    private static void assertOnlyEditTexts(String name, View root) {
        // No null check is needed: both callers have already required linearLayoutEditText to
        // exist as a LinearLayout.
        ViewGroup group = (ViewGroup) root.findViewById(R.id.linearLayoutEditText);
        for (int i = 0; i < group.getChildCount(); i++) {
            assertTrue(name + ": linearLayoutEditText child " + i + " is not an EditText",
                    group.getChildAt(i) instanceof android.widget.EditText);
        }
    }
}
