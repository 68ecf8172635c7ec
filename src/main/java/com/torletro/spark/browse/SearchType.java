/*
 * Search kinds; SearchCriteria matches the JSON text against these exact names.
 */
package com.torletro.spark.browse;

public enum SearchType {
	Title, Artist, Album
}
