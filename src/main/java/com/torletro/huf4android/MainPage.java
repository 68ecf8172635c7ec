/*
 * Main activity of the app: a web-page host that supplies MainPage.html as its page and bridges
 * that page to native features. registerExtraJavascriptInterface exposes native objects to page
 * script under fixed names and creates the LayoutManager, which receives most lifecycle, back,
 * configuration and activity-result events. onCreate builds launch parameters from a view intent,
 * takes a Wi-Fi multicast lock, registers a noisy-audio receiver, starts background setup, may
 * show the first-launch activation prompt, queues the notice status request and runs tag manager
 * work on a single-thread executor. onDestroy undoes the lock, receiver, executor and relay
 * server.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.torletro.ads.AdConfigManager;
import com.torletro.browser.ContentBrowser;
import com.torletro.browser.ListViewVideo;
import com.torletro.browser.NativeGridView;
import com.torletro.browser.MusicPlaylistView;
import com.torletro.layout.AboutPageController;
import com.torletro.layout.ActivationListener;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.MusicPlayerLayout;
import com.torletro.layout.PageType;
import com.torletro.layout.PageView;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.layout.TabPage;
import com.torletro.network2.NetworkManager;
import com.torletro.i.api.StatusTask;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.cache.CacheManager;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.browse2.RelayServer;
import com.torletro.util.DtsPurchaseHelper;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.util.FbNativeAdManager;
import com.torletro.util.FlurryLogger;
import com.torletro.util.MediaUtils;
import com.torletro.widget.ControllerHolder;
import com.torletro.widget.MusicControlPanel;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.ConnectivityMonitor;
import com.torletro.wonton.ContentFeatureBridge;
import com.torletro.wonton.DeviceInfo2;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.UpnpPreferences;
import com.torletro.wonton.VideoPositionPreferences;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainPage extends HufHost {
	/**
	 * Shared with the listener classes of this package for their log lines.
	 */
	static final String TAG = MainPage.class.getSimpleName();

	// Lock for multicast
	private WifiManager.MulticastLock multicastLock = null;
	/**
	 * Set in registerExtraJavascriptInterface; activity results 100 and 102 are forwarded to it,
	 * and onDestroy clears it.
	 */
	private DisplayUtils sysUtilInterface = null;

	/**
	 * Single-thread pool created in onCreate for TagManagerTask; shutdown in onDestroy still lets
	 * an already submitted task finish.
	 */
	private ExecutorService executor;

	@Override
	protected final void setupPage() {
		// Skip setup once the user has pressed back.
		if(!backPressed){
			super.setupPage();
		}
	}

	/**
	 * Saves the music folder path map on every stop; onCreate loads it in the same
	 * getInstance/release order.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DownloadManager downloadManager = DownloadManager.getInstance();
		DownloadManager.saveMusicFolderPathMap();
		downloadManager.release();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		// The null check covers a destroy that happens before onCreate created the pool.
		if (this.executor != null) {
			this.executor.shutdown();
		}
		// Switches off the media monitoring that onCreate turned on.
		MediaUtils.setMediaMonitoring(this, false);
		// Balances the acquire in onCreate; a lock that was never acquired or was already released
		// is left alone.
		if ((this.multicastLock != null) && (this.multicastLock.isHeld())) {
			Log.d(TAG, "Uninitialize MultiCast");
			this.multicastLock.release();
		}

		// Stops the relay server that MainPage$4 started in the background.
		RelayServer.getInstance().stop();
		MusicControlPanel mcp = MusicControlPanel.getInstance(this);
		if (mcp != null) {
			mcp.release();
		}

		AdConfigManager.clearResultCallback();
		// Pairs with registerReceiver in onCreate; getNoisyAudioReceiver must return the same
		// receiver both times for this unregister to match.
		unregisterReceiver(getNoisyAudioReceiver());
		// Fields are cleared last, after every teardown step that still uses them.
		this.layoutManager = null;
		this.multicastLock = null;
		this.sysUtilInterface = null;
		this.localDeviceBrowse = null;
	}

	@Override
	public void onBackPressed() {
		Log.w(TAG, "onBackPressed()");

		// The layout manager gets the first chance to handle back; only when it declines is
		// backPressed set, which makes setupPage skip, and the page is told through _onBack.
		if (!this.layoutManager.handleBackPressed()) {
			backPressed = true;
			CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onBack" });
		}
	}

	@Override
	public void onPause() {
		// The page is told playback stops before the layout manager pauses and before the base
		// class pause runs.
		CallJSFunction("huf.pal.onPlayerStopCallback", null);
		this.layoutManager.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.layoutManager.onResume();

		// The casts expect the Home controller to be a TabPage and the About controller an
		// AboutPageController; both badges are refreshed on every resume.
		TabPage home = (TabPage)this.layoutManager.getController(PageType.Home);
		home.updateNewBadge();

		AboutPageController about = (AboutPageController)this.layoutManager.getController(PageType.About);
		about.updateNewBadge();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onMenu" });
		// Returning false keeps the native options menu from showing; the page handles the menu
		// key through _onMenu instead.
		return false;
	}

	@Override
	protected final void onVolumeChanged() {
		CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onVolumeChange" });
		CallJSFunction("huf.pal.onVolumeChangeCallback", null);
	}

	@Override
	protected final void onHeadsetChanged() {
		if (this.audioPlayer != null && this.audioPlayer.isRunning())
			this.audioPlayer.pause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Each request code is routed to the part that launched it, and unknown codes are ignored.
		// Playlist codes 106 to 108 reorder only when the current content browser shows that kind
		// of view and the activity is not finishing.
		switch (requestCode) {
		case 106: /* DmsPlaylist requestCode */ {
			ContentBrowser cb = this.layoutManager.getCurrentContentBrowserController();
			if (cb != null) {
				if (cb.getPlayListView() != null && !isFinishing()) {
					MusicPlaylistView.reorderPlaylistItems(resultCode);
					Log.d(TAG, "onActivityResult handled by PlaylistView.");
				}
			}

			break;
		}

		case 107: /* video playlist requestCode */ {
			ContentBrowser cb = this.layoutManager.getCurrentContentBrowserController();
			if (cb != null) {
				if (cb.getListViewVideo() != null && !isFinishing()) {
					ListViewVideo.reorderPlaylistItems(resultCode);
					Log.d(TAG, "onActivityResult handled by PlaylistView.");
				}
			}

			break;
		}

		case 108: /* image playlist requestCode */ {
			ContentBrowser cb = this.layoutManager.getCurrentContentBrowserController();
			if (cb != null) {
				if (cb.getNativeGridView() != null && !isFinishing()) {
					NativeGridView.reorderPlaylist(resultCode);
					Log.d(TAG, "onActivityResult handled by PlaylistView.");
				}
			}

			break;
		}

		case 102: {
			sysUtilInterface.onWifiSettingsResult(requestCode, resultCode, data);
			break;
		}

		case 101: {
			this.CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onVideoPlayerFinish" });
			break;
		}

		case 100: {
			sysUtilInterface.invokeOnCameraFinishCallback();
			break;
		}

		// Purchase results go to the IAP helper of the current content browser, or of the current
		// tab page when no browser is shown; any other page drops the result.
		case 10001: /* purchase request code  */ {
			ContentBrowser cb = this.layoutManager.getCurrentContentBrowserController();
			boolean skip = false;
			if (cb == null) {
				PageView controller = this.layoutManager.getCurrentController();
				if (!(controller instanceof TabPage))
					break;
				// skip means the helper is taken from the TabPage, because there is no content
				// browser to ask.
				skip = true;
			}
			
			DtsPurchaseHelper iabUtil = skip ? ((TabPage) this.layoutManager.getCurrentController()).getIAPHost() :
				                               cb.getIAPHost();
			if (iabUtil != null && !isFinishing() && iabUtil.handleActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}

			break;
		}

		case 110: {
			PageView controller = this.layoutManager.getCurrentController();
			if (controller instanceof MusicPlayerLayout) {
				((MusicPlayerLayout) controller).activateCast();
			}

			break;
		}

		case 109: {
			PageView controller = this.layoutManager.getCurrentController();
			// mActivityResultHandler runs only while a photo player, music player or tab page is
			// current.
			if ((controller instanceof PhotoPlayerController || controller instanceof MusicPlayerLayout || controller instanceof TabPage) && mActivityResultHandler != null) {
				mActivityResultHandler.run();
			}

			break;
		}

		case REQUEST_ACCOUNT_PICKER: {
			// A successful account pick finishes sign-in in the layout manager; a cancelled pick
			// does nothing.
			if (resultCode == Activity.RESULT_OK) {
				this.layoutManager.doPostSignInProcess();
			}

			break;
		}
		}
	}

	/**
	 * True for the platform VIEW action or the REVIEW action string; onCreate then builds playback
	 * parameters, and trackLaunchAndLoadNativeAds skips ad preloading.
	 */
	final boolean isViewIntent() {
		String action = this.getIntent().getAction();
		return "com.cooliris.media.action.REVIEW".equals(action) || "android.intent.action.VIEW".equals(action);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.w(TAG, "onConfigurationChanged " + newConfig.toString());
		super.onConfigurationChanged(newConfig);

		// A keyboard change only updates lastKeyboardType and is not passed to the layout manager;
		// every other change is passed on.
		if (newConfig.keyboard != lastKeyboardType) {
			Log.w(TAG, "onConfigurationChanged skip.. keyboard is changed.");
			lastKeyboardType = newConfig.keyboard;
		} else {
			this.layoutManager.onConfigurationChanged(newConfig);
		}

	}

	/**
	 * Builds the media library id the page uses for a file URI by looking up its canonical path in
	 * MediaStore. Images and videos give prefix, bucket id and row id; for example a video in
	 * bucket 42 with _ID 7 becomes id_medialibrary_video_localmedia_42_7. Audio gives the fixed
	 * prefix plus the row id, such as id_medialibrary_music_localmedia_one_7. For a non-file URI,
	 * that URI is queried with no selection. No match, a failed query or an unknown type returns
	 * an empty string.
	 */
	private String getObjectId(Uri mediaUri, String type) {

		Log.e(TAG, "getObjectId: " + mediaUri + " " + type );
		
		String path = null;
		String query = null;
		String[] selectionArgs = null;
		Uri queryUri = mediaUri;

		// These are substring tests on the MIME type, checked as image, then video, then audio, so
		// the first match wins.
		boolean isImage = type.contains("image");
		boolean isVideo = type.contains("video");
		boolean isMusic = type.contains("audio");

		if (mediaUri.getScheme().equals("file")) {
			// reset the uri from MediaStore
			path = mediaUri.getPath();
			File file;
			try {
				file = new File(path);
				// The canonical path resolves links and relative parts so it can match the DATA
				// column; on an I/O failure the lookup gives up with an empty id.
				path = file.getCanonicalPath();
			} catch (IOException e1) {
				e1.printStackTrace();
				return "";
			}

			// DATA holds the file path, so the row is found by path within the store chosen by
			// type.
			query = MediaColumns.DATA + " like ?";
			selectionArgs = new String[] { path };
			if (isImage) {
				queryUri = Media.EXTERNAL_CONTENT_URI;
			} else if (isVideo) {
				queryUri = Video.Media.EXTERNAL_CONTENT_URI;
			} else if (isMusic) {
				queryUri = Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				Log.e(TAG, "set queryUri: Type recognizing fail! Switch to normal launch...");
				return "";
			}
		}
		
		// query
		Cursor cursor = null;
		String mediaId = "";
		String folderId = "";
		String mediaIdPrefix = "";
		String mediaFolderIdPrefix = "";
		int mediaIdIdx = 0;
		int folderIdIdx = 0;

		String mediaIdColName;
		String folderIdColName;
		String[] mediaIdCols;

		mediaIdColName = Media._ID;
		folderIdColName = MediaColumns.BUCKET_ID;
		// Audio rows are read without bucket columns, so only _ID feeds the music id.
		if(isMusic){
			mediaIdCols = new String[] { mediaIdColName, MediaColumns.DATA };
		}else{
			mediaIdCols = new String[] { mediaIdColName, MediaColumns.DATA,
				folderIdColName, MediaColumns.BUCKET_DISPLAY_NAME };
		}

		try {
			cursor = getContentResolver().query(queryUri, mediaIdCols, query, selectionArgs, null);
		} catch (SecurityException e) {
			String message = e.getMessage();
			Log.e(TAG, "getObjectId: " + mediaUri + " " +  type + ", query content failed: " + (message == null ? "" : message));
		}

		if (cursor == null) {
			return "";
		} else if (cursor.getCount() == 0) {
			cursor.close();
			return "";
		}

		if(isMusic){
			mediaIdIdx = cursor.getColumnIndexOrThrow(mediaIdColName);
		}else{
			mediaIdIdx = cursor.getColumnIndexOrThrow(mediaIdColName);
			folderIdIdx = cursor.getColumnIndexOrThrow(folderIdColName);
		}
		// Only the first matching row is used when several rows share the path.
		cursor.moveToFirst();
		
		if (isImage) {
			mediaIdPrefix = "id_medialibrary_image_localmedia";
			mediaFolderIdPrefix = "id_medialibrary_image_localmedia_";
		} else if (isVideo) {
			mediaIdPrefix = "id_medialibrary_video_localmedia";
			mediaFolderIdPrefix = "id_medialibrary_video_localmedia_";
		} else if (isMusic) {
			mediaIdPrefix = "id_medialibrary_music_localmedia_one";
		} else {
			Log.e(TAG, "set mediaIdPrefix: Type recognizing fail! Switch to normal launch...");
			return "";
		}

		if(isMusic){
			mediaId = mediaIdPrefix + "_" + cursor.getLong(mediaIdIdx);
		}else{
			folderId = mediaFolderIdPrefix + cursor.getString(folderIdIdx);
			mediaId = folderId + "_" + cursor.getLong(mediaIdIdx);
		}
		cursor.close();
		return mediaId;
	}

	static private String buildPlaybackJson(Uri mediaUri, String type) {
		boolean isImage = type.contains("image");
		boolean isVideo = type.contains("video");
		boolean isMusic = type.contains("audio");

		String upnpClass = "";		
		String mediaResource = mediaUri.getScheme() != null && mediaUri.getScheme().equals("file") ? mediaUri.getPath() : mediaUri.toString();
		if (isImage) {
			upnpClass = "object.item.imageItem";
		} else if (isVideo) {
			upnpClass = "object.item.videoItem";
		} else if (isMusic) {
			upnpClass = "object.item.audioItem";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{\r\n");
		sb.append("\t\t\"mediaResource\" : ").append(JSONObject.quote(mediaResource)).append(",\r\n");
		sb.append("\t\t\"singlePlayback\" : true,\r\n");
		sb.append("\t\t\"upnpClass\" : ").append(JSONObject.quote(upnpClass)).append("\r\n");
		sb.append("}\r\n");

		return sb.toString();
	}

	@Override
	public void handleIAPUpgradeAction() {
		// On the upgrade action the cart button is hidden; a layout without that view is left
		// alone.
		int id = R.id.imageButtonShoppingCart;
    	View btn = findViewById(id);
    	if (btn != null) {
    		btn.setVisibility(View.GONE);
    	}
	}

	@Override
	protected final void registerExtraJavascriptInterface() {
		// audioPlayer, localDeviceBrowse and sysUtilInterface are kept in fields because
		// onHeadsetChanged, onCreate, onActivityResult and onDestroy use them.
		audioPlayer = new AudioPlayer(this);
		this.addJavascriptInterface(audioPlayer, "HUFPALAUDIOPLAYER");

		localDeviceBrowse = new com.torletro.spark.browse2.BrowseService(this);
		this.addJavascriptInterface(localDeviceBrowse, "HUFPALLOCALDEVICEBROWSE");

		sysUtilInterface = new DisplayUtils(this);
		this.addJavascriptInterface(sysUtilInterface, "HUFPALSYSUTIL");

		this.addJavascriptInterface(new com.torletro.upnp.UPnPDmcWrapper(this), "HufUPnPDMCPlugin");
		this.addJavascriptInterface(new com.torletro.dmr.renderer.RendererBridge(this), "HufUPnPDMRPlugin");
		this.addJavascriptInterface(new com.torletro.dms.access.NativeBridge(this), "HufUPnPDMSPlugin");
		this.addJavascriptInterface(new PipeManager(this), "HUFPIPEMANAGER");
		this.addJavascriptInterface(ConnectivityMonitor.getInstance(getApplicationContext(), this), "HUFBROADCASTMONITOR");
		this.addJavascriptInterface(new ContentFeatureBridge(this), "HUFPALDMRCONTROLLER");
		this.addJavascriptInterface(new PipeIdBridge(), "HUFPIPECONTROLLER");

		this.addJavascriptInterface(new DeviceInfo2(), "HUFANDROIDPROFILE");
		this.addJavascriptInterface(new com.torletro.network.UPnPBridge(getApplicationContext()), "HufUPnPNetworkPlugin");
		this.addJavascriptInterface(VideoPositionPreferences.getInstance(this), "HUFPREFERENCESVIDEO");
		this.addJavascriptInterface(UpnpPreferences.getInstance(this), "HUFPREFERENCESUPNP");

		this.addJavascriptInterface(new com.torletro.mediacloud.browse.CloudBrowseBridge(this), "HUFPALCLOUDDEVICEBROWSE");
		this.addJavascriptInterface(CacheManager.get(this), "HUFPALPRECACHEMANAGER");

		// One SurfaceView is shared: the photo player gets it here, and the layout manager
		// receives the same view in setup.
		SurfaceView surfaceView = new SurfaceView(this);
		PhotoPlayer photoPlayer = new PhotoPlayer(this, surfaceView);
		this.addJavascriptInterface(photoPlayer, "HUFPHOTOPLAYER");

		// The layout manager is created here rather than in onCreate; the lifecycle, back and
		// result handlers rely on it afterwards.
		this.layoutManager = new LayoutManager(this);
		this.addJavascriptInterface(this.layoutManager, "HUFLAYOUTMANAGER");

		// setup runs last, once the photo player and its surface both exist.
		this.layoutManager.setup(photoPlayer, surfaceView);
	}

	@Override
	protected final String getWebPageUrl() {
		// Set page file url
		return "file:///android_asset/MainPage.html";
	}

	@Override
	protected final int getContentViewId() {
		return R.layout.activity_main;
	}

	// Activity Lifecycle call back
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!App.isDebuggable()) {
			Fabric.with(this, new Crashlytics());
		}

		// CONFIG_KEYBOARD is a string resource parsed as an int; only the value 1 creates the
		// keyboard controller holder, and a non-numeric value throws NumberFormatException.
		if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1) {
			mKeyboardManager = new ControllerHolder(this.layoutManager);
		}

		// Launch media playback by external app
		String pageParam = "";
		Intent intentStart = getIntent();
		String type = intentStart.resolveType(this);
		// pageParam stays empty for a normal launch or a view intent with no data; otherwise it
		// becomes library item JSON when the file is found in MediaStore, or the plain playback
		// JSON.
		if (isViewIntent() && type != null) {
			Uri mediaUri = intentStart.getData();
			if (mediaUri == null) {
				pageParam = "";
			} else {
				String filePath = MediaUtils.resolveMediaPath(this, mediaUri);
				Log.w(TAG, "getLaunchParams: type:[" + type + "] mediaUri:[" + mediaUri + "] newFilePath:[" + filePath + "]");
				mediaUri = Uri.parse(filePath);
				// Only a resolved path in file: form is looked up in MediaStore; a bare path
				// parses with a null scheme and, like any other scheme, goes straight to
				// buildPlaybackJson.
				if (mediaUri.getScheme() != null && mediaUri.getScheme().compareTo("file") == 0) {
					String objectId = getObjectId(mediaUri, type);
					Log.w(TAG, "getLaunchParams: objectId:[" + objectId + "]");
					if (objectId != null && !objectId.equals("")) {
						pageParam = localDeviceBrowse.getMediaItem(objectId).toJson("BROWSE_OK");
					} else {
						pageParam = buildPlaybackJson(mediaUri, type);
					}
				} else {
					pageParam = buildPlaybackJson(mediaUri, type);
				}			
			}	
		}
		
		// Save page param
		mPageParam = pageParam;
		
		// The multicast lock lets the app receive multicast packets over Wi-Fi for the activity's
		// lifetime; onDestroy releases it.
		WifiManager wm = (WifiManager) getSystemService("wifi");

		if (wm != null) {
			// create multicast lock
			this.multicastLock = wm.createMulticastLock("mylock");

			if (this.multicastLock != null) {
				// acquire multicast lock
				this.multicastLock.acquire();
			} else {
				Log.w(TAG, "Cannot get wifi multicast lock.");
			}
		} else {
			Log.w(TAG, "Cannot get WifiManager.");
		}

		// Recorded for onConfigurationChanged, which compares the incoming keyboard type against
		// it.
		lastKeyboardType = getResources().getConfiguration().keyboard;
		// The becoming-noisy broadcast, sent for example when headphones are unplugged, reaches
		// the receiver until onDestroy unregisters it.
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(getNoisyAudioReceiver(), filter);

		// Background startup goes through AsyncTask.execute, separate from the single-thread
		// executor created below.
		new MainPage$4(this).execute(new Void[0]);

		// Purchase
		if (!ProductActivation.isActivated() && ProductActivation.consumeFirstLaunch()) {
			this.getHufPalCore().showWelcomeNativeDialogJAVA(
				this.getString(R.string.Welcome_to_PowerDVD_Mobile),
				this.getString(R.string.Contents_of_IfPurchaseDialog),
				"true", "false",
				this.getString(R.string.Yes_I_have_PowerDVD_Ultra),
				this.getString(R.string.I_don_t_have_PowerDVD),
				true,
				new MainPage$3(this), // yes
				new MainPage$2(this)); // no
		}

		// Services are initialized before App.getServices is read for the status request below.
		App.initServices(this);

		// check notice badges
		{
			Log.i(TAG, "[requestStatus]");
			final NetworkManager api = App.getServices();
			// The status result arrives in MainPage$5, which updates the notice badges from the
			// server's latest notice id.
			api.addTask(new StatusTask(this, api, new MainPage$5(this, api)));
		}

		MediaUtils.setMediaMonitoring(this, true);
		DownloadManager dmrCP = DownloadManager.getInstance();
		DownloadManager.loadMusicFolderPathMap();
		dmrCP.release();

		// A single thread keeps tag manager work serial and apart from the AsyncTask used above;
		// onDestroy shuts it down.
		executor = Executors.newFixedThreadPool(1);		
		TagManagerTask task = new TagManagerTask(this, (byte) 0);
		task.executeOnExecutor(executor, new Void[0]);

		// Init LastBrowseTime
		if (ApplicationPreferences.getInstance(this).getLastBrowseTime().longValue() == 0L) {
			ApplicationPreferences.getInstance(this).setLastBrowseTime((Calendar.getInstance().getTimeInMillis() - 1000L) / 1000L);
		}

	}

	/**
	 * Called by TagManagerTask once the ad container has been applied or the wait has timed out,
	 * so the native ad ids in ApplicationPreferences are current when the ads are preloaded.
	 */
	final void updateAdConfigManager() {
		trackLaunchAndLoadNativeAds(this);
	}

	// Logs the launch type and, when not launched for playback, preloads native ads.
	static void trackLaunchAndLoadNativeAds(MainPage page) {
		HashMap map = new HashMap<>();
		if (page.isViewIntent()) {
			map.put("isInstantPlayback", "TRUE");
		} else {
			map.put("isInstantPlayback", "FALSE");
		}
		FlurryLogger.logEvent("[Main]IsInstantPlayback", map);
		// Playback launches skip ad setup. Otherwise the stored provider name picks which native
		// ad manager preloads the MAIN-format ad, and a name matching neither provider loads
		// nothing.
		if (!page.isViewIntent()) {
			ApplicationPreferences prefs = ApplicationPreferences.getInstance(App.getAppContext());
			prefs.setCanAddCrossPromoteCount(true);
			String nativeAdsType = prefs.getNativeAdsType();
			if (nativeAdsType.contentEquals(AdProvider.Facebook.toString())) {
				String adId = prefs.getNativeAdId(AdProvider.Facebook, AdFormat.MAIN);
				FbNativeAdManager.getInstance().requestAd(page.getApplicationContext(), adId);
			} else if (nativeAdsType.contentEquals(AdProvider.Google.toString())) {
				String adId = prefs.getNativeAdId(AdProvider.Google, AdFormat.MAIN);
				AdMobNativeAdManager.getInstance().requestAd(page.getApplicationContext(), adId);
			}
		}
	}


	/**
	 * Request code for the account picker, matched in onActivityResult; it must differ from the
	 * other codes handled there.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 5203001;
	
	/**
	 * Stays -1 until onCreate reads the current keyboard type.
	 */
	private int lastKeyboardType = -1;
	int retryDelayMillis = 2500;
	
	/**
	 * Created in registerExtraJavascriptInterface, used by onCreate to build library item JSON for
	 * launches, and cleared in onDestroy.
	 */
	private com.torletro.spark.browse2.BrowseService localDeviceBrowse = null;

	/**
	 * MainPage$3 passes this to the activation dialog, so a successful activation triggers nothing
	 * further.
	 */
	ActivationListener noOpCallback = new MainPage$1(this);
}
