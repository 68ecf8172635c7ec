package com.torletro.mediacloud;

import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * Cancels an upload at its per-upload URL. Returns true on success and throws the response error
 * otherwise.
 */
final class AbortUploadTask implements Callable {
	private final String path;
	final MediaCloudClient owner;

	AbortUploadTask(MediaCloudClient owner, String segmentUrl) {
		this.owner = owner;
		this.path = segmentUrl;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, this.path);
		req.addParam("accessToken", owner.accessToken);

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		return true;
	}
}
