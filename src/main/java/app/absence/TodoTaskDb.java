/*
 * Reads, writes, exports and imports rows of the to-do task table through a DatabaseHelper, taking
 * table and column names from string resources. serializeTodoTasks turns each row into one tagged
 * string whose tags 0 to 9 each carry one TextCodec-encoded column, and importTodoTask maps tokens
 * with the same tags back into a row and inserts it, so both must agree on which tag holds which
 * column. The delete helpers select on the rdb id and reservation id columns, so resetRdbIds,
 * which sets every rdb id to -1, changes what deleteUnlinkedTodoTasks and deleteExpiredTodoTasks
 * remove. Methods close their cursors but not the database.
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

public class TodoTaskDb {

    /**
     * No where clause, so every row gets rdb id -1; after this deleteUnlinkedTodoTasks removes
     * every row, and the second clause of deleteExpiredTodoTasks matches every row whose
     * reservation id is not -1.
     */
    public static void resetRdbIds(final Activity activity, final DatabaseHelper dbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        ContentValues values = new ContentValues();
        values.put(activity.getResources().getString(R.string.tc_rdb_id), -1);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(table, values, null, null);
    }


    /**
     * True only when exactly one row was deleted; an empty table or one with several rows both
     * give false, though the table ends up empty either way.
     */
    public static boolean deleteAllTodoTasks(final Activity activity, final DatabaseHelper dbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return (db.delete(table, null, null) == 1);
    }


    /**
     * Selects on the literal column "_id", not the tc_id resource, and returns true whether or not
     * a row matched.
     */
    public static boolean deleteTodoTask(final long recordId, final Activity activity, final DatabaseHelper dbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String selection = "_id = ?";
        String[] selectionArgs = {"" + recordId};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);

        return true;
    }


    /**
     * Deletes, in one statement, manual tasks (reservation id -1) that are done and due before a
     * cutoff two years back, and tasks with a reservation whose rdb id is -1. As with
     * deleteAllTodoTasks, true means exactly one row went.
     */
    public static boolean deleteExpiredTodoTasks(final Activity activity, final DatabaseHelper dbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String selection = "";
        String[] selectionArgs = {};

        // Cutoff is today's date at 00:00:05 local time moved back two years; the millisecond
        // field keeps its current value, so the cutoff falls inside that second.
        Calendar expirationTs = Calendar.getInstance();
        expirationTs.set(Calendar.HOUR_OF_DAY, 0);
        expirationTs.set(Calendar.MINUTE, 0);
        expirationTs.set(Calendar.SECOND, 5); // 比00:00好
        expirationTs.add(Calendar.YEAR, -2);

        selection += "( " + activity.getResources().getString(R.string.tc_todotask_rsv_id) + " == ? AND " + // tasks without a reservation, done and due before the cutoff
                activity.getResources().getString(R.string.tc_todotask_due_ts) + " < ? AND " +
                activity.getResources().getString(R.string.tc_todotask_done) + " = ? )";
        // Each side of the OR is parenthesised so its AND conditions stay grouped.
        selection += " OR ";
        selection += "( " + activity.getResources().getString(R.string.tc_todotask_rsv_id) + " <> ? AND " + // tasks with a reservation but no rdb id
                activity.getResources().getString(R.string.tc_rdb_id) + " = ? )";
        // Fills the five placeholders in order: reservation id -1, cutoff in epoch milliseconds,
        // done = 1, then -1 for the second clause's reservation id (<> -1) and -1 for its rdb id.
        selectionArgs = new String[] {
                "" + -1/* 预约ID必须是-1，确保是手工创建的 */, "" + expirationTs.getTimeInMillis(), "" + 1/*true*/ , "" + -1, "" + -1
        };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return (db.delete(table, selection, selectionArgs) == 1);
    }


    /**
     * Builds one string per task in cursor order. The header from ltt, sectionName and nltt goes only in
     * front of the first entry. Returns null, not an empty list, when the table has no rows.
     */
    public static ArrayList<String> serializeTodoTasks(final Activity activity, final DatabaseHelper dbHelper){

        ArrayList<String> todoTaskRecords = new ArrayList<>();


        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String sectionName = activity.getResources().getString(R.string.a17f);
        // Only ids are read here; each row is fetched again through getTodoTaskValues, one query
        // per row, and with no ordering the output follows whatever order SQLite returns.
        String[] columns = {activity.getResources().getString(R.string.tc_id)};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

        // lt + n + gt and nlt + n + gt wrap field n, while dr + id + gt and ndr bound one record.
        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt = activity.getResources().getString(R.string.gt);
        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);

        // The header goes in front of the first record only.
        String record = activity.getResources().getString(R.string.ltt) + sectionName +
                activity.getResources().getString(R.string.nltt);

        // A null cursor is handled like an empty table and yields null.
        if (cursor != null && cursor.moveToFirst()) {

            int index = 0;
            do{
                AppointmentRecord todoTask;

                Long recordId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources()
                        .getString(R.string.tc_id))));

                // Record start, carrying the record id
                record += dr + recordId + gt;

                ContentValues values = getTodoTaskValues(recordId, activity, dbHelper);
                if(values.getAsLong(activity.getResources().getString(R.string.tc_todotask_due_ts)).longValue() == -1)
                    values.getAsLong(activity.getResources().getString(R.string.tc_todotask_subitem_id)).longValue();
                todoTask = new AppointmentRecord(recordId, values);

                // Wrap each record field into numbered tags.
                // CAUTION: The field order must match importTodoTask, or the data cannot be imported.
                record +=lt + "0" + gt +
                        TextCodec.encode("" + todoTask.getValues().getAsLong(activity.getResources()
                                .getString(R.string.tc_todotask_due_ts))) +
                        nlt + "0" + gt ;
                record +=lt + "1" + gt +
                        TextCodec.encode("" + todoTask.getValues().getAsLong(activity.getResources()
                                .getString(R.string.tc_todotask_rsv_id))) +
                        nlt + "1" + gt ;
                record +=lt + "2" + gt +
                        TextCodec.encode("" + todoTask.getValues().getAsLong(activity.getResources()
                                .getString(R.string.tc_todotask_subitem_id))) +
                        nlt + "2" + gt;
                record +=lt + "3" + gt +
                        TextCodec.encode("" + todoTask.getValues().getAsInteger(activity.getResources()
                                .getString(R.string.tc_todotask_subitem_type))) +
                        nlt + "3" + gt ;
                record +=lt + "4" + gt +
                        TextCodec.encode("" + todoTask.getValues().getAsInteger(activity.getResources()
                                .getString(R.string.tc_todotask_done))) +
                        nlt + "4" + gt ;
                record +=lt + "5" + gt +
                        TextCodec.encode("" + todoTask.getValues().getAsLong(activity.getResources()
                                .getString(R.string.tc_todotask_done_ts))) +
                        nlt + "5" + gt ;
                record +=lt + "6" + gt +
                        TextCodec.encode(Objects.toString(todoTask.getValues().getAsString(activity.getResources()
                                .getString(R.string.tc_todotask_title)), "")) +
                        nlt + "6" + gt ;
                record +=lt + "7" + gt +
                        TextCodec.encode(Objects.toString(todoTask.getValues().getAsString(activity.getResources()
                                .getString(R.string.tc_todotask_desc)), "")) +
                        nlt + "7" + gt ;
                record +=lt + "8" + gt +
                        TextCodec.encode(Objects.toString(todoTask.getValues().getAsString(activity.getResources()
                                .getString(R.string.tc_todotask_progress)), "")) +
                        nlt + "8" + gt ;
                record +=lt + "9" + gt +
                        TextCodec.encode("" + todoTask.getValues().getAsLong(activity.getResources()
                                .getString(R.string.tc_create_ts))) +
                        nlt + "9" + gt;

                // Record end
                record += ndr;

                // add at index++ always appends, keeping cursor order; clearing record next is
                // what keeps the header on the first entry, so later entries begin directly with
                // dr.
                todoTaskRecords.add(index ++, record);
                record = "";


            } while (cursor.moveToNext());

        } else
            todoTaskRecords = null; // indicate no data


        if (cursor != null)
            cursor.close();


        return todoTaskRecords;
    }


    /**
     * Copies the ten exported columns of the row with this id into a new ContentValues keyed by
     * the same resource names, or returns null when no row matches. Only the first matching row is
     * read, and it takes a Context rather than an Activity.
     */
    public static ContentValues getTodoTaskValues(final long todoTaskId, final Context context,
                                                       final DatabaseHelper dbHelper){

        ContentValues values = new ContentValues();
        String table = context.getResources().getString(R.string.db_tbl_todotask);
        // All columns are fetched but only ten are copied, so neither _id nor the rdb id appears
        // in the result.
        String[] columns = {"*"};
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {"" + todoTaskId};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

        if(cursor != null && cursor.moveToFirst()){

            values.put(context.getResources().getString(R.string.tc_todotask_due_ts),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_due_ts))));
            values.put(context.getResources().getString(R.string.tc_todotask_rsv_id),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_rsv_id))));
            values.put(context.getResources().getString(R.string.tc_todotask_subitem_id),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_id))));
            values.put(context.getResources().getString(R.string.tc_todotask_subitem_type),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_type))));
            values.put(context.getResources().getString(R.string.tc_todotask_done),
                    cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done))));
            values.put(context.getResources().getString(R.string.tc_todotask_done_ts),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done_ts))));
            values.put(context.getResources().getString(R.string.tc_todotask_title),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_title))));
            values.put(context.getResources().getString(R.string.tc_todotask_desc),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_desc))));
            values.put(context.getResources().getString(R.string.tc_todotask_progress),
                    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_progress))));
            values.put(context.getResources().getString(R.string.tc_create_ts),
                    cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_create_ts))));

        }else
            values = null;


        if (cursor != null)
            cursor.close();


        return values;
    }


    /**
     * Returns every row ordered by due timestamp ascending as AppointmentRecord objects, read from
     * this single query rather than one per row. An empty table gives an empty list, unlike
     * serializeTodoTasks, which returns null.
     */
    public static ArrayList<AppointmentRecord> loadTodoTasks(final Activity activity, final DatabaseHelper dbHelper){

        ArrayList<AppointmentRecord> todoTaskRecords = new ArrayList<>();
        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String[] columns = {"*"};
        String selection = null; // null: select all
        String[] selectionArgs = null; // n/a
        String groupBy = null;
        String having = null;
        // Backticks quote the column name, so a name matching an SQL keyword still sorts
        // correctly.
        String orderBy =  "`" + activity.getResources().getString(R.string.tc_todotask_due_ts) +
                "` ASC";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

        if (cursor != null && cursor.moveToFirst()) {
            int index = 0;

            do{
                AppointmentRecord todoTask;

                Long recordId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources()
                        .getString(R.string.tc_id))));

                // Same ten columns as getTodoTaskValues and tags 0 to 9 of export and import; a
                // column added in only one place is lost on load, export or import.
                ContentValues values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_todotask_due_ts),
                        cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_due_ts))));
                values.put(activity.getResources().getString(R.string.tc_todotask_rsv_id),
                        cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_rsv_id))));
                values.put(activity.getResources().getString(R.string.tc_todotask_subitem_id),
                        cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_id))));
                values.put(activity.getResources().getString(R.string.tc_todotask_subitem_type),
                        cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_type))));
                values.put(activity.getResources().getString(R.string.tc_todotask_done),
                        cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done))));
                values.put(activity.getResources().getString(R.string.tc_todotask_done_ts),
                        cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done_ts))));
                values.put(activity.getResources().getString(R.string.tc_todotask_title),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_title))));
                values.put(activity.getResources().getString(R.string.tc_todotask_desc),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_desc))));
                values.put(activity.getResources().getString(R.string.tc_todotask_progress),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_progress))));
                values.put(activity.getResources().getString(R.string.tc_create_ts),
                        cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_create_ts))));
                todoTask = new AppointmentRecord(recordId, values);

                todoTaskRecords.add(index ++, todoTask);

            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();


        return todoTaskRecords;
    }


    /**
     * insertOrThrow raises on constraint failures such as an existing _id; the catch turns that
     * and any other exception into -1, otherwise the new row id comes back.
     */
    public static long insertTodoTask(final ContentValues values, final Activity activity,
                                      final DatabaseHelper dbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_todotask);

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long newId = db.insertOrThrow(table, null, values);
            return newId;
        }
        catch (Exception ex) {
            return -1;
        }
    }


    /**
     * Rebuilds one row from tokens that begin with an opening tag and inserts it; with ignoreId
     * true SQLite assigns a new _id. Unrecognised tokens are skipped, a repeated tag keeps its
     * last value, and a missing tag leaves that column out of the insert.
     */
    public static void importTodoTask(final Activity activity, final DatabaseHelper dbHelper,
                                      final long todoTaskId, final String[] taskTokens, final boolean ignoreId){

        ContentValues taskValues = new ContentValues();

        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        try {
            // Unless ignoreId is set, the id is stored explicitly, so an insert onto an existing id
            // fails and insertTodoTask returns -1. That result is not checked here.
            if (!ignoreId)
                taskValues.put(activity.getResources().getString(R.string.tc_id), todoTaskId);

            // 0: tc_todotask_due_ts
            // 1: tc_todotask_rsv_id
            // 2: tc_todotask_subitem_id
            // 3: tc_todotask_subitem_type
            // 4: tc_todotask_done
            // 5: tc_todotask_done_ts
            // 6: tc_todotask_title
            // 7: tc_todotask_desc
            // 8: tc_todotask_progress
            // 9: tc_create_ts
            for(String taskToken : taskTokens) {
                String fieldName;
                Object fieldValue;

                // The value starts after the first '>' character and runs to the end of the token,
                // then is decoded; for example a tag 4 token holding encode("1") stores done as
                // Integer 1.
                if (taskToken.startsWith(lt + "0" + gt)) { // tc_todotask_due_ts
                    fieldName = activity.getResources().getString(R.string.tc_todotask_due_ts);
                    // Tags 0, 1, 2, 5 and 9 parse as Long and 3 and 4 as Integer, mirroring the
                    // getLong and getInt reads on export; a non-numeric value throws
                    // NumberFormatException and the task is dropped.
                    fieldValue = new Long(TextCodec.decode(taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length())));
                } else if (taskToken.startsWith(lt + "1" + gt)) { // tc_todotask_rsv_id
                    fieldName = activity.getResources().getString(R.string.tc_todotask_rsv_id);
                    fieldValue = new Long(TextCodec.decode(taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length())));
                } else if (taskToken.startsWith(lt + "2" + gt)) { // tc_todotask_subitem_id
                    fieldName = activity.getResources().getString(R.string.tc_todotask_subitem_id);
                    fieldValue = new Long(TextCodec.decode(taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length())));
                } else if (taskToken.startsWith(lt + "3" + gt)) { // tc_todotask_subitem_type
                    fieldName = activity.getResources().getString(R.string.tc_todotask_subitem_type);
                    fieldValue = new Integer(TextCodec.decode(taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length())));
                } else if (taskToken.startsWith(lt + "4" + gt)) { // tc_todotask_done
                    fieldName = activity.getResources().getString(R.string.tc_todotask_done);
                    fieldValue = new Integer(TextCodec.decode(taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length())));
                } else if (taskToken.startsWith(lt + "5" + gt)) { // tc_todotask_done_ts
                    fieldName = activity.getResources().getString(R.string.tc_todotask_done_ts);
                    fieldValue = new Long(TextCodec.decode(taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length())));
                } else if (taskToken.startsWith(lt + "6" + gt)) { // tc_todotask_title
                    fieldName = activity.getResources().getString(R.string.tc_todotask_title);
                    fieldValue = taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length());
                    fieldValue = TextCodec.decode((String) fieldValue);
                } else if (taskToken.startsWith(lt + "7" + gt)) { // tc_todotask_desc
                    fieldName = activity.getResources().getString(R.string.tc_todotask_desc);
                    fieldValue = taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length());
                    fieldValue = TextCodec.decode((String) fieldValue);
                } else if (taskToken.startsWith(lt + "8" + gt)) { // tc_todotask_progress
                    fieldName = activity.getResources().getString(R.string.tc_todotask_progress);
                    fieldValue = taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length());
                    fieldValue = TextCodec.decode((String) fieldValue);
                } else if (taskToken.startsWith(lt + "9" + gt)) { // tc_create_ts
                    fieldName = activity.getResources().getString(R.string.tc_create_ts);
                    fieldValue = new Long(TextCodec.decode(taskToken.substring(taskToken.indexOf(">") + 1,
                            taskToken.length())));
                } else
                    continue;

                // ContentValues.put has one overload per type, so the Object is cast back to the
                // type it was built as; everything else is a String from the title, description or
                // progress branches.
                if (fieldValue instanceof Long)
                    taskValues.put(fieldName, (Long) fieldValue);
                else if (fieldValue instanceof Integer)
                    taskValues.put(fieldName, (Integer) fieldValue);
                else
                    taskValues.put(fieldName, (String) fieldValue);
            }
        }
        catch (Exception ex){
            // Nulling the values skips the insert below, so a task with one bad field is never
            // written partially.
            taskValues = null;
        }

        if(taskValues != null)
            TodoTaskDb.insertTodoTask(taskValues, activity, dbHelper);
    }


    /**
     * Returns the id and due timestamp of the first row whose reservation id and sub-item id equal
     * the arguments, or -1 for both when none does. Both branches build the same selection, so
     * itemId -1 matches rows storing sub-item id -1; with several matches the pick is unordered.
     */
    public static long[] getTodoTaskIds(final long reservationId, final long itemId, final Activity activity,
                                  final DatabaseHelper dbHelper){

        // { todoTaskId, dueTs }
        long[] todoTaskIds = { -1, -1 };

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String[] columns = {"*"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        if(itemId == -1){
            selection = activity.getResources().getString(R.string.tc_todotask_rsv_id) +
                    " = ? AND " + activity.getResources().getString(R.string.tc_todotask_subitem_id) + " = ?";
            selectionArgs = new String[] { "" + reservationId, "" + itemId };
        }else{
            selection = activity.getResources().getString(R.string.tc_todotask_rsv_id) + " = ? AND " +
                    activity.getResources().getString(R.string.tc_todotask_subitem_id) + " = ?";
            selectionArgs = new String[] { "" + reservationId, "" + itemId };
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        if(cursor != null && cursor.moveToFirst()) {
            todoTaskIds[0] = cursor.getLong(cursor.getColumnIndex(activity.getResources()
                    .getString(R.string.tc_id)));
            todoTaskIds[1] = cursor.getLong(cursor.getColumnIndex(activity.getResources()
                    .getString(R.string.tc_todotask_due_ts)));
        }

        if (cursor != null)
            cursor.close();


        return todoTaskIds;
    }


    /**
     * Removes every row whose rdb id is -1, which after resetRdbIds is every row.
     */
    public static void deleteUnlinkedTodoTasks(final Activity activity, final DatabaseHelper dbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String selection = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] selectionArgs = new String[] { "" + -1/* RDB ID in TODOTASK table */ };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);
    }


    /**
     * Changes only the columns present in values on the row with that _id, and returns true
     * whether or not a row matched.
     */
    public static boolean updateTodoTask(final long todoTaskId, final ContentValues values,
                                         final Activity activity, final DatabaseHelper dbHelper){

        String table = activity.getResources().getString(R.string.db_tbl_todotask);
        String whereClause = "_id = ?";
        String[] whereArgs = { "" + todoTaskId };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(table, values, whereClause, whereArgs);
        return true;
    }
}
