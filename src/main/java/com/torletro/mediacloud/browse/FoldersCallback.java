/*
 * Delivers a folder listing to a page script through the static packFolders, keyed by the captured
 * media type path. Before packing, in mode 0 with a non-empty photo or video listing, the first
 * item gets the localized mobile upload title when its path matches either mobile upload path.
 */
package com.torletro.mediacloud.browse;

import com.torletro.network2.ResultCallback2;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.util.MediaPaths;
import com.torletro.powerdvd.PDA111031_01.R;

final class FoldersCallback extends ResultCallback2 {
	
	FoldersCallback(CloudBrowseBridge plugin, int mode, String mediaType, String secondArg, String callbackName) {
		this.plugin = plugin;
		this.mode = mode;
		this.mediaType = mediaType;
		this.secondArg = secondArg;
		this.callbackName = callbackName;
		
	}
	
	@Override
	public final void onFailure(Object obj) {
		return;
	}
	
	@Override
	public final void onSuccess(Object obj) {
		ItemList result = (ItemList)obj;
		if (this.plugin.host != null) {
			// label the mobile upload folder when it heads the photo or video root listing
			if ((this.mode == 0) && ((result.getInt("totalSize") > 0) && ((MediaPaths.getMediaTypePath(MediaType.Photo).equalsIgnoreCase(this.mediaType)) || (MediaPaths.getMediaTypePath(MediaType.Video).equalsIgnoreCase(this.mediaType))))) {
				MediaItem firstItem = result.items.get(0);
				// Either upload path qualifies whatever the listing's type, so a photo listing
				// headed by the video upload path is relabelled too.
				if ((MediaPaths.getMobileUploadPath(MediaType.Photo).equalsIgnoreCase(firstItem.getString("path"))) || (MediaPaths.getMobileUploadPath(MediaType.Video).equalsIgnoreCase(firstItem.getString("path")))) {
					String label = App.getResString(R.string.mobile_upload);
					// The item is changed in place before packFolders reads the list.
					firstItem.tags.setTitle(label);
				}
			}
			String[] args = new String[1];
			args[0] = CloudBrowseBridge.packFolders(this.mediaType, this.secondArg, result);
			this.plugin.host.CallJSFunction(this.callbackName, args);
		}
	}
	
	final CloudBrowseBridge plugin;
	final int mode;
	final String mediaType;
	final String secondArg;
	final String callbackName;
}
