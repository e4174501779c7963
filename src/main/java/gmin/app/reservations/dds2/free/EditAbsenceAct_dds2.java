/*
 * Creates or edits one absence record for an employee, with a from and a to date and a
 * description. onCreate reads the extras (ei employee id, ai absence id, y/m/d start day), shows
 * or hides the ad, opens the database and wires the buttons. On the first onStart, populateFields
 * loads the existing record or sets defaults for a new one, and shows the employee name. The
 * from/to buttons open DatePickerAct with request code 13926 and an svi tag; onActivityResult
 * writes the returned date into the matching calendar. OK fixes the times to 00:01 and 23:59 and
 * then updates or inserts, while delete goes through a confirm dialog and deleteCallback.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import app.absence.AbsenceDb;
import app.absence.AdConsentHelper;
import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.DeleteConfirmDialogs;
import app.absence.EmployeeDb;
import app.absence.FooterMenuAnimator;
import app.absence.SubscriptionExpiry;
import app.absence.ThemeUtils;

public class EditAbsenceAct_dds2 extends Activity {

    Activity activity = this;

    /**
     * Created in onCreate and closed in onDestroy. Every AbsenceDb and EmployeeDb call here goes
     * through it.
     */
    DatabaseHelper dbHelper;

    private FooterMenuAnimator footerMenuAnimator;

    private AdView adView;

    /**
     * Static, so these are shared by every instance of this activity. Each onCreate replaces them
     * with fresh instances, which populateFields, onActivityResult and the OK handler then change
     * in place.
     */
    static private Calendar fromCalendar, toCalendar;

    /**
     * -1 means none. An absenceId of -1 means a new record will be inserted; otherwise that record
     * is edited and can be deleted.
     */
    private long employeeId,
            absenceId;                // if <>-1, edit existing absence

    /**
     * Start day from the y/m/d extras (month 0-based). Only the new-record branch of
     * populateFields uses it, applying it to both dates.
     */
    private int initYear, initMonth, initDay;

    // recipient for delete dialog return message
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 holds the id of the dialog button that was pressed. Only OK on an existing
            // record deletes it and closes with RESULT_OK; other buttons leave the screen open.
            switch (msg.arg1) {
                case R.id.ok_btn:
                    if (absenceId != -1) {
                        AbsenceDb.deleteById(absenceId, activity, dbHelper);
                        setResult(RESULT_OK);
                        finish();
                    }
            }
            return false;
        }
    };

    public EditAbsenceAct_dds2() {
        new Handler();
        // All ids start at -1 ("none"); onCreate replaces them from the intent extras.
        employeeId = -1;
        absenceId = -1;
        initYear = -1;
        initMonth = -1;
        initDay = -1;
    }

    /**
     * Runs from the first onStart only, so a return from DatePickerAct keeps the dates already
     * picked; onActivityResult then applies the new one.
     */
    private void populateFields() {
        ContentValues specific_cv = null;

        // Editing: the stored record supplies the employee id, both timestamps and the
        // description, and its employee id replaces any ei extra.
        if (absenceId != -1) {
            specific_cv = AbsenceDb.getAbsenceValues(absenceId, activity, dbHelper);
            // If the record cannot be read, the method stops here, leaving the name and date
            // buttons unset.
            if (specific_cv == null) return;
            employeeId = specific_cv.getAsLong(activity.getString(R.string.tc_absence_employee_id));
            fromCalendar.setTimeInMillis(specific_cv.getAsLong(activity.getString(R.string.tc_absence_from_ts)));
            toCalendar.setTimeInMillis(specific_cv.getAsLong(activity.getString(R.string.tc_absence_to_ts)));
            ((EditText) activity.findViewById(R.id.descr)).setText(specific_cv.getAsString(activity.getString(R.string.tc_absence_descr)));
        } else if (employeeId != -1) {
            fromCalendar.set(Calendar.SECOND, 0);
            fromCalendar.set(Calendar.MINUTE, 1);
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0);    // start from 1 minute after midnight
            toCalendar.set(Calendar.SECOND, 0);
            toCalendar.set(Calendar.MINUTE, 0);
            toCalendar.set(Calendar.HOUR_OF_DAY, 23);    // end at 23:00
            // Only a complete y/m/d moves both dates, so a new absence opens as a single day.
            // Without it, both stay on today's date.
            if (((initYear != -1) && (initMonth != -1)) && (initDay != -1)) {
                fromCalendar.set(Calendar.YEAR, initYear);
                fromCalendar.set(Calendar.MONTH, initMonth);
                fromCalendar.set(Calendar.DATE, initDay);
                toCalendar.set(Calendar.YEAR, initYear);
                toCalendar.set(Calendar.MONTH, initMonth);
                toCalendar.set(Calendar.DATE, initDay);
            }


        } else {
            // With neither an absence nor an employee id there is nothing to edit, so the screen
            // closes as cancelled.
            activity.setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ContentValues parent_cv = EmployeeDb.loadFullRecord(employeeId, activity, dbHelper);
        // If the employee is missing, the method returns before the name and date buttons are
        // filled.
        if (parent_cv == null) return; // error reading parent (employee)

        // Re-reads the same y/m/d extras that onCreate already stored in these fields.
        initYear = getIntent().getIntExtra("y", -1);
        initMonth = getIntent().getIntExtra("m", -1);
        initDay = getIntent().getIntExtra("d", -1);

        String emp = parent_cv.getAsString(activity.getString(R.string.tc_emp_label));
        // The display name is the label when set; otherwise it is surname and name joined by a
        // space, with the space added only when the surname is not empty. For example, surname ""
        // and name "Ann" give "Ann".
        if (emp.isEmpty()) {
            emp = parent_cv.getAsString(activity.getString(R.string.tc_emp_surname));
            if (!emp.isEmpty())
                emp += " ";
            emp += parent_cv.getAsString(activity.getString(R.string.tc_emp_name));
        }
        ((TextView) findViewById(R.id.name)).setText(emp);

        showDate(R.id.from_btn, fromCalendar);
        showDate(R.id.to_btn, toCalendar);
    }


    /**
     * Writes a date as a two-letter weekday, day, month abbreviation and year into the Button with
     * the given id, in the default locale.
     */
    private void showDate(int btnId, Calendar calendar) {
        String dow = String.format(Locale.getDefault(), "%ta", calendar, calendar); //dow= day-of-week
        // The weekday abbreviation keeps its first letter upper case and its second lower case,
        // e.g. "Mon" becomes "Mo". A one-letter name stays one letter.
        dow = dow.substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", calendar, calendar).length() > 1)
            dow += String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();

        // %te gives the day without a leading zero, %tb the abbreviated month and %tY four digits,
        // with two spaces after the comma. For example: "Mo,  5 Jan 2015".
        dow = dow + ", " + " " + String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar);
        // Nothing is written if the id does not resolve to a Button.
        if (activity.findViewById(btnId) instanceof Button)
            ((Button) activity.findViewById(btnId)).setText(dow);
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing intent leaves both dates as they were.
        if (resultCode != RESULT_OK) return;
        if (data == null) return;

        switch (requestCode) {
            // Both the from and to buttons use this request code, so svi decides which date
            // changes.
            case 13926: // date picker
                if (data.hasExtra("y")
                        && (data.hasExtra("m")
                        && (data.hasExtra("d")))) {
                    // Only year, month and day change; the time of day stays until OK sets it.
                    if (data.getIntExtra("svi", -1) == R.id.from_btn) {
                        fromCalendar.set(Calendar.YEAR, data.getExtras().getInt("y"));
                        fromCalendar.set(Calendar.MONTH, data.getExtras().getInt("m"));
                        fromCalendar.set(Calendar.DATE, data.getExtras().getInt("d"));
                        showDate(R.id.from_btn, fromCalendar);
                    } else if (data.getIntExtra("svi", -1) == R.id.to_btn) {
                        toCalendar.set(Calendar.YEAR, data.getExtras().getInt("y"));
                        toCalendar.set(Calendar.MONTH, data.getExtras().getInt("m"));
                        toCalendar.set(Calendar.DATE, data.getExtras().getInt("d"));
                        showDate(R.id.to_btn, toCalendar);
                    }
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before requestWindowFeature and setContentView so the layout is
        // inflated with it.
        ThemeUtils.applyTheme(this);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_absence_act);

        // When isEligibleForPrompt is true the ad view is hidden and never loaded. adView then
        // stays null, and the lifecycle methods skip it.
        if (SubscriptionExpiry.isEligibleForPrompt(activity))
            findViewById(R.id.adView).setVisibility(View.GONE); // don't show ads
        else {
            AdConsentHelper adConsentHelper = new AdConsentHelper();
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adConsentHelper.buildAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }

        new DbSetup(activity);
        dbHelper = new DatabaseHelper(activity);

        // Fresh calendars at the current time. populateFields sets their real values later, in the
        // first onStart.
        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

        // capture the selected date
        employeeId = getIntent().getLongExtra("ei", -1);
        absenceId = getIntent().getLongExtra("ai", -1);
        initYear = getIntent().getIntExtra("y", -1);
        initMonth = getIntent().getIntExtra("m", -1);
        initDay = getIntent().getIntExtra("d", -1);

        ((Button) findViewById(R.id.from_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current from date is sent as y/m/d, so the picker opens on that month with
                // the day marked.
                Intent i = new Intent(activity, DatePickerAct.class);
                i.putExtra("svi", R.id.from_btn);
                i.putExtra("y", fromCalendar.get(Calendar.YEAR));
                i.putExtra("m", fromCalendar.get(Calendar.MONTH));
                i.putExtra("d", fromCalendar.get(Calendar.DATE));
                startActivityForResult(i, 13926);
            }
        });

        ((Button) findViewById(R.id.to_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, DatePickerAct.class);
                i.putExtra("svi", R.id.to_btn);
                i.putExtra("y", toCalendar.get(Calendar.YEAR));
                i.putExtra("m", toCalendar.get(Calendar.MONTH));
                i.putExtra("d", toCalendar.get(Calendar.DATE));
                startActivityForResult(i, 13926);
            }
        });

        // The delete button exists only when editing a stored record.
        if (absenceId != -1) {
            ((ImageButton) activity.findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
            ((ImageButton) activity.findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog reports the pressed button through deleteCallback, which does the
                    // deletion.
                    DeleteConfirmDialogs.showDeleteConfirm(v, "", deleteCallback, false);
                }
            });
        } else
            ((ImageButton) activity.findViewById(R.id.delete_btn)).setVisibility(View.GONE);

        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs before the times are normalised. On the same day, a from of 00:01
                // and a to of 23:00 or 23:59 still pass.
                if (toCalendar.getTimeInMillis() < fromCalendar.getTimeInMillis())
                    return; // ignore invalid selection

                // Stored ranges always span whole days: 00:01:00 on the from date to 23:59:00 on
                // the to date. Milliseconds keep whatever the calendars held.
                fromCalendar.set(Calendar.SECOND, 0);
                fromCalendar.set(Calendar.MINUTE, 1);
                fromCalendar.set(Calendar.HOUR_OF_DAY, 0);    // start from 1 minute after midnight
                toCalendar.set(Calendar.SECOND, 0);
                toCalendar.set(Calendar.MINUTE, 59);
                toCalendar.set(Calendar.HOUR_OF_DAY, 23);    // end at 23:59

                // Timestamps are stored as epoch milliseconds, and the description is trimmed.
                ContentValues cv = new ContentValues();
                cv.put(activity.getString(R.string.tc_absence_from_ts), fromCalendar.getTimeInMillis());
                cv.put(activity.getString(R.string.tc_absence_from_ts), fromCalendar.getTimeInMillis());
                cv.put(activity.getString(R.string.tc_absence_to_ts), toCalendar.getTimeInMillis());
                if (((EditText) activity.findViewById(R.id.descr)).getText().toString() != null)
                    cv.put(activity.getString(R.string.tc_absence_descr), ((EditText) activity.findViewById(R.id.descr)).getText().toString().trim());
                // An update keeps the record's employee; only an insert sets the employee id.
                if (absenceId != -1)
                    AbsenceDb.updateAbsence(absenceId, cv, activity, dbHelper);
                else {
                    cv.put(activity.getString(R.string.tc_absence_employee_id), employeeId);
                    AbsenceDb.insertAbsence(cv, activity, dbHelper);
                }

                // RESULT_OK tells the caller that data changed.
                setResult(RESULT_OK);
                finish();
            }
        });

        footerMenuAnimator = new FooterMenuAnimator();
        footerMenuAnimator.setupFooterMenu(activity);
    }


    @Override
    protected void onDestroy() {
        // Both are released only if onCreate created them.
        if (adView != null) adView.destroy();
        // Closes the footer menu animator opened in onCreate.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad view follows the activity's pause and resume.
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * An instance field, so a recreated activity starts at false and loads its fields again.
     */
    private boolean fieldsLoaded = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Guarding here makes populateFields run once per instance, even though onStart runs again
        // after each return from the picker.
        if (fieldsLoaded) return;
        fieldsLoaded = true;
        populateFields();
    }

}
