/*
 * Keeps one shared media notification and an optional lock-screen remote control client in step
 * with the current track and play state, all held in static fields. Callers store track text with
 * setTrackInfo and artwork with setArtwork, then call updateNotification whenever play state
 * changes; that pushes metadata to the remote client, rebuilds and posts the notification, and
 * sets the remote playback state. buildNotification picks a plain notification up to API 15 and
 * custom small and large RemoteViews above it, reusing cached views and PendingIntents across
 * calls. reset cancels the notification and restores the defaults, and release also unregisters
 * the remote client.
 */
package com.torletro.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.BitmapUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaNotification {

    private final static String TAG = MediaNotification.class.getSimpleName();
    /**
     * Single notification instance shared across builds; up to API 22 it is mutated in place, from
     * API 23 the builder paths replace it on each build.
     */
    private static Notification notification = null;
    /**
     * Slot 0 caches the content intent and slots 1 to 4 cache the previous, play, next and close
     * button broadcasts; reset replaces the array, dropping every cached intent.
     */
    private static PendingIntent[] pendingIntents = new PendingIntent[5];
    /**
     * Both layouts are created once on first build and then only re-filled, so they stay null
     * until buildNotification has run on API 16+.
     */
    private static RemoteViews smallView = null;
    private static RemoteViews largeView = null;
    /**
     * Placeholder track text shown until setTrackInfo runs; reset restores these same values.
     */
    private static String title = "Title";
    private static String artist = "Artist";
    private static String album = "Album";
    /**
     * Path of the last decoded artwork, compared in setArtwork to skip decoding the same file
     * twice.
     */
    private static String artworkPath = null;
    /**
     * Cropped image placed in the notification layouts, while thumbnail goes to the remote client;
     * both come from one decode.
     */
    private static Bitmap artwork = null;
    private static Bitmap thumbnail = null;
    /**
     * Chooses the play or pause icons and the remote client playback state.
     */
    private static boolean playing = false;
    public static boolean active = false;

    /**
     * Set once by registerRemoteClient and cleared by release; null means no lock-screen metadata
     * is pushed.
     */
    private static RemoteControlClient remoteClient = null;

    /**
     * Builds or refreshes the notification without posting it; on API 16+ this is also what first
     * creates the views that updateNotification needs before it will post anything.
     */
    public static Notification getNotification2(Activity activity) {
        return buildNotification(activity);
    }

    /**
     * Only stores the values; nothing shown changes until the next updateNotification or build.
     */
    public static void setTrackInfo(String title, String artist, String album) {
        MediaNotification.title = title;
        MediaNotification.artist = artist;
        MediaNotification.album = album;
    }

    public static void setArtwork(String path) {
        // Decodes again when the path changed or when no artwork is held; if a decode returns
        // null, artwork stays null, so the next call with the same path retries.
        if (!TextUtils.equals(artworkPath, path) || artwork == null) {
            artworkPath = path;
            // Both crops are 128 pixels square, and the sampled decode asks for the same 128 by
            // 128 target.
            final int size = 128;
            Bitmap original = null;
            // A null or empty path falls back to the bundled default playback image.
            if (TextUtils.isEmpty(path)) {
                original = BitmapFactory.decodeResource(App.getAppResources(), R.drawable.playback_default);
            } else {
                original = BitmapUtil.decodeSampledBitmapFromUri(artworkPath, size, size, 1);
            }
            if (original != null) {
                artwork = BitmapUtil.cropSquare(original, size);
                thumbnail = BitmapUtil.cropSquare(original, size);
                // The source bitmap is recycled right after cropping, so only the two crops are
                // kept.
                original.recycle();
            }
        }
    }

    /**
     * Call setArtwork first: with no usable artwork the notification is not posted, and with no
     * thumbnail the remote client gets no metadata.
     */
    public static void updateNotification(Activity activity, boolean playing) {
        MediaNotification.playing = playing;

        if (thumbnail != null && !thumbnail.isRecycled()) {
            if (Build.VERSION.SDK_INT >= 14 && remoteClient != null) {
                // Passing true clears the previous metadata, so only the four values put here
                // remain.
                RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, thumbnail);
                editor.apply();
            }
        }

        // Up to API 15 the notification can always be built; above that it is posted only once a
        // layout exists, which getNotification2 creates.
        if ((Build.VERSION.SDK_INT <= 15 ||
                largeView != null || smallView != null) &&
                artwork != null && !artwork.isRecycled()) {
            NotificationManager notificationMgr;
            try {
                notificationMgr =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posts under id 1357, the same id reset cancels, so each update replaces the
                // shown notification instead of adding one.
                notificationMgr.notify(1357, buildNotification(activity));
            } catch (RuntimeException e) {
                Log.d(TAG, "notify failed because of Runtime Exception");
                e.printStackTrace();
            }
        }

        // Runs even when the notification was not posted, so the lock-screen state still follows
        // the playing flag.
        if (Build.VERSION.SDK_INT >= 14 && remoteClient != null) {
            remoteClient.setPlaybackState(MediaNotification.playing ?
                    RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    /**
     * create a large layout
     */
    synchronized private static void buildLargeView() {
        // The layout is inflated only once; each call below re-applies every intent, image and
        // text, because the rebuilt notification shows these values.
        if (largeView == null) {
            largeView = new RemoteViews(App.getAppContext().getPackageName(), R.layout.view_notificationbar_large);
        }

        // Button commands 1 to 4 map to previous, next, play and close; the same numbers are used
        // in buildSmallView.
        largeView.setOnClickPendingIntent(R.id.notificationLargePrev, getPendingIntent(1));
        largeView.setOnClickPendingIntent(R.id.notificationLargeNext, getPendingIntent(3));
        largeView.setOnClickPendingIntent(R.id.notificationLargePlay, getPendingIntent(2));
        largeView.setOnClickPendingIntent(R.id.notificationLargeClose, getPendingIntent(4));

        largeView.setImageViewBitmap(R.id.notificationLargeAlbumArt, artwork);
        largeView.setTextViewText(R.id.notificationLargeTitle, title);
        largeView.setTextViewText(R.id.notificationLargeArtist, artist);
        largeView.setTextViewText(R.id.notificationLargeAlbum, album);

        // While playing, the play button shows the pause icon, and the reverse.
        largeView.setImageViewResource(R.id.notificationLargePlay,
                playing ? R.drawable.state_notification_pause : R.drawable.state_notification_play);
    }

    /**
     * create a small layout
     */
    synchronized private static void buildSmallView() {
        // Same pattern as buildLargeView, but this compact layout carries no album text.
        if (smallView == null) {
            smallView = new RemoteViews(App.getAppContext().getPackageName(), R.layout.view_notificationbar_small);
        }

        smallView.setOnClickPendingIntent(R.id.notificationPrev, getPendingIntent(1));
        smallView.setOnClickPendingIntent(R.id.notificationNext, getPendingIntent(3));
        smallView.setOnClickPendingIntent(R.id.notificationPlay, getPendingIntent(2));
        smallView.setOnClickPendingIntent(R.id.notificationClose, getPendingIntent(4));

        smallView.setImageViewBitmap(R.id.notificationAlbumArt, artwork);
        smallView.setTextViewText(R.id.notificationTitle, title);
        smallView.setTextViewText(R.id.notificationArtist, artist);

        smallView.setImageViewResource(R.id.notificationPlay,
                playing ? R.drawable.state_notification_pause : R.drawable.state_notification_play);
    }

    /**
     * Broadcast carrying a notification button command, cached per command.
     */
    public static PendingIntent getPendingIntent(int command) {
        // Commands index the five-slot array, so only values 0 to 4 are valid; any other value
        // throws ArrayIndexOutOfBoundsException.
        if (pendingIntents[command] == null) {
            // The command is also the request code, which keeps each command a distinct
            // PendingIntent, since PendingIntent matching ignores extras and FLAG_UPDATE_CURRENT
            // would otherwise overwrite one shared intent.
            pendingIntents[command] = PendingIntent.getBroadcast(App.getAppContext(), command,
                    new Intent("com.android.music.musicservicecommand").putExtra("NOTIFICATION_COMMAND", command),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntents[command];
    }

    private static PendingIntent getContentIntent(Activity activity) {
        if (pendingIntents[0] == null) {
            // Reopens the activity from its own launch intent with SINGLE_TOP and a marker extra;
            // it is cached, so a later activity is not used until reset clears the slot.
            pendingIntents[0] = PendingIntent.getActivity(activity, 1357, activity
                    .getIntent()
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("NOTIFICATION_TO_MUSICPLAYER", true),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntents[0];
    }

    @TargetApi(11)
    synchronized private static Notification buildNotification(Activity activity) {

        // API 15 and below get the plain notification filled through setLatestEventInfo; newer
        // levels get the custom views.
        if (Build.VERSION.SDK_INT <= 15) {
            if (notification == null) {
                notification = new Notification();
            }
            buildSimpleNotification2(activity);
        } else {
            // Only the first build creates the object here; later builds reuse it or, from API 23,
            // replace it inside the builder helpers.
            if (notification == null) {
                notification = (new Notification.Builder(activity)).getNotification();
            }

            if (Build.VERSION.SDK_INT <= 15) {
                buildCompactNotification(activity);
            } else {
                buildExpandedNotification(activity);
            }
        }

        return notification;
    }

    synchronized private static void buildSimpleNotification2(Activity activity) {

        if (Build.VERSION.SDK_INT >= 23) {
            Log.e(TAG, "buildSimpleNotification() Skip. \"setLatestEventInfo\" was removed from sdk 23");
        } else {
            notification.icon = playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
            notification.tickerText = title;
            // Assigning rather than OR-ing replaces every flag with the ongoing flag alone, which
            // keeps the notification from being swiped away.
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            try {
                // Looked up by reflection so the class still compiles and runs against SDKs where
                // this method is absent.
                Method setLatestEventInfo = notification.getClass().getMethod("setLatestEventInfo",
                        Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);

                setLatestEventInfo.invoke(notification, activity, title, artist, getContentIntent(activity));
            } catch (NoSuchMethodException e) {
                // Reflection failures are only printed, leaving the notification with icon, ticker
                // and flags but no content text or intent.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    synchronized private static void buildCompactNotification(Activity activity) {
        buildSmallView();
        if (Build.VERSION.SDK_INT >= 23) {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            // From API 23 a fresh notification is built each time from the current small view,
            // title and icon, replacing the shared instance.
            notification = new Notification.Builder(activity)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContent(smallView)
                    .setContentIntent(getContentIntent(activity))
                    .setSmallIcon(playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p)
                    .build();
        } else {
            // Below API 23 the shared instance is updated field by field and its content view is
            // pointed at the cached small view.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
            notification.tickerText = title;
            notification.contentView = smallView;
            notification.contentIntent = getContentIntent(activity);
        }
    }

    @TargetApi(16)
    synchronized private static void buildExpandedNotification(Activity activity) {
        buildSmallView();
        buildLargeView();
        if (Build.VERSION.SDK_INT >= 23) {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification = new Notification.Builder(activity)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContent(smallView)
                    .setContentIntent(getContentIntent(activity))
                    .setSmallIcon(playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p)
                    .build();
            // The large layout is attached after build, because the builder on this path only
            // receives the small content view.
            notification.bigContentView = largeView;
        } else {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
            notification.tickerText = title;
            notification.contentView = smallView;
            notification.bigContentView = largeView;
            notification.contentIntent = getContentIntent(activity);
        }
    }

    /**
     * A null activity skips cancelling the shown notification but still clears all cached state.
     */
    public static void reset(Activity activity) {
        if (activity != null) {
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1357);
        }

        notification = null;
        // A new array discards every cached PendingIntent, so the next build creates them again,
        // including the content intent for the current activity.
        pendingIntents = new PendingIntent[5];
        smallView = null;
        largeView = null;
        title = "Title";
        artist = "Artist";
        album = "Album";
        artworkPath = null;
        artwork = null;
        thumbnail = null;
        playing = false;
        active = false;
    }

    @SuppressWarnings("deprecation")
    public static void release(Activity activity) {
        if (activity != null) {
            reset(activity);
        }

        // Unregistering uses the application context, so it works even when activity is null.
        if (remoteClient != null) {
            if (Build.VERSION.SDK_INT >= 14) {
                AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                am.unregisterRemoteControlClient(remoteClient);
            }
            remoteClient = null;
        }
    }

    @TargetApi(14)
    public static void registerRemoteClient(ComponentName receiver) {
        // Registers only once; later calls are ignored until release clears the client.
        if (Build.VERSION.SDK_INT >= 14 && remoteClient == null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(receiver);
            // The media button broadcast is addressed to the given receiver component, so hardware
            // and lock-screen buttons reach it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getAppContext(), 0, intent, 0);

            remoteClient = new RemoteControlClient(pendingIntent);
            // Only play/pause, previous and next transport buttons are enabled on the remote
            // control.
            remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            am.registerRemoteControlClient(remoteClient);
        }
    }
}
