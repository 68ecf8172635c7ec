package com.torletro.spark.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each one to GcmIntentService under a wake lock, which the
 * service releases with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit component means only this package's GcmIntentService receives the message.
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        // RESULT_OK tells the sender of the ordered broadcast that the message was taken.
        setResultCode(android.app.Activity.RESULT_OK);
    }
}
