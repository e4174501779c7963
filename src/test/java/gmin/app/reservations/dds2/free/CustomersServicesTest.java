/*
 * Drives the customer list, the customer form, the service picker and the service editor under
 * Robolectric, and checks both the views and the SQLite rows behind them. Each test starts from
 * the database that AppStartHelper.init seeds and reads it through its own writable handle, so
 * counts and ids come straight from db_tbl_user and db_tbl_service. Screens are chained in a fixed
 * order: click, capture the intent the screen started, build the next activity from that intent,
 * act on it, then hand its result back with receiveResult before asserting.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.absence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CustomersServicesTest {

    /**
     * Opened after seeding; every helper query below reads through it, so it sees what the
     * activities wrote to the same database.
     */
    private SQLiteDatabase db;

    @Before
    public void seed() {
        // The same start path as the main screen: AppStartHelper.init runs DbSetup.initDatabase.
        AppStartHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Opened only after init, so the seeded tables and rows already exist when the tests query
        // them.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private long count(String table, String where, String... args) {
        // The table and where text are pasted into the SQL, and only the ? markers in where are
        // filled from args; with where null the count covers the whole table.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), args);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private long idOf(String table, String col, String value) {
        Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE " + col + " = ?", new String[]{value});
        // Returns -1 when no row matches; with several matches, the first row the cursor yields
        // wins.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private static String text(View v) {
        // Casts without a check, so any view that is not a TextView throws ClassCastException.
        return ((TextView) v).getText().toString();
    }

    /** The customer row of CustomersActivity whose text starts with the given "surname name". */
    private static LinearLayout customerRow(Activity a, String startsWith) {
        LinearLayout rows = a.findViewById(R.id.cu_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            // Child 0 of each row holds the customer text, surname first (e.g. "Smith John"); the
            // first row whose text starts with the prefix is returned, and null means no row
            // matched.
            if (text(row.getChildAt(0)).startsWith(startsWith)) return row;
        }
        return null;
    }

    // The main menu's Customers screen lists customers; a tap edits one, the row button
    // shows its reservations (name search with "cid").
    @Test
    public void customersFromMainMenuListsEditsAndShowsReservations() {
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        // Runs the work posted to the main thread so the menu view is ready before it is clicked.
        ShadowLooper.idleMainLooper();
        // gap_view1 opens the options dialog, and its customers entry starts CustomersActivity for
        // a result.
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_customers).performClick();
        ShadowLooper.idleMainLooper();
        // The started intent is captured and reused to build the real CustomersActivity, so
        // whatever extras the main screen set come along.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CustomersActivity.class.getName(), started.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(CustomersActivity.class, started).setup().get();
        LinearLayout rows = a.findViewById(R.id.cu_rows_ll);
        // One row per customer, so the row count must equal the table's row count.
        assertEquals(count("db_tbl_user", null), rows.getChildCount());

        long smithId = idOf("db_tbl_user", "tc_user_surname", "Smith");
        LinearLayout row = customerRow(a, "Smith John");
        assertNotNull(row);
        // A tap on the text child opens the editor for that customer.
        row.getChildAt(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CreateUserActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(smithId, edit.intent.getLongExtra("user_db_id", 0));
        // The editor is started with the request code from the ADD_USER_ACTIVITY_ID resource, the
        // same code the add button uses.
        assertEquals(a.getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID), edit.requestCode);

        // Child 1 is the reservations button; it starts the search screen with a plain start, not
        // for a result.
        row.getChildAt(1).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchReservationActivity.class.getName(), search.getComponent().getClassName());
        // The default of -1 keeps a missing extra from passing by matching a real id.
        assertEquals(smithId, search.getLongExtra("cid", -1));
    }

    // Add a customer through CreateUserActivity; the row lands in db_tbl_user and the
    // list shows it once the result comes back.
    @Test
    public void addCustomerWritesRowAndReturnsId() {
        // An empty intent means normal mode, in which rows have their buttons.
        Activity list = Robolectric.buildActivity(CustomersActivity.class, new Intent()).setup().get();
        // The row count before adding, so the test can check that exactly one row appears after
        // the result.
        int before = ((LinearLayout) list.findViewById(R.id.cu_rows_ll)).getChildCount();
        list.findViewById(R.id.cu_add_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // The add button sends -1 under user_db_id; the default of 0 differs from it, so a missing
        // extra fails.
        assertEquals(-1L, add.intent.getLongExtra("user_db_id", 0));

        // The form passes the typed name under the key tc_user_name.
        add.intent.putExtra("tc_user_name", "Eva");
        Activity form = Robolectric.buildActivity(CreateUserActivity.class, add.intent).setup().get();
        // The name field is filled from the extra before anything is typed.
        assertEquals("Eva", text(form.findViewById(R.id.cu_name_et)));
        ((EditText) form.findViewById(R.id.cu_surname_et)).setText("Novak");
        ((EditText) form.findViewById(R.id.cu_tel_et)).setText("+420123456");
        ((EditText) form.findViewById(R.id.cu_email_et)).setText("eva@example.org");
        // OK writes the row and finishes the form with the new id.
        form.findViewById(R.id.ok_btn).performClick();

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The default of -1 makes a result without an id fail the next comparison.
        long newId = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        // The returned id must equal the _id found by the e-mail, which ties the result to the
        // stored row.
        assertEquals(newId, idOf("db_tbl_user", "tc_user_email", "eva@example.org"));
        // Checks every typed field in one query; newId goes in as a bound string argument.
        assertEquals(1, count("db_tbl_user", "_id = ? AND tc_user_name = 'Eva' AND tc_user_surname = 'Novak' AND tc_user_tel_no = '+420123456'", "" + newId));

        // Hands the form's result back to the list under the intent the list started, and the list
        // must then show the new row.
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(before + 1, ((LinearLayout) list.findViewById(R.id.cu_rows_ll)).getChildCount());
        assertNotNull(customerRow(list, "Novak Eva"));
    }

    // Editing keeps the row id and changes its columns.
    @Test
    public void editCustomerUpdatesRow() {
        // Edit path: an id from the seed data instead of -1.
        long id = idOf("db_tbl_user", "tc_user_surname", "Brown");
        Intent i = new Intent().putExtra("user_db_id", id);
        Activity form = Robolectric.buildActivity(CreateUserActivity.class, i).setup().get();
        // The form loads the stored surname for that id.
        assertEquals("Brown", text(form.findViewById(R.id.cu_surname_et)));
        ((EditText) form.findViewById(R.id.cu_note_et)).setText("VIP");
        form.findViewById(R.id.ok_btn).performClick();
        // Saving an edit returns the same id rather than a new one.
        assertEquals(id, shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1));
        // The note changed while the surname stayed, so the update hit the same row.
        assertEquals(1, count("db_tbl_user", "_id = ? AND tc_user_note = 'VIP' AND tc_user_surname = 'Brown'", "" + id));
    }

    // Pick mode (from the reservation form) returns "pid" on a tap and shows no row buttons.
    @Test
    public void pickModeReturnsPid() {
        // "ppm" set to true switches the list to pick mode.
        Intent i = new Intent().putExtra("ppm", true);
        Activity a = Robolectric.buildActivity(CustomersActivity.class, i).setup().get();
        LinearLayout row = customerRow(a, "Miller Peter");
        // Only the text child exists in pick mode, while normal rows also have the reservations
        // button (child 1) and the delete button (child 2).
        assertEquals(1, row.getChildCount());
        // In pick mode a tap ends the screen with RESULT_OK and puts the id under "pid" instead of
        // opening the editor.
        row.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(idOf("db_tbl_user", "tc_user_surname", "Miller"), shadowOf(a).getResultIntent().getLongExtra("pid", -1));
    }

    // Delete one customer after the confirmation.
    @Test
    public void deleteCustomerAfterConfirm() {
        long id = idOf("db_tbl_user", "tc_user_surname", "Wilson");
        Activity a = Robolectric.buildActivity(CustomersActivity.class, new Intent()).setup().get();
        // Child 2 is the delete button; it only opens a confirmation, and nothing is deleted yet.
        customerRow(a, "Wilson Mary").getChildAt(2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // OK in the confirmation performs the delete.
        d.findViewById(R.id.ok_btn).performClick();
        // Runs what the confirm posted to the main looper before the database and the list are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("db_tbl_user", "_id = ?", "" + id));
        // The row view is gone as well, so the list was rebuilt after the delete.
        assertNull(customerRow(a, "Wilson Mary"));
    }

    /** Index of the service row with this name in ServiceSelectAct_dds's text column. */
    private static int serviceRow(Activity a, String name) {
        // Service rows are split over two parallel columns, text_rows_ll for the labels and
        // qty_rows_ll for the tick box and quantity, so the index found here picks the matching
        // row in the other column.
        LinearLayout rows = a.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(((ViewGroup) rows.getChildAt(i)).getChildAt(0)).trim().equals(name)) return i;
        return -1;
    }

    // Ticking services (hourly and N times with a typed quantity) gives the total; OK
    // returns svi "id:qty:price,...".
    @Test
    public void serviceSelectTickingReturnsSvi() {
        // An empty svi means nothing is preselected, and dr is the reservation length in
        // milliseconds, here 2 h; adc and chc are passed as 2 and 1.
        Intent i = new Intent().putExtra("svi", "").putExtra("dr", 2L * 3600 * 1000).putExtra("adc", 2).putExtra("chc", 1);
        // The controller is kept so the lifecycle can be driven again later.
        ActivityController<ServiceSelectAct_dds> ctl = Robolectric.buildActivity(ServiceSelectAct_dds.class, i).setup();
        Activity a = ctl.get();
        LinearLayout qty = a.findViewById(R.id.qty_rows_ll);
        long hourly = idOf("db_tbl_service", "tc_srvc_name", "Srvc12 name");   // -9998, 15.00
        long ntimes = idOf("db_tbl_service", "tc_srvc_name", "Srvc10 name");   // -9996, 20.00

        // The qty row has the same index as the label row found in the text column.
        ViewGroup hourlyRow = (ViewGroup) qty.getChildAt(serviceRow(a, "Srvc12 name"));
        ((CheckBox) hourlyRow.getChildAt(0)).setChecked(true);
        // An hourly service takes its quantity from dr, so 2 h shows as 2.
        assertEquals("2", text(hourlyRow.getChildAt(1)));
        // Total = 2 h × 15.00 = 30; startsWith leaves room for whatever decimals or currency
        // follow.
        assertTrue(text(a.findViewById(R.id.sum_price_tv)).startsWith("30"));

        ViewGroup nRow = (ViewGroup) qty.getChildAt(serviceRow(a, "Srvc10 name"));
        ((CheckBox) nRow.getChildAt(0)).setChecked(true);
        ((EditText) nRow.getChildAt(1)).setText("3");
        // 3 units at 20.00 add 60, so the total becomes 30 + 60 = 90.
        assertTrue(text(a.findViewById(R.id.sum_price_tv)).startsWith("90"));

        // Unticked, it stays unticked when the rows are rebuilt (back from another screen).
        ((CheckBox) hourlyRow.getChildAt(0)).setChecked(false);
        // Going from pause through resume rebuilds the rows, so the old row reference is stale and
        // has to be looked up again.
        ctl.pause().stop().restart().resume();
        hourlyRow = (ViewGroup) qty.getChildAt(serviceRow(a, "Srvc12 name"));
        // The untick made before the rebuild must survive it.
        assertFalse(((CheckBox) hourlyRow.getChildAt(0)).isChecked());
        ((CheckBox) hourlyRow.getChildAt(0)).setChecked(true);

        // The hourly service is ticked again before OK, so both services end up in the result.
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String svi = shadowOf(a).getResultIntent().getStringExtra("svi");
        // The hourly entry carries -9998 in its quantity slot, not the hour count shown in the
        // row, followed by its unit price 15.0.
        assertTrue(svi, svi.contains(hourly + ":-9998:15.0"));
        // The N-times entry carries the typed quantity 3 and the price 20.0; contains is used
        // because this test does not fix the order of entries.
        assertTrue(svi, svi.contains(ntimes + ":3:20.0"));
    }

    /** The shown Button under root whose text is the given one, or null. */
    private static Button shownButton(View root, String label) {
        // Depth-first search: a Button matches only if it is shown (visible, with visible
        // ancestors, and attached) and its text equals label exactly.
        if (root instanceof Button && root.isShown() && label.equals(text(root))) return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Returns the first match in child order, or null when the whole subtree has none.
                Button b = shownButton(((ViewGroup) root).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    /** The service screen's add button, then the editor: name, price 10, child discount 20%, the picked charge. */
    private void newService(Activity select, String name, int chargeTypeText, int chargePerText) {
        // The add button starts ServiceEditAct_dds for a result.
        select.findViewById(R.id.add_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(ServiceEditAct_dds.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(20392, add.requestCode);
        Activity edit = Robolectric.buildActivity(ServiceEditAct_dds.class, add.intent).setup().get();
        ((EditText) edit.findViewById(R.id.srvc_name_et)).setText(name);
        ((EditText) edit.findViewById(R.id.srvc_price_et)).setText("10");
        ((EditText) edit.findViewById(R.id.srvc_child_discount_et)).setText("20");
        // Each pair holds a picker button id and the string resource to choose from it; the charge
        // type is picked before the charge per.
        for (int[] pick : new int[][]{{R.id.srvc_charge_type_btn, chargeTypeText}, {R.id.srvc_charge_per_btn, chargePerText}}) {
            edit.findViewById(pick[0]).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog's choices are found by their shown text, searching down from the dialog
            // window's decor view.
            shownButton(d.getWindow().getDecorView(), edit.getString(pick[1])).performClick();
            ShadowLooper.idleMainLooper();
            // After the choice, the picker button shows the chosen text.
            assertEquals(edit.getString(pick[1]), text(edit.findViewById(pick[0])));
        }
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The select screen gets RESULT_OK with an empty intent and must reload its rows from the
        // database, since the new service is not in the result.
        shadowOf(select).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
    }

    // From the main screen's form, the service screen's add button opens
    // ServiceEditAct_dds; services made with each charge type, and one per person, are stored
    // with that type, and the service screen shows them and their totals.
    @Test
    public void serviceEditSavesEachChargeType() {
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        main.findViewById(R.id.main_add_round_btn).performClick();
        // Starting from the main screen gives the select screen the extras the reservation form
        // builds, dr among them.
        Activity form = Robolectric.buildActivity(AddReservationActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) form.findViewById(R.id.adults_value_et)).setText("2");
        ((EditText) form.findViewById(R.id.children_value_et)).setText("1");
        // The form's add-service icon starts ServiceSelectAct_dds; its intent is kept so dr can be
        // read below.
        form.findViewById(R.id.add_srvc_iv).performClick();
        Intent i = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity select = Robolectric.buildActivity(ServiceSelectAct_dds.class, i).setup().get();
        int before = ((LinearLayout) select.findViewById(R.id.qty_rows_ll)).getChildCount();

        // Every new service is charged per reservation except Guide, which is charged per person.
        int per = R.string.cu_text_per_reservation;
        newService(select, "Once", R.string.text_chargeOnce, per);
        newService(select, "Hourly", R.string.text_chargePerHour, per);
        newService(select, "Daily", R.string.text_chargePerDay, per);
        newService(select, "Units", R.string.text_chargeNtimes, per);
        newService(select, "Guide", R.string.text_chargePerHour, R.string.text_PerPerson);
        // The charge type and charge per expected in storage for each name, in the same order as
        // the newService calls.
        String[][] stored = {{"Once", "-9999", "-9995"}, {"Hourly", "-9998", "-9995"}, {"Daily", "-9997", "-9995"},
                {"Units", "-9996", "-9995"}, {"Guide", "-9998", "-9994"}};
        // Each service must be stored exactly once with the price 10 and child discount 20 that
        // newService types; the name is the assertion message.
        for (String[] r : stored)
            assertEquals(r[0], 1, count("db_tbl_service", "tc_srvc_name = ? AND tc_srvc_charge_type = ? AND tc_srvc_charge_per = ?"
                    + " AND tc_srvc_price = 10 AND tc_srvc_child_discount = 20", r));

        LinearLayout qty = select.findViewById(R.id.qty_rows_ll);
        LinearLayout texts = select.findViewById(R.id.text_rows_ll);
        assertEquals(before + 5, qty.getChildCount());
        // Column 3 of the label row shows the charge type and the charge per, joined by " / ".
        ViewGroup guideText = (ViewGroup) texts.getChildAt(serviceRow(select, "Guide"));
        assertEquals(select.getString(R.string.text_chargePerHour) + " / " + select.getString(R.string.text_PerPerson),
                text(guideText.getChildAt(3)).trim());
        // Ticks all five new services.
        for (String[] r : stored)
            ((CheckBox) ((ViewGroup) qty.getChildAt(serviceRow(select, r[0]))).getChildAt(0)).setChecked(true);
        ((EditText) ((ViewGroup) qty.getChildAt(serviceRow(select, "Units"))).getChildAt(1)).setText("3");

        // The reservation's hours come from dr, or 0 if the form sent no dr.
        double hours = i.getLongExtra("dr", 0) / 3600000.0;
        // Truncated to whole days: 50 h gives 2 days, and anything under 24 h gives 0.
        double days = (int) (hours / 24);
        // once 10, hourly 10/h, daily 10/day, 3 units, per person: 2 adults at 10/h and a child at 8/h
        double sum = 10 + 10 * hours + 10 * days + 30 + (2 * 10 + 8) * hours;
        // A whole sum is formatted without decimals and any other sum with two; e.g. 2 h gives 10
        // + 20 + 0 + 30 + 28 × 2 = 116. The shown total is stripped of everything but digits, dots
        // and commas before the comparison.
        assertEquals(String.format(sum % 1 != 0 ? "%.2f" : "%.0f", sum), text(select.findViewById(R.id.sum_price_tv)).replaceAll("[^0-9.,]", ""));
    }

    // A disabled service (edited in ServiceEditAct_dds) cannot be ticked; a service can be deleted.
    @Test
    public void serviceEditDisableAndDelete() {
        long id = idOf("db_tbl_service", "tc_srvc_name", "Srvc11 name");
        // ServiceEditAct_dds takes the service id under "id".
        Activity edit = Robolectric.buildActivity(ServiceEditAct_dds.class, new Intent().putExtra("id", id)).setup().get();
        assertEquals("Srvc11 name", text(edit.findViewById(R.id.srvc_name_et)));
        ((CheckBox) edit.findViewById(R.id.srvc_enabled_cb)).setChecked(false);
        // With the box unticked, saving writes 0 to tc_srvc_enabled.
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(1, count("db_tbl_service", "_id = ? AND tc_srvc_enabled = 0", "" + id));

        // A fresh select screen with only dr set (1 h) and no svi.
        Activity select = Robolectric.buildActivity(ServiceSelectAct_dds.class, new Intent().putExtra("dr", 3600000L)).setup().get();
        ViewGroup row = (ViewGroup) ((LinearLayout) select.findViewById(R.id.qty_rows_ll)).getChildAt(serviceRow(select, "Srvc11 name"));
        // The disabled service is still listed, but its tick box is disabled.
        assertFalse(row.getChildAt(0).isEnabled());

        Activity edit2 = Robolectric.buildActivity(ServiceEditAct_dds.class, new Intent().putExtra("id", id)).setup().get();
        edit2.findViewById(R.id.delete_btn).performClick();
        // Delete asks first; OK in the confirmation removes the row and finishes the editor with
        // RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("db_tbl_service", "_id = ?", "" + id));
        assertEquals(Activity.RESULT_OK, shadowOf(edit2).getResultCode());
    }
}
