/*
 * Shows and removes one ongoing notification that reports an update in progress. Both methods use
 * the refresh drawable's resource id as the notification id, so a new call replaces the current
 * notification and cancel removes it. Both return without action when context is null; showing
 * also ignores an empty message.
 */
package ru.pellario.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

public class Notifications {

    public static void showUpdateNotification(Context context, String message) {
        if (context == null) return;
        if (TextUtils.isEmpty(message)) return;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.drawable.ic_stat_action_refresh, getNotification(context, message));
    }

    public static void cancelUpdateNotification(Context context) {
        if (context == null) return;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.drawable.ic_stat_action_refresh);
    }

    /**
     * Builds an ongoing, non-clearable notification with an indeterminate progress bar.
     */
    private static Notification getNotification(Context context, String message) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_action_refresh)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setProgress(0, 0, true);
        Notification notification = mBuilder.build();
        // Assigning flags drops any flags the builder set and keeps only FLAG_NO_CLEAR.
        notification.flags = Notification.FLAG_NO_CLEAR;
        return notification;
    }
}
