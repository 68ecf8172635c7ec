/*
 * Search type and text, built directly or parsed from a JSON string with searchType and
 * searchValue fields; the defaults are Title and "".
 */
package com.torletro.spark.browse;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchCriteria {
	public SearchType searchType = SearchType.Title;
	public String searchValue = "";

	public SearchCriteria(SearchType type, String query) {
		searchType = type;
		searchValue = query;
	}

	public SearchCriteria(String searchCriteria) {
		// Null, "" and "undefined" skip parsing and keep the defaults; text that is not a JSON
		// object is logged and ignored in the same way.
		if (searchCriteria != null && !searchCriteria.equals("")
				&& !searchCriteria.equals("undefined")) {
			try {
				JSONObject json = new JSONObject(searchCriteria);
				searchType = parseSearchType(json, "searchType");
				searchValue = parseSearchValue(json, "searchValue");
			} catch (JSONException e) {
				// Search criteria is invalid. Just ignore this criteria
				e.printStackTrace();
			}
		}
	}

	private static SearchType parseSearchType(JSONObject json, String name) {
		SearchType type;
		try {
			// valueOf is case-sensitive, so "Artist" matches, but "artist" or a missing field
			// falls back to Title.
			type = SearchType.valueOf(json.getString(name));
		} catch (JSONException ex) {
			type = SearchType.Title;
		} catch (IllegalArgumentException ex) {
			type = SearchType.Title;
		}
		return type;
	}

	private static String parseSearchValue(JSONObject json, String name) {
		String value = null;
		try {
			// A missing searchValue field yields null, which replaces the "" default.
			value = json.getString(name);
		} catch (JSONException ex) {
			// Do nothing, just ignore the exception
		}
		return value;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof SearchCriteria) {
			return ((SearchCriteria) obj).searchValue == searchValue;
		}
		return false;
	}
}
