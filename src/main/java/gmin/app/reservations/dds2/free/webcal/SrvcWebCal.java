/*
 * Decides whether web calendar uploads may run and starts one: requestUpdate checks the
 * subscription first, then the two stored credentials through isWebCalConfigured, and only when
 * both pass does it send a start action carrying the changed data type to ConnMonitorSrvc as a
 * foreground service.
 */
package gmin.app.reservations.dds2.free.webcal;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.absence.DbSetup;
import app.absence.SubscriptionExpiry;
import gmin.app.reservations.dds2.free.ConnMonitorSrvc;
import gmin.app.reservations.dds2.free.R;

/** Entry of the web calendar: whether it is set up, and asking for an upload after a change. */
public class SrvcWebCal {

    /** Both the order number and the password rows of the config are set. */
    public static boolean isWebCalConfigured(Context context) {
        String orderNo = DbSetup.readConfigValue(context, context.getString(R.string.appCfg_webCal_orderNo));
        String pass = DbSetup.readConfigValue(context, context.getString(R.string.appCfg_webCal_pass));
        // An order number made only of spaces counts as unset, while the password is not trimmed,
        // so any non-empty password counts.
        return orderNo != null && !orderNo.trim().isEmpty() && pass != null && !pass.isEmpty();
    }

    /**
     * dataType "GDG" (grid data) or "GDC" (company data) changed: with an active subscription and
     * a configured web calendar the upload is started through ConnMonitorSrvc; otherwise nothing.
     */
    public static void requestUpdate(Context context, String dataType) {
        if (!SubscriptionExpiry.isWebcalActive(context) || !isWebCalConfigured(context)) return;
        Intent intent = new Intent(context, ConnMonitorSrvc.class);
        intent.setAction("ConnMonitorSrvc:start");
        intent.putExtra("dt", dataType);
        // Started as a foreground service so it can run while the app is in the background; the
        // started service must then promote itself to the foreground.
        ContextCompat.startForegroundService(context, intent);
    }
}
