/*
 * Browse node that holds an Android Context and public status flags, all false at first, and
 * stores the HufHost passed to attachHost in the inherited hufHost field.
 */
package com.torletro.spark.media;

import android.content.Context;

import com.torletro.huf4android.HufHost;
import com.torletro.spark.browse.BrowseNode;

public class HufBrowser extends BrowseNode
{
    public static final String TAG = HufBrowser.class.getSimpleName();
    public Context context = null;
    // Whether the music, video and image handlers have been added, in that order.
    public boolean isLoaded = false;
    public boolean isScanning = false;
    public boolean isEnabled = false;

    public HufBrowser(Context context, String objectId, String parentId)
    {
        super(objectId, parentId);
        this.context = context;
    }

    @Override
    public final void attachHost(HufHost huf) {
        this.hufHost = huf;
    }
}
