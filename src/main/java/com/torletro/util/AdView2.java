/*
 * Subclass of com.facebook.ads.l that adds two package-visible fields: a last-update time starting
 * at 0 and a type code starting at AdLoadState.IDLE.
 */
package com.torletro.util;

import android.content.Context;

final class AdView2 extends com.facebook.ads.l
{
    long lastUpdateTime = 0L;
    int adType = AdLoadState.IDLE;

    public AdView2(Context context, String placementId){
		super(context, placementId);
    }
};
