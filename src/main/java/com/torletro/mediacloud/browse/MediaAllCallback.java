/*
 * Packs an ItemList result with packSongs and the two captured strings, then calls the named
 * JavaScript function with the packed string as its sole argument. A failure or a missing host
 * ends without any call.
 */
package com.torletro.mediacloud.browse;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.ItemList;

final class MediaAllCallback extends ResultCallback2 {
	
	MediaAllCallback(CloudBrowseBridge plugin, String firstArg, String secondArg, String callbackName) {
		this.plugin = plugin;
		this.firstArg = firstArg;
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
			String[] args = new String[1];
			// This is the same packSongs call that SongsByAlbumCallback and SongsByArtistCallback
			// make.
			args[0] = this.plugin.packSongs(this.firstArg, this.secondArg, result);
			this.plugin.host.CallJSFunction(this.callbackName, args);
		}
	}
	
	final CloudBrowseBridge plugin;
	final String firstArg;
	final String secondArg;
	final String callbackName;
}
