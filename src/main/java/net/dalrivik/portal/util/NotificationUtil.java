/*
 * Posts and cancels one status bar notification under a fixed id, so each showNotification call
 * replaces the previous text instead of adding a second entry. On Android 8 and later it first
 * registers its channel, then builds the notification with a tap action that opens this app's
 * launcher activity.
 */
package net.dalrivik.portal.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The status bar notification of the extra data download.
 */
public final class NotificationUtil {
    private static final String CHANNEL_ID = "download";
    /**
     * showNotification and cancelNotification share this one id, so cancel removes whatever the
     * last show posted.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Shows text about the download of the game packageName. alert sounds and vibrates; ongoing
     * keeps the notification until it is cancelled, otherwise a tap removes it. A tap opens the
     * portal.
     */
    public static void showNotification(Context context, String packageName, String text,
                                        boolean alert, boolean ongoing) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves the importance the user set unchanged.
            // This is why registering it on every call works.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A launcher intent limited to this package opens its main activity.
        // FLAG_ACTIVITY_NEW_TASK is needed because the PendingIntent starts the activity from
        // outside any activity.
        Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With alert false, setOnlyAlertOnce keeps later updates of the same id silent.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setOnlyAlertOnce(!alert)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // DEFAULT_ALL asks for the default sound, vibration and lights. On Android 8 and later,
        // the channel's settings decide these instead.
        if (alert) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
