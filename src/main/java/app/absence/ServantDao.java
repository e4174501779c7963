/*
 * Reads and writes rows of the servant table, taking the table name and most column names from
 * string resources. One group of helpers opens its own DatabaseHelper for each call and closes it.
 * The other group works through a DatabaseHelper the caller owns and leaves it open.
 * exportServants turns each row into one text record of tagged, TextCodec-encoded fields, and
 * importServant parses such fields back and inserts a row, so both must agree on tags 0 to 9. The
 * list readers order rows by group list position, then const id, surname and name.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * A collection of static DAO methods for servant table.
 *
 */
public class ServantDao
    {

    /**
     * Returns the _id of the first row whose is-default column equals "1", or -1 when there is
     * none. No ORDER BY is given, so with several default rows SQLite's row order decides which
     * one is returned. Only _id is read from the cursor.
     */
    public static long getDefaultServantId( final Context context )
        {
        long servant_id = -1;
        SQLiteOpenHelper dataHelper =  new DatabaseHelper( context );
        String TABLE = context.getResources().getString( R.string.db_tbl_servant ) ;
        String isDefaultColName = context.getResources().getString(R.string.tc_servant_is_default) ;
        String tableColumns[] = { "_id",
                                  context.getResources().getString(R.string.tc_servant_is_default),
                                  context.getResources().getString(R.string.tc_servant_const_id)
                                } ;
        String whereClause = context.getResources().getString(R.string.tc_servant_is_default) + " = ?" ;
        String[] whereArgs = { "1" } ;
        SQLiteDatabase db = dataHelper.getReadableDatabase();
        Cursor servants_cursor = db.query( TABLE, tableColumns, whereClause, whereArgs, null, null, null, null );

        if( servants_cursor.moveToFirst() )
            servant_id = servants_cursor.getInt( servants_cursor.getColumnIndex( "_id" ) );
        // The cursor and this call's own helper are both closed before returning, so the database
        // connection does not outlive the call.
        servants_cursor.close();
        dataHelper.close();
        return servant_id;
        } //--end getDefaultServantId


    /**
     * Returns an empty ContentValues, not null, when no row has this id, so callers can check for
     * the "_id" key. The is-default column is read with getString here and stored as text, while
     * the three-argument overload stores it as an int.
     */
    public static ContentValues getServantValues( final Context ctx, long servantId )
        {
        ContentValues serItem = new ContentValues();

        String TABLE = ctx.getResources().getString( R.string.db_tbl_servant ) ;
        String tableColumns[] = { "_id",
                                  ctx.getResources().getString(R.string.tc_servant_const_id),
                                  ctx.getResources().getString(R.string.tc_servant_surname),
                                  ctx.getResources().getString(R.string.tc_servant_name),
                                  ctx.getResources().getString(R.string.tc_servant_is_default)
                                } ;
        String whereClause = "_id = ?" ;
        String[] whereArgs = { "" + servantId } ;
        // This overload creates and closes its own DatabaseHelper, so it needs only a Context and
        // works without a helper from the caller.
        SQLiteOpenHelper dataHelper = new DatabaseHelper( ctx );
        SQLiteDatabase db = dataHelper.getReadableDatabase();
        Cursor servants_cursor = db.query( TABLE, tableColumns, whereClause, whereArgs, null, null, null, null );

        if( servants_cursor.moveToFirst() )
            {
            serItem.put( "_id", servants_cursor.getInt( servants_cursor.getColumnIndex( "_id" ) ) );
            serItem.put( ctx.getResources().getString( R.string.tc_servant_const_id ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_const_id ) ) ) );
            serItem.put( ctx.getResources().getString( R.string.tc_servant_surname ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_surname ) ) ) );
            serItem.put( ctx.getResources().getString( R.string.tc_servant_name ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_name ) ) ) );
            serItem.put( ctx.getResources().getString( R.string.tc_servant_is_default ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_is_default ) ) ) );
            }
        servants_cursor.close();
        dataHelper.close();
        return serItem;
        } //-- end getServantValues


    /**
     * Keys are row ids and values are "surname name" joined by one space. Each row with a positive
     * is-default value calls setDefaultName, so with several such rows the last one read sets the
     * default name. The available and const id columns are fetched but not read.
     */
    public static NamedIdMap<Long, String> getServantNames( final Context ctx )
        {
        NamedIdMap<Long,String> servantsNamesMap = new NamedIdMap<>();

        String TABLE = ctx.getResources().getString( R.string.db_tbl_servant ) ;
        String []tableColumns = { "_id",
                                  ctx.getResources().getString(R.string.tc_servant_name),
                                  ctx.getResources().getString(R.string.tc_servant_surname),
                                  ctx.getResources().getString(R.string.tc_servant_is_default),
                                  ctx.getResources().getString(R.string.tc_servant_available),
                                  ctx.getResources().getString(R.string.tc_servant_const_id)
                                } ;
        SQLiteOpenHelper dataHelper = new DatabaseHelper(ctx);
        SQLiteDatabase db = dataHelper.getReadableDatabase();

        // No where clause and no order, so every row is mapped in whatever order SQLite returns
        // it.
        Cursor servants_cursor = db.query( TABLE, tableColumns, null, null , null, null, null, null );
        if( servants_cursor.moveToFirst() )
            {
            do
                {
                String servantName = servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString(R.string.tc_servant_surname) ) )
                                   + " "
                                   + servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString(R.string.tc_servant_name) ) );
                servantsNamesMap.put( servants_cursor.getLong( servants_cursor.getColumnIndex( "_id" ) ),
                                      servantName );

                int isDefault = servants_cursor.getInt( servants_cursor.getColumnIndex( ctx.getResources().getString(R.string.tc_servant_is_default) ) );
                if( isDefault > 0 )
                   servantsNamesMap.setDefaultName( servantName );
                } while( servants_cursor.moveToNext() );
            }
        servants_cursor.close();
        dataHelper.close();
        return servantsNamesMap;
        } //-- end getServantNames



    // globals------------------------------------------------------------------------------------->
    public static int[] slotOrder =
            {
                    -1, 6, 0, 11, 8, 4, 14, 13,
                    7, 3, 9, 1, 2, 5, 12, 10
            };

    // methods------------------------------------------------------------------------------------->
    public static void resetRdbIds(Activity myFormActivity, DatabaseHelper myDbHelper) {
        // Sets the rdb id column to -1 on every row of the table. deleteUnsynced deletes by that
        // same marker, so calling resetRdbIds and then deleteUnsynced removes every row unless
        // other code sets new ids in between.
        String dbName = myFormActivity.getResources().getString(R.string.db_tbl_servant);
        ContentValues v = new ContentValues();
        v.put(myFormActivity.getResources().getString(R.string.tc_rdb_id), -1);
        myDbHelper.getWritableDatabase().update(dbName, v, null, null);
    }                                   // resetRdbIds() ------------------------------------------>

    /**
     * A null where clause deletes every row, and delete returns the number removed. The result is
     * therefore true only when the table held exactly one row.
     */
    public static boolean deleteAll(Activity myFormActivity, DatabaseHelper myDbHelper) {
        String dbName = myFormActivity.getResources().getString(R.string.db_tbl_servant);
        return (myDbHelper.getWritableDatabase().delete(dbName, null, null) == 1);
    }                           // deleteAll() -------------------------------------------------->

    /**
     * Returns one string per row. Each string is dr + row id + gt, then ten fields each wrapped as
     * lt+n+gt … nlt+n+gt with n from 0 to 9, then ndr. Only the first string starts with the
     * section header built from ltt, the a2f section name and nltt. An empty table gives null, not
     * an empty list.
     */
    public static ArrayList<String> exportServants(Activity myFormActivity,
                                                   DatabaseHelper myDbHelper) {
        ArrayList<String> result = new ArrayList<String>();
        String dbName = myFormActivity.getResources().getString(R.string.db_tbl_servant);
        String sectionName = myFormActivity.getResources().getString(R.string.a2f);
        String field = "";
        String[] cols = {
                myFormActivity.getResources().getString(R.string.tc_id)
        };
        // Only the id column is queried here. Each row's values are then fetched with a separate
        // query through getServantValues(long, …), one query per row.
        Cursor rs = myDbHelper.getWritableDatabase().
                query(dbName, cols, null, null, null, null, null, null);

        String lt = myFormActivity.getResources().getString(R.string.lt);
        String nlt = myFormActivity.getResources().getString(R.string.nlt);
        String gt = myFormActivity.getResources().getString(R.string.gt);
        String dr = myFormActivity.getResources().getString(R.string.dr);
        String ndr = myFormActivity.getResources().getString(R.string.ndr);
        field += myFormActivity.getResources().getString(R.string.ltt) + sectionName + myFormActivity.getResources().getString(R.string.nltt);
        if ((rs != null) && rs.moveToFirst()) {
            int i = 0;
            do {
                // rowId
                Long rowId = new Long(rs.getLong(
                        rs.getColumnIndex(myFormActivity.getResources().getString(R.string.tc_id)))
                );
                field += dr + rowId + gt;
                // all fields
                ContentValues v = getServantValues(rowId, myFormActivity, myDbHelper);
                AppointmentRecord rec = new AppointmentRecord(rowId, v);
                // A null text column is exported as an empty field. The "" + concatenation turns a
                // null number into the text "null"; on import it fails to parse and the row is
                // dropped.
                field += lt + "0" + gt +
                        TextCodec.encode(
                                "" + rec.getValues().getAsInteger(myFormActivity.getResources().getString
                                        (R.string.tc_servant_phonebook_id))
                        )
                        + nlt + "0" + gt;
                field += lt + "1" + gt +
                        TextCodec.encode(
                                Objects.toString(rec.getValues().getAsString(myFormActivity.getResources().getString
                                        (R.string.tc_servant_surname)), "")
                        )
                        + nlt + "1" + gt;
                field += lt + "2" + gt +
                        TextCodec.encode(
                                Objects.toString(rec.getValues().getAsString(myFormActivity.getResources().getString
                                        (R.string.tc_servant_name)), "")
                        )
                        + nlt + "2" + gt;
                field += lt + "3" + gt +
                        TextCodec.encode(
                                Objects.toString(rec.getValues().getAsString(myFormActivity.getResources().getString
                                        (R.string.tc_servant_tel_no)), "")
                        )
                        + nlt + "3" + gt;
                field += lt + "4" + gt +
                        TextCodec.encode(
                                Objects.toString(rec.getValues().getAsString(myFormActivity.getResources().getString
                                        (R.string.tc_servant_email)), "")
                        )
                        + nlt + "4" + gt;
                field += lt + "5" + gt +
                        TextCodec.encode(
                                Objects.toString(rec.getValues().getAsString(myFormActivity.getResources().getString
                                        (R.string.tc_servant_note)), "")
                        )
                        + nlt + "5" + gt;
                // Tags 6 to 9, like tag 0, hold integers as text. importServant parses them back
                // with new Integer, so they must stay plain decimal numbers after TextCodec
                // decoding.
                field += lt + "6" + gt +
                        TextCodec.encode(
                                "" + rec.getValues().getAsInteger(myFormActivity.getResources().getString
                                        (R.string.tc_servant_is_default))
                        )
                        + nlt + "6" + gt;
                field += lt + "7" + gt +
                        TextCodec.encode(
                                "" + rec.getValues().getAsInteger(myFormActivity.getResources().getString
                                        (R.string.tc_servant_available))
                        )
                        + nlt + "7" + gt;
                field += lt + "8" + gt +
                        TextCodec.encode(
                                "" + rec.getValues().getAsInteger(myFormActivity.getResources().getString
                                        (R.string.tc_servant_const_id))
                        )
                        + nlt + "8" + gt;
                field += lt + "9" + gt +
                        TextCodec.encode(
                                "" + rec.getValues().getAsInteger(myFormActivity.getResources().getString
                                        (R.string.tc_grp_list_position))
                        )
                        + nlt + "9" + gt;
                // ndr closes the record, and field is then cleared so that later records carry no
                // section header.
                field += ndr;
                // i always equals the list size here, so add(i, …) appends in cursor order.
                result.add(i, field);
                i++;
                field = "";
            } while (rs.moveToNext());
        } else {
            result = null;
        }
        if (rs != null) rs.close();
        return result;
    }                // exportServants() ----------------------------------------------->

    /**
     * Selects all columns of the first row flagged as default and copies six of them. The id is
     * stored as a Long under the tc_id column name. Returns an empty ContentValues when no row is
     * flagged.
     */
    public static ContentValues getDefaultServant(Context myContext, DatabaseHelper myDbHelper) {
        ContentValues v = new ContentValues();
        String dbTable = myContext.getResources().getString(R.string.db_tbl_servant);
        String[] columns = {"*"};
        String where = myContext.getResources().getString(R.string.tc_servant_is_default) + " = ?";
        String[] whereArgs = {"1"};
        Cursor c = myDbHelper.getWritableDatabase().
                query(dbTable, columns, where, whereArgs, null, null, null, null);
        if ((c != null) && c.moveToFirst()) {
            v.put(myContext.getResources().getString(R.string.tc_id),
                    new Long(c.getLong(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_id)))));
            v.put(myContext.getResources().getString(R.string.tc_servant_surname),
                    c.getString(c.getColumnIndex(myContext.getResources().
                            getString(R.string.tc_servant_surname))));
            v.put(myContext.getResources().getString(R.string.tc_servant_name),
                    c.getString(c.getColumnIndex(myContext.getResources().
                            getString(R.string.tc_servant_name))));
            v.put(myContext.getResources().getString(R.string.tc_servant_is_default),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_is_default))));
            v.put(myContext.getResources().getString(R.string.tc_servant_available),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_available))));
            v.put(myContext.getResources().getString(R.string.tc_servant_const_id),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_const_id))));
        }
        if (c != null) c.close();
        return v;
    }           // getDefaultServant() ------------------------------------------>

    /**
     * Compares the const id with the integer resources SERVANT1_CONST_ID to SERVANT15_CONST_ID in
     * that order and returns the matching drawable selector, from service1 to service15. An id
     * that matches none of them also gets service1_selector. If two resources held the same value,
     * the earlier one would win.
     */
    public static int getServantIcon(Context myContext, int servantCId) {
        int servantIcon = R.drawable.service1_selector;
        if (servantCId == myContext.getResources().
                getInteger(R.integer.SERVANT1_CONST_ID)) {
            servantIcon = R.drawable.service1_selector;
        } else if (servantCId == myContext.getResources().
                getInteger(R.integer.SERVANT2_CONST_ID)) {
            servantIcon = R.drawable.service2_selector;
        } else if (servantCId == myContext.getResources().
                getInteger(R.integer.SERVANT3_CONST_ID)) {
            servantIcon = R.drawable.service3_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT4_CONST_ID)) {
            servantIcon = R.drawable.service4_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT5_CONST_ID)) {
            servantIcon = R.drawable.service5_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT6_CONST_ID)) {
            servantIcon = R.drawable.service6_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT7_CONST_ID)) {
            servantIcon = R.drawable.service7_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT8_CONST_ID)) {
            servantIcon = R.drawable.service8_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT9_CONST_ID)) {
            servantIcon = R.drawable.service9_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT10_CONST_ID)) {
            servantIcon = R.drawable.service10_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT11_CONST_ID)) {
            servantIcon = R.drawable.service11_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT12_CONST_ID)) {
            servantIcon = R.drawable.service12_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT13_CONST_ID)) {
            servantIcon = R.drawable.service13_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT14_CONST_ID)) {
            servantIcon = R.drawable.service14_selector;
        } else if (servantCId == myContext.getResources()
                .getInteger(R.integer.SERVANT15_CONST_ID)) {
            servantIcon = R.drawable.service15_selector;
        }
        return servantIcon;
    }                       // getServantIcon() -------------------------------------->

    public static HashMap<Long, Integer> getIconMap(Context myContext,
                                                    DatabaseHelper myDbHelper) {
        HashMap<Long, Integer> resultHash = new HashMap<Long, Integer>();
        // getServantList returns an empty list rather than null, so an empty table gives an empty
        // map. Keys are row ids, and each value is the drawable chosen by getServantIcon for that
        // row's const id.
        ArrayList<AppointmentRecord> servantList = getServantList(myContext, myDbHelper);
        for (AppointmentRecord r : servantList) {
            resultHash.put(r.getId(), new Integer(getServantIcon(myContext, r.getValues().getAsInteger
                    (myContext.getResources().getString(R.string.tc_servant_const_id)))));
        }
        return resultHash;
    }                  // getIconMap() ---------------------------------------------->

    public static HashMap<Long, Integer> getConstIdMap(Context myContext,
                                                       DatabaseHelper myDbHelper) {
        HashMap<Long, Integer> resultHash = new HashMap<Long, Integer>();
        // Keys are row ids and values are each row's const id as stored. The list is not read in
        // any order that matters to the map.
        ArrayList<AppointmentRecord> servantList = getServantList(myContext, myDbHelper);
        for (AppointmentRecord r : servantList) {
            resultHash.put(r.getId(), new Integer(r.getValues().getAsInteger
                    (myContext.getResources().getString(R.string.tc_servant_const_id))));
        }
        return resultHash;
    }               // getConstIdMap() ------------------------------------------>

    /**
     * Values are the surname and name joined with no separator. For example, surname X and name Y
     * give "XY", whereas getServantNames puts a space between them.
     */
    public static HashMap<Long, String> getNameMap(Context myContext,
                                                   DatabaseHelper myDbHelper) {
        HashMap<Long, String> resultHash = new HashMap<Long, String>();
        ArrayList<AppointmentRecord> servantList = getServantList(myContext, myDbHelper);
        for (AppointmentRecord r : servantList) {
            resultHash.put(r.getId(), r.getValues().getAsString
                    (myContext.getResources().getString(R.string.tc_servant_surname))
                    + r.getValues().getAsString
                    (myContext.getResources().getString(R.string.tc_servant_name)));
        }
        return resultHash;
    }                   // getNameMap() -------------------------------------------->

    /**
     * Returns null, not an empty ContentValues, when no row has this id, unlike the Context-only
     * overload. Copies the ten columns that exportServants writes, reading integer columns with
     * getInt and text columns with getString.
     */
    public static ContentValues getServantValues(long rowId, Context myContext, DatabaseHelper myDbHelper) {
        ContentValues v = null;
        String dbTable = myContext.getResources().getString(R.string.db_tbl_servant);
        String where = myContext.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereArgs = {"" + rowId};
        String[] columns = {"*"};
        Cursor c = myDbHelper.getWritableDatabase().
                query(dbTable, columns, where, whereArgs, null, null, null, null);
        if ((c != null) && c.moveToFirst()) {
            v = new ContentValues();
            v.put(myContext.getResources().getString(R.string.tc_servant_phonebook_id),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_phonebook_id))));
            v.put(myContext.getResources().getString(R.string.tc_servant_surname),
                    c.getString(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_surname))));
            v.put(myContext.getResources().getString(R.string.tc_servant_name),
                    c.getString(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_name))));
            v.put(myContext.getResources().getString(R.string.tc_servant_tel_no),
                    c.getString(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_tel_no))));
            v.put(myContext.getResources().getString(R.string.tc_servant_email),
                    c.getString(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_email))));
            v.put(myContext.getResources().getString(R.string.tc_servant_note),
                    c.getString(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_note))));
            v.put(myContext.getResources().getString(R.string.tc_servant_is_default),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_is_default))));
            v.put(myContext.getResources().getString(R.string.tc_servant_available),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_available))));
            v.put(myContext.getResources().getString(R.string.tc_servant_const_id),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_servant_const_id))));
            v.put(myContext.getResources().getString(R.string.tc_grp_list_position),
                    c.getInt(c.getColumnIndex(myContext.getResources()
                            .getString(R.string.tc_grp_list_position))));
        }
        if (c != null) c.close();
        return v;
    }                       // getServantValues() --------------------------------->

    /**
     * Reads every column of every row in the same order as getServantList. COLLATE NOCASE follows
     * only the last key, so only the name comparison ignores case. Returns null for an empty
     * table, whereas getServantList returns an empty list.
     */
    public static ArrayList<AppointmentRecord> getAllServants(Activity myFormActivity,
                                                              DatabaseHelper myDbHelper) {
        ArrayList<AppointmentRecord> result = new ArrayList<AppointmentRecord>();
        String dbName = myFormActivity.getResources().getString(R.string.db_tbl_servant);
        String[] cols = {
                "*"
        };
        String orderBy = myFormActivity.getResources().getString(R.string.tc_grp_list_position) + "," + myFormActivity.getResources().getString(R.string.tc_servant_const_id) + "," + myFormActivity.getResources().getString(R.string.tc_servant_surname) + "," + myFormActivity.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";
        Cursor rs = myDbHelper.getWritableDatabase().
                query(dbName, cols, null, null, null, null, orderBy, null);
        if ((rs != null) && rs.moveToFirst()) {
            int i = 0;
            do {
                // The row id is taken from the tc_id column and kept outside the ContentValues,
                // inside the AppointmentRecord.
                Long rowId = new Long(rs.getLong(rs.getColumnIndex(myFormActivity.getResources().getString(R.string.tc_id))));
                ContentValues v = new ContentValues();
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_phonebook_id),
                        rs.getInt(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_phonebook_id))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_surname),
                        rs.getString(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_surname))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_name),
                        rs.getString(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_name))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_tel_no),
                        rs.getString(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_tel_no))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_email),
                        rs.getString(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_email))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_note),
                        rs.getString(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_note))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_is_default),
                        rs.getInt(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_is_default))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_available),
                        rs.getInt(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_available))));
                v.put(myFormActivity.getResources().getString(R.string.tc_servant_const_id),
                        rs.getInt(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_servant_const_id))));
                v.put(myFormActivity.getResources().getString(R.string.tc_grp_list_position),
                        rs.getInt(rs.getColumnIndex(myFormActivity.getResources()
                                .getString(R.string.tc_grp_list_position))));
                AppointmentRecord rec = new AppointmentRecord(rowId, v);
                result.add(i, rec);
                i++;
            } while (rs.moveToNext());
        } else {
            result = null;
        }
        if (rs != null) rs.close();
        return result;
    }                // getAllServants() ----------------------------------------------->

    /**
     * Uses the same order as getAllServants but fetches only surname, name, const id, availability
     * and list position along with the id. Phone, email, note, phonebook id and the default flag
     * are absent from the returned values. An empty table gives an empty list, never null.
     */
    public static ArrayList<AppointmentRecord> getServantList(
            Context myContext,
            DatabaseHelper myDbHelper) {
        ArrayList<AppointmentRecord> result = new ArrayList<AppointmentRecord>();
        String dbName = myContext.getResources().getString(R.string.db_tbl_servant);
        String[] cols = {
                myContext.getResources().getString(R.string.tc_id),
                myContext.getResources().getString(R.string.tc_servant_surname),
                myContext.getResources().getString(R.string.tc_servant_name),
                myContext.getResources().getString(R.string.tc_servant_const_id),
                myContext.getResources().getString(R.string.tc_servant_available),
                myContext.getResources().getString(R.string.tc_grp_list_position)
        };
        String orderBy =
                myContext.getResources().getString(R.string.tc_grp_list_position)
                        + ","
                        + myContext.getResources().getString(R.string.tc_servant_const_id)
                        + ","
                        + myContext.getResources().getString(R.string.tc_servant_surname)
                        + ","
                        + myContext.getResources().getString(R.string.tc_servant_name)
                        + " COLLATE NOCASE";
        Cursor rs = myDbHelper.getWritableDatabase().
                query(dbName, cols, null, null, null, null, orderBy, null);
        if ((rs != null) && rs.moveToFirst()) {
            int i = 0;
            do {
                Long rowId = new Long(rs.getLong(rs.getColumnIndex(myContext.getResources().getString(R.string.tc_id))));
                ContentValues v = new ContentValues();
                v.put(myContext.getResources().getString(R.string.tc_servant_surname),
                        rs.getString(rs.getColumnIndex(myContext.getResources()
                                .getString(R.string.tc_servant_surname))));
                v.put(myContext.getResources().getString(R.string.tc_servant_name),
                        rs.getString(rs.getColumnIndex(myContext.getResources()
                                .getString(R.string.tc_servant_name))));
                v.put(myContext.getResources().getString(R.string.tc_servant_const_id),
                        rs.getInt(rs.getColumnIndex(myContext.getResources()
                                .getString(R.string.tc_servant_const_id))));
                v.put(myContext.getResources().getString(R.string.tc_servant_available),
                        rs.getInt(rs.getColumnIndex(myContext.getResources()
                                .getString(R.string.tc_servant_available))));
                v.put(myContext.getResources().getString(R.string.tc_grp_list_position),
                        rs.getInt(rs.getColumnIndex(myContext.getResources()
                                .getString(R.string.tc_grp_list_position))));
                AppointmentRecord rec = new AppointmentRecord(rowId, v);
                result.add(i, rec);
                i++;
            } while (rs.moveToNext());
        }
        if (rs != null) rs.close();
        return result;
    }                // getServantList() -------------------------------------------->

    /**
     * insertOrThrow throws SQLException on a constraint failure instead of returning -1. A clash
     * with an existing id therefore reaches the caller. On success it returns the new row id.
     */
    public static long insertServant(ContentValues v, Activity myFormActivity,
                                     DatabaseHelper myDbHelper) {
        String dbName = myFormActivity.getResources().getString(R.string.db_tbl_servant);
        long result = 0;
        SQLiteDatabase sdb = myDbHelper.getWritableDatabase();
        result = sdb.insertOrThrow(dbName, null, v);
        return result;
    }                   // insertServant() ------------------------------------------>

    /**
     * Each element of valArr holds one field and starts with lt+n+gt. The value is everything
     * after the first '>' character, decoded with TextCodec. Elements with no known tag are
     * skipped, so fields missing from the input are simply not set. Any exception while parsing,
     * such as a number field holding "null", discards the whole row. The insert itself sits
     * outside the try.
     */
    public static void importServant(Activity myFormActivity,
                                     DatabaseHelper myDbHelper, long rowId, String[] valArr,
                                     boolean resetRdbId) {
        ContentValues v = new ContentValues();
        String lt = myFormActivity.getResources().getString(R.string.lt);
        String gt = myFormActivity.getResources().getString(R.string.gt);
        String col = "";
        String val = "";
        try {
            // rowId
            v.put(myFormActivity.getResources().getString(R.string.tc_id), rowId);
            // all fields
            for (String s : valArr) {
                if (s.startsWith(lt + "0" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_phonebook_id);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, new Integer(TextCodec.decode(val)));
                } else if (s.startsWith(lt + "1" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_surname);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, TextCodec.decode(val));
                } else if (s.startsWith(lt + "2" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_name);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, TextCodec.decode(val));
                } else if (s.startsWith(lt + "3" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_tel_no);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, TextCodec.decode(val));
                } else if (s.startsWith(lt + "4" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_email);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, TextCodec.decode(val));
                } else if (s.startsWith(lt + "5" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_note);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, TextCodec.decode(val));
                } else if (s.startsWith(lt + "6" + gt)) {
                    col = myFormActivity.getResources()
                            .getString(R.string.tc_servant_is_default);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, new Integer(TextCodec.decode(val)));
                } else if (s.startsWith(lt + "7" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_available);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, new Integer(TextCodec.decode(val)));
                } else if (s.startsWith(lt + "8" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_servant_const_id);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, new Integer(TextCodec.decode(val)));
                } else if (s.startsWith(lt + "9" + gt)) {
                    col = myFormActivity.getResources().getString(R.string.tc_grp_list_position);
                    val = s.substring(s.indexOf(">") + 1, s.length());
                    v.put(col, new Integer(TextCodec.decode(val)));
                }
            }
        } catch (Exception e) {
            v = null;
        }
        // insert record
        if (v != null) {
            insertServant(v, myFormActivity, myDbHelper);
        }
    }          // importServant() -------------------------------------------------->

    /**
     * Removes rows whose rdb id is -1, the value resetRdbIds writes to every row. Rows that
     * received another rdb id afterwards are kept.
     */
    public static void deleteUnsynced(Activity myFormActivity, DatabaseHelper myDbHelper) {
        String dbName = myFormActivity.getResources().getString(R.string.db_tbl_servant);
        String rdbField = myFormActivity.getResources().getString(R.string.tc_rdb_id);
        String where = rdbField + " = ?";
        String[] whereArgs = {"-1"};
        myDbHelper.getWritableDatabase().delete(dbName, where, whereArgs);
    }                   // deleteUnsynced

    /**
     * Runs two updates with no transaction. First every row's default flag is cleared, then the
     * chosen row gets default 1 and available 1. If rowId matches no row, the table ends with no
     * default row and getDefaultServantId returns -1.
     */
    public static void setDefaultServant(Context myContext, DatabaseHelper myDbHelper, long rowId) {
        String dbTable = myContext.getResources().getString(R.string.db_tbl_servant);
        String where = "_id = ?";
        String[] whereArgs = {"" + rowId};
        ContentValues v = new ContentValues();
        v.put(myContext.getResources().getString(R.string.tc_servant_is_default), new Integer(0));
        myDbHelper.getWritableDatabase().update(dbTable, v, null, null);
        // the default servant is also made available
        v.clear();
        v.put(myContext.getResources().getString(R.string.tc_servant_is_default), new Integer(1));
        v.put(myContext.getResources().getString(R.string.tc_servant_available), new Integer(1));
        myDbHelper.getWritableDatabase().update(dbTable, v, where, whereArgs);
    }               // setDefaultServant() --------------------------------------------

    /**
     * Returns true whatever update() reports, including when no row has this rowId. Columns left
     * out of v keep their stored values.
     */
    public static boolean updateServant(long rowId, ContentValues v, Activity myFormActivity,
                                        DatabaseHelper myDbHelper) {
        boolean result = true;
        String dbName = myFormActivity.getResources().getString(R.string.db_tbl_servant);
        String where = "_id = ?";
        String[] whereArgs = {"" + rowId};
        myDbHelper.getWritableDatabase().update(dbName, v, where, whereArgs);
        return result;
    }               // updateServant() ---------------------------------------------


    } // end ServantDao
