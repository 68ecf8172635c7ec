/*
 * Second stage of opening a cloud video: it receives the result of fetching the item into the
 * local cache and, if that request is still the player's pending one, opens the cached file like a
 * local file. Both outcomes release the CacheManager and clear cloudCacheKey, because the download
 * has ended and stopVideo must no longer try to cancel it.
 */
package com.torletro.player;

import android.net.Uri;

import com.torletro.cache.CacheManager;
import com.torletro.callback.CloudFileListener;

import java.io.File;

final class CloudFileCallback extends CloudFileListener {
    final CloudVideoCallback owner;
    final CacheManager cacheManager;

    CloudFileCallback(final CloudVideoCallback owner, final CacheManager cacheManager) {
        this.owner = owner;
        this.cacheManager = cacheManager;
    }

    @Override
    public final void onFailure(Object error) {
        // this download request has failed
        cacheManager.release();

        owner.player.cloudCacheKey.set(null);
        // This is a reference comparison. openVideo stores a fresh key for each open, so after a
        // newer open this stale failure is dropped silently.
        if (owner.currentToken == owner.player.pendingCloudPath.get())
            owner.player.onError(owner.player.mediaPlayer, 1, 0);
    }

    @Override
    public final void onSuccess(Object result) {
        final File cacheFile = (File) result;

        // this download request has completed
        cacheManager.release();

        owner.player.cloudCacheKey.set(null);

        // see if we should continue with this file
        if (owner.currentToken == owner.player.pendingCloudPath.get()) {
            owner.player.filePath = cacheFile.getAbsolutePath();
            // Keeps the path up to and including the last slash, e.g. "/cache/v.mp4" gives
            // "/cache/". OpenVideoRunnable searches that folder for subtitles.
            owner.player.fileDir = owner.player.filePath.substring(0, owner.player.filePath.lastIndexOf('/') + 1);
            // The empty header makes parseDtcpHeader return an empty map, so the setDataSource
            // call without headers is used.
            owner.player.openUri(Uri.fromFile(cacheFile), "");
        }
    }

    @Override
    public final void onProgress(Object result) {
        // A null listener throws here.
        owner.player.listener.onProgress((Integer) result);
    }
}
