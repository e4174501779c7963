/*
 * Supplies the SQLiteDatabase to every DAO method, which calls getWritableDatabase on this helper
 * each time instead of keeping its own database reference.
 */
package app.absence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database. The tables are created and seeded by DbSetup.initDatabase, which
 * sets the version to 1 itself, so onCreate and onUpgrade have nothing to do.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    public static final String DB_NAME = "reservations.db";

    public DatabaseHelper(Context context)
        {
        // Raising this version number would make SQLiteOpenHelper call the empty onUpgrade,
        // leaving the schema unchanged.
        super(context, DB_NAME, null, 1);
        }

    @Override
    public void onCreate(SQLiteDatabase db)
        {
        }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
}
