package com.torletro.spark.bucket;

/**
 * A listener for changes in data on a particular URI.
 */
public interface ContentChangeListener {

	/** This is called when the data on the registered URI has changed. */
	void onChanged();
}
