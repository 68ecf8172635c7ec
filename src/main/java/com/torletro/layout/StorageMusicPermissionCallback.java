/*
 * Completes a storage permission request made for the music browser, reaching the home page
 * through the owning click listener.
 */
package com.torletro.layout;

import android.util.Log;

import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionType;

final class StorageMusicPermissionCallback implements PermissionCallback {
    final StorageMusicClickListener owner;

    StorageMusicPermissionCallback(StorageMusicClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onPermissionGranted() {
        // A grant opens the music browser, just as a click with the permission already held does.
        owner.home.openMusicBrowser();
    }

    @Override
    public final void onPermissionResult(boolean isAllGranted) {
        Log.v(TabPage.LOG_TAG, "onDenied() MusicBrowser");
        // Only a true flag makes the host show its go-to-settings dialog for storage; false only
        // logs.
        if (isAllGranted) {
            owner.home.mHufHost.showGoToSettingsDialog(PermissionType.STORAGE);
        }
    }
}
