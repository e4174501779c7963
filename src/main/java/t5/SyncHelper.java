/*
 * Keeps pending web calendar changes in a private SharedPreferences file, one entry per
 * reservation id with the value "op:rdbId". markForSync writes or overwrites the entry, and
 * pendingChanges lists all entries for an upload. markSynced, called after that upload succeeds,
 * removes the entries it carried and fills in the remote id of rows not synced before.
 */
package t5;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import app.absence.DatabaseHelper;
import gmin.app.reservations.dds2.free.R;

/**
 * Per-reservation changes for the web calendar: op 1 = the reservation was put in the grid, op 2 =
 * it is about to leave it. Each change is kept (latest op per reservation, with its remote id from
 * tc_rdb_id, -1 = not synced yet) until an upload carries it.
 */
public class SyncHelper {

    private static final String PREFS = "webcal_changes";

    public static void markForSync(long id, int op, Activity activity, DatabaseHelper db) {
        String rdbCol = activity.getString(R.string.tc_rdb_id);
        long rdbId = -1;
        Cursor c = db.getReadableDatabase().query(activity.getString(R.string.db_tbl_reservation),
                new String[]{rdbCol}, activity.getString(R.string.tc_id) + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // A missing reservation row leaves rdbId at -1.
        if (c.moveToFirst()) rdbId = c.getLong(0);
        c.close();
        // The key is the local id, so a later op for the same reservation replaces the earlier
        // one; commit writes synchronously before returning. For example id 42 with op 2 and rdbId
        // 17 is stored under key "42" with the value "2:17".
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(id), op + ":" + rdbId).commit();
    }

    /** The pending changes as lines "id:op:rdbId". */
    public static ArrayList<String> pendingChanges(Context context) {
        ArrayList<String> lines = new ArrayList<>();
        for (Map.Entry<String, ?> e : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet())
            lines.add(e.getKey() + ":" + e.getValue());
        return lines;
    }

    /**
     * After a successful upload: drops the changes it carried (unless changed again since) and
     * gives the uploaded rows their remote id, which the web calendar files under the local id.
     */
    public static void markSynced(Context context, DatabaseHelper db, ArrayList<String> sent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String line : sent) {
            // Splits only at the first colon, so "42:2:17" gives the key "42" and the value
            // "2:17". The entry is removed only if it still holds "2:17"; if op 1 was marked
            // since, the stored "1:17" differs and is kept for the next upload.
            String[] p = line.split(":", 2);
            if (p[1].equals(prefs.getString(p[0], null))) editor.remove(p[0]);
        }
        editor.commit();
        String rdbCol = context.getString(R.string.tc_rdb_id);
        // Every row whose remote id is still -1 gets its own local id, whether or not it was part
        // of this upload.
        db.getWritableDatabase().execSQL("UPDATE " + context.getString(R.string.db_tbl_reservation)
                + " SET " + rdbCol + " = " + context.getString(R.string.tc_id)
                + " WHERE " + rdbCol + " = ?", new Object[]{-1});
    }
}
