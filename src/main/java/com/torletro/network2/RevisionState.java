/*
 * Stores the three revision values from a DomainResponse, keyed by RevisionType, in a map sized to
 * that enum's value count.
 */
package com.torletro.network2;

import java.util.HashMap;

import com.torletro.i.api.DomainResponse;

public final class RevisionState {

	private final HashMap stateMap = new HashMap(RevisionType.values().length);

	public RevisionState(DomainResponse domainResponse) {
		this.stateMap.put(RevisionType.Notice, domainResponse.noticeRevision);
		this.stateMap.put(RevisionType.Ranking, domainResponse.rankingRevision);
		this.stateMap.put(RevisionType.Template, domainResponse.templateRevision);
	}
}
