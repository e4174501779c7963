/*
 * Single-table DAO over the resource prices, queried either by row id or by owning resource id.
 * Rows come back as ContentValues through PersonRepository.rowValues. getPriceText turns one
 * resource's list into display text, using the first payment unit from the app configuration.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import gmin.app.reservations.dds2.free.R;

/**
 * DAO for the resource prices, table db_tbl_resourceprice (name, price, resource id, charge
 * type -9998 per hour, -9997 per day, -9996 per day and person, -9995 per hour and person).
 */
public class PriceDao
{
    /** The price row's columns, or null when no row has this id. */
    public static ContentValues get(long id, Context context, DatabaseHelper dbHelper)
        {
        ContentValues values = null;
        Cursor cursor = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_resourceprice), null,
                "_id = ?", new String[]{"" + id}, null, null, null);
        if (cursor.moveToFirst())
            values = PersonRepository.rowValues(cursor);
        cursor.close();
        return values;
        }

    /** The prices of one resource in insertion order; empty when it has none. */
    public static ArrayList<AppointmentRecord> loadPrices(long resourceId, Context context, DatabaseHelper dbHelper)
        {
        ArrayList<AppointmentRecord> prices = new ArrayList<>();
        Cursor cursor = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_resourceprice), null,
                context.getString(R.string.tc_rp_resource_id) + " = ?", new String[]{"" + resourceId}, null, null, "_id");
        while (cursor.moveToNext())
            prices.add(new AppointmentRecord(cursor.getLong(cursor.getColumnIndex("_id")), PersonRepository.rowValues(cursor)));
        cursor.close();
        return prices;
        }

    /** One line "name  price unit" per price of the resource, with the first configured unit. */
    public static String getPriceText(long resourceId, Context context, DatabaseHelper dbHelper)
        {
        String units = DbSetup.readConfigValue(context, context.getString(R.string.appCfg_paymentUnits));
        // Splits at commas or spaces and keeps the first piece, so "EUR, USD" gives "EUR"; a null
        // setting gives no unit, and a blank one gives "".
        String unit = (units == null) ? "" : units.trim().split("[,\\ ]")[0];
        String text = "";
        for (AppointmentRecord price : loadPrices(resourceId, context, dbHelper)) {
            double value = price.getValues().getAsDouble(context.getString(R.string.tc_rp_price));
            // The newline goes before every line but the first, so the text has no trailing
            // newline.
            if (!text.isEmpty())
                text += "\n";
            // A whole price prints without decimals and any other with two, so 25.0 gives "25" and
            // 12.5 gives "12.50"; String.format uses the default locale, so the decimal mark may
            // be a comma.
            text += price.getValues().getAsString(context.getString(R.string.tc_rp_name)) + "  "
                    + String.format(value % 1.0 != 0.0 ? "%.2f" : "%.0f", value) + " " + unit;
        }
        return text;
        }

    public static long insertPrice(ContentValues values, Context context, DatabaseHelper dbHelper)
        {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.db_tbl_resourceprice), null, values);
        }

    public static void updatePrice(long id, ContentValues values, Context context, DatabaseHelper dbHelper)
        {
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_resourceprice), values, "_id = ?", new String[]{"" + id});
        }

    public static void deletePrice(long id, Context context, DatabaseHelper dbHelper)
        {
        dbHelper.getWritableDatabase().delete(context.getString(R.string.db_tbl_resourceprice), "_id = ?", new String[]{"" + id});
        }

    public static void deleteAllPrices(long resourceId, Context context, DatabaseHelper dbHelper)
        {
        // Removes every price of the resource in one statement; ServiceRepository.deleteService
        // issues the same delete itself before removing the resource.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.db_tbl_resourceprice),
                context.getString(R.string.tc_rp_resource_id) + " = ?", new String[]{"" + resourceId});
        }
}
