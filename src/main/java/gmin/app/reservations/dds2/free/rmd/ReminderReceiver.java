/*
 * Forwards each reminder alarm to ReminderService under the same action and extras, started as a
 * foreground service so it can run while the app is in the background.
 */
package gmin.app.reservations.dds2.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Target of every reminder alarm: hands its action and extras to ReminderService ("AT"). */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ReminderService.class);
        serviceIntent.setAction(intent.getAction());
        // An alarm with no extras still starts the service, with only the action set.
        if (intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        // ReminderService calls startForeground as soon as it handles the intent (API 26+).
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
