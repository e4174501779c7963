/*
 * Keeps the history table in SQLite: it deletes, inserts, updates, reads and filters its rows, and
 * turns them to and from tagged text for export and import. The table and every column name come
 * from string resources, so the Java code names no column except the literal "_id" in deleteById
 * and updateEntry. Every method opens the database through the DatabaseHelper it is given, and the
 * class keeps no state of its own. exportAsStrings reads only the ids, then fetches each full row
 * through getValuesById and writes fields tagged 0 to 22. importFromStrings reads those tags back
 * into ContentValues and hands them to insertEntry. queryEntries builds AppointmentRecord objects
 * for rows newer than a cutoff chosen by the caller.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * Every method is static, so callers use the class directly and pass in the context and helper;
 * most of them are also synchronized on the class, while deleteAll, exportAsStrings and
 * importFromStrings are not.
 */
public class HistoryDao {
    public HistoryDao() {
    }

    /**
     * A null where clause removes every row of the history table. delete returns the number of
     * rows removed, so the >= 0 test is true whenever the call returns, including for a table that
     * was already empty (0 rows).
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper dbHelper) {
        String dbTable = activity.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(dbTable, null, null) >= 0;
    }

    /**
     * The id column is written literally as "_id" here, while getValuesById, queryEntries and
     * exportAsStrings take it from R.string.tc_id, so both must name the same column for ids read
     * elsewhere to reach rows here. The row count from delete is dropped, so the result is true
     * even when no row had that id.
     */
    public static synchronized boolean deleteById(long requestedId, Activity activity, DatabaseHelper dbHelper) {
        String dbTable = activity.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "_id = ?";
        // The id is bound as text through a placeholder rather than pasted into the SQL, so 42 is
        // passed as "42".
        String[] selectionArgs = {"" + requestedId};

        db.delete(dbTable, selection, selectionArgs);
        return true;
    }

    /**
     * Returns one string per history row, each made of an opening marker with the row id and then
     * 23 tagged fields, with a section header in front of the first string only. Only the id
     * column is read here, and each row's values are fetched again through getValuesById, so a
     * table of n rows costs n + 1 queries. When the query finds no row the result is null rather
     * than an empty list, so callers must check for null.
     */
    public static ArrayList<String> exportAsStrings(Activity activity, DatabaseHelper databaseHelper) {
        ArrayList<String> fr = new ArrayList<>();

        String table = activity.getResources().getString(R.string.db_tbl_history);
        String sectionName = activity.getResources().getString(R.string.a40f);
        String[] columns = {activity.getResources().getString(R.string.tc_id)};
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String prefix = "";
        // No order is given, so the rows are exported in whatever order SQLite returns them.
        Cursor cursor = db.query(table, columns, null, null, null, null, null, null);
        // the header is only written in front of the first entry
        prefix = prefix + activity.getResources().getString(R.string.ltt) + sectionName + activity.getResources().getString(R.string.nltt);
        // index counts the records added so far, so add(index++, ...) always appends at the end of
        // the list.
        int index = 0;
        // A null cursor or an empty table takes the else branch and makes the whole result null.
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                Long t_id = cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
                // prefix holds the header only during the first pass and is cleared at the end of
                // each pass, so later records start directly with their opening marker.
                String record = prefix;
                // Each record opens with the dr marker, the row id and the gt marker, so importers
                // can see which row a record belongs to before its fields start.
                record = record + activity.getResources().getString(R.string.dr) + t_id + activity.getResources().getString(R.string.gt);
                ContentValues values = HistoryDao.getValuesById(t_id, activity, databaseHelper);

                AppointmentRecord actualAppointmentRecord = new AppointmentRecord(t_id, values);
                // The numbers 0 to 22 between the markers identify the columns. They must stay in
                // step with the tags that importFromStrings checks, or imported values land in the
                // wrong columns. Each value is turned into text by appending "", and a missing text
                // value is exported as an empty field.
                record += activity.getResources().getString(R.string.lt) + "0" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsLong(activity.getResources().getString(R.string.tc_hist_complete_ts)) + "");
                // Each field is closed by the nlt marker, its own number and gt, so a field reads
                // lt, number, gt, encoded value, nlt, number, gt.
                record += activity.getResources().getString(R.string.nlt) + "0" + activity.getResources().getString(R.string.gt);

                // Objects.toString with "" as the fallback turns a null title into an empty field
                // rather than the text "null".
                record += activity.getResources().getString(R.string.lt) + "1" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_title)), ""));
                record += activity.getResources().getString(R.string.nlt) + "1" + activity.getResources().getString(R.string.gt);

                // getValuesById stores this column with cursor.getLong, a primitive, so the Long
                // read back here is not null, and a stored 1234567 is written as the text
                // "1234567" before encoding.
                record += activity.getResources().getString(R.string.lt) + "2" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsLong(activity.getResources().getString(R.string.tc_hist_td_due_ts)) + "");
                record += activity.getResources().getString(R.string.nlt) + "2" + activity.getResources().getString(R.string.gt);

                // The group name, duration and description are read into locals first, but they
                // get the same empty-text fallback as the other text fields.
                String groupName = Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_grp_name)), "");
                record += activity.getResources().getString(R.string.lt) + "3" + activity.getResources().getString(R.string.gt) + TextCodec.encode(groupName);
                record += activity.getResources().getString(R.string.nlt) + "3" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "4" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsLong(activity.getResources().getString(R.string.tc_hist_rsv_from_ts)) + "");
                record += activity.getResources().getString(R.string.nlt) + "4" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "5" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsLong(activity.getResources().getString(R.string.tc_hist_rsv_to_ts)) + "");
                record += activity.getResources().getString(R.string.nlt) + "5" + activity.getResources().getString(R.string.gt);

                String duration = Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_dur)), "");
                record += activity.getResources().getString(R.string.lt) + "6" + activity.getResources().getString(R.string.gt) + TextCodec.encode(duration);
                record += activity.getResources().getString(R.string.nlt) + "6" + activity.getResources().getString(R.string.gt);

                String description = Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_desc)), "");
                record += activity.getResources().getString(R.string.lt) + "7" + activity.getResources().getString(R.string.gt) + TextCodec.encode(description);
                record += activity.getResources().getString(R.string.nlt) + "7" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "8" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_progress)), ""));
                record += activity.getResources().getString(R.string.nlt) + "8" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "9" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_closing_comment)), ""));
                record += activity.getResources().getString(R.string.nlt) + "9" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "10" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_participants_text)), ""));
                record += activity.getResources().getString(R.string.nlt) + "10" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "11" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_services_text)), ""));
                record += activity.getResources().getString(R.string.nlt) + "11" + activity.getResources().getString(R.string.gt);

                // getValuesById stores the payment columns as Double, and getAsString gives their
                // text form, so 12.5 is exported as "12.5" and importFromStrings reads it back
                // with Double.valueOf.
                record += activity.getResources().getString(R.string.lt) + "12" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal)), ""));
                record += activity.getResources().getString(R.string.nlt) + "12" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "13" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)), ""));
                record += activity.getResources().getString(R.string.nlt) + "13" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "14" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)), ""));
                record += activity.getResources().getString(R.string.nlt) + "14" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "15" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)), ""));
                record += activity.getResources().getString(R.string.nlt) + "15" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "16" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit)), ""));
                record += activity.getResources().getString(R.string.nlt) + "16" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "17" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_employee_text)), ""));
                record += activity.getResources().getString(R.string.nlt) + "17" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "18" + activity.getResources().getString(R.string.gt) + TextCodec.encode(Objects.toString(actualAppointmentRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_hist_rsv_resource_text)), ""));
                record += activity.getResources().getString(R.string.nlt) + "18" + activity.getResources().getString(R.string.gt);

                // The adult and child counts come from cursor.getInt, so a count of 2 is written
                // as "2" and importFromStrings reads it back with Integer.valueOf.
                record += activity.getResources().getString(R.string.lt) + "19" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsInteger(activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt)) + "");
                record += activity.getResources().getString(R.string.nlt) + "19" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "20" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsInteger(activity.getResources().getString(R.string.tc_hist_rsv_children_cnt)) + "");
                record += activity.getResources().getString(R.string.nlt) + "20" + activity.getResources().getString(R.string.gt);

                // Latitude and longitude are read as Double and written in Java's double text
                // form, so 52.25 becomes "52.25" and Double.valueOf reads back the same value on
                // import.
                record += activity.getResources().getString(R.string.lt) + "21" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsDouble(activity.getResources().getString(R.string.tc_hist_rsv_loc_lat)) + "");
                record += activity.getResources().getString(R.string.nlt) + "21" + activity.getResources().getString(R.string.gt);

                record += activity.getResources().getString(R.string.lt) + "22" + activity.getResources().getString(R.string.gt) + TextCodec.encode(actualAppointmentRecord.getValues().getAsDouble(activity.getResources().getString(R.string.tc_hist_rsv_loc_lon)) + "");
                record += activity.getResources().getString(R.string.nlt) + "22" + activity.getResources().getString(R.string.gt);

                // The ndr marker closes the record after field 22, matching the dr marker that
                // opened it.
                record += activity.getResources().getString(R.string.ndr);

                fr.add(index++, record);
                // Clearing prefix here is what keeps the section header off every record after the
                // first one.
                prefix = "";
            } while (cursor.moveToNext());
        } else {
            // An empty table gives null rather than an empty list, unlike queryEntries, which
            // returns an empty list.
            fr = null;
        }

        // The cursor is closed on both paths, including the empty one, where it is not null but
        // has no rows.
        if (cursor != null) {
            cursor.close();
        }

        return fr;
    }

    /**
     * Reads the row whose id column equals requestedId and copies 23 named columns into
     * ContentValues, each with a getter of the type its export and import use: long timestamps,
     * text, double payments and coordinates, and int counts. Returns null when no row has that id.
     * exportAsStrings relies on the keys being exactly these column names.
     */
    public static synchronized ContentValues getValuesById(long requestedId, Context context, DatabaseHelper dbHelper) {
        ContentValues fr = new ContentValues();
        String dbTable = context.getResources().getString(R.string.db_tbl_history);
        // All columns are selected, but each one is then looked up by name, so the order of
        // columns in the table does not matter here.
        String[] columns = {"*"};
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {"" + requestedId};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(dbTable, columns, selection, selectionArgs, null, null, null, null);
        // If more than one row had the same id, only the first one the cursor returns would be
        // copied.
        if ((cursor != null) && (cursor.moveToFirst())) {
            fr.put(context.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts))));
            fr.put(context.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
            fr.put(context.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
            fr.put(context.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
            fr.put(context.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
            fr.put(context.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
            // The payment columns are read with getDouble, so their values are stored as Double
            // and not as the text held in the other string fields.
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
            // Counts are read with getInt, so a value above the int range would not come back
            // unchanged.
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
            fr.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));
        } else {
            // Returning null rather than an empty ContentValues lets callers tell a missing row
            // from a row whose columns are empty.
            fr = null;
        }

        if (cursor != null) {
            cursor.close();
        }
        return fr;
    }

    /**
     * Returns an AppointmentRecord for each history row whose from or due timestamp lies after a
     * cutoff, sorted by the sum of both timestamps, largest first. whichDate moves the cutoff back
     * from today at 23:59, and whichDue keeps all rows, only rows with a from time, or only rows
     * whose from time is -1. The result is never null; it is empty when nothing matches.
     */
    public static synchronized ArrayList<AppointmentRecord> queryEntries(Context context, DatabaseHelper dbHelper, int whichDate, int whichDue) {
        ArrayList<AppointmentRecord> fr = new ArrayList<>();
        String dbTable = context.getResources().getString(R.string.db_tbl_history);
        String[] columns = {"*"};
        // Each comparison gives 0 or 1, and SQLite's | is bitwise OR, which on 0 and 1 gives the
        // same result as a logical OR. A row with from -1 and a due time after the cutoff
        // therefore gives 0 | 1 = 1 and is kept.
        String selection = "(" + context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " > ? ) |  ( " + context.getResources().getString(R.string.tc_hist_td_due_ts) + " > ? )";
        // The cutoff starts at the current day with the time set to 23:59:00; milliseconds are not
        // reset, so it carries the current millisecond.
        Calendar currentTime = Calendar.getInstance();
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.HOUR_OF_DAY, 23);
        currentTime.set(Calendar.MINUTE, 59);
        // For 0 or any value not listed, the cutoff stays at tonight's 23:59, so only rows timed
        // later than that pass.
        switch (whichDate) {
            case 1:
                // -1 Tag
                currentTime.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                // -3 TAGE
                currentTime.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 3:
                // -7 TAGE
                currentTime.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 4:
                // -31 TAGE
                currentTime.add(Calendar.DAY_OF_YEAR, -31);
                break;
            case 5:
                // Calendar months count from 0, so the month argument 1 is the second month. Year,
                // month and day are set to fixed early values while the 23:59 time is kept, so
                // practically every stored timestamp passes.
                currentTime.set(1970, 1, 1);
                break;
        }
        // The same cutoff in milliseconds is bound twice, once for each placeholder in the
        // selection.
        String[] selectionArgs = {"" + currentTime.getTimeInMillis(), "" + currentTime.getTimeInMillis()};
        // Sorting uses from + due, so when one of them is -1 or 0 the order follows the other one:
        // from -1 and due 8000 give 7999, which ranks above from 5000 and due 0, which give 5000.
        String orderBy = context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " + " + context.getResources().getString(R.string.tc_hist_td_due_ts) + " DESC";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(dbTable, columns, selection, selectionArgs, null, null, orderBy, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            int index = 0;
            long activeFromTs;
            Long actualId;
            ContentValues actualContentValues;
            // The label lets the whichDue checks skip a row. continue in a do-while jumps to the
            // moveToNext test, so a skipped row still moves the cursor forward and the loop cannot
            // repeat the same row.
            actualLoop:
            do {
                activeFromTs = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts)));
                // whichDue 1 drops rows whose from time is -1, whichDue 2 keeps only those rows,
                // and any other value keeps all rows.
                if (whichDue == 1)
                    if (activeFromTs == -1)
                        continue actualLoop;
                if (whichDue == 2)
                    if (activeFromTs != -1)
                        continue actualLoop;

                actualId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                // A new ContentValues for each row keeps the records from sharing one map.
                actualContentValues = new ContentValues();
                // The same 23 columns are copied with the same getters as in getValuesById, so
                // records built here and there hold the same keys and value types.
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
                actualContentValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));
                // index counts only the rows that passed the whichDue check, so the list has no
                // gaps.
                fr.add(index++, new AppointmentRecord(actualId, actualContentValues));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        // With no matching rows the result is an empty list, not null.
        return fr;
    }

    /**
     * Inserts data as a new history row and returns its row id. insertOrThrow throws SQLException
     * on failure rather than returning -1, so the error reaches the caller.
     */
    public static synchronized long insertEntry(ContentValues data, Context context, DatabaseHelper dbHelper) {
        String dbTable = context.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        return db.insertOrThrow(dbTable, null, data);
    }

    /**
     * Rebuilds one history row from the pieces of one exported record and inserts it with myId as
     * its id, whatever id the record itself carried. Each piece is matched by its opening tag lt,
     * number, gt for the numbers 0 to 22, and pieces with any other start are ignored. A field
     * whose text cannot be parsed cancels the whole row without any notice, while an error thrown
     * by the insert itself is not caught here.
     */
    public static void importFromStrings(Activity activity, DatabaseHelper databaseHelper, long myId, String[] allSingeEntries) {
        ContentValues actualContentValues = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);
        try {
            // The id is set before any field is parsed, so the new row gets myId even if the
            // record has no tagged fields at all.
            actualContentValues.put(activity.getResources().getString(R.string.tc_id), myId);
            for (String singleCol : allSingeEntries) {
                // Because gt follows the number, the tag for 1 does not match a piece tagged 10 as
                // long as the gt marker does not begin with a digit.
                if (singleCol.startsWith(lt + "0" + gt)) {
                    // The value is everything after the first ">" in the piece, up to its end. It
                    // is decoded with TextCodec and parsed as a Long, so the decoded text "12345"
                    // becomes 12345L. Empty text throws NumberFormatException, which the catch
                    // below turns into skipping the row.
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_complete_ts), Long.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "1" + gt)) {
                    // Text fields are stored as decoded, so an empty field becomes an empty string
                    // rather than null.
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_title), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "2" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_td_due_ts), Long.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "3" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_grp_name), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "4" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_from_ts), Long.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "5" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_to_ts), Long.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "6" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_dur), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "7" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_desc), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "8" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_progress), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "9" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_closing_comment), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "10" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_participants_text), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "11" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_services_text), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "12" + gt)) {
                    // Payment fields are parsed with Double.valueOf, so "12.5" becomes 12.5 and
                    // text that is not a number cancels the row.
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal), Double.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "13" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), Double.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "14" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), Double.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "15" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), Double.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "16" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "17" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_employee_text), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "18" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_resource_text), TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length())));
                } else if (singleCol.startsWith(lt + "19" + gt)) {
                    // Counts are parsed with Integer.valueOf, so "2" becomes 2 and a fractional
                    // text such as "2.0" cancels the row.
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt), Integer.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "20" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_children_cnt), Integer.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "21" + gt)) {
                    // Coordinates are parsed with Double.valueOf, which reads the text that
                    // exportAsStrings wrote from Double values.
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lat), Double.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                } else if (singleCol.startsWith(lt + "22" + gt)) {
                    actualContentValues.put(activity.getResources().getString(R.string.tc_hist_rsv_loc_lon), Double.valueOf(TextCodec.decode(singleCol.substring(singleCol.indexOf(">") + 1, singleCol.length()))));
                }
            }
        } catch (Exception e) {
            // Setting the values to null marks the failure, so the insert below is skipped and
            // nothing partial is written.
            actualContentValues = null;
        }
        // The insert runs outside the try, so an SQLException from insertOrThrow, such as one for
        // an id that already exists, reaches the caller.
        if (actualContentValues != null)
            insertEntry(actualContentValues, activity, databaseHelper);
    }

    /**
     * Writes only the columns named by the keys of data into the row whose literal "_id" equals
     * requestedId, leaving the other columns as they were. The count from update is dropped, so
     * the result is true even when no row had that id.
     */
    public static synchronized boolean updateEntry(long requestedId, ContentValues data, Activity activity, DatabaseHelper dbHelper) {
        String dbTable = activity.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = {"" + requestedId};

        db.update(dbTable, data, selection, selectionArgs);

        return true;
    }
}
