/*
 * Both showNotification forms first ensure the channel exists, then build one notification and
 * post it with NotificationManager.notify. They differ in the id passed to notify: the first takes
 * the caller's id, while the second derives it from the channel id, so repeated calls on one
 * channel replace each other. build gives every notification the app name as title, the text as
 * both short and expanded body, and a tap action that launches the app when a launch intent can be
 * found.
 */
package app.absence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import gmin.app.reservations.dds2.free.R;

/** Posts status-bar notifications on a channel made from the caller's id and name. */
public class NotificationHelper {

    /** A reminder: tapping it opens the app; notifId keeps one notification per reservation. */
    public static void showNotification(Context context, String channelId, String channelName, int notifId, String text, int smallIcon) {
        NotificationManager nm = prepareChannel(context, channelId, channelName);
        // ongoing and silent are both false, so the reminder can be swiped away, makes its sound
        // and clears itself once tapped.
        nm.notify(notifId, build(context, channelId, text, smallIcon, false, false));
    }

    /** A notice with no id of its own: a new one replaces the previous one of the channel. */
    public static void showNotification(Context context, String channelId, String channelName, String text, int smallIcon, boolean ongoing, boolean silent) {
        NotificationManager nm = prepareChannel(context, channelId, channelName);
        nm.notify(channelId.hashCode(), build(context, channelId, text, smallIcon, ongoing, silent));
    }

    private static NotificationManager prepareChannel(Context context, String channelId, String channelName) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so each call
            // after the first only reuses it; below Android O there are no channels and the
            // priority set in build applies instead.
            nm.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
        }
        return nm;
    }

    private static Notification build(Context context, String channelId, String text, int smallIcon, boolean ongoing, boolean silent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setAutoCancel(!ongoing) keeps an ongoing notice after a tap and dismisses a normal one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (silent) builder.setNotificationSilent();
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notification is then posted without a tap action.
        if (launch != null) {
            // Request code 0 with the same launch intent means every notification shares one
            // PendingIntent; FLAG_IMMUTABLE is required from Android 12 on.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
