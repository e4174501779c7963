/*
 * Reads and writes rows of the employee table through a DatabaseHelper, taking every table and
 * column name from string resources, and turns those rows into display names, contact flags and
 * text export entries. Loaders return ContentValues keyed by those column names, either alone or
 * wrapped with the row id in an AppointmentRecord. The naming, flag and export methods build on
 * loadBasicRecord, loadAllBasic and loadFullRecord. exportEntries and importEntries share a tagged
 * field layout in which indices 0 to 7 stand for surname, name, label, phone, e-mail, note,
 * enabled and phonebook id. resetRdbIds marks every row with an rdb id of -1 and deleteUnsynced
 * removes rows still carrying it, so any row meant to survive must get a new rdb id between the
 * two calls.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

//******************************************************************************
public class EmployeeDb {
    /**
     * Key column name used by the loaders and exportEntries; deleteEmployee and updateEmployee
     * write the same name literally instead of reading this field, so changing the field alone
     * leaves those two matching the old column.
     */
    static String idColumn = "_id";

    //--------------------------------------------------------------------------
    // Returns bit 0x01 if the employee has a phone number, bit 0x02 if an e-mail.
    public static int contactFlags( long employeeId, Context ctx, DatabaseHelper db) {
        // A negative id or an id with no row returns 0 without reading any field.
        int ccFlags = 0x00;
        ContentValues rec;

        if( employeeId < 0)
                return ccFlags;

            // loadFullRecord returns an empty ContentValues rather than null for an unknown id, so
            // the size test is what catches that case.
            rec = loadFullRecord( employeeId, ctx, db);
            if( rec == null || rec.size() == 0)
                return ccFlags;

        String tc_emp_tel_no = ctx.getResources().getString(R.string.tc_emp_tel_no);
        // A null column and an empty string both count as absent. Example: phone 12345 and no
        // e-mail give 0x01; both present give 0x03.
        if (!Objects.toString(rec.getAsString(tc_emp_tel_no), "").isEmpty())
            ccFlags |= 0x01;

        String tc_emp_email = ctx.getResources().getString(R.string.tc_emp_email);
        if (!Objects.toString(rec.getAsString(tc_emp_email), "").isEmpty())
            ccFlags |= 0x02;

	    return( ccFlags);
    }

    //-------------------------------------------------------------------------
    public static void resetRdbIds( Activity activity, DatabaseHelper db) {
        String tbl = activity.getResources().getString(R.string.tbl_employee);
        ContentValues val = new ContentValues();
        // With null where arguments the update touches every employee row, so after this call all
        // rows carry -1 until something assigns a new value, and a following deleteUnsynced would
        // remove every row still left at -1.
        val.put( activity.getResources().getString(R.string.tc_rdb_id), -1);
        db.getWritableDatabase().update( tbl, val, null, null);
    }

    //========================================================================
    //                     Delete records/tables
    //                           Public
    //------------------------------------------------------------------------
    // Delete all records from a table.
    public static boolean deleteAll( Activity context, DatabaseHelper db) {
        String table_s = context.getResources().getString(R.string.tbl_employee);
        // A null where clause deletes every row and delete returns the number removed, so the
        // result is true even when the table was already empty.
        int nDeleted = db.getWritableDatabase().delete( table_s, null, null);
        return(nDeleted >= 0);
    }
    //========================================================================
    public static boolean deleteEmployee( long id, Activity context, DatabaseHelper db) {
        String table_s = context.getResources().getString(R.string.tbl_employee);
        // The id is bound to the placeholder as a string argument rather than written into the SQL
        // text.
        String[] whereArgs = { ""+id};

        // Any associated dependencies must also be deleted...
        AbsenceDb.deleteByEmployee( id, context, db);
        // Absence and reservation rows for this id are removed before the employee row, and the
        // method returns true whether or not any row matched, so callers cannot tell an unknown id
        // from a deleted one.
        ReservationRepository.deleteByEmployee( id, context, db);

        db.getWritableDatabase().delete( table_s,
                "_id = ?",
                whereArgs);
        return true;
    }
    //-------------------------------------------------------------------------
    // Create database transfer entries from a list of Employee database records
    public static ArrayList<String> exportEntries(Activity context, DatabaseHelper db) {
        // One string per employee, in the order the unsorted id query returns them.
        ArrayList<String> entries = new ArrayList<String>();

        String table_s = context.getResources().getString(R.string.tbl_employee);
        String sectionName = context.getResources().getString(R.string.a23f);
        String[] cols = {
                idColumn
        };
        // Only ids are read here; each row's fields come from a separate loadFullRecord call per
        // employee.
        Cursor cursor = db.getWritableDatabase().query( table_s, cols, null, null, null, null, null, null);

        int i_row;

        String lt_tag_s = context.getResources().getString(R.string.lt);
        String nlt_tag_s = context.getResources().getString(R.string.nlt);
        String gt_tag_s = context.getResources().getString(R.string.gt);
        String dr_tag_s = context.getResources().getString(R.string.dr);
        String ndr_tag_s = context.getResources().getString(R.string.ndr);

        // The section header goes in front of the first record only: after each row the
        // accumulator is reset to an empty string, so later entries start directly with the record
        // open tag.
        String startRecord_s = context.getResources().getString(R.string.ltt) + sectionName + context.getResources().getString(R.string.nltt);
        if( cursor != null && cursor.moveToFirst()) {
            for( i_row = 0; ; i_row++) {
                Long id = new Long( cursor.getLong( cursor.getColumnIndex( idColumn)));
                startRecord_s += (dr_tag_s + id + gt_tag_s);
                ContentValues values = EmployeeDb.loadFullRecord( id, context, db);
                AppointmentRecord eRec = new AppointmentRecord( id, values);

                // An absent text column is exported as an empty field.
                startRecord_s += (lt_tag_s + 0 + gt_tag_s + TextCodec.encode(Objects.toString(eRec.getValues().getAsString(context.getResources().getString(R.string.tc_emp_surname)), "")) + nlt_tag_s + 0 + gt_tag_s);
                startRecord_s += (lt_tag_s + 1 + gt_tag_s + TextCodec.encode(Objects.toString(eRec.getValues().getAsString(context.getResources().getString(R.string.tc_emp_name)), "")) + nlt_tag_s + 1 + gt_tag_s);
                startRecord_s += (lt_tag_s + 2 + gt_tag_s + TextCodec.encode(Objects.toString(eRec.getValues().getAsString(context.getResources().getString(R.string.tc_emp_label)), "")) + nlt_tag_s + 2 + gt_tag_s);
                startRecord_s += (lt_tag_s + 3 + gt_tag_s + TextCodec.encode(Objects.toString(eRec.getValues().getAsString(context.getResources().getString(R.string.tc_emp_tel_no)), "")) + nlt_tag_s + 3 + gt_tag_s);
                startRecord_s += (lt_tag_s + 4 + gt_tag_s + TextCodec.encode(Objects.toString(eRec.getValues().getAsString(context.getResources().getString(R.string.tc_emp_email)), "")) + nlt_tag_s + 4 + gt_tag_s);
                startRecord_s += (lt_tag_s + 5 + gt_tag_s + TextCodec.encode(Objects.toString(eRec.getValues().getAsString(context.getResources().getString(R.string.tc_emp_note)), "")) + nlt_tag_s + 5 + gt_tag_s);
                // Fields 6 and 7 are integers turned into text before encoding; importEntries
                // parses them back into Integer, and a value that does not parse makes it drop the
                // whole record.
                startRecord_s += (lt_tag_s + 6 + gt_tag_s + TextCodec.encode("" + eRec.getValues().getAsInteger(context.getResources().getString(R.string.tc_emp_enabled))) + nlt_tag_s + 6 + gt_tag_s);
                startRecord_s += (lt_tag_s + 7 + gt_tag_s + TextCodec.encode("" + eRec.getValues().getAsInteger(context.getResources().getString(R.string.tc_emp_phonebook_id))) + nlt_tag_s + 7 + gt_tag_s);

                // The record close tag ends the entry. With an empty table the cursor never
                // reaches a first row, and an empty list is returned with no header.
                startRecord_s += (ndr_tag_s);
                // i_row always equals the list size at this point, so inserting at that index
                // appends.
                entries.add( i_row, startRecord_s);

                if( !cursor.moveToNext())
                    break;
                else
                    startRecord_s = "";
            }
        }
        if( cursor != null)
            cursor.close();

        return( entries);
    }


    //------------------------------------------------------------------------
    public static String getDisplayName( long id, Context ctx, DatabaseHelper db) {
        String result = "";

        // An unknown id gives an empty row from loadBasicRecord and so the placeholder ?, the same
        // result as a row whose name columns are all empty.
        ContentValues row = loadBasicRecord( id, ctx, db);
        if( row == null || row.size() == 0)
            return( "?");

        // Preference order: label, then surname followed by a space and the name, then the name
        // alone, then ?. Example: empty label, surname Smith and name Ann give Smith Ann; only
        // name Ann gives Ann.
        result = row.getAsString(ctx.getResources().getString(R.string.tc_emp_label));
        if( result == null || result.isEmpty()) {
            String surname = row.getAsString(ctx.getResources().getString(R.string.tc_emp_surname));
            if( surname == null || surname.isEmpty())
                result = row.getAsString(ctx.getResources().getString(R.string.tc_emp_name));
            else {
                result = surname;
                if( !result.isEmpty())
                    result += " ";
                // A null name after a non-empty surname leaves the surname followed by a trailing
                // space.
                result += Objects.toString(row.getAsString(ctx.getResources().getString(R.string.tc_emp_name)), "");
            }
        }
        if( result == null || result.isEmpty())
            result = "?";

        return( result);
    }

    //-------------------------------------------------------------------------
    public static HashMap<Long, String> getNameMap( Context ctx, DatabaseHelper db) {
        HashMap<Long, String> result = new HashMap<Long, String>();
        String name;
        // Built from loadAllBasic, so only the id and the four basic columns of each row are read.
        ArrayList<AppointmentRecord> eList = EmployeeDb.loadAllBasic( ctx, db);
        for( AppointmentRecord eRec : eList) {
            name = eRec.getValues().getAsString(ctx.getResources().getString(R.string.tc_emp_label));
            // Unlike getDisplayName, an empty surname adds no space, so an employee with only a
            // name maps to the bare name.
            if( name == null || name.isEmpty()) {
                name = Objects.toString(eRec.getValues().getAsString(ctx.getResources().getString(R.string.tc_emp_surname)), "");
                if( !name.isEmpty())
                    name += " ";
                name += Objects.toString(eRec.getValues().getAsString(ctx.getResources().getString(R.string.tc_emp_name)), "");
            }
            // Employees whose label, surname and name are all empty are left out of the map rather
            // than mapped to ?, so callers must handle ids with no entry.
            if( name == null || name.isEmpty())
                continue;
            result.put( eRec.getId(), name);
        }
        return( result);
    }

    //========================================================================
    //                     Load records
    //                       Public
    //------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    // Returns an entire employee record with all field values/
    public static ContentValues loadFullRecord( long id, Context context, DatabaseHelper db) {
        // Stays empty, not null, when no row has this id; contactFlags checks for size 0 to detect
        // a missing employee.
        ContentValues row = new ContentValues();
        String table_s = context.getResources().getString(R.string.tbl_employee);
        // All columns are fetched but only the eight named below are copied; the id itself is not
        // put into the returned values.
        String[] columns = { "*" };
        String where_s = idColumn + " = ?";
        String[] whereArg_s = new String[1];
        whereArg_s[0] = "" + id;
        Cursor cursor = db.getWritableDatabase().query( table_s, columns, where_s, whereArg_s,null, null, null, null);

        if( cursor != null && cursor.moveToFirst()) {
            row.put( context.getResources().getString(R.string.tc_emp_surname), cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_surname))));
            row.put( context.getResources().getString(R.string.tc_emp_name),cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_name))));
            row.put( context.getResources().getString(R.string.tc_emp_label), cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_label))));
            row.put( context.getResources().getString(R.string.tc_emp_tel_no), cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_tel_no))));
            row.put( context.getResources().getString(R.string.tc_emp_email), cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_email))));
            row.put( context.getResources().getString(R.string.tc_emp_note), cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_note))));
            // The phonebook id is copied as an int; every other column, enabled included, is
            // copied as a string.
            row.put( context.getResources().getString(R.string.tc_emp_phonebook_id), cursor.getInt( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_phonebook_id))));
            row.put( context.getResources().getString(R.string.tc_emp_enabled), cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_enabled))));
        }
        // The cursor is closed on both the found and the not-found path.
        if( cursor != null)
            cursor.close();

        return( row);
    }

    //-------------------------------------------------------------------------
    // A limited-purpose method returning name and enabled values only
    public static ContentValues loadBasicRecord( long id, Context ctx, DatabaseHelper db) {
        // Same empty-on-miss result as loadFullRecord, but only surname, name, label and enabled
        // are queried and copied, which covers every column getDisplayName and getNameByMode read.
        ContentValues row = new ContentValues();
        String table_s = ctx.getResources().getString(R.string.tbl_employee);
        String[] columns = {
                ctx.getResources().getString(R.string.tc_emp_surname),
                ctx.getResources().getString(R.string.tc_emp_name),
                ctx.getResources().getString(R.string.tc_emp_label),
                ctx.getResources().getString(R.string.tc_emp_enabled)
            };
        String where_s = idColumn + " = ?";
        String[] whereArg_s = new String[1];
        whereArg_s[0] = "" + id;
        Cursor cursor = db.getWritableDatabase().query( table_s, columns, where_s, whereArg_s,null, null, null, null);

        if( cursor != null && cursor.moveToFirst()) {
            row.put( ctx.getResources().getString(R.string.tc_emp_surname), cursor.getString( cursor.getColumnIndex( ctx.getResources().getString(R.string.tc_emp_surname))));
            row.put( ctx.getResources().getString(R.string.tc_emp_name),cursor.getString( cursor.getColumnIndex( ctx.getResources().getString(R.string.tc_emp_name))));
            row.put( ctx.getResources().getString(R.string.tc_emp_label), cursor.getString( cursor.getColumnIndex( ctx.getResources().getString(R.string.tc_emp_label))));
            row.put( ctx.getResources().getString(R.string.tc_emp_enabled), cursor.getString( cursor.getColumnIndex( ctx.getResources().getString(R.string.tc_emp_enabled))));
        }
        if( cursor != null)
            cursor.close();

        return( row);
    }
    //-------------------------------------------------------------------------
    // Returns a list of all ids and field values for all employees in the db,
    // sorted by label, surname and name.
    public static ArrayList<AppointmentRecord> loadAllRecords(int selBy_i, Activity context, DatabaseHelper db) {
        ArrayList<AppointmentRecord> emp = new ArrayList<AppointmentRecord>();
        AppointmentRecord eRec;

        String table_s = context.getResources().getString(R.string.tbl_employee);
        String[] columns = { "*" };
        // In SQL the NOCASE collation attaches to the name term only; label and surname use their
        // default collation. Rows sort by label first, ties by surname, then by name.
        String order_s = context.getResources().getString(R.string.tc_emp_label)
                         + ","
                         + context.getResources().getString(R.string.tc_emp_surname)
                         + ","
                         + context.getResources().getString(R.string.tc_emp_name)
                         + " COLLATE NOCASE ASC";
        Cursor cursor = db.getWritableDatabase().query( table_s, columns, null, null, null, null, order_s, null);

        if( cursor != null && cursor.moveToFirst()) {
            for( int i_ls = 0; ; i_ls++) {
                // Each pass copies the id plus eight columns; the loop ends when moveToNext fails,
                // and an empty table returns an empty list.
                Long id = new Long( cursor.getLong(cursor.getColumnIndex(idColumn)));
                ContentValues values = new ContentValues();

                values.put( context.getResources().getString(R.string.tc_emp_surname),
                            cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_surname))));
                values.put( context.getResources().getString(R.string.tc_emp_name),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_name))));
                values.put( context.getResources().getString(R.string.tc_emp_label),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_label))));
                values.put( context.getResources().getString(R.string.tc_emp_tel_no),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_tel_no))));
                values.put( context.getResources().getString(R.string.tc_emp_email),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_email))));
                values.put( context.getResources().getString(R.string.tc_emp_note),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_note))));
                values.put( context.getResources().getString(R.string.tc_emp_phonebook_id),
                        cursor.getInt( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_phonebook_id))));
                values.put( context.getResources().getString(R.string.tc_emp_enabled),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_enabled))));
                eRec = new AppointmentRecord( id, values);

                emp.add(i_ls, eRec);

                if( !cursor.moveToNext())
                    break;
            }
        }
        if( cursor != null)
            cursor.close();

        return( emp);
    }
 	/**
 	 * Mode 0 gives the surname only, 1 the name only, 2 "surname name" with a space. Any other
 	 * mode joins surname and name with no space, e.g. "SN". An unknown id, or -1, gives "".
 	 */
 	public static String getNameByMode( Context ctx, DatabaseHelper db, long id, int mode) {
		String result = "";
		
		// Reuses loadBasicRecord, so an unknown id gives an empty row and the empty result.
		ContentValues row = EmployeeDb.loadBasicRecord( id, ctx, db);
		if( row == null || row.size() == 0)
			return( result);
        // Modes other than 1 start from the surname and modes other than 0 then append the name,
        // so mode 3 with Smith and Ann gives SmithAnn.
        if( mode != 1)
            result = Objects.toString(row.getAsString(ctx.getResources().getString(R.string.tc_emp_surname)), "");

        if( mode != 0) {
            // The space is added only after a non-empty surname, so mode 2 with no surname and
            // name Ann gives Ann with no leading space.
            if( mode == 2 && !result.isEmpty())
                result += " ";
            result += Objects.toString(row.getAsString(ctx.getResources().getString(R.string.tc_emp_name)), "");
        }
        return( result);
	}

    //-------------------------------------------------------------------------
    // Returns an ArrayList of employee names (the short version without all details)
    public static ArrayList<AppointmentRecord> loadAllBasic( Context context, DatabaseHelper db) {
        ArrayList<AppointmentRecord> emp = new ArrayList<AppointmentRecord>();
        AppointmentRecord eRec;

        String table_s = context.getResources().getString(R.string.tbl_employee);
        // Reads the id and four columns only, in the same sort order as loadAllRecords, so
        // getNameMap sees employees ordered by label, surname and name.
        String[] columns = {
                idColumn,
                context.getResources().getString(R.string.tc_emp_surname),
                context.getResources().getString(R.string.tc_emp_name),
                context.getResources().getString(R.string.tc_emp_label),
                context.getResources().getString(R.string.tc_emp_enabled)
        };
        String order_s = context.getResources().getString(R.string.tc_emp_label)
                        + ","
                        + context.getResources().getString(R.string.tc_emp_surname)
                        + ","
                        + context.getResources().getString(R.string.tc_emp_name)
                        + " COLLATE NOCASE ASC";
        Cursor cursor = db.getWritableDatabase().query( table_s, columns, null, null, null, null, order_s, null);

        if( cursor != null && cursor.moveToFirst()) {
            for( int i_ls = 0; ; i_ls++) {
                Long id = new Long( cursor.getLong(cursor.getColumnIndex(idColumn)));
                ContentValues row = new ContentValues();

                row.put( context.getResources().getString(R.string.tc_emp_surname),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_surname))));
                row.put( context.getResources().getString(R.string.tc_emp_name),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_name))));
                row.put( context.getResources().getString(R.string.tc_emp_label),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_label))));
                row.put( context.getResources().getString(R.string.tc_emp_enabled),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_emp_enabled))));
                eRec = new AppointmentRecord( id, row);

                emp.add(i_ls, eRec);

                if( !cursor.moveToNext())
                    break;
            }
        }
        if( cursor != null)
            cursor.close();

        return( emp);
    }
    //========================================================================
    //                          Save records
    //                            Public
    //-------------------------------------------------------------------------
    // Creates a new employee record in the database using values from
    // the ContentValues array. Returns a new ID.
    public static long insertEmployee( ContentValues row, Activity context, DatabaseHelper db) {
        String table_s = context.getResources().getString(R.string.tbl_employee);
        // insertOrThrow reports failure by throwing SQLException, which is not caught here and
        // reaches the caller. When row carries an _id, as importEntries supplies, that value
        // becomes the key of the new row.
        long id = db.getWritableDatabase().insertOrThrow( table_s,null, row);
        return id;
    }
    //------------------------------------------------------------------------
    // Updates an existing employee record using the values from a ContentValues array.
    public static boolean updateEmployee( long id, ContentValues row, Activity context, DatabaseHelper db) {
        String table_s = context.getResources().getString(R.string.tbl_employee);
        String where_s = "_id = ?";
        String[] whereArg_s = new String[1];
        whereArg_s[0] = "" + id;
        // Only the columns present in row are changed, and the method returns true whether or not
        // a row with this id existed.
        db.getWritableDatabase().update( table_s, row, where_s, whereArg_s);
        return true;
    }

    //------------------------------------------------------------------------
    public static void importEntries( Activity context, DatabaseHelper db, long entryCount, String[] entries, boolean itemsExist) {
        ContentValues row = new ContentValues(); ;
        String col;

        String lt_tag_s = context.getResources().getString(R.string.lt);
        String gt_tag_s = context.getResources().getString(R.string.gt);
        String val;

        try {
            // entryCount becomes the key of the new row, so the caller chooses the employee id
            // rather than the database.
            row.put( idColumn, entryCount);
            for( String s : entries) {
                // Each entry picks its column by its leading lt tag, index and gt tag, and its
                // value is everything after the first > character; entries with any other prefix
                // are skipped. Example: an entry with index 3 fills the phone column with the
                // decoded rest of the string.
                if( s.startsWith( lt_tag_s+0+gt_tag_s)) {
                    col = context.getResources().getString(R.string.tc_emp_surname);
                    val = s.substring( s.indexOf(">")+1, s.length());
                }
                else {
                    if( s.startsWith( lt_tag_s+1+gt_tag_s)) {
                        col = context.getResources().getString(R.string.tc_emp_name);
                        val = s.substring( s.indexOf(">")+1, s.length());
                    }
                    else {
                        if( s.startsWith( lt_tag_s+2+gt_tag_s)) {
                            col = context.getResources().getString(R.string.tc_emp_label);
                            val = s.substring( s.indexOf(">")+1, s.length());
                        }
                        else {
                            if( s.startsWith( lt_tag_s+3+gt_tag_s)) {
                                col = context.getResources().getString(R.string.tc_emp_tel_no);
                                val = s.substring( s.indexOf(">")+1, s.length());
                            }
                            else {
                                if( s.startsWith( lt_tag_s+4+gt_tag_s)) {
                                    col = context.getResources().getString(R.string.tc_emp_email);
                                    val = s.substring( s.indexOf(">")+1, s.length());
                                }
                                else {
                                    if( s.startsWith( lt_tag_s+5+gt_tag_s)) {
                                        col = context.getResources().getString(R.string.tc_emp_note);
                                        val = s.substring( s.indexOf(">")+1, s.length());
                                    }
                                    else {
                                        if( s.startsWith( lt_tag_s+6+gt_tag_s)) {
                                            col = context.getResources().getString(R.string.tc_emp_enabled);
                                            // Fields 6 and 7 are decoded and parsed as integers; a
                                            // non-numeric value throws, the catch discards the
                                            // whole row and nothing is inserted for this employee.
                                            Integer i_enabled = new Integer( TextCodec.decode( s.substring(s.indexOf(">")+1, s.length())));
                                            row.put( col, i_enabled);
                                            continue;
                                        }
                                        else {
                                            if( s.startsWith( lt_tag_s+7+gt_tag_s)) {
                                                col = context.getResources().getString(R.string.tc_emp_phonebook_id);
                                                Integer i_pbId = new Integer( TextCodec.decode( s.substring(s.indexOf(">")+1, s.length())));
                                                row.put( col, i_pbId);
                                                continue;
                                            }
                                            else
                                                continue;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Text fields reach this line with col and val set by one branch above, and are
                // stored after TextCodec.decode, just as exportEntries writes them through
                // TextCodec.encode.
                row.put( col, TextCodec.decode(val));
            }
        }
        catch(Exception e) {
            // Any exception while parsing leaves row null, so a partly built record is never
            // inserted.
            row = null;
        }
        // The insert sits outside the try, so a database error from insertOrThrow reaches the
        // caller instead of being caught.
        if( row != null)
            EmployeeDb.insertEmployee( row, context, db);
    }

    //========================================================================
    //
    // Delete all employee records whose rdb_id is -1.
    //------------------------------------------------------------------------
    public static void deleteUnsynced( Activity context, DatabaseHelper db) {
        String table_s = context.getResources().getString(R.string.tbl_employee);
        // These are the rows resetRdbIds marked that nothing has given a new rdb id since.
        String where_s = context.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArg_s = new String[1];
        whereArg_s[0] = "-1";
        db.getWritableDatabase().delete( table_s, where_s, whereArg_s);
    }

}
