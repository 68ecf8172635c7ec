/*
 * Resolves a remote path to a download address. After init it posts the token and path, then
 * returns a GET ApiRequest built from the reply's downloadURL rather than the file data.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.ItemWrapper;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

final class DownloadRequestTask implements Callable {
	final MediaCloudClient owner;
	private final String path;

	DownloadRequestTask(MediaCloudClient owner, String path) {
		this.owner = owner;
		this.path = path;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.DOWNLOAD_FILE.serverName);
		req.addParam("accessToken", owner.accessToken);
		req.addParam("path", path);

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		ItemWrapper json = new ItemWrapper(res.json);
		// The caller executes this returned request itself to fetch the content; nothing is
		// downloaded here.
		return ApiRequest.create(RequestMethod.GET, json.getString("downloadURL"));
	}
}
