package com.torletro.widget;

// convenient interface for bottom bar click listener to handle "upload"
public interface UploadListener
{
    // handle "upload" event from bottom bar
    void onUpload();
}
