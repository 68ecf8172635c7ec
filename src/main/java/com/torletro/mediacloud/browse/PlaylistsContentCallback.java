/*
 * Packs an ItemList result with the static packPlaylistFiles, which takes no extra strings, and
 * calls the named JavaScript function with the packed string as its sole argument. A failure or a
 * missing host ends without any call.
 */
package com.torletro.mediacloud.browse;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.ItemList;

final class PlaylistsContentCallback extends ResultCallback2 {
	
	PlaylistsContentCallback(CloudBrowseBridge plugin, String callbackName) {
		this.plugin = plugin;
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
			String[] args = new String[1];
			args[0] = CloudBrowseBridge.packPlaylistFiles(result);
			this.plugin.host.CallJSFunction(this.callbackName, args);
		}
	}
	
	final CloudBrowseBridge plugin;
	final String callbackName;
}
