/*
 * Keeps a status-bar notification up by running as a sticky foreground service. Each start command
 * that has the "KEY1" extra shows the notification through NotificationHelper. It then finds that
 * notification among the active ones by its id and passes the same object to startForeground, so
 * the service and the notification share one id.
 */
package s5;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import app.absence.NotificationHelper;
import gmin.app.reservations.dds2.free.R;

/**
 * Foreground service the main screen starts (extra "KEY1") when the status-bar notification option
 * (ntbcp) is on: it keeps the app's notification in the status bar, shown through NotificationHelper.
 */
public class NotificationService extends Service {

    /**
     * The shown notification and startForeground both use this id, and the lookup below depends on
     * that.
     */
    static final int NOTIF_ID = 102;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent; that case and a start
        // without the extra both stop the service and ask not to be restarted.
        if (intent == null || intent.getStringExtra("KEY1") == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationHelper.showNotification(this, getString(R.string.text_NC_ID_Notifications_stbar),
                getString(R.string.text_NCname_Notifications_stbar), NOTIF_ID,
                getString(R.string.app_name), R.drawable.notify_ico_rsv);
        // promote the service with the notification just shown
        for (StatusBarNotification sbn : getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == NOTIF_ID) {
                Notification notification = sbn.getNotification();
                startForeground(NOTIF_ID, notification);
                break;
            }
        }
        // Sticky, so the system recreates the service after killing it, which then arrives with
        // the null intent handled above.
        return START_STICKY;
    }
}
