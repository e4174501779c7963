/*
 * Drives the main activity under Robolectric to check the ad banner and the interstitial against
 * default and remote settings. It then checks the web-calendar sync: a grid change stamps a time,
 * an upload to a local stub server sends pending changes and clears them, and a failed upload
 * keeps them. It also checks that the notification service goes foreground and that the
 * change-password dialog posts the typed text to its callback. All tests share the package-named
 * SharedPreferences.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.ReservationRepository;
import app.absence.WebCalSync;
import app.password.ChangePasswordDialog;
import s5.NotificationService;
import t5.SyncHelper;
import webcalserver.WebCalStubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsWebCalTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The server template is static, so clearing it keeps one test's remote values out of the
        // next.
        FirebaseRemoteConfig.setServerTemplate(null);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private CsAppMl22Activity startMain() {
        // AsyncTasks run inline on the calling thread, and idling the main looper then runs
        // whatever they posted, so the screen is fully started when this returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CsAppMl22Activity activity = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Remote values that make isEligibleForPrompt false, fetched by a first start of the main screen. */
    private CsAppMl22Activity startMainWithAdsFromRemoteConfig() {
        Map<String, String> values = new HashMap<>();
        values.put("FCMRC_CMTX_7016", "1");
        values.put("FCMRC_CMTX_7116", "1");
        FirebaseRemoteConfig.setServerTemplate(values);
        startMain();
        // The second start is returned because it reads the values the first start stored.
        return startMain();
    }

    @Test
    public void defaultsHideBannerAndLandInPreferences() {
        CsAppMl22Activity activity = startMain();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // enableAds fetched the config: the XML defaults were stored
        assertTrue(prefs().contains("FCMRC_CMTX_7016"));
        // The second key is stored as the long 0; the -1 fallback would show that it is missing.
        assertEquals(0, prefs().getLong("FCMRC_CMTX_7116", -1));
    }

    @Test
    public void remoteConfigValuesShowBannerAndRequestLoad() {
        CsAppMl22Activity activity = startMainWithAdsFromRemoteConfig();
        // The remote value 1 replaces the default.
        assertEquals(1, prefs().getLong("FCMRC_CMTX_7016", 0));
        AdView adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(adView.getLoadRequestCount() > 0);
    }

    @Test
    public void backTriesInterstitialThenFinishes() {
        // The load counter is static and outlives earlier tests, so only its rise during this test
        // is checked.
        int loadsBefore = InterstitialAd.getLoadRequestCount();
        CsAppMl22Activity activity = startMainWithAdsFromRemoteConfig();
        assertTrue(InterstitialAd.getLoadRequestCount() > loadsBefore);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // no ad was served, so showInterstitial answers 1 and the screen finishes
        assertTrue(activity.isFinishing());
    }

    private long anyReservationId(DatabaseHelper db) {
        Cursor c = db.getReadableDatabase().query(app.getString(R.string.db_tbl_reservation),
                new String[]{"_id"}, null, null, null, null, null);
        // Returns -1 when the table is empty.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private void configureWebCal() {
        // The upload later reports this order number.
        DbSetup.writeConfigValue(app, app.getString(R.string.appCfg_webCal_orderNo), "ORD-7");
        DbSetup.writeConfigValue(app, app.getString(R.string.appCfg_webCal_pass), "secret");
    }

    @Test
    public void gridChangeWithoutPurchaseWritesStampAndStartsNothing() {
        CsAppMl22Activity activity = startMain();
        configureWebCal();
        // Earlier starts may have queued services; clearing them leaves only what the sync check
        // starts.
        shadowOf(app).clearStartedServices();
        DatabaseHelper db = new DatabaseHelper(app);
        long id = anyReservationId(db);
        ReservationRepository.deleteById(id, activity, db);
        // Deleting through the repository alone stamps the grid-change time in preferences, and
        // the data then counts as unsynced.
        assertTrue(prefs().getLong(app.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1) > 0);
        assertTrue(WebCalSync.hasUnsyncedGridData(app));
        WebCalSync.checkAndStartSync(app);
        // No web-calendar purchase is set up, so checkAndStartSync must start no service despite
        // the pending data.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void uploadSendsPendingDataToServerAndClearsPending() throws Exception {
        CsAppMl22Activity activity = startMain();
        configureWebCal();
        DatabaseHelper db = new DatabaseHelper(app);
        long id = anyReservationId(db);
        // Queues one pending change of kind 1 for the reservation; the body must then carry it as
        // "chg:<id>:1:-1", for example "chg:5:1:-1" for id 5.
        SyncHelper.markForSync(id, 1, activity, db);
        // A fresh update stamp leaves grid data pending; a successful upload must clear it.
        new WebCalSync().saveLastUpdateTs(app, System.currentTimeMillis(), 2);
        WebCalStubServer server = new WebCalStubServer();
        try {
            // upload reports success with true, and the stub keeps each request it received, in
            // order.
            assertTrue(ConnMonitorSrvc.upload(app, server.url()));
            WebCalStubServer.Upload upload = server.received.get(0);
            assertEquals("GDG", upload.dataType);
            assertEquals("ORD-7", upload.orderNo);
            assertTrue(upload.body.contains("chg:" + id + ":1:-1"));
            assertTrue(upload.body.contains(app.getString(R.string.a15f)));
        } finally {
            server.stop();
        }
        assertFalse(WebCalSync.hasUnsyncedGridData(app));
        assertTrue(SyncHelper.pendingChanges(app).isEmpty());
        // After a successful upload the reservation's rdb id column holds its own _id.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT " + app.getString(R.string.tc_rdb_id) + " FROM "
                + app.getString(R.string.db_tbl_reservation) + " WHERE _id = ?", new String[]{"" + id});
        assertTrue(c.moveToFirst());
        assertEquals(id, c.getLong(0));
        c.close();
    }

    @Test
    public void failedUploadKeepsDataPending() throws Exception {
        startMain();
        configureWebCal();
        new WebCalSync().saveLastUpdateTs(app, System.currentTimeMillis(), 2);
        WebCalStubServer server = new WebCalStubServer();
        String url = server.url();
        // Stopping the server before the call leaves its address refusing connections, so the
        // upload fails and returns false.
        server.stop();
        assertFalse(ConnMonitorSrvc.upload(app, url));
        assertTrue(WebCalSync.hasUnsyncedGridData(app));
    }

    @Test
    public void notificationServiceShowsStatusBarNotification() {
        Intent intent = new Intent(app, NotificationService.class).putExtra("KEY1", "AGO4P");
        NotificationService service = Robolectric.buildService(NotificationService.class, intent)
                .create().startCommand(0, 1).get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // Besides posting its notification, the service must have called startForeground.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
    }

    @Test
    public void changePasswordDialogPostsEnteredText() {
        CsAppMl22Activity activity = startMain();
        final Message[] got = new Message[1];
        ChangePasswordDialog.showChangePasswordDialog(activity, "pass", msg -> {
            // Messages are recycled after dispatch, so a copy is kept; the one-element array lets
            // the lambda store it.
            got[0] = Message.obtain(msg);
            return true;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newpass_et)).setText("n3w");
        dialog.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        // arg1 carries the clicked button id and obj carries the typed text; OK also dismisses the
        // dialog.
        assertEquals(R.id.ok_btn, got[0].arg1);
        assertEquals("n3w", got[0].obj);
        assertFalse(dialog.isShowing());
    }
}
