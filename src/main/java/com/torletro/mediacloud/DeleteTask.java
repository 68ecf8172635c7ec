/*
 * Deletes a remote path: after init it posts the token, the path and the current time in seconds,
 * and returns null once the server reports success.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

final class DeleteTask implements Callable {
	final MediaCloudClient owner;
	private final String path;
	private final boolean recursive;

	DeleteTask(MediaCloudClient owner, String path) {
		this.owner = owner;
		this.path = path;
		// Fixed to false, so the recursive flag is never sent.
		this.recursive = false;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.DELETE.serverName);
		req.addParam("accessToken", owner.accessToken);
		req.addParam("path", path);

		if (recursive) {
			req.addParam("recursive", "true");
		}

		// Uses the device clock at the moment the task runs, not the time delete() was called.
		req.addLongParam("clientModified", System.currentTimeMillis() / 1000); // UTC

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		return null;
	}
}
