/*
 * A started foreground service that uploads web calendar data once a network with internet
 * capability is up. onStartCommand puts the service in the foreground with a minimal notification.
 * It then either uploads at once or registers one default-network callback, which removes itself
 * and uploads on the first onAvailable. The upload runs on a new thread and stops the service when
 * done, whatever the result. upload is also public and static: it posts each data set as
 * newline-joined lines, sends the order number and password in headers, and records success
 * through WebCalSync.
 */
package gmin.app.reservations.dds2.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.ReservationRepository;
import app.absence.WebCalSync;
import t5.SyncHelper;

/**
 * Foreground service ("ConnMonitorSrvc:start"): once the network is up it uploads the pending web
 * calendar data to the server named by R.string.webCal_serverUrl, records the success stamps and
 * stops.
 */
public class ConnMonitorSrvc extends Service {

    private static final int NOTIF_ID = 101;
    /**
     * Non-null only while waiting for a network; the check below keeps repeated start commands
     * from registering a second callback.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelId = getString(R.string.text_NC_ID_BgProcessing);
        // Notification channels exist only from API 26 (Android 8). Creating the same channel id
        // again is allowed, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    channelId, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_MIN));
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.stbar_bgtask)
                .setContentTitle(getString(R.string.text_NCname_WebCalendarUpdate_stbar))
                .setPriority(NotificationCompat.PRIORITY_MIN).build();
        // Called on every path, including the one that stops straight away below.
        startForeground(NOTIF_ID, notification);

        // A null intent or any other action stops the service at once.
        if (intent == null || !"ConnMonitorSrvc:start".equals(intent.getAction())) {
            finish();
            return START_NOT_STICKY;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (isNetworkUp(cm)) {
            uploadAndStop();
        } else if (networkCallback == null) {
            // wait for the network, then upload once
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The callback unregisters itself before uploading, so one network event leads
                    // to one upload.
                    cm.unregisterNetworkCallback(this);
                    networkCallback = null;
                    uploadAndStop();
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        }
        return START_NOT_STICKY;
    }

    private static boolean isNetworkUp(ConnectivityManager cm) {
        if (cm == null) return false;
        // True only when the active network reports INTERNET capability; whether that network was
        // validated is not checked.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void uploadAndStop() {
        // Network I/O cannot run on the main thread, where onStartCommand is called, so the upload
        // gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(getApplicationContext(), getString(R.string.webCal_serverUrl));
                finish();
            }
        }).start();
    }

    private void finish() {
        // stopForeground(true) removes the notification, and stopSelf then ends the service.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Sends the pending grid data (the changes SyncHelper kept, then every reservation in the
     * backup record format) and the pending company data (the appCfg_webCal_co* rows) and stamps
     * each successful part. Reached only behind the web calendar subscription (WebCalSync and
     * SrvcWebCal start this service). Returns false when a part failed.
     */
    public static boolean upload(Context context, String serverUrl) {
        String orderNo = DbSetup.readConfigValue(context, context.getString(R.string.appCfg_webCal_orderNo));
        String pass = DbSetup.readConfigValue(context, context.getString(R.string.appCfg_webCal_pass));
        boolean ok = true;
        if (WebCalSync.hasUnsyncedGridData(context)) {
            // The stamp is the time before the data is read, not the time the post finished.
            long ts = System.currentTimeMillis();
            DatabaseHelper db = new DatabaseHelper(context);
            ArrayList<String> changes = SyncHelper.pendingChanges(context);
            ArrayList<String> lines = new ArrayList<>();
            // Each pending change is prefixed, so "X" is sent as "chg:X". The full reservation
            // records follow in the same body.
            for (String change : changes) lines.add("chg:" + change);
            lines.addAll(ReservationRepository.serializeAll(context, db));
            if (post(serverUrl, "GDG", orderNo, pass, lines)) {
                // markSynced receives the very list that was sent, so only those changes are
                // cleared; a failed post leaves them pending and sets ok to false.
                SyncHelper.markSynced(context, db, changes);
                new WebCalSync().saveLastSuccessfulGridDataWebUpdateTs(context, ts);
            } else ok = false;
            // The database is closed whether or not the post succeeded.
            db.close();
        }
        if (WebCalSync.hasUnsyncedCoData(context)) {
            long ts = System.currentTimeMillis();
            ArrayList<String> lines = new ArrayList<>();
            int[] keys = {R.string.appCfg_webCal_coName, R.string.appCfg_webCal_coDescr, R.string.appCfg_webCal_coTel,
                    R.string.appCfg_webCal_coEma, R.string.appCfg_webCal_coLocLat, R.string.appCfg_webCal_coLocLng};
            for (int key : keys) {
                String value = DbSetup.readConfigValue(context, context.getString(key));
                // Each line is key=value with the resource string as key; a missing value is sent
                // empty, as "key=".
                lines.add(context.getString(key) + "=" + (value == null ? "" : value));
            }
            if (post(serverUrl, "GDC", orderNo, pass, lines))
                new WebCalSync().saveLastSuccessfulCoDataWebUpdateTs(context, ts);
            else ok = false;
        }
        return ok;
    }

    private static boolean post(String serverUrl, String dataType, String orderNo, String pass, ArrayList<String> lines) {
        // Returns true only for HTTP 200. Any exception gives false, including a malformed URL, a
        // 15 s connect timeout or a 30 s read timeout.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setRequestProperty("X-WebCal-Data", dataType);
            conn.setRequestProperty("X-WebCal-Order", orderNo);
            conn.setRequestProperty("X-WebCal-Pass", pass);
            try (OutputStream out = conn.getOutputStream()) {
                // The lines are joined by "\n" with no trailing newline and sent as UTF-8.
                out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            }
            // Sends the request and waits for the status; the body must be fully written before
            // this call.
            int code = conn.getResponseCode();
            conn.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }
}
