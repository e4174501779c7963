/*
 * request asks for a single permission on the UI thread; the activity's result callback later
 * passes the grant array to handleRequestResult, which reduces it to 0 or 1.
 */
package app.absence;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import gmin.app.reservations.dds2.free.R;

/**
 * Runtime permissions for calls and SMS. They are asked for with TelephonyChecker.REQUEST_CODE;
 * the screens hand the answer to handleRequestResult.
 */
public class PermissionHandler {

    static void request(final Activity activity, final String permission) {
        // Below API 23 permissions are granted at install time, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.requestPermissions(new String[]{permission}, TelephonyChecker.REQUEST_CODE);
                }
            });
    }

    /**
     * Returns 0 when every asked permission was granted, 1 when one was refused (then the user is
     * told so) or the answer is empty (the request was cancelled).
     */
    public static int handleRequestResult(final Activity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) return 1;
        // Stops at the first refusal, so only one toast appears however many permissions were
        // refused.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Posted through the handler so the toast is shown on the thread the handler
                // belongs to.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ThemeUtils.showToast(activity, activity.getString(R.string.text_permissionRefused));
                    }
                });
                return 1;
            }
        }
        return 0;
    }
}
