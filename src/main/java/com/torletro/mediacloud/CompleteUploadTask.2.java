package com.torletro.mediacloud;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * Asks the server to finish an upload at its per-upload URL. totalParts must match what the server
 * holds, or an upload error comes back.
 */
final class CompleteUploadTask implements Callable {
	final MediaCloudClient owner;
	private final String path;
	private final int totalParts;

	CompleteUploadTask(MediaCloudClient owner, String segmentUrl, int totalPartAmount) {
		this.owner = owner;
		this.path = segmentUrl;
		this.totalParts = totalPartAmount;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, this.path);
		req.addParam("accessToken", owner.accessToken);
		req.addIntParam("totalPartAmount", this.totalParts);

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		return new MediaItem(res.json);
	}
}
