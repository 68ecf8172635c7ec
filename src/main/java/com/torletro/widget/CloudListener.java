/*
 * Callbacks the bottom bar calls for cloud playlist sync, download and delete.
 */
package com.torletro.widget;

public interface CloudListener
{
    void onSyncPlaylist();

    void onDownloadPlaylist();

    void onCloudDelete();
}
