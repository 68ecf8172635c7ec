package com.torletro.spark.browse;

public final class BrowseRequest {
	public String objectId;
	public String relativePath;
	public boolean recursive;
	public long startIndex = 0;
	public long requestedCount = -1;
	public SearchCriteria searchCriteria = null;
	/** Limits the tracks to one album or artist name. */
	public Filter filter = null;

	/** A browse filter: the tracks whose album or artist, by type, equals value. */
	public static final class Filter {
		public final FilterType type;
		public final String value;

		public Filter(FilterType type, String value) {
			this.type = type;
			this.value = value;
		}
	}
	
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
		this.filter = r.filter;
	}

	public final boolean hasFilter() {
		return filter != null;
	}
	
	public final boolean hasSearchCriteria() {
		// A null searchValue, which SearchCriteria can produce, makes this throw.
		return searchCriteria != null && !searchCriteria.searchValue.equals("");
	}
}
