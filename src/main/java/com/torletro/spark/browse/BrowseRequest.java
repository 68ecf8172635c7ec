package com.torletro.spark.browse;

public final class BrowseRequest {
	public String objectId;
	public String relativePath;
	public boolean recursive;
	public long startIndex = 0;
	public long requestedCount = -1;
	public SearchCriteria searchCriteria = null;
	
	/**
	 * Defaults: start at index 0, and a count of -1 means no limit.
	 */
	public BrowseRequest() {
		
	}
	
	/**
	 * recursive is not copied and stays false in the copy.
	 */
	public BrowseRequest(BrowseRequest r) {
		this.objectId = r.objectId;
		this.relativePath = r.relativePath;
		this.startIndex = r.startIndex;
		this.requestedCount = r.requestedCount;
		this.searchCriteria = r.searchCriteria;
	}
	
	public final boolean hasSearchCriteria() {
		// A null searchValue, which SearchCriteria can produce, makes this throw.
		return searchCriteria != null && !searchCriteria.searchValue.equals("");
	}
}
