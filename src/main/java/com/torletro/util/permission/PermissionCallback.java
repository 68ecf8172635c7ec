/*
 * Listener passed through PermissionHelper; onPermissionGranted fires at once when already
 * granted.
 */
package com.torletro.util.permission;

public interface PermissionCallback {
	void onPermissionGranted();
	void onPermissionResult(boolean isGranted);
}
