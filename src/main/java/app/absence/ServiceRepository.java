/*
 * Resources are read singly as ContentValues via PersonRepository.rowValues, or as
 * AppointmentRecord lists sorted by list position. The instance methods only forward to the static
 * ones with the stored context and helper. deleteService is the one operation spanning several
 * tables: it removes the resource's prices and reservations before the resource itself.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import gmin.app.reservations.dds2.free.R;

/**
 * DAO for the bookable resources, table db_tbl_resource (columns tc_res_*). Static methods, plus
 * an instance form bound to a context and a helper.
 */
public class ServiceRepository
{
    private final Context context;
    private final DatabaseHelper dbHelper;

    public ServiceRepository(Context context, DatabaseHelper dbHelper)
        {
        this.context = context;
        this.dbHelper = dbHelper;
        }

    /** Instance form of {@link #get(long, Context, DatabaseHelper)}. */
    public ContentValues get(long id)
        {
        return get(id, context, dbHelper);
        }

    /** The values of every resource, in list order. */
    public ContentValues[] getAll()
        {
        ArrayList<AppointmentRecord> records = getAll(context, dbHelper);
        // One slot per record, in the same order; the ids are dropped, so the static getAll is
        // needed when ids matter.
        ContentValues[] values = new ContentValues[records.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = records.get(i).getValues();
        return values;
        }

    /** The resource's columns, or null when no row has this id. */
    public static ContentValues get(long id, Context context, DatabaseHelper dbHelper)
        {
        ContentValues values = null;
        Cursor cursor = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_resource), null,
                "_id = ?", new String[]{"" + id}, null, null, null);
        if (cursor.moveToFirst())
            values = PersonRepository.rowValues(cursor);
        cursor.close();
        return values;
        }

    /** All resources, available or not, sorted by list position. */
    public static ArrayList<AppointmentRecord> getAll(Context context, DatabaseHelper dbHelper)
        {
        ArrayList<AppointmentRecord> records = new ArrayList<>();
        // Equal list positions fall back to _id, so they keep insertion order; in SQLite's
        // ascending sort NULL positions come first.
        Cursor cursor = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_resource), null, null, null, null, null,
                context.getString(R.string.tc_res_list_position) + ", _id");
        while (cursor.moveToNext())
            records.add(new AppointmentRecord(cursor.getLong(cursor.getColumnIndex("_id")), PersonRepository.rowValues(cursor)));
        cursor.close();
        return records;
        }

    /** Resource id to short name. */
    public static HashMap<Long, String> getNameMap(Context context, DatabaseHelper dbHelper)
        {
        HashMap<Long, String> names = new HashMap<>();
        // Every resource is included, available or not; a missing short name maps to null, and the
        // HashMap keeps none of the list order.
        for (AppointmentRecord record : getAll(context, dbHelper))
            names.put(record.getId(), record.getValues().getAsString(context.getString(R.string.tc_res_shortName)));
        return names;
        }

    /** Inserts a resource; returns the new id, or -1 on failure. */
    public static long insertService(ContentValues values, Context context, DatabaseHelper dbHelper)
        {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.db_tbl_resource), null, values);
        }

    public static void updateService(long id, ContentValues values, Context context, DatabaseHelper dbHelper)
        {
        // Only the columns present in values change; an unknown id updates nothing.
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_resource), values, "_id = ?", new String[]{"" + id});
        }

    /** Deletes the resource together with its prices and its reservations. */
    public static void deleteService(long id, Context context, DatabaseHelper dbHelper)
        {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One argument array serves all three deletes, since each matches on the same id.
        String[] args = new String[]{"" + id};
        // Prices and reservations go first, so once the resource is gone no row still refers to
        // its id.
        db.delete(context.getString(R.string.db_tbl_resourceprice), context.getString(R.string.tc_rp_resource_id) + " = ?", args);
        db.delete(context.getString(R.string.db_tbl_reservation), context.getString(R.string.tc_reservation_srvc_id) + " = ?", args);
        db.delete(context.getString(R.string.db_tbl_resource), "_id = ?", args);
        }
}
