/*
 * Connects page controllers to a JavaScript-driven UI. setup() creates one PageView per PageType,
 * registers most of them as JavaScript interfaces, fills the shared ItemStyleRegistry and binds
 * the view pager. pushView, popView and replaceView keep a stack of page labels. navigateTo then
 * switches currentPage and currentController, deactivates the pages of the old page list,
 * activates the new ones and rebuilds the pager through setupRelatedViews. A configuration change
 * tears down the cached views and rebuilds the pager at the saved position. Upload, download and
 * delete progress appear as native dialogs, whose showing flags are shared by the pop methods and
 * the transfer listeners.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torletro.browser.BrowserPresenter;
import com.torletro.browser.ContentBrowser;
import com.torletro.media.MediaSource;
import com.torletro.network2.ResultCallback2;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.media2.FolderStyle;
import com.torletro.media2.GridMetrics;
import com.torletro.media2.ItemStyleRegistry;
import com.torletro.media2.LayoutStyle;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.download.DownloadObserver;
import com.torletro.spark.download.TransferListener;
import com.torletro.spark.upload.AutoUploader;
import com.torletro.spark.upload.StartMode;
import com.torletro.spark.upload.UploadManager;
import com.torletro.util.FlurryLogger;
import com.torletro.viewpager.CustomViewPager;
import com.torletro.viewpager.ViewListAdapter;
import com.torletro.widget.DialogBridge;
import com.torletro.widget.MediaControllerProvider;
import com.torletro.widget.SearchModes;
import com.torletro.wonton.CloudPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the pager of pages and the PageView for each PageType. It also keeps the navigation
 * stack driven from JavaScript, the shared grid styles, and the state of the transfer progress
 * dialogs.
 */
public class LayoutManager implements MediaControllerProvider {
	static final String TAG = LayoutManager.class.getSimpleName();

    HufHost hufHost = null;
    /**
     * currentPage and currentController are set together only in navigateTo. The controller is
     * whatever controllers holds for that page, so it can be null. Both start null until the first
     * navigation.
     */
    PageType currentPage = null;
    PageView currentController = null;
    /**
     * Position of currentPage within getPageList(currentPage), recomputed by setupRelatedViews. It
     * is 1 when Home is put in front of a browser page and 0 otherwise. Many actions scroll the
     * pager back to it.
     */
    int currentIndex = 0;
    /**
     * Pager position saved from pageChangeListener.lastPosition before a configuration change.
     * setupRelatedViews restores it while configChanging is true.
     */
    private int pendingIndex = 0;
    /**
     * While true, activateControllers and navigateTo neither activate nor deactivate the Home
     * controller. Every other page is handled as usual.
     */
    public boolean mIsEnterFromMainPage = false;

    /**
     * Keyed by PageType. Inflated page views are kept here so later calls reuse the same
     * View. It is cleared on configuration change so that pages inflate again for the new
     * orientation.
     */
    private ConcurrentHashMap viewCache = new ConcurrentHashMap();
    /**
     * Keyed by PageType, holding the PageView for that page. It is filled in setup() and
     * emptied in release(), so lookups return null before setup and after release.
     */
    ConcurrentHashMap controllers = new ConcurrentHashMap();

    /**
     * Both are replaced by setupPager, which runs once in setup and again on every configuration
     * change, so references to an older adapter go stale.
     */
    CustomViewPager pager = null;
    ViewListAdapter pagerAdapter = null;
    private HomePageChangeListener pageChangeListener = null;
    /**
     * True only while onConfigurationChanged runs. It is passed to loadBackground, and it makes
     * setupRelatedViews select pendingIndex instead of currentIndex.
     */
    private boolean configChanging = false;
    /**
     * Read from the resources in the constructor and updated on each configuration change. It
     * picks the side panel width: 0.65 of the page in landscape, 0.85 otherwise.
     */
    int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Acquired in the constructor, then released and set to null in release(). doPostSignInProcess
     * checks it for null before use.
     */
    CloudManager mediaCloud;
	/**
	 * Stored by onCLCloudSelected before sign-in starts. doPostSignInProcess runs it once and
	 * clears it.
	 */
	private Runnable postSignInWorker;

	/**
	 * Each flag is set when its dialog is shown and cleared on cancel, stop or dismissal at
	 * completion. The animated progress callbacks refresh a dialog only while its flag is set, so
	 * a dialog the user closed is not reopened by later events.
	 */
	boolean uploadDialogShowing = false;
	boolean downloadDialogShowing = false;
	private boolean deleteDialogShowing = false;

    /**
     * These positions are only stored and returned through the getters and setters at the end of
     * the class. Nothing else here reads them.
     */
    private int lastPhotoPlaybackIndex = 0;
    private int lastPhotoFolderIndex = 0;
    private int lastSongPlaybackIndex = 0;
    private int lastSongPlayedIndexByAlbumOrArtist = 0;
    private int lastMusicFolderIndex = 0;
    private int lastVideoPlaybackIndex = 0;
    private int lastVideoFolderIndex = 0;

	/**
	 * Written from JavaScript through setAddMode and passed on with every setDomVisibility call to
	 * the current controller.
	 */
	boolean addMode = false;

	/**
	 * Reads the starting orientation from the host's resources, so the host must be able to supply
	 * them. setup() must still run before any page, pager or style exists.
	 */
	public LayoutManager(HufHost host) {
		hufHost = host;
		mediaCloud = CloudManager.acquire(hufHost);
        orientation = hufHost.getResources().getConfiguration().orientation;
	}

    /**
     * Showing looks up SidePanel in the current page list, and hiding uses currentIndex. A
     * negative index leaves the pager where it is, and both moves are animated. getPageList
     * contains SidePanel only when it is currentPage itself.
     */
    public void showSidePanel(boolean show) {
        int index = getPageList(currentPage).indexOf(PageType.SidePanel);
        if (!show) index = currentIndex;
        if (index < 0) return;
        pager.setCurrentItem(index, true);
    }

    /**
     * Walks the tree depth first and clears the callbacks of background drawables and ImageView
     * drawables, so those drawables no longer refer back to their views. AdapterView subtrees are
     * neither walked nor emptied, since AdapterView rejects removeAllViews.
     */
    private void recycleViewTree(View view, boolean removeChildren) {

        if (view == null)
            return;

        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        if ((view instanceof ImageView) && ((ImageView)view).getDrawable() != null) {
            ((ImageView)view).getDrawable().setCallback(null);
        }

        if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                recycleViewTree(((ViewGroup)view).getChildAt(i), removeChildren);

            if (removeChildren)
                ((ViewGroup)view).removeAllViews();
        }
    }

    @Override
    public PageView getCurrentController() {
        return this.currentController;
    }
    
    /**
     * Needs a page to have been navigated to, because currentPage starts null and .label would
     * then throw.
     */
    public String getCurrentControllerName() {
        return currentPage.label;
    }
    
    /**
     * Compares the current page's label text with the constant's name rather than comparing enum
     * identity.
     */
    public boolean isCurrentVideoBrowser(){
    	return currentPage != null && PageType.VideoBrowser.name().equals(currentPage.label);
    }
    
    public boolean isCurrentPhotoBrowser(){
    	return currentPage != null && PageType.PhotoBrowser.name().equals(currentPage.label);
    }
    /**
     * False when there is no controller or it is not a ContentBrowser. Otherwise it is true only
     * when the browser's source is MediaSource.Local.
     */
    public boolean isCurrentLocalMedia() {
    	if (currentController != null && currentController instanceof ContentBrowser){
    		ContentBrowser cb = (ContentBrowser) currentController;
    		return cb.getMediaSource() == MediaSource.Local;
    	}
    	return false;
    }
    /**
     * Gives the current controller as a ContentBrowser only for the photo, music and video browser
     * pages. Any other page gives null, and so does a failed cast, which is caught and logged.
     */
    public ContentBrowser getCurrentContentBrowserController(){
    	try {
    		if (currentPage != null && (PageType.PhotoBrowser.equals(currentPage) ||
    			PageType.MusicBrowser.equals(currentPage) ||
    			PageType.VideoBrowser.equals(currentPage))){

    			return (ContentBrowser) currentController;
    		}
    	} catch (Throwable e) {Log.e(TAG, "getCurrentContentBrowserController: Error, may ClassCastException");}
    	
    	return null;
    }

    /**
     * Returns the same cached view that inflateView and the pager use, so there is one instance
     * per PageType until viewCache is cleared.
     */
    public View getViwByNameByActivity(PageType name) {
        return inflateView(name);
    }

    /**
     * Inflates at most once per PageType and caches the result. A null name, a layoutRes of
     * 0 or below, or a failed inflation all give null, and a failure is not cached, so it is
     * retried on the next call.
     */
    protected final View inflateView(PageType name) {
        View view = null;
        if (name != null && name.layoutRes > 0) {
            view = (View) viewCache.get(name);
            if (view == null) {
                try {
                    // Inflated without a parent, so the view gets no layout params from a
                    // container until the pager adapter adds it.
                    view = hufHost.getLayoutInflater().inflate(name.layoutRes, null);
                    if (view != null) {
                        viewCache.put(name, view);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "getViewByName: Error: No view for name: " + name.label);
                }
            }
        }
        return view;
    }

    /**
     * A missing entry only logs a warning and returns null, so callers check the result. A null
     * name throws NullPointerException, since ConcurrentHashMap rejects null keys.
     */
    public PageView getController(PageType name) {
        PageView controller = (PageView) controllers.get(name);
        if (controller == null) {
            Log.w(TAG, "getControllerById: Error: No controller for name: " + name.label);
        }
        return controller;
    }

    /**
     * The GL view is detached first. Each PageView is then released and the map cleared, the
     * current page's cached view tree is unhooked and emptied, and the cloud manager is released.
     * Afterwards getController returns null for every page.
     */
    @Override public void release() {
    	BrowserPresenter.detachGLView();
    	
        for (PageView pageView : (Collection<PageView>) controllers.values()) {
            pageView.release();
        }
        controllers.clear();

        Log.w(TAG, "start unbinddrawables...");
        recycleViewTree(inflateView(currentPage), true);

        if (mediaCloud != null) {
        	mediaCloud.release();
        	mediaCloud = null;
        }
        
        System.gc();
    }

    /**
     * Creates a new adapter and a new change listener on each call and binds them to the
     * pagesLayer view of the host layout. The pager is empty until setupRelatedViews fills it. The
     * page transformer is installed only from API level 11.
     */
    private void setupPager() {
    	pagerAdapter = new ViewListAdapter();
        pager = (CustomViewPager) hufHost.findViewById(R.id.pagesLayer);
        pager.setAdapter(pagerAdapter);
        if (Build.VERSION.SDK_INT >= 11) {
            pager.setPageTransformer(true, new SidePanelTransformer(this));
        }

        pageChangeListener = new HomePageChangeListener(this);
        pager.setOnPageChangeListener(pageChangeListener);
    }
    
    /**
     * Must run once before any navigation, after the host layout with pagesLayer and gl_temp is in
     * place. It builds the pager, registers a PageView for each of thirteen page types and exposes
     * the first nine to JavaScript under fixed names. It then fills the shared style registry and
     * attaches the GL view for BrowserPresenter. The last four controllers are not registered as
     * JavaScript interfaces.
     */
    public void setup(PhotoPlayer photoPlayer, SurfaceView surfacePhotoPlayer) {
        Log.v(TAG, "setupPhotoPlayer");
        
        // pager
    	setupPager();

        // other controllers

		controllers.put(PageType.Home, new TabPage(hufHost));
		// Each registration reads the controller back through getController, so the put must come
		// first or null would be passed.
		hufHost.addJavascriptInterface(getController(PageType.Home), "HUFHOMECONTROLLER");

		controllers.put(PageType.About, new AboutPageController(hufHost));
		hufHost.addJavascriptInterface(getController(PageType.About), "HUFABOUTCONTROLLER");

		controllers.put(PageType.DMSSetting, new SettingsPage(hufHost));
		hufHost.addJavascriptInterface(getController(PageType.DMSSetting), "HUFDMSSETTINGCONTROLLER");

        controllers.put(PageType.PhotoBrowser, new PhotoBrowserController(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.PhotoBrowser), "HUFPHOTOBROWSERCONTROLLER");

        controllers.put(PageType.MusicBrowser, new MusicBrowserPage(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.MusicBrowser), "HUFMUSICBROWSERCONTROLLER");

        controllers.put(PageType.VideoBrowser, new VideoBrowserController(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.VideoBrowser), "HUFVIDEOBROWSERCONTROLLER");

        controllers.put(PageType.PhotoPlayer, new PhotoPlayerController(hufHost, photoPlayer, surfacePhotoPlayer));
        hufHost.addJavascriptInterface(getController(PageType.PhotoPlayer), "HUFPHOTOPLAYERCONTROLLER");
            
        controllers.put(PageType.VideoPlayerDMR, new PlayerDmrController(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.VideoPlayerDMR), "HUFVIDEOPLAYERDMRCONTROLLER");

        controllers.put(PageType.MusicPlayer, new MusicPlayerLayout(hufHost));
        hufHost.addJavascriptInterface(getController(PageType.MusicPlayer), "HUFMUSICPLAYERCONTROLLER");

		controllers.put(PageType.CloudSetting, new CloudSettingLayout(hufHost));
		controllers.put(PageType.VideoSetting, new VideoSettingController(hufHost));
		controllers.put(PageType.SidePanel, new MediaLocationPanel(hufHost));
		controllers.put(PageType.BackgroundSetting, new BackgroundSettingController(hufHost));

        // styles
        Resources resources = App.getAppResources();

        ItemStyleRegistry registry = ItemStyleRegistry.getInstance();
        
        // The base style. The other item styles are built from it, or from photoFileStyle or
        // videoFileStyle, through the two-argument LayoutStyle constructor and then overwrite
        // single fields. Integer, dimension and array values come from resources, and the rest are
        // fixed fractions.
        registry.defaultStyle = new LayoutStyle("baseSlotViewSpec");
        registry.defaultStyle.groupId = resources.getInteger(R.integer.browser_row_size_port);
        registry.defaultStyle.sortOrder = resources.getInteger(R.integer.browser_row_size_land);
        registry.defaultStyle.offset = 0;
        registry.defaultStyle.alignment = R.drawable.browser_photo_file_bg;
        float[] scale;
        // loadScales fills bounds as left, top, right, bottom from its first four values. The
        // resource array needs at least four entries, or indexing throws.
        scale = ItemStyleRegistry.loadScales(resources, R.array.browser_file_base_bordercontentpos);
        registry.defaultStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.defaultStyle.paddingX = 0.05f;
        registry.defaultStyle.paddingY = 0.05f;
        registry.defaultStyle.spacingX = 0.60f;
        registry.defaultStyle.spacingY = 0.65f;
        registry.defaultStyle.backgroundId = R.drawable.checkbox_bg;
        registry.defaultStyle.iconId = R.drawable.checkbox_check;
        registry.defaultStyle.gravity = resources.getDimensionPixelSize(R.dimen.tab_bar_height);
        registry.defaultStyle.alpha = resources.getInteger(R.integer.browser_data_cache_size);
        
        // Built from defaultStyle and then given its own bounds, row sizes, spacing, padding,
        // margins and text fields.
        registry.photoFileStyle = new LayoutStyle(registry.defaultStyle, "photoSlotViewSpec");
        scale = ItemStyleRegistry.loadScales(resources, R.array.browser_photo_file_bordercontentpos);
        registry.photoFileStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.photoFileStyle.alignment = R.drawable.browser_photo_file_bg;
        registry.photoFileStyle.groupId = resources.getInteger(R.integer.browser_photofile_row_size_port);
        registry.photoFileStyle.sortOrder = resources.getInteger(R.integer.browser_photofile_row_size_land);
        registry.photoFileStyle.spacingX = 1.00f;
        registry.photoFileStyle.spacingY = 0.00f;
        registry.photoFileStyle.paddingX = 0.0150f;
        registry.photoFileStyle.paddingY = 0.0150f;
        // Twice the tab bar height in pixels, while the base style uses the height once.
        registry.photoFileStyle.gravity = resources.getDimensionPixelSize(R.dimen.tab_bar_height) * 2;
        
        registry.photoFileStyle.marginRight = 0.40f;
        registry.photoFileStyle.marginBottom = 0.40f;
        // Derived from marginRight: 0.975 − 0.40 = 0.575. If marginRight changes, marginLeft moves
        // with it.
        registry.photoFileStyle.marginLeft = 0.975f - registry.photoFileStyle.marginRight;
        registry.photoFileStyle.marginTop = 0.0195f;
        registry.photoFileStyle.maxLines = R.drawable.framecheckbox_photo;
        registry.photoFileStyle.textSize = 0.0100f;
        registry.photoFileStyle.lineSpacing = 0.0100f;
        registry.photoFileStyle.shadowX = 0.98f;
        registry.photoFileStyle.shadowY = 0.98f;
        registry.photoFileStyle.alpha = resources.getInteger(R.integer.browser_photo_data_cache_size);
        
        registry.photoFolderStyle = new LayoutStyle(registry.defaultStyle, "photoFolderSlotViewSpec");
        scale = ItemStyleRegistry.loadScales(resources, R.array.browser_photo_folder_bordercontentpos);
        registry.photoFolderStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.photoFolderStyle.alignment = R.drawable.browser_photo_folder_bg;
        registry.photoFolderStyle.zoom = 0.95f;
        registry.photoFolderStyle.spacingY = 0.75f;
        registry.photoFolderStyle.paddingX = 0.0250f;
        registry.photoFolderStyle.marginRight = 0.30f;
        registry.photoFolderStyle.marginBottom = 0.30f;
        // 0.95 − 0.30 = 0.65, tied to the marginRight just above.
        registry.photoFolderStyle.marginLeft = 0.95f - registry.photoFolderStyle.marginRight;
        registry.photoFolderStyle.marginTop = 0.0540f;
        registry.photoFolderStyle.maxLines = R.drawable.framecheckbox_video;
        registry.photoFolderStyle.textSize = 0.0530f;
        registry.photoFolderStyle.lineSpacing = 0.0540f;
        registry.photoFolderStyle.shadowX = 0.8970f;
        registry.photoFolderStyle.shadowY = 0.6800f;
        // Copies photoFileStyle's alpha, so photoFileStyle must be complete before this line.
        registry.photoFolderStyle.alpha = registry.photoFileStyle.alpha;
        
        // Built from photoFileStyle only after all of that style's fields above are assigned. The
        // order of these blocks matters.
        registry.photoDmsFileStyle = new LayoutStyle(registry.photoFileStyle, "photoDmsFileSlotViewSpec");
        
        registry.videoFileStyle = new LayoutStyle(registry.defaultStyle, "videoSlotViewSpec");
        scale = ItemStyleRegistry.loadScales(resources, R.array.browser_video_file_bordercontentpos);
        registry.videoFileStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.videoFileStyle.alignment = R.drawable.browser_video_file_bg;
        registry.videoFileStyle.gravity = resources.getDimensionPixelSize(R.dimen.tab_bar_height) * 2;
        registry.videoFileStyle.zoom = 0.95f;
        registry.videoFileStyle.spacingY = 0.75f;
        registry.videoFileStyle.paddingX = 0.0000f;
        
        registry.videoFileStyle.marginRight = 0.30f;
        registry.videoFileStyle.marginBottom = 0.30f;
        // 0.94 − 0.30 = 0.64.
        registry.videoFileStyle.marginLeft = 0.94f - registry.videoFileStyle.marginRight;
        registry.videoFileStyle.marginTop = 0.0570f;
        registry.videoFileStyle.maxLines = R.drawable.framecheckbox_video;
        registry.videoFileStyle.textSize = 0.0570f;
        registry.videoFileStyle.lineSpacing = 0.0570f;
        registry.videoFileStyle.shadowX = 0.8900f;
        registry.videoFileStyle.shadowY = 0.7100f;

        registry.videoFolderStyle = new LayoutStyle(registry.defaultStyle, "videoFolderSlotViewSpec");
        scale = ItemStyleRegistry.loadScales(resources, R.array.browser_video_folder_bordercontentpos);
        registry.videoFolderStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.videoFolderStyle.alignment = R.drawable.browser_video_folder_bg;
        registry.videoFolderStyle.zoom = 0.95f;
        registry.videoFolderStyle.spacingY = 0.75f;
        registry.videoFolderStyle.paddingX = 0.0000f;
        // Margins and text fields are read from videoFileStyle, so that block must stay above this
        // one.
        registry.videoFolderStyle.marginRight = registry.videoFileStyle.marginRight;
        registry.videoFolderStyle.marginBottom = registry.videoFileStyle.marginBottom;
        registry.videoFolderStyle.marginLeft = registry.videoFileStyle.marginLeft;
        registry.videoFolderStyle.marginTop = registry.videoFileStyle.marginTop;
        registry.videoFolderStyle.maxLines = registry.videoFileStyle.maxLines;
        registry.videoFolderStyle.textSize = registry.videoFileStyle.textSize;
        registry.videoFolderStyle.lineSpacing = registry.videoFileStyle.lineSpacing;
        registry.videoFolderStyle.shadowX = registry.videoFileStyle.shadowX;
        registry.videoFolderStyle.shadowY = registry.videoFileStyle.shadowY;

        // Built from the finished videoFileStyle rather than defaultStyle.
        registry.videoDmsFileStyle = new LayoutStyle(registry.videoFileStyle, "videoDmsFileSlotViewSpec");
    
        registry.musicFolderStyle = new LayoutStyle(registry.defaultStyle, "musicFolderSlotViewSpec");
        scale = ItemStyleRegistry.loadScales(resources, R.array.browser_music_grid_bordercontentpos);
        registry.musicFolderStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.musicFolderStyle.alignment = R.drawable.browser_music_grid;
        registry.musicFolderStyle.spacingX = 0.60f;
        registry.musicFolderStyle.paddingX = 0.0000f;
        registry.musicFolderStyle.spacingY = 0.77f;
        registry.musicFolderStyle.sortOrder = resources.getInteger(R.integer.browser_music_row_size_land);
        registry.musicFolderStyle.groupId = resources.getInteger(R.integer.browser_music_row_size_port);
        registry.musicFolderStyle.zoom = 1.05f;
        registry.musicFolderStyle.marginRight = 0.30f;
        registry.musicFolderStyle.marginBottom = 0.30f;
        // Subtracts videoFileStyle's marginRight, not its own: 0.89 − 0.30 = 0.59. Both are 0.30
        // here, so changing either value shifts this margin.
        registry.musicFolderStyle.marginLeft = 0.89f - registry.videoFileStyle.marginRight;
        registry.musicFolderStyle.marginTop = 0.0850f;
        registry.musicFolderStyle.maxLines = R.drawable.framecheckbox_video;
        registry.musicFolderStyle.textSize = 0.0600f;
        registry.musicFolderStyle.lineSpacing = 0.0850f;
        registry.musicFolderStyle.shadowX = 0.840f;
        registry.musicFolderStyle.shadowY = 0.74f;

        registry.musicFileStyle = new LayoutStyle(registry.defaultStyle, "musicFileSlotViewSpec");
        registry.musicFileStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.musicFileStyle.alignment = R.drawable.browser_music_grid;
        registry.musicFileStyle.backgroundId = R.drawable.checbox_songlist_bg;
        registry.musicFileStyle.iconId = R.drawable.checbox_songlist_check;

        registry.musicDmsFileStyle = new LayoutStyle(registry.defaultStyle, "musicDmsFileSlotViewSpec");
        // Loaded into its own array so that scale keeps the music grid values for dmsStyle below.
        float[] musicFileScale = ItemStyleRegistry.loadScales(resources, R.array.browser_music_file_bordercontentpos);
        registry.musicDmsFileStyle.bounds = new RectF(musicFileScale[0], musicFileScale[1], musicFileScale[2], musicFileScale[3]);
        registry.musicDmsFileStyle.alignment = R.drawable.browser_music_file_bg;
        
        registry.musicDmsFileStyle.marginRight = 0.30f;
        registry.musicDmsFileStyle.marginBottom = 0.30f;
        // 0.835 − 0.30 = 0.535.
        registry.musicDmsFileStyle.marginLeft = 0.835F - registry.musicDmsFileStyle.marginRight;
        registry.musicDmsFileStyle.marginTop = 0.0350f;
        registry.musicDmsFileStyle.maxLines = R.drawable.framecheckbox_photo;
        registry.musicDmsFileStyle.textSize = 0.1550f;
        registry.musicDmsFileStyle.lineSpacing = 0.0350f;
        registry.musicDmsFileStyle.shadowX = 0.69f;
        registry.musicDmsFileStyle.shadowY = 0.635f;

        // the DMS style reuses the music grid bounds
        registry.dmsStyle = new LayoutStyle(registry.defaultStyle, "dmsSlotViewSpec");
        registry.dmsStyle.alignment = R.drawable.browser_dms;
        registry.dmsStyle.dividerId = R.drawable.browser_dms_p;
        registry.dmsStyle.bounds = new RectF(scale[0], scale[1], scale[2], scale[3]);
        registry.dmsStyle.groupId = resources.getInteger(R.integer.browser_dms_row_size_port);
        registry.dmsStyle.sortOrder = resources.getInteger(R.integer.browser_dms_row_size_land);
        registry.dmsStyle.paddingX = 0.2f;
        registry.dmsStyle.paddingY = 0.2f;
        
        // Only alignment differs from defaultStyle.
        registry.dmsFolderStyle = new LayoutStyle(registry.defaultStyle, "dmsFolderSlotViewSpec");
        registry.dmsFolderStyle.alignment = R.drawable.browser_folder;
        
        // The photo, video and music metric sets are assigned the same values except for row,
        // which differs for music.
        registry.photoMetrics = new GridMetrics();
        registry.photoMetrics.x = 0.25f;
        // Pixel size of a font dimension resource, read again for each of the three sets.
        registry.photoMetrics.column = resources.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        registry.photoMetrics.y = 0.05f;
        registry.photoMetrics.width = 0.05f;
        registry.photoMetrics.index = 0;
        registry.photoMetrics.row = 0xFF000000;
        registry.photoMetrics.height = 0.1f;
        registry.photoMetrics.scale = 0.1f;
        registry.photoMetrics.selected = true;
        registry.videoMetrics = new GridMetrics();
        registry.videoMetrics.x = 0.25f;
        registry.videoMetrics.column = resources.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        registry.videoMetrics.y = 0.05f;
        registry.videoMetrics.width = 0.05f;
        registry.videoMetrics.index = 0;
        registry.videoMetrics.row = 0xFF000000;
        registry.videoMetrics.height = 0.1f;
        registry.videoMetrics.scale = 0.1f;
        registry.videoMetrics.selected = true;
        registry.musicMetrics = new GridMetrics();
        registry.musicMetrics.x = 0.25f;
        registry.musicMetrics.column = resources.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        registry.musicMetrics.y = 0.05f;
        registry.musicMetrics.width = 0.05f;
        registry.musicMetrics.index = 0;
        registry.musicMetrics.row = 0xFF0000FF;
        registry.musicMetrics.height = 0.1f;
        registry.musicMetrics.scale = 0.1f;
        registry.musicMetrics.selected = true;
        
        // photoFolderFolder is built from a spec name. The other five take integer arrays read
        // from resources.
        registry.photoFolderFolder = new FolderStyle("baseGridViewSpec");
        registry.musicFolderFolder = new FolderStyle(resources.getIntArray(R.array.browser_photo_folder_gridpaddings));
        registry.videoFolderFolder = new FolderStyle(resources.getIntArray(R.array.browser_photo_file_gridpaddings));
        registry.dmsLayout = new FolderStyle(resources.getIntArray(R.array.browser_video_folder_gridpaddings));
        registry.dmsFolderLayout = new FolderStyle(resources.getIntArray(R.array.browser_video_file_gridpaddings));
        registry.dmsRootLayout = new FolderStyle(resources.getIntArray(R.array.browser_music_grid_gridpaddings));
        // init BrowserPresenter
        BrowserPresenter.attachGLView(hufHost, (ViewGroup) hufHost.findViewById(R.id.gl_temp));
    }

	/**
	 * In the music add-new-song bottom bar mode the teardown is skipped. Pages get no
	 * preConfigChanged or postConfigChanged, and viewCache keeps its views. Otherwise each page in
	 * the current list gets preConfigChanged, the current view tree is emptied, the pager position
	 * is saved and all cached views are dropped, so inflateView inflates again for the new
	 * configuration. Both paths then build a new pager, refill it, reactivate the pages and clear
	 * configChanging.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(TAG, "onConfigurationChanged");
        Log.v(TAG, "preConfigChanged: do all views");
        // Must be set before activateControllers and setupRelatedViews below, which both read it.
        configChanging = true;
        // Detach all left views
        if (getCurrentContentBrowserController() != null
                && getCurrentContentBrowserController().getBottomBarStyle().contains("BottomBarMusicAddNewSong")) {
            gcIfLegacy();
        } else {
            for (PageType name : (ArrayList<PageType>) getPageList(currentPage)) {
                PageView pageView = (PageView) controllers.get(name);
                if (pageView != null)
                    pageView.preConfigChanged();
            }
            Log.i(TAG, "preConfigChanged: do all views - END");

            Log.w(TAG, "start unbinddrawables...");
            recycleViewTree(inflateView(currentPage), true);
            gcIfLegacy();
            // Saved before setupPager, which replaces pageChangeListener and with it lastPosition.
            pendingIndex = pageChangeListener.lastPosition;
            // Cleared only after recycleViewTree has used inflateView. Clearing first would make
            // that call inflate a fresh view instead of recycling the old one.
            viewCache.clear();
            pagerAdapter.clear();
            pagerAdapter.notifyDataSetChanged();
        }
        // Updated before setupRelatedViews, which sizes the side panel from it.
        orientation = newConfig.orientation;
        setupPager();
        setupRelatedViews();
        activateControllers();

        Log.v(TAG, "postConfigChanged: do all views");
        if (getCurrentContentBrowserController() != null
                && getCurrentContentBrowserController().getBottomBarStyle().contains("BottomBarMusicAddNewSong")) {
            configChanging = false;
        } else {
            ArrayList<PageType> pageList = getPageList(currentPage);
            for (PageType name : pageList) {
                PageView pageView = (PageView) controllers.get(name);
                if (pageView != null) {
                    pageView.postConfigChanged();
                }
                if (name == PageType.SidePanel) {
                    // Width is a fraction of the page: 0.65 in landscape, and 0.85 in portrait or
                    // when the orientation is undefined.
                    pagerAdapter.setPageWidth(pageList.indexOf(name), orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.65f : 0.85f);
                }
            }
            Log.v(TAG, "postConfigChanged: do all views - END");
            configChanging = false;
        }
    }

    /**
     * Requests garbage collection only below API level 14. It is a no-op on newer versions.
     */
    private static void gcIfLegacy() {
        if (Build.VERSION.SDK_INT < 14) {
            System.gc();
        }
    }

    /**
     * Each page in the current list that has a controller is activated and loads its background,
     * with configChanging passed along. Home is skipped while mIsEnterFromMainPage is true.
     */
    final void activateControllers() {
        for (PageType name : (ArrayList<PageType>) getPageList(currentPage)) {
            PageView pageView = (PageView) controllers.get(name);
            if (pageView != null) {
                if(!name.equals(PageType.Home) || !mIsEnterFromMainPage){
                    pageView.activate();
                    pageView.loadBackground(configChanging);
                }
            }
        }
    }
 
    /**
     * Replaces any worker not yet run, so only the last one set will run.
     */
    public void setPostSignInWorker(Runnable worker) {
    	this.postSignInWorker = worker;
    }
    
    /**
     * The stored worker runs right after checkSignedIn is called, without waiting for its
     * callback, and is cleared. It therefore runs at most once per setPostSignInWorker, whatever
     * the check's outcome. Returns at once when hufHost is null.
     */
    public void doPostSignInProcess() {
    	Log.v(TAG, "doPostSignInProcess");
    	
        if (hufHost == null) return;

		if (mediaCloud != null) {
			mediaCloud.checkSignedIn(true, new ResultCallback2() {
				@Override public void onError(Object aData) {
					Log.e(TAG, "doCloudOperations failed", (CloudException)aData);
				}
				
				@Override public void onSuccess(Object aData) {
			        // After release() this lookup gives null and the refresh is skipped.
			        CloudSettingLayout cloudLayout = (CloudSettingLayout) getController(PageType.CloudSetting);
		
					if (cloudLayout != null) {
						cloudLayout.refreshToggles();
					}
		
					// remind auto upload
					remindAutoUpload(hufHost);
				}
			}); // checkSignedIn
		}
		
		if (postSignInWorker != null) {
			postSignInWorker.run();
			postSignInWorker = null;
		}
    } // doPostSignInProcess

	/**
	 * The reminder appears at most once per user id: the flag is read and set to true before the
	 * dialog is shown. synchronized stops two calls from interleaving that read and write. No
	 * Thanks turns photo and video auto upload off and stops both uploads. Enable turns both on,
	 * starts them and activates the current page again.
	 */
	private synchronized void remindAutoUpload(final Context context) {
		final int userId = mediaCloud.getUserId();
		// check if remind
		CloudPreferences settings = CloudPreferences.getInstance(context);
		boolean isReminded = settings.getIsRemindedAutoUpload(userId);
		// update
		settings.setIsRemindedAutoUpload(userId, true);
		// The settings object is released here. Each button handler gets its own instance through
		// getInstance.
		settings.release();
		// alert
		if (!isReminded) {
			Resources r = hufHost.getResources();
			final DialogBridge dialog = new DialogBridge(hufHost);
			dialog.showBlockDialog(r.getString(R.string.Camera_Upload),
				r.getString(R.string.remind_for_auto_upload),
				r.getString(R.string.no_thanks),
				// cancel
				new View.OnClickListener() {
					@Override public void onClick(View v) {
						CloudPreferences settings = CloudPreferences.getInstance(context);
						settings.setAutoUploadPhotos(userId, false);
						settings.setAutoUploadVideos(userId, false);
						AutoUploader autoUploader = AutoUploader.getInstance(hufHost);
						if (autoUploader != null) {
							autoUploader.stopPhotoUpload();
							autoUploader.stopVideoUpload();
						}
						dialog.hideDialog();
					}
				},
				r.getString(R.string.Enable),
				// ok
				new View.OnClickListener() {
					@Override public void onClick(View v) {
						CloudPreferences settings = CloudPreferences.getInstance(context);
						settings.setAutoUploadPhotos(userId, true);
						settings.setAutoUploadVideos(userId, true);
						AutoUploader autoUploader = AutoUploader.getInstance(hufHost);
						if (autoUploader != null) {
							autoUploader.startPhotoUpload();
							autoUploader.startVideoUpload();
						}	
						if (currentController != null) {
							currentController.activate();
						}
						dialog.hideDialog();
					}
				}
			);
		}
	} // remindAutoUpload()

    //
    // normal activities
    //

    // actions
    @JavascriptInterface
    public void setDomVisibility(final String domName, final boolean show) {
        // Posted to the UI thread, because JavascriptInterface methods are called on a background
        // thread. Any exception is logged rather than returned to the script.
        hufHost.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    if (currentController != null) {
                        currentController.setDomVisibility(domName, show, addMode);
                        // Only the exact name this.doms.bottomTabDiv also shows or hides the
                        // controller's bottom bar. Any other name, this.doms.bottomDevice
                        // included, only changes DOM visibility.
                        if (domName.compareTo("this.doms.bottomDevice") != 0
                                && domName.compareTo("this.doms.bottomTabDiv") == 0) {
                            currentController.invokeViewBottomBarShowHide(show);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "setDomVisibility: Error: " + e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * Used as the fallback when the cloud check in navigateTo fails. It switches a content browser
     * to the local device and scrolls back to currentIndex. On other pages it does nothing.
     */
    public void gotoLocalDevice() {
        hufHost.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (currentController != null && currentController instanceof ContentBrowser) {
                    ContentBrowser browser = (ContentBrowser) currentController;
                	browser.gotoLocalDevice();
                    pager.setCurrentItem(currentIndex, true);
                }
            }
        });
    }
    
    @JavascriptInterface
    public void reloadBG() {
        // Passes false since this reload is not part of a configuration change.
        hufHost.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (currentController != null) {
                    Log.d(TAG, "reloadBG");
                    currentController.loadBackground(false);
                }
            }
        });
    }

    /**
     * Treats empty text and the literal strings null and undefined as missing, since scripts can
     * pass these. For example, popView("undefined") pops exactly one entry.
     */
    static boolean isNullOrUndefined(String e) {
        return e == null || "".equals(e) || "null".equals(e) || "undefined".equals(e);
    }
    
    @JavascriptInterface
    public void scrollBackToHome() {
    	Log.i(TAG, "scrollBackToHome");
    	
        hufHost.runOnUiThread(new Runnable() {
            @Override public void run() {
    		    // Item 0 is Home when Home was put in front of a browser page. Otherwise it is the
    		    // current page itself.
    		    pager.setCurrentItem(0, true);
            }
        });
    }

    // navigations

    private Stack viewStack = new Stack();

    /**
     * currentPage and currentController change right away on the calling thread. Deactivation,
     * activation, pager rebuild, the JS callback and the cloud check run later on the UI thread.
     * The previous page is captured first so the pages of its list get deactivated. A page in both
     * lists, such as Home when going from PhotoBrowser to VideoBrowser, is deactivated and then
     * activated again.
     */
    private void navigateTo(String name, final FilterState navigation) {
        final PageType previousPage = currentPage;
        currentPage = PageType.fromLabel(name);
        currentController = getController(currentPage);
        hufHost.runOnUiThread(new Runnable() {
            @Override public void run() {
                // On Page ListChanged
                for (PageType name : (ArrayList<PageType>) getPageList(previousPage)) {
                    PageView pageView = (PageView) controllers.get(name);
                    if (pageView != null) {
                        if(!name.equals(PageType.Home) || !mIsEnterFromMainPage){
                            pageView.deactivate();
                        }
                    }
                }
                activateControllers();
                setupRelatedViews();
                // Runs after the pager is rebuilt. It sends the current label and JSON arrays of
                // pending and added labels to huf.LayoutManager.onNavigateCallback.
                if (navigation != null)
                    navigation.owner.hufHost.CallJSFunction("huf.LayoutManager.onNavigateCallback",
                            new String[] { navigation.currentName,
                                    FilterState.toJsonArray(navigation.pendingNames),
                                    FilterState.toJsonArray(navigation.addedNames) } );

                // A cloud browser whose sign-in check fails falls back to the local device. A
                // successful check changes nothing.
                if (currentController != null && currentController instanceof ContentBrowser) {
                    ContentBrowser browser = (ContentBrowser) currentController;
                	if (browser.getMediaSource() == MediaSource.CL_Cloud) {
            			mediaCloud.checkSignedIn(true, new ResultCallback2() {
            				@Override public void onError(Object aData) {
            					gotoLocalDevice();
            				}
            				
            				@Override public void onSuccess(Object aData) {}
            			});
                	}
                }
            }
        });
    }

    /**
     * viewStack holds page labels, with the top as the current page. The label is pushed only if a
     * controller exists for it. Otherwise nothing changes and an error is logged. Pushing the same
     * label twice stacks it twice, and an empty stack gives null as the pending name.
     */
    @JavascriptInterface
    public void pushView(String name) {
        PageView controller = getController(PageType.fromLabel(name));
        if (controller != null) {
            String lastView = viewStack.size() > 0 ? (String) viewStack.peek() : null;

            viewStack.push(name);
            FilterState navigation = new FilterState(this);
            navigation.setCurrent(name);
            navigation.addPending(lastView);
            // Do navigate and callback to JS
            navigateTo(name, navigation);
        } else {
            Log.e(TAG, "pushView: " + name + ", but no PageController can handle it.");
        }
	}

    /**
     * Opens what an About page entry names: pages with a layout are pushed, the other entries start
     * their dialog or activity through the About page's own click handlers.
     */
    public void switchPage(PageType page) {
        AboutPageController about = (AboutPageController) getController(PageType.About);
        switch (page) {
            case Activation: new AboutPageController$9(about).onClick(null); break;
            case UserGuide: new AboutPageController$10(about).onClick(null); break;
            case OpenSource: new AboutPageController$14(about).onClick(null); break;
            case Rate: new AboutPageController$2(about).onClick(null); break;
            case Notice: new AboutPageController$3(about).onClick(null); break;
            case DebugSetting: new AboutPageController$5(about).onClick(null); break;
            case BackgroundSetting: new AboutPageController$4(about).onClick(null); break;
            // Any other PageType, About included, is pushed by its label like a normal navigation.
            default: pushView(page.label); break;
        }
    }

    /**
     * With more than one entry, pops once, then keeps popping until the new top equals
     * exceptedName, unless that name counts as missing. Stack [Home, PhotoBrowser, About] with
     * "Home" pops two and navigates to Home. If the name is never found the stack empties and no
     * navigation happens. A single Home entry sends the task to the background; any other single
     * entry or an empty stack pops the host activity.
     */
    @JavascriptInterface
    public void popView(String exceptedName) {
        if (viewStack.size() > 1) {
            FilterState navigation = new FilterState(this);
            String previous = "";
            do {
                navigation.removePending((String) viewStack.pop());
                if (viewStack.size() > 0)
                    previous = (String) viewStack.peek();
            } while (viewStack.size() > 0 && !isNullOrUndefined(exceptedName) && !exceptedName.equals(previous) );

            navigation.setCurrent(previous);
            if (viewStack.size() > 0)
                navigateTo(previous, navigation);
        } else if (viewStack.size() == 1 && ((String)viewStack.peek()).equals(PageType.Home.toString())) {
            hufHost.moveTaskToBack(true);
        } else {
            hufHost.getHufPalCore().popHostActivity();
        }
    }

    /**
     * Pops entries up to and including the first one equal to name, then pushes target and
     * navigates to it. [Home, A, B] with name A becomes [Home, target]. If name is absent the
     * stack ends as just [target]. Unlike pushView, target is not checked for a controller.
     */
    public void replaceView(String target, String name) {
        FilterState navigation = new FilterState(this);
        while (viewStack.size() > 0) {
            String temp = (String) viewStack.pop();
            navigation.removePending(temp);
            if(temp.equals(name)){
                break;
            }
        }
        viewStack.push(target);
        navigation.setCurrent(target);
        navigateTo(target, navigation);
    }

    /**
     * Only the current controller is paused. Other pages in the pager receive nothing.
     */
    public void onPause() {
        if (currentController != null) {
            currentController.onPause();
        }
        gcIfLegacy();
    }

    /**
     * When the host reports a return to the music player while another page is current, the music
     * player controller's album-art click handler is called in JavaScript.
     */
    public void onResume() {
        if (currentController != null) {
            currentController.onResume();
        }

        if (hufHost.isBackToMusicPlayer() == true) {
            PageView controller = getCurrentController();
            Log.e(TAG, "leave music from " + controller);
            if (controller != null && !(controller instanceof MusicPlayerLayout)) {
                HufHost.callJSFunction(hufHost, "huf.MusicPlayerController.onPlayingAlbumartButtonClick",null);
            }
        }
    }
    
    /**
     * Builds a new list on each call: empty for null, otherwise the page alone. For the three
     * browser pages, Home is put in front when cloud or DMC is enabled. PhotoBrowser with cloud on
     * gives [Home, PhotoBrowser], so the browser sits at index 1. SidePanel is in a list only when
     * it is the page itself.
     */
    ArrayList getPageList(PageType pageName) {
        ArrayList list = new ArrayList();
        if (null != pageName) {
            list.add(pageName);
            if (pageName == PageType.MusicBrowser
                    || pageName == PageType.VideoBrowser
                    || pageName == PageType.PhotoBrowser) {
                HufPalCore hufPalCore = hufHost != null ? hufHost.getHufPalCore() : null;
            	if (hufPalCore != null) {
	                boolean addHome = (hufPalCore.isEnableCLCloud() || hufPalCore.isEnabledDMC());
	                if (addHome) {
	                    list.add(0, PageType.Home);
	                }
            	}
            }
        }

        return list;
    }

    /**
     * Does nothing when the host is null or has no interface registered as HUFPALWIDGET.
     */
    public void showMessageDialog(int message) {
        if (hufHost != null) {
            DialogBridge dialog = (DialogBridge) hufHost.getJavaScriptInterface("HUFPALWIDGET");
            if (dialog != null) {
            	dialog.showBlockDialog(message);
            }
        }
    }

    /**
     * Computed in double: 3 of 8 gives 100.0 × 3 / 8 = 37.5. A total of 0 or less gives 0 instead
     * of dividing by zero.
     */
    public void popUploadProgressDialog(int total, int current) {
    	popUploadProgressDialog(total, current, total > 0 ? 100.0 * current / total : 0);
    }
    
    /**
     * Called again for each progress update, each time with the new counts, for example the
     * localized word followed by (3/8). The detail line is picked in order: Wi-Fi, Ethernet, no
     * network, otherwise data plan. The flag is set after showing so later animated updates keep
     * refreshing this dialog.
     */
    public void popUploadProgressDialog(int total, int current, double percentage) {
        Resources r = hufHost.getResources();
        
        String timeInfo;
        if (DisplayUtils.isWifiConnected(hufHost)) timeInfo = r.getString(R.string.using_wifi);
        else if (DisplayUtils.isEthernetConnected(hufHost)) timeInfo = r.getString(R.string.using_ethernet);
        else if (!DisplayUtils.isNetworkAvailable(hufHost)) timeInfo = r.getString(R.string.waiting_for_internet_connection);
        else timeInfo = r.getString(R.string.using_data_plan);
        
        hufHost.getHufPalCore().showProgressNativeDialog(
        	String.format("%s (%d/%d)", 
        			r.getString(R.string.Uploading),
        			current, total),
		    timeInfo, 
		    percentage,
            // onCancel
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Cancel only clears the flag. Uploads go on, but animated progress no longer
                    // reopens the dialog.
                    uploadDialogShowing = false;
                }
            },
            // onStop
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // stop upload
                    uploadDialogShowing = false;
                    UploadManager uploader = UploadManager.getInstance(hufHost);
                    // Cancels only uploads started in StartMode.MANUAL.
                    if (uploader != null) uploader.cancelUploads(StartMode.MANUAL);
                }
            });    	
    	uploadDialogShowing = true;
    }
        
    public void popDownloadProgressDialog(int total, int current) {
    	popDownloadProgressDialog(total, current, total > 0 ? 100.0 * current / total : 0);
    }
    
    /**
     * Same layout and connection rule as the upload dialog. Stop cancels manual-mode downloads and
     * then releases the manager it obtained.
     */
    public void popDownloadProgressDialog(int total, int current, double percentage) {
        Resources r = hufHost.getResources();
        
        String timeInfo;
        if (DisplayUtils.isWifiConnected(hufHost)) timeInfo = r.getString(R.string.using_wifi);
        else if (DisplayUtils.isEthernetConnected(hufHost)) timeInfo = r.getString(R.string.using_ethernet);
        else if (!DisplayUtils.isNetworkAvailable(hufHost)) timeInfo = r.getString(R.string.waiting_for_internet_connection);
        else timeInfo = r.getString(R.string.using_data_plan);
        
        hufHost.getHufPalCore().showProgressNativeDialog(
        	String.format("%s (%d/%d)", 
        			r.getString(R.string.Downloading), 
        			current, total), 
            timeInfo,
            percentage,
            // onCancel
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    downloadDialogShowing = false;
                }
            },
            // onStop
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // stop sync
                    downloadDialogShowing = false;
                    DownloadManager downloadManager = DownloadManager.getInstance();
					if (downloadManager != null) {
						downloadManager.cancelAll(DownloadMode.MANUAL);
						downloadManager.release();
					}
                }
            });
        downloadDialogShowing = true;
    }
    
    public void popDeleteProgressDialog(int total, int current) {
    	popDeleteProgressDialog(total, current, total > 0 ? 100.0 * current / total : 0);
    }
    
    /**
     * No detail line and null for both handlers. The flag is what lets dismissDeleteProgressDialog
     * close it.
     */
    public void popDeleteProgressDialog(int total, int current, double percentage) {
        Resources r = hufHost.getResources();
        String timeInfo = "";
        hufHost.getHufPalCore().showProgressNativeDialog(
        	String.format("%s (%d/%d)", 
        			r.getString(R.string.Deleting), 
        			current, total), 
            timeInfo, 
            percentage,
            null, null);
        deleteDialogShowing = true;
    }

    /**
     * Acts only while the delete flag is set, so a second call does nothing.
     */
    public void dismissDeleteProgressDialog() {
        if (deleteDialogShowing) {
            hufHost.getHufPalCore().dismissProgressDialog();
            deleteDialogShowing = false;
        }
    }

    /**
     * Passes the flag to the side panel controller when one is registered.
     */
    public void enableSidePanelClick(boolean isInSidePanel) {
        MediaLocationPanel sidePanelCtrl = (MediaLocationPanel) getController(PageType.SidePanel);
        if (sidePanelCtrl != null) {
            sidePanelCtrl.setIsInSidePanel(isInSidePanel);
        }
    }

    /**
     * Refills the adapter with the views of the current page list in list order and recomputes
     * currentIndex. For the About page the change listener is detached while the pager moves to
     * item 0 and is rebound afterwards, so those moves never reach it. Browser pages hook the
     * transfer observer, and SidePanel gets its width and action callbacks. Finally the pager
     * selects pendingIndex during a configuration change, otherwise currentIndex.
     */
    final void setupRelatedViews() {
        Log.v(TAG, "setRelatedViewsToAdapter: view = " + currentPage);

        if(PageType.About == currentPage){
            pager.setOnPageChangeListener(null);
            pager.setCurrentItem(0, false);
        }

        pagerAdapter.clear();
        currentIndex = 0;
        ArrayList list = getPageList(currentPage);

        for (Iterator it = list.iterator(); it.hasNext();) {
            PageType name = (PageType) it.next();
            // append the page view at the end of the adapter
            View pageView = inflateView(name);
            // A page whose view is null adds nothing to the adapter, while currentIndex and
            // setPageWidth still use list positions.
            int position = pagerAdapter.views.size();
            if (pageView != null) {
                if (position < 0) {
                    pagerAdapter.views.add(0, pageView);
                } else if (position > pagerAdapter.views.size()) {
                    pagerAdapter.views.add(pageView);
                } else {
                    pagerAdapter.views.add(position, pageView);
                }
            }

			if (name == PageType.MusicBrowser ||
				name == PageType.VideoBrowser ||
				name == PageType.PhotoBrowser) {

		    	// The observer is added to both managers, and its listener is overwritten on each
		    	// pass. The latest call therefore decides which handlers react to transfers.
		    	DownloadObserver observer = DownloadObserver.getInstance(hufHost);
		    	DownloadManager downloadManager = DownloadManager.getInstance();
				downloadManager.addObserver(observer);
				downloadManager.release();
		    	UploadManager.getInstance(hufHost).addObserver(observer);
				
		    	// Progress only refreshes a dialog that is already showing. Completion dismisses
		    	// it and clears the flag, so a transfer started without its dialog shows nothing
		    	// here.
		    	observer.listener = new TransferListener() {
					@Override public void onUploadProgress(int total, int current, double percentage, boolean isCompleted) {
						if (uploadDialogShowing) popUploadProgressDialog(total, current, percentage);
						if (isCompleted && uploadDialogShowing) {
			                hufHost.getHufPalCore().dismissProgressDialog();
		                    uploadDialogShowing = false;
		                }
					}
					
					@Override public void onDownloadProgress(int total, int current, double percentage, boolean isCompleted) {
						if (downloadDialogShowing) popDownloadProgressDialog(total, current, percentage);
						if (isCompleted && downloadDialogShowing) {
			                hufHost.getHufPalCore().dismissProgressDialog();
		                	downloadDialogShowing = false;
		                }
					}
				}; // observer.listener
			} // bind TransferObserver
			
            // setPageWidth is keyed by the list index, which matches the adapter position only
            // while every earlier page has inflated.
            if (name == PageType.SidePanel) {
                pagerAdapter.setPageWidth(list.indexOf(name), orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.65f : 0.85f);
                MediaLocationPanel sidePanelCtrl = (MediaLocationPanel) getController(PageType.SidePanel);

                if (currentController != null && currentController instanceof ContentBrowser) {
                    ContentBrowser browser = (ContentBrowser) currentController;

                    sidePanelCtrl.setHighlightMediaLocation(browser.getMediaSource());
                }
                // The PlaybackCallback methods serve as side panel actions. onStart opens the
                // local device, onStop the cloud, onPause home media, onResume refreshes and onEnd
                // opens About. Each navigating action scrolls back to currentIndex. onProgress and
                // onBuffer always open the upload or download dialog, while the animated variants
                // only refresh one that is showing.
                sidePanelCtrl.setSidePanelListener(new PlaybackCallback() {
					@Override public void onStart() {
						if (currentController != null && currentController instanceof NavigationListener) {
                            logSidePanelNavigation("Local", currentPage);
							((NavigationListener) currentController).gotoLocalDevice();
							pager.setCurrentItem(currentIndex, true);
						}
					}

					@Override public void onStop() {
						if (currentController != null && currentController instanceof NavigationListener) {
                            logSidePanelNavigation("Cloud", currentPage);
							((NavigationListener) currentController).gotoCLCloud();
							pager.setCurrentItem(currentIndex, true);
						}
					}

					@Override public void onPause() {
						if (currentController != null && currentController instanceof NavigationListener) {
                            logSidePanelNavigation("HomeMedia", currentPage);
							((NavigationListener) currentController).gotoHomeMedia();
							pager.setCurrentItem(currentIndex, true);
						}
					}

					@Override public void onResume() {
						if (currentController != null && currentController instanceof NavigationListener) {
							((NavigationListener) currentController).doRefresh();
							pager.setCurrentItem(currentIndex, true);
						}
					}

					@Override public void onEnd() {
						pushView(PageType.About.label);
					}

					@Override
					public void onProgress(int total, int current, double percentage) {
						pager.setCurrentItem(currentIndex, true);
						// Unlike onProgressAnimated, this opens the dialog whether or not it was
						// showing and sets the flag.
						popUploadProgressDialog(total, current, percentage);
					}
					
					@Override
					public void onProgressAnimated(int total, int current, double percentage, boolean isCompleted) {
                        if (uploadDialogShowing) popUploadProgressDialog(total, current, percentage);
                        if (isCompleted && uploadDialogShowing) {
                            hufHost.getHufPalCore().dismissProgressDialog();
                            uploadDialogShowing = false;
                        }
					}
					
					@Override
					public void onBuffer(int total, int current, double percentage) {
						pager.setCurrentItem(currentIndex, true);
						popDownloadProgressDialog(total, current, percentage);
					}
					
					@Override
					public void onBufferAnimated(int total, int current, double percentage, boolean isCompleted) {
						if (downloadDialogShowing) popDownloadProgressDialog(total, current, percentage);
                        if (isCompleted && downloadDialogShowing) {
			                hufHost.getHufPalCore().dismissProgressDialog();
                        	downloadDialogShowing = false;
                        }
					}
                });
            }
            Log.v(TAG, "setRelatedViewsToAdapter: addView = " + name.label);
            // For [Home, PhotoBrowser] with PhotoBrowser current this gives 1.
            if (name == currentPage) {
                currentIndex = list.indexOf(name);
            }
        }
        pagerAdapter.notifyDataSetChanged();
        if(PageType.About == currentPage){
            pager.setOnPageChangeListener(pageChangeListener);
        }

        // syncPosition gets the same index the pager moves to, because pageChangeListener was
        // replaced in setupPager.
        if (configChanging) {
            pager.setCurrentItem(pendingIndex, false);
            pageChangeListener.syncPosition(pendingIndex);
        } else {
            pager.setCurrentItem(currentIndex, false);
            pageChangeListener.syncPosition(currentIndex);
        }

        //tab bar is standalone
        if (list.size() == 1) {
            setSwipeEnabled(false);
        } else {
            setSwipeEnabled(true);
        }
    }

    //disable pager swipe in search mode
    public void setSwipeEnabled(boolean enabled) {
        if (enabled) {
            ContentBrowser cb = getCurrentContentBrowserController();
            if (cb != null && cb.getSearchLayoutMode() != SearchModes.NORMAL) {
                enabled = false;
            }
        }
        pager.setPagingEnabled(enabled);
    }

    /**
     * Same action as the side panel's onStart, for callers outside the panel.
     */
    public void onMyDeviceSelected() {

        if (currentController != null && currentController instanceof NavigationListener) {
            logSidePanelNavigation("Local", currentPage);
            ((NavigationListener) currentController).gotoLocalDevice();
            pager.setCurrentItem(currentIndex, true);
        }
    }

    /**
     * When already signed in, the current page switches to the cloud on the UI thread.
     * API_UNSUPPORTED shows a warning and stops there. Any other error, or a null error object,
     * stores the same switch as the post-sign-in worker and starts sign-in, so doPostSignInProcess
     * runs it when next called.
     */
    public void onCLCloudSelected() {
    	mediaCloud.checkSignedIn(true, new ResultCallback2() {
			@Override public void onError(Object aData) {
				// aData must be a CloudException or null. Any other type throws ClassCastException
				// here.
				CloudException ce = (CloudException)aData;
				if (ce != null && ce.errorType == CloudError.API_UNSUPPORTED) {
					DialogBridge dialog = (DialogBridge) hufHost.getJavaScriptInterface("HUFPALWIDGET");
					if (dialog != null) {
						dialog.showBlockDialog(R.string.Warning_cloud_api_deprecated);
					}
				} else {
					setPostSignInWorker(new Runnable() {
						@Override public void run() {
							if (hufHost != null) {
								hufHost.runOnUiThread(new Runnable() {
									@Override public void run() {
										if (currentController != null && currentController instanceof NavigationListener) {
                                            logSidePanelNavigation("Cloud", currentPage);
											((NavigationListener) currentController).gotoCLCloud();
											pager.setCurrentItem(currentIndex, true);
										}
									}
								});
							}
						}
					});

					mediaCloud.signIn(hufHost);
				}
			}
				
			@Override public void onSuccess(Object aData) {
				if (hufHost != null) {
					hufHost.runOnUiThread(new Runnable() {
						@Override public void run() {
							if (currentController != null && currentController instanceof NavigationListener) {
                                logSidePanelNavigation("Cloud", currentPage);
								((NavigationListener) currentController).gotoCLCloud();
								pager.setCurrentItem(currentIndex, true);
							}
						}
					}); // run
				} // if
			} // onSuccess()
		}); // checkSignedIn()
    } // onCLCloudSelected()

    /**
     * Same action as the side panel's onPause.
     */
    public void onHomeMediaSelected() {
        if (currentController != null && currentController instanceof NavigationListener) {
            logSidePanelNavigation("HomeMedia", currentPage);
            ((NavigationListener) currentController).gotoHomeMedia();
            pager.setCurrentItem(currentIndex, true);
        }
    }

    /**
     * Same action as the side panel's onResume. It refreshes the browser and scrolls back to
     * currentIndex.
     */
    public void onRefreshClicked() {
        if (currentController != null && currentController instanceof NavigationListener) {
        	((NavigationListener) currentController).doRefresh();
        	pager.setCurrentItem(currentIndex, true);
        }
    }

    /**
     * Same action as the side panel's onEnd.
     */
    public void onAboutBtnClicked() {
        pushView(PageType.About.label);
    }

    /**
     * Returns whether the back press was consumed. On the SidePanel entry it always returns true.
     * Otherwise it returns the result of cancelSearchMode, or false when the controller is not a
     * NavigationListener. The bounds check keeps lastPosition from indexing outside the newly
     * built list.
     */
    public boolean handleBackPressed() {
        boolean isHandled = true;

        // when the side panel is showing, go back to the current page
        HomePageChangeListener listener = this.pageChangeListener;
        ArrayList list = listener.owner.getPageList(listener.owner.currentPage);
        if (list.size() > listener.lastPosition && listener.lastPosition >= 0
                && list.get(listener.lastPosition) == PageType.SidePanel) {
            this.pager.setCurrentItem(currentIndex, true);
        } else {
        	PageView controller = getCurrentController();

        	isHandled = false;
        	if (controller != null && controller instanceof NavigationListener) {
        		isHandled = ((NavigationListener) controller).cancelSearchMode();
        	}
        }

        return isHandled;
    }

    @JavascriptInterface
    public void setAddMode(boolean addMode) {
        this.addMode = addMode;
    }

    //
    // Side Panel Event Handler
    //

    static void logSidePanelNavigation(String category, PageType from) {
		// Nothing is logged when there is no current page. Otherwise one event records the target
		// category and the page label.
		if (from != null) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("Target", category);
            parameters.put("Page", from.label);
			FlurryLogger.logEvent("[SidePanel]GoToLocation", parameters);
		}
	}

    /**
     * These getters and setters store and return plain ints with no range check. Several getters
     * also log the value.
     */
    public int getLastPhotoPlaybackIndex() {
        return lastPhotoPlaybackIndex;
    }

    public void setLastPhotoPlaybackIndex(int idx) {
        lastPhotoPlaybackIndex = idx;
    }

    /**
     * Logs on every read, unlike the photo playback getter above.
     */
    public int getLastPhotoFolderIndex() {
        Log.i(TAG, "LayoutManager getLastPhotoFolderIndex: " + lastPhotoFolderIndex);
        return lastPhotoFolderIndex;
    }

    public void setLastPhotoFolderIndex(int idx) {
        lastPhotoFolderIndex = idx;
    }

    public int getLastSongPlaybackIndex() {
        Log.i(TAG, "LayoutManager getLastSongPlaybackIndex: " + lastSongPlaybackIndex);
        return lastSongPlaybackIndex;
    }

    public void setLastSongPlaybackIndex(int idx) {
        lastSongPlaybackIndex = idx;
    }

    /**
     * Its log text says song playback index, but it returns the album-or-artist field.
     */
    public int getLastSongPlayedIndexByAlbumOrArtist() {
        Log.i(TAG, "LayoutManager getLastSongPlaybackIndex by album or artist: " + lastSongPlayedIndexByAlbumOrArtist);
        return lastSongPlayedIndexByAlbumOrArtist;
    }

    public void setLastSongPlayedIndexByAlbumOrArtist(int idx) {
        lastSongPlayedIndexByAlbumOrArtist = idx;
    }

    public int getLastMusicFolderIndex() {
        Log.i(TAG, "LayoutManager getLastMusicFolderIndex: " + lastMusicFolderIndex);
        return lastMusicFolderIndex;
    }

    public void setLastMusicFolderIndex(int idx) {
        lastMusicFolderIndex = idx;
    }

    //
    // Video
    //
    public int getLastVideoPlaybackIndex() {
        Log.i(TAG, "mLastVideoPlaybackIndex: " + lastVideoPlaybackIndex);
        return lastVideoPlaybackIndex;
    }

    /**
     * The video setter also logs the new value, while the other setters do not.
     */
    public void setLastVideoPlaybackIndex(int idx) {
        Log.i(TAG, "set mLastVideoPlaybackIndex: " + idx);
        lastVideoPlaybackIndex = idx;
    }

    public int getLastVideoFolderIndex() {
        Log.i(TAG, "LayoutManager getLastVideoFolderIndex: " + lastVideoFolderIndex);
        return lastVideoFolderIndex;
    }

    public void setLastVideoFolderIndex(int idx) {
        lastVideoFolderIndex = idx;
    }
}
