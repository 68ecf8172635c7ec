/*
 * Hands an album result to a page script: packAlbums turns the MetadataList and the two captured
 * strings into one string, which becomes the sole argument of the named JavaScript function.
 */
package com.torletro.mediacloud.browse;

import com.torletro.network2.ResultCallback2;
import com.torletro.mediacloud.model.MetadataList;

final class AlbumsCallback extends ResultCallback2 {
	
	AlbumsCallback(CloudBrowseBridge plugin, String firstArg, String secondArg, String callbackName) {
		this.plugin = plugin;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
		this.callbackName = callbackName;
		
	}
	
	@Override
	public final void onFailure(Object obj) {
		// Failures are swallowed and the script gets no call.
		return;
	}
	
	@Override
	public final void onSuccess(Object obj) {
		MetadataList result = (MetadataList)obj;
		if (this.plugin.host != null) {
			String[] args = new String[1];
			args[0] = this.plugin.packAlbums(this.firstArg, this.secondArg, result);
			this.plugin.host.CallJSFunction(this.callbackName, args);
		}
	}
	
	final CloudBrowseBridge plugin;
	final String firstArg;
	final String secondArg;
	final String callbackName;
}
