package com.torletro.mediacloud;

import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * Fetches metadata for several paths in one request. revision is fixed at 0, so the revision
 * parameter is never sent.
 */
final class MetadataTask implements Callable {
	final MediaCloudClient owner;
	private final String[] paths;
	private final int revision;

	MetadataTask(MediaCloudClient owner, String[] paths) {
		this.owner = owner;
		this.paths = paths;
		this.revision = 0;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.METADATA.serverName);
		req.addParam("accessToken", owner.accessToken);

		if (paths != null && paths.length > 0) {
			// Each path is added under the same repeated key "path".
			for (int i = 0; i < paths.length; i++) {
				req.addParam("path", paths[i]);
			}
		}

		if (revision > 0) {
			req.addIntParam("revision", revision);
		}

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		return new ItemList(res.json);
	}
}
