/*
 * Sends a heartbeat with the last known revision: after init it posts the client's token and the
 * revision as a decimal string, and wraps the reply in a ResponseModel.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.ResponseModel;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

final class HeartBeatTask implements Callable {
	final MediaCloudClient owner;
	private final int revision;

	HeartBeatTask(MediaCloudClient owner, int rev) {
		this.owner = owner;
		this.revision = rev;
	}

	@Override
	public final Object call() throws Exception {
		// Waiting first means ApiEndpoint.HEART_BEAT is read only after InitTask has applied the
		// server's endpoint map.
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.HEART_BEAT.serverName);
		req.addParam("accessToken", this.owner.accessToken);
		req.addParam("revision", String.valueOf(this.revision));

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		return new ResponseModel(res.json);
	}
}
