/*
 * Keeps the CPU on through partial wake locks: each acquire creates and returns a new timed lock,
 * which the caller later passes to release.
 */
package util;

import android.content.Context;
import android.os.PowerManager;

/** Keeps the CPU awake while the reminders of an alarm are delivered. */
public class WakeLockHelper {

    /** At most 10 minutes, so a lock that is never released times out. */
    static final long TIMEOUT_MS = 10 * 60 * 1000L;

    public PowerManager.WakeLock acquire(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire(TIMEOUT_MS);
        return wakeLock;
    }

    public void release(Context context, PowerManager.WakeLock wakeLock) {
        // Null or timed-out locks are skipped, since only a lock that is still held is released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
