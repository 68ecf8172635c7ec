/*
 * Turns each incoming GCM intent into a system notification, on the IntentService worker thread.
 * When the extras are non-empty, the message type is read first. Send-error and deleted types are
 * only logged. A regular message builds a notification from its "Title", "Msg" and "TickerText"
 * extras; tapping the notification opens NoticeActivity. The notification id comes from a
 * process-wide counter. After handling, the intent is passed to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.torletro.spark.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torletro.huf4android.NoticeActivity;
import com.torletro.powerdvd.PDA111031_01.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    private NotificationManager notificationManager;
    /**
     * Static, so the counter is shared by every instance of this service in the process. Each
     * message gets a new id, so earlier notifications stay instead of being replaced.
     */
    private static int          notificationId = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("GcmIntentService", "GcmIntentService::onHandleIntent in");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d("GcmIntentService", "GcmIntentService::onHandleIntent, type=MESSAGE_TYPE_SEND_ERROR, extras=" + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d("GcmIntentService", "GcmIntentService::onHandleIntent, type=MESSAGE_TYPE_DELETED, extras=" + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // A missing key yields an empty string rather than null, so the builder calls
                // below never receive null text.
                String title = extras.getString("Title", "");
                String msg = extras.getString("Msg", "");
                String tickerText = extras.getString("TickerText", "");

                this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // Uses request code 0 and flags 0, so every notification gets an equivalent
                // PendingIntent to the same activity.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, NoticeActivity.class), 0);

                int smallIcon;
                int color = 0;
                // On Lollipop and later, a separate icon and an accent colour are used. On older
                // versions the colour stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    smallIcon = R.drawable.icon_notification_upper_lollipop;
                    color = Color.rgb(64, 24, 214);
                } else {
                    smallIcon = R.drawable.icon_notification;
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(smallIcon)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setTicker(tickerText)
                        .setColor(color);

                builder.setContentIntent(contentIntent);
                // Pre-increment keeps the id in the range 1 to MAX_VALUE-1. For example, when the
                // counter goes from MAX_VALUE-1 to MAX_VALUE, it is reset to 1.
                if (++notificationId == Integer.MAX_VALUE) {
                    notificationId = 1;
                }
                this.notificationManager.notify(notificationId, builder.build());
                Log.i("GcmIntentService", "Received: " + extras.toString());
            }
        }
        // Sits outside the extras check, so empty or non-message intents also reach this call.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        Log.d("GcmIntentService", "GcmIntentService::onHandleIntent out");
    }
}
