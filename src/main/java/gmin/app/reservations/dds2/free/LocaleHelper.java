/*
 * Switches the app's language to the code stored under app_cfg_param_language. It changes the JVM
 * default locale and the configuration of both the activity's and the application's resources.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.absence.DbSetup;

/**
 * Applies the language stored in the config (app_cfg_param_language) to the app's resources.
 */
class LocaleHelper {

    static void setup(Activity activity) {
        String lang = DbSetup.readConfigValue(activity.getApplicationContext(), activity.getString(R.string.app_cfg_param_language));
        // Nothing changes for a missing value or one shorter than two characters after trimming,
        // such as "e".
        if (lang == null || lang.trim().length() < 2)
            return;
        lang = lang.trim();
        // Skipped when the stored language already matches the default locale's language.
        if (lang.equals(Locale.getDefault().getLanguage()))
            return;

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        // Both resource objects are updated, so strings loaded through either the activity or the
        // application context come out in the new language.
        for (Resources res : new Resources[]{activity.getResources(), activity.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
