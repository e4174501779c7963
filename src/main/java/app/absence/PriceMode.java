/*
 * Holds the two price-mode values and a dialog for picking a payment unit; the pick is turned into
 * a mode and reported through a Handler message.
 */
package app.absence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import gmin.app.reservations.dds2.free.R;

/**
 * How a reservation's total is set (column tc_rsv_price_editable): AUTO = calculated from the
 * resource price and the services, MANUAL = typed by the user.
 */
public class PriceMode
{
    public static final int AUTO = 0;
    public static final int MANUAL = 1;

    /**
     * Lists the configured payment units. A pick sends obj = the unit and arg1 = AUTO for the
     * first (default) unit, the only one the total is calculated in, else MANUAL.
     */
    public static void showUnitPicker(Context context, DbSetup config, final Handler.Callback callback)
        {
        String unitsText = config.getConfigValue(context.getString(R.string.appCfg_paymentUnits));
        // Without configured units no dialog appears and the callback is never called.
        if (unitsText == null)
            return;
        final ArrayList<String> units = new ArrayList<>();
        // Units may be separated by commas, spaces or both; the empty pieces that ", " produces
        // are dropped, so "EUR, USD" gives two entries.
        for (String unit : unitsText.trim().split("[,\\ ]"))
            if (!unit.trim().isEmpty())
                units.add(unit.trim());
        if (units.isEmpty())
            return;
        new AlertDialog.Builder(context)
                .setItems(units.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message msg = Message.obtain();
                        msg.obj = units.get(which);
                        // Only index 0 maps to AUTO, matching the rule that the total is
                        // calculated in the first unit alone.
                        msg.arg1 = (which == 0) ? AUTO : MANUAL;
                        // new Handler(callback) binds to the Looper of the click listener's
                        // thread, the UI thread, so the callback runs after this click returns.
                        new Handler(callback).sendMessage(msg);
                    }
                })
                .show();
        }
}
