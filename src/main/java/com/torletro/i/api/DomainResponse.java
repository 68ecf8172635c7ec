/*
 * Parses a server reply as an ApiResponse and, when its status is OK, reads the testbeddomain and
 * productiondomain strings and hands them at once to NetworkManager.setUriDomain. On any other
 * status both domains stay null and no further JSON is read. Every numeric field is set to -1 on
 * both paths.
 */
package com.torletro.i.api;

import com.torletro.network2.NetworkManager;
import com.torletro.network2.ResultStatus;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainResponse extends ApiResponse {
	private static final String tag3 = DomainResponse.class.getSimpleName();

	final long fallbackLong1;
	final String testBedDomain;
	final String productionDomain;
	public final int fallbackInt1;
	public final int fallbackInt2;
	final int fallbackInt3;
	final int fallbackInt4;
	public final int fallbackInt5;
	final long fallbackLong2;
	final long fallbackLong3;
	final long fallbackLong4;
	final long fallbackLong5;
	final long fallbackLong6;
	final long fallbackLong7;
	/** The revisions of the notice, ranking and template lists; like the others, always -1. */
	public final long noticeRevision = -1;
	public final long rankingRevision = -1;
	public final long templateRevision = -1;

	public DomainResponse(HttpEntity entity) throws JSONException {
		super(entity);
		// Non-OK replies skip the domain keys, so a body without them cannot throw here.
		if (status != ResultStatus.OK) {
			fallbackLong1 = -1;
			testBedDomain = null;
			fallbackInt5 = fallbackInt4 = fallbackInt3 = fallbackInt2 = fallbackInt1 = -1;
			fallbackLong7 = fallbackLong6 = fallbackLong5 = fallbackLong4 = fallbackLong3 = fallbackLong2 = -1;
			productionDomain = null;
		} else {
			JSONObject domain = json;
			fallbackLong1 = -1;
			// getString throws JSONException when a key is absent; the constructor passes it on to
			// its caller.
			testBedDomain = domain.getString("testbeddomain");
			productionDomain = domain.getString("productiondomain");
			NetworkManager.setUriDomain(productionDomain, testBedDomain);
			fallbackInt5 = fallbackInt4 = fallbackInt3 = fallbackInt2 = fallbackInt1 = -1;
			fallbackLong7 = fallbackLong6 = fallbackLong5 = fallbackLong4 = fallbackLong3 = fallbackLong2 = -1;
		}
	}
	@Override
	public final ResultStatus getStatus() {
		return this.status;
	}
}
