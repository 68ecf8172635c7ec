/*
 * Opens the photo browser on click when storage permission is already held; otherwise it requests
 * storage permission and leaves the follow-up to a StoragePhotoPermissionCallback.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;

final class StoragePhotoClickListener implements View.OnClickListener {
    final TabPage home;

    StoragePhotoClickListener(TabPage home) {
        this.home = home;
    }

    @Override
    public final void onClick(final View v) {
        // The check runs on every click, so once the permission is held, later clicks skip the
        // request.
        if (PermissionHelper.hasPermission(PermissionType.STORAGE, home.mHufHost))
            home.openPhotoBrowser();
        else
            PermissionHelper.requestPermission2(PermissionType.STORAGE, new StoragePhotoPermissionCallback(this), home.mHufHost);
    }
}
