package com.torletro.mediacloud;

import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.SimpleJsonModel;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * Starts an upload and returns the server's reply as a plain JSON model. mediaType must not be
 * null, because its value is read without a check.
 */
final class UploadRequestTask implements Callable {
	final MediaCloudClient owner;
	private final long modifiedTime;
	private final String path;
	private final MediaType mediaType;
	private final MediaMetadata tags;
	private final int totalPartAmount;
	private final long size;

	UploadRequestTask(MediaCloudClient owner, String path, long clientModified, MediaType mediaType, MediaMetadata tags,
			int totalPartAmount, long size) {
		this.owner = owner;
		this.path = path;
		this.modifiedTime = clientModified;
		this.mediaType = mediaType;
		this.tags = tags;
		this.totalPartAmount = totalPartAmount;
		this.size = size;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.UPLOAD_FILE.serverName);
		req.addParam("accessToken", owner.accessToken);
		req.addParam("path", path);
		// Converts milliseconds to seconds, so 1700000000123 becomes 1700000000.
		req.addLongParam("clientModified", modifiedTime / 1000); // UTC
		req.addParam("mediaType", mediaType.value);

		if (tags != null) {
			req.addParam("tags", tags.json.toString());
		} else {
			req.addParam("tags", "{}");
		}

		req.addIntParam("totalPartAmount", totalPartAmount);
		// A size of 0 or less is left out of the request.
		if (size > 0) {
			req.addLongParam("size", size);
		}

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		return new SimpleJsonModel(res.json);
	}
}
