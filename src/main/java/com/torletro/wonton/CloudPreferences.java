/*
 * Stores per-path scan timestamps and per-app upload switches and revision counters by passing the
 * name "CLCloudPreferences" to BasePreferences and using its putX and getX helpers. One shared
 * instance is created lazily by the synchronized getInstance, so every caller reads and writes the
 * same store. Per-app settings are kept under keys made of a fixed prefix, an underscore and the
 * app id.
 */
package com.torletro.wonton;

import android.content.Context;
import android.util.Log;

/**
 * Cloud preferences
 */
public class CloudPreferences extends BasePreferences {
	private final static String LOG_TAG = CloudPreferences.class.getSimpleName();
	
	private static CloudPreferences instance = null;
	
	private final String autoUploadPhotosKey = "AUTO_UPLOAD_PHOTOS";
	private final String autoUploadVideosKey = "AUTO_UPLOAD_VIDEOS";
	private final String use3GDataPlanKey = "USE_3G_DATA_PLAN";
	
	/**
	 * The context given on the first call is the one kept; later calls ignore their argument and
	 * return the same object.
	 */
	public static synchronized CloudPreferences getInstance(Context context) {
		if(instance == null) {
			instance = new CloudPreferences(context);
		}
		return instance;
	}
	
	private CloudPreferences(Context context){
		super(context, "CLCloudPreferences");
	}
	
	/**
	 * The raw path is the key, with no prefix, so these entries sit beside the per-app keys in the
	 * same store.
	 */
	public void setAutoUploadLastScantime(String path, long lastScantime) {
		putLong(path, lastScantime);
	}
	
	public long getAutoUploadLastScantime(String path, long nullTime) {
		return getLongWithDefault(path, nullTime);
	}
	
	public void removeAutoUploadLastScanTime(String path) {
		remove(path);
	}
		
	/**
	 * For example, appId 7 gives the key "AUTO_UPLOAD_PHOTOS_7", so each app keeps its own switch.
	 */
	public void setAutoUploadPhotos(int appId, boolean enable) {
		putBoolean(autoUploadPhotosKey + "_" + appId, enable);
	}
	
	public void setAutoUploadVideos(int appId, boolean enable) {
		putBoolean(autoUploadVideosKey + "_" + appId, enable);
	}
	
	public void setUse3GDataPlan(int appId, boolean enable) {
		putBoolean(use3GDataPlanKey + "_" + appId, enable);
	}
	
	public boolean isAutoUploadPhotos(int appId) {
		return this.getBoolean(autoUploadPhotosKey + "_" + appId);
	}
	
	public boolean isAutoUploadVideos(int appId) {
		return this.getBoolean(autoUploadVideosKey + "_" + appId);
	}
	
	public boolean isUse3GDataPlan(int appId) {
		return this.getBoolean(use3GDataPlanKey + "_" + appId);
	}
	
	public int getCloudRevision(int appId) {
		return this.getInt("CLOUD_REVISION_" + appId);
	}

	public void setCloudRevision(int appId, int revision) {
		Log.v(LOG_TAG, "setCloudRevision: " + appId + ", " + revision);
		putInt("CLOUD_REVISION_" + appId, revision);
	}
	
	
	public int getCloudStartRevision(int appId) {
		return this.getInt("CLOUD_START_REVISION_" + appId);
	}

	/**
	 * Setting the start revision also sets the current revision to the same value; for appId 2 and
	 * revision 10, both "CLOUD_REVISION_2" and "CLOUD_START_REVISION_2" become 10.
	 */
	public void setCloudStartRevision(int appId, int revision) {
		Log.v(LOG_TAG, "setCloudStartRevision: " + appId + ", " + revision);
		setCloudRevision(appId, revision);
		putInt("CLOUD_START_REVISION_" + appId, revision);
	}
	
	public boolean getIsRemindedAutoUpload(int appId) {
		return getBoolean("IS_REMINDED_AUTO_UPLOAD_" + appId);
	}
	
	public void setIsRemindedAutoUpload(int appId, boolean reminded) {
		putBoolean("IS_REMINDED_AUTO_UPLOAD_" + appId, reminded);
	}
}
