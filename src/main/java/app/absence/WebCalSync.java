/*
 * Tracks whether company (CO) and grid data have changed since their last successful web-calendar
 * upload, using pairs of long timestamps in the package-named SharedPreferences file. Change
 * timestamps are written by saveLastUpdateTs, which also asks SrvcWebCal for an update, and
 * success timestamps are written by the two saveLastSuccessful methods. checkAndStartSync compares
 * each pair and, when something is pending, either starts ConnMonitorSrvc on Android 7.0+ or shows
 * a notification on older releases when there is no connection.
 */
package app.absence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.dds2.free.ConnMonitorSrvc;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.webcal.SrvcWebCal;

public class WebCalSync {
    /**
     * Each getter returns -1 when its key was never stored.
     */
    private static long getLastGridDataUpdateTs(final Context context) {
        SharedPreferences shPref = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
        return shPref.getLong( context.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1);
    }

    private static long getLastCoDataUpdateTs(final Context context) {
        SharedPreferences shPref = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
        return shPref.getLong( context.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), -1);
    }

    private static long getLastSuccessfulCoDataWebUpdateTs(final Context context) {
        SharedPreferences shPref = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
        return shPref.getLong( context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), -1);
    }

    private static long getLastSuccessfulGridDataWebUpdateTs(final Context context) {
        SharedPreferences shPref = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
        return shPref.getLong( context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), -1);
    }


    public static boolean hasUnsyncedCoData(final Context context) {
        // The check is a strict comparison. If the change is at 5000 and the last success at 4000,
        // data is pending. If neither was stored, -1 > -1 is false and nothing is pending. If a
        // change was stored but there has been no success yet, the -1 default makes it pending.
        return getLastCoDataUpdateTs(context) > getLastSuccessfulCoDataWebUpdateTs(context);
    }
    public static boolean hasUnsyncedGridData(final Context context) {
        return getLastGridDataUpdateTs(context) > getLastSuccessfulGridDataWebUpdateTs(context);
    }

    public static void checkAndStartSync(final Context context) {
        // Sync is attempted only when the subscription reports webcal as active, a web calendar is
        // configured, and at least one of the two data sets is pending.
        if (!SubscriptionExpiry.isWebcalActive(context)) return;
        if (!SrvcWebCal.isWebCalConfigured(context)) return;
        if (!hasUnsyncedCoData(context) && !hasUnsyncedGridData(context)) return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Android 7.0+: hand over to the connection monitor service
            Intent connMonIntent = new Intent(context, ConnMonitorSrvc.class);
            connMonIntent.setAction("ConnMonitorSrvc:start");
            connMonIntent.putExtra("db", true);
            // The service is started through the foreground-service path, and the intent carries
            // the action string and a db=true extra.
            ContextCompat.startForegroundService(context, connMonIntent);
        } else {
            // Older versions: notify when offline with unsynced data
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager or no active network both count as disconnected.
            boolean isConnected = (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());

            // On these older releases nothing is uploaded here. The only effect is a status-bar
            // notification, shown only while offline.
            if (!isConnected && (hasUnsyncedCoData(context) || hasUnsyncedGridData(context))) {
                NotificationHelper.showNotification(context,
                        context.getString(R.string.text_NC_ID_WebCalendarUpdate_stbar),
                        context.getString(R.string.text_NCname_WebCalendarUpdate_stbar),
                        context.getString(R.string.text_WebCalNotUpToDate),
                        R.drawable.ic_cloud_upload_err_stbar, false, false);
            }
        }
    }

    /**
     * enTable 1 marks a CO change and enTable 2 marks a grid change. Any other value stores
     * nothing and requests no update, but still commits the empty editor.
     */
    public void saveLastUpdateTs(final Context context, long time, int enTable) {
        SharedPreferences shPref = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = shPref.edit();

        if(enTable == 1) { //CO data change catched
            // The update request is issued before the new change timestamp is committed.
            SrvcWebCal.requestUpdate(context, "GDC");
            editor.putLong(context.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), time);
        }
        else if(enTable == 2) {
            SrvcWebCal.requestUpdate(context, "GDG");
            editor.putLong(context.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), time);
        }
        // commit writes synchronously, so the new timestamp is stored before the method returns.
        editor.commit();
    }

    /**
     * Recording a success time that is at or after the last CO change time makes hasUnsyncedCoData
     * return false.
     */
    public void saveLastSuccessfulCoDataWebUpdateTs(final Context context, long time) {
        SharedPreferences shPref = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = shPref.edit();
        editor.putLong(context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), time);
        editor.commit();
    }

    /**
     * The grid counterpart works the same way: a time at or after the last grid change time clears
     * hasUnsyncedGridData.
     */
    public void saveLastSuccessfulGridDataWebUpdateTs(final Context context, long time) {
        SharedPreferences shPref = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = shPref.edit();
        editor.putLong( context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), time);
        editor.commit();
    }

}
