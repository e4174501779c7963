/*
 * Provides static data access for the reservation table of a SQLite database opened through a
 * DatabaseHelper, reading table and column names from string resources on each call. Read methods
 * run a query, copy selected columns of each row into a ContentValues and wrap it with the row id
 * in an AppointmentRecord, and most of them order rows by start time. checkCollisions combines
 * queryByUserAndService, findByEmployeeAndService and the employee's absences to reject
 * overlapping bookings, and shows an alert when it finds one. serializeAll and saveFromStrings
 * form a text export and import pair that must agree on field indexes. Some delete paths also
 * record a sync timestamp through WebCalSync, and the class holds no state besides the conflict
 * codes.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.rmd.ReminderService;
import model.SelectedService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Every member is static. The methods that take an Activity are the ones that write rows or show
 * an alert; the read-only methods accept any Context. Each call fetches the writable database from
 * the helper it is given.
 */
public class ReservationRepository {

    /**
     * These are the result codes of checkCollisions. conflictStart, conflictEnd and
     * conflictAbsence all hold 1, so OR-ing them also gives 1. The returned value therefore only
     * separates 0 from 1, and which stage fired shows only in the alert text.
     */
    public static int conflictNone = 0, conflictStart = 1, conflictEnd = 1, conflictAbsence = 1;


    /**
     * Answers whether any reservation starting today or later still has an app or SMS reminder
     * ahead of it. It reads candidate rows in start order and computes each reminder time with
     * ReminderDialog.computeReminderTime from the stored mode and start. It returns true at the
     * first time that lies more than 15 seconds after the call began. An empty result gives false.
     */
    public static boolean hasPendingReminder(Context context, DatabaseHelper dbHelper) {
        // This is taken once, before the query, so the 15-second margin below is measured from the
        // moment the method was entered, not from when each row is read.
        long fromTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservFromTs),
                context.getResources().getString(R.string.tc_reservDurMs),
                context.getResources().getString(R.string.tc_reservation_state),
                context.getResources().getString(R.string.tc_reminder_minutes),
                context.getResources().getString(R.string.tc_reminder_mode),
                context.getResources().getString(R.string.tc_sms_reminder_mode)
        };
        // The clause excludes rows in the cache state and keeps rows where at least one reminder
        // mode differs from -1. It also keeps only starts on or after local midnight today: the
        // millisecond timestamp is divided by 1000 and turned into a local date-time for the
        // comparison. A reservation that began yesterday evening is not seen, even if it is still
        // running.
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " <> ? "
                + " AND ( " + context.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                + context.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ? "
                + " ) AND  DATETIME( "
                + " ( " + context.getResources().getString(R.string.tc_reservFromTs) + " )/1000,'unixepoch','localtime' ) "
                + " >= DATETIME('now', 'localtime', 'start of day')";
        // The arguments are bound in placeholder order: the cache-state integer for the state
        // test, then the text -1 for each of the two mode columns. findDueForReminders uses the
        // identical clause and arguments.
        String[] whereArgs = new String[]{"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "-1", "-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = context.getResources().getString(R.string.tc_reservFromTs);
        Cursor cursor = db.query(tblName, columns, whereClause, whereArgs, null, null, orderBy, null);
        boolean hasPending = false;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The mode condition from the SQL is re-checked on the values as read, so a row is
                // examined only when at least one of its two modes is not -1.
                if ((cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) != -1
                        || cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) != -1)) {

                    cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                    cal.set(Calendar.SECOND, 0);
                    // The reminder mode, not the minutes column, is passed together with the start
                    // timestamp. The result is compared with wall-clock milliseconds, so it is
                    // treated as an epoch time.
                    long notifyTime = ReminderDialog.computeReminderTime(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))),
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                    // A reminder counts as pending only if it falls more than 15 000 ms after
                    // fromTime. For example, if the method is called at 12:00:00.000, a reminder
                    // at 12:00:10 is ignored and one at 12:00:16 makes the result true. The break
                    // then stops reading further rows.
                    if (notifyTime>fromTime+15000) {
                        hasPending=true;
                        break;
                    }
                    // The SMS time is checked only when the app reminder did not already decide
                    // the answer. It is computed the same way, from the SMS mode and the same
                    // start.
                    long smsNotifyTime = ReminderDialog.computeReminderTime(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))),
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                    if (smsNotifyTime>fromTime+15000) {
                        hasPending=true;
                        break;
                    }

                }
            } while (cursor.moveToNext());
        }
        if (cursor!=null) cursor.close();
        return hasPending;
    }

    /**
     * Builds a bit mask of the contact channels found across a comma-separated list of person ids.
     * Bit 0x1 is set when at least one person has a non-empty phone number, and 0x2 when at least
     * one has a non-empty email. For example, "4,-1,9", where person 4 has only a phone and 9 only
     * an email, gives 0x1 | 0x2 = 3. Null or blank input returns 0.
     */
    public static int getContactFlags(String personIds, Context context, DatabaseHelper dbHelper) {
        if (personIds == null) {
            return 0;
        }
        int contactsTypes = 0;
        if (personIds.trim().length() > 0) {
            // Tokens are not trimmed, so "4, 9" yields " 9", which Long.parseLong rejects. The
            // catch swallows that exception and the id adds nothing.
            String[] ids = personIds.trim().split(",");
            for (String id : ids) {
                try {
                    // An id of -1 in the list is skipped without a lookup.
                    if (Long.parseLong(id) == -1L) {
                        continue;
                    }
                    ContentValues values = PersonRepository.getPerson(Long.parseLong(id), context, dbHelper);
                    // An unknown id may come back as null or as an empty set; both cases skip the
                    // id.
                    if (values==null || values.size()==0){
                        continue;
                    }
                    // A null phone or email value makes isEmpty throw. The catch swallows it, so a
                    // bit already set for this person stays set and the loop moves on to the next
                    // id.
                    if (!values.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
                        contactsTypes = contactsTypes | 0x1;
                    }
                    if (!values.getAsString(context.getResources().getString(R.string.tc_user_email)).isEmpty()) {
                        contactsTypes = contactsTypes | 0x2;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return contactsTypes;
    }

    /**
     * Sets the rdb id column to -1 on every reservation row, since there is no where clause.
     * deleteUnsaved deletes exactly the rows whose rdb id is -1, so calling it after this method,
     * without assigning ids in between, removes the whole table.
     */
    public static void resetRdbIds(Activity context, DatabaseHelper dbHelper) {
        String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        ContentValues values = new ContentValues();
        values.put(context.getResources().getString(R.string.tc_rdb_id), -1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tblName, values, null, null);
    }

    /**
     * Removes every reservation row. Unlike deleteByEmployee and deleteById, it dispatches no
     * reminder actions and writes no sync timestamp.
     */
    public static boolean deleteAll(Activity context, DatabaseHelper dbHelper) {
        final String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedCount = db.delete(tblName, null, null);
        // SQLiteDatabase.delete returns the number of deleted rows, which cannot be negative. The
        // method therefore returns true whenever the delete call does not throw, including on an
        // already empty table.
        return deletedCount >= 0;
    }

    /**
     * Removes all reservations assigned to one employee, tells the reminder service before and
     * after the change, and then records the current time as the last update for web calendar
     * sync.
     */
    public static void deleteByEmployee(long empId, Activity context, DatabaseHelper dbHelper) {
        String pTblName = context.getResources().getString(R.string.db_tbl_reservation);
        String filterClause = context.getResources().getString(R.string.tc_rsv_emp_id) + " = ?";
        String[] filterArgs = new String[]{"" + empId};

        // ReminderService receives "RM" while the employee's rows still exist and "ST" once they
        // are gone; keep the delete between the two calls.
        ReminderService.dispatchReminderAction(context, "RM","");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(pTblName, filterClause, filterArgs);
        ReminderService.dispatchReminderAction(context, "ST","");
        // A new WebCalSync is created only to store the timestamp. The 2 passed with it is the
        // same value that deleteById uses.
        WebCalSync sync = new WebCalSync();
        sync.saveLastUpdateTs(context, System.currentTimeMillis(), 2);
    }

    /**
     * Deletes one reservation by the literal _id column and records a sync timestamp. It returns
     * true once the delete call returns, whether or not a row matched. Unlike deleteByEmployee, it
     * sends no actions to ReminderService. deleteOld calls it once per expired row, so each such
     * row also rewrites the sync timestamp.
     */
    public static boolean deleteById(long id, Activity context, DatabaseHelper dbHelper) {
        String pTblName = context.getResources().getString(R.string.db_tbl_reservation);
        String whereClause = "_id" + " = ?";
        String[] whereArgs = new String[]{"" + id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(pTblName, whereClause, whereArgs);
        WebCalSync sync = new WebCalSync();
        sync.saveLastUpdateTs(context, System.currentTimeMillis(), 2);
        return true;
    }

    /**
     * Exports every reservation as one string per row, in whatever order the id query returns
     * them. The first query reads only ids, and each row is then fetched again through loadValues,
     * so exporting n rows runs n + 1 queries. The list index matches the cursor position, starting
     * at 0.
     */
    public static ArrayList<String> serializeAll(Context context, DatabaseHelper dbHelper) {
        ArrayList<String> records = new ArrayList<>();
        String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        String startPlaceHolder = context.getResources().getString(R.string.a15f);
        String[] columns = new String[]{context.getResources().getString(R.string.tc_id)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblName, columns, null, null, null, null, null, null);

        String prefix = context.getResources().getString(R.string.lt);
        String suffix = context.getResources().getString(R.string.nlt);
        String valPrefix = context.getResources().getString(R.string.gt);
        String valSuffix = context.getResources().getString(R.string.dr);
        String valEndSuffix = context.getResources().getString(R.string.ndr);
        String newRecordPrefix = context.getResources().getString(R.string.ltt);
        String newRecordPostfix = context.getResources().getString(R.string.nltt);
        // Only the first record string starts with this header built from newRecordPrefix, the
        // placeholder and newRecordPostfix. After the first row the buffer is reset to an empty
        // string, so later strings begin directly with the id marker.
        String record = newRecordPrefix + startPlaceHolder + newRecordPostfix;

        if (cursor != null && cursor.moveToFirst()) {
            int idx = 0;

            do {
                Long ID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                // Each record opens with valSuffix, the numeric id and valPrefix, ahead of the 26
                // indexed fields.
                record += valSuffix + ID + valPrefix;

                // loadValues must put every column read below. A key it does not put comes back as
                // null from the getAs calls.
                ContentValues values = loadValues(ID, context, dbHelper);
                AppointmentRecord apntrec = new AppointmentRecord(ID, values);

                // Each field is written as prefix + index + valPrefix + encoded value + suffix +
                // index + valPrefix. Indexes 0–25 must map to the same columns as in
                // saveFromStrings, or a round trip stores values in the wrong columns. A null
                // number is encoded as the text "null", a null text as an empty field.
                record += prefix + 0 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_reservFromTs)) + "") + suffix + 0 + valPrefix;
                record += prefix + 1 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_reservDurMs)) + "") + suffix + 1 + valPrefix;
                record += prefix + 2 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_reservation_user_id)) + "") + suffix + 2 + valPrefix;
                record += prefix + 3 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_reservation_srvc_id)) + "") + suffix + 3 + valPrefix;
                record += prefix + 4 + valPrefix + TextCodec.encode(apntrec.getValues().getAsInteger(context.getResources().getString(R.string.tc_reservation_state)) + "") + suffix + 4 + valPrefix;
                record += prefix + 5 + valPrefix + TextCodec.encode(Objects.toString(apntrec.getValues().getAsString(context.getResources().getString(R.string.tc_reservation_note)), "")) + suffix + 5 + valPrefix;
                record += prefix + 6 + valPrefix + TextCodec.encode(apntrec.getValues().getAsInteger(context.getResources().getString(R.string.tc_reminder_minutes)) + "") + suffix + 6 + valPrefix;
                record += prefix + 7 + valPrefix + TextCodec.encode(apntrec.getValues().getAsInteger(context.getResources().getString(R.string.tc_reminder_mode)) + "") + suffix + 7 + valPrefix;
                record += prefix + 8 + valPrefix + TextCodec.encode(Objects.toString(apntrec.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_progress_note)), "")) + suffix + 8 + valPrefix;
                record += prefix + 9 + valPrefix + TextCodec.encode(apntrec.getValues().getAsInteger(context.getResources().getString(R.string.tc_sms_reminder_mode)) + "") + suffix + 9 + valPrefix;
                record += prefix + 10 + valPrefix + TextCodec.encode(Objects.toString(apntrec.getValues().getAsString(context.getResources().getString(R.string.tc_reservation_title)), "")) + suffix + 10 + valPrefix;
                record += prefix + 11 + valPrefix + TextCodec.encode(Objects.toString(apntrec.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_persons_list)), "")) + suffix + 11 + valPrefix;
                record += prefix + 12 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_group_dbId)) + "") + suffix + 12 + valPrefix;
                record += prefix + 13 + valPrefix + TextCodec.encode(Objects.toString(apntrec.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit)), "")) + suffix + 13 + valPrefix;
                record += prefix + 14 + valPrefix + TextCodec.encode(apntrec.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) + "") + suffix + 14 + valPrefix;
                record += prefix + 15 + valPrefix + TextCodec.encode(apntrec.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)) + "") + suffix + 15 + valPrefix;
                record += prefix + 16 + valPrefix + TextCodec.encode(apntrec.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)) + "") + suffix + 16 + valPrefix;
                record += prefix + 17 + valPrefix + TextCodec.encode(Objects.toString(apntrec.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_srvcs)), "")) + suffix + 17 + valPrefix;
                record += prefix + 18 + valPrefix + TextCodec.encode(Objects.toString(apntrec.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_res_price_id)), "")) + suffix + 18 + valPrefix;
                record += prefix + 19 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_emp_id)) + "") + suffix + 19 + valPrefix;
                record += prefix + 20 + valPrefix + TextCodec.encode(apntrec.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_adults_cnt)) + "") + suffix + 20 + valPrefix;
                record += prefix + 21 + valPrefix + TextCodec.encode(apntrec.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_children_cnt)) + "") + suffix + 21 + valPrefix;
                record += prefix + 22 + valPrefix + TextCodec.encode(apntrec.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_price_editable)) + "") + suffix + 22 + valPrefix;
                record += prefix + 23 + valPrefix + TextCodec.encode(apntrec.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) + "") + suffix + 23 + valPrefix;
                record += prefix + 24 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_rtc_start_ts)) + "") + suffix + 24 + valPrefix;
                record += prefix + 25 + valPrefix + TextCodec.encode(apntrec.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms)) + "") + suffix + 25 + valPrefix;

                // valEndSuffix closes each record after index 25.
                record += valEndSuffix;
                records.add(idx, record);
                ++idx;

                record = "";

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return records;
    }

    /**
     * Returns null when no row has this id. Only the listed columns are copied, not the id.
     */
    public static ContentValues loadValues(long ID, Context context, DatabaseHelper dbHelper) {
        ContentValues values = new ContentValues();
        String pTblName = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{"*"};
        String whereClause = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereArgs = new String[]{"" + ID};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(pTblName, columns, whereClause, whereArgs, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            values.put(context.getResources().getString(R.string.tc_reservFromTs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
            values.put(context.getResources().getString(R.string.tc_reservDurMs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs))));
            values.put(context.getResources().getString(R.string.tc_reservation_user_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
            values.put(context.getResources().getString(R.string.tc_reservation_srvc_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
            values.put(context.getResources().getString(R.string.tc_reservation_state), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
            values.put(context.getResources().getString(R.string.tc_reservation_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_note))));
            values.put(context.getResources().getString(R.string.tc_reminder_minutes), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
            values.put(context.getResources().getString(R.string.tc_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
            values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
            values.put(context.getResources().getString(R.string.tc_rsv_progress_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
            values.put(context.getResources().getString(R.string.tc_reservation_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
            values.put(context.getResources().getString(R.string.tc_rsv_persons_list), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
            values.put(context.getResources().getString(R.string.tc_rsv_group_dbId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
            values.put(context.getResources().getString(R.string.tc_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentUnit))));
            values.put(context.getResources().getString(R.string.tc_rsv_price_editable), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_price_editable))));
            values.put(context.getResources().getString(R.string.tc_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentTotal))));
            values.put(context.getResources().getString(R.string.tc_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentDiscount))));
            values.put(context.getResources().getString(R.string.tc_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentAdvance))));
            values.put(context.getResources().getString(R.string.tc_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentDeposit))));
            values.put(context.getResources().getString(R.string.tc_rsv_srvcs), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
            // The price id is read here with getLong. serializeAll exports it with getAsString,
            // which turns the Long back into its decimal text, and saveFromStrings parses that
            // text with new Long.
            values.put(context.getResources().getString(R.string.tc_rsv_res_price_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_res_price_id))));
            values.put(context.getResources().getString(R.string.tc_rsv_emp_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_emp_id))));
            values.put(context.getResources().getString(R.string.tc_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_adults_cnt))));
            values.put(context.getResources().getString(R.string.tc_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_children_cnt))));
            values.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
            values.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
        }
        if (cursor != null) cursor.close();
        // A matched row always puts all 26 keys, so a size of zero can only mean the cursor was
        // empty.
        return values.size() == 0 ? null : values;
    }

    /**
     * Returns reservations in one state whose local-day span meets the local days from fromTs to
     * toTs, ordered by start time and optionally narrowed by user id and service id. Each result
     * carries the row id and most columns, but not the payment columns or the price-editable flag.
     * checkCollisions calls it with user -9999 to get the reservations of one service around a new
     * booking.
     */
    public static ArrayList<AppointmentRecord> queryByUserAndService(long userId, long serviceId, Context context, DatabaseHelper dbHelper, long fromTs, long toTs, int state) {
        ArrayList<AppointmentRecord> resultSet = new ArrayList<>();
        String mainTbl = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{"*"};
        long startTime = 0;
        // A value of -1 opens the range on that side: fromTs becomes 0, the epoch, so every local
        // day compares as on or after it, and toTs becomes the fixed value below.
        if (fromTs != -1)
            startTime = fromTs;
        long endTime = 67092816972922L; // future
        if (toTs != -1)
            endTime = toTs;
        // The clause compares whole local days, not instants. The row's end (start plus duration)
        // must fall on or after the local day of startTime, and its start on or before the local
        // day of endTime. For example, a reservation from 23:00 lasting two hours ends on the next
        // local day, so a range starting on that next day still includes it. The bounds are
        // written into the SQL as numbers; only the state is bound.
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " = ? "
                + " AND   DATE(( " + context.getResources().getString(R.string.tc_reservFromTs) + " + " + context.getResources().getString(R.string.tc_reservDurMs) + ")/1000,'unixepoch','localtime')  "
                + " >= DATE( " + startTime + "/1000,'unixepoch','localtime') "
                + " AND   DATE(( " + context.getResources().getString(R.string.tc_reservFromTs) + ")/1000,'unixepoch','localtime')  "
                + " <= DATE( " + endTime + "/1000,'unixepoch','localtime') ";
        String[] whereArgs;
        // An id filter is added in only three cases: both ids valid (neither -9999 nor -1), a
        // valid user with service exactly -9999, or user exactly -9999 with a valid service. Any
        // other mix, such as a valid user with service -1, falls to the last branch. whereArgs
        // must list values in placeholder order, with the state first.
        if (userId != -9999 && userId != -1 && serviceId != -9999 && serviceId != -1) {
            whereClause += " AND " + context.getResources().getString(R.string.tc_reservation_user_id) + " = ? ";
            whereClause += " AND " + context.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            whereArgs = new String[]{"" + state, "" + userId, "" + serviceId};
        } else if (userId != -9999 && userId != -1 && serviceId == -9999) {
            whereClause += " AND " + context.getResources().getString(R.string.tc_reservation_user_id) + " = ? ";
            whereArgs = new String[]{"" + state, "" + userId};
        } else if (userId == -9999 && serviceId != -9999 && serviceId != -1) {
            whereClause += " AND " + context.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            whereArgs = new String[]{"" + state, "" + serviceId};
        } else {
            // Every combination of -9999 and -1 for both ids ends here, as do the other mixes that
            // are not matched above, and the query returns all reservations of the state in the
            // range.
            whereArgs = new String[]{"" + state};
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = context.getResources().getString(R.string.tc_reservFromTs);
        Cursor cursor = db.query(mainTbl, columns, whereClause, whereArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idx = 0;
            do {
                Long ID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                // A new ContentValues is built for each row, so records never share a map.
                ContentValues values = new ContentValues();
                values.put(context.getResources().getString(R.string.tc_reservFromTs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                values.put(context.getResources().getString(R.string.tc_reservDurMs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs))));
                values.put(context.getResources().getString(R.string.tc_reservation_user_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
                values.put(context.getResources().getString(R.string.tc_reservation_srvc_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                values.put(context.getResources().getString(R.string.tc_reservation_state), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
                values.put(context.getResources().getString(R.string.tc_reservation_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_note))));
                values.put(context.getResources().getString(R.string.tc_reminder_minutes), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
                values.put(context.getResources().getString(R.string.tc_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
                values.put(context.getResources().getString(R.string.tc_rsv_progress_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
                values.put(context.getResources().getString(R.string.tc_reservation_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
                values.put(context.getResources().getString(R.string.tc_rsv_persons_list), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
                values.put(context.getResources().getString(R.string.tc_rsv_group_dbId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                values.put(context.getResources().getString(R.string.tc_rsv_srvcs), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
                values.put(context.getResources().getString(R.string.tc_rsv_res_price_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_res_price_id))));
                values.put(context.getResources().getString(R.string.tc_rsv_emp_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_emp_id))));
                values.put(context.getResources().getString(R.string.tc_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_adults_cnt))));
                values.put(context.getResources().getString(R.string.tc_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_children_cnt))));
                values.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
                values.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));

                AppointmentRecord apntrec = new AppointmentRecord(ID, values);

                resultSet.add(idx, apntrec);
                ++idx;
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return resultSet;
    }

    /**
     * Runs a text search over reservations outside the cache state, within the same day-based
     * range as queryByUserAndService. Two shared-preference switches choose whether title and
     * description are searched, and both default to on. The pattern wraps sField in % on both
     * sides, so it matches anywhere in the searched text. Results are ordered by start and carry
     * the queryByUserAndService columns minus the two rtc columns.
     */
    public static ArrayList<AppointmentRecord> search(Context context, DatabaseHelper dbHelper, long fromTs, long toTs, String sField) {
        ArrayList<AppointmentRecord> resultSet = new ArrayList<>();
        String mainTbl = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{"*"};
        long startTime = 0;
        if (fromTs != -1) startTime = fromTs;
        long endTime = 67092816972922L; // future
        if (toTs != -1) endTime = toTs;
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " <> ? "
                + " AND   DATE(( " + context.getResources().getString(R.string.tc_reservFromTs) + " + " + context.getResources().getString(R.string.tc_reservDurMs) + ")/1000,'unixepoch','localtime')  "
                + " >= DATE( " + startTime + "/1000,'unixepoch','localtime') "
                + " AND   DATE(( " + context.getResources().getString(R.string.tc_reservFromTs) + ")/1000,'unixepoch','localtime')  "
                + " <= DATE( " + endTime + "/1000,'unixepoch','localtime') ";
        // The clause is left ending in AND until a column expression is appended. The early return
        // below leaves it unfinished and unused.
        whereClause+=" AND ";
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean searchInTitle = prefs.getBoolean(context.getString(R.string.appShPref_searchInTitle), true);
        boolean searchInDescription = prefs.getBoolean(context.getString(R.string.appShPref_searchInDescr), true);
        int searchInCount=0;
        if (searchInTitle) {
            whereClause+=context.getResources().getString(R.string.tc_reservation_title);
            ++searchInCount;
        }
        if (searchInDescription) {
            // With both switches on, the SQL becomes title||note, one joined string tested by a
            // single LIKE. A match can then span the join: title "ab" with note "cd" matches the
            // search "bc". In SQLite, joining a NULL gives NULL, so a row with either column NULL
            // never matches in this mode.
            if (searchInCount!=0) whereClause+="||";
            whereClause+=context.getResources().getString(R.string.tc_reservation_note);
        }
        // With both switched off there is no column to search in, so nothing matches.
        if (!searchInTitle && !searchInDescription) return resultSet;
        // ESCAPE makes backslash the escape character, so a caller who wants a literal % or _ must
        // put a backslash before it in sField; otherwise those characters act as wildcards. By
        // default SQLite's LIKE ignores case only for ASCII letters.
        whereClause+=" LIKE ? ESCAPE '\\'";

        // The first argument excludes the cache state and the second is the LIKE pattern; sField
        // is not escaped here. A null sField becomes the pattern %null%.
        String[] whereArgs = new String[]{""+context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "%"+sField+"%"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = context.getResources().getString(R.string.tc_reservFromTs);
        Cursor cursor = db.query(mainTbl, columns, whereClause, whereArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idx = 0;
            do {
                Long ID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                ContentValues values = new ContentValues();
                values.put(context.getResources().getString(R.string.tc_reservFromTs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                values.put(context.getResources().getString(R.string.tc_reservDurMs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs))));
                values.put(context.getResources().getString(R.string.tc_reservation_user_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
                values.put(context.getResources().getString(R.string.tc_reservation_srvc_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                values.put(context.getResources().getString(R.string.tc_reservation_state), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
                values.put(context.getResources().getString(R.string.tc_reservation_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_note))));
                values.put(context.getResources().getString(R.string.tc_reminder_minutes), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
                values.put(context.getResources().getString(R.string.tc_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
                values.put(context.getResources().getString(R.string.tc_rsv_progress_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
                values.put(context.getResources().getString(R.string.tc_reservation_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
                values.put(context.getResources().getString(R.string.tc_rsv_persons_list), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
                values.put(context.getResources().getString(R.string.tc_rsv_group_dbId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                values.put(context.getResources().getString(R.string.tc_rsv_srvcs), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
                values.put(context.getResources().getString(R.string.tc_rsv_res_price_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_res_price_id))));
                values.put(context.getResources().getString(R.string.tc_rsv_emp_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_emp_id))));
                values.put(context.getResources().getString(R.string.tc_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_adults_cnt))));
                values.put(context.getResources().getString(R.string.tc_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_children_cnt))));

                AppointmentRecord apntrec = new AppointmentRecord(ID, values);

                resultSet.add(idx, apntrec);
                ++idx;
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return resultSet;
    }

    /**
     * Lists reservations in the OK state that end today or later, ordered by start, with only
     * start, duration, group id and service id copied. The SQL keeps a wider set of rows, and the
     * loop then applies the exact cut against 00:01 local time today.
     */
    public static ArrayList<AppointmentRecord> findRecentOk(Context context, DatabaseHelper dbHelper) {
        ArrayList<AppointmentRecord> resultSet = new ArrayList<>();
        String mainTbl = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservFromTs),
                context.getResources().getString(R.string.tc_reservDurMs),
                context.getResources().getString(R.string.tc_rsv_group_dbId),
                context.getResources().getString(R.string.tc_reservation_srvc_id),
                context.getResources().getString(R.string.tc_reservation_state)
        };
        // DATE('now', '-1 day') has no localtime modifier, so it gives yesterday's date in UTC,
        // while the left side is a local date. The Java check below then keeps only rows ending at
        // or after 00:01 local time today.
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " = ? "
                + " AND   DATE(( " + context.getResources().getString(R.string.tc_reservFromTs) + " + "
                + context.getResources().getString(R.string.tc_reservDurMs) + ")/1000,'unixepoch','localtime') "
                + " >=  DATE('now', '-1 day')";
        String[] whereArgs = new String[]{"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = context.getResources().getString(R.string.tc_reservFromTs);
        Cursor cursor = db.query(mainTbl, columns, whereClause, whereArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idx = 0;
            // The cut-off is today at 00:01:00 local time, with milliseconds left at the value
            // read from the clock. For example, an OK reservation ending at 00:00:30 today is
            // dropped and one ending at 00:05 is kept.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            long currentDayStart = cal.getTimeInMillis();
            do {
                long eventTs = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs)));
                eventTs += cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs)));
                cal.setTimeInMillis(eventTs);
                // Rows that fail this test are skipped without advancing idx, so the result
                // indexes stay contiguous.
                if (cal.getTimeInMillis() >= currentDayStart) {
                    Long ID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                    ContentValues values = new ContentValues();
                    values.put(context.getResources().getString(R.string.tc_reservFromTs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                    values.put(context.getResources().getString(R.string.tc_reservDurMs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs))));
                    values.put(context.getResources().getString(R.string.tc_rsv_group_dbId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                    values.put(context.getResources().getString(R.string.tc_reservation_srvc_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                    AppointmentRecord apntrec = new AppointmentRecord(ID, values);
                    resultSet.add(idx, apntrec);
                    ++idx;
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return resultSet;
    }

    /**
     * Returns every OK reservation of one employee for one service across all dates, ordered by
     * start, each carrying only start and duration. checkCollisions scans this whole list for
     * overlaps, so the scan grows with the employee's entire booking history for that service.
     */
    public static ArrayList<AppointmentRecord> findByEmployeeAndService(long employeeId, long serviceId, Context context, DatabaseHelper dbHelper) {
        ArrayList<AppointmentRecord> resultSet = new ArrayList<>();
        String mainTbl = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{context.getResources().getString(R.string.tc_id), context.getResources().getString(R.string.tc_reservFromTs), context.getResources().getString(R.string.tc_reservDurMs)};
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " = ? AND " + context.getResources().getString(R.string.tc_rsv_emp_id) + " = ? AND " + context.getResources().getString(R.string.tc_reservation_srvc_id) + " = ?";
        String[] whereArgs = new String[]{"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), "" + employeeId, "" + serviceId};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = context.getResources().getString(R.string.tc_reservFromTs);
        Cursor cursor = db.query(mainTbl, columns, whereClause, whereArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idx = 0;
            do {
                Long ID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                ContentValues values = new ContentValues();
                values.put(context.getResources().getString(R.string.tc_reservFromTs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                values.put(context.getResources().getString(R.string.tc_reservDurMs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs))));
                AppointmentRecord apntrec = new AppointmentRecord(ID, values);
                resultSet.add(idx, apntrec);
                ++idx;
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return resultSet;
    }

    public static ArrayList<AppointmentRecord> findByStateInRange(Context context, DatabaseHelper dbHelper, int state, long from, long to) {
        ArrayList<AppointmentRecord> resultSet = new ArrayList<>();
        String mainTbl = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservation_state),
                context.getResources().getString(R.string.tc_reservFromTs),
                context.getResources().getString(R.string.tc_reservDurMs),
                context.getResources().getString(R.string.tc_reservation_user_id),
                context.getResources().getString(R.string.tc_reservation_srvc_id),
                context.getResources().getString(R.string.tc_reminder_mode),
                context.getResources().getString(R.string.tc_reminder_minutes),
                context.getResources().getString(R.string.tc_sms_reminder_mode),
                context.getResources().getString(R.string.tc_reservation_title),
                context.getResources().getString(R.string.tc_rsv_persons_list),
                context.getResources().getString(R.string.tc_rsv_group_dbId),
                context.getResources().getString(R.string.tc_rsv_emp_id)
        };
        // Rows are filtered by the given state and compared on local days like
        // queryByUserAndService. from and to are used as given, and -1 has no special meaning
        // here.
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " = ? "
                + " AND   DATE(( " + context.getResources().getString(R.string.tc_reservFromTs)
                + " + " + context.getResources().getString(R.string.tc_reservDurMs)
                + ")/1000,'unixepoch','localtime')  "
                + " >= DATE( " + from + "/1000,'unixepoch','localtime') "
                + " AND   DATE(( " + context.getResources().getString(R.string.tc_reservFromTs)
                + ")/1000,'unixepoch','localtime')  "
                + " <= DATE( " + to + "/1000,'unixepoch','localtime') ";
        // Only the state is bound; from and to are written into the SQL text as numbers.
        String[] whereArgs = new String[]{"" + state};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = context.getResources().getString(R.string.tc_reservFromTs);
        Cursor cursor = db.query(mainTbl, columns, whereClause, whereArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idx = 0;
            do {
                Long ID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                ContentValues values = new ContentValues();
                values.put(context.getResources().getString(R.string.tc_reservFromTs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                values.put(context.getResources().getString(R.string.tc_reservDurMs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs))));
                values.put(context.getResources().getString(R.string.tc_reservation_user_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id))));
                values.put(context.getResources().getString(R.string.tc_reservation_srvc_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                values.put(context.getResources().getString(R.string.tc_reservation_state), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
                values.put(context.getResources().getString(R.string.tc_reminder_minutes), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
                values.put(context.getResources().getString(R.string.tc_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
                values.put(context.getResources().getString(R.string.tc_reservation_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title))));
                values.put(context.getResources().getString(R.string.tc_rsv_persons_list), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
                values.put(context.getResources().getString(R.string.tc_rsv_group_dbId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                values.put(context.getResources().getString(R.string.tc_rsv_emp_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_emp_id))));

                AppointmentRecord apntrec = new AppointmentRecord(ID, values);

                resultSet.add(idx, apntrec);
                ++idx;
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return resultSet;
    }

    /**
     * Selects reservations whose app or SMS reminder is still due relative to now. Candidates come
     * from the same SQL as hasPendingReminder. A row is kept when at least one reminder with a
     * mode above -1 falls after now, rounded down to the minute, minus 210 seconds. The list is
     * ordered by start and holds at most 50 rows.
     */
    public static ArrayList<AppointmentRecord> findDueForReminders(Context context, DatabaseHelper dbHelper, long now) {
        SystemClock.elapsedRealtime();

        ArrayList<AppointmentRecord> resultSet = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.SECOND, 0);
        // Seconds are zeroed but milliseconds are not, and then 210 000 ms (3.5 minutes) are
        // subtracted. For example, now at 10:15:42 gives about 10:11:30, so a reminder due at
        // 10:12 is returned and one due at 10:11 is not.
        long awaitThisTime = cal.getTimeInMillis() - 210_000L;


        String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        String[] columns = new String[]{
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservFromTs),
                context.getResources().getString(R.string.tc_reservDurMs),
                context.getResources().getString(R.string.tc_reservation_srvc_id),
                context.getResources().getString(R.string.tc_reservation_state),
                context.getResources().getString(R.string.tc_reminder_minutes),
                context.getResources().getString(R.string.tc_reminder_mode),
                context.getResources().getString(R.string.tc_sms_reminder_mode),
                context.getResources().getString(R.string.tc_rsv_persons_list),
                context.getResources().getString(R.string.tc_rsv_group_dbId),
                context.getResources().getString(R.string.tc_rsv_emp_id)
        };
        // This is the same filter as in hasPendingReminder. The start-of-day limit comes from the
        // database clock through 'now', not from the now parameter, so passing a different now
        // does not move it.
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " <> ? "
                + " AND ( " + context.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                + context.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ? "
                + " ) AND  DATETIME( "
                + " ( " + context.getResources().getString(R.string.tc_reservFromTs) + " )/1000,'unixepoch','localtime' ) "
                + " >= DATETIME('now', 'localtime', 'start of day')";
        String[] whereArgs = new String[]{"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "-1", "-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = context.getResources().getString(R.string.tc_reservFromTs);
        Cursor cursor = db.query(tblName, columns, whereClause, whereArgs, null, null, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idx = 0;

            do {
                if (resultSet.size()>=100) {
                    break;
                }
                Long ID = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

                if (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) != -1
                        || cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) != -1) {

                    cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                    cal.set(Calendar.SECOND, 0);
                    long notifyTime = ReminderDialog.computeReminderTime(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))),
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                    long smsNotifyTime = ReminderDialog.computeReminderTime(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))),
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));

                    // A row is skipped unless one channel qualifies: the app reminder when its
                    // mode is above -1 and its time is after awaitThisTime, or the SMS reminder
                    // under the same terms. A mode that is not above -1 removes that channel
                    // whatever its computed time, so a row with only an SMS reminder is judged by
                    // the SMS time alone.
                    if (!(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) > -1 && notifyTime > awaitThisTime)
                            && !(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) > -1 && smsNotifyTime > awaitThisTime)) {
                        continue;
                    }

                    ContentValues values = new ContentValues();
                    values.put(context.getResources().getString(R.string.tc_reservFromTs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs))));
                    values.put(context.getResources().getString(R.string.tc_reservDurMs), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs))));
                    values.put(context.getResources().getString(R.string.tc_reservation_srvc_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id))));
                    values.put(context.getResources().getString(R.string.tc_reservation_state), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state))));
                    values.put(context.getResources().getString(R.string.tc_reminder_minutes), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
                    values.put(context.getResources().getString(R.string.tc_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
                    values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
                    values.put(context.getResources().getString(R.string.tc_rsv_persons_list), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
                    values.put(context.getResources().getString(R.string.tc_rsv_group_dbId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId))));
                    values.put(context.getResources().getString(R.string.tc_rsv_emp_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_emp_id))));

                    AppointmentRecord apntrec = new AppointmentRecord(ID, values);

                    // Adding at idx, which equals the current size, appends to the list. The break
                    // at 50 means rows beyond the first 50 qualifying ones in start order are not
                    // returned by this call.
                    resultSet.add(idx, apntrec);
                    ++idx;
                    if (idx >= 50) {
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return resultSet;
    }

    /**
     * Inserts one reservation row and returns its new row id. It returns -1 when insertOrThrow
     * throws for any reason, such as a constraint failure; the exception is neither logged nor
     * rethrown.
     */
    public static long insert(ContentValues values, Activity context, DatabaseHelper dbHelper) {
        String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            return db.insertOrThrow(tblName, null, values);
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Imports one record in the format written by serializeAll. Each entry in values is matched to
     * a column by its marker of prefix, index and valPrefix. The text after the first ">"
     * character is decoded with TextCodec and parsed to the column's type. ID goes into the tc_id
     * column and the row is saved through insert. Entries matching no index are ignored, and a
     * later entry with the same index overwrites an earlier one.
     */
    public static void saveFromStrings(Activity context, DatabaseHelper dbHelper, long ID, String[] values, boolean override) {
        ContentValues cvalues = new ContentValues();
        String prefix = context.getResources().getString(R.string.lt);
        String valPrefix = context.getResources().getString(R.string.gt);
        try {
            // The exported id is reused for the new row. The -1 that insert returns on failure is
            // not checked here.
            cvalues.put(context.getResources().getString(R.string.tc_id), ID);
            for (String entry : values) {
                if (entry.startsWith(prefix + 0 + valPrefix)) {
                    // Numeric fields depend on this parsing. The text null, which serializeAll
                    // writes for a missing number, makes new Long throw, and the catch below then
                    // drops the whole record.
                    cvalues.put(context.getResources().getString(R.string.tc_reservFromTs), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 1 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reservDurMs), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 2 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reservation_user_id), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 3 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reservation_srvc_id), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 4 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reservation_state), new Integer(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 5 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reservation_note), TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length())));
                } else if (entry.startsWith(prefix + 6 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reminder_minutes), new Integer(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 7 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reminder_mode), new Integer(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 8 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_progress_note), TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length())));
                } else if (entry.startsWith(prefix + 9 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_sms_reminder_mode), new Integer(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 10 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_reservation_title), TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length())));
                } else if (entry.startsWith(prefix + 11 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_persons_list), TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length())));
                } else if (entry.startsWith(prefix + 12 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_group_dbId), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 13 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_paymentUnit), TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length())));
                } else if (entry.startsWith(prefix + 14 + valPrefix)) {
                    // Double fields arrive as Double's own string form, such as 12.5 or 100.0,
                    // which new Double parses back to the exact same value.
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_paymentTotal), new Double(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 15 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_paymentAdvance), new Double(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 16 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_paymentDeposit), new Double(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 17 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_srvcs), TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length())));
                } else if (entry.startsWith(prefix + 18 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_res_price_id), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 19 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_emp_id), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 20 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_adults_cnt), new Integer(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 21 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_children_cnt), new Integer(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 22 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_price_editable), new Integer(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 23 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_paymentDiscount), new Double(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 24 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                } else if (entry.startsWith(prefix + 25 + valPrefix)) {
                    cvalues.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms), new Long(TextCodec.decode(entry.substring(entry.indexOf(">") + 1, entry.length()))));
                }
            }
        } catch (Exception ignored) {
            // A failure in any one entry discards the entire record instead of saving part of it.
            cvalues = null;
        }
        if (cvalues != null)
            insert(cvalues, context, dbHelper);
    }

    /**
     * Decides whether a proposed booking from eventFrom to eventTo clashes, in three stages that
     * stop at the first conflict. The stages check other OK reservations of the same service on
     * the overlapping days, then all OK reservations of the employee for that service, then the
     * employee's absences. The reservation with the given id is skipped in the first two stages,
     * so an existing booking can be rechecked against the others. On a conflict an alert is shown
     * and a non-zero code is returned.
     */
    public static int checkCollisions(Activity context, DatabaseHelper dbHelper, long id, long eventFrom, long eventTo, long serviceId, long empId) {
        int result = conflictNone;
        String msg = "?";
        // User -9999 with a valid serviceId selects the service-only filter of
        // queryByUserAndService, and eventFrom and eventTo limit it to reservations touching the
        // same local days. If serviceId is -1 or -9999, no id filter applies and every OK
        // reservation on those days is compared.
        ArrayList<AppointmentRecord> reservations = ReservationRepository.queryByUserAndService(-9999, serviceId, context, dbHelper, eventFrom, eventTo, context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));

        Calendar.getInstance();

        for (AppointmentRecord reservation : reservations) {
            if (reservation.getId() == id) {
                continue;
            }
            long savedEventFrom = reservation.getValues().getAsLong(context.getResources().getString(R.string.tc_reservFromTs));
            long savedEventTo = reservation.getValues().getAsLong(context.getResources().getString(R.string.tc_reservDurMs)) + savedEventFrom;
            // The overlap test allows 3 minutes at each edge. The new start plus 180 000 ms must
            // lie strictly inside the saved span, or the new end minus 180 000 ms must, or the new
            // span must enclose the saved one. For example, against saved 10:00–11:00, a new
            // 10:58–11:30 gives 11:01 and 11:27, neither inside, so no conflict. A new 10:30–10:40
            // gives 10:33, inside, so it conflicts.
            if (eventFrom + 180_000L > savedEventFrom && eventFrom + 180_000L < savedEventTo) {
                msg = context.getResources().getString(R.string.alert_reservations_colision);
                result = result | conflictStart;
                break;
            } else if (eventTo - 180_000L > savedEventFrom && eventTo - 180_000L < savedEventTo) {
                msg = context.getResources().getString(R.string.alert_reservations_colision);
                // This is a plain assignment rather than an OR. Because result is still
                // conflictNone here and the codes share the value 1, the outcome is the same.
                result = conflictEnd;
                break;
            } else if (eventFrom <= savedEventFrom && eventTo >= savedEventTo) {
                msg = context.getResources().getString(R.string.alert_reservations_colision);
                // This catches a new span that fully covers a saved one, which the edge tests
                // miss. Against saved 10:10–10:20, a new 10:00–11:00 gives 10:03 and 10:57, both
                // outside, but 10:00 <= 10:10 and 11:00 >= 10:20.
                result = conflictStart | conflictEnd;
                break;
            }
        }

        // A conflict in the first stage returns at once, so the employee and absence stages never
        // run and only one alert is shown.
        if (result != conflictNone) {
            ThemeUtils.showAlert(context, msg);
            return result;
        }

        // With no employee (-1), only the service stage applies.
        if (empId == -1) {
            return result;
        }

        // There is no date filter here: every OK reservation of this employee and service is
        // compared, whatever day it falls on, using the same tolerance and enclosure rules as
        // above.
        reservations = ReservationRepository.findByEmployeeAndService(empId, serviceId, context, dbHelper);
        for (AppointmentRecord reservation : reservations) {
            if (reservation.getId() == id) {
                continue;
            }
            long savedEventFrom = reservation.getValues().getAsLong(context.getResources().getString(R.string.tc_reservFromTs));
            long savedEventTo = reservation.getValues().getAsLong(context.getResources().getString(R.string.tc_reservDurMs)) + savedEventFrom;
            if (eventFrom + 180_000L > savedEventFrom && eventFrom + 180_000L < savedEventTo) {
                msg = context.getResources().getString(R.string.alert_reservations_colision);
                result = result | conflictStart;
                break;
            } else if (eventTo - 180_000L > savedEventFrom && eventTo - 180_000L < savedEventTo) {
                msg = context.getResources().getString(R.string.alert_reservations_colision);
                result = conflictEnd;
                break;
            } else if (eventFrom <= savedEventFrom && eventTo >= savedEventTo) {
                msg = context.getResources().getString(R.string.alert_reservations_colision);
                result = conflictStart | conflictEnd;
                break;
            }
        }

        if (result != conflictNone) {
            ThemeUtils.showAlert(context, msg);
            return result;
        }

        // Absences use their own from and to columns as the saved span, with the same 3-minute
        // edge tolerance and enclosure test. There is no id to skip in this stage.
        ArrayList<ContentValues> absenceValues = AbsenceDb.getAbsencesByEmployee(empId, context, dbHelper);
        for (ContentValues absence : absenceValues) {
            long savedEventFrom = absence.getAsLong(context.getResources().getString(R.string.tc_absence_from_ts));
            long savedEventTo = absence.getAsLong(context.getResources().getString(R.string.tc_absence_to_ts));
            if (eventFrom + 180_000L > savedEventFrom && eventFrom + 180_000L < savedEventTo) {
                msg = context.getResources().getString(R.string.text_employee_absence) + " !";
                result = conflictAbsence;
                break;
            } else if (eventTo - 180_000L > savedEventFrom && eventTo - 180_000L < savedEventTo) {
                msg = context.getResources().getString(R.string.text_employee_absence) + " !";
                result = conflictAbsence;
                break;
            } else if (eventFrom <= savedEventFrom && eventTo >= savedEventTo) {
                msg = context.getResources().getString(R.string.text_employee_absence) + " !";
                result = conflictAbsence;
                break;
            }
        }

        // Unlike the earlier stages, this alert is followed by the shared return, which yields
        // conflictAbsence or conflictNone.
        if (result != conflictNone) {
            ThemeUtils.showAlert(context, msg);
        }

        return result;
    }

    /**
     * Parses a comma-separated id list into Longs in input order, dropping -1 and any token that
     * Long.parseLong rejects; duplicates are kept. Null, empty or blank input gives an empty list.
     * For example, "3,-1,x, 5" yields [3], because " 5" keeps its leading space and fails to
     * parse.
     */
    public static ArrayList<Long> parseIds(String userIds) {
        ArrayList<Long> ids = new ArrayList<>();
        ids.clear();
        if (userIds == null) {
            return ids;
        }
        if (userIds.trim().length() > 0) {
            String[] uids = userIds.trim().split(",");
            for (String userId : uids) {
                try {
                    if (Long.parseLong(userId) != -1) {
                        ids.add(Long.parseLong(userId));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return ids;
    }

    /**
     * Returns the names of the services listed in strServices, one per line, but only when a
     * reservation with reservationId exists; otherwise it returns an empty string. The stored
     * reservation serves only as an existence check, and the names come from strServices, not from
     * the reservation's own services column. Services that ServiceDao cannot find are skipped
     * without leaving a blank line.
     */
    public static String getServiceNames(long reservationId, String strServices, Context context, DatabaseHelper dbHelper) {
        String serviceLabel = "";
        ContentValues reservation = loadValues(reservationId, context, dbHelper);
        if (reservation != null && reservation.size() != 0) {
            ArrayList<SelectedService> services = parseServices(strServices);
            for (int i = 0; i < services.size(); i++) {
                ContentValues service = ServiceDao.getServiceValues(services.get(i).getServiceId(), context, dbHelper);
                if (service == null || service.size() == 0) {
                    continue;
                }
                // The separator is added before each name except the first, so there is no
                // trailing newline. For example, services named A and B give "A\nB".
                if (!serviceLabel.isEmpty()) serviceLabel += "\n";
                serviceLabel += service.getAsString(context.getResources().getString(R.string.tc_srvc_name));
            }
        }
        return serviceLabel;
    }

    /**
     * Builds an HTML payment summary for one reservation, plus two numbers, stored under the keys
     * txt, tot and dsc. The defaults are an empty text and two zeros. They are returned unchanged
     * when the reservation does not exist or when its total, advance and deposit are all zero.
     */
    public static ContentValues getPaymentSummary(long reservationId, Context context, DatabaseHelper dbHelper) {
        ContentValues cv = new ContentValues();
        cv.put("txt", "");
        cv.put("tot", (double) 0);
        cv.put("dsc", (double) 0);
        ContentValues reservation = ReservationRepository.loadValues(reservationId, context, dbHelper);
        if (reservation != null && reservation.size() != 0) {
            // The discount is not part of this test, so a reservation with only a discount set
            // still returns the empty defaults.
            if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) == 0
                    && reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)) == 0
                    && reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)) == 0
            ) {
                return cv;
            }

            // The leading space here, together with the space in the format, puts two spaces
            // between the amount and the unit. For example, 120 with unit X prints as "120  X".
            String currency = " " + reservation.getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit));

            // Whole numbers print without decimals and other values with two, decided by the test
            // value % 1 == 0. So 120.0 prints as 120 and 99.5 as 99.50, with the decimal separator
            // of the default locale.
            String priceFormat = "%.2f %s";
            if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) % 1 == 0) {
                priceFormat = "%.0f %s";
            }
            String payment = "<i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_PriceC) + "</i>&nbsp;&nbsp;";
            payment += String.format(Locale.getDefault(), priceFormat, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)), currency);
            payment += "<br>";

            payment += "<i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_DiscountC) + "</i>&nbsp;&nbsp;";
            // A zero discount leaves its label with no amount after it. A non-zero discount uses
            // the same whole-or-two-decimals rule.
            if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) != 0) {
                priceFormat = "%.2f %s";
                if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) % 1 == 0) {
                    priceFormat = "%.0f %s";
                }
                payment += String.format(Locale.getDefault(), priceFormat, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)), currency);
            }
            payment += "<br>";

            priceFormat = "%.2f %s";
            if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)) % 1 == 0) {
                priceFormat = "%.0f %s";
            }
            payment += "<i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_paymentAdvanceC) + "</i>&nbsp;&nbsp;";
            payment += String.format(Locale.getDefault(), priceFormat, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)), currency);
            payment += "<br>";

            priceFormat = "%.2f %s";
            // The rest to pay is total minus discount minus advance; the deposit is shown
            // separately and not subtracted. For example, 100 − 10 − 25.5 = 64.5, printed as
            // 64.50. The result is not clamped, so a discount and advance larger than the total
            // print a negative rest.
            double rest = reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) -
                    reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) -
                    reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance));
            if (rest % 1 == 0) {
                priceFormat = "%.0f %s";
            }
            payment += "<i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_paymentRestC) + "</i>&nbsp;&nbsp;";
            payment += String.format(Locale.getDefault(), priceFormat, rest, currency);
            payment += "<br>";

            priceFormat = "%.2f %s";
            if (reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)) % 1 == 0) {
                priceFormat = "%.0f %s";
            }
            payment += "<i style=\"color: #9c9c9c;\">" + context.getResources().getString(R.string.text_paymentDepositC) + "</i>&nbsp;&nbsp;";
            payment += String.format(Locale.getDefault(), priceFormat, reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)), currency);

            cv.put("txt", payment);

            // tot and dsc are filled only when the reservation's unit equals the first configured
            // payment unit, taken as the text before the first space or comma of the config value.
            // For example, a config of "USD, EUR" gives USD, so a reservation in EUR keeps tot and
            // dsc at 0 while txt is still filled.
            if (reservation.getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit)).trim()
                    .equals(DbSetup.readConfigValue(context, context.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim())
            ) {
                cv.put("tot", reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)));
                cv.put("dsc", reservation.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)));
            }

        }
        return cv;
    }

    /**
     * Deletes non-cache reservations that ended more than purge days ago, judged by calendar day.
     * Each end time is moved to 23:50:01 of its local day and compared with today's 00:00:01 minus
     * purge days. A purge of 0 or less does nothing.
     */
    public static void deleteOld(Activity context, DatabaseHelper dbHelper, int purge) {
        if (purge<=0) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        // For example, purge 30 gives a cut-off of 00:00:01 thirty days ago. A reservation ending
        // at any time on the 31st day back maps to 23:50:01 of that day, which is before the
        // cut-off, so it is deleted. One ending on the 30th day back maps to 23:50:01 of that day,
        // which is later, so it is kept.
        c.add(Calendar.DAY_OF_MONTH, purge*-1);
        long since=c.getTimeInMillis();

        String tblName = context.getResources().getString(R.string.db_tbl_reservation);
        String whereClause = context.getResources().getString(R.string.tc_reservation_state) + " <> ? ";
        String[] whereArgs = new String[]{"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};
        String[] columns = new String[]{
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_reservFromTs),
                context.getResources().getString(R.string.tc_reservDurMs)
        };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblName, columns, whereClause, whereArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // c is reused here: after since has been captured, it holds each row's end time in
                // turn.
                c.setTimeInMillis(
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs)))
                                + cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs)))
                );
                c.set(Calendar.SECOND, 1);
                c.set(Calendar.MINUTE, 50);
                c.set(Calendar.HOUR_OF_DAY, 23);
                // Deletion goes through deleteById, one statement per expired row while the cursor
                // is still open, and each call writes a new sync timestamp.
                if (c.getTimeInMillis()<since){
                    deleteById(
                            cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))),
                            context,dbHelper);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Deletes every reservation whose rdb id is -1, which is the value resetRdbIds writes into all
     * rows. It sends no reminder actions and records no sync timestamp.
     */
    public static void deleteUnsaved(Activity context, DatabaseHelper dbHelper) {
        String pTblName = context.getResources().getString(R.string.db_tbl_reservation);
        String whereClause = context.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = new String[]{"-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(pTblName, whereClause, whereArgs);
    }

    /**
     * Parses a comma-separated list of id:count:value entries into SelectedService objects, in
     * input order. Entries with fewer than two parts are skipped, a count or value that is missing
     * or fails to parse becomes -1, and only ids above 0 are kept. For example,
     * "4:2:15.5,x:1,7:3,9" gives (4, 2, 15.5) and (7, 3, -1): x fails to parse and 9 has only one
     * part.
     */
    public static ArrayList<SelectedService> parseServices(String ssrvc) {
        ArrayList<SelectedService> services = new ArrayList<>();
        // ssrvc must not be null, since split is called on it directly. An empty string yields one
        // empty token, which has one part and is skipped.
        String[] strServices = ssrvc.split(",");
        int srcSrvcIdx = 0;
        for (String strService : strServices) {
            String[] parts = strService.split(":");
            if (parts.length < 2) {
                continue;
            }
            long id = -1;
            try {
                id = Long.parseLong(parts[0]);
            } catch (Exception ignored) {
            }
            int cnt = -1;
            try {
                cnt = Integer.parseInt(parts[1]);
            } catch (Exception ignored) {
            }
            double value = -1;
            try {
                // With only two parts, parts[2] is out of range. That exception is caught like a
                // parse error, so value stays -1.
                value = Double.parseDouble(parts[2]);
            } catch (Exception ignored) {
            }
            // An id of 0 or below, including the -1 left by a failed parse, drops the entry even
            // if its count and value parsed.
            if (id > 0) {
                services.add(srcSrvcIdx, new SelectedService(id, cnt, value));
                ++srcSrvcIdx;
            }
        }
        return services;
    }

    /**
     * Writes the given columns to the row with this _id; columns absent from values keep their
     * stored data. It returns true once update returns, even when no row has this id, and sends no
     * reminder or sync notifications.
     */
    public static boolean update(long ID, ContentValues values, Activity context, DatabaseHelper dbHelper) {
        String pTblName = context.getResources().getString(R.string.db_tbl_reservation);
        String whereClause = "_id" + " = ?";
        String[] whereArgs = new String[]{"" + ID};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(pTblName, values, whereClause, whereArgs);
        return true;
    }
}
