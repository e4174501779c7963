/*
 * Reads the exemption state from PowerManager and opens the system screens that change it; neither
 * method stores anything.
 */
package power;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Reminder alarms need the app to be exempt from battery optimisation. This asks the system
 * whether it is, and opens the system request for the exemption.
 */
public class BatteryOptimization {

    public boolean isIgnoring(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager service is reported as not exempt.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Opens the system dialog that asks the user to exempt this app; the settings list if it is missing. */
    public void requestIgnore(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }
}
