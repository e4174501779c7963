/*
 * Drives the reservation form under Robolectric the way the main screen drives it. Each test first
 * builds the main activity, which seeds the database, and then opens AddReservationActivity with
 * an intent from the main screen's + button, from its free-slot menu, or from a hand-built edit
 * intent. Child screens (date and time pickers, service list, group edit, customer screens) are
 * either built for real from the intent the form started, or answered with a hand-made result
 * through receiveResult. Results are read back from the views, the form's public fields, and the
 * reservation table, which is queried with raw SQL through a second handle from DatabaseHelper.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.absence.DatabaseHelper;
import app.absence.ReservationRepository;
import app.absence.ThemeUtils;
import widgets.AppointmentButton;

/** The reservation form (its jobs, the customer rows and the form's part of the service list), started as the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReservationFormTest {

    /**
     * Built in startMain before every test; the intent helpers click into it and take the started
     * intent from its shadow, so it must exist before any helper runs.
     */
    private CsAppMl22Activity main;
    /**
     * Opened only after the main screen has seeded the database; every helper query goes through
     * it, with table and column names taken from string resources.
     */
    private SQLiteDatabase db;
    /**
     * Used for the battery-exemption shadow and to check the data URI of the settings request.
     */
    private String pkg;

    /**
     * Order matters here. The executor override must be in place before the main activity's setup
     * starts its grid load, so that the load finishes synchronously on this thread. The database
     * handle is opened only after seeding.
     */
    @Before
    public void startMain() {
        pkg = RuntimeEnvironment.getApplication().getPackageName();
        // the main screen's grid load task runs at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The main screen seeds the database (AppStartHelper.init -> DbSetup.initDatabase).
        main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        // A second helper instance on the same database, so asserts see whatever rows the
        // activities wrote.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    // ---------------------------------------------------------------- helpers

    private String s(int id) {
        // Table and column names are string resources, so every query resolves them through this
        // helper rather than through literals.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Advances the paused main looper by 100 ms of simulated time, which runs posted runnables and
     * messages that fall due within it; clicks whose effects are posted must be followed by this
     * before asserting.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The main screen's + button. */
    private Intent plusIntent() {
        // Clicking the real button exercises the main screen's own intent building instead of a
        // copy of it.
        main.findViewById(R.id.main_add_round_btn).performClick();
        // Each call removes one recorded start from the shadow's queue, so a later call only sees
        // starts made after this one.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The free-slot menu's Add of the main screen, ten days ahead (the demo data books today, +2 and +4 days). */
    private Intent freeSlotIntent(int hour, long resourceId) {
        // A plain View that carries only the Add item's id is the view handed to
        // handleFreePlaceClick.
        View add = new View(main);
        add.setId(R.id.free_place_menu_add);
        // Ten days from now; Calendar.MONTH is zero-based and is passed on unchanged, so a date in
        // March passes 2.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 10);
        // The minute is fixed at 0, so hour 9 asks for a 9:00 start on the given resource; "R" is
        // passed as it stands.
        main.handleFreePlaceClick(add, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                hour, 0, resourceId, "R");
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The main screen's Edit: the same intent its menu sends. */
    private Intent editIntent(long id) {
        // The row id travels under "appointment_db_id"; a form opened this way edits that row
        // instead of inserting a new one.
        return new Intent(main, AddReservationActivity.class).putExtra("appointment_db_id", id);
    }

    private ActivityController<AddReservationActivity> open(Intent intent) {
        // setup() runs create, start, postCreate and resume and makes the activity visible. The
        // controller is returned so a test can drive later lifecycle steps itself.
        return Robolectric.buildActivity(AddReservationActivity.class, intent).setup();
    }

    /**
     * Returns the lowest _id of the table. It needs at least one row, which the seeding provides;
     * on an empty table moveToFirst fails and getLong has no row to read.
     */
    private long firstId(int tableRes) {
        Cursor c = db.rawQuery("SELECT _id FROM " + s(tableRes) + " ORDER BY _id LIMIT 1", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Copies every column of one reservation row into ContentValues as strings; the getAsLong and
     * getAsDouble calls in the tests parse them back. For an id with no row the result is empty,
     * which the delete test checks through size 0.
     */
    private ContentValues row(long id) {
        Cursor c = db.rawQuery("SELECT * FROM " + s(R.string.db_tbl_reservation) + " WHERE _id = ?", new String[]{"" + id});
        ContentValues v = new ContentValues();
        if (c.moveToFirst())
            for (int i = 0; i < c.getColumnCount(); i++) v.put(c.getColumnName(i), c.getString(i));
        c.close();
        return v;
    }

    /**
     * Tests take this before and after a save: an unchanged value means no row was inserted, and a
     * new value is read as the just-saved row. On an empty table MAX yields NULL, which getLong
     * reads as 0.
     */
    private long maxReservationId() {
        Cursor c = db.rawQuery("SELECT MAX(_id) FROM " + s(R.string.db_tbl_reservation), null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Clicks the first list button of the dialog just shown (employee, group or resource list). */
    private static void pickFirstItem() {
        // The latest dialog is the list that the preceding click opened.
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup list = (ViewGroup) d.findViewById(R.id.items_list_ll);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Only a Button with a click listener and non-empty text is treated as an item, so any
            // other child of the list is skipped.
            if (v instanceof Button && v.hasOnClickListeners() && ((Button) v).getText().length() > 0) {
                v.performClick();
                // Lets work posted by the pick run before the caller checks the form.
                idle();
                return;
            }
        }
        // An empty list fails the test here instead of going on without a selection.
        throw new AssertionError("no item in the list dialog");
    }

    private void pickEmployee(Activity form) {
        // Every save needs an employee; saveCancelAndDelete shows that without one the save only
        // opens this list.
        form.findViewById(R.id.employee_btn_ll).performClick();
        pickFirstItem();
    }

    private void exemptFromBatteryOptimisation() {
        // Marks the app as exempt; without this, a save that has a reminder stops and asks the
        // user for the exemption (see reminderNeedsBatteryExemption).
        PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations(pkg, true);
    }

    private static void save(Activity form) {
        // The idle after the click lets anything the save posts finish before the caller reads the
        // table or isFinishing.
        form.findViewById(R.id.ok_btn).performClick();
        idle();
    }

    /** A saved reservation at 10:00 in ten days on the first resource, first employee. */
    private long savedReservation() {
        // Free slot at 10:00 ten days ahead on the first resource, with the first employee.
        AddReservationActivity form = open(freeSlotIntent(10, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        save(form);
        // A finishing form means the save went through, so the max id that follows is the new row.
        assertTrue(form.isFinishing());
        return maxReservationId();
    }


    /** Start date (DatePickerAct), start time (TimePickerDlgAct), length (mode-3 dialog) reach the row and the main screen. */
    @Test
    public void startEndAndLengthAreSaved() {
        // Slot at 9:00 ten days ahead on the first resource; the intent is kept so the form's
        // result can later be delivered back to the main screen as the answer to it.
        Intent start = freeSlotIntent(9, firstId(R.string.db_tbl_resource));
        AddReservationActivity form = open(start).get();
        ShadowActivity sf = shadowOf(form);
        // The form's start in milliseconds, the base from which the test builds the next-day date.
        long from0 = form.fromMs;

        form.findViewById(R.id.from_date_btn).performClick();
        ShadowActivity.IntentForResult date = sf.getNextStartedActivityForResult();
        assertEquals(DatePickerAct.class.getName(), date.intent.getComponent().getClassName());
        // The form must start the date picker with exactly this request code, or the answer below
        // would not be matched.
        assertEquals(13926, date.requestCode);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from0);
        c.add(Calendar.DATE, 1);
        // The date picker is answered by hand: svi names the button that asked, y/m/d carry the
        // date one day later, and fy/fm/fd echo the date the picker was started with.
        sf.receiveResult(date.intent, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.from_date_btn)
                .putExtra("y", c.get(Calendar.YEAR)).putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DAY_OF_MONTH))
                .putExtra("fy", date.intent.getIntExtra("y", -1)).putExtra("fm", date.intent.getIntExtra("m", -1))
                .putExtra("fd", date.intent.getIntExtra("d", -1)));

        // The end stays at the new form's start + 1 day, so the length is now 0. Length: two hours up.
        form.findViewById(R.id.rsv_duration_btn).performClick();
        // Each dhrUp click raises the hours by one, so two clicks give a two-hour length and an
        // end of 11:00 on the new day.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dhrUp).performClick();
        d.findViewById(R.id.dhrUp).performClick();
        d.findViewById(R.id.dlg_ok_btn).performClick();
        idle();

        // The time picker runs for real: one hour up, one minute step (5) up; the end (11:00) stays.
        form.findViewById(R.id.from_time_btn).performClick();
        ShadowActivity.IntentForResult time = sf.getNextStartedActivityForResult();
        // mg is the minute step the picker is given; the form passes 5.
        assertEquals(12763, time.requestCode);
        assertEquals(5, time.intent.getIntExtra("mg", -1));
        // Built from the form's own intent, so the picker's arrow buttons run their real code.
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, time.intent).setup().get();
        picker.findViewById(R.id.tp_hr_up).performClick();
        picker.findViewById(R.id.tp_min_up).performClick();
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        // Worked: the start hour 9 plus one up is 10; minute 0 plus one step of 5 is 5; fh still
        // carries the 9 the picker opened with.
        assertEquals(10, picked.getIntExtra("h", -1));
        assertEquals(5, picked.getIntExtra("m", -1));
        assertEquals(9, picked.getIntExtra("fh", -1));
        sf.receiveResult(time.intent, Activity.RESULT_OK, picked);

        pickEmployee(form);
        save(form);
        assertEquals(Activity.RESULT_OK, sf.getResultCode());
        ContentValues r = row(maxReservationId());
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 5);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Both sides are divided by 1000 so that only whole seconds are compared; the expected
        // value is the new day at 10:05:00.
        assertEquals(c.getTimeInMillis() / 1000, r.getAsLong(s(R.string.tc_reservFromTs)) / 1000);
        // Worked: the end stays at 11:00 while the start moves from 9:00 to 10:05, so the length
        // is 11:00 − 10:05 = 55 min = 3,300,000 ms.
        assertEquals(55 * 60000L, (long) r.getAsLong(s(R.string.tc_reservDurMs)));
        // moved: the main screen gets y/m/d, jumps there and draws the bar
        assertEquals(c.get(Calendar.DAY_OF_MONTH), sf.getResultIntent().getIntExtra("d", -1));
        // The form's result goes back to the main screen as the result of the free-slot start;
        // onResume and idle then let it move to the day and redraw.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, sf.getResultIntent());
        main.onResume();
        idle();
        assertEquals(c.get(Calendar.DAY_OF_MONTH), main.selectedDay);
        ViewGroup bars = main.findViewById(R.id.reservation_rows_rl);
        boolean shown = false;
        // Scans the bar container for an AppointmentButton that carries the new reservation's id.
        for (int i = 0; i < bars.getChildCount(); i++)
            shown |= bars.getChildAt(i) instanceof AppointmentButton
                    && ((AppointmentButton) bars.getChildAt(i)).reservationId == maxReservationId();
        assertTrue(shown);
    }

    /** A clash blocks OK; employee, group, resource are saved; the group edit screen edits the group. */
    @Test
    public void employeeGroupResourceAndConflict() {
        // The + form starts today, where the demo data already books the first resource.
        AddReservationActivity busy = open(plusIntent()).get();
        // The + form starts today, so picking the first resource runs into the demo booking there.
        pickEmployee(busy);
        busy.findViewById(R.id.resource_btn_ll).performClick();
        pickFirstItem();
        // A disabled OK button is the form's only signal of the clash that this test checks.
        assertFalse(busy.findViewById(R.id.ok_btn).isEnabled());

        // Same first resource, but ten days ahead at 10:00, where no booking exists.
        AddReservationActivity form = open(freeSlotIntent(10, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        form.findViewById(R.id.event_group_btn).performClick();
        pickFirstItem();
        form.findViewById(R.id.resource_btn_ll).performClick();
        pickFirstItem();
        // Non-empty button text shows that the resource pick reached the form.
        assertFalse(((TextView) form.findViewById(R.id.resource_btn)).getText().toString().isEmpty());

        // group edit screen
        form.findViewById(R.id.edit_event_group_btn).performClick();
        Intent edit = shadowOf(form).getNextStartedActivityForResult().intent;
        // The group id comes under "servant_id"; the query below reads the group from the servant
        // table.
        long groupId = edit.getLongExtra("servant_id", -1);
        // The group edit screen is built for real from the form's intent, so its OK writes to the
        // database.
        UpdateServantActivity us = Robolectric.buildActivity(UpdateServantActivity.class, edit).setup().get();
        ((EditText) us.findViewById(R.id.servant_name_et)).setText("Team A");
        us.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(us).getResultCode());
        // Reading the name straight from the table proves that the edit screen stored it, not just
        // displayed it.
        Cursor c = db.rawQuery("SELECT " + s(R.string.tc_servant_name) + " FROM " + s(R.string.db_tbl_servant)
                + " WHERE _id = ?", new String[]{"" + groupId});
        c.moveToFirst();
        assertEquals("Team A", c.getString(0));
        c.close();

        save(form);
        ContentValues r = row(maxReservationId());
        // The saved row must carry the group that was edited, a real employee id, and the first
        // resource in its service column.
        assertEquals(groupId, (long) r.getAsLong(s(R.string.tc_rsv_group_dbId)));
        assertTrue(r.getAsLong(s(R.string.tc_rsv_emp_id)) > 0);
        assertEquals(firstId(R.string.db_tbl_resource), (long) r.getAsLong(s(R.string.tc_reservation_srvc_id)));
    }

    /** A group made unavailable in the group edit screen blocks the save. */
    @Test
    public void unavailableGroupBlocksSave() {
        // 8:00 slot; the employee is picked first so that the group is the only thing left to
        // block the save.
        AddReservationActivity form = open(freeSlotIntent(8, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        form.findViewById(R.id.edit_event_group_btn).performClick();
        UpdateServantActivity us = Robolectric.buildActivity(UpdateServantActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        ((CheckBox) us.findViewById(R.id.servant_available_cb)).setChecked(false);
        us.findViewById(R.id.ok_btn).performClick();
        // Taken before the save, so an equal value afterwards proves that no row was added.
        long before = maxReservationId();
        save(form);
        // The block leaves the form open, inserts nothing, shows the toast and hides the progress
        // spinner.
        assertFalse(form.isFinishing());
        assertEquals(before, maxReservationId());
        assertEquals(s(R.string.text_SelectedGroupIsDisabled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.findViewById(R.id.running_circle_progress_rl).getVisibility());
    }

    /** The reminder picker sets mode, label and icon; the row keeps the mode. */
    @Test
    public void reminderIsSaved() {
        // Without the exemption the save would stop at the system request instead of saving.
        exemptFromBatteryOptimisation();
        AddReservationActivity form = open(freeSlotIntent(11, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        form.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // Picks the rmd_1d8 option of the reminder dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.rmd_1d8).performClick();
        idle();
        // The label ends with the day-before text, and the icon is checked against the theme
        // attribute's resource.
        assertTrue(((TextView) form.findViewById(R.id.rsv_rmdmins_btn)).getText().toString()
                .endsWith(s(R.string.text_rmd_dayBefore)));
        // 08:00 the day before has the 8 am clock
        assertEquals(ThemeUtils.getAttrResId(form, R.attr.ic_clock2_8am_drawable),
                shadowOf(((android.widget.ImageView) form.findViewById(R.id.rsv_rmdmins_btn_ico)).getDrawable())
                        .getCreatedFromResId());
        save(form);
        // The reminder mode that the picker set is stored as 7 in the row.
        assertEquals(7, (int) row(maxReservationId()).getAsInteger(s(R.string.tc_reminder_mode)));
        // no telephony under Robolectric: no SMS reminder row
        assertEquals(View.GONE, form.findViewById(R.id.rsv_sms_rmdmins_btn_ll).getVisibility());
    }

    /** With a reminder and no battery exemption the save stops and the system request opens. */
    @Test
    public void reminderNeedsBatteryExemption() {
        // No exemption has been set up here, so the save with a reminder must stop.
        AddReservationActivity form = open(freeSlotIntent(12, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        form.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // Picks the rmd_1h option of the reminder dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.rmd_1h).performClick();
        idle();
        long before = maxReservationId();
        save(form);
        assertEquals(before, maxReservationId());
        // The latest dialog is the explanation; its positive button opens the system request.
        AlertDialog msg = (AlertDialog) ShadowDialog.getLatestDialog();
        msg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(form).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request targets this app through a package: data URI.
        assertEquals("package:" + pkg, request.getDataString());
    }

    /** Slip: with an SMS reminder and the SMS library missing, the install prompt shows and the spinner goes. */
    @Test
    public void smsReminderWithoutSmsLibraryHidesSpinner() {
        // Telephony is switched on so that the form takes its SMS reminder path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        exemptFromBatteryOptimisation();
        // Sets the config row named by appCfg_defaultRsvSmsRmd to '2', so the new form starts with
        // an SMS reminder.
        db.execSQL("UPDATE " + s(R.string.db_tbl_config) + " SET " + s(R.string.tc_cfg_param_value) + " = '2' WHERE "
                + s(R.string.tc_cfg_param_name) + " = ?", new Object[]{s(R.string.appCfg_defaultRsvSmsRmd)});
        AddReservationActivity form = open(freeSlotIntent(13, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        long before = maxReservationId();
        // The save stops without inserting a row, as the following id comparison shows.
        save(form);
        assertEquals(before, maxReservationId());
        assertEquals(s(R.string.text_SmsLibRequired), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The spinner must be hidden again after the install prompt.
        assertEquals(View.GONE, form.findViewById(R.id.running_circle_progress_rl).getVisibility());
    }

    /** Head counts, a service, the resource price rule and payments give the saved totals. */
    @Test
    public void pricesAndPaymentsAreSaved() {
        // 14:00 slot; the head counts of 2 and 1 set below are stored unchanged.
        AddReservationActivity form = open(freeSlotIntent(14, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        ((EditText) form.findViewById(R.id.adults_value_et)).setText("2");
        ((EditText) form.findViewById(R.id.children_value_et)).setText("1");
        // The service button opens the service list; its first service is ticked, 2 times
        form.findViewById(R.id.add_srvc_iv).performClick();
        // The service list is started with this request code.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(43612, pick.requestCode);
        ServiceSelectAct_dds select = Robolectric.buildActivity(ServiceSelectAct_dds.class, pick.intent).setup().get();
        // First row of the service list: child 0 is its checkbox and child 1 its quantity field.
        ViewGroup service = (ViewGroup) ((ViewGroup) select.findViewById(R.id.qty_rows_ll)).getChildAt(0);
        ((CheckBox) service.getChildAt(0)).setChecked(true);
        ((EditText) service.getChildAt(1)).setText("2");
        select.findViewById(R.id.ok_btn).performClick();
        // The svi string is kept so the test can later check that the row stores it unchanged.
        String svi = shadowOf(select).getResultIntent().getStringExtra("svi");
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(form.servicesTotal > 0);
        // The first unit in the resource price dialog applies the resource price rule.
        form.findViewById(R.id.res_price_iv).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        LinearLayout units = (LinearLayout) d.findViewById(R.id.payment_units_ll);
        units.getChildAt(0).performClick();
        idle();
        assertTrue(form.resourcePriceTotal > 0);
        String total = ((EditText) form.findViewById(R.id.pricetotal_value_et)).getText().toString();
        // The total field is the sum of the resource price and the services total.
        assertEquals(form.resourcePriceTotal + form.servicesTotal, Double.parseDouble(total), 0.001);
        ((EditText) form.findViewById(R.id.paydiscount_value_et)).setText("10");
        ((EditText) form.findViewById(R.id.payadvance_value_et)).setText("5");
        // Discount 10 and advance 5 are stored in columns of their own; the stored total stays the
        // sum read above.
        save(form);
        ContentValues r = row(maxReservationId());
        assertEquals(2, (int) r.getAsInteger(s(R.string.tc_rsv_adults_cnt)));
        assertEquals(1, (int) r.getAsInteger(s(R.string.tc_rsv_children_cnt)));
        assertEquals(form.resourcePriceId, (long) r.getAsLong(s(R.string.tc_rsv_res_price_id)));
        assertEquals(Double.parseDouble(total), r.getAsDouble(s(R.string.tc_rsv_paymentTotal)), 0.001);
        assertEquals(10.0, r.getAsDouble(s(R.string.tc_rsv_paymentDiscount)), 0.001);
        assertEquals(5.0, r.getAsDouble(s(R.string.tc_rsv_paymentAdvance)), 0.001);
        // 0 marks a total the form computed, as against 1 for a typed total in the next test.
        assertEquals(0, (int) r.getAsInteger(s(R.string.tc_rsv_price_editable)));
        assertEquals(svi, r.getAsString(s(R.string.tc_rsv_srvcs)));
    }

    /** A typed total is MANUAL; the unit picker's second unit is saved with it. */
    @Test
    public void manualTotalAndUnitAreSaved() {
        AddReservationActivity form = open(freeSlotIntent(15, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        ((EditText) form.findViewById(R.id.pricetotal_value_et)).setText("120");
        form.findViewById(R.id.pricetotal_units_btn).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The label of the second unit is read before the click so it can be compared with the
        // stored unit.
        String unit = (String) picker.getListView().getAdapter().getItem(1);
        shadowOf(picker).clickOnItem(1);
        idle();
        save(form);
        ContentValues r = row(maxReservationId());
        // The typed total gives flag 1, the second unit, and 120 as the stored total.
        assertEquals(1, (int) r.getAsInteger(s(R.string.tc_rsv_price_editable)));
        assertEquals(unit, r.getAsString(s(R.string.tc_rsv_paymentUnit)));
        assertEquals(120.0, r.getAsDouble(s(R.string.tc_rsv_paymentTotal)), 0.001);
    }

    /** Editing: a discount and a typed total survive a return from a child screen (onStart reloads); the row is updated in place. */
    @Test
    public void discountSurvivesReturnFromChildScreen() {
        // A row saved through the free-slot path gives the edit form something to load.
        long id = savedReservation();
        ActivityController<AddReservationActivity> ctl = open(editIntent(id));
        AddReservationActivity form = ctl.get();
        ((EditText) form.findViewById(R.id.title_edit)).setText("Checked");
        ((EditText) form.findViewById(R.id.pricetotal_value_et)).setText("200");
        ((EditText) form.findViewById(R.id.paydiscount_value_et)).setText("30");
        // Leaving for a child screen and coming back runs this sequence; the onStart reload must
        // not overwrite values the user typed.
        ctl.pause().stop().restart().start().resume();
        assertEquals("30", ((EditText) form.findViewById(R.id.paydiscount_value_et)).getText().toString());
        save(form);
        // An unchanged max id shows that the edit updated the row rather than inserting a new one.
        assertEquals(id, maxReservationId());
        assertEquals(30.0, row(id).getAsDouble(s(R.string.tc_rsv_paymentDiscount)), 0.001);
        assertEquals(200.0, row(id).getAsDouble(s(R.string.tc_rsv_paymentTotal)), 0.001);
        assertEquals("Checked", row(id).getAsString(s(R.string.tc_reservation_title)));
    }

    /** Separator and date stamp in both notes, the work timer carried into the new row. */
    @Test
    public void notesAndWorkTimerAreSaved() {
        ActivityController<AddReservationActivity> ctl = open(freeSlotIntent(16, firstId(R.string.db_tbl_resource)));
        AddReservationActivity form = ctl.get();
        pickEmployee(form);
        ((EditText) form.findViewById(R.id.appt_note)).setText("bring keys");
        // The separator icon appends "\n------" to the note; the date icon stamps the progress
        // note, whose text must start with "*".
        form.findViewById(R.id.ico_hrsep).performClick();
        form.findViewById(R.id.ico_dt2).performClick();

        form.findViewById(R.id.rsv_rtc_duration_btn_ll).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        // Starts the clock; the dialog is then dismissed so the form keeps the start time, which
        // is later checked to be positive.
        clock.findViewById(R.id.startpause_btn).performClick();
        clock.dismiss();
        idle();

        save(form);
        ContentValues r = row(maxReservationId());
        // The separator follows the typed text directly.
        assertEquals("bring keys\n------", r.getAsString(s(R.string.tc_reservation_note)));
        assertTrue(r.getAsString(s(R.string.tc_rsv_progress_note)).startsWith("*"));
        assertTrue(r.getAsLong(s(R.string.tc_rsv_rtc_start_ts)) > 0);
        // the scratch row is zeroed for the next new reservation
        assertEquals(0L, (long) row(0).getAsLong(s(R.string.tc_rsv_rtc_start_ts)));
        // Ends the form's lifecycle after the checks.
        ctl.destroy();
    }

    /** Save needs an employee (the list opens); cancel returns RESULT_CANCELED; delete after confirm. */
    @Test
    public void saveCancelAndDelete() {
        AddReservationActivity form = open(plusIntent()).get();
        // A new form has no row to delete, so the delete button is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.delete_btn).getVisibility());
        // With no employee chosen, save leaves the form open and shows the employee list instead.
        save(form);
        assertFalse(form.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll));
        form.findViewById(R.id.cancel_btn).performClick();
        // Cancel finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());

        long id = savedReservation();
        AddReservationActivity edit = open(editIntent(id)).get();
        // Delete only happens after the confirmation dialog's OK; an empty row read afterwards
        // shows that the row is gone.
        edit.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(0, row(id).size());
    }

    /** The footer menu button shows the footer bar. */
    @Test
    public void footerMenuShowsButtons() {
        AddReservationActivity form = open(plusIntent()).get();
        // The footer bar starts invisible, not gone, and the menu button makes it visible.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.footer_btns_layout).getVisibility());
        form.findViewById(R.id.ft_menu).performClick();
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.footer_btns_layout).getVisibility());
    }


    private long firstCustomer() {
        // Customers live in the user table.
        return firstId(R.string.db_tbl_user);
    }

    private String customerName(long id) {
        Cursor c = db.rawQuery("SELECT " + s(R.string.tc_user_surname) + ", " + s(R.string.tc_user_name) + " FROM "
                + s(R.string.db_tbl_user) + " WHERE _id = ?", new String[]{"" + id});
        c.moveToFirst();
        // Surname and name joined with a space and trimmed, the same text the type-ahead is
        // filtered with below.
        String n = (c.getString(0) + " " + c.getString(1)).trim();
        c.close();
        return n;
    }

    /** Picking a suggested name adds the customer; the row is drawn and saved. */
    @Test
    public void typeAheadAddsCustomer() {
        AddReservationActivity form = open(freeSlotIntent(17, firstId(R.string.db_tbl_resource))).get();
        pickEmployee(form);
        long cu = firstCustomer();
        AutoCompleteTextView filter = (AutoCompleteTextView) form.findViewById(R.id.cu_filter_edit);
        ((android.widget.Filterable) filter.getAdapter()).getFilter().filter(customerName(cu));
        idle();
        // Position 0 picks the first suggestion; the null parent and view arguments mean the
        // listener has to work from the position alone.
        filter.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        // One person row is drawn for the added customer.
        assertEquals(1, ((LinearLayout) form.findViewById(R.id.rsv_persons_ll)).getChildCount());
        save(form);
        // parseIds turns the stored persons list back into ids, which must be exactly this
        // customer.
        assertEquals(Arrays.asList(cu), ReservationRepository.parseIds(row(maxReservationId()).getAsString(s(R.string.tc_rsv_persons_list))));
    }

    /** The person button opens the customer list (empty field) or the customer form (typed name). */
    @Test
    public void personButtonOpensCustomerScreens() {
        AddReservationActivity form = open(plusIntent()).get();
        ShadowActivity sf = shadowOf(form);
        // An empty filter field sends the person button to the customer list, with ppm set to
        // true.
        form.findViewById(R.id.add_cu_iv).performClick();
        ShadowActivity.IntentForResult list = sf.getNextStartedActivityForResult();
        assertEquals(CustomersActivity.class.getName(), list.intent.getComponent().getClassName());
        assertTrue(list.intent.getBooleanExtra("ppm", false));
        long cu = firstCustomer();
        // The list answers with the chosen id under "pid".
        sf.receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("pid", cu));
        idle();
        assertEquals(Arrays.asList(cu), ReservationRepository.parseIds(form.personsList));

        ((EditText) form.findViewById(R.id.cu_filter_edit)).setText("Newman Paul");
        // With a typed name, the same button opens the customer form instead.
        form.findViewById(R.id.add_cu_iv).performClick();
        ShadowActivity.IntentForResult create = sf.getNextStartedActivityForResult();
        assertEquals(CreateUserActivity.class.getName(), create.intent.getComponent().getClassName());
        // -1 asks for a new user, and the typed name arrives under the user-name column key.
        assertEquals(-1L, create.intent.getLongExtra("user_db_id", 0));
        assertEquals("Newman Paul", create.intent.getStringExtra(s(R.string.tc_user_name)));
        // The form's reply carries the new id cu + 1; the form appends it after the earlier id, so
        // the list stays in order.
        sf.receiveResult(create.intent, Activity.RESULT_OK, new Intent().putExtra("user_db_id", cu + 1));
        idle();
        assertEquals(Arrays.asList(cu, cu + 1), ReservationRepository.parseIds(form.personsList));
        assertEquals(2, ((LinearLayout) form.findViewById(R.id.rsv_persons_ll)).getChildCount());
    }

    private Dialog openPersonDialog(AddReservationActivity form) {
        ((LinearLayout) form.findViewById(R.id.rsv_persons_ll)).getChildAt(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Call/SMS hidden here, WhatsApp shown when installed; e-mail (row id too), WhatsApp, remove. */
    @Test
    public void personDialogActions() {
        // Registering a package under this name in the shadow package manager is what the dialog
        // sees as the app being installed.
        PackageInfo wa = new PackageInfo();
        wa.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wa);
        AddReservationActivity form = open(plusIntent()).get();
        form.findViewById(R.id.add_cu_iv).performClick();
        ShadowActivity.IntentForResult list = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("pid", firstCustomer()));
        idle();
        pickEmployee(form);

        Dialog d = openPersonDialog(form);
        // The telephony feature is not set in this test, so call and SMS are hidden while WhatsApp
        // is shown.
        assertEquals(View.GONE, d.findViewById(R.id.call_btn_ll).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.sms_btn_ll).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.whatsapp_ll).getVisibility());
        d.findViewById(R.id.email_btn_ll).performClick();
        idle();
        // E-mail goes through a chooser that wraps a message/rfc822 intent with one recipient
        // address.
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        openPersonDialog(form).findViewById(R.id.whatsapp_btn).performClick();
        idle();
        // The WhatsApp button starts an intent aimed at that package.
        assertEquals("com.whatsapp", shadowOf(form).getNextStartedActivity().getPackage());

        // Removing a person needs the confirmation OK; afterwards the persons list is empty and no
        // row is drawn.
        openPersonDialog(form).findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals("", form.personsList);
        assertEquals(0, ((LinearLayout) form.findViewById(R.id.rsv_persons_ll)).getChildCount());
    }
}
