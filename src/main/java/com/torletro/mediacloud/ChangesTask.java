/*
 * Fetches one page of changes between two revisions: after init it posts the client's token and
 * revisionFrom, adds each optional value only when it is positive, and wraps the reply in an
 * ItemList.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.concurrent.Callable;

final class ChangesTask implements Callable {
	final MediaCloudClient owner;
	private final int revisionFrom;
	private final int revisionTo;
	private final int pageSize;
	private final int pageIndex;

	ChangesTask(MediaCloudClient owner, int revisionFrom, int revisionTo, int pageIndex) {
		this.owner = owner;
		this.revisionFrom = revisionFrom;
		this.revisionTo = revisionTo;
		// Page size is fixed at 400 items per request, so callers choose a page only by its index.
		this.pageSize = 400;
		this.pageIndex = pageIndex;
	}

	@Override
	public final Object call() throws Exception {
		owner.awaitInit();

		ApiRequest req = ApiRequest.create(RequestMethod.POST, ApiEndpoint.CHANGES.serverName);
		req.addParam("accessToken", owner.accessToken);
		req.addParam("revisionFrom", String.valueOf(revisionFrom));

		// Zero or negative values leave a parameter out: revisionTo 0 with pageIndex 0 sends only
		// accessToken, revisionFrom and pageSize=400.
		if (revisionTo > 0) {
			req.addIntParam("revisionTo", revisionTo);
		}

		if (pageSize > 0) {
			req.addIntParam("pageSize", pageSize);
		}

		if (pageIndex > 0) {
			req.addIntParam("pageIndex", pageIndex);
		}

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}
		return new ItemList(res.json);
	}

}
