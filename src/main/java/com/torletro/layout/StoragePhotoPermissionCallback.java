/*
 * Completes a storage permission request made for the photo browser, reaching the home page
 * through the owning click listener.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionType;

final class StoragePhotoPermissionCallback implements PermissionCallback {
    final StoragePhotoClickListener owner;

    StoragePhotoPermissionCallback(StoragePhotoClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onPermissionGranted() {
        // A grant opens the photo browser, just as a click with the permission already held does.
        owner.home.openPhotoBrowser();
    }

    @Override
    public final void onPermissionResult(boolean isAllGranted) {
        Log.v(TabPage.LOG_TAG, "onDenied() PhotoBrowser");
        // Only a true flag makes the host show its go-to-settings dialog for storage; false only
        // logs.
        if (isAllGranted) {
            owner.home.mHufHost.showGoToSettingsDialog(PermissionType.STORAGE);
        }
    }
}
