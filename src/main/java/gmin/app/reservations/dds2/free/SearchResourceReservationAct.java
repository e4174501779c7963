/*
 * Lists reservations for a date range, filtered by one chosen service, servant or employee, with
 * the kind picked by the "m" intent extra as mode 0, 1 or 2. The picker button opens a chooser
 * dialog per mode, whose answer reaches serviceCallback, which stores selectedId, relabels the
 * button and starts a search. Each search runs in a SearchTask that cancels the one before it and
 * hands row building to ReservationRowBuilder, which reads the shared fields selectedId, fromDate,
 * toDate, dbHelper and appConfig. The options menu changes either date bound through
 * DatePickerAct, with pickerTarget telling onActivityResult which bound to set, or exports an HTML
 * report for the current selection.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import app.absence.AdConsentHelper;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DbSetup;
import app.absence.DeleteConfirmDialogs;
import app.absence.GroupSelectDialog;
import app.absence.NamedIdMap;
import app.absence.SearchOptionsDialogs;
import app.absence.ServantSelectDialog;
import app.absence.ServiceRepository;
import app.absence.SubscriptionExpiry;
import app.absence.ServantDao;
import app.absence.EmployeeDb;
import app.absence.ThemeUtils;
import app.absence.ResourceChooser;
import model.ViewMode;
import report.ReportExporter;
import storage.StorageAccessHelper;

public class SearchResourceReservationAct extends Activity {
    /**
     * Created while the activity is constructed on the main thread, so this handler posts its
     * runnables to the UI thread.
     */
    Handler handler = new Handler();
    /**
     * 0 searches by service, 1 by servant (ViewMode.BY_GROUP), 2 by employee; every per-mode
     * branch below matches none of them for other values.
     */
    int mode;
    /**
     * Taken from the "cid" extra; only mode 2 uses it, to preselect an employee and search at
     * once.
     */
    long initialId;
	private AdView adView;

    /**
     * Replaced on every search; onSearchClicked and onDestroy cancel it while it is still running.
     */
    SearchTask searchTask = null; // currently executing search task
    DbSetup settings = null;
    DatabaseHelper dbHelper = null;
    ContentValues appConfig = null;
    /**
     * -1 means nothing is chosen; otherwise the id of the service, servant or employee shown on
     * the picker button.
     */
    private long selectedId = -1;

    private NamedIdMap<Long, String> servantNames = new NamedIdMap<Long, String>();

    /**
     * Both bounds are set in onCreate from millis saved by ReservationRowBuilder, and the worker
     * thread reads them during a search.
     */
    Calendar fromDate = null;
    Calendar toDate = null;
    /**
     * Alias of this for use inside the anonymous listener and callback classes.
     */
    Activity activity = this;

    class SearchTask extends AsyncTask<Void, Void, Integer> {
        ViewMode searchMode = null;
        private Handler resultHandler = null;

        /**
         * The background step reads the activity's selectedId field when it runs, not the parentId
         * passed here.
         */
        public SearchTask(Handler aResultHandler, long parentId, ViewMode searchMode) {
            resultHandler = aResultHandler;
            this.searchMode = searchMode;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A task built without a handler does nothing and skips the UI updates in the pre and
            // post steps too.
            if (resultHandler == null)
                return 0;

            // Short pause before the rows are built. A task cancelled by a newer search, with or
            // without an interrupt during the sleep, builds no rows.
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
            if (isCancelled())
                return 0;
            // Runs on a worker thread; selectedId, fromDate and toDate are read at this moment, so
            // a change made after the task started can still be seen here.
            ReservationRowBuilder.buildReservationRows(selectedId, searchMode, resultHandler, activity, dbHelper, appConfig, fromDate, toDate, "");

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (resultHandler == null)
                return;
            resultHandler.post(new Runnable() {
                public void run() {
                    ImageView iv = (ImageView) activity.findViewById(R.id.search_btn);
                    iv.setEnabled(true);
                    ImageButton okBtn = (ImageButton) activity.findViewById(R.id.ok_btn);
                    okBtn.setEnabled(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            if (resultHandler == null)
                return;
            resultHandler.post(new Runnable() {
                public void run() {
                    ImageView iv = (ImageView) activity.findViewById(R.id.search_btn);
                    iv.setEnabled(false);
                    ImageButton okBtn = (ImageButton) activity.findViewById(R.id.ok_btn);
                    okBtn.setEnabled(false);
                }
            });
        }
    }

    /**
     * Receives the chooser dialogs' answer with the chosen id as a Long in msg.obj; a null obj or
     * -1 is ignored and reported as not handled.
     */
    Handler.Callback serviceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                return false;
            }
            selectedId = (Long) msg.obj;
            if (selectedId == -1) {
                return false;
            }
            refreshServiceButton();
            onSearchClicked((ImageView) findViewById(R.id.search_btn));

            return true;
        }
    };

    /**
     * Fills the servantNames field, keyed by _id with the text "surname name".
     * It always returns true, and an empty table leaves the map unchanged.
     */
    private boolean loadServantNames() {
        // Six columns are queried but only _id, surname and name are read below.
        String dbTable = this.getApplicationContext().getResources().getString(R.string.db_tbl_servant);
        String[] columns = new String[]{
                "_id",
                this.getApplicationContext().getResources().getString(R.string.tc_servant_name),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_surname),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_is_default),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_available),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_const_id),
        };
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(dbTable, columns, null, null,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    // String concatenation turns a null surname or name into the text "null"; a
                    // surname X with name Y is stored as "X Y", and a repeated _id overwrites the
                    // earlier entry.
                    servantNames.put(cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_servant_surname))) + " " + cursor.getString(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_servant_name))));
                } while (cursor.moveToNext());
            }
        }
        // The cursor is closed even when it had no rows; the database handle itself stays open and
        // belongs to dbHelper.
        if (cursor != null)
            cursor.close();
        return true;
    }

    /**
     * msg.arg1 carries the id of the option picked in the search options dialog; every case
     * reports the message as handled except the early returns in the save branch.
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Calendar cal;
            Intent calIntent;
            switch (msg.arg1) {
                case R.id.srch_opt_save: {
                    StorageAccessHelper ur = new StorageAccessHelper();
                    // Without storage access the request is started and this option stops here;
                    // onActivityResult calls this case again once access is granted.
                    if (ur.hasAccess(activity) == false) {
                        ur.requestAccess(activity);
                        break;
                    }
                    // Mode 2 names the file after the employee shown on the button; with button
                    // text "Room 1" the name becomes "Room_1-YYYYMMDD-YYYYMMDD.html", as %tY%tm%td
                    // gives a four-digit year and two-digit month and day.
                    if (mode == 2) {
                        String serviceName = ((Button) activity
                                .findViewById(R.id.srchPerSrvc_service_spinner_btn))
                                .getText().toString().replace(" ", "_").trim();
                        // No employee chosen means no report.
                        if (selectedId == -1)
                            return false;
                        if (serviceName == null)
                            return false;

                        serviceName = serviceName.replace(" ", "_");
                        String nm = serviceName + "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) +
                                "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) +
                                ".html";
                        // The folder comes from the backup path value kept in appConfig.
                        ReportExporter.exportEmployeeReport(activity, dbHelper, selectedId, fromDate, toDate,
                                appConfig.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), nm);
                    } else if (mode == 0) {
                        String serviceName = ((Button) activity
                                .findViewById(R.id.srchPerSrvc_service_spinner_btn))
                                .getText().toString().replace(" ", "_").trim();
                        // "*" is the label refreshServiceButton shows when no service is chosen,
                        // so the localized services text is used in the file name instead.
                        if (serviceName.equals("*")) {
                            serviceName = activity.getString(R.string.app_option_services_text);

                        }
                        serviceName = serviceName.replace(" ", "_");
                        String nm = serviceName + "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) +
                                "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) +
                                ".html";
                        ReportExporter.exportServiceReport(activity, dbHelper, selectedId, fromDate, toDate,
                                appConfig.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), nm);
                    } else if (mode == 1) {
                        // Mode 1 builds the name from the servant's record; a servant that cannot
                        // be loaded yields no report.
                        ContentValues cVal = ServantDao.getServantValues(selectedId, activity, dbHelper);
                        if (cVal == null) {
                            return false;
                        }
                        // Surname and name are joined with no separator, so surname X and name Y
                        // give "XY".
                        String servantName = cVal.getAsString(activity.getString(R.string.tc_servant_surname)) + cVal.getAsString(activity.getString(R.string.tc_servant_name));
                        servantName = servantName.replace(" ", "_");
                        String nm = servantName + "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) +
                                "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) +
                                ".html";
                        ReportExporter.exportGroupReport(activity, dbHelper, selectedId, fromDate, toDate,
                                appConfig.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), nm);
                    }
                }
                break;

                case R.id.srch_opt_to:
                    // pickerTarget tells onActivityResult which bound the picked date belongs to;
                    // the picker gets the current toDate as its start.
                    pickerTarget = R.id.srch_opt_to;
                    cal = toDate;
                    calIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                    calIntent.putExtra("svi", R.id.srch_opt_to);
                    calIntent.putExtra("y", cal.get(Calendar.YEAR));
                    // Calendar.MONTH is zero-based, and onActivityResult puts the returned "m"
                    // straight back into Calendar.MONTH, so the picker must keep the same
                    // zero-based month.
                    calIntent.putExtra("m", cal.get(Calendar.MONTH));
                    calIntent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                    startActivityForResult(calIntent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;

                case R.id.srch_opt_from:
                    // Same as the end date case, but for the start bound.
                    pickerTarget = R.id.srch_opt_from;
                    cal = fromDate;
                    calIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                    calIntent.putExtra("svi", R.id.srch_opt_from);
                    calIntent.putExtra("y", cal.get(Calendar.YEAR));
                    calIntent.putExtra("m", cal.get(Calendar.MONTH));
                    calIntent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                    startActivityForResult(calIntent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;
                case R.id.srch_opt_del:
                    // With rows on screen, the search is re-run first and then the selection bar
                    // is toggled; with no rows nothing happens.
                    LinearLayout ll = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                    int chCount = ll.getChildCount();
                    if (chCount > 0) {
                        activity.findViewById(R.id.search_btn).performClick();
                        ReservationRowBuilder.toggleSelectionBar(activity);
                    }
                    break;

            }
            return true;
        }
    };

    /**
     * Shows an employee on the picker button and makes them the selection; an employee with no
     * stored record leaves both unchanged.
     */
    private void showEmployeeLabel(long employeeId) {
        ContentValues sVal = EmployeeDb.loadBasicRecord(employeeId, activity, dbHelper);
        if (sVal == null || sVal.size() == 0) {
            return;
        }
        String employeeName = sVal.getAsString(activity.getString(R.string.tc_emp_label));
        // An empty label falls back to "surname name", the space added only when the surname is
        // not empty; an empty label and surname with name Y give just "Y".
        if(employeeName.isEmpty()){
            employeeName = sVal.getAsString(activity.getString(R.string.tc_emp_surname));
            if(!employeeName.isEmpty())
                employeeName = employeeName+" ";
            employeeName = employeeName+sVal.getAsString(activity.getString(R.string.tc_emp_name));
        }
        Button btn = (Button) activity
                .findViewById(R.id.srchPerSrvc_service_spinner_btn);
        btn.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.employee_btn_bg));
        // Themes numbered below 4 get white text, the rest black.
        btn.setTextColor(ThemeUtils.getThemeId(activity) < 4?Color.WHITE:Color.BLACK);
        btn.setText(employeeName);
        selectedId = employeeId;

    }

    /**
     * Relabels and recolors the picker button for the current mode and selectedId; mode 2 is
     * handled entirely by showEmployeeLabel or the "?" branch and returns early.
     */
    private void refreshServiceButton() {
        int id = -1;
        String name = "?";
        int color = 1;
        int fontColor = 1;
        if (mode == 0) {
            id = R.drawable.resource_btn_slctr_ds;
            if (selectedId != -1) {
                ContentValues sVal = ServiceRepository.get(selectedId, activity, dbHelper);
                if (sVal == null) {
                    return;
                }
                name = sVal.getAsString(activity.getString(R.string.tc_res_shortName));
                // Both colors are read as integers from the service record.
                color = sVal.getAsInteger(getString(R.string.tc_res_color));
                fontColor = sVal.getAsInteger(getString(R.string.tc_res_textcolor));

                // A white service color is drawn with the selector drawable and white text instead
                // of a plain white background.
                if (color != Color.WHITE) {
                    ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setBackgroundColor(color);
                } else {
                    ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setBackgroundResource(R.drawable.resource_slctr_ds);
                    fontColor = Color.WHITE;
                }
                ((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(fontColor);
                ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(name);
                return;
            } else {
                ((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
                // With no service chosen the button shows "*" over the service selector drawable
                // set below.
                name = "*";
            }
        } else if (mode == 1) {
            // With no servant chosen, id stays -1 and name stays "?", so only the text changes.
            if (selectedId != -1) {
                ContentValues sVal = ServantDao.getServantValues(selectedId, activity, dbHelper);
                if (sVal == null) {
                    return;
                }
                name = sVal.getAsString(activity.getString(R.string.tc_servant_surname)) + sVal.getAsString(activity.getString(R.string.tc_servant_name));
                // The icon is looked up from the servant's tc_servant_const_id value and becomes
                // the button background below.
                id = ServantDao.getServantIcon(activity, sVal.getAsInteger(activity.getString(R.string.tc_servant_const_id)));
                ((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
            }
        } else if (mode == 2) {
            if (selectedId != -1) {
                showEmployeeLabel(selectedId);
            } else {
                Button btn = (Button) activity
                        .findViewById(R.id.srchPerSrvc_service_spinner_btn);
                btn.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.employee_btn_bg));
                btn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                btn.setText("?");
                ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(ThemeUtils.getThemeId(activity) < 4 ? Color.WHITE : Color.BLACK);
            }
            return;
        }
        // A mode with no drawable keeps whatever background the button already has.
        if (id != -1) {
            ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setBackgroundResource(id);
        }

        ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(name);
    }

    /**
     * For the OK button, returns RESULT_OK with year, month and day set to -1 and an empty time,
     * then closes; clicks from any other view only return true.
     */
    public boolean onOkClicked(View v) {
        if (v.getId() == R.id.ok_btn) {
            Intent intent = new Intent();
            intent.putExtra("to_year", -1);
            intent.putExtra("to_month", -1);
            intent.putExtra("to_day", -1);
            intent.putExtra("to_time", "");
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    public boolean onSearchClicked(View v) {
        if (v.getId() == R.id.search_btn) {
            // cancel(true) also interrupts the worker, which may cut short its 200 ms sleep; the
            // cancelled task then builds no rows.
            if (searchTask != null && searchTask.isCancelled() == false) {
                searchTask.cancel(true);
            }
            if (mode == 0) {
                searchTask = new SearchTask(handler, selectedId, ViewMode.BY_SERVICE);
            } else if (mode == 1) {
                searchTask = new SearchTask(handler, selectedId, ViewMode.BY_GROUP);
            } else if (mode == 2) {
                searchTask = new SearchTask(handler, selectedId, ViewMode.BY_EMPLOYEE);
            }
            // AsyncTask.execute must be called on the UI thread, which holds for every caller
            // here: click listeners, callbacks and lifecycle methods.
            searchTask.execute();
        }
        return true;
    }

    /**
     * Static, so the last target is kept across instances of this activity in the same process;
     * onActivityResult treats any value other than the start option as the end date.
     */
    static int pickerTarget = -1;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results from either the picker or the storage request change nothing.
        if (resultCode != RESULT_OK)
            return;
        // After storage access is granted, the backup path is updated and the save option is
        // replayed through menuCallback.
        if (requestCode == StorageAccessHelper.REQUEST_CODE) {
            StorageAccessHelper ur = new StorageAccessHelper();

            ur.onAccessResult(activity, data);
            if (ur.hasAccess(getApplicationContext())) {
                DbSetup.updateBackupPath(getApplicationContext());
                Message msg = new Message();
                msg.arg1 = R.id.srch_opt_save;

                menuCallback.handleMessage(msg);
            }
            return;
        }

        // A result missing any of year, month or day is ignored.
        if (data.hasExtra("y") == false)
            return;
        if (data.hasExtra("m") == false)
            return;
        if (data.hasExtra("d") == false)
            return;
        if (pickerTarget == R.id.srch_opt_from) {
            fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
            fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
            fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
            // The start bound is set to midnight here, while onCreate sets its hour from the
            // showFromHour setting; the millis are saved so the next launch starts from this date.
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);
            ReservationRowBuilder.saveMillis(getApplicationContext(), true, fromDate.getTimeInMillis());
        } else {
            toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
            toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
            toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

            // The end bound is set to 23:56:00 on the picked day, the same minute onCreate uses
            // for the end hour.
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 56);
            toDate.set(Calendar.SECOND, 0);

            ReservationRowBuilder.saveMillis(getApplicationContext(), false, toDate.getTimeInMillis());
        }
        // After either bound changes, the header shows the new range and a new search runs.
        TextView rowTv = (TextView) findViewById(R.id.hdr_label);
        rowTv.setText(DateTimeFormats.formatDateLong(activity, fromDate) + "  -  "
                + DateTimeFormats.formatDateLong(activity, toDate));

        onSearchClicked((ImageView) findViewById(R.id.search_btn));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // refresh screen
        findViewById(R.id.search_btn).performClick();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_resource_reservations_act);

        // The ad is loaded and shown only when SubscriptionExpiry.isEligibleForPrompt is false;
        // otherwise its view is hidden.
        if (!SubscriptionExpiry.isEligibleForPrompt(activity)) {
            AdConsentHelper adConsentHelper = new AdConsentHelper();
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adConsentHelper.buildAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        // Without the "m" extra the rest of setup is skipped, so dbHelper, appConfig, fromDate and
        // toDate stay null.
        if (getIntent().hasExtra("m") == false)
            return;
        this.mode = getIntent().getIntExtra("m", -1);
        this.initialId = getIntent().getLongExtra("cid", -1);

        settings = new DbSetup(getApplicationContext());
        appConfig = DbSetup.loadConfigValues(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        selectedId = -1;
        ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each chooser reports its pick to serviceCallback, which relabels the
                        // button and searches.
                        if (mode == 0) {
                            ResourceChooser.showResourceChooser(activity, dbHelper, serviceCallback);
                        } else if (mode == 1) {
                            ServantSelectDialog.showServantSelectDialog(activity, dbHelper, serviceCallback);
                        } else if (mode == 2) {
                            GroupSelectDialog.showGroupSelectDialog(dbHelper, v, activity.getString(R.string.text_Employees), false, serviceCallback);
                        }
                    }
                });
        ((ImageView) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });


        ((RelativeLayout) activity.findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);

        ReservationRowBuilder.bindAllCheckBox(activity);

        ((ImageButton) activity.findViewById(R.id.delBtn_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the delete confirmation only when the count is positive; the same count is
                // called with true here and with false in okCallback after confirmation.
                int count = ReservationRowBuilder.countCheckedRows(activity, dbHelper, true);
                if (count > 0)
                    DeleteConfirmDialogs.showDeleteConfirm(v, "?", okCallback, false);
            }

        });
        // The delete button starts hidden and the OK button shown.
        activity.findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
        activity.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);

        ((ImageButton) activity.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOkClicked(v);
            }
        });

        // The start date comes from the saved millis, then its hour from the showFromHour setting;
        // Integer.parseInt throws if that setting is not a whole number.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(ReservationRowBuilder.loadSavedMillis(getApplicationContext(), true));
        }
        fromDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showFromHour))));
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.SECOND, 0);

        if (toDate == null) {
            toDate = Calendar.getInstance();
            long millis = ReservationRowBuilder.loadSavedMillis(getApplicationContext(), false);
            toDate.setTimeInMillis(millis);
        }
        // With showToHour 18 the end bound becomes 18:56:00 on the saved day.
        toDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showToHour))));
        toDate.set(Calendar.MINUTE, 56);
        toDate.set(Calendar.SECOND, 0);

        // The header shows the range in the long date format, as "from  -  to".
        TextView rowTv = (TextView) findViewById(R.id.hdr_label);
        rowTv.setText(DateTimeFormats.formatDateLong(activity, fromDate) + "  -  "
                + DateTimeFormats.formatDateLong(activity, toDate));

        // The dialog shows both bounds as day without leading zero, short month name and
        // four-digit year, and reports the picked option to menuCallback.
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageButton okBtn = (ImageButton) findViewById(R.id.ok_btn);
                SearchOptionsDialogs.showSearchOptions(okBtn, getBaseContext().getResources().getString(R.string.app_options_label_text), menuCallback,
                        String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate), String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
                        false);
            }
        });
        // Names are loaded before the picker button is first drawn.
        loadServantNames();
        refreshServiceButton();


        // Mode 2 with a "cid" extra preselects that employee and searches at once; the other modes
        // wait for a pick.
        if (mode == 2 && initialId != -1) {
            this.selectedId = initialId;
            showEmployeeLabel(initialId);
            onSearchClicked(findViewById(R.id.search_btn));

        }

    }

    /**
     * The delete confirmation reports the OK button in msg.arg1; then the checked rows are
     * processed and the list is searched again, while any other answer is reported as not handled.
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                ReservationRowBuilder.countCheckedRows(activity, dbHelper ,false);
                onSearchClicked((ImageView) findViewById(R.id.search_btn));
            } else
                return false;
            return true;
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        ImageButton okBtn = (ImageButton) findViewById(R.id.ok_btn);

        SearchOptionsDialogs.showSearchOptions(okBtn, getBaseContext().getResources().getString(R.string.app_options_label_text), menuCallback,
                String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate), String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
                false);

        return false;
    }


    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (searchTask != null && searchTask.isCancelled() == false) {
            searchTask.cancel(true);
        }
        searchTask = null;

        if (dbHelper != null) {
            dbHelper.close();
        }
        Intent intent = new Intent();
        intent.putExtra("to_year", -1);
        intent.putExtra("to_month", -1);
        intent.putExtra("to_day", -1);
        intent.putExtra("to_time", "");
        setResult(RESULT_OK, intent);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                LinearLayout cb = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                int xvis = cb.getVisibility();
                if (xvis == View.VISIBLE) {
                    findViewById(R.id.search_btn).performClick();
                    ReservationRowBuilder.toggleSelectionBar(activity);
                    return true;
                }
                setResult(RESULT_OK);
                finish();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The ad resumes after the activity resumes.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        RelativeLayout tabRow = (RelativeLayout) activity.findViewById(R.id.allCboxRow_ll);
        tabRow.setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();
    }

}
