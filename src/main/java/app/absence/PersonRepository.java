/*
 * Reads and writes customer rows through the helper's writable database, one query per call.
 * getPerson and listPersons turn cursor rows into ContentValues with rowValues, which the price
 * and resource DAOs reuse as well. getPersonName builds display names from getPerson's result. Ids
 * are passed to SQLite as string bind arguments.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import gmin.app.reservations.dds2.free.R;

/**
 * Static DAO methods for the customer table db_tbl_user (columns tc_user_*).
 */
public class PersonRepository
{
    /** Copies the current cursor row, without _id, keeping each column's stored type. */
    static ContentValues rowValues(Cursor cursor)
        {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String col = cursor.getColumnName(i);
            // Skipping _id means the returned values never carry the key; the list methods read it
            // from the cursor themselves and keep it in AppointmentRecord.
            if ("_id".equals(col))
                continue;
            // Each cell is copied by its stored SQLite type, so an INTEGER column comes back as a
            // Long and a REAL as a Double; anything else, TEXT included, is stored as a String.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: values.put(col, cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: values.put(col, cursor.getDouble(i)); break;
                case Cursor.FIELD_TYPE_NULL: values.putNull(col); break;
                default: values.put(col, cursor.getString(i));
            }
        }
        return values;
        }

    /** The customer's columns, or null when no row has this id. */
    public static ContentValues getPerson(long id, Context context, DatabaseHelper dbHelper)
        {
        ContentValues values = null;
        Cursor cursor = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_user), null,
                "_id = ?", new String[]{"" + id}, null, null, null);
        // On an empty cursor values stays null, which getPersonName tests for.
        if (cursor.moveToFirst())
            values = rowValues(cursor);
        cursor.close();
        return values;
        }

    /** All customers sorted by surname and name. */
    public static ArrayList<AppointmentRecord> listPersons(Context context, DatabaseHelper dbHelper)
        {
        ArrayList<AppointmentRecord> persons = new ArrayList<>();
        // COLLATE NOCASE makes both sort keys ignore letter case, so "lee" and "Lee" sort
        // together; customers with equal surnames are ordered by first name.
        Cursor cursor = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_user), null, null, null, null, null,
                context.getString(R.string.tc_user_surname) + " COLLATE NOCASE, " + context.getString(R.string.tc_user_name) + " COLLATE NOCASE");
        while (cursor.moveToNext())
            persons.add(new AppointmentRecord(cursor.getLong(cursor.getColumnIndex("_id")), rowValues(cursor)));
        cursor.close();
        return persons;
        }

    /**
     * Mode 0 gives the first name (name column) only, 1 the surname only, 2 "surname name" with a space; any
     * other mode joins them with no space. "" for an unknown id.
     */
    public static String getPersonName(Context context, DatabaseHelper dbHelper, long id, int mode)
        {
        ContentValues row = getPerson(id, context, dbHelper);
        if (row == null)
            return "";
        String surname = row.getAsString(context.getString(R.string.tc_user_surname));
        String name = row.getAsString(context.getString(R.string.tc_user_name));
        // A missing column and a NULL value both become "", so the joins below never print "null".
        if (surname == null) surname = "";
        if (name == null) name = "";
        if (mode == 0) return name;
        if (mode == 1) return surname;
        // With surname Lee and name Ann: mode 2 gives "Lee Ann" and mode 3 gives "LeeAnn"; with an
        // empty surname mode 2 gives just "Ann", with no leading space.
        return surname + (mode == 2 && !surname.isEmpty() ? " " : "") + name;
        }

    /** Inserts a customer; returns the new id, or -1 on failure. */
    public static long insertPerson(ContentValues values, Context context, DatabaseHelper dbHelper)
        {
        // SQLiteDatabase.insert reports a failure by returning -1 instead of throwing.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.db_tbl_user), null, values);
        }

    public static void updatePerson(long id, ContentValues values, Context context, DatabaseHelper dbHelper)
        {
        // Only the columns present in values change; an unknown id updates nothing and is not
        // reported.
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_user), values, "_id = ?", new String[]{"" + id});
        }

    public static void deletePerson(long id, Context context, DatabaseHelper dbHelper)
        {
        // An unknown id deletes nothing and is not reported.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.db_tbl_user), "_id = ?", new String[]{"" + id});
        }
}
