/*
 * Pins an activity to its present on-screen orientation and later releases it.
 * lockOrientationToDisplay works out whether the device's natural orientation is landscape from
 * how the configuration orientation pairs with the display rotation. It then maps the rotation to
 * the matching fixed or reversed orientation constant. The lock stays in force until
 * unlockOrientation hands the choice back to the system.
 */
package app.absence;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationHelper {

    public static void lockOrientationToDisplay(Activity activity) {
        // Any exception is swallowed; if it happens before setRequestedOrientation, the requested
        // orientation stays as it was.
        try {
            WindowManager window = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Configuration configuration = activity.getResources().getConfiguration();
            int rotation = window.getDefaultDisplay().getRotation();
            int orientation = configuration.orientation;
            // Devices whose natural orientation is landscape
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                    || (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                // Natural-landscape mapping. A tablet held upright reports PORTRAIT with
                // ROTATION_90, lands here and locks to REVERSE_PORTRAIT; with ROTATION_270 it
                // locks to PORTRAIT.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    default:
                        break;
                }
            } else {
                // Natural-portrait mapping. A phone turned sideways reports LANDSCAPE with
                // ROTATION_90, fails both tests above, and locks to SCREEN_ORIENTATION_LANDSCAPE
                // here.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {

        }
    }

    public static void unlockOrientation(Activity activity) {
        try {
            // UNSPECIFIED lets the system choose the orientation again. Failures are swallowed, as
            // in the lock method.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception ex) {

        }

    }

}
