/*
 * Checks and requests runtime permissions described by PermissionType through an Activity that has
 * to be a HufHost, which performs the request and is handed the PermissionCallback. hasPermission
 * treats every SDK before M as granted and PHONE_STATE as never granted, so
 * requestPermissionIfNeeded always sends PHONE_STATE on to a request. Any request that includes
 * PHONE_STATE sets the shared static phoneStateRequested flag. combineFlags ORs the types' bit
 * flags into one int.
 */
package com.torletro.util.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torletro.huf4android.HufHost;

public final class PermissionHelper {

	/**
	 * Set by either request method when PHONE_STATE is among the requested types, and never reset
	 * in this class.
	 */
	public static boolean phoneStateRequested = false;

	/**
	 * For PHONE_STATE permission, always return false.
	 * @param type PermissionType
	 * @param currentActivity Activity
	 * @return true if permission has been granted, otherwise false
	 */
	@SuppressLint("NewApi")
	public static boolean hasPermission(PermissionType type, Activity currentActivity) {
		boolean output = false;
		// PHONE_STATE is recognized by comparing flags, so it skips both branches and output stays
		// false.
		if (type.getFlag() != PermissionType.PHONE_STATE.getFlag()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				output = true; // Always true before M
			} else {
				// The HufHost check applies only on M and later; earlier SDKs return true for any
				// activity.
				if (currentActivity instanceof HufHost) {
					output = (currentActivity.checkSelfPermission(type.getPermissionName())
							== PackageManager.PERMISSION_GRANTED);
				} else {
					throw new IllegalArgumentException("wrong type of currentActivity:" + currentActivity.getClass().getName());
				}
			}
		}
		return output;
	}

	public static void requestPermission2(PermissionType type, PermissionCallback callback, Activity currentActivity){
		if (currentActivity instanceof HufHost) {
			if (type.getFlag() == PermissionType.PHONE_STATE.getFlag()) {
				phoneStateRequested = true;
			}
			((HufHost) currentActivity).requestPermission(type, callback);
		} else {
			throw new IllegalArgumentException("wrong type of currentActivity:" + currentActivity.getClass().getName());
		}
	}

	public static void requestPermissions2(PermissionType[] types, PermissionCallback callback, Activity currentActivity){
		if (currentActivity instanceof HufHost) {
			// Only the flag is recorded, so the scan stops at the first PHONE_STATE it finds.
			for (int i = 0; i < types.length; ++i) {
				if (types[i].getFlag() == PermissionType.PHONE_STATE.getFlag()) {
					phoneStateRequested = true;
					break;
				}
			}
			((HufHost) currentActivity).requestPermissions(types, callback);
		} else {
			throw new IllegalArgumentException("wrong type of currentActivity:" + currentActivity.getClass().getName());
		}
	}

	public static final void requestPermissionIfNeeded(PermissionType type, PermissionCallback callback, Activity currentActivity){
		// When the permission is already held, the callback gets onPermissionGranted right away
		// and no request is made.
		if(hasPermission(type, currentActivity))
			callback.onPermissionGranted();
		else{
			requestPermission2(type, callback, currentActivity);
		}
	}

	/**
	 * For example, MICROPHONE (1) and CAMERA (4) give 5; an empty array gives 0, and repeated
	 * types change nothing.
	 */
	public static final int combineFlags(PermissionType[] permissionTypes){
		int typeFlags = 0;
		for (PermissionType type: permissionTypes){
    		typeFlags |= type.getFlag();
    	}
		return typeFlags;
	}
}
