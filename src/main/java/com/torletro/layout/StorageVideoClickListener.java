/*
 * Opens the video browser on click when storage permission is already held; otherwise it requests
 * storage permission and leaves the follow-up to a StorageVideoPermissionCallback.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;

final class StorageVideoClickListener implements View.OnClickListener {
    final TabPage home;

    StorageVideoClickListener(TabPage home) {
        this.home = home;
    }

    @Override
    public final void onClick(View v) {
        // The check runs on every click, so once the permission is held, later clicks skip the
        // request.
        if (PermissionHelper.hasPermission(PermissionType.STORAGE, home.mHufHost))
            home.openVideoBrowser();
        else
            PermissionHelper.requestPermission2(PermissionType.STORAGE, new StorageVideoPermissionCallback(this), home.mHufHost);
    }
}
