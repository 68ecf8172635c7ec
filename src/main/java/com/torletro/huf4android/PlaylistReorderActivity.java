/*
 * Lets the user drag-reorder a music, video or photo playlist and hand the new order back to its
 * caller. The "playlistType" extra picks the layout, the adapter and a shared static source:
 * MusicPlaylistView.reorderItems, ListViewVideo.savedItems or NativeGridView.playlistItems. The
 * drop listener moves items inside the adapter's list. The save button writes the order back to
 * the matching static field and returns RESULT_OK. Back returns RESULT_CANCELED and nulls all
 * three static fields.
 */
package com.torletro.huf4android;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torletro.browser.ListViewVideo;
import com.torletro.browser.MediaItem;
import com.torletro.browser.MediaItem2;
import com.torletro.browser.MusicListReorderAdapter;
import com.torletro.browser.MusicPlaylistView;
import com.torletro.browser.NativeGridView;
import com.torletro.browser.PhotoPlaylistReorderAdapter;
import com.torletro.browser.VideoListAdapter;
import com.torletro.dslv.DragSortListView;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

import java.util.ArrayList;
import java.util.List;

public class PlaylistReorderActivity extends HufHost implements View.OnClickListener{

	MusicListReorderAdapter musicAdapter = null;
	VideoListAdapter videoAdapter = null;
	PhotoPlaylistReorderAdapter photoAdapter = null;
	/**
	 * Set from the extras before super.onCreate, so getContentViewId can read it if it is called
	 * from there; each branch compares it case-insensitively.
	 */
	String playlistType = null;
	
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener(){
		@Override
		public void drop(int from, int to) {
            if (from != to) {
            	if(playlistType.equalsIgnoreCase("musicPlaylist")){
              	MediaItem2 item = (MediaItem2) musicAdapter.items.get(from);
            	musicAdapter.items.remove(from);
            	musicAdapter.items.add(to, item);
            	musicAdapter.notifyDataSetChanged();
            	}else if(playlistType.equalsIgnoreCase("videoPlaylist")){
            	MediaItem item = (MediaItem) videoAdapter.items.get(from);
            	videoAdapter.items.remove(from);
            	videoAdapter.items.add(to, item);
            	videoAdapter.notifyDataSetChanged();
            	}else if(playlistType.equalsIgnoreCase("photoPlaylist")){
                MediaItem item = (MediaItem) photoAdapter.items.get(from);
                photoAdapter.items.remove(from);
                photoAdapter.items.add(to, item);
                photoAdapter.notifyDataSetChanged();
            	}
            }
        }
	};
	
	@Override
	protected final int getContentViewId()
    {
		// The photo grid layout is the fallback for any type other than music or video.
		int contentViewId = R.layout.gridview_item_reorder;
		if(playlistType.equalsIgnoreCase("musicPlaylist")){
			contentViewId = R.layout.music_listview_reorder;
		}else if(playlistType.equalsIgnoreCase("videoPlaylist")){
			contentViewId = R.layout.video_listview_reorder;
		}
		return contentViewId;
    }

	@Override
	protected final String getWebPageUrl()
    {
		return null;
    }

	@Override
	protected final void onHeadsetChanged()
    {
    	// Ignore headset changed event
    }

	@Override
	protected final void onVolumeChanged()
    {
    	// Ignore volume changed event
    }

	@Override  
	public void onCreate(Bundle savedInstanceState) 
	{

		Bundle extras = getIntent().getExtras();
    	if (extras != null)
    	{
    		playlistType = extras.getString("playlistType");	// music, video, photo
    	}
    	super.onCreate(savedInstanceState);
		
		//get activity root of all sorts of playlists
		String playlistType = this.playlistType;
		View playlistRoot = null;
		LayoutInflater inflater = getLayoutInflater();		
		// The chosen layout is inflated here rather than set by id, so its root background can be
		// changed before setContentView shows it.
		if(playlistType.equalsIgnoreCase("musicPlaylist")){
			playlistRoot = inflater.inflate(R.layout.music_listview_reorder, null);
			musicAdapter = new MusicListReorderAdapter(this);
        }else if(playlistType.equalsIgnoreCase("videoPlaylist")){
        	playlistRoot = inflater.inflate(R.layout.video_listview_reorder, null);
        	videoAdapter = new VideoListAdapter(this);
        }else if(playlistType.equalsIgnoreCase("photoPlaylist")){
        	playlistRoot = inflater.inflate(R.layout.gridview_item_reorder, null);
        	photoAdapter = new PhotoPlaylistReorderAdapter(this);
        }
		
		//Change root background 
		int backgroundID = -1;
		ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
		if (pref != null) {
			backgroundID = pref.getBackgroundID();	
		}
		// A positive stored background id replaces the root background and gives the top bar
		// top_bg; an unmatched type leaves playlistRoot null and skips this.
		if ((backgroundID > 0)&&(playlistRoot!=null)) {
				playlistRoot.setBackgroundResource(backgroundID);
				View topUI = playlistRoot.findViewById(R.id.PlaylistReorderTopUI);
				if(topUI!=null){
					topUI.setBackgroundResource(R.drawable.top_bg);
				}
		}
		setContentView(playlistRoot);
		
		if(playlistType.equalsIgnoreCase("musicPlaylist")){
			musicAdapter = new MusicListReorderAdapter(this);
	        DragSortListView musiclistView = (DragSortListView) getActivity().findViewById(R.id.music_listView);
	        if (musiclistView != null) {
	            musiclistView.setAdapter(musicAdapter);
	        	musiclistView.setDropListener(dropListener);
	        }
	        musicAdapter.items.clear();
	        musicAdapter.notifyDataSetChanged();
	        // The SparseArray is flattened into a list in ascending key order, because valueAt
	        // walks keys ascending. Example: keys 0, 5 and 9 become positions 0, 1 and 2.
	        SparseArray<MediaItem2> reorderItemsTemp = MusicPlaylistView.reorderItems;
	        List<MediaItem2> reorderMediaItemTemp = new ArrayList<MediaItem2>(reorderItemsTemp.size());
	        for(int i=0;i<reorderItemsTemp.size();i++){
	        	reorderMediaItemTemp.add(reorderItemsTemp.valueAt(i));
	        }
	        // The adapter now owns a new list, so drops do not touch
	        // MusicPlaylistView.reorderItems until save.
	        musicAdapter.items = reorderMediaItemTemp;
	        musicAdapter.notifyDataSetChanged();
		}else if(playlistType.equalsIgnoreCase("videoPlaylist")){
			videoAdapter = new VideoListAdapter(this);
	        DragSortListView videolistView = (DragSortListView) getActivity().findViewById(R.id.video_listView);
	        if (videolistView != null) {
	            videolistView.setAdapter(videoAdapter);
	        	videolistView.setDropListener(dropListener);
	        }
	        videoAdapter.items.clear();
	        videoAdapter.notifyDataSetChanged();
	        videoAdapter.setItems(ListViewVideo.savedItems);	
		}else if(playlistType.equalsIgnoreCase("photoPlaylist")){
			photoAdapter = new PhotoPlaylistReorderAdapter(this);
	        DragSortListView photolistView = (DragSortListView) getActivity().findViewById(R.id.photo_listView);
	        if (photolistView != null) {
	            photolistView.setAdapter(photoAdapter);
	        	photolistView.setDropListener(dropListener);
	        }
	        photoAdapter.items.clear();
	        photoAdapter.notifyDataSetChanged();
	        // The photo adapter holds the NativeGridView.playlistItems list object itself, so
	        // drops reorder that shared list in place even before save.
	        photoAdapter.items = NativeGridView.playlistItems;
	        photoAdapter.notifyDataSetChanged();
		}

        // Both top buttons are routed to onClick; either may be absent from the inflated layout,
        // hence the null checks.
        Button topSaveButton =	(Button) getActivity().findViewById(R.id.TopSaveButton);
        if (topSaveButton!=null) {
        	topSaveButton.setOnClickListener(this);
        }
        Button backButton =	(Button) getActivity().findViewById(R.id.TopBackButton);	                	
        if (backButton!=null) {
        	backButton.setOnClickListener(this);	                	
        }
		
	
	}
	
	@Override 
	public void onDestroy()
	{

		// For photos, the adapter's current bitmap is recycled once, if present and not yet
		// recycled, and a garbage collection is requested.
		if(playlistType.equalsIgnoreCase("photoPlaylist")){
			if (photoAdapter.currentBitmap != null && !photoAdapter.currentBitmap.isRecycled())
	    	{
				photoAdapter.currentBitmap.recycle();
				photoAdapter.currentBitmap = null;
	    	}
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
    {
		// Cancelling clears all three shared sources, whatever the playlist type.
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		MusicPlaylistView.reorderItems = null; 
		ListViewVideo.savedItems = null;
		NativeGridView.playlistItems = null;
		finish();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.TopSaveButton:
			// The adapter's order is rebuilt into a SparseArray keyed 0 to n-1. Example: list
			// [B,C,A] is stored as {0:B, 1:C, 2:A}.
			if(playlistType.equalsIgnoreCase("musicPlaylist")){
				MusicPlaylistView.reorderItems = null;
				List <MediaItem2> mediaItems = musicAdapter.items;
				SparseArray <MediaItem2> sparseArray = new SparseArray<MediaItem2>(mediaItems.size());
				for(int i=0;i < mediaItems.size();i++){
					sparseArray.put(i,mediaItems.get(i));
				}
				MusicPlaylistView.reorderItems = sparseArray;
			}else if(playlistType.equalsIgnoreCase("videoPlaylist")){
				ListViewVideo.savedItems = null;
				// getItems is cast back to SparseArray<MediaItem> to fit the shared field.
				ListViewVideo.savedItems = (SparseArray<MediaItem>) videoAdapter.getItems();
			}else if(playlistType.equalsIgnoreCase("photoPlaylist")){
				NativeGridView.playlistItems = null;
				// This stores the same list object that was taken in onCreate, now in its
				// reordered form.
				NativeGridView.playlistItems = photoAdapter.items;
			}
			// RESULT_OK tells the caller that the matching shared field holds the new order.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.TopBackButton:
			onBackPressed();
			break;
		}
	}
}
