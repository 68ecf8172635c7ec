package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.mediacloud.network.RequestMethod;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Lists the parts already uploaded under a per-upload URL and returns their part numbers as a set
 * of Integer.
 */
final class ListUploadTask implements Callable {
	final MediaCloudClient owner;
	private final String folderPath;

	ListUploadTask(MediaCloudClient owner, String segmentUrl) {
		this.owner = owner;
		this.folderPath = segmentUrl;
	}

	@Override
	public final Object call() throws Exception {
		return execute();
	}

	private Set execute() throws Exception {
		owner.awaitInit();

		// The URL given is used directly as the request target, not looked up in ApiEndpoint.
		ApiRequest req = ApiRequest.create(RequestMethod.POST, this.folderPath);
		req.addParam("accessToken", owner.accessToken);

		ApiResponse res = HttpExecutor.execute2(req);
		if (!res.success) {
			throw res.error;
		}

		Set set = new HashSet();
		// Only the keys of "parts" are read. Each key is a part number, and a key that does not
		// parse is logged and skipped.
		JSONObject jobj = res.json.getJSONObject("parts");
		Iterator<String> itr = jobj.keys();
		while (itr.hasNext()) {
			try {
				int part = Integer.parseInt(itr.next());
				set.add(part);
			} catch (Exception e) {
				Log.e(MediaCloudClient.TAG, "Parse uploaded part number failed", e);
			}
		}

		return set;
	}
}
