/*
 * Searches reservations within a saved date range, either for one chosen customer or, in text
 * mode, by typed text. The rows themselves are built by ReservationRowBuilder. The range comes
 * from saved millis and is changed through DatePickerAct: pickerTarget records which end was
 * opened, and onActivityResult writes the picked day back, saves it and searches again. The
 * options menu callback opens the date pickers, toggles the selection bar or rebuilds the rows
 * after a display switch. Deletion counts the checked rows, confirms through okCallback and
 * searches again.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DeleteConfirmDialogs;
import app.absence.PersonRepository;
import app.absence.SearchOptionsDialogs;
import app.absence.ThemeUtils;
import model.ViewMode;

/**
 * Reservations of one customer (no extra; "cid" opens on that customer) or, with extra "md" =
 * SEARCH_MODE_TEXT, reservations whose title or note holds a typed text. The range and the options
 * sheet are those of the resource search; a row tap returns y/m/d.
 */
public class SearchReservationActivity extends Activity {
    public static final int SEARCH_MODE_TEXT = 1;

    /**
     * Passed to ReservationRowBuilder with every row build.
     */
    Handler handler = new Handler();
    Activity activity = this;
    DatabaseHelper dbHelper = null;
    ViewMode viewMode = ViewMode.BY_USER;
    /**
     * -1 means no customer has been chosen, and customer-mode searches do nothing until one has.
     */
    long customerId = -1;
    Calendar fromDate = null;
    Calendar toDate = null;
    /**
     * Holds the menu id of the date picker last opened; onActivityResult uses it to decide which
     * end of the range the picked day sets.
     */
    int pickerTarget = -1;

    Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.srch_opt_from:
                case R.id.srch_opt_to:
                    pickerTarget = msg.arg1;
                    // The picker is preset to the current value of the chosen end of the range.
                    Calendar cal = msg.arg1 == R.id.srch_opt_from ? fromDate : toDate;
                    Intent calIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                    calIntent.putExtra("svi", msg.arg1);
                    calIntent.putExtra("y", cal.get(Calendar.YEAR));
                    calIntent.putExtra("m", cal.get(Calendar.MONTH));
                    calIntent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                    startActivityForResult(calIntent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;
                case R.id.srch_opt_del:
                    // The rows are rebuilt before the selection bar is toggled, and both steps run
                    // only when there are rows.
                    if (((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildCount() > 0) {
                        search();
                        ReservationRowBuilder.toggleSelectionBar(activity);
                    }
                    break;
                case R.id.opt_title_cb:
                case R.id.opt_descr_cb:
                case R.id.opt_highlight_cb:
                    // The switch is already stored; the rows are built again with it.
                    search();
                    break;
            }
            return true;
        }
    };

    Handler.Callback okCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn)
                return false;
            // Called again with false once the deletion is confirmed, then the rows are rebuilt.
            ReservationRowBuilder.countCheckedRows(activity, dbHelper, false);
            search();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_reservations_act);

        dbHelper = new DatabaseHelper(getApplicationContext());
        // The mode is fixed once from the "md" extra; any other value keeps customer mode.
        if (getIntent().getIntExtra("md", -1) == SEARCH_MODE_TEXT)
            viewMode = ViewMode.BY_TEXT;

        fromDate = Calendar.getInstance();
        // Both ends start from the saved range (true for the start, false for the end), so the
        // last chosen range survives between openings.
        fromDate.setTimeInMillis(ReservationRowBuilder.loadSavedMillis(getApplicationContext(), true));
        toDate = Calendar.getInstance();
        toDate.setTimeInMillis(ReservationRowBuilder.loadSavedMillis(getApplicationContext(), false));
        showRange();

        EditText textEt = (EditText) findViewById(R.id.srch_text_et);
        Button customerBtn = (Button) findViewById(R.id.srch_customer_btn);
        // Text mode hides the customer button and searches on the keyboard's search action;
        // customer mode hides the text field.
        if (viewMode == ViewMode.BY_TEXT) {
            customerBtn.setVisibility(View.GONE);
            textEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId != EditorInfo.IME_ACTION_SEARCH)
                        return false;
                    search();
                    return true;
                }
            });
        } else {
            textEt.setVisibility(View.GONE);
            customerBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    chooseCustomer();
                }
            });
        }

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The options sheet shows both dates as day, short month name and year in the
                // default locale.
                SearchOptionsDialogs.showSearchOptions(findViewById(R.id.ok_btn), getString(R.string.app_options_label_text), menuCallback,
                        String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
                        String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
                        viewMode == ViewMode.BY_TEXT);
            }
        });
        ReservationRowBuilder.bindAllCheckBox(activity);
        ((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The confirm dialog opens only when at least one row is checked.
                if (ReservationRowBuilder.countCheckedRows(activity, dbHelper, true) > 0)
                    DeleteConfirmDialogs.showDeleteConfirm(v, "?", okCallback, false);
            }
        });
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // "cid" counts only in customer mode; an id with no stored person leaves customerId at -1,
        // so the search that follows returns at once.
        if (viewMode == ViewMode.BY_USER && getIntent().hasExtra("cid")) {
            showCustomer(getIntent().getLongExtra("cid", -1));
            search();
        }
    }

    /** A list of all customers; the chosen one is searched at once. */
    private void chooseCustomer() {
        final ArrayList<AppointmentRecord> persons = PersonRepository.listPersons(activity, dbHelper);
        // With no customers, no dialog is shown.
        if (persons == null || persons.size() == 0)
            return;
        String[] names = new String[persons.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = personName(persons.get(i).getValues());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.srch_text_customer)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showCustomer(persons.get(which).getId());
                        search();
                    }
                })
                .show();
    }

    /**
     * Surname first; an empty surname gives only the name, and surname "Ng" with a null name gives
     * "Ng ".
     */
    private String personName(ContentValues p) {
        String surname = p.getAsString(getString(R.string.tc_user_surname));
        String name = p.getAsString(getString(R.string.tc_user_name));
        if (surname == null || surname.isEmpty())
            return name == null ? "" : name;
        return surname + " " + (name == null ? "" : name);
    }

    private void showCustomer(long id) {
        ContentValues p = PersonRepository.getPerson(id, activity, dbHelper);
        if (p == null || p.size() == 0)
            return;
        // The id is taken only when the person row exists, so the button label and customerId stay
        // consistent.
        customerId = id;
        ((Button) findViewById(R.id.srch_customer_btn)).setText(personName(p));
    }

    private void showRange() {
        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDateLong(activity, fromDate) + "  -  "
                + DateTimeFormats.formatDateLong(activity, toDate));
    }

    /**
     * In customer mode nothing runs without a chosen customer; the text field is read in both
     * modes, though it is hidden in customer mode.
     */
    void search() {
        if (viewMode == ViewMode.BY_USER && customerId == -1)
            return;
        String text = ((EditText) findViewById(R.id.srch_text_et)).getText().toString();
        ReservationRowBuilder.buildReservationRows(customerId, viewMode, handler, activity, dbHelper, null, fromDate, toDate, text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns without all of y, m and d are ignored, whatever the request code.
        if (resultCode != RESULT_OK || data == null || !data.hasExtra("y") || !data.hasExtra("m") || !data.hasExtra("d"))
            return;
        Calendar cal = pickerTarget == R.id.srch_opt_from ? fromDate : toDate;
        // Only the date is set from the picker; hours, minutes and seconds are set next.
        cal.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1));
        if (pickerTarget == R.id.srch_opt_from)
            cal.set(Calendar.HOUR_OF_DAY, 0);
        else
            cal.set(Calendar.HOUR_OF_DAY, 23);
        // The start becomes 00:00:00 of its day and the end 23:56:00 of its day.
        cal.set(Calendar.MINUTE, pickerTarget == R.id.srch_opt_from ? 0 : 56);
        cal.set(Calendar.SECOND, 0);
        // The new end is saved so that later openings start with it.
        ReservationRowBuilder.saveMillis(getApplicationContext(), pickerTarget == R.id.srch_opt_from, cal.getTimeInMillis());
        showRange();
        search();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
