package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.dds2.free.R;

/**
 * A collection of static DAO methods for servant table.
 *
 */
public class ServantDao
    {

    /**
     * Returns the _id of the first row whose is-default column equals "1", or -1 when there is
     * none. With several flagged rows the pick follows query order, as there is no ORDER BY. Opens
     * and closes its own helper per call.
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
        // The "1" is passed as a bind argument rather than joined into the SQL text.
        String[] whereArgs = { "1" } ;
        SQLiteDatabase db = dataHelper.getReadableDatabase();
        Cursor servants_cursor = db.query( TABLE, tableColumns, whereClause, whereArgs, null, null, null, null );

        // _id is read with getInt and widened to long on return.
        if( servants_cursor.moveToFirst() )
            servant_id = servants_cursor.getInt( servants_cursor.getColumnIndex( "_id" ) );
        servants_cursor.close();
        dataHelper.close();
        return servant_id;
        } //--end getDefaultServantId


    /**
     * Returns an empty ContentValues when servantId matches no row, so callers must check for keys
     * before reading. Keys are "_id" plus the resource-named column names.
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
        SQLiteOpenHelper dataHelper = new DatabaseHelper( ctx );
        SQLiteDatabase db = dataHelper.getReadableDatabase();
        Cursor servants_cursor = db.query( TABLE, tableColumns, whereClause, whereArgs, null, null, null, null );

        // Only the first matching row is copied.
        if( servants_cursor.moveToFirst() )
            {
            serItem.put( "_id", servants_cursor.getInt( servants_cursor.getColumnIndex( "_id" ) ) );
            serItem.put( ctx.getResources().getString( R.string.tc_servant_const_id ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_const_id ) ) ) );
            serItem.put( ctx.getResources().getString( R.string.tc_servant_surname ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_surname ) ) ) );
            serItem.put( ctx.getResources().getString( R.string.tc_servant_name ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_name ) ) ) );
            // The is-default flag is stored here as a String, while getServantNames reads the same
            // column as an int.
            serItem.put( ctx.getResources().getString( R.string.tc_servant_is_default ),
                         servants_cursor.getString( servants_cursor.getColumnIndex( ctx.getResources().getString( R.string.tc_servant_is_default ) ) ) );
            }
        servants_cursor.close();
        dataHelper.close();
        return serItem;
        } //-- end getServantValues


    /**
     * Maps every servant _id to "surname name". An empty table yields an empty map with no default
     * name set. With several default rows, the last one in cursor order becomes the default name.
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

        Cursor servants_cursor = db.query( TABLE, tableColumns, null, null , null, null, null, null );
        if( servants_cursor.moveToFirst() )
            {
            Long id_Long = new Long(0);
            do
                {
                // A NULL surname or name comes back as null and is joined as the text "null".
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


    } // end ServantDao
