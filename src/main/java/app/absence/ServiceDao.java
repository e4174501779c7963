/*
 * Static helpers for the service table, with every table and column name taken from string
 * resources: delete, read one row or all rows, insert and update, plus a text export and import
 * pair. exportServices writes each row as eight fields indexed 0 to 7, in the order name, note,
 * is_default, enabled, charge_type, price, charge_per and child_discount, with each value passed
 * through TextCodec.encode. importServices matches the same index prefixes, decodes the values and
 * inserts a row under the given id. Every method opens the database through getWritableDatabase,
 * and each cursor it queries is closed before returning.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

public class ServiceDao {


    /**
     * Deletes every row of the table; the result is true only when exactly one row was removed, so
     * an empty table and a table of several rows both give false.
     */
    public static boolean deleteAll(Activity activity,DatabaseHelper db){
        String table;
        table = activity.getResources().getString(R.string.db_tbl_service);

        // A null where clause makes SQLiteDatabase.delete remove all rows and return how many it
        // removed.
        int nResult = db.getWritableDatabase().delete(table ,
                null, null );
        if(nResult == 1) return true;
        return false;
    }

    /**
     * Deletes the row whose _id equals recordId; the result is true whether or not a row matched.
     */
    public static boolean deleteById(long recordId, Activity activity,DatabaseHelper db){

        String table = activity.getResources().getString(R.string.db_tbl_service);
        String theSel = "";
        String[] whereArgs = new String[1];
        whereArgs[0] = "" + recordId;
        theSel = "_id = ?" ;

        db.getWritableDatabase().delete(table ,
                theSel, whereArgs );


        return true;
    }

    /**
     * Builds one string per service row, in cursor order, or returns null when the cursor is null
     * or the table has no rows, unlike getAllServices, which returns an empty list.
     */
    public static ArrayList<String> exportServices(Activity activity,DatabaseHelper db) {
        ArrayList<String> serviceValues = new ArrayList<String>();
        String table;
        table = activity.getResources().getString(R.string.db_tbl_service);
        String sectionName = activity.getResources().getString(R.string.a21f);
        String cols[] = new String[1];
        cols[0] = activity.getResources().getString(R.string.tc_id);

        // Only the id column is queried; each row's values are then fetched by getServiceValues,
        // one extra query per row.
        Cursor c = db.getWritableDatabase().query(table,		//The table to query
                cols,
                null,
                null,
                null,		//group by
                null,		//filter by row groups,
                null,		//the sort order optional
                null		//limit
        );
        String ltt = activity.getResources().getString(R.string.ltt);
        String nltt = activity.getResources().getString(R.string.nltt);
        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt  = activity.getResources().getString(R.string.gt);
        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);
        String header = ltt + sectionName + nltt;

        if (c != null && c.moveToFirst()) {
            int rowIdx = 0;
            do {
                int idx = 0;
                // The id is read by column name from the one-column cursor.
                Long id = new Long(c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                // Each record is dr, the id and gt, then for each field lt, index and gt, the
                // encoded value, nlt, index and gt again, and finally ndr.
                String etd = header;
                etd += dr;
                etd += id;
                etd += gt;
                ContentValues origValues = getServiceValues(
                        id, activity,db);
                // The loaded values are wrapped in a record and read back through getValues.
                AppointmentRecord r = new AppointmentRecord(id,origValues);
                etd += lt;
                etd += idx;
                etd += gt;
                // The empty-string concatenation turns a missing value into the text "null" before
                // encoding.
                etd += TextCodec.encode(""+r.getValues().getAsString(activity.getResources().getString(R.string.tc_srvc_name)));
                etd += nlt;
                etd += idx;
                etd += gt;
                // idx counts from 0 to 7, one step per field, and must follow the order that
                // importServices matches.
                idx++;
                etd += lt;
                etd += idx;
                etd += gt;
                etd += TextCodec.encode(""+r.getValues().getAsString(activity.getResources().getString(R.string.tc_srvc_note)));
                etd += nlt;
                etd += idx;
                etd += gt;
                idx++;
                etd += lt;
                etd += idx;
                etd += gt;
                etd += TextCodec.encode(""+r.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_srvc_is_default)));
                etd += nlt;
                etd += idx;
                etd += gt;
                idx++;
                etd += lt;
                etd += idx;
                etd += gt;
                etd += TextCodec.encode(""+r.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_enabled)));
                etd += nlt;
                etd += idx;
                etd += gt;
                idx++;
                etd += lt;
                etd += idx;
                etd += gt;
                etd += TextCodec.encode(""+r.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_charge_type)));
                etd += nlt;
                etd += idx;
                etd += gt;
                idx++;
                etd += lt;
                etd += idx;
                etd += gt;
                // Price is index 5 and the only Double field; the other numeric fields are read as
                // Integer.
                etd += TextCodec.encode(""+r.getValues().getAsDouble(activity.getResources().getString(R.string.tc_srvc_price)));
                etd += nlt;
                etd += idx;
                etd += gt;
                idx++;
                etd += lt;
                etd += idx;
                etd += gt;
                etd += TextCodec.encode(""+r.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_charge_per)));
                etd += nlt;
                etd += idx;
                etd += gt;
                idx++;
                etd += lt;
                etd += idx;
                etd += gt;
                etd += TextCodec.encode(""+r.getValues().getAsInteger(
                        activity.getResources().getString(R.string.tc_srvc_child_discount)));
                etd += nlt;
                etd += idx;
                etd += gt;

                // Adding at rowIdx, which always equals the current size, appends the record.
                serviceValues.add(rowIdx,(etd + ndr));
                rowIdx++;
                // the header goes before the first record only
                header = "";

            } while(c.moveToNext());
        }else serviceValues=null;
        if(c != null) c.close();
        return serviceValues;
    }





    /**
     * Returns the eight service columns of the row with this id, or an empty ContentValues when no
     * row matches; the id itself is not copied.
     */
    public static ContentValues getServiceValues(long recordId,
                                                 Context ctx, DatabaseHelper db){
        ContentValues result = new ContentValues();
        String table = ctx.getResources().getString(R.string.db_tbl_service);
        String[] cols = new String[1];
        cols[0] = "*" ;
        // The id is bound as a selection argument rather than placed in the SQL text.
        String theSel = "" + ctx.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "" + recordId;
        Cursor c = db.getWritableDatabase().query(table,		//The table to query
                cols,
                theSel,
                selectionArgs,
                null,		//group by
                null,		//filter by row groups,
                null,		//the sort order optional
                null		//limit
        );
        // Only the first matching row is used; name and note are read as strings, price as a
        // double and the rest as ints.
        if (c != null && c.moveToFirst()) {
            result.put(ctx.getResources().getString(R.string.tc_srvc_name),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_name))));
            result.put(ctx.getResources().getString(R.string.tc_srvc_note),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_note))));
            result.put(ctx.getResources().getString(R.string.tc_srvc_is_default),
                    c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_is_default))));
            result.put(ctx.getResources().getString(R.string.tc_srvc_enabled),
                    c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_enabled))));
            result.put(ctx.getResources().getString(R.string.tc_srvc_charge_type),
                    c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_charge_type))));
            result.put(ctx.getResources().getString(R.string.tc_srvc_price),
                    c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_price))));
            result.put(ctx.getResources().getString(R.string.tc_srvc_charge_per),
                    c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_charge_per))));
            result.put(ctx.getResources().getString(R.string.tc_srvc_child_discount),
                    c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_srvc_child_discount))));
        }
        if(c != null) c.close();
        return result;
    }

    /**
     * Returns every service ordered by name without regard to case (COLLATE NOCASE), each as an
     * AppointmentRecord of the id and seven columns; the note column is not read, and an empty
     * table gives an empty list.
     */
    public static ArrayList<AppointmentRecord> getAllServices(Activity activity,DatabaseHelper db) {
        ArrayList<AppointmentRecord> serviceValues = new ArrayList<AppointmentRecord>();
        String table;
        table = activity.getResources().getString(R.string.db_tbl_service);
        String cols[] = new String[8];
        cols[0] = activity.getResources().getString(R.string.tc_id);
        cols[1] = activity.getResources().getString(R.string.tc_srvc_name);
        cols[2] = activity.getResources().getString(R.string.tc_srvc_is_default);
        cols[3] = activity.getResources().getString(R.string.tc_srvc_enabled);
        cols[4] = activity.getResources().getString(R.string.tc_srvc_price);
        cols[5] = activity.getResources().getString(R.string.tc_srvc_charge_type);
        cols[6] = activity.getResources().getString(R.string.tc_srvc_charge_per);
        cols[7] = activity.getResources().getString(R.string.tc_srvc_child_discount);

        String srtOrder = activity.getResources().getString(R.string.tc_srvc_name) + " COLLATE NOCASE";
        Cursor c = db.getWritableDatabase().query(table,		//The table to query
                cols,
                null,
                null,
                null,		//group by
                null,		//filter by row groups,
                srtOrder,		//the sort order optional
                null		//limit
        );

        if (c != null && c.moveToFirst()) {
            int idx = 0;
            do {
                Long id = new Long(c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                ContentValues r = new ContentValues();
                r.put(activity.getResources().getString(R.string.tc_srvc_name),
                        c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_name))));
                r.put(activity.getResources().getString(R.string.tc_srvc_is_default),
                        c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_is_default))));
                r.put(activity.getResources().getString(R.string.tc_srvc_enabled),
                        c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_enabled))));
                r.put(activity.getResources().getString(R.string.tc_srvc_price),
                        c.getDouble(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_price))));
                r.put(activity.getResources().getString(R.string.tc_srvc_charge_type),
                        c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_charge_type))));
                r.put(activity.getResources().getString(R.string.tc_srvc_charge_per),
                        c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_charge_per))));
                r.put(activity.getResources().getString(R.string.tc_srvc_child_discount),
                        c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_child_discount))));

                AppointmentRecord rec = new AppointmentRecord(id,r);
                serviceValues.add(idx,rec);
                idx++;
            } while(c.moveToNext());
        }
        if(c != null) c.close();
        return serviceValues;
    }

    /**
     * insertOrThrow throws SQLException when the insert fails instead of returning -1; on success
     * it returns the new row id.
     */
    public static long insertService(ContentValues values,
                                     Activity activity,DatabaseHelper db){
        String table;
        table = activity.getResources().getString(R.string.db_tbl_service);
        long mNewSpecRowId = db.getWritableDatabase().
                insertOrThrow(table, null, values);

        return mNewSpecRowId;
    }

    /**
     * Rebuilds one service from the fields of an exported record and inserts it under recordId;
     * each field is matched by its lt + index + gt prefix, and its value is the text after the
     * first '>' in the field.
     */
    public static void importServices(Activity activity,DatabaseHelper db,
                               long recordId, String[] fields,
                               boolean readingZip){

        ContentValues values = new ContentValues();
        values.clear();
        String lt  = activity.getResources().getString(R.string.lt);
        String gt  = activity.getResources().getString(R.string.gt);

        try{
            values.put(activity.getResources().getString(R.string.tc_id), recordId);
            // Fields with no known prefix are skipped; if an index appears twice, the later value
            // overwrites the earlier one.
            for(String f : fields){
                String val = "";
                if(f.startsWith(lt + 0 + gt)){
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_name),
                            TextCodec.decode(val));
                }else if(f.startsWith(lt + 1 + gt)){
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_note),
                            TextCodec.decode(val));
                }else if(f.startsWith(lt + 2 + gt)){
                    // Numeric fields are parsed with the Integer or Double constructor, which
                    // throws NumberFormatException on text that is not a number.
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_is_default),
                            new Integer(TextCodec.decode(val)));
                }else if(f.startsWith(lt + 3 + gt)){
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_enabled),
                            new Integer(TextCodec.decode(val)));
                }else if(f.startsWith(lt + 4 + gt)){
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_charge_type),
                            new Integer(TextCodec.decode(val)));
                }else if(f.startsWith(lt + 5 + gt)){
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_price),
                            new Double(TextCodec.decode(val)));
                }else if(f.startsWith(lt + 6 + gt)){
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_charge_per),
                            new Integer(TextCodec.decode(val)));
                }else if(f.startsWith(lt + 7 + gt)){
                    val = f.substring(f.indexOf(">")+1,f.length());
                    values.put(activity.getResources().getString(R.string.tc_srvc_child_discount),
                            new Integer(TextCodec.decode(val)));
                }
            }
        }catch(Exception e){
            // Any exception, such as non-numeric text in a numeric field, leaves values null, so
            // the whole row is skipped and no error reaches the caller.
            values = null;
        }
        if(values != null)	insertService(values, activity,db);

    }


    /**
     * Writes only the keys present in values to the row with _id = recordId; the result is true
     * whether or not a row matched.
     */
    public static boolean updateService(long recordId, ContentValues values,
                                        Activity activity,DatabaseHelper db){

        String table = activity.getResources().getString(R.string.db_tbl_service);
        String[] whereArgs = new String[1];
        whereArgs[0] = "" + recordId;
        String theSel = "";
        theSel = "_id = ?" ;

        db.getWritableDatabase().update(table,
                values, theSel, whereArgs );

        return true;

    }

}
