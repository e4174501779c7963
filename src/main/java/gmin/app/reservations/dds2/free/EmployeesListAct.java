/*
 * Builds the employee screen as one vertical block per employee: a name line, a row of action
 * buttons, then that employee's absences. Add and edit use an inline AlertDialog form whose save
 * writes through EmployeeDb and rebuilds every block. Absence creation and editing happen in
 * EditAbsenceAct_dds2 under EDIT_ABSENCE_REQUEST, and only a successful return from it triggers a
 * reload. Both OK and Back finish with RESULT_OK. A single DatabaseHelper opened in onCreate is
 * shared by all loads and writes.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.absence.AbsenceDb;
import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DeleteConfirmDialogs;
import app.absence.EmployeeDb;
import app.absence.ThemeUtils;

/**
 * Employees: lists them with their absences; add, edit or delete one, open an absence (new with
 * "ei", existing with "ai") or the employee's reservations. Returns RESULT_OK.
 */
public class EmployeesListAct extends Activity {

    /**
     * Only a RESULT_OK return for this request code reloads the list; returns from the
     * reservations search do not.
     */
    static final int EDIT_ABSENCE_REQUEST = 20501;

    Activity activity = this;
    DatabaseHelper dbHelper;
    /**
     * Container for the per-employee blocks, set in onCreate before the first loadEmployees call.
     */
    LinearLayout rowsLl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.employees_list_act);

        dbHelper = new DatabaseHelper(getApplicationContext());
        rowsLl = (LinearLayout) findViewById(R.id.emp_rows_ll);

        findViewById(R.id.emp_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { editEmployee(-1); }
        });
        findViewById(R.id.emp_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        loadEmployees();
    }

    /**
     * Back reports RESULT_OK as well, so the caller always gets OK from this screen.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == EDIT_ABSENCE_REQUEST)
            loadEmployees();
    }

    /**
     * A missing or null column reads as "", so the string checks below never meet null.
     */
    private String str(ContentValues cv, int colRes) {
        String s = cv.getAsString(getString(colRes));
        return s == null ? "" : s;
    }

    /** One block per employee (tagged with its id): name, buttons, then its absences. */
    void loadEmployees() {
        // Everything is rebuilt from the database on each call, so stale blocks are dropped first.
        rowsLl.removeAllViews();
        int pad = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        for (AppointmentRecord rec : EmployeeDb.loadAllRecords(0, activity, dbHelper)) {
            final long id = rec.getId();
            ContentValues cv = rec.getValues();

            LinearLayout block = new LinearLayout(activity);
            block.setOrientation(LinearLayout.VERTICAL);
            block.setPadding(pad, pad, pad, pad);
            // The block carries the employee id as a Long tag.
            block.setTag(id);

            // Label "Desk", surname "Doe", name "Jan", phone "55" give "Desk (Doe Jan)  /  55";
            // with an empty label the result is "Doe Jan  /  55"; trim removes the lone space when
            // surname and name are both empty.
            String name = str(cv, R.string.tc_emp_label);
            String fullName = (str(cv, R.string.tc_emp_surname) + " " + str(cv, R.string.tc_emp_name)).trim();
            if (name.isEmpty()) name = fullName;
            else if (!fullName.isEmpty()) name += " (" + fullName + ")";
            if (!str(cv, R.string.tc_emp_tel_no).isEmpty()) name += "  /  " + str(cv, R.string.tc_emp_tel_no);
            TextView nameTv = new TextView(activity);
            ThemeUtils.applyTextAppearance(activity, nameTv, R.style.dialog_menu_item_style);
            nameTv.setText(name);
            // Every value but "1", including a missing one, counts as disabled and dims the name
            // to 60% opacity.
            if (!"1".equals(str(cv, R.string.tc_emp_enabled))) nameTv.setAlpha(0.6f);
            block.addView(nameTv);

            LinearLayout btns = new LinearLayout(activity);
            btns.setOrientation(LinearLayout.HORIZONTAL);
            // Each button gets a fixed string tag ("edit", "absence", "reservations", "delete").
            addButton(btns, R.string.set_emp_edit, "edit", new View.OnClickListener() {
                @Override
                public void onClick(View v) { editEmployee(id); }
            });
            addButton(btns, R.string.set_emp_new_absence, "absence", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "ei" carries the employee id, so the absence editor starts a new absence for
                    // that employee.
                    startActivityForResult(new Intent(activity, EditAbsenceAct_dds2.class).putExtra("ei", id),
                            EDIT_ABSENCE_REQUEST);
                }
            });
            addButton(btns, R.string.set_emp_reservations, "reservations", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the resource reservation search with "m" set to 2 and the employee id
                    // under "cid"; the list is not reloaded on return.
                    startActivityForResult(new Intent(activity, SearchResourceReservationAct.class)
                                    .putExtra("m", 2).putExtra("cid", id),
                            getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID));
                }
            });
            addButton(btns, R.string.set_delete, "delete", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm dialog gets an empty message text; only the OK button deletes
                    // and rebuilds, and the callback reports the message as handled either way.
                    DeleteConfirmDialogs.showDeleteConfirm(v, "", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.arg1 == R.id.ok_btn) {
                                EmployeeDb.deleteEmployee(id, activity, dbHelper);
                                loadEmployees();
                            }
                            return true;
                        }
                    }, false);
                }
            });
            block.addView(btns);

            // Existing absences; a tap opens one to edit or delete.
            ArrayList<ContentValues> absences = AbsenceDb.getAbsencesInRange(id, 0, Long.MAX_VALUE, activity, dbHelper);
            for (ContentValues a : absences) {
                // "_id" is read by its literal column name, unlike the other columns here.
                final long absenceId = a.getAsLong("_id");
                Calendar from = Calendar.getInstance();
                from.setTimeInMillis(a.getAsLong(getString(R.string.tc_absence_from_ts)));
                Calendar to = Calendar.getInstance();
                to.setTimeInMillis(a.getAsLong(getString(R.string.tc_absence_to_ts)));
                TextView absTv = new TextView(activity);
                ThemeUtils.applyTextAppearance(activity, absTv, R.style.dataForm_labelStyle);
                absTv.setText(getString(R.string.set_emp_absences) + ": " + DateTimeFormats.formatDateLong(activity, from)
                        + " - " + DateTimeFormats.formatDateLong(activity, to) + "  " + str(a, R.string.tc_absence_descr));
                absTv.setPadding(pad * 2, pad, pad, pad);
                // Tagged "absence_" plus the absence id.
                absTv.setTag("absence_" + absenceId);
                absTv.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.todoRowBackground));
                absTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "ai" opens this existing absence for editing or deletion.
                        startActivityForResult(new Intent(activity, EditAbsenceAct_dds2.class).putExtra("ai", absenceId),
                                EDIT_ABSENCE_REQUEST);
                    }
                });
                block.addView(absTv);
            }
            rowsLl.addView(block);
        }
    }

    /**
     * Weight 1 with zero width gives all buttons in the row equal widths.
     */
    private void addButton(LinearLayout parent, int textRes, String tag, View.OnClickListener onClick) {
        Button b = new Button(activity);
        b.setText(textRes);
        b.setTag(tag);
        b.setOnClickListener(onClick);
        parent.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** The employee form; id -1 adds a new employee. */
    void editEmployee(final long id) {
        final View form = getLayoutInflater().inflate(R.layout.employee_edit_dlg, null);
        // For id -1 the fields and the check box keep the values from the layout.
        if (id != -1) {
            ContentValues cv = EmployeeDb.loadFullRecord(id, activity, dbHelper);
            ((EditText) form.findViewById(R.id.emp_label_et)).setText(str(cv, R.string.tc_emp_label));
            ((EditText) form.findViewById(R.id.emp_surname_et)).setText(str(cv, R.string.tc_emp_surname));
            ((EditText) form.findViewById(R.id.emp_name_et)).setText(str(cv, R.string.tc_emp_name));
            ((EditText) form.findViewById(R.id.emp_phone_et)).setText(str(cv, R.string.tc_emp_tel_no));
            ((EditText) form.findViewById(R.id.emp_email_et)).setText(str(cv, R.string.tc_emp_email));
            ((EditText) form.findViewById(R.id.emp_note_et)).setText(str(cv, R.string.tc_emp_note));
            ((CheckBox) form.findViewById(R.id.emp_enabled_cb)).setChecked("1".equals(str(cv, R.string.tc_emp_enabled)));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.text_Employee)
                .setView(form)
                .setPositiveButton(R.string.set_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues row = new ContentValues();
                        row.put(getString(R.string.tc_emp_label), text(form, R.id.emp_label_et));
                        row.put(getString(R.string.tc_emp_surname), text(form, R.id.emp_surname_et));
                        row.put(getString(R.string.tc_emp_name), text(form, R.id.emp_name_et));
                        row.put(getString(R.string.tc_emp_tel_no), text(form, R.id.emp_phone_et));
                        row.put(getString(R.string.tc_emp_email), text(form, R.id.emp_email_et));
                        row.put(getString(R.string.tc_emp_note), text(form, R.id.emp_note_et));
                        // Enabled is stored as 1 or 0, matching the "1" test used when the form is
                        // filled and when the list is drawn.
                        row.put(getString(R.string.tc_emp_enabled),
                                ((CheckBox) form.findViewById(R.id.emp_enabled_cb)).isChecked() ? 1 : 0);
                        // -1 inserts a new employee; any other id updates that row.
                        if (id == -1)
                            EmployeeDb.insertEmployee(row, activity, dbHelper);
                        else
                            EmployeeDb.updateEmployee(id, row, activity, dbHelper);
                        // Rebuilds the list so the new or changed name shows; Cancel has no
                        // listener and changes nothing.
                        loadEmployees();
                    }
                })
                .setNegativeButton(R.string.set_cancel, null)
                .show();
    }

    /**
     * Reads an EditText of the form as trimmed text.
     */
    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }
}
