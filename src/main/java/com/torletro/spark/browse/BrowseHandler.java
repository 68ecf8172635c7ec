/*
 * Contract for one level of a browse tree: a handler either lists its children as containers or
 * routes a request by its relativePath to a deeper handler, with sorted, filtered and grouped
 * variants taking their criteria alongside the request.
 */
package com.torletro.spark.browse;

import org.json.JSONArray;

public interface BrowseHandler {
	Container2 createContainer(String relativePath);
	void browse2(BrowseRequest request, BrowseResult result) throws NoSuchObjectException;
	void browseWithProperties(BrowseRequest request, JSONArray arrayProperties,
			BrowseResult result) throws NoSuchObjectException;
	void browseSorted(BrowseRequest request, JSONArray sortCriteria,
			BrowseResult result) throws NoSuchObjectException;
	void browseFiltered(BrowseRequest request, String filter, BrowseResult result)
			throws NoSuchObjectException;
	void browseGrouped(BrowseRequest request, JSONArray groupCriteria,
			BrowseResult result) throws NoSuchObjectException;
	void browseSortedBy(BrowseRequest request, String sortCriteria,
			BrowseResult result) throws NoSuchObjectException;
	void clear();
}
