/*
 * Builds a checklist of one day's reservations and exports the ticked ones to an HTML file.
 * onCreate queries the day's reservations, filters them by employee and adds one IdCheckBox per
 * reservation, each carrying its record id. save reads the ids back from those boxes, makes sure
 * storage access is granted and passes the ids to ReportExporter. When access has to be asked for,
 * onActivityResult stores the granted access and runs save again, so the user does not need to
 * press OK a second time.
 */
package gmin.app.reservations.dds2.free.rpt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DbSetup;
import app.absence.ReservationRepository;
import app.absence.ServiceRepository;
import app.absence.ThemeUtils;
import gmin.app.reservations.dds2.free.IdCheckBox;
import gmin.app.reservations.dds2.free.R;
import report.ReportExporter;
import storage.StorageAccessHelper;

/**
 * Lists the reservations of one day (extras y, m, d) for the employee filter "ei" (-1 = all) with
 * check boxes, and writes the checked ones as one HTML report into the backup folder.
 */
public class SelRsvItems4rptDlg extends Activity {

    DatabaseHelper dbHelper = null;
    /**
     * Starts as the current time and is then set to the requested day; it also supplies the report
     * title and file name.
     */
    Calendar day = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDialogTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_rsv_items4rpt_dlg);
        dbHelper = new DatabaseHelper(getApplicationContext());

        Intent intent = getIntent();
        // Each missing extra falls back to today's field; the month is a zero-based Calendar month
        // because it goes straight into Calendar.set.
        day.set(intent.getIntExtra("y", day.get(Calendar.YEAR)), intent.getIntExtra("m", day.get(Calendar.MONTH)),
                intent.getIntExtra("d", day.get(Calendar.DAY_OF_MONTH)), 0, 0, 0);
        long employeeId = intent.getLongExtra("ei", -1);
        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDateLong(this, day));

        // The query window runs from 00:00 to 23:59 of that same day.
        Calendar end = (Calendar) day.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        // Only reservations in the APPOINTMENT_STATE_OK state are returned; the employee filter is
        // applied in the loop below.
        ArrayList<AppointmentRecord> found = ReservationRepository.queryByUserAndService(-9999, -9999, this, dbHelper,
                day.getTimeInMillis(), end.getTimeInMillis(), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        // Maps service ids to names so each row can show its service without a query per row.
        HashMap<Long, String> resources = ServiceRepository.getNameMap(this, dbHelper);
        LinearLayout rows = (LinearLayout) findViewById(R.id.rpt_rows_ll);
        Calendar start = Calendar.getInstance();
        for (AppointmentRecord rec : found) {
            // With "ei" set, rows of other employees are skipped; -1 keeps every row.
            if (employeeId != -1 && employeeId != rec.getValues().getAsLong(getString(R.string.tc_rsv_emp_id)))
                continue;
            start.setTimeInMillis(rec.getValues().getAsLong(getString(R.string.tc_reservFromTs)));
            // A service id with no name in the map shows as an empty string.
            String resource = resources.get(rec.getValues().getAsLong(getString(R.string.tc_reservation_srvc_id)));
            // The box keeps the record id so save can collect the ids without another lookup.
            IdCheckBox cb = new IdCheckBox(this, rec.getId());
            cb.setText(DateTimeFormats.formatDateTime(this, start) + "  " + (resource == null ? "" : resource)
                    + "  " + rec.getValues().getAsString(getString(R.string.tc_reservation_title)));
            rows.addView(cb);
        }

        ((CheckBox) findViewById(R.id.all_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets every row box to the state of the master box; unticking it clears them all.
                LinearLayout rows = (LinearLayout) findViewById(R.id.rpt_rows_ll);
                for (int i = 0; i < rows.getChildCount(); i++)
                    ((IdCheckBox) rows.getChildAt(i)).setChecked(isChecked);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void save() {
        ArrayList<Long> checked = new ArrayList<>();
        LinearLayout rows = (LinearLayout) findViewById(R.id.rpt_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            IdCheckBox cb = (IdCheckBox) rows.getChildAt(i);
            if (cb.isChecked())
                checked.add(cb.getRecordId());
        }
        // With nothing ticked OK does nothing and the dialog stays open.
        if (checked.isEmpty())
            return;
        StorageAccessHelper access = new StorageAccessHelper();
        // Without storage access the export waits; onActivityResult calls save again once access
        // is granted.
        if (!access.hasAccess(this)) {
            access.requestAccess(this);
            return;
        }
        String title = getString(R.string.srch_text_report_title);
        // The name is the report title, a dash, then the day as four-digit year, two-digit month
        // and two-digit day with no separators, plus ".html"; Locale.ROOT keeps the digits ASCII.
        String name = title + "-" + String.format(Locale.ROOT, "%tY%tm%td", day, day, day) + ".html";
        File file = ReportExporter.exportReservations(this, dbHelper, checked,
                title + " " + DateTimeFormats.formatDateLong(this, day),
                DbSetup.readConfigValue(this, getString(R.string.app_cfg_param_bcp_path)), name);
        // A null file means the export failed; the dialog stays open so the user can try again.
        if (file == null) {
            ThemeUtils.showToast(this, getString(R.string.srch_text_report_failed));
            return;
        }
        ThemeUtils.showToast(this, getString(R.string.srch_text_report_saved, file.getAbsolutePath()));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a declined or cancelled request are ignored, leaving the dialog
        // as it was.
        if (requestCode != StorageAccessHelper.REQUEST_CODE || resultCode != RESULT_OK)
            return;
        StorageAccessHelper access = new StorageAccessHelper();
        access.onAccessResult(this, data);
        if (access.hasAccess(getApplicationContext())) {
            // Refreshes the stored backup path after access is granted, before save reads it for
            // the export.
            DbSetup.updateBackupPath(getApplicationContext());
            save();
        }
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
