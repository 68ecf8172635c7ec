/*
 * Base page for the media browsers: it hosts one of several browser views (native grid, music
 * list, video list, playlist detail or all-songs list), swaps between them, and exposes
 * @JavascriptInterface methods that the script layer calls to push data, titles, modes, selection
 * and playback position into that view. Each of those script calls posts its work to the UI thread
 * and targets mCurrentBrowser, which switchBrowserView sets and deactivate clears, both under
 * mLock. Bottom-bar handlers read the current selection through getCheckedData and route it to
 * UploadManager, DownloadManager or CloudManager, with progress and message dialogs. A static
 * media source, shared by every instance, picks the title icon, the watermark, and the refresh,
 * search and download behaviour. activate builds the view for the stored layout type and wires the
 * listeners; deactivate and release drop views, bitmaps, the receiver and the managers.
 */
package com.torletro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.callback.CloudFileListener;
import com.torletro.media.MediaSource;
import com.torletro.network2.ResultCallback2;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.layout.ActivationListener;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.MediaLocationPanel;
import com.torletro.layout.MusicBrowserPage;
import com.torletro.layout.NavigationListener;
import com.torletro.layout.PageType;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.layout.VideoBrowserController;
import com.torletro.media2.MediaItem;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediadb.ContentProviderAccessor;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.upload.StartMode;
import com.torletro.spark.upload.UploadManager;
import com.torletro.util.BannerAdController;
import com.torletro.util.BitmapSource;
import com.torletro.util.DtsPurchaseHelper;
import com.torletro.widget.BottomBar;
import com.torletro.widget.CloudListener;
import com.torletro.widget.DialogBridge;
import com.torletro.widget.LabelValue;
import com.torletro.widget.MusicControlPanel;
import com.torletro.widget.SaveToListener;
import com.torletro.widget.SearchModes;
import com.torletro.widget.TopBar;
import com.torletro.widget.TutorialPage;
import com.torletro.widget.UploadListener;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.NewMediaTracker;
import com.torletro.wonton.UpnpPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public abstract class ContentBrowser extends AbstractBrowserPage implements NavigationListener {
	/**
	 * Log tag for every message this class writes.
	 */
	static final String TAG2 = ContentBrowser.class.getSimpleName();
	/**
	 * Static, so every ContentBrowser instance sees the same source; gotoLocalDevice, gotoCLCloud
	 * and gotoHomeMedia change it, and release puts it back to Local.
	 */
	private static MediaSource mediaSource = MediaSource.Local;

	/**
	 * Static and shared by all pages. switchBrowserView, onVisibilityChanged and the pause, resume
	 * and config-change hooks toggle its enabled and visible state, and it is detached from the
	 * root view before a config change and on release.
	 */
	private static final BannerAdController mViewState = new BannerAdController();
	/**
	 * Decoded in resetMediaSourceView for the current media source, recycled whenever it is
	 * replaced, and recycled and cleared in deactivate.
	 */
	private BitmapSource mWatermark							= null;

	/**
	 * Created in the constructor only when DTS purchase is enabled or the bundle-version flag is
	 * set, so getIAPHost can return null.
	 */
	private DtsPurchaseHelper mIapHost = null;

	/**
	 * Layout last passed to switchBrowserView. activate re-applies it, and it decides which
	 * container (grid or list) is shown and used.
	 */
	public LayoutType mBrowserType								= LayoutType.Grid;		///< type under this page

	/**
	 * Rebuilt by loadBackground only while a grid view exists; the old bitmap is recycled first,
	 * and deactivate recycles the current one.
	 */
	private BitmapSource mBackgroundBitmap						= null;				///< bitmap set as background to gl view
	/**
	 * Set by setType from the script layer; showContentWhenReady compares it with the video
	 * content types to stop waiting early.
	 */
	public String mCurrContentType = "";

	/**
	 * showTextView sets this when a message replaces the content and clears it on a null type; the
	 * UI step of showContentWhenReady reveals the browser only while it is false.
	 */
	boolean mIsTextViewShown			= false;		///< TextView (space of fragment background view) is shown as a result of empty data
	/**
	 * Written on the calling thread by toggleEditMode, before the view mode itself changes on the
	 * UI thread.
	 */
	public boolean mIsEditMode			= false;
	/**
	 * Written by toggleAddMode. preConfigChanged leaves edit mode alone while it is set, and
	 * postConfigChanged uses it to restore the top bar's Done mode.
	 */
	private boolean mIsAddMode			= false;

	/**
	 * Written only in switchBrowserView and deactivate, inside synchronized(mLock); the
	 * script-facing methods read it on the UI thread and skip their work when it is null.
	 */
	BrowserView mCurrentBrowser			= null;	///< current browser view providing operations on the data
	/**
	 * Every write to mCurrentBrowser is followed by notify, and the polling thread in
	 * showContentWhenReady takes this lock on each pass.
	 */
	Object mLock						= new Object();	///< a lock for mCurrentBrowser

	// UI controls
	BrowserPresenter mGlGridView		= null;
	/**
	 * Built in the Grid case of switchBrowserView when neither grid exists, and dropped in
	 * deactivate so the next Grid switch creates a new one.
	 */
	NativeGridView mNativeGridView		= null;
	/**
	 * switchBrowserView creates these list-style views lazily inside browserListView for the
	 * layout that needs them, and sets them to null after startEdit when it moves to a layout that
	 * does not use them.
	 */
	MusicListView mListView				= null;
	ListViewVideo mListViewVideo		= null;
	MusicPlaylistView mPlayListView		= null;
	MusicAllSongPage mListAllView		= null;
	/**
	 * Looked up lazily by refreshTextViewBackground and moved into browserTextViewLayout;
	 * showTextView writes its messages here.
	 */
	TextView mTextView					= null;

	/**
	 * Created on the first activate when cloud or DMC support is enabled, shown again on later
	 * activations, and dismissed and cleared in deactivate.
	 */
	private TutorialPage mTutorial		= null;
	/**
	 * Registered once per activation in activate; deactivate clears it and unregisters the host's
	 * ringer receiver.
	 */
	private BroadcastReceiver mRingerModeReceiver = null;

    /**
     * The two maps and mSectionList go to MusicAllSongPage.setData together, and only when
     * mSectionList is non-null; LinkedHashMap keeps the entries in insertion order.
     */
    public HashMap mMapIndex = new LinkedHashMap();
    public HashMap mMapPosToCharIndex = new LinkedHashMap();
	public ArrayList mSectionList = null;

	// Home media
	public boolean mIsPlaylistRoot		= false;
	
    /**
     * Finds the side-panel controller through the layout manager and activates it; it does nothing
     * when the layout manager or the panel is missing.
     */
    private ActivationListener mSidePanelListener = new ActivationListener() {
        @Override
        public final void onActivated() {
        	LayoutManager layoutMgr = getLayoutManager();
        	if (layoutMgr != null) {
        		MediaLocationPanel sidePanel = (MediaLocationPanel)layoutMgr.getController(PageType.SidePanel);
        		if (sidePanel != null) {
        			sidePanel.activate();
        		}
        	}
        }
	};

	/**
	 * Upload flow: capture the selection, stop with a dialog if it is empty or there is no
	 * network, then ask the cloud manager whether a user is signed in and either upload at once or
	 * sign in first and upload afterwards.
	 */
	public UploadListener mUploadHandler = new UploadListener()
	{
		// Holds the selection captured by the last onUpload. uploadSelection reads it later,
		// possibly after sign-in, so a newer onUpload replaces what a queued run will upload.
		ArrayList checkedData;

		@Override
		public final void onUpload()
		{
			// Captured before the empty check so that uploadSelection, which may run only after
			// sign-in, uploads this same list.
			checkedData = getCheckedData();

			if (isSelectionEmpty())
				return;

			// The network check comes before the sign-in check; when offline, only the
			// cannot-connect dialog is shown and nothing is queued.
			if (!DisplayUtils.isNetworkAvailable(mHufHost)) {
				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showBlockDialog(R.string.Cannot_connect_to_CL_Drive);
				}
			} else {
				// checkSignedIn reports a signed-in user through onSuccess, and the upload starts at
				// once. A failed check comes to onFailure: an error other than API_UNSUPPORTED, or a
				// null one, leads to sign-in, with the upload queued to run afterwards.
				mCloudManager.checkSignedIn(false, new ResultCallback2() {
					@Override
					public final void onSuccess(Object data) {
						uploadSelection.run();
					}

					@Override
					public final void onFailure(Object data) {
						CloudException error = (CloudException)data;
						if (error != null && error.errorType == CloudError.API_UNSUPPORTED) {
							if (mHufHost != null) {
								DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
								if (dialog != null)
									dialog.showBlockDialog(R.string.Warning_cloud_api_deprecated);
							}
						} else {
							LayoutManager layoutMgr = getLayoutManager();
							if (layoutMgr != null) {
								// Queues the upload to run once sign-in finishes; without a layout
								// manager, sign-in still starts but no upload follows it.
								layoutMgr.setPostSignInWorker(uploadSelection);
							}
							mCloudManager.signIn(mHufHost);
						}
					}
				});
			}
		}

		// Uploads the selection with its progress dialog: at once when signed in, or after sign-in.
		final Runnable uploadSelection = new Runnable() {
			@Override
			public final void run() {
				// Checked again because this runnable also runs later from the layout manager
				// after sign-in, not only straight from onSuccess.
				if (isSelectionEmpty())
					return;

				LayoutManager layoutMgr = getLayoutManager();
				if (layoutMgr != null)
					layoutMgr.popUploadProgressDialog(checkedData.size(), 0);

				// Both callbacks are empty, so this class reports no upload result itself.
				UploadManager.getInstance(mHufHost).uploadFiles(checkedData, StartMode.MANUAL, new ResultCallback2() {
					@Override
					public final void onSuccess(Object data) {}
					@Override
					public final void onFailure(Object data) {}
				});
				
				// The bottom-bar menu closes once the upload has been started.
				dismissBottomBarMenu();
			}
		};

		// Returns true for a null or empty selection and, as a side effect, shows the
		// please-select dialog when the host and its widget bridge exist.
		final boolean isSelectionEmpty()
		{
			if (checkedData == null || checkedData.size() <= 0) {
				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showBlockDialog(R.string.Please_select_a_media);
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Saves the selection to the device. The progress dialog opens for any non-empty selection,
	 * but a download starts only when the source is CL_Cloud or DLNA_DMS; for Local the switch
	 * does nothing before the menu is dismissed.
	 */
	private SaveToListener mDownloadHandler = new SaveToListener()
	{
		@Override
		public final void onSaveTo()
		{
			ArrayList checkedData = getCheckedData();

			if (checkedData == null || checkedData.size() <= 0) {
				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showBlockDialog(R.string.Please_select_a_media);
				}
				return;
			}

			LayoutManager layoutMgr = getLayoutManager();
			if (layoutMgr != null)
				layoutMgr.popDownloadProgressDialog(checkedData.size(), 0);

			// Determine download media type
			DownloadMediaType mediaType = DownloadMediaType.UNKNOWN; 
			// The media type comes from the concrete page class: a MusicBrowserPage gives MUSIC, a
			// VideoBrowserController VIDEO, a PhotoBrowserController IMAGE, and any other page
			// stays UNKNOWN.
			if (ContentBrowser.this instanceof MusicBrowserPage)
			{
				mediaType = DownloadMediaType.MUSIC;
			}
			else
				if (ContentBrowser.this instanceof VideoBrowserController)
				{
					mediaType = DownloadMediaType.VIDEO;
				}
				else
					if (ContentBrowser.this instanceof PhotoBrowserController)
					{
						mediaType = DownloadMediaType.IMAGE;
					}

			switch (getMediaSource())
			{
			// Cloud downloads are requested without the media type.
			case CL_Cloud:
				mDownloadManager.downloadFiles(checkedData, DownloadMode.MANUAL, new ResultCallback2() {
					@Override
					public final void onSuccess(Object data) {}
					@Override
					public final void onFailure(Object data) {}
				});
				break;
			// DLNA downloads pass the media type worked out above.
			case DLNA_DMS:
				mDownloadManager.downloadFiles(checkedData, mediaType, DownloadMode.MANUAL, new ResultCallback2() {
					@Override
					public final void onSuccess(Object data) {}
					@Override
					public final void onFailure(Object data) {}
				});
				break;
			default:
				break;
			}

			dismissBottomBarMenu();
		}
	};

	/**
	 * Cloud operations for the bottom bar. Each one works on the selected items and turns their
	 * paths into cloud ids with stripCloudPrefix before calling CloudManager.
	 */
	private CloudListener mDeleteHandler = new CloudListener()
	{
		@Override
		public final void onDownloadPlaylist()
		{
			// Nothing happens without a host, not even the please-select dialog.
			if (mHufHost == null)
				return;

			// Download an ENTIRE cloud playlist (containing multiple tracks) to local device
			ArrayList<MediaItem> checkedData = getCheckedData();
			if (checkedData != null && checkedData.size() > 0) {

				Log.v(TAG2, "Number of cloud playlists selected to download: " + checkedData.size());

				// Open download progress dialog
				LayoutManager layoutMgr = getLayoutManager();
				// Opened with zero counts, unlike the file dialogs, which pass the selection size.
				if (layoutMgr != null) layoutMgr.popDownloadProgressDialog(0,0);

	        	// One downloadPlaylist call per selected playlist.
	        	for (MediaItem media : checkedData){
	        		mCloudManager.downloadPlaylist(stripCloudPrefix(media.path));
	        	}
	        	dismissBottomBarMenu();
			} else {
				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showBlockDialog(R.string.Please_select_a_playlist);
				}
			}
		}

		@Override
		public final void onSyncPlaylist()
		{
			// Sync an ENTIRE cloud playlist (containing multiple tracks) to local device
			ArrayList<MediaItem> checkedData = getCheckedData();
			if (checkedData != null && checkedData.size() > 0) {

				Log.v(TAG2, "Number of cloud playlists selected to sync: " + checkedData.size());

	        	for (MediaItem media : checkedData){
	        		// Each selected playlist is passed with SyncState.SYNCING.
	        		mCloudManager.syncPlaylist(stripCloudPrefix(media.path), SyncState.SYNCING);
	        	}
	        	dismissBottomBarMenu();
			} else {
				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showBlockDialog(R.string.Please_select_a_playlist);
				}
			}
		}

		@Override
		public final void onCloudDelete()
		{
			// Final so that the confirm-click listener below can read it when the user answers.
			final ArrayList<MediaItem> checkedData = getCheckedData();

			if (checkedData == null || checkedData.size() <= 0) {
				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showBlockDialog(R.string.Please_select_a_media);
				}
				return;
			}

			if (!DisplayUtils.isNetworkAvailable(mHufHost)) {
				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showBlockDialog(R.string.Cannot_connect_to_CL_Drive);
				}
			} else {
				// One selected item chooses the singular question; two or more choose the plural
				// one.
				int messageRes = R.string.Are_you_sure_you_want_to_delete_these_files_;
				if (checkedData.size() == 1)
					messageRes = R.string.Are_you_sure_you_want_to_delete_this_file_;

				if (mHufHost != null) {
					DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
					if (dialog != null)
						dialog.showConfirmDialog(messageRes, new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								Log.v(TAG2, "Number of cloud files selected to delete: " + checkedData.size());

								// Open delete progress dialog
								final int size = checkedData.size();
								final LayoutManager layoutMgr = getLayoutManager();
								if (layoutMgr != null)
									layoutMgr.popDeleteProgressDialog(size, 0);

								// The set drops duplicate ids and skips null items or items with
								// empty paths, so it can be smaller than size; with three items of
								// which one has an empty path, two ids are sent while the dialog
								// still counts three.
								Set<String> ids = new HashSet<String>();
								for (MediaItem media : checkedData)
									if (media != null && !TextUtils.isEmpty(media.path))
										ids.add(stripCloudPrefix(media.path));

								mCloudManager.deleteCloudFiles(ids, new CloudFileListener() {
									@Override
									public void onProgress(Object data) {
										if (layoutMgr != null) {
											int progress = (Integer)data;
											// Percent as a float division: 2 of 4 files gives
											// 100.0 * 0.5 = 50.0. size is never zero here, because
											// an empty selection returned earlier.
											layoutMgr.popDeleteProgressDialog(size, progress, 100.0D * ((float)progress / size));
										}
									}
									@Override
									public void onFailure(Object data) {
										dismissProgress();
										if (mHufHost != null) {
											DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
											if (dialog != null)
												dialog.showBlockDialog(R.string.Delete_Failed_);
										}
									}
									@Override
									public void onSuccess(Object data) {
										dismissProgress();
										if (mHufHost != null) {
											DialogBridge dialog = ((DialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET"));
											if (dialog != null)
												dialog.showBlockDialog(R.string.Delete_Success_);
										}
									}
									// Shared by success and failure: it closes the delete dialog
									// and refreshes the top bar so the listing reflects the
									// change.
									private void dismissProgress() {
										// Close delete progress dialog
										if (layoutMgr != null)
											layoutMgr.dismissDeleteProgressDialog();
										mTopBar.refresh();
									}
								});
								dismissBottomBarMenu();
							}
						}, null);
				}
			}
		}

		private String stripCloudPrefix(String path) {
			String result = path;
			if (!TextUtils.isEmpty(path) && path.startsWith("http-cld://"))
				result = path.substring("http-cld://".length());
			return result;
		}
	};

	// Cloud service support
	protected CloudManager mCloudManager;
	/**
	 * Both managers are obtained in the constructor and released and set to null in release.
	 */
	protected DownloadManager mDownloadManager;


	public ContentBrowser(HufHost hufHost, PageType controllerName)
	{
		super(hufHost, controllerName);
		mCloudManager = CloudManager.acquire(hufHost);
		mDownloadManager = DownloadManager.getInstance();
		// The purchase helper is needed when either the core enables DTS purchase or the build's
		// bundle-version flag is true.
		if (hufHost.getHufPalCore().isEnabledDTSPurchase() || App.getResBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) {
			mIapHost = new DtsPurchaseHelper(hufHost);
		}
	}

	/**
	 * Null unless the constructor created the helper, and null again after release.
	 */
	public DtsPurchaseHelper getIAPHost() {
		return mIapHost;
	}
	
	public MusicPlaylistView getPlayListView() {
		return mPlayListView;
	}
	public ListViewVideo getListViewVideo() {
		return mListViewVideo;
	}

	public NativeGridView getNativeGridView() {
		return mNativeGridView;
	}

	/**
	 * Only one view receives the change: the native grid when it exists, otherwise the video list.
	 */
	@Override
	public void invokeViewBottomBarShowHide(boolean show) {
		// re-locate the margin
		if (mNativeGridView != null) {
			mNativeGridView.onBottomBarVisibilityChanged(show);
		} else if (mListViewVideo != null) {
			mListViewVideo.onBottomBarVisibilityChanged(show);
		}
	}

	/**
	 * Tears down views the target layout does not use (startEdit, then null), lazily builds the
	 * target view in its container, picks mCurrentBrowser under mLock, rewires listeners, shows
	 * the matching container, reloads, and updates the banner controller. The getLayoutManager()
	 * results are used without null checks, so a layout manager must be present when a view gets
	 * built.
	 */
	final void switchBrowserView(LayoutType controllerName)
	{
		switch (controllerName) {
		case List:
		case ListPlaylist:
		case Group:
			if (mGlGridView != null) {
				mGlGridView.startEdit();
				mGlGridView = null;
			}
			if (mNativeGridView != null) {
				mNativeGridView.startEdit();
				mNativeGridView = null;
			}

			// List and Group keep an existing music list only when the layout type is unchanged;
			// moving from List to ListPlaylist, for example, rebuilds it. The video list is not
			// torn down in these cases.
			if (mBrowserType != controllerName && mListView != null) {
				mListView.startEdit();
				mListView = null;
			}
			if (mPlayListView != null) {
				mPlayListView.startEdit();
				mPlayListView = null;
			}
			if (mListAllView != null) {
				mListAllView.startEdit();
				mListAllView = null;
			}

			// ListPlaylist builds a music list created with "PlaylistView"; the other list layouts
			// build a plain one. Nothing is built while a music or video list already exists.
			if (controllerName == LayoutType.ListPlaylist) {
				if (mListView == null && mListViewVideo == null) {
					Log.i(TAG2, "initListPlaylistView");

					ViewGroup container = (ViewGroup)this.getRootView().findViewById(R.id.browserListView);
					if (container != null) {
						// PageType values are compared by reference with the value looked up from
						// the "VideoBrowser" label.
						if (mControllerName == PageType.fromLabel("VideoBrowser") && mListViewVideo == null) {
							this.mListViewVideo = new ListViewVideo(mHufHost, container);
						} else {
							if (mListView == null)
								this.mListView = new MusicListView(mHufHost, container, "PlaylistView");
						}
					}
				}
			} else {
				if (this.mListView == null && mListViewVideo == null) {
					Log.i(TAG2, "initListView");

					ViewGroup container = (ViewGroup)this.getRootView().findViewById(R.id.browserListView);
					if (container != null) {
						if (mControllerName == PageType.fromLabel("VideoBrowser") && mListViewVideo == null) {
							this.mListViewVideo = new ListViewVideo(mHufHost, container);
						} else {
							if (mListView == null){
								this.mListView = new MusicListView(mHufHost, container);
								if(mListView != null) {
									// A newly built music list scrolls to the last played song
									// index kept by the layout manager.
									Log.i(TAG2, "song index by album or index: " +  getLayoutManager().getLastSongPlayedIndexByAlbumOrArtist());
									mListView.setDefaultScrollIndex(getLayoutManager().getLastSongPlayedIndexByAlbumOrArtist());
								}
								
							}
							
						}
					}
				}
			}
			break;

		case Detail:
			if (mGlGridView != null) {
				mGlGridView.startEdit();
				mGlGridView = null;
			}
			if (mNativeGridView != null) {
				mNativeGridView.startEdit();
				mNativeGridView = null;
			}
			if (mListView != null) {
				mListView.startEdit();
				mListView = null;
			}
			if (mListViewVideo != null) {
				mListViewVideo.startEdit();
				mListViewVideo = null;
			}
			if (mListAllView != null) {
				mListAllView.startEdit();
				mListAllView = null;
			}

			Log.v(TAG2, "initDetailView");
			ViewGroup container = (ViewGroup)this.getRootView().findViewById(R.id.browserListView);
			if (container != null) {
				if (this.mPlayListView == null) {
					// The playlist view is built with the static media source in effect at that
					// moment.
					this.mPlayListView = new MusicPlaylistView(mHufHost, container, mediaSource);
					if(mPlayListView != null){
						mPlayListView.setLastPlayedIndex(getLayoutManager().getLastSongPlaybackIndex());
					}
				}
			}
			break;

		case ListAll:
			if (mGlGridView != null) {
				mGlGridView.startEdit();
				mGlGridView = null;
			}
			if (mNativeGridView != null) {
				mNativeGridView.startEdit();
				mNativeGridView = null;
			}
			if (mListView != null) {
				mListView.startEdit();
				mListView = null;
			}
			if (mListViewVideo != null) {
				mListViewVideo.startEdit();
				mListViewVideo = null;
			}
			if (mPlayListView != null) {
				mPlayListView.startEdit();
				mPlayListView = null;
			}

			Log.v(TAG2, "initListAllView");
			container = (ViewGroup)this.getRootView().findViewById(R.id.browserListView);
			if (container != null){
				if(mListAllView == null) {
					mListAllView = new MusicAllSongPage(mHufHost, container, mediaSource);
					if(mListAllView != null) {
						// Section data is applied only when mSectionList is set; otherwise
						// reloadBrowser applies it later.
						if(mSectionList!=null){
							mListAllView.setData(mMapIndex, mMapPosToCharIndex, mSectionList);
						}
						mListAllView.setLastPlayedIndex(getLayoutManager().getLastSongPlaybackIndex());
					}
				}
			}
			break;

		case Grid:
			if (this.mListView != null) {
				mListView.startEdit();
				mListView = null;
			}
			if (mPlayListView != null) {
				this.mPlayListView.startEdit();
				this.mPlayListView = null;
			}
			if (this.mListViewVideo != null) {
				this.mListViewVideo.startEdit();
				this.mListViewVideo = null;
			}
			if (mListAllView != null) {
				mListAllView.startEdit();
				mListAllView = null;
			}

			// Nothing here creates mGlGridView, so this branch builds the native grid only when
			// neither grid exists.
			if (!(mGlGridView != null || mNativeGridView != null)) {
				Log.i(TAG2, "initGridView ");
				LayoutManager mlayoutMgr = getLayoutManager();
				mNativeGridView = new NativeGridView(mHufHost, (ViewGroup)this.getRootView().findViewById(R.id.browserGridView), new BrowserPreloadListener(this));
				mNativeGridView.setLastPlayedIndex(mlayoutMgr.getLastPhotoPlaybackIndex());
			}
			break;

		default:
			break;
		}

		// Stored before mCurrentBrowser is chosen, because the choice below reads mBrowserType.
		mBrowserType = controllerName;
		synchronized (mLock) {
			if (mBrowserType == LayoutType.Grid) {
				mCurrentBrowser = mNativeGridView;
			} else {
				// Rules in order: Grid uses the native grid; the video page uses its video list
				// for List or whenever that list exists; Detail uses the playlist view; ListAll
				// uses the all-songs page; anything else uses the music list. A video page in
				// Group layout with a surviving video list therefore gets the video list.
				if (mControllerName == PageType.fromLabel("VideoBrowser") && (mBrowserType == LayoutType.List || mListViewVideo != null))
					mCurrentBrowser = mListViewVideo;
				else if(mBrowserType == LayoutType.Detail){
					mCurrentBrowser = mPlayListView;
				} else if(mBrowserType == LayoutType.ListAll){
					mCurrentBrowser = mListAllView;
				} else
					mCurrentBrowser = mListView;
			}
			// Wakes any thread waiting on mLock after the current view changes.
			mLock.notify();
		}
		// Whether items can be highlighted comes from the core's browse-highlight setting.
		mCurrentBrowser.setEditable(mHufHost.getHufPalCore().needsBrowseHighlight());
		// remove all callbacks to prevent repeated callbacks from re-used instances
		if (mListView != null) mListView.setItemListener(null);
		if (mListViewVideo != null) mListViewVideo.setItemListener(null);
		if (mGlGridView != null) mGlGridView.setItemListener(null);
		if (mNativeGridView != null) mNativeGridView.setItemListener(null);
		if (mPlayListView != null) mPlayListView.setItemListener(null);
		if (mListAllView != null) mListAllView.setItemListener(null);

		// Only the current view gets new listeners, each wrapping this page.
		if (mCurrentBrowser != null) {
			mCurrentBrowser.setItemListener(new BrowserItemListener(this));
			mCurrentBrowser.setDataListener(new CloudListenerAdapter(this));
			mCurrentBrowser.setBottomBarListener(new BottomBarListener(this));
		}

		View listView = this.getRootView().findViewById(R.id.browserListView);
		View gridView = this.getRootView().findViewById(R.id.browserGridView);
		// The list container is shown for every layout except Grid, and the grid container only
		// for Grid.
		boolean bShowList = (mBrowserType != LayoutType.Grid), bShowGrid = !bShowList;
		Log.i(TAG2, "switchBrowserView: showList: " + bShowList);
		if (listView != null) {
			listView.setVisibility(bShowList ? View.VISIBLE : View.GONE);
		}
		if (gridView != null) {
			gridView.setVisibility(bShowGrid ? View.VISIBLE : View.GONE);
		}

		// reload() returning false means the view has nothing to show yet, so its selection is
		// cleared.
		if (!mCurrentBrowser.reload()) {
			mCurrentBrowser.clearSelection();
		}

		// Non-grid local browsing makes the banner controller visible; every other case is decided
		// by onVisibilityChanged from the bottom bar's popup state and style.
		if (mBrowserType != LayoutType.Grid && mediaSource == MediaSource.Local) {
			mViewState.setVisible(true);
		} else {
			onVisibilityChanged(mBottomBar == null ? false : mBottomBar.popupShowing, getBottomBarStyle());
		}
	}

	/**
	 * Clears the message text and shows the text overlay over the content; unblockBrowserView
	 * hides it again.
	 */
	public void blockBrowserView()
	{
		View root = this.getRootView();
		if (root != null) {
			TextView textView = (TextView)root.findViewById(R.id.browserTextView);
			textView.setText("");
			root.findViewById(R.id.browserTextViewRoot).setVisibility(View.VISIBLE);
		}
	}

	public void unblockBrowserView()
	{
		// The overlay stays up while a search is running.
		if (getSearchLayoutMode() != SearchModes.SEARCHING) {
			View root = this.getRootView();
			if (root != null) {
				root.findViewById(R.id.browserTextViewRoot).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Polls on a background thread, holding mLock on each pass, until the current view's reload()
	 * reports true or the content type is video_folder or video_file; if mCurrentBrowser becomes
	 * null, as after deactivate, the thread ends without touching the UI.
	 */
	final void showContentWhenReady()
	{
		if (mCurrentBrowser == null)
			return;

		new Thread(new Runnable() {
			@Override
			public final void run() {
				while (true) {
					synchronized (mLock) {
						if (mCurrentBrowser == null)
							return;
						else if (mCurrentBrowser.reload())
							break;
						else if ((mCurrContentType.compareTo("music_folder") == 0) && mCurrentBrowser.reload())
							break;
						else if ((mCurrContentType.compareTo("music_file") == 0) && mCurrentBrowser.reload())
							break;
						else if ((mCurrContentType.compareTo("video_folder") == 0) || (mCurrContentType.compareTo("video_file") == 0)) {
							break;
						}
					}
				}

				// now data is already
				HufHost.runOnUiThread(mHufHost, new Runnable(){
					@Override
					public final void run() {
						// Checked again on the UI thread because a message may have been shown, or
						// the view cleared, while the thread was polling.
						if (!mIsTextViewShown && mCurrentBrowser != null) {
							Log.v(TAG2, "showContentBrowserView");
							mCurrentBrowser.setVisible(true);
							unblockBrowserView();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * When getBGDrawable() is positive, applies the head and body backgrounds and hides the head
	 * when it has no resource; it then moves the text view into browserTextViewLayout.
	 */
	private void refreshTextViewBackground()
	{
		View root = this.getRootView();
		if (root != null) {
			if (getBGDrawable() > 0) {
				View headView = root.findViewById(R.id.browserTextViewHeadBG);
				View bodyView = root.findViewById(R.id.browserTextViewBodyBG);

				int topResId = getHeadBGDrawable();
				setViewBackgroundResource(headView, topResId);
				if (topResId > 0)
					headView.setVisibility(View.VISIBLE);
				else
					headView.setVisibility(View.GONE);

				setViewBackgroundResource(bodyView, getBGDrawable());
			}

			// Re-attach the text view to its layout
			if (mTextView == null) {
				mTextView = (TextView)root.findViewById(R.id.browserTextView);
				if (mTextView == null)
					return;
			}
			// An Android view can have only one parent, so it is detached from its old parent
			// before addView, which would otherwise throw.
			if (mTextView.getParent() != null) {
				((ViewGroup)mTextView.getParent()).removeView(mTextView);
			}
			((ViewGroup)root.findViewById(R.id.browserTextViewLayout)).removeAllViews();
			((ViewGroup)root.findViewById(R.id.browserTextViewLayout)).addView(mTextView);
		}
	}

	/**
	 * index must be a decimal integer string; Integer.parseInt throws NumberFormatException on the
	 * UI thread otherwise.
	 */
	@JavascriptInterface
	public void replaceData(final String index, final String id, final String title, final String subtitle)
	{
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (mCurrentBrowser != null) {
					Log.i(TAG2, "replaceData: " + index + " " + id + " " + subtitle);
					mCurrentBrowser.setItemInfo(Integer.parseInt(index), id, title, subtitle);
				}
			}
		});
	}

	/**
	 * Also records the content type that showContentWhenReady checks, but only while a current
	 * view exists.
	 */
	@JavascriptInterface
	public void setType(final String type)
	{
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					Log.i(TAG2, "setType: " + type);
					mCurrContentType = type;
					mCurrentBrowser.setTitle(type);
				}
			}
		});
	}
	
	/**
	 * mIsPlaylistRoot becomes true only when a bottom bar exists and the header is VideoPlaylist
	 * or PhotoPlaylist; any other header clears it.
	 */
	@JavascriptInterface
	public void setHeaderButton(final String headerButton)
	{
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					Log.i(TAG2, "setHeaderButton: " + headerButton);
					mCurrentBrowser.setSearchText(headerButton);
					// Home media
					if (mBottomBar != null && ("VideoPlaylist".equals(headerButton) || "PhotoPlaylist".equals(headerButton))) {
						// Home media: Playlist root leaf
						mIsPlaylistRoot = true;
					} else {
						mIsPlaylistRoot = false;
					}
				}
			}
		});
	}

	/**
	 * Matching is case-insensitive through an English-locale upper-casing, which avoids
	 * locale-specific case rules: "album" gives SortKey.Album, and an unrecognised caption gives
	 * SortKey.Unknown.
	 */
	@JavascriptInterface
	public void setCaptionType(final String captionType) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					Log.i(TAG2, "setCaptionType: " + captionType);
					SortKey sortKey = SortKey.Unknown;
					if (captionType.toUpperCase(Locale.ENGLISH).compareTo("ARTIST") == 0) {
						sortKey = SortKey.Artist;
					} else if (captionType.toUpperCase(Locale.ENGLISH).compareTo("ALBUM") == 0) {
						sortKey = SortKey.Album;
					} else if (captionType.toUpperCase(Locale.ENGLISH).compareTo("TITLE") == 0) {
						sortKey = SortKey.Title;
					}else if(captionType.toUpperCase(Locale.ENGLISH).compareTo("ADDSONG")== 0){
						sortKey = SortKey.AddSong;
					}
					mCurrentBrowser.setSortKey(sortKey);
				}
			}
		});
	}

	/**
	 * A null type clears the message flag and, outside Grid, waits for content. Any other type,
	 * except in Detail, sets the flag, shows the overlay and hides the view; an unrecognised type
	 * keeps the previous text. For example, "Preparing_media_files" with tailText " (3)" shows the
	 * resource text followed by " (3)".
	 */
	@JavascriptInterface
	public void showTextView(final String type, final String tailText) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public final void run() {
				Log.i(TAG2, "showTextView: type:" + type + " tailText:" + tailText);

				if (type == null) {
					mIsTextViewShown = false;
					if (mBrowserType != LayoutType.Grid)
						showContentWhenReady();
				}else{
					if(mBrowserType != LayoutType.Detail){
						mIsTextViewShown = true;
						if (type.equals("there_are_no_media_items")) {
							mTextView.setText(R.string.There_are_no_media_items);
						}
						else if (type.equals("Preparing_media_files")) {
							if (tailText != null)
								mTextView.setText(getRootView().getResources().getString(R.string.Preparing_media_files) + tailText);
							else
								mTextView.setText(R.string.Preparing_media_files);
						}
						else if (type.equals("Discovering_DMS"))
							mTextView.setText(R.string.Discovering_DMS);
						else if (type.equals("There_are_no_playlists"))
							mTextView.setText(R.string.There_are_no_playlists);
						View root = getRootView();
						if (root != null)
							root.findViewById(R.id.browserTextViewRoot).setVisibility(View.VISIBLE);
						if (mCurrentBrowser != null)
							mCurrentBrowser.setVisible(false);
					}
				}
			}
		});
	}

	/**
	 * Boolean.parseBoolean accepts "true" in any case; any other value, null included, selects
	 * Normal mode.
	 */
	@JavascriptInterface
	public void toggleEditMode(final String toggle)
	{
		mIsEditMode = Boolean.parseBoolean(toggle);
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public final void run() {
				if (mCurrentBrowser != null)
					mCurrentBrowser.setMode(Boolean.parseBoolean(toggle) ? ItemMode.Edit : ItemMode.Normal);
			}
		});
	}

	/**
	 * Same parsing as toggleEditMode, but selecting Add mode.
	 */
	@JavascriptInterface
	public void toggleAddMode(final String toggle)
	{
		mIsAddMode = Boolean.parseBoolean(toggle);
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public final void run() {
				if (mCurrentBrowser != null)
					mCurrentBrowser.setMode(Boolean.parseBoolean(toggle) ? ItemMode.Add : ItemMode.Normal);
			}
		});
	}

	/**
	 * Marks the item at index as selected or not, then pushes the remembered folder and playback
	 * indices from the layout manager into each view that exists.
	 */
	@JavascriptInterface
	public void reloadBrowser(final String index, final String show)
	{
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					Log.i(TAG2, "reloadBrowser " + index);
					mCurrentBrowser.setItemSelected(Integer.valueOf(index), Boolean.parseBoolean(show));

					if (mNativeGridView != null) {
						int folderIndex = getLayoutManager().getLastPhotoFolderIndex();
						mNativeGridView.setLastFolderIndex(folderIndex);
					}
					if (mListViewVideo != null) {
						int videoPlaybackIndex = getLayoutManager().getLastVideoPlaybackIndex();
						int folderIndex = getLayoutManager().getLastVideoFolderIndex();
						Log.i("ListViewVideo","last video playback index: " + videoPlaybackIndex);
						Log.i("ListViewVideo","last video folder index: " + folderIndex);
						mListViewVideo.setLastFolderIndex(videoPlaybackIndex, folderIndex);
					}
					if (mListView != null) {
						int lastMusicFolderIndex = getLayoutManager().getLastMusicFolderIndex();
						mListView.setLastFolderIndex(lastMusicFolderIndex);
					}
					if(mListAllView != null && mSectionList != null){
						mListAllView.setData(mMapIndex, mMapPosToCharIndex, mSectionList);
						mListAllView.setLastPlayedIndex(getLayoutManager().getLastSongPlaybackIndex());
					}
				}
			}
		});
	}

	/**
	 * Only the GL grid is affected; with just the native grid this does nothing.
	 */
	@JavascriptInterface
	public void toggleGridNeedsAnimation(String toggle) {
		final String show = toggle;
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if (mGlGridView != null) {
					mGlGridView.setSelectable(Boolean.parseBoolean(show));
				}
			}
		});
	}

	/**
	 * Maps the script's layout name to a LayoutType and switches views on the UI thread.
	 */
	@JavascriptInterface
	public void setBrowserType(final String contentType) {
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				Log.v(TAG2, "setBrowserType: " + contentType);
				LayoutType controllerName = LayoutType.fromValue(contentType);
				switchBrowserView(controllerName);
			}
		});
	}

	/**
	 * Forwards loading state for one item to the current view.
	 */
	@JavascriptInterface
	public void addData(final boolean loading, final int index, final String id) 
	{
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					mCurrentBrowser.setLoading(loading, index, id);
				}
			}
		});
	}

	/**
	 * Forwards the length to the current view's removeItem.
	 */
	@JavascriptInterface
	public void setTotalDataLength(final int length) 
	{
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					mCurrentBrowser.removeItem(length);
				}
			}
		});
	}

	/**
	 * Boolean.valueOf treats "TRUE" or "true" as checked and everything else as unchecked.
	 */
	@JavascriptInterface
	public void setCheckedData(String index, String checked) {
		final String finalIndex = index;
		final String finalCheck = checked;
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					mCurrentBrowser.setItemFlag(Integer.parseInt(finalIndex), Boolean.valueOf(finalCheck).booleanValue());
				}
			}
		});
	}

	/**
	 * Returns whatever the current view reports as selected; the bottom-bar handlers treat null or
	 * an empty list as nothing selected.
	 */
	public ArrayList getCheckedData() 
	{
		return mCurrentBrowser.getSelectedItems();
	}

	/**
	 * Applies only in Grid layout: the GL grid receives it as setDisableLabel, and the native grid
	 * receives the same value as setMultiSelect.
	 */
	@JavascriptInterface
	public void setDisableLabel(String disableLabel) 
	{
		final String finalDisableLabel = disableLabel;

		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if (mCurrentBrowser != null) {
					Log.i(TAG2, "setDisableLabel: " + finalDisableLabel);
					if (mBrowserType == LayoutType.Grid) { 
						if (mGlGridView != null || mNativeGridView != null) { // grid view
							if (mGlGridView != null) {
								mGlGridView.setDisableLabel(Boolean.parseBoolean(finalDisableLabel));
							}
							if (mNativeGridView != null) {
								mNativeGridView.setMultiSelect(Boolean.parseBoolean(finalDisableLabel));
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Ignored in Grid layout; otherwise the index goes to each existing music list, playlist or
	 * all-songs view, but not to the video list.
	 */
	@JavascriptInterface
	public void setOnPlaying(final String index, final String path)
	{
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if(mCurrentBrowser != null) {
					Log.i(TAG2, "setOnPlaying: " + index);
					if(mBrowserType != LayoutType.Grid){
						if(mListView != null) {
							mListView.setCurrentPlayingIndex(Integer.parseInt(index), path);
						}
						if(mPlayListView != null) {
							mPlayListView.setCurrentIndex(Integer.parseInt(index));
						}
						if(mListAllView != null){
							mListAllView.setCurrentIndex(Integer.parseInt(index));
						}
					}
				}
			}
		});
	}

	/**
	 * Same routing as setOnPlaying, through the variants that do not notify.
	 */
	@JavascriptInterface
	public void setOnPlayingWithoutNotify(final String index, final String path){
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if(mCurrentBrowser != null) {
					Log.i(TAG2, "setOnPlaying: " + index);
					if(mBrowserType != LayoutType.Grid){
						if(mListView != null) { //for ListView
							mListView.setCurrentPlayingIndexWithoutNotify(Integer.parseInt(index), path);
						}
						if(mPlayListView != null) { //for PlaylistView
							mPlayListView.setCurrentIndexWithoutNotify(Integer.parseInt(index));
						}
						if(mListAllView != null){ //for ListAllView
							mListAllView.setCurrentIndexWithoutNotify(Integer.parseInt(index));
						}
					}
				}
			}
		});
	}

	/**
	 * Clears each list-style view that exists; the grids are left untouched.
	 */
	@JavascriptInterface
	public void resetData()
	{
		HufHost.runOnUiThread(mHufHost, new Runnable(){
			@Override
			public final void run() {
				if (mListView != null) mListView.resetData();
				if (mListViewVideo != null) mListViewVideo.resetData();
				if (mPlayListView != null) mPlayListView.resetState();
				if (mListAllView != null) mListAllView.clearSongs();
			}
		});
	}

	/**
	 * Before a configuration change: finish editing, leave edit mode unless in add mode, and
	 * detach the banner controller from the old root view.
	 */
	@Override
	public void preConfigChanged()
	{
		super.preConfigChanged();
		if (mCurrentBrowser != null) {
			Log.v(TAG2, "preConfigChanged");
			mCurrentBrowser.finishEdit();
			if (!mIsAddMode) toggleEditMode("false");
			mViewState.detach(getRootView());
		}
	}

	/**
	 * Order matters: the title icon and watermark, then the text background, then the browser view
	 * for the stored type, then the bottom-bar handlers, music panel binding, ringer receiver and
	 * tutorial. It returns early, after super.activate, when the host or core is missing.
	 */
	@Override
	public void activate()
	{
		super.activate();

		if (this.mHufHost == null) return;
		HufPalCore hufPalCore = this.mHufHost.getHufPalCore();
		if (hufPalCore == null) return;

		resetMediaSourceView();

		refreshTextViewBackground();
		switchBrowserView(mBrowserType);

		// The cloud handler covers playlist download, playlist sync and delete.
		if(mBottomBar!=null)
			mBottomBar.cloudListener = mDeleteHandler;

		SaveToListener downloadHandler = this.mDownloadHandler;
		if (mBottomBar != null) mBottomBar.saveToListener = downloadHandler;

		MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
		if (mcp != null) {
			mcp.bindView(getRootView());
		}

		// Registered once per activation; deactivate clears and unregisters it.
		if (mRingerModeReceiver == null) {
			mRingerModeReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					// A ringer-mode change asks the script side to refresh the music player
					// volume.
					HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
				}
			};
			mHufHost.regRingerModeChangedReceiver(mRingerModeReceiver);
		}

		if(hufPalCore.isEnableCLCloud() || hufPalCore.isEnabledDMC()) {		
			if (mTutorial == null) {
				mTutorial = TutorialPage.create("Browse_Tutorial", mHufHost, (RelativeLayout)getRootView());
			}else {
				mTutorial.show("Browse_Tutorial", (RelativeLayout)getRootView());
			}
		}
	}

	/**
	 * After a configuration change: reattach the current view to the container for its layout,
	 * refresh the top bar, restore Done mode when adding in an AddNewContent bar style, wait for
	 * content, and hide the banner.
	 */
	@Override
	public void postConfigChanged()
	{
		super.postConfigChanged();
		if (mCurrentBrowser != null) {
			Log.v(TAG2, "postConfigChanged");
			ViewGroup container = (mBrowserType == LayoutType.Grid)
					? (ViewGroup)this.getRootView().findViewById(R.id.browserGridView)
							: (ViewGroup)this.getRootView().findViewById(R.id.browserListView);
			mCurrentBrowser.setContainer(container);
			mCurrentBrowser.updateTopBar();

			if (mIsAddMode && mBottomBar!=null) {
				String barCurrentBarStyle = BottomBar.getCurrentBarStyle();
				if(barCurrentBarStyle.contains("AddNewContent"))
					mTopBar.showDoneMode();
			}
			showContentWhenReady();
			mViewState.setVisible(false);
		}
	}

	/**
	 * Cancels thumbnail downloads, ends editing and clears the current view under the lock, drops
	 * the grid and video views, recycles bitmaps, shows the overlay, enables the banner, dismisses
	 * the tutorial, hides the music bar and unregisters the ringer receiver.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();

		mDownloadManager.cancelAll(DownloadMode.THUMBNAIL);

		synchronized (mLock) {
			if (mCurrentBrowser != null) {
				mCurrentBrowser.startEdit();
				mCurrentBrowser = null;
				// After clearing, the polling thread in showContentWhenReady sees null on its next
				// pass and exits.
				mLock.notify();
			}
		}

		mGlGridView = null;
		mNativeGridView = null;
		mListViewVideo = null;

		if (mBackgroundBitmap != null) {
			mBackgroundBitmap.recycle();
			mBackgroundBitmap = null;
		}

		if (mWatermark != null) {
			mWatermark.recycle();
			mWatermark = null;
		}

		blockBrowserView();

		mViewState.setEnabled(true);
		
		if (mTutorial != null) {
			mTutorial.dismiss();
			mTutorial = null;
		}
		
		setMusicControlBarVisible("false");

		mRingerModeReceiver = null;
		mHufHost.unregRingerModeChangedReceiver();

		// Home media
		mIsPlaylistRoot = false;
	}

	/**
	 * Forwards the pause to whichever grids exist and disables and pauses the banner controller.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mGlGridView != null) mGlGridView.onPause();
		if (mNativeGridView != null) mNativeGridView.onPause();
		mViewState.setEnabled(false);
		mViewState.pause();
	}

	/**
	 * Forwards the resume to the grids; the banner is shown again only when the preference reports
	 * that the ad is not already shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mGlGridView != null) mGlGridView.onResume();
		if (mNativeGridView != null) mNativeGridView.onResume();
		mViewState.resume();
		if (!ApplicationPreferences.getInstance(mHufHost.getApplicationContext()).isAdMobIsShown())
			mViewState.show();
	}

	/**
	 * During rotation the text background is kept; the grid background is rebuilt whenever a grid
	 * exists, the watermark is re-applied, and the GL grid gets the current top and bottom bar
	 * heights.
	 */
	@Override
	public void loadBackground(boolean isRotating) {
		Log.v(TAG2, "loadBackground: isRotating = " + isRotating);
		super.loadBackground(isRotating);

		if (!isRotating) {
			refreshTextViewBackground();
		}

		if (mGlGridView != null || mNativeGridView != null) {
			Log.v(TAG2, "resetGridBackground");
			if (mBackgroundBitmap != null)
				mBackgroundBitmap.recycle();
			// The background resource comes from getBGDrawable(); the native grid receives it
			// through a static setter, not per instance.
			mBackgroundBitmap = new BitmapSource(BitmapFactory.decodeResource(mHufHost.getResources(), getBGDrawable()));

			if (mGlGridView != null)
				mGlGridView.setBackground(mBackgroundBitmap);
			if (mNativeGridView != null)
				NativeGridView.setBackgroundBitmap(mBackgroundBitmap);

			updateWatermark();

			if (mGlGridView != null || mNativeGridView != null) {
				View root = getRootView();
				if (root != null) {
					Log.v(TAG2, "resetGridHeight");
					// A missing bar view counts as height 0.
					int top = (root.findViewById(R.id.gl_topbar_view) != null) ? root.findViewById(R.id.gl_topbar_view).getHeight() : 0;
					int bottom = (root.findViewById(R.id.gl_bottombar_view) != null) ? root.findViewById(R.id.gl_bottombar_view).getHeight() : 0;

					if (mGlGridView != null) {
						mGlGridView.setTopBottomHeight(top, bottom);
					}
				}
			}
		}
	}

	/**
	 * Switches to local media: reset the bottom-bar selection, redraw the icon and watermark,
	 * clear search, and reopen the page's last menu. A music page with no stored index opens
	 * "Album", a video or photo page "local", and a null result falls back to "local".
	 */
	@Override
	public void gotoLocalDevice()
	{
		mediaSource = MediaSource.Local;
		BottomBar.resetSelectedId();

		resetMediaSourceView();

		// update iconId, category and title to topbar
		mTopBar.setSearchMode(SearchModes.NONE);
		mTopBar.updateSearchButtonVisibility();

		ContentBrowser browserPage = TopBar.contentBrowserOf(mTopBar.getLayoutManager());
		if (browserPage == null) {
			mTopBar.openSelectedItem(new LabelValue("local", mTopBar.currentModule.localCategory));
		} else {
			String menuId = "local";
			if (browserPage instanceof VideoBrowserController || browserPage instanceof PhotoBrowserController) {
				menuId = browserPage.getLastMenuIndex("BottomBarPhoto", "local");
			} else if (browserPage instanceof MusicBrowserPage) {
				menuId = browserPage.getLastMenuIndex("BottomBarMusic", "Album");
			}
			mTopBar.openSelectedItem(new LabelValue(menuId == null ? "local" : menuId, mTopBar.currentModule.localCategory));
		}

		// List view is used by VideoBrowser and MusicBrowser by default
		if (mControllerName == PageType.fromLabel("VideoBrowser") || mControllerName == PageType.fromLabel("MusicBrowser")) {
			switchBrowserView(LayoutType.List);
		}
	}

	/**
	 * Switches to cloud media, redraws the icon and watermark, and resets the bottom-bar
	 * selection; only video and music pages change layout, to List.
	 */
	@Override
	public void gotoCLCloud()
	{
		mediaSource = MediaSource.CL_Cloud;
		resetMediaSourceView();
		BottomBar.resetSelectedId();

		// List view is used by VideoBrowser and MusicBrowser by default
		if (mControllerName == PageType.fromLabel("VideoBrowser") || mControllerName == PageType.fromLabel("MusicBrowser")) {
			switchBrowserView(LayoutType.List);
		}
	}

	/**
	 * Home media uses List for video and music pages only after a DMS has been visited and cached;
	 * every other case uses Grid.
	 */
	@Override
	public void gotoHomeMedia()
	{
		mediaSource = MediaSource.DLNA_DMS;
		BottomBar.resetSelectedId();

		resetMediaSourceView();

		mTopBar.setSearchMode(SearchModes.NONE);
		mTopBar.updateSearchButtonVisibility();
		mTopBar.openSelectedItem(new LabelValue("home", mTopBar.currentModule.homeCategory));

		if(UpnpPreferences.getInstance(mHufHost).getIsCachedVisitedDMS() &&
				(mControllerName == PageType.fromLabel("VideoBrowser") || mControllerName == PageType.fromLabel("MusicBrowser"))){
			switchBrowserView(LayoutType.List);
		} else {
			switchBrowserView(LayoutType.Grid);
		}
	}

	/**
	 * Cloud syncs changes and refreshes the top bar; Local registers a runnable that clears the
	 * bucket cache, refreshes the top bar and requests a browse once the provider refresh
	 * finishes, then returns early; any other source only refreshes the top bar.
	 */
	@Override
	public void doRefresh() {
		if (mediaSource == MediaSource.CL_Cloud) {
			mCloudManager.syncChanges();
		} else if (mediaSource.equals(MediaSource.Local)){
			final ContentProviderAccessor provider = ContentProviderAccessor.getInstance();
			provider.listeners.add(new Runnable(){
				@Override
				public void run() {
					BucketCache.clearCache();
					mTopBar.refresh();
					NewMediaTracker.getInstance(mHufHost).requestBrowse();
				}
			});
			ContentProviderAccessor.getInstance().setHufHost(mHufHost);
			ContentProviderAccessor.getInstance().refresh(true);
			return;
		}
		mTopBar.refresh();
	}

	/**
	 * Search runs only for local media; other sources ignore it.
	 */
	@Override
	public void doSearch(SearchCriteria searchCriteria) {
		// Search in top bar
		if (mediaSource.equals(MediaSource.Local)) {
			mTopBar.doSearch(searchCriteria.searchValue, searchCriteria.searchType.name());
		}
	}

	/**
	 * Returns false when there is no top bar; otherwise the top bar's back handling decides.
	 */
	@Override
	public boolean cancelSearchMode() {
		return (mTopBar != null) ? mTopBar.handleBackPressed() : false;
	}

	/**
	 * Resets the static media source to Local, which every other instance also sees, after
	 * releasing the cloud and download managers.
	 */
	@Override
	public void release() {
		super.release();
		if (mCloudManager != null) {
			mCloudManager.release();
			mCloudManager = null;
		}
		if (mDownloadManager != null) {
			mDownloadManager.release();
			mDownloadManager = null;
		}
		mediaSource = MediaSource.Local;
		mViewState.detach(getRootView());
		if (mIapHost != null) {
			mIapHost.release();
			mIapHost = null;
		}
	}

	/**
	 * Does nothing when there is no bottom bar.
	 */
	public final void setUploadHandler(UploadListener listener) {
		if (mBottomBar != null) {
			mBottomBar.uploadListener = listener;
		}
	}

	public final MediaSource getMediaSource()
	{
		return mediaSource;
	}

	/**
	 * Returns an empty string when the source is null.
	 */
	@JavascriptInterface
	public final String getMediaSourceName()
	{
		return (mediaSource == null) ? "" : mediaSource.getValue();
	}

	/**
	 * Passes the current watermark, possibly null, to whichever grids exist.
	 */
	private void updateWatermark() {
		if (mGlGridView != null)
			mGlGridView.setWaterMark(mWatermark);
		if (mNativeGridView != null)
			NativeGridView.setBackgroundBitmap(this.mWatermark);
	}

	/**
	 * Chooses the title icon and watermark for the source; the -1 default means no watermark. The
	 * old bitmap is recycled before a new one is decoded.
	 */
	private void resetMediaSourceView() {
		int watermarkResId = -1;
		switch (mediaSource) {
		case DLNA_DMS:
			mTopBar.setTitleIcon(R.drawable.homemedia_title);
			watermarkResId = R.drawable.watermark_media;
			break;
		case CL_Cloud:
			mTopBar.setTitleIcon(R.drawable.cloud_title);
			watermarkResId = R.drawable.watermark_cloud;
			break;
		case Local:
			mTopBar.setTitleIcon(R.drawable.mydevice_title);
			watermarkResId = R.drawable.watermark_device;
			break;
		default:
			break;
		}

		if (mWatermark != null) {
			mWatermark.recycle();
			mWatermark = null;
		}
		if (watermarkResId > 0) {
			mWatermark = new BitmapSource(BitmapFactory.decodeResource(mHufHost.getResources(), watermarkResId));
		}

		// Draw watermark
		ImageView waterMark = (ImageView)getRootView().findViewById(R.id.imageViewWatermark);
		if(waterMark != null && mWatermark != null){
			Display display = mHufHost.getWindowManager().getDefaultDisplay();
			// Target height is half the shorter screen side: a 1080x1920 display gives 540.
			int sizeScreenXY = Math.min(display.getWidth(), display.getHeight()) / 2;
			Log.d(TAG2, "resetWatermarkForTextView: sizeWaterMrak = " + sizeScreenXY);
			int bmpXY;
			Bitmap myBitmap = mWatermark.getBitmap();
			int bmpWidth = myBitmap.getWidth();
			int bmpHeight = myBitmap.getHeight();
			Log.d(TAG2, "bmpWidth = " + bmpWidth + ", bmpHeight = " + bmpHeight);
			// Scaling follows the bitmap's height: with a 400x270 bitmap and target 540, scale is
			// 2.0 on both axes, giving 800x540 with the aspect ratio kept.
			bmpXY = bmpHeight;
			Matrix matrix = new Matrix();
			float scale = ((float)sizeScreenXY) / bmpXY;
			matrix.postScale(scale, scale);
			Bitmap resizedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
			waterMark.setImageBitmap(resizedBitmap);
		}

		updateWatermark();
	}

	/**
	 * The value is parsed with Boolean.parseBoolean, so anything other than "true" in any case
	 * hides the bar.
	 */
	@JavascriptInterface
	public void setMusicControlBarVisible(String visible)
	{
		MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
		if (mcp != null) {
			mcp.setControlBarVisible(Boolean.parseBoolean(visible));
		}
	}

	/**
	 * Re-queries purchases only when the purchase helper exists.
	 */
	public void notifyDtsPurchase() {
		if (mIapHost != null) {
			mIapHost.queryPurchases(true);
		}
	}

    /**
     * For local media with the bar shown: a ContextMenu style enables the banner,
     * BottomBarPhotoGroup or BottomBarMusic outside Grid makes it visible, and any other style
     * enables it; an empty style only logs an error. A hidden bar and the cloud and DMS sources
     * always enable it.
     */
    @Override
    protected final void onVisibilityChanged(boolean visible, String barStyle) {
    	if (visible) {
    		if (mediaSource == MediaSource.Local) {
    			if (!TextUtils.isEmpty(barStyle)) {
    				if (barStyle.contains("ContextMenu")) {
    					mViewState.setEnabled(true);
    				} else if ("BottomBarPhotoGroup".equals(barStyle) || ("BottomBarMusic".equals(barStyle) && mBrowserType != LayoutType.Grid)) {
    					mViewState.setVisible(true);
    				} else {
    					mViewState.setEnabled(true);
    				}
    			} else {
    				Log.e(TAG2, "onBottomBarStyleChanged IllegalArgumentException");
    			}
    		} else {
    			mViewState.setEnabled(true); // Cloud & Dms
    		}
        } else {
            mViewState.setEnabled(true);
    	}
    }
    
    /**
     * Has an empty body here, so calling it on this class stores nothing.
     */
    public void setSectionIndexer(HashMap mapIndex, HashMap mapPosToCharIndex, ArrayList sectionList){
    	
    }
    /**
     * Returns defaultTab when there is no layout manager or the current media is not local;
     * otherwise returns the bottom bar's remembered index for defaultMenu, falling back to
     * defaultTab when none is stored.
     */
    @JavascriptInterface
	public String getLastMenuIndex(String defaultMenu, String defaultTab) {
		LayoutManager layoutMgr = this.getLayoutManager();
		String val = null;
		String lastMenuIndex = null;
		if (layoutMgr == null || !layoutMgr.isCurrentLocalMedia()) {
			val = defaultTab;
			Log.d(TAG2, "getLastMenuIndex defaultTab:" + defaultTab);
		} else {
			lastMenuIndex = mBottomBar.getLastMenuIndex(defaultMenu);
			if (lastMenuIndex != null) {
				val = lastMenuIndex;
			} else {
				val = defaultTab;
			}
			Log.d(TAG2, "getLastMenuIndex:" +lastMenuIndex);
		}
		return val;
	}
    
}
