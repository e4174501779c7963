/*
 * Both methods act on one reservation row of db_tbl_reservation, matched by the tc_id column,
 * through the helper's writable database.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.dds2.free.R;

/**
 * Takes a reservation off the calendar grid: moveToState gives it another state (e.g. in cache),
 * moveToCache removes the row for good (the Delete confirmations of the main screen).
 */
public class ReservationCacheMover {

    private final Context context;
    private final DatabaseHelper dbHelper;

    public ReservationCacheMover(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public void moveToCache(long reservationId) {
        // The row is deleted outright and nothing is copied elsewhere, so the reservation cannot
        // be restored afterwards.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.db_tbl_reservation),
                context.getString(R.string.tc_id) + " = ?", new String[]{"" + reservationId});
    }

    public void moveToState(long reservationId, int state) {
        // Only the state column is written and every other column keeps its value; an unknown id
        // updates nothing.
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.tc_reservation_state), state);
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_reservation), values,
                context.getString(R.string.tc_id) + " = ?", new String[]{"" + reservationId});
    }
}
