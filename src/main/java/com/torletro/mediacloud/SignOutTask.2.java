package com.torletro.mediacloud;

import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

/**
 * Ends the session on the server. The local token is cleared even if the request fails.
 */
final class SignOutTask implements Callable {

	private final MediaCloudClient owner;

	SignOutTask(MediaCloudClient owner) {
		this.owner = owner;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.SIGN_OUT.serverName);
		req.addParam("accessToken", owner.accessToken);
		// Cleared before the request is sent, so a failed sign-out still leaves the client without
		// a token.
		owner.accessToken = null;

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}
		return null;
	}

}
