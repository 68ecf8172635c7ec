/*
 * Creates a remote folder: after init it posts the token, path, modification time in seconds and a
 * tags JSON string, then returns the created item parsed as a MediaItem.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

final class CreateFolderTask implements Callable {
	final MediaCloudClient owner;
	private final String path;
	private final MediaType mediaType;
	private final MediaMetadata tags;
	private final long clientModified;

	CreateFolderTask(MediaCloudClient owner, String path, long m, MediaMetadata tags) {
		this.owner = owner;
		this.path = path;
		this.clientModified = m;
		this.tags = tags;
		// Always null here, so the mediaType branch below never adds that parameter.
		this.mediaType = null;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.CREATE_FOLDER.serverName);
		req.addParam("accessToken", owner.accessToken);
		req.addParam("path", path);
		// Callers pass milliseconds, and integer division turns 1700000000123 into 1700000000
		// seconds.
		req.addLongParam("clientModified", clientModified / 1000); // UTC

		if (tags != null) {
			req.addParam("tags", tags.json.toString());
		} else {
			// With no metadata an empty JSON object is sent, so the tags parameter is always
			// present.
			req.addParam("tags", "{}");
		}

		if (mediaType != null) {
			req.addParam("mediaType", mediaType.value);
		}

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		return new MediaItem(res.json);
	}
}
