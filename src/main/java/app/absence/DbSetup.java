/*
 * Creates, seeds and reads the app's SQLite database on Android, with every table and column name
 * taken from string resources. Config settings are stored as name/value rows in the config table.
 * getConfigValue, readConfigValue, setConfigValue, writeConfigValue and loadConfigValues each open
 * a fresh DatabaseHelper, run one query or update, and close it again. updateBackupPath moves the
 * backup directory tree to a location under the app's external files directory and stores the new
 * path in config. initDatabase runs a chain of independent blocks, one per table, in a fixed
 * order. Each block creates its table and seeds sample rows only when a probe query on that table
 * fails. Ids returned by earlier inserts feed the foreign-key columns of later ones.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.rmd.ReminderService;

import o5.ReservationDefaults;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

public class DbSetup {
    /**
     * Supplies resources for table and column names and is passed to every DatabaseHelper the
     * instance methods create; nothing here reassigns it after construction.
     */
    private Context context;

    /**
     * Only stores the context; no database is opened until a method runs.
     */
    public DbSetup(Context context){
        this.context = context;
    }

    /**
     * Returns the value stored for paramName in the config table, or null when no row matches or
     * the query throws. Works like readConfigValue but uses the instance context.
     */
    public String getConfigValue(String paramName) {
        // Each call builds its own helper and closes it at the end, so no connection is held
        // between calls and calls from different places do not share a handle.
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        String[] cols = new String[2];
        String result = null;
        String selection;
        String sTableName;
        String[] selectionArgs;
        Cursor c = null;

        // The table name is a string resource, so renaming it there changes the table that every
        // config method reads and writes.
        sTableName = context.getResources().getString(R.string.db_tbl_config);

        cols[0] = context.getResources().getString(R.string.tc_cfg_param_name);
        cols[1] = context.getResources().getString(R.string.tc_cfg_param_value);

        selectionArgs = new String[1];
        selectionArgs[0] = paramName;

        // The name is bound as a query argument through "?", so a parameter name containing quotes
        // cannot change the SQL.
        selection = context.getString(R.string.tc_cfg_param_name) + " = ?";

        try {
            // Reads through getWritableDatabase, so the first call on a new install may create the
            // database file through the helper before querying.
            c = dbHelper.getWritableDatabase().query(sTableName, cols, selection, selectionArgs,
                    null, null, null, null);

            // Only the first row is read; the name column is the primary key, so at most one row
            // can match.
            if (c != null)
                if (c.moveToFirst()) {
                    // The value column index is looked up by name rather than by position in cols,
                    // so reordering cols would not change the result.
                    result = c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
                }
        } catch (Exception ex) {
        }

        // The cursor is closed before the helper so its window is released while the database is
        // still open.
        if (c != null) {
            c.close();
            c = null;
        }
        dbHelper.close();

        return result;
    }

    /**
     * Overwrites the value of an existing config row. It runs an UPDATE only, so a name with no
     * row is silently left absent and no row is created.
     */
    public void setConfigValue(String paramName, String sNewVal) {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        ContentValues filter = new ContentValues();
        String selection;
        String sTableName;
        String[] selectionArgs;

        sTableName = context.getResources().getString(R.string.db_tbl_config);

        selectionArgs = new String[1];
        selectionArgs[0] = paramName;

        selection = context.getString(R.string.tc_cfg_param_name) + " = ?";

        filter.clear();
        // String concatenation turns a null sNewVal into the four-character text "null" rather
        // than SQL NULL.
        filter.put(context.getString(R.string.tc_cfg_param_value), "" + sNewVal);
        // The count of changed rows is ignored; zero rows changed, for a name that was never
        // seeded, is not reported to the caller. Unlike the readers, this call is not wrapped in a
        // try, so database errors reach the caller.
        dbHelper.getWritableDatabase().update(sTableName, filter, selection, selectionArgs);

        dbHelper.close();
    }

    /**
     * Static twin of getConfigValue for callers without an instance; updateBackupPath and the
     * reservation seeding in initDatabase call it. Returns null on a missing row or any query
     * error.
     */
    public static String readConfigValue(Context context, String paramName) {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        String[] cols = new String[2];
        String result = null;
        String selection;
        String sTableName;
        String[] selectionArgs;
        Cursor c = null;

        sTableName = context.getResources().getString(R.string.db_tbl_config);

        cols[0] = context.getResources().getString(R.string.tc_cfg_param_name);
        cols[1] = context.getResources().getString(R.string.tc_cfg_param_value);

        selectionArgs = new String[1];
        selectionArgs[0] = paramName;

        selection = context.getString(R.string.tc_cfg_param_name) + " = ?";

        // As in the instance version, every exception from opening or querying is swallowed, so a
        // missing table and a missing key both return null.
        try {
            c = dbHelper.getWritableDatabase().query(sTableName, cols, selection, selectionArgs,
                    null, null, null, null);

            if (c != null)
                if (c.moveToFirst()) {
                    result = c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
                }
        } catch (Exception ex) {
        }


        if (c != null) {
            c.close();
            c = null;
        }
        dbHelper.close();

        return result;
    }

    /**
     * Static twin of setConfigValue: an UPDATE by name that changes nothing when the row does not
     * exist, with null stored as the text "null".
     */
    public static void writeConfigValue(Context context, String paramName, String newVal) {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        ContentValues filter = new ContentValues();
        String selection;
        String sTableName;
        String[] selectionArgs;

        sTableName = context.getResources().getString(R.string.db_tbl_config);

        selectionArgs = new String[1];
        selectionArgs[0] = paramName;

        selection = context.getString(R.string.tc_cfg_param_name) + " = ?";

        filter.clear();
        filter.put(context.getString(R.string.tc_cfg_param_value), "" + newVal);
        // Database errors from the update are not caught here and propagate to the caller.
        dbHelper.getWritableDatabase().update(sTableName, filter, selection, selectionArgs);

        dbHelper.close();
    }

    /**
     * Moves a file or a whole directory tree from sourceLocation to targetLocation. Any step that
     * reports failure throws a bare RuntimeException at once, so a failed move can leave the tree
     * split between the two places.
     */
    private static void moveRecursively(File sourceLocation, File targetLocation) {
        File[] array = null;
        boolean mdOk = false;
        boolean rfOk = false;

        // For a directory, each child is moved under a same-named entry inside targetLocation,
        // depth first, before the source directory itself is removed.
        if (sourceLocation.isDirectory()) {
            array = sourceLocation.listFiles();
            // The target directory itself is never created here; it appears as a side effect when
            // the first file below it creates its parent directories.
            for (File aFile : array) {
                moveRecursively(aFile, new File(targetLocation, aFile.getName()));
            }

            // Deleting a directory succeeds only once it is empty, so this check fails when any
            // child was left behind.
            if (!sourceLocation.delete())
                throw new RuntimeException();

        } else {

            // For a file, the parent directory chain of the target is created first, because
            // renameTo does not create missing directories.
            if (!targetLocation.getParentFile().exists()){
                mdOk = targetLocation.getParentFile().mkdirs();

                if (!mdOk)
                    throw new RuntimeException();
            }

            // The move is a rename; a false result, which File.renameTo returns instead of
            // throwing, is turned into an exception.
            rfOk = sourceLocation.renameTo(targetLocation);

            if (!rfOk)
                throw new RuntimeException();

        }
    }

    /**
     * Points the stored backup path at the current location under the first external files
     * directory, moving existing backup content there when the stored path differs.
     */
    public static void updateBackupPath(Context context)
    {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        ContentValues filter = new ContentValues();
        String selection;
        String sTableName;
        String[] selectionArgs;
        String backupPath = "";
        String newBpath = "";

        sTableName = context.getResources().getString(R.string.db_tbl_config);
        selection = context.getString(R.string.tc_cfg_param_name) + " = ?";

        selectionArgs = new String[1];
        selectionArgs[0] = context.getString(R.string.app_cfg_param_bcp_path);

        // Precondition: the backup-path config row exists, since equals is called on the value
        // read here; readConfigValue returns null when the row or table is missing.
        backupPath = readConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
        // The new path is the first entry of the external files directories plus the sub-directory
        // prefix from resources, the same formula initDatabase uses when it first seeds this
        // setting.
        newBpath = ContextCompat.getExternalFilesDirs(context, null)[0]
                + File.separator + context.getString(R.string.appSafSubDirName_prefix);

        // A plain string comparison decides whether a move is needed; paths that name the same
        // directory but are spelled differently still trigger a move.
        if (!backupPath.equals(newBpath)) {
            try {
                // A failed or partial move is printed and ignored, and the code goes on to store
                // the new path anyway.
                moveRecursively(new File(backupPath), new File(newBpath));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        filter.clear();
        // The name column is rewritten with the same value it is selected by, so only the value
        // column actually changes.
        filter.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path));
        filter.put(context.getString(R.string.tc_cfg_param_value), newBpath);
        // The update runs whether or not the move succeeded, so after this call config always
        // names the new location.
        dbHelper.getWritableDatabase().update(sTableName, filter, selection, selectionArgs);

        dbHelper.close();
    }

    /**
     * Returns every config row as a ContentValues map from parameter name to value, stored as
     * strings. When the table cannot be queried the map comes back empty rather than null.
     */
    public static ContentValues loadConfigValues(Context context) {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        ContentValues filter = new ContentValues();
        String[] cols = new String[2];
        String sTableName;
        Cursor c = null;
        boolean cursorOk = false;

        sTableName = context.getResources().getString(R.string.db_tbl_config);

        cols[0] = context.getResources().getString(R.string.tc_cfg_param_name);
        cols[1] = context.getResources().getString(R.string.tc_cfg_param_value);

        try {
            // No selection is given, so all rows are read; the row order does not matter because
            // results go into a map keyed by name.
            c = dbHelper.getWritableDatabase().query(sTableName, cols, null, null,
                    null, null, null, null);
            // cursorOk is set only when the query returned without throwing, guarding the read
            // loop below.
            cursorOk = true;
        } catch (Exception ex) {
        }

        if (c != null)
            if (cursorOk)
                if (c.moveToFirst()) {
                    // moveToFirst before the do/while keeps an empty table from entering the loop;
                    // the loop then runs once per row until moveToNext returns false.
                    do {
                        // If two rows had the same name, the later put would overwrite the
                        // earlier, but the primary key on the name column prevents duplicates.
                        filter.put(c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_name))),
                                c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)))
                        );
                    } while (c.moveToNext());
                }

        if (c != null)
            c.close();
        dbHelper.close();

        // The map holds only rows that exist; callers must handle keys that initDatabase never
        // seeded.
        return filter;
    }

    public boolean initDatabase(String deviceLang) {
        SQLiteOpenHelper dbHelper;
        Cursor c = null;
        String sTableName;
        String[] cols = null;
        ContentValues cv = null;
        boolean selectionOk = false;
        boolean tCreateOk = false;
        String sSqlCreate;
        Resources res = context.getResources();
        String servicesText;
        String paymentUnit;
        Calendar tCal = null;
        String appBackupDir = "";
        File appBackupDirFile = null;
        String accDeviceLang = "";

        // One helper is shared by all table blocks and closed only at the end of the method.
        dbHelper = new DatabaseHelper(context);
        cols = new String[1];
        // cols lists just "_id" for the probes of all tables after config; each of those tables
        // declares an _id column, so the probe fails only when the table itself is missing.
        cols[0] = "_id";
        /* Config Table is always required */
        sTableName = res.getString(R.string.db_tbl_config);
        try {
            // The config table has no _id column, so its probe selects the parameter-name column
            // instead; empty strings for selection, grouping, order and limit behave like no
            // clause.
            c = dbHelper.getWritableDatabase().query(sTableName, new String[]{
                            context.getString(R.string.tc_cfg_param_name)},
                    "",
                    new String[]{},
                    "",
                    "", "", "");
            // Reached only when the query did not throw, which means the table already exists and
            // the whole seeding block is skipped.
            selectionOk = true;
        } catch (Exception ex) {
        }
        if (!selectionOk) {
            // The parameter name is the primary key, so each setting can appear once; a second
            // insert of the same name would throw from insertOrThrow.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "("
                    + res.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY,"
                    + res.getString(R.string.tc_cfg_param_value) + " TEXT "
                    + ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
                tCreateOk = true;
            } catch (Exception ex) {
            }

            // Defaults are inserted only when this CREATE succeeded, unlike the later tables,
            // which insert their sample rows even when their CREATE failed.
            if (tCreateOk) {
                // Version, locale and locking are applied to the database as a whole and are set
                // again by several of the blocks below.
                dbHelper.getWritableDatabase().setVersion(1);
                dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                dbHelper.getWritableDatabase().setLockingEnabled(true);

                // One ContentValues object is reused for every row; each insert is preceded by
                // clear so no column leaks from the previous setting into the next.
                cv = new ContentValues();
                {
                    //Insert na config

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appParam_showFromHour));
                    // Values are stored as text; for example this stores "7" and the next row
                    // "22", both strings, even where the setting is numeric.
                    cv.put(res.getString(R.string.tc_cfg_param_value), "7");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appParam_showToHour));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "22");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_reservMode));
                    // This value is put as an Integer from resources, but the column is declared
                    // TEXT, so SQLite stores it converted to text by column affinity.
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            res.getInteger(R.integer.M_VIEW_GRID_DAY));
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appParam_dayOrWeeksMode));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "1");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_numDaysOnMainView));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "14");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_keep_days));
                    // Stores the literal text "ALWAYS" rather than a number of days, so readers of
                    // this setting must accept that word.
                    cv.put(res.getString(R.string.tc_cfg_param_value), "ALWAYS");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    {
                        // Any language code shorter than two characters, including an empty
                        // string, is replaced by "en"; longer values are stored exactly as given,
                        // without trimming or validation.
                        accDeviceLang = deviceLang;

                        if (accDeviceLang.length() < 2) {
                            accDeviceLang = "en";
                        }
                    }
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_language));
                    cv.put(res.getString(R.string.tc_cfg_param_value), accDeviceLang);
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_sms_sign));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "From/Von/Od Android App");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_calendar_layout_type));
                    // Concatenating with "" stores the integer resource as its decimal text,
                    // matching how other numeric settings are kept.
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            "" + res.getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY));
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_lastSyncTs));
                    // "-1" is written here as a marker value; it is stored as text like the other
                    // settings.
                    cv.put(res.getString(R.string.tc_cfg_param_value), "-1");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_dev1));
                    // These two settings start as empty strings, so readers get "" rather than
                    // null for them.
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_dev2));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_useGsm));
                    // Stores "Y" when either telephony check succeeds, so a device reporting
                    // telephony without GSM still gets "Y"; only when both checks fail is "N"
                    // stored.
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            (TelephonyChecker.isGsmAvailable(context)) ? "Y"
                                    :
                                    ((TelephonyChecker.isTelephonyAvailable(context)) ? "Y" : "N")
                    );
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    new ReservationDefaults();

                    {
                        // The backup path is computed as in updateBackupPath; the first external
                        // files directory is used, so it sits in app-specific storage.
                        appBackupDir = ContextCompat.getExternalFilesDirs(context, null)[0]
                                + File.separator + context.getString(R.string.appSafSubDirName_prefix);
                    }

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_bcp_path));
                    // The path is stored before the directory exists; creating it below may fail
                    // without affecting the stored value.
                    cv.put(res.getString(R.string.tc_cfg_param_value), "" + appBackupDir);
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    {
                        // The directory is created only when no directory is there yet; the
                        // boolean result of mkdirs is not checked and any exception is discarded.
                        appBackupDirFile = new File(appBackupDir);
                        if (!appBackupDirFile.isDirectory())
                            try {
                                appBackupDirFile.mkdirs();
                            } catch (Exception ignored) {
                            }
                    }

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_rmdToneName));
                    cv.put(res.getString(R.string.tc_cfg_param_value),  "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_rmdToneUriStr));
                    cv.put(res.getString(R.string.tc_cfg_param_value),  "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_rmdVolume));
                    // The reminder volume starts at "5" and the alert period at "10000" below;
                    // both are stored as text.
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            "5");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_alertPeriodMs));
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            "10000");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.app_cfg_param_use_as_label));
                    // Like the layout type above, the label option is stored as the decimal text
                    // of an integer resource.
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            "" + res.getInteger(R.integer.OPT_LABEL_USE_TITLE) );
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_msgSimpleTemplate));
                    // Message templates are copied from localized string resources at creation
                    // time, so later changes to those resources do not reach an existing database.
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            res.getString(R.string.msgText_simpleMessage_default) );
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_msgExtTemplate));
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            res.getString(R.string.msgText_extendedMessage_default) );
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_msgRmdTemplate));
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            res.getString(R.string.msgText_reminder_default) );
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    // This counter setting starts at "0".
                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_adCnt_dpAct));
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            "0");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_defaultRsvRmd));
                    // Both default reminder settings start at "-1".
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            "-1");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_defaultRsvSmsRmd));
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            "-1");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_paymentUnits));
                    {
                        // Currency.getInstance needs a locale with a country that has a currency.
                        // For a locale without one it throws; the symbol then stays empty and the
                        // default units are stored unchanged.
                        String sDefCurSyn = "";
                        try {
                            // The symbol is taken from the locale of the current resource
                            // configuration, so the seeded units depend on the device language and
                            // region at first start.
                            sDefCurSyn = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
                        } catch (Exception ex) {
                        }
                        String sDefUnits = "";

                        // The comparison is case-insensitive: the symbol is prepended only when
                        // the default units text does not already contain it. For a symbol "X" and
                        // defaults "A, B" the result is "X, A, B"; if the defaults were "X, B",
                        // they would be stored unchanged.
                        if (!res.getString(R.string.text_defaultPayUnits).toUpperCase().contains(sDefCurSyn.toUpperCase())) {
                            sDefUnits = sDefCurSyn + ", " + res.getString(R.string.text_defaultPayUnits);
                        } else {
                            sDefUnits = res.getString(R.string.text_defaultPayUnits);
                        }

                        cv.put(res.getString(R.string.tc_cfg_param_value),
                                sDefUnits);
                    }
                    // This single insert stores whichever units string the block above built.
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            res.getString(R.string.msgText_autoConfirm_created) );
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                    cv.put(res.getString(R.string.tc_cfg_param_value),
                            res.getString(R.string.msgText_autoConfirm_cancelled) );
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_autoSmsOnRsvCreated));
                    // Both automatic SMS settings start at "0", as text.
                    cv.put(res.getString(R.string.tc_cfg_param_value), "0");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_autoSmsOnRsvCancelled));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "0");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_coName));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_coDescr));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_coTel));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_coEma));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_coLocLat));
                    // The latitude and longitude settings start at "0", as text like the other
                    // values.
                    cv.put(res.getString(R.string.tc_cfg_param_value), "0");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_coLocLng));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "0");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    // the sub-directory entry is prepared but not inserted
                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_subDir));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_pass));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    // Seeding ends with the password and order-number settings, both stored as
                    // empty strings.
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                    cv.clear();
                    cv.put(res.getString(R.string.tc_cfg_param_name),
                            res.getString(R.string.appCfg_webCal_orderNo));
                    cv.put(res.getString(R.string.tc_cfg_param_value), "");
                    dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);
                }
            }

        }

        // Holds the ids of the servants inserted below in slots 0 to 14; slots 15 to 19 stay 0. If
        // the servant table already existed, every slot stays 0 and later customer and reservation
        // rows receive 0 as their group id.
        long[] servantId = new long[20];
        /* Servants Table  */
        sTableName = res.getString(R.string.db_tbl_servant);
        selectionOk = false;
        try {
            // Each probe after config limits the result to one row, since only whether the query
            // throws matters; the cursor from each probe is replaced by the next one.
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        // Creation and seeding happen together, so seeding a table that already exists would need
        // its own path.
        if (!selectionOk) {
            // Almost every column has a DEFAULT, so rows inserted below need only the fields they
            // set; the const-id column has none.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_servant_phonebook_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_servant_name) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_servant_surname) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_servant_tel_no) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_servant_email) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_servant_note) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_servant_is_default) + " INTEGER DEFAULT 0,"
                    + res.getString(R.string.tc_servant_available) + " INTEGER DEFAULT 1,"
                    + res.getString(R.string.tc_servant_const_id) + " INTEGER,"
                    + res.getString(R.string.tc_grp_list_position) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 "
                    + ")";

            // A failed CREATE is ignored here, but the inserts below use insertOrThrow, so a
            // missing table then ends initDatabase with an exception.
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
            } catch (Exception ex) {
            }

            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);

            // A fresh ContentValues is created for this table; the same clear-then-put pattern
            // applies to every servant row.
            cv = new ContentValues();

            {
                //Default Servant #1
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp1_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp1_name));
                // Each servant gets a constant id from its own integer resource, alongside the row
                // id the database assigns.
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT1_CONST_ID));
                // List positions come from ServantDao.slotOrder indexes 1 to 15 while servantId
                // uses 0 to 14, so that array needs at least 16 entries.
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[1]);
                servantId[0] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

            {
                //Default Servant #2
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp2_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp2_name));
                // Only servant #2 sets the default flag to 1; all the others keep the column
                // default of 0.
                cv.put(res.getString(R.string.tc_servant_is_default), 1);
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT2_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[2]);
                // insertOrThrow returns the new row id, which is kept for the customer and
                // reservation rows that point to this servant.
                servantId[1] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

            {
                //Default Servant #3
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp3_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp3_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT3_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[3]);
                servantId[2] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #4
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp4_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp4_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT4_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[4]);
                servantId[3] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #5
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp5_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp5_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT5_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[5]);
                servantId[4] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #6
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp6_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp6_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT6_CONST_ID));
                // Servant blocks #3 to #15 differ only in their resource ids and slot indexes;
                // each stores its id one slot below its number.
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[6]);
                servantId[5] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #7
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp7_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp7_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT7_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[7]);
                servantId[6] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #8
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp8_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp8_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT8_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[8]);
                servantId[7] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #9
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp9_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp9_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT9_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[9]);
                servantId[8] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #10
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp10_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp10_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT10_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[10]);
                servantId[9] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #11
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp11_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp11_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT11_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[11]);
                servantId[10] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #12
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp12_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp12_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT12_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[12]);
                servantId[11] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #13
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp13_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp13_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT13_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[13]);
                servantId[12] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #14
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp14_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp14_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT14_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[14]);
                servantId[13] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }


            {
                //Default Servant #15
                cv.clear();
                cv.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp15_name));
                cv.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp15_name));
                cv.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT15_CONST_ID));
                cv.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[15]);
                servantId[14] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

        }

        /* Resource Table  */
        long[] resourceId = new long[15];
        sTableName = res.getString(R.string.db_tbl_resource);
        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        if (!selectionOk) {
            // Rows that do not set a colour get the column defaults: -1 for the colour and -460552
            // for the text colour.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_res_shortName) + " TEXT,"
                    + res.getString(R.string.tc_res_note) + " TEXT,"
                    + res.getString(R.string.tc_res_is_default) + " INTEGER,"
                    + res.getString(R.string.tc_res_available) + " INTEGER,"
                    + res.getString(R.string.tc_res_const_id) + " INTEGER,"
                    + res.getString(R.string.tc_res_list_position) + " INTEGER DEFAULT 1,"
                    + res.getString(R.string.tc_res_child_discount) + " INTEGER DEFAULT 0,"
                    + res.getString(R.string.tc_res_color) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_res_textcolor) + " INTEGER DEFAULT -460552,"
                    + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 "
                    + ")";

            // As with the servant table, a failed CREATE is swallowed and the inserts below then
            // throw.
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
            } catch (Exception ex) {
            }

            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);

            // Ten resources are seeded: three rooms, three cars, three boats and one yacht, in
            // that order.
            int mntCnt = 10;
            // The three colours and tColor are stored as plain int colour values in the colour and
            // text colour columns; rooms are not given these and keep the defaults.
            int carColor = -16760197;
            int boatColor = -10813412;
            int yachtColor = -10065664;
            int tColor = -1;

            cv = new ContentValues();

            // The loop index i selects the kind of resource through the range checks below and
            // also fixes the slot in resourceId.
            for (int i = 0; i < mntCnt; i++) {
                // Because i always stays below mntCnt in this loop, the first branch is always
                // taken, giving currI values 100 to 109 for i from 0 to 9.
                int currI = ((i < mntCnt) ? (i + 100) : (i + 200));

                cv.clear();

                // For rooms the short name is the number itself: i=0, 1, 2 give "100", "101",
                // "102", and the note starts with i+1, the person count 1 to 3.
                if (i < 3) {
                    //Hotel rooms
                    cv.put(res.getString(R.string.tc_res_shortName), "" + currI);
                    cv.put(res.getString(R.string.tc_res_note), "" + (i + 1) + res.getString(R.string.n_person_room_no) + " " + currI);
                } else if (i >= 3 && i < 6) {
                    //Cars
                    int currIsh = i % 3;
                    currIsh++;
                    cv.put(res.getString(R.string.tc_res_shortName), res.getString(R.string.car_id_prefix) + currIsh);
                    cv.put(res.getString(R.string.tc_res_note), currIsh + res.getString(R.string.n_doors_car_no) + " " + currIsh);
                    cv.put(context.getString(R.string.tc_res_color), carColor);
                    cv.put(context.getString(R.string.tc_res_textcolor), tColor);
                } else if (i >= 6 && i < 9) {
                    //Boats
                    int currIsh = i % 6;
                    currIsh++;
                    cv.put(res.getString(R.string.tc_res_shortName), res.getString(R.string.motor_boat_prefix) + currIsh);
                    cv.put(res.getString(R.string.tc_res_note), res.getString(R.string.motor_boat) + " " + currIsh);
                    cv.put(context.getString(R.string.tc_res_color), boatColor);
                    cv.put(context.getString(R.string.tc_res_textcolor), tColor);
                } else if (i >= 9) {
                    //Yachts
                    int currIsh = i % 9;
                    currIsh++;
                    cv.put(res.getString(R.string.tc_res_shortName), res.getString(R.string.sea_yacht_prefix) + currIsh);
                    cv.put(res.getString(R.string.tc_res_note), res.getString(R.string.sea_yacht) + " " + currIsh);
                    cv.put(context.getString(R.string.tc_res_color), yachtColor);
                    cv.put(context.getString(R.string.tc_res_textcolor), tColor);
                }

                // These four fields are shared by every resource: not default, available, child
                // discount 50, and a constant id equal to currI (100 to 109).
                cv.put(res.getString(R.string.tc_res_is_default), 0);
                cv.put(res.getString(R.string.tc_res_available), 1);
                cv.put(res.getString(R.string.tc_res_const_id), currI);
                cv.put(res.getString(R.string.tc_res_child_discount), 50);
                // The returned row id lands in resourceId[i], which the price rows and the
                // reservations use as a foreign key.
                resourceId[i] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }
        }

        /* Price Table  */
        sTableName = res.getString(R.string.db_tbl_resourceprice);
        // priceId[j][i] holds the id of price row i for resource j; only the block j 0 to 9, i 0
        // to 3 is filled, and the array stays all zeros when the table already existed.
        long[][] priceId = new long[20][10];
        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        if (!selectionOk) {
            // The price, resource-id and charge-type columns have defaults, so a row missing one
            // of them still gets a value.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_rp_name) + " TEXT    DEFAULT '',"
                    + res.getString(R.string.tc_rp_price) + " REAL \tDEFAULT  0.0,"
                    + res.getString(R.string.tc_rp_resource_id) + " INTEGER DEFAULT  -1,"
                    + res.getString(R.string.tc_rp_charge_type) + " INTEGER DEFAULT -9997 "
                    + ")";
            // A failed CREATE is ignored and the inserts below throw instead; locking is not set
            // in this block.
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
            } catch (Exception ex) {
            }

            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());

            cv = new ContentValues();

            // j covers the 10 seeded resources (resourceId slots 0..9) and i covers 4 price rows
            // each.
            for (int j = 0; j < 10; j++) {
                for (int i = 0; i < 4; i++) {
                    cv.clear()
                    ;

                    // The first three resources, the rooms, get one pair of charge-type codes and
                    // the rest a different pair; names and prices come from the same four string
                    // resources in both branches.
                    if (j < 3) {
                        cv.put(res.getString(R.string.tc_rp_price), res.getString(new int[]{
                                R.string.test_resPrice1_price,
                                R.string.test_resPrice2_price,
                                R.string.test_resPrice5_price,
                                R.string.test_resPrice6_price}[i]));
                        // For a room, rows 0 and 1 get -9996 and rows 2 and 3 get -9995; a
                        // maintainer adding charge types must keep these codes matched with
                        // whatever reads this column.
                        cv.put(res.getString(R.string.tc_rp_charge_type),
                                new int[]{
                                        -9996,
                                        -9996,
                                        -9995,
                                        -9995
                                }[i]
                        );
                        cv.put(res.getString(R.string.tc_rp_name),
                                res.getString(new int[]{
                                                R.string.test_resPrice1_name,
                                                R.string.test_resPrice2_name,
                                                R.string.test_resPrice5_name,
                                                R.string.test_resPrice6_name}[i]
                                )
                        );
                    } else {
                        // Only the put order and the charge-type codes differ from the room
                        // branch; the put order has no effect on the stored row.
                        cv.put(res.getString(R.string.tc_rp_name),
                                res.getString(new int[]{
                                        R.string.test_resPrice1_name,
                                        R.string.test_resPrice2_name,
                                        R.string.test_resPrice5_name,
                                        R.string.test_resPrice6_name}[i]
                                )
                        );
                        cv.put(res.getString(R.string.tc_rp_price), res.getString(new int[]{
                                R.string.test_resPrice1_price,
                                R.string.test_resPrice2_price,
                                R.string.test_resPrice5_price,
                                R.string.test_resPrice6_price}[i]));
                        // For non-room resources, rows 0 and 1 get -9997 and rows 2 and 3 get
                        // -9998.
                        cv.put(res.getString(R.string.tc_rp_charge_type),
                                new int[]{
                                        -9997,
                                        -9997,
                                        -9998,
                                        -9998
                                }[i]
                        );
                    }
                    // Links the price row to resource j; when the resource table already existed
                    // this stores 0 because resourceId was never filled.
                    cv.put(res.getString(R.string.tc_rp_resource_id), resourceId[j]);
                    // Forty rows are inserted in all, four per resource, and their ids feed the
                    // reservations' price-id column.
                    priceId[j][i] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
                }
            }

        }

        /* Services Table  */
        int servicesNumRec = 17;
        // The array has 17 slots but the loop below fills only slots 0 to 3; the rest stay 0, as
        // do all slots when the table already existed.
        long[] serviceId = new long[servicesNumRec];

        sTableName = res.getString(R.string.db_tbl_service);
        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        if (!selectionOk) {
            // Charge type and charge-per default to -9999 and -9995 when not given; the rows below
            // set the charge type themselves but not charge-per.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_srvc_name) + " TEXT    DEFAULT '',"
                    + res.getString(R.string.tc_srvc_note) + " TEXT    DEFAULT '',"
                    + res.getString(R.string.tc_srvc_is_default) + " INTEGER DEFAULT  0,"
                    + res.getString(R.string.tc_srvc_enabled) + " INTEGER DEFAULT  1,"
                    + res.getString(R.string.tc_srvc_charge_type) + " INTEGER DEFAULT -9999,"
                    + res.getString(R.string.tc_srvc_price) + " REAL DEFAULT 0.0,"
                    + res.getString(R.string.tc_srvc_charge_per) + " INTEGER DEFAULT -9995,"
                    + res.getString(R.string.tc_srvc_child_discount) + " INTEGER DEFAULT 0"
                    + ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
            } catch (Exception ex) {
            }

            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());

            cv = new ContentValues();

            // Four sample services are inserted, each taking its name, note and price from
            // parallel resource arrays indexed by i.
            for (int i = 0; i < 4; i++) {
                cv.clear();
                cv.put(res.getString(R.string.tc_srvc_name), res.getString(new int[]{
                        R.string.test_srvc7_name,
                        R.string.test_srvc12_name,
                        R.string.test_srvc10_name,
                        R.string.test_srvc11_name}[i]));
                cv.put(res.getString(R.string.tc_srvc_note), res.getString(new int[]{
                        R.string.test_srvc7_descr,
                        R.string.test_srvc12_descr,
                        R.string.test_srvc10_descr,
                        R.string.test_srvc11_descr}[i]));

                // Only the first service is marked default; the other three store 0 explicitly.
                if (i == 0)
                    cv.put(res.getString(R.string.tc_srvc_is_default), 1);
                else
                    cv.put(res.getString(R.string.tc_srvc_is_default), 0);

                // The price text from resources is parsed to a double, so that resource must be a
                // valid number or NumberFormatException ends initDatabase.
                cv.put(res.getString(R.string.tc_srvc_price), java.lang.Double.parseDouble(res.getString(new int[]{
                        R.string.test_srvc7_price,
                        R.string.test_srvc12_price,
                        R.string.test_srvc10_price,
                        R.string.test_srvc11_price}[i])));

                // Services 0 to 3 receive charge types -9997, -9998, -9996 and -9999 respectively.
                cv.put(res.getString(R.string.tc_srvc_charge_type), new int[]{
                        -9997,
                        -9998,
                        -9996,
                        -9999}[i]);
                cv.put(res.getString(R.string.tc_srvc_child_discount), 50);

                // Ids kept here are written into the reservations' services text as
                // "<serviceId>:<count>" pairs.
                serviceId[i] = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }
        }

        /* Customer Table  */
        sTableName = res.getString(R.string.db_tbl_user);
        // The six customer ids start at 0 and stay 0 when the customer table already existed; the
        // reservation rows below then record 0 as a participant id.
        long userId1 = 0;
        long userId2 = 0;
        long userId3 = 0;
        long userId4 = 0;
        long userId5 = 0;
        long userId6 = 0;
        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        // Unlike most tables here, several customer columns have no DEFAULT, so columns a row does
        // not set become NULL.
        if (!selectionOk) {
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_user_group_dbId) + " INTEGER,"
                    + res.getString(R.string.tc_user_phonebook_id) + " INTEGER,"
                    + res.getString(R.string.tc_user_name) + " TEXT,"
                    + res.getString(R.string.tc_user_surname) + " TEXT, "
                    + res.getString(R.string.tc_user_tel_no) + " TEXT, "
                    + res.getString(R.string.tc_user_email) + " TEXT,"
                    + res.getString(R.string.tc_user_address) + " TEXT DEFAULT '', "
                    + res.getString(R.string.tc_user_note) + " TEXT,"
                    + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 "
                    + ")";
            // A failed CREATE is ignored and the first insertOrThrow below then throws.
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
            } catch (Exception ex) {
            }
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);

            cv = new ContentValues();

            {
                cv.clear();
                // Each customer is tied to a servant through the group column, using an id kept
                // from the servant block.
                cv.put(res.getString(R.string.tc_user_group_dbId), servantId[0]);
                cv.put(res.getString(R.string.tc_user_phonebook_id), -1);
                cv.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer1_surname));
                cv.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer1_name));
                cv.put(res.getString(R.string.tc_user_tel_no), "+41601601601");
                cv.put(res.getString(R.string.tc_user_email), "ema@ema1.com");
                cv.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address) + "_1");
                cv.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer1_note));
                // The returned ids fill usersArr for the reservation participant lists.
                userId1 = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

            {
                cv.clear();
                cv.put(res.getString(R.string.tc_user_group_dbId), servantId[1]);
                cv.put(res.getString(R.string.tc_user_phonebook_id), -1);
                cv.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer2_surname));
                cv.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer2_name));
                cv.put(res.getString(R.string.tc_user_tel_no), "+42602602602");
                cv.put(res.getString(R.string.tc_user_email), "ema@ema2.com");
                cv.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address) + "_2");
                cv.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer2_note));
                userId2 = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

            {
                cv.clear();
                cv.put(res.getString(R.string.tc_user_group_dbId), servantId[2]);
                cv.put(res.getString(R.string.tc_user_phonebook_id), -1);
                cv.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer3_surname));
                cv.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer3_name));
                cv.put(res.getString(R.string.tc_user_tel_no), "+43603603603");
                cv.put(res.getString(R.string.tc_user_email), "ema@ema3.com");
                cv.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address) + "_3");
                cv.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer3_note));
                userId3 = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

            {
                cv.clear();
                // Customer 4 points to servantId[11], the twelfth servant, while customers 1 to 3
                // use slots 0 to 2 and customers 5 and 6 use slots 4 and 5.
                cv.put(res.getString(R.string.tc_user_group_dbId), servantId[11]);
                cv.put(res.getString(R.string.tc_user_phonebook_id), -1);
                cv.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer4_surname));
                cv.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer4_name));
                cv.put(res.getString(R.string.tc_user_tel_no), "+44604604604");
                cv.put(res.getString(R.string.tc_user_email), "ema@ema4.com");
                cv.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address) + "_4");
                cv.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer4_note));
                userId4 = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

            {
                cv.clear();
                cv.put(res.getString(R.string.tc_user_group_dbId), servantId[4]);
                cv.put(res.getString(R.string.tc_user_phonebook_id), -1);
                cv.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer5_surname));
                cv.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer5_name));
                cv.put(res.getString(R.string.tc_user_tel_no), "+45605605605");
                cv.put(res.getString(R.string.tc_user_email), "ema@ema5.com");
                cv.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address) + "_5");
                cv.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer5_note));
                userId5 = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

            {
                cv.clear();
                cv.put(res.getString(R.string.tc_user_group_dbId), servantId[5]);
                cv.put(res.getString(R.string.tc_user_phonebook_id), -1);
                cv.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer6_surname));
                cv.put(res.getString(R.string.tc_user_surname), res.getString(R.string.test_customer6_name));
                cv.put(res.getString(R.string.tc_user_tel_no), "+46606606606");
                cv.put(res.getString(R.string.tc_user_email), "ema@ema6.com");
                cv.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address) + "_6");
                cv.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer6_note));
                userId6 = (dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv));
            }

        }

        /* Customer Photo Table  */
        {
            // The customer photo table is only created, with no sample rows.
            sTableName = res.getString(R.string.db_tbl_cuphoto);

            selectionOk = false;
            try {
                c = dbHelper.getWritableDatabase().query(sTableName,
                        cols,
                        "",
                        new String[]{},
                        "",
                        "", "", "1");
                selectionOk = true;
            } catch (Exception ex) {
            }

            if (!selectionOk) {
                // Every column has a default, so a photo row can be inserted with only the fields
                // it knows.
                sSqlCreate = "CREATE TABLE " + sTableName
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + res.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1,"
                        + res.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 "
                        + ")";

                try {
                    dbHelper.getWritableDatabase().execSQL(sSqlCreate);
                } catch (Exception ex) {
                }

            }

        }

        /* Employee Table  */
        sTableName = res.getString(R.string.tbl_employee);
        // Employee ids start at -1 and keep that value when the table already exists or when an
        // insert below fails.
        long employee1Id = -1L;
        long employee2Id = -1L;
        long employee3Id = -1L;
        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        if (!selectionOk) {
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_emp_phonebook_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_emp_surname) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_emp_name) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_emp_label) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_emp_tel_no) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_emp_email) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_emp_note) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_emp_enabled) + " INTEGER DEFAULT  0,"
                    + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 "
                    + ")";

            // CREATE and the three inserts share one try, so any failure stops the remaining
            // inserts and leaves their ids at -1 without an error reaching the caller.
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);

                dbHelper.getWritableDatabase().setVersion(1);
                dbHelper.getWritableDatabase().setLocale(Locale.getDefault());

                cv = new ContentValues();

                cv.clear();
                cv.put(res.getString(R.string.tc_emp_surname), "Test");
                cv.put(res.getString(R.string.tc_emp_name), "John");
                cv.put(res.getString(R.string.tc_emp_label), res.getString(R.string.text_Employee) + "1");
                cv.put(res.getString(R.string.tc_emp_tel_no), "+54 123123123");
                cv.put(res.getString(R.string.tc_emp_email), res.getString(R.string.text_Employee) + "1@employee.net");
                cv.put(res.getString(R.string.tc_emp_note), res.getString(R.string.text_Description) + "1");
                cv.put(res.getString(R.string.tc_emp_enabled), 1);
                // The ids of the three sample employees feed the absence rows and the
                // reservations' employee column.
                employee1Id = dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                cv.clear();
                cv.put(res.getString(R.string.tc_emp_surname), "Test");
                cv.put(res.getString(R.string.tc_emp_name), "Anna");
                cv.put(res.getString(R.string.tc_emp_label), res.getString(R.string.text_Employee) + "2");
                cv.put(res.getString(R.string.tc_emp_tel_no), "+55 123123123");
                cv.put(res.getString(R.string.tc_emp_email), res.getString(R.string.text_Employee) + "2@employee.net");
                cv.put(res.getString(R.string.tc_emp_note), res.getString(R.string.text_Description) + "2");
                cv.put(res.getString(R.string.tc_emp_enabled), 1);
                employee2Id = dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                cv.clear();
                cv.put(res.getString(R.string.tc_emp_surname), "Test");
                cv.put(res.getString(R.string.tc_emp_name), "Alex");
                cv.put(res.getString(R.string.tc_emp_label), res.getString(R.string.text_Employee) + "3");
                cv.put(res.getString(R.string.tc_emp_tel_no), "+56 123123123");
                cv.put(res.getString(R.string.tc_emp_email), res.getString(R.string.text_Employee) + "3@employee.net");
                cv.put(res.getString(R.string.tc_emp_note), res.getString(R.string.text_Description) + "3");
                cv.put(res.getString(R.string.tc_emp_enabled), 1);
                employee3Id = dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

            } catch (Exception ex) {
            }
        }

        /* Absences Table  */
        sTableName = res.getString(R.string.tbl_absence_cal);
        // The absence block likewise creates the table and seeds three absences, all inside one
        // try whose exceptions are discarded.
        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        if (!selectionOk) {
            // From and to times are stored as integer millisecond timestamps, with 0 as the
            // default.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_absence_employee_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_absence_from_ts) + " INTEGER DEFAULT  0,"
                    + res.getString(R.string.tc_absence_to_ts) + " INTEGER DEFAULT  0,"
                    + res.getString(R.string.tc_absence_descr) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 "
                    + ")";

            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);

                dbHelper.getWritableDatabase().setVersion(1);
                dbHelper.getWritableDatabase().setLocale(Locale.getDefault());

                cv = new ContentValues();

                // The start is set to 00:01:00 today, with milliseconds left as they were, and
                // then moved forward day by day until a Tuesday; if today is Tuesday it stays
                // today. For a Friday start the loop adds four days.
                tCal = Calendar.getInstance();
                tCal.set(Calendar.SECOND, 0);
                tCal.set(Calendar.MINUTE, 1);
                tCal.set(Calendar.HOUR_OF_DAY, 0);
                //go to the next Tuesday
                while (tCal.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
                    tCal.add(Calendar.DAY_OF_MONTH, 1);
                }

                cv.clear();
                cv.put(res.getString(R.string.tc_absence_employee_id), employee1Id);
                // The first absence starts on that Tuesday at 00:01 and, after one day is added
                // and the time set to 23:59:00, ends on Wednesday at 23:59.
                cv.put(res.getString(R.string.tc_absence_from_ts), tCal.getTimeInMillis());
                tCal.add(Calendar.DAY_OF_MONTH, 1);
                tCal.set(Calendar.SECOND, 0);
                tCal.set(Calendar.MINUTE, 59);
                tCal.set(Calendar.HOUR_OF_DAY, 23);
                cv.put(res.getString(R.string.tc_absence_to_ts), tCal.getTimeInMillis());
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                // Resetting the time on the Wednesday makes the second absence run from Wednesday
                // 00:01 to Thursday 23:59, overlapping the first by one day.
                tCal.set(Calendar.SECOND, 0);
                tCal.set(Calendar.MINUTE, 1);
                tCal.set(Calendar.HOUR_OF_DAY, 0);

                cv.clear();
                cv.put(res.getString(R.string.tc_absence_employee_id), employee2Id);
                cv.put(res.getString(R.string.tc_absence_from_ts), tCal.getTimeInMillis());
                tCal.add(Calendar.DAY_OF_MONTH, 1);
                tCal.set(Calendar.SECOND, 0);
                tCal.set(Calendar.MINUTE, 59);
                tCal.set(Calendar.HOUR_OF_DAY, 23);
                cv.put(res.getString(R.string.tc_absence_to_ts), tCal.getTimeInMillis());
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                // Two days after Thursday is Saturday, and twelve days after that is the Thursday
                // twelve days later, so the third absence runs from Saturday 00:01 to that
                // Thursday at 23:59.
                tCal.add(Calendar.DAY_OF_MONTH, 2);
                tCal.set(Calendar.SECOND, 0);
                tCal.set(Calendar.MINUTE, 1);
                tCal.set(Calendar.HOUR_OF_DAY, 0);

                cv.clear();
                cv.put(res.getString(R.string.tc_absence_employee_id), employee3Id);
                cv.put(res.getString(R.string.tc_absence_from_ts), tCal.getTimeInMillis());
                tCal.add(Calendar.DAY_OF_MONTH, 12);
                tCal.set(Calendar.SECOND, 0);
                tCal.set(Calendar.MINUTE, 59);
                tCal.set(Calendar.HOUR_OF_DAY, 23);
                cv.put(res.getString(R.string.tc_absence_to_ts), tCal.getTimeInMillis());
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

            } catch (Exception ex) {
            }
        }

        /* Reservations Table */
        sTableName = res.getString(R.string.db_tbl_reservation);

        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }
        if  (!selectionOk)
        {
            // Start and duration columns are declared DATE but receive millisecond numbers; the
            // state and price-editable defaults are built from an integer resource and
            // PriceFlags.defaultEditable when the SQL is assembled.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_rsv_emp_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_reservation_title) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_reservFromTs) + " DATE DEFAULT -1,"
                    + res.getString(R.string.tc_reservDurMs) + " DATE DEFAULT -1,"
                    + res.getString(R.string.tc_reservation_user_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_reservation_srvc_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_reservation_state) + " INTEGER DEFAULT " + res.getInteger(R.integer.APPOINTMENT_STATE_OK) + ","
                    + res.getString(R.string.tc_reservation_note) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_reminder_minutes) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_reminder_mode) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_sms_reminder_mode) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_rsv_persons_list) + " TEXT DEFAULT '', "
                    + res.getString(R.string.tc_rsv_group_dbId) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_rsv_progress_note) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_rsv_paymentUnit) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_rsv_paymentTotal) + " REAL DEFAULT 0.0,"
                    + res.getString(R.string.tc_rsv_paymentDiscount) + " REAL DEFAULT 0.0,"
                    + res.getString(R.string.tc_rsv_paymentAdvance) + " REAL DEFAULT 0.0,"
                    + res.getString(R.string.tc_rsv_paymentDeposit) + " REAL DEFAULT 0.0,"
                    + res.getString(R.string.tc_rsv_srvcs) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_rsv_res_price_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_rsv_price_editable) + " INTEGER DEFAULT " + PriceFlags.defaultEditable + ","
                    + res.getString(R.string.tc_rsv_adults_cnt) + " INTEGER DEFAULT 1,"
                    + res.getString(R.string.tc_rsv_children_cnt) + " INTEGER DEFAULT 0,"
                    + res.getString(R.string.tc_rsv_rtc_start_ts) + " DATE DEFAULT 0,"
                    + res.getString(R.string.tc_rsv_rtc_duration_ms) + " DATE DEFAULT 0"
                    + ")";
            // A failed CREATE is ignored here, and the inserts below then throw out of
            // initDatabase.
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
            } catch (Exception ex) {
            }

            cv = new ContentValues();
            // timeCal starts at the current moment; only hour, minute and second are set below, so
            // all reservations of one loop pass fall on the same date.
            Calendar timeCal = Calendar.getInstance();
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);

            // usersArr repeats the six customer ids four times in slots 0 to 23; only slots 0 to 2
            // are read below.
            long[] usersArr = new long[30];

            // The step of 6 keeps each pass inside the array: i takes 0, 6, 12 and 18, writing up
            // to slot 23 of 30.
            for (int i = 0; i < 24; i += 6) {
                usersArr[i + 0] = userId1;
                usersArr[i + 1] = userId2;
                usersArr[i + 2] = userId3;
                usersArr[i + 3] = userId4;
                usersArr[i + 4] = userId5;
                usersArr[i + 5] = userId6;
            }

            timeCal.set(Calendar.HOUR_OF_DAY, 8);
            timeCal.set(Calendar.MINUTE, 0);
            timeCal.set(Calendar.SECOND, 0);
            // Reads back the payment-units setting seeded in the config block; this relies on that
            // row existing, since readConfigValue returns null for a missing row and trim would
            // then throw.
            paymentUnit = context.getResources().getString(R.string.appCfg_paymentUnits);
            paymentUnit = readConfigValue(context, paymentUnit);
            // The first token before a comma or space is kept and a leading space added: a stored
            // value of "X, A, B" yields " X".
            paymentUnit = " " + paymentUnit.trim().split("[,\\ ]")[0];

            // Three passes insert the same twelve reservations, each pass two days after the
            // previous one: today, then two days later, then four days later.
            for (int j = 0; j < 3; j++) {
                //Build Appointment
                timeCal.set(Calendar.HOUR_OF_DAY, 8);
                timeCal.set(Calendar.MINUTE, 30);
                timeCal.set(Calendar.SECOND, 0);
                // The services text is a comma-separated list of "<serviceId>:<count>" pairs; this
                // one names service slot 1 with count 0.
                servicesText = (serviceId[1]) + ":"
                        + "0" ;

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee1Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title1));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                // Durations are int products in milliseconds: 2 h is 7,200,000 ms, and the largest
                // used below, 36 h, is 129,600,000 ms, well within int range.
                cv.put(res.getString(R.string.tc_reservDurMs), (2 * 60 * 60 * 1000));
                // The participants list is a comma-separated list of customer ids, here the first
                // and second customers.
                cv.put(res.getString(R.string.tc_rsv_persons_list), "" + usersArr[0] + "," + usersArr[1] + "");
                cv.put(res.getString(R.string.tc_rsv_adults_cnt), 2);
                // The price id refers to a price row of the same resource; for example
                // priceId[0][2] is the third price row of resource 0.
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[0][2]);
                // This column receives a resource id, the same resource whose price row is
                // referenced just above.
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[0]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment1_note));
                // The group column stores a servant id, so reservations appear under the servants
                // created earlier.
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[0]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                // Amounts are given as strings and go into REAL columns, where SQLite stores them
                // as numbers by column affinity.
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                cv.put(res.getString(R.string.tc_rsv_srvcs), servicesText);
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 10);
                timeCal.set(Calendar.MINUTE, 30);
                servicesText = (serviceId[1]) + ":"
                        + "0";

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee2Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title2));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (8 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_persons_list), "" + usersArr[1] + "," + usersArr[2]);
                cv.put(res.getString(R.string.tc_rsv_adults_cnt), 2);
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[0][3]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[0]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment2_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[1]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "150");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                cv.put(res.getString(R.string.tc_rsv_srvcs), servicesText);
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 7);
                timeCal.set(Calendar.MINUTE, 0);
                // This services text has two pairs, service slot 2 with count 3 and slot 3 with
                // count 0, and it begins with a comma.
                servicesText = "," + serviceId[2] + ":" + "3"
                        + "," + serviceId[3] + ":" + "0";

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee3Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title3));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (24 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_persons_list), "" + usersArr[0] + "," + usersArr[2] + "");
                cv.put(res.getString(R.string.tc_rsv_adults_cnt), 2);
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[1][0]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[1]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment3_note));
                // Setting the reminder mode to 1 marks this reservation differently from the
                // default -1; the eighth reservation below does the same.
                cv.put(res.getString(R.string.tc_reminder_mode), 1);
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[2]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "136");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "100");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                cv.put(res.getString(R.string.tc_rsv_srvcs), servicesText);
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                // The next reservations set no services text or participant list, so those columns
                // keep their empty-string default.
                timeCal.set(Calendar.HOUR_OF_DAY, 7);
                timeCal.set(Calendar.MINUTE, 0);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee1Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title4));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (5 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[2][2]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[2]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment3_note));
                // Servant slots used by the reservations include 10 and 6, not only the ones that
                // also have customers.
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[10]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "60");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "60");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 12);
                timeCal.set(Calendar.MINUTE, 0);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee2Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title5));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (24 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[2][0]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[2]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment3_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[6]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 8);
                timeCal.set(Calendar.MINUTE, 30);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee3Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title6));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (4 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[3][2]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[3]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment1_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[2]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "45");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "45");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 12);
                timeCal.set(Calendar.MINUTE, 30);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee1Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title7));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (3 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_persons_list), "" + usersArr[2] + "");
                cv.put(res.getString(R.string.tc_rsv_adults_cnt), 1);
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[3][2]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[3]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment1_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[0]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "35");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "35");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 15);
                timeCal.set(Calendar.MINUTE, 30);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee2Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title8));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (24 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_persons_list), "" + usersArr[2] + "");
                cv.put(res.getString(R.string.tc_rsv_adults_cnt), 1);
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[3][0]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[3]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment1_note));
                cv.put(res.getString(R.string.tc_reminder_mode), 1);
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[0]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 12);
                timeCal.set(Calendar.MINUTE, 0);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee3Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title9));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (24 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[4][0]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[4]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment4_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[2]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "45");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "45");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 8);
                timeCal.set(Calendar.MINUTE, 30);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee1Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title1));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (4 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_persons_list), "" + usersArr[1] + "");
                cv.put(res.getString(R.string.tc_rsv_adults_cnt), 1);
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[5][2]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[5]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment5_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[0]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "39");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "39");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 12);
                timeCal.set(Calendar.MINUTE, 30);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee2Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title2));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                // The 36-hour duration runs past the end of its starting day into the next one.
                cv.put(res.getString(R.string.tc_reservDurMs), (36 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[5][0]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[5]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment6_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[1]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 12);
                timeCal.set(Calendar.MINUTE, 0);

                cv.clear();
                cv.put(res.getString(R.string.tc_rsv_emp_id), employee3Id);
                cv.put(res.getString(R.string.tc_reservation_title), res.getString(R.string.test_title3));
                cv.put(res.getString(R.string.tc_reservFromTs), timeCal.getTimeInMillis());
                cv.put(res.getString(R.string.tc_reservDurMs), (24 * 60 * 60 * 1000));
                cv.put(res.getString(R.string.tc_rsv_res_price_id), priceId[7][0]);
                cv.put(res.getString(R.string.tc_reservation_srvc_id), resourceId[7]);
                cv.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                cv.put(res.getString(R.string.tc_reservation_note), res.getString(R.string.test_appointment7_note));
                cv.put(res.getString(R.string.tc_rsv_group_dbId), servantId[10]);
                cv.put(res.getString(R.string.tc_rsv_paymentUnit), paymentUnit);
                cv.put(res.getString(R.string.tc_rsv_paymentTotal), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentAdvance), "50");
                cv.put(res.getString(R.string.tc_rsv_paymentDeposit), "100");
                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                timeCal.set(Calendar.HOUR_OF_DAY, 12);
                timeCal.set(Calendar.MINUTE, 0);

                // Hour is set to 12:00, two days are added and then four hours, giving 16:00 two
                // days later; the next pass resets the time to 08:30, so the net effect is the
                // two-day shift.
                timeCal.add(Calendar.DATE, 2);
                timeCal.add(Calendar.HOUR_OF_DAY, 4);

            }
            // Called once after the sample reservations are inserted, and only when the
            // reservation table was created in this call.
            ReminderService.dispatchReminderAction(context, "ST", "0");
        }

        /* TODO Tasks Table */
        sTableName = res.getString(R.string.db_tbl_todotask);

        selectionOk = false;
        try {
            c = dbHelper.getWritableDatabase().query(sTableName,
                    cols,
                    "",
                    new String[]{},
                    "",
                    "", "", "1");
            selectionOk = true;
        } catch (Exception ex) {
        }

        if  (!selectionOk)
        {
            // Timestamps use -1 as their default and the done flag 0, so rows inserted with only a
            // few fields still have defined values.
            sSqlCreate = "CREATE TABLE " + sTableName
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + res.getString(R.string.tc_todotask_due_ts) + " DATE DEFAULT -1,"
                    + res.getString(R.string.tc_todotask_rsv_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_todotask_subitem_id) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_todotask_subitem_type) + " INTEGER DEFAULT -1,"
                    + res.getString(R.string.tc_todotask_done) + " INTEGER DEFAULT 0,"
                    + res.getString(R.string.tc_todotask_done_ts) + " DATE DEFAULT -1,"
                    + res.getString(R.string.tc_todotask_title) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_todotask_desc) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_todotask_progress) + " TEXT DEFAULT '',"
                    + res.getString(R.string.tc_create_ts) + " DATE DEFAULT -1,"
                    + res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 "
                    + ")";
            // A failed CREATE is swallowed here, and the inserts below then throw out of
            // initDatabase.
            try {
                dbHelper.getWritableDatabase().execSQL(sSqlCreate);
            } catch (Exception ex) {
            }

            // Due times start today at 07:00:00 with milliseconds unchanged, and each task is
            // fifteen minutes after the previous one.
            tCal = Calendar.getInstance();
            tCal.set(Calendar.SECOND, 0);
            tCal.set(Calendar.HOUR_OF_DAY, 7);
            tCal.set(Calendar.MINUTE, 0);

            // Five tasks are created, due at 07:00, 07:15, 07:30, 07:45 and 08:00.
            for (int k = 0; k < 5; k++) {

                cv = new ContentValues();
                cv.clear();
                cv.put(res.getString(R.string.tc_todotask_due_ts), tCal.getTimeInMillis());
                // Only the fourth task, k = 3, due at 07:45, is stored as done.
                if (k == 3) {
                    cv.put(res.getString(R.string.tc_todotask_done), 1);
                } else {
                    cv.put(res.getString(R.string.tc_todotask_done), 0);
                }
                // Titles are the task resource text followed by "-" and k + 1, giving suffixes -1
                // to -5.
                cv.put(res.getString(R.string.tc_todotask_title),
                        res.getString(R.string.text_Task)
                                + "-" + (k + 1));

                dbHelper.getWritableDatabase().insertOrThrow(sTableName, null, cv);

                tCal.add(Calendar.MINUTE, 15);
            }
        }

        /* History Table */
        if (true) {
            // The history table is created empty; it always reaches the probe because the
            // enclosing condition is a constant true.
            sTableName = res.getString(R.string.db_tbl_history);

            selectionOk = false;
            try {
                c = dbHelper.getWritableDatabase().query(sTableName,
                        cols,
                        "",
                        new String[]{},
                        "",
                        "", "", "1");
                selectionOk = true;
            } catch (Exception ex) {
            }

            if (!selectionOk) {
                // Every column has a default, including -1.0 for the latitude and longitude, so a
                // history row may be written with only some fields.
                sSqlCreate = "CREATE TABLE " + sTableName
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + res.getString(R.string.tc_hist_complete_ts) + " DATE DEFAULT -1,"
                        + res.getString(R.string.tc_hist_title) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_td_due_ts) + " DATE DEFAULT -1,"
                        + res.getString(R.string.tc_hist_rsv_grp_name) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_rsv_from_ts) + " DATE DEFAULT -1,"
                        + res.getString(R.string.tc_hist_rsv_to_ts) + " DATE DEFAULT -1,"
                        + res.getString(R.string.tc_hist_rsv_dur) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_desc) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_progress) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_closing_comment) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_rsv_participants_text) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_rsv_services_text) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_rsv_paymentTotal) + "  REAL DEFAULT 0.0,"
                        + res.getString(R.string.tc_hist_rsv_paymentDiscount) + "  REAL DEFAULT 0.0,"
                        + res.getString(R.string.tc_hist_rsv_paymentAdvance) + "  REAL DEFAULT 0.0,"
                        + res.getString(R.string.tc_hist_rsv_paymentDeposit) + "  REAL DEFAULT 0.0,"
                        + res.getString(R.string.tc_hist_rsv_paymentUnit) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_rsv_employee_text) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_rsv_resource_text) + " TEXT DEFAULT '',"
                        + res.getString(R.string.tc_hist_rsv_adults_cnt) + " INTEGER DEFAULT 0,"
                        + res.getString(R.string.tc_hist_rsv_children_cnt) + " INTEGER DEFAULT 0,"
                        + res.getString(R.string.tc_hist_rsv_loc_lat) + " REAL DEFAULT -1.0,"
                        + res.getString(R.string.tc_hist_rsv_loc_lon) + " REAL DEFAULT -1.0 "
                        + ")";
                // A failed CREATE is swallowed like the others, leaving the history table missing
                // without an error.
                try {
                    dbHelper.getWritableDatabase().execSQL(sSqlCreate);
                } catch (Exception ex) {
                }
            }
        }

        // Only the cursor from the last query is closed here; the helper is closed afterwards.
        if (c != null)
            c.close();
        dbHelper.close();

        // True is returned whenever the method gets this far, whether tables were created, already
        // existed or failed to be created.
        return true;
    }

}
