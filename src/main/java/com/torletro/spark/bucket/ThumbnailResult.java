/*
 * Holds one thumbnail lookup's outcome: the file path and a status code.
 */
package com.torletro.spark.bucket;

final class ThumbnailResult {

	// status values
	static final int NORMAL = 0;
	static final int TIMEOUT = 1;
	static final int ERROR = 2;
	static final int CANCELED = 3;
	
	public String path = null;
	
	public int status = NORMAL;
}
