/*
 * Builds the settings screen in code as a vertical list of rows, each with a label and the current
 * stored value read through DbSetup. Each editor writes its new value with DbSetup.setConfigValue
 * and then calls buildRows, which wipes and recreates every row so the screen shows what is
 * stored. Choice rows rely on three parallel arrays plus choiceValues, which must keep the same
 * length and order, because one index links a button, its key, its label and its value. dbHelper
 * lives from onCreate to onDestroy and is used by backup, restore and the hour picker.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.ItemListDialogs;
import app.absence.ReservationDateTimeDialog;
import app.absence.ThemeUtils;
import app.absence.WebCalSync;
import app.password.ChangePasswordDialog;

/**
 * Settings: one row (label + value) per config row the app reads. A tap changes the value through
 * the matching dialog: hour picker, button list, theme list or plain text. Returns RESULT_OK.
 */
public class AppConfigActivity extends Activity {

    /**
     * Kept so that anonymous listeners can pass the activity without writing
     * AppConfigActivity.this.
     */
    Activity activity = this;
    /**
     * Opened in onCreate and closed in onDestroy; backup, restore and the hour picker dialog use
     * it in between.
     */
    DatabaseHelper dbHelper;
    /**
     * Reads and writes config rows, keyed by the resource's string.
     */
    DbSetup dbSetup;
    /**
     * Container that buildRows clears and refills.
     */
    LinearLayout rowsLl;

    // Button-list choices: the button id, the config row it sets and the shown text.
    private static final int[] CHOICE_BTN = {
            R.id.btn_slot_hour, R.id.btn_slot_day,
            R.id.btn_days_7, R.id.btn_days_14, R.id.btn_days_21, R.id.btn_days_28,
            R.id.btn_keep_day, R.id.btn_keep_week, R.id.btn_keep_month, R.id.btn_keep_year, R.id.btn_keep_always,
            R.id.btn_label_title, R.id.btn_label_name };
    /**
     * Entry i is the config row that button CHOICE_BTN[i] writes. Several buttons share a key; for
     * example, indices 2 to 5 all set numDaysOnMainView.
     */
    private static final int[] CHOICE_KEY = {
            R.string.appParam_dayOrWeeksMode, R.string.appParam_dayOrWeeksMode,
            R.string.app_cfg_param_numDaysOnMainView, R.string.app_cfg_param_numDaysOnMainView,
            R.string.app_cfg_param_numDaysOnMainView, R.string.app_cfg_param_numDaysOnMainView,
            R.string.app_cfg_param_keep_days, R.string.app_cfg_param_keep_days, R.string.app_cfg_param_keep_days,
            R.string.app_cfg_param_keep_days, R.string.app_cfg_param_keep_days,
            R.string.app_cfg_param_use_as_label, R.string.app_cfg_param_use_as_label };
    /**
     * Entry i is the text shown in a row when the stored value equals choiceValues[i].
     */
    private static final int[] CHOICE_TEXT = {
            R.string.set_slot_hour, R.string.set_slot_day,
            R.string.set_days_7, R.string.set_days_14, R.string.set_days_21, R.string.set_days_28,
            R.string.set_keep_day, R.string.set_keep_week, R.string.set_keep_month, R.string.set_keep_year, R.string.set_keep_always,
            R.string.set_label_title, R.string.set_label_name };
    /**
     * Entry i is the value stored for button i. It is filled in onCreate because its last two
     * entries come from integer resources, which need a live Resources.
     */
    private String[] choiceValues;

    // Plain text rows: label and config row.
    private static final int[][] TEXT_ROWS = {
            {R.string.set_cfg_sms_sign, R.string.app_cfg_param_sms_sign},
            {R.string.set_cfg_units, R.string.appCfg_paymentUnits},
            {R.string.set_cfg_msg_simple, R.string.appCfg_msgSimpleTemplate},
            {R.string.set_cfg_msg_ext, R.string.appCfg_msgExtTemplate},
            {R.string.set_cfg_msg_rmd, R.string.appCfg_msgRmdTemplate},
            {R.string.set_cfg_def_rmd, R.string.appCfg_defaultRsvRmd},
            {R.string.set_cfg_def_sms_rmd, R.string.appCfg_defaultRsvSmsRmd},
            {R.string.set_cfg_gsm, R.string.app_cfg_param_useGsm},
            {R.string.set_cfg_order_no, R.string.appCfg_webCal_orderNo},
            {R.string.set_cfg_co_name, R.string.appCfg_webCal_coName},
            {R.string.set_cfg_co_descr, R.string.appCfg_webCal_coDescr},
            {R.string.set_cfg_co_tel, R.string.appCfg_webCal_coTel},
            {R.string.set_cfg_co_ema, R.string.appCfg_webCal_coEma},
            {R.string.set_cfg_co_lat, R.string.appCfg_webCal_coLocLat},
            {R.string.set_cfg_co_lng, R.string.appCfg_webCal_coLocLng} };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView for the inflated layout to use it.
        ThemeUtils.applyTheme(activity);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_config_act);

        dbHelper = new DatabaseHelper(getApplicationContext());
        dbSetup = new DbSetup(getApplicationContext());
        rowsLl = (LinearLayout) findViewById(R.id.cfg_rows_ll);
        // The order matches CHOICE_BTN index by index; for example, index 6 stores "DAY" for
        // btn_keep_day and index 10 stores "ALWAYS" for btn_keep_always.
        choiceValues = new String[]{ "0", "1", "7", "14", "21", "28", "DAY", "WEEK", "MONTH", "YEAR", "ALWAYS",
                "" + getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE),
                "" + getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) };

        findViewById(R.id.cfg_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // Runs last because addChoiceRow reads rowsLl and choiceValues, which are set above.
        buildRows();
    }

    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK, because every edit is already written when it is made; the
        // caller cannot tell Back from OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy; nothing here uses dbHelper after this.
        dbHelper.close();
    }

    private String cfg(int keyRes) {
        // A missing row (null) becomes "", so callers can append and compare without null checks;
        // for example, an unset hour row shows as ":00".
        String v = dbSetup.getConfigValue(getString(keyRes));
        return v == null ? "" : v;
    }

    /** Rebuilds every row from the stored values. */
    void buildRows() {
        // buildRows runs after every edit, so without this the rows would be added a second time
        // below the old ones.
        rowsLl.removeAllViews();

        // The stored hour is shown with ":00" appended, so "8" shows as "8:00". fromHourTv and
        // ToHourTv are passed only as targets, so the callback can tell the two rows apart.
        addRow(R.string.text_from_hour, cfg(R.string.appParam_showFromHour) + ":00", R.string.appParam_showFromHour,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { pickHour(R.id.fromHourTv, R.string.appParam_showFromHour); }
                });
        addRow(R.string.text_to_hour, cfg(R.string.appParam_showToHour) + ":00", R.string.appParam_showToHour,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { pickHour(R.id.ToHourTv, R.string.appParam_showToHour); }
                });
        // Each choice row gets its own mode, so ItemListDialogs shows only the buttons for that
        // setting.
        addChoiceRow(R.string.set_cfg_slot, R.string.appParam_dayOrWeeksMode, ItemListDialogs.MODE_CALENDAR_TIMESLOT);
        addChoiceRow(R.string.set_cfg_numdays, R.string.app_cfg_param_numDaysOnMainView, ItemListDialogs.MODE_NUM_OF_WEEKS);
        addChoiceRow(R.string.set_cfg_keep, R.string.app_cfg_param_keep_days, ItemListDialogs.MODE_DELETE_AFTER);
        addChoiceRow(R.string.set_cfg_label, R.string.app_cfg_param_use_as_label, ItemListDialogs.MODE_BUTTON_TEXT);

        // The theme is read and written through ThemeUtils rather than DbSetup, so this row's tag
        // is its label string.
        addRow(R.string.set_cfg_theme,
                getString(ThemeUtils.getThemeId(activity) < ThemeUtils.THEME_LIGHT ? R.string.set_theme_dark : R.string.set_theme_light),
                R.string.set_cfg_theme, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { pickTheme(); }
                });

        // row is final, so each listener captures its own label and key pair; the value is shown
        // exactly as stored.
        for (final int[] row : TEXT_ROWS) {
            addRow(row[0], cfg(row[1]), row[1], new View.OnClickListener() {
                @Override
                public void onClick(View v) { editText(row[0], row[1]); }
            });
        }

        // Only whether a password is stored is shown, never its text.
        addRow(R.string.set_cfg_pass, cfg(R.string.appCfg_webCal_pass).isEmpty() ? "" : getString(R.string.set_pass_set),
                R.string.appCfg_webCal_pass, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangePasswordDialog.showChangePasswordDialog(activity, getString(R.string.set_cfg_pass),
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        // The new password arrives in msg.obj when arg1 is ok_btn;
                                        // any other arg1 leaves the stored one unchanged.
                                        if (msg.arg1 == R.id.ok_btn) {
                                            dbSetup.setConfigValue(getString(R.string.appCfg_webCal_pass), (String) msg.obj);
                                            buildRows();
                                        }
                                        return true;
                                    }
                                });
                    }
                });

        // The backup folder is kept by DbSetup.updateBackupPath, so it is shown only.
        addRow(R.string.set_cfg_bcp_path, cfg(R.string.app_cfg_param_bcp_path), R.string.app_cfg_param_bcp_path, null);

        addRow(R.string.set_cfg_resources, "", R.string.set_cfg_resources, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code comes from the RESOURCES_LIST_ACT_ID integer resource.
                startActivityForResult(new Intent(activity, ResourcesListAct.class),
                        getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID));
            }
        });
        addRow(R.string.set_cfg_backup, "", R.string.set_cfg_backup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs synchronously in the click handler; a null file selects the failure
                // message, and on success the path is appended to the done text.
                File file = BackupRestore.backup(activity, dbHelper);
                ThemeUtils.showMessage(activity, file != null
                        ? getString(R.string.set_backup_done) + file.getPath() : getString(R.string.set_backup_failed));
            }
        });
        addRow(R.string.set_cfg_restore, "", R.string.set_cfg_restore, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the newest backup by name. ok is false when no backup exists or restore
                // reports failure.
                File file = BackupRestore.newestBackup(activity);
                boolean ok = file != null && BackupRestore.restore(activity, dbHelper, file);
                ThemeUtils.showMessage(activity, getString(ok ? R.string.set_restore_done : R.string.set_restore_failed));
                // The rows are rebuilt whatever the outcome.
                buildRows();
            }
        });
    }

    /** One row: label over value. The row's tag is the name of what it shows. */
    private void addRow(int labelRes, String value, int tagRes, View.OnClickListener onClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        // The same padding in pixels is used on all four sides.
        int pad = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        row.setPadding(pad, pad, pad, pad);
        row.setTag(getString(tagRes));

        TextView label = new TextView(activity);
        ThemeUtils.applyTextAppearance(activity, label, R.style.dialog_menu_item_style);
        label.setText(labelRes);
        row.addView(label);

        TextView valueTv = new TextView(activity);
        ThemeUtils.applyTextAppearance(activity, valueTv, R.style.dataForm_labelStyle);
        valueTv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textBlueColor));
        valueTv.setText(value);
        // An empty value adds no second line, so action rows such as Backup show only their label.
        if (!value.isEmpty()) row.addView(valueTv);

        // Without a listener the row gets neither the row background nor clickability, as with the
        // backup folder row.
        if (onClick != null) {
            row.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.todoRowBackground));
            row.setClickable(true);
            row.setOnClickListener(onClick);
        }
        rowsLl.addView(row);
    }

    /** A row whose value is picked from one of ItemListDialogs' button lists. */
    private void addChoiceRow(final int labelRes, int keyRes, final int mode) {
        String value = cfg(keyRes);
        String shown = value;
        // Scans every entry for this key to turn the stored value into its label. If nothing
        // matches, the raw value is shown: numDays "14" shows set_days_14's text, while "10" shows
        // "10".
        for (int i = 0; i < CHOICE_BTN.length; i++)
            if (CHOICE_KEY[i] == keyRes && choiceValues[i].equals(value)) shown = getString(CHOICE_TEXT[i]);
        addRow(labelRes, shown, keyRes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All choice rows share choiceCallback, because the pressed button id alone
                // decides the key and value written.
                ItemListDialogs.showItemListDialog(activity, getString(labelRes), mode, choiceCallback);
            }
        });
    }

    Handler.Callback choiceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Finds the pressed button in CHOICE_BTN; an id that is not there writes nothing and
            // leaves the rows as they are.
            for (int i = 0; i < CHOICE_BTN.length; i++)
                if (CHOICE_BTN[i] == msg.arg1) {
                    dbSetup.setConfigValue(getString(CHOICE_KEY[i]), choiceValues[i]);
                    buildRows();
                }
            return true;
        }
    };

    /** Visible hours through the hour picker (mode 5); arg1 tells from-hour from to-hour. */
    private void pickHour(int target, int keyRes) {
        Calendar c = Calendar.getInstance();
        try {
            // Starts the picker at the stored hour; a missing or non-numeric value keeps the
            // current hour.
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cfg(keyRes)));
        } catch (NumberFormatException ignored) {
        }
        c.set(Calendar.MINUTE, 0);
        // The callback relies on the picker returning the target id in arg1 and the picked time as
        // a Long in obj.
        ReservationDateTimeDialog.showDialog(activity, dbHelper, false, 5, target, -1, -1,
                c.getTimeInMillis(), -1, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Calendar picked = Calendar.getInstance();
                        picked.setTimeInMillis((Long) msg.obj);
                        // Only the hour of day is stored; a pick of 14:30 stores "14".
                        dbSetup.setConfigValue(getString(msg.arg1 == R.id.fromHourTv
                                        ? R.string.appParam_showFromHour : R.string.appParam_showToHour),
                                "" + picked.get(Calendar.HOUR_OF_DAY));
                        buildRows();
                        return true;
                    }
                });
    }

    /** The app's themes; the main screen restarts when the stored one changed. */
    private void pickTheme() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.set_cfg_theme)
                .setItems(new String[]{getString(R.string.set_theme_dark), getString(R.string.set_theme_light)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the list position, so 0 means dark and 1 means light.
                                // This activity keeps its current theme, and only the row text
                                // changes.
                                ThemeUtils.setThemeId(activity, which == 0 ? ThemeUtils.THEME_DARK : ThemeUtils.THEME_LIGHT);
                                buildRows();
                            }
                        })
                .show();
    }

    private void editText(int labelRes, final int keyRes) {
        final EditText et = new EditText(activity);
        et.setText(cfg(keyRes));
        new AlertDialog.Builder(activity)
                .setTitle(labelRes)
                .setView(et)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed, so " abc " is stored as "abc" and an empty box
                        // stores "".
                        dbSetup.setConfigValue(getString(keyRes), et.getText().toString().trim());
                        // The company data rows are what the web calendar shows: mark them changed.
                        if (keyRes == R.string.appCfg_webCal_coName || keyRes == R.string.appCfg_webCal_coDescr
                                || keyRes == R.string.appCfg_webCal_coTel || keyRes == R.string.appCfg_webCal_coEma
                                || keyRes == R.string.appCfg_webCal_coLocLat || keyRes == R.string.appCfg_webCal_coLocLng)
                            new WebCalSync().saveLastUpdateTs(activity, System.currentTimeMillis(), 1);
                        // Runs after the optional timestamp update, so the screen shows the newly
                        // stored text.
                        buildRows();
                    }
                })
                .setNegativeButton(R.string.set_cancel, null)
                .show();
    }
}
