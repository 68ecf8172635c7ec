package com.torletro.huf4android;

/**
 * Callback that receives an integer result.
 */
public interface IntegerCallback {
	/**
	 * The result is boxed, so it may be null.
	 */
	void onResult(Integer result);
}
