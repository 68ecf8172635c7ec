/*
 * Shows a music playlist as a ListView inside the host's music list container, with an add-songs
 * bar and a reorder button, and sends user actions to script functions through
 * HufHost.callJSFunction. Rows arrive one per setLoading call, which appends them to a
 * MusicListAdapter2, scrolls to a saved row once it exists, and requests or clears a native ad
 * once the loaded count reaches totalCount. Checked rows live in the adapter's checkedPositions,
 * and setItemFlag reports their count to the bottom bar. The host, root view, adapter, counts and
 * reorder rows are static, so static helpers such as reorderPlaylist and isAddItemPosition act on
 * whichever instance was constructed last. clearSelection wires header, footer and adapter into
 * the list; startEdit and finishEdit detach views, and updateTopBar reattaches the root view.
 */
package com.torletro.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.torletro.media2.MediaItem;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.AdMobNativeAdManager;
import com.torletro.util.FbNativeAdManager;
import com.torletro.wonton.AdFormat;
import com.torletro.wonton.AdProvider;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.widget.DialogBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MusicPlaylistView implements BrowserView {

	static final String TAG = MusicPlaylistView.class.getSimpleName();
    /**
     * Inflated music_listview layout; kept so updateTopBar can add it back to the container after
     * finishEdit removed it.
     */
    private static View rootView;
	/**
	 * Static so the static reorderPlaylist and reorderPlaylistItems can reach the host without an
	 * instance.
	 */
	static HufHost hufHost;
	
	private ViewGroup parentView;
    private ViewGroup listViewRoot;
    
	/**
	 * Shared by every static method here; replaced each time a new view is constructed.
	 */
	static MusicListAdapter2 adapter;
	ListView listView;
	
	/**
	 * Total number of playlist rows, set by setItemSelected and removeItem; compared with
	 * loadedCount, the checked count and row positions.
	 */
	private static int totalCount = 0;	
	private static boolean addButtonVisible = false;
	
	private RelativeLayout addButtonLayout;	
	protected  static boolean reorderMode = false;
	/**
	 * Rows handed to PlaylistReorderActivity; reorderPlaylistItems reads them back by key to send
	 * the new order to script.
	 */
	public static SparseArray reorderItems = new SparseArray();
	
	private BottomBarCallback countListener;	
	protected static boolean dialogShowing = false;
    /**
     * Rows added so far by setLoading; also the index given to the next row.
     */
    int loadedCount = 0;
    /**
     * Value returned by reload(); set once the saved index falls within the loaded rows or when
     * the total count is zero.
     */
    private boolean scrollPending = false;
    
    /**
     * True while setLastPlayedIndex's row still has to be scrolled to.
     */
    boolean pendingScroll = false;
    int savedIndex = 0;
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The reorder image starts the reorder flow; the add icon and its container both fall
            // through to the add-songs script call.
            if (v.getId() == R.id.musicPlaylistViewReorderBtnImage) {
            	reorderMode = true;
            	reorderPlaylist();
            } else { // for Add Button
                try {
                    Log.d(TAG, "[PlaylistView] [music_listview_header] MusicListViewAddNewSong click");
                    String[] params = {"addNewSongFirst"};
                	HufHost.callJSFunction(hufHost, "huf.MusicBrowserController.viewBySelected", params);
                } catch (Exception e) {
                    Log.e(TAG, "[PlaylistView] [music_listview_header] MusicListViewAddNewSong click ERROR!!!" + e.getMessage());
                }
            }
        }
    }; 
	
	public MusicPlaylistView(HufHost host, ViewGroup group, MediaSource mode) {
		hufHost = host;
		parentView = group;
		listViewRoot = (ViewGroup) group.findViewById(R.id.musicListViewRoot);
        
    	LayoutInflater inflater = (LayoutInflater) hufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can be added to the scroll view parent below and later
		// removed and re-added.
		rootView = inflater.inflate(R.layout.music_listview, null, false);
    	listView = (ListView)rootView.findViewById(R.id.music_listView);
				
		addButtonLayout = (RelativeLayout) rootView.findViewById(R.id.musicPlaylistViewAddBtn);		
		View v = addButtonLayout;

		String addSongsText = hufHost.getString(R.string.add_songs);
	
		if (v != null) {
			TextView idTextView = (TextView) v.findViewById(R.id.musicPlaylistViewAddBtnText);
			if (idTextView != null) {
				idTextView.setText(addSongsText);
			}
		}
		
		
		ImageView icon = (ImageView) addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage);
		ViewGroup container = (ViewGroup) addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn);
		ImageView reorder = (ImageView) addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage);
		
		icon.setOnClickListener(clickListener);
		container.setOnClickListener(clickListener);
		reorder.setOnClickListener(clickListener);	
		
		try {
			// The add bar and reorder button are offered only for local media; any failure reading
			// the controller hides them.
			if (hufHost.getLayoutManager().getCurrentContentBrowserController() != null && hufHost.getLayoutManager()
					.getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {		       	
			    // Support Add New Song button, default visible
			    setAddButtonVisible(true);				
			} else {
			    setAddButtonVisible(false);
			}
		} catch (Exception e) {
			setAddButtonVisible(false);
		    Log.e(TAG, "[PlaylistView] Add PlaylistViewAddBtn ERROR!!!" + e.getMessage());
		}
		
		// Must run after the click listeners and visibility are set, because the layout becomes
		// part of the visible tree here.
		ViewGroup newContainer = (ViewGroup)listViewRoot.findViewById(R.id.musicListViewScrollViewParent);
		newContainer.addView(rootView);
		
        adapter =  new MusicListAdapter2(hufHost, listView, mode);
        // The native-ad position from preferences is stored in adapter.totalCount; reorderPlaylist
        // and reorderPlaylistItems treat adapter.totalCount - 1 as the ad row.
        int height = ApplicationPreferences.getInstance(hufHost.getApplicationContext()).getNativeAdMusicPos();
		adapter.totalCount = height;
	}
	
	@Override
	public void setContainer(ViewGroup group) {
		parentView = group;
	}
	
	/**
	 * With a nonzero totalCount the activity launches only when dialogShowing is already set, in
	 * which case the dialog is hidden first; otherwise the preparing dialog is shown and the
	 * method returns. With a zero count it goes straight to building the reorder rows.
	 */
	protected static void reorderPlaylist() {
        if (totalCount != 0) {
            if (!dialogShowing) {
                if (hufHost != null) {
                    DialogBridge dialog = (DialogBridge) hufHost.getJavaScriptInterface("HUFPALWIDGET");
                	if (dialog != null) {
                    	dialog.showBlockDialogWithoutBtn(R.string.Preparing_media_files);
                    	return;
                	}
                }
                return;
            } else {
                ((DialogBridge) hufHost.getJavaScriptInterface("HUFPALWIDGET")).hideDialog();
            }
        }
		SparseArray items = adapter.rowsByPosition.clone();
		// Leave out the row taken by the native ad
		if (adapter.facebookAd != null || adapter.contentAd != null || adapter.installAd != null) {
			// removeAt takes an index into the clone, not a key; with an ad position of 5 the
			// entry at index 4 is dropped.
			items.removeAt(adapter.totalCount - 1);
		}
		reorderItems = items;
		Intent intent = new Intent(MusicPlaylistView.hufHost, PlaylistReorderActivity.class);
		intent.putExtra("playlistType", "musicPlaylist");
		// Request code 106 identifies this result to the host's onActivityResult.
		hufHost.startActivityForResult(intent, 106);
		reorderMode = false;
	}
	
	/**
	 * Returns true only while the add bar is visible. For totalCount 10 that is position 9, or
	 * position 10 when the adapter has a native ad.
	 */
	public static boolean isAddItemPosition(int position) {
		if ((position == (totalCount - 1) || adapter.hasNativeAd() && position == totalCount) && addButtonVisible) {
		    return true;
		} else {
		    return false;
		}   
	}
	
	/**
	 * The flag is cleared first so the static state always matches the last call; all four views
	 * share the same visibility.
	 */
	private void setAddButtonVisible(boolean visible) {
		addButtonVisible = false;
		if (visible) {
			addButtonVisible = true;
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.VISIBLE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.VISIBLE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.VISIBLE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(View.VISIBLE);
		} else{
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.GONE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.GONE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.GONE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Marks the playing row without redrawing; setCurrentIndex also calls notifyDataSetChanged so
	 * the list redraws.
	 */
	public static void setCurrentIndexWithoutNotify(int position) {
	    adapter.setPlayingRow(position);
	}

	public static void setCurrentIndex(int position) {
        adapter.setPlayingRow(position);
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * The row last played; the list scrolls there once enough rows have loaded (see setLoading).
	 */
	public void setLastPlayedIndex(int index) {
		pendingScroll = true;
		savedIndex = index;
	}

	@Override
	public void setVisible(boolean visible) {
		// Hiding also clears the adapter's state, so a later show starts from a reset adapter.
		listViewRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
		parentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
        	adapter.resetState();
        }
	}
	
	@Override
	public void setMode(ItemMode mode) {
		
		try {
			// The add bar is shown only for local media and never in Edit mode; rows get
			// checkboxes in both Edit and Add modes.
			if (hufHost.getLayoutManager().getCurrentContentBrowserController() != null && hufHost.getLayoutManager()
					.getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {		       	
			    // Support Add New Song button, default visible
			    setAddButtonVisible(mode != ItemMode.Edit);				
			} else {
			    setAddButtonVisible(false);
			}
		} catch (Exception e) {
			setAddButtonVisible(false);
		    Log.e(TAG, "[PlaylistView] setMode PlaylistViewAddBtn ERROR!!!" + e.getMessage());
		}		
		
		adapter.setCheckable(mode == ItemMode.Edit || mode == ItemMode.Add);		
	}	
	
	@Override
	public void setTitle(String title) {
	}
	
	@Override
	public void setSearchText(String filter) {
        Log.d(TAG, "setHeaderButton: Do nothing");
	}
	
	@Override
	public void setItemListener(ItemListener listener) {
		// The adapter must exist, so this is valid only after construction; the listener is stored
		// on the shared static adapter.
		adapter.listener = listener;
	}
	
	@Override
	public void setBottomBarListener(BottomBarCallback listener) {
		countListener = listener;
	}
	
	@Override
	public void setDataListener(CloudListener listener) {
		adapter.syncController = listener;
	}

	@Override
	public void setLoading(boolean start, int loadedCount, String title) {
		// The row index comes from the field this.loadedCount, not from the loadedCount argument,
		// and rows are appended in call order starting at 0.
		MediaItem2 item = new MediaItem2(title);
		item.index = this.loadedCount++;
        adapter.addRow(item);
        if (start) {
        	// The posted task reads loadedCount when it runs; if the saved row has not loaded yet
        	// pendingScroll stays true and a later call retries. For savedIndex 2 the scroll
        	// happens on the third row, when loadedCount is 3.
        	if (pendingScroll) {
        		listView.clearFocus();
        		listView.post(new Runnable() {
        			@Override
        			public void run() {        	            
        	            Log.i(TAG, "need Scroll to saved index: " + savedIndex);        	            
        	            if (savedIndex < MusicPlaylistView.this.loadedCount) {
    	                    listView.setSelection(savedIndex);
    	                    pendingScroll = false;
        	            }
        			}
        		});
        	}        		

        	if (savedIndex < this.loadedCount) {
    	                 scrollPending = true;
        	}

            // Ads are requested once per full load: adsLoaded stays true until resetState clears
            // it. The provider named in preferences decides which manager receives the adapter's
            // listener.
            if (this.loadedCount == totalCount) {
                if (adapter.canShowAds() && !adapter.adsLoaded) {
                    ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
                    String nativeAdsType = pref.getNativeAdsType();
                    if (nativeAdsType.contentEquals(AdProvider.Facebook.toString())) {
                        FbNativeAdManager.getInstance().callback = adapter.adListener;
                        String adId = pref.getNativeAdId(AdProvider.Facebook,
                                AdFormat.MUSIC_BROWSE);
                        FbNativeAdManager.getInstance().requestAd(adapter.host,
                                adId);
                    } else if (nativeAdsType.contentEquals(AdProvider.Google
                            .toString())) {
                        AdMobNativeAdManager.getInstance().callback = adapter.contentAdListener;
                        String adId = pref.getNativeAdId(AdProvider.Google,
                                AdFormat.MUSIC_BROWSE);
                        AdMobNativeAdManager.getInstance().requestAd(
                                adapter.host, adId);
                    }
                } else if (!adapter.canShowAds()) {
                    // clear ads
                    adapter.facebookAd = null;
                    adapter.contentAd = null;
                    adapter.installAd = null;
                }
            }
            
            adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void setItemInfo(int position, String coverURL, String subtitle, String title) {
    	Log.w(TAG, "replaceData");
    	// Rows are looked up by position key; an update for a row not yet loaded is ignored.
    	if (adapter.rowsByPosition.indexOfKey(position) < 0) {
    		Log.w(MusicListAdapter2.TAG, "replaceData at position[" + position + "] but not found. Ignore the operation.");
    		return;
    	}
    	MediaItem2 item = (MediaItem2) adapter.rowsByPosition.get(position);
    	item.artist = subtitle;
    	item.thumbPath = coverURL;
    	item.title = title;
    	adapter.notifyDataSetChanged();
	}

	@Override
	public void setSortKey(SortKey key) {
				
	}	
	
	@Override
	public void setItemFlag(int Position, boolean flag) {
    	Log.v(MusicListAdapter2.TAG, "setCheckedData: [" + Position + "] " + flag);
    	if (flag) {
    		// A position is added only once, so checking an already checked row leaves the count
    		// unchanged.
    		if (adapter.checkedPositions.indexOf(Integer.valueOf(Position)) == -1) {
    			adapter.checkedPositions.add(Integer.valueOf(Position));
    		}
    	} else {
    		int indexOf = adapter.checkedPositions.indexOf(Position);
    		if (indexOf != -1) {
    			adapter.checkedPositions.remove(indexOf);
    		}
    	}
    	// Only a row currently on screen has a checkbox tagged with its position; off-screen rows
    	// pick up the state from checkedPositions when drawn.
    	CheckBox box = (CheckBox) adapter.listView.findViewWithTag("chkbox_" + Position);
    	if (box != null) {
    		Log.v(MusicListAdapter2.TAG, " > chkBox.setChecked: " + flag);
    		box.setChecked(flag);
    	}
    	int count = adapter.checkedPositions.size();
    	// The bottom bar receives false only when every row is checked, for example 10 of 10;
    	// setBottomBarListener must have been called first.
    	if (count == totalCount) {
    		countListener.onBottomBarChanged(false, count);
    	} else {
    	    countListener.onBottomBarChanged(true, count);
    	}
	}

	@Override
	public boolean isItemSelected(int Position) {
		return adapter.isChecked(Position);
	}
	@Override
	public ArrayList getSelectedItems() {
		// Checked positions are looked up as row keys, so each must still exist in adapter.rowsByPosition.
		Iterator iterator = adapter.checkedPositions.iterator();
		ArrayList list = new ArrayList();
		while (iterator.hasNext()) {
			Integer position = (Integer) iterator.next();
			MediaItem selected = new MediaItem();
			MediaItem2 item = (MediaItem2) adapter.rowsByPosition.get(position.intValue());
			selected.title = item.title;
			selected.itemId = item.itemId;
			selected.path = item.filePath;
			list.add(selected);
		}
		return list;
	}
	
	@Override
	public void setItemSelected(int _select_all, boolean deselectContent) {
		// totalCount is static, so assigning through this changes it for every instance; a zero
		// count marks reload() as true.
		this.totalCount = _select_all;
		if(totalCount == 0)
			scrollPending = true; 
		resetState();
	}
	
	@Override
	public void clearSelection() {
		Log.v(MusicListAdapter2.TAG, "init");
		LayoutInflater inflater = (LayoutInflater) adapter.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is added at most once and only for non-local sources; headerEnabled depends
		// on row 0 already being loaded.
		if (!adapter.headerAdded && adapter.host.getLayoutManager().getCurrentContentBrowserController() != null
				&& adapter.host.getLayoutManager().getCurrentContentBrowserController().getMediaSource()
				!= MediaSource.Local) {
			adapter.rootView = inflater.inflate(R.layout.music_listview_header, adapter.listView, false);
			adapter.listView.addHeaderView(adapter.rootView, null, false);
			adapter.headerEnabled = adapter.rowsByPosition.get(0) != null;
			adapter.headerAdded = true;
		}
		// A new footer is inflated and added on each call; startEdit removes it again.
		adapter.placeholderView = inflater.inflate(R.layout.music_listview_footer, adapter.listView, false);
		adapter.listView.addFooterView(adapter.placeholderView, null, false);
		adapter.listView.setAdapter(adapter);
		adapter.listView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void startEdit() {
		// Bitmaps cached by the adapter are recycled and the cache emptied, so the list is left
		// invisible and detached from its container.
		if (adapter.headerAdded) {
			adapter.listView.removeHeaderView(adapter.rootView);
		}
		adapter.listView.removeFooterView(adapter.placeholderView);
		adapter.listView.setVisibility(View.INVISIBLE);
		for (Bitmap bitmap : (Collection<Bitmap>) adapter.rowCache.values()) {
			bitmap.recycle();
		}
		adapter.rowCache.clear();
		ViewGroup container = (ViewGroup)parentView.findViewById(R.id.musicListViewScrollViewParent);
		container.removeAllViews();	
	}

	@Override
	public void finishEdit() {
		Log.i(TAG, "preConfigChanged");
		ViewGroup container = (ViewGroup)parentView.findViewById(R.id.musicListViewScrollViewParent);
		// Run before updateTopBar: Android throws if addView is given a view that already has a
		// parent.
		container.removeAllViews();
	}
	
	@Override
	public void updateTopBar() {
		Log.i(TAG, "postConfigChanged");
		ViewGroup container = (ViewGroup)parentView.findViewById(R.id.musicListViewScrollViewParent);
		container.addView(rootView);
		adapter.notifyDataSetChanged();
	}	
	
	@Override
	public boolean reload() {
		// Reports scrollPending, set by setLoading and setItemSelected.
		return scrollPending;
	}
	
	public void resetState() {
		loadedCount = 0;
		adapter.resetState();
		// Clearing adsLoaded lets the next complete load in setLoading request a native ad again.
		adapter.adsLoaded = false;
	}
	
	@SuppressWarnings("unchecked")
	public static boolean reorderPlaylistItems(int fromIndex) {
		// Only fromIndex -1 triggers the update; any value returns true without calling script.
		if (fromIndex == -1) {
	        for (int j = 0; j < reorderItems.size(); j++) {
	        	MediaItem2 item = (MediaItem2) reorderItems.get(j);
	        	// Items after the native ad row shift back by one
	        	if (adapter.hasNativeAd() && (item.index > (adapter.totalCount - 1))) {
	        		item.index--;
	        	}

	            String[] arrayOfString = new String[2];
	            arrayOfString[0] = String.valueOf(item.index);
	            arrayOfString[1] = "false";
	            
	            // Only the last call passes "true", so the script side knows the sequence is
	            // complete.
	            if (j == reorderItems.size() - 1) {
	                arrayOfString[1] = "true";
	            }
	            
	            HufHost.callJSFunction(hufHost, "huf.MusicBrowserController.reorderPlayListItem", arrayOfString);
	        }
			
		}		
		return true;		
	}

	@Override
	public void setEditable(boolean flag) {
		
	}

	@Override
	public void removeItem(int totalItems) {
        // Updates the static total used by isAddItemPosition, setLoading and setItemFlag.
        totalCount = totalItems;		
	}	
	
}
