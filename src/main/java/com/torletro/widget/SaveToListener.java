package com.torletro.widget;

// convenient interface for bottom bar click listener to handle "save to"
public interface SaveToListener
{
    // handle "save to" event from bottom bar
    void onSaveTo();
}
