package com.torletro.spark.bucket;

/**
 * States of a ThumbnailRequest, from queued to a final outcome.
 */
final class ThumbnailState {
	static final int PENDING = 0;
	static final int GENERATING = 1;
	/**
	 * COMPLETED through CANCELLED are final; only PENDING and GENERATING move on.
	 */
	static final int COMPLETED = 2;
	static final int FAILED = 3;
	static final int TIMED_OUT = 4;
	static final int CANCELLED = 5;
}
