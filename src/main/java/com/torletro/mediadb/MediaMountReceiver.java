/*
 * Keeps the accessor's map from mount path to storage id in step with volume broadcasts, and
 * restarts a full scan when the system media scanner finishes while one is pending.
 */
package com.torletro.mediadb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torletro.util.MediaUtils;

final class MediaMountReceiver extends BroadcastReceiver {

    final ContentProviderAccessor accessor;

    MediaMountReceiver(ContentProviderAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();
        // The file: URI of a volume broadcast gives the root path, which is the key in
        // storageIdMap.
        String path = uri.getPath();
        Log.i(ContentProviderAccessor.TAG, "BroadcastReceiver.onReceive() Received " + action + " uri: " + uri);

        switch (action) {
            case Intent.ACTION_MEDIA_MOUNTED: {
                if (!accessor.storageIdMap.containsKey(path)) {
                    int storageId = MediaUtils.getStorageId(
                        accessor.appContext, path
                    );
                    // A storage id of 0 is treated as a failed lookup, and the path is not added.
                    if (storageId != 0) {
                        accessor.storageIdMap.put(path, storageId);
                    } else {
                        Log.i(ContentProviderAccessor.TAG, "BroadcastReceiver.onReceive() Received "
                            + action + " uri: " + uri + ", getStorageId failed!!");
                    }
                }
                break;
            }
            case Intent.ACTION_MEDIA_EJECT:
            // Removing the path makes queryMedia exclude that volume's storage id.
            case Intent.ACTION_MEDIA_UNMOUNTED: {
                if (accessor.storageIdMap.containsKey(path)) {
                    accessor.storageIdMap.remove(path);
                }
                break;
            }
            case Intent.ACTION_MEDIA_SCANNER_FINISHED: {
                // rescanPending asks for a scan from the start once the system scanner is done.
                if (accessor.rescanPending) {
                    accessor.scanInternal(true);
                }
                break;
            }
            default:
                break;
        }
    }
}
