/*
 * Three outcome hooks (cancelled, error and complete), each receiving an untyped result.
 */
package com.torletro.network2;

public interface TaskCallback {
	void onCancelled(Object result);
	void onError(Object result);
	void onComplete(Object result);
}
