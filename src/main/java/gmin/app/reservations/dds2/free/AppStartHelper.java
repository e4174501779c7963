/*
 * Does first-start setup once. If DbSetup already returns any config row, it does nothing;
 * otherwise it calls initDatabase with the device's language code, such as "de".
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;

import java.util.Locale;

import app.absence.DbSetup;

/**
 * Start-up work of the main screen: on the first start (no config rows yet) the database tables
 * are created and filled with the default settings and demo data.
 */
class AppStartHelper {

    static void init(Activity activity) {
        if (DbSetup.loadConfigValues(activity.getApplicationContext()).size() > 0)
            return;
        new DbSetup(activity.getApplicationContext()).initDatabase(Locale.getDefault().getLanguage());
    }
}
