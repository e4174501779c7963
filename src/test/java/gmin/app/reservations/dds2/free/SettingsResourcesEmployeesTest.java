/*
 * Drives the app's screens end to end under Robolectric, then checks the SQLite rows and the views
 * they leave behind. Each test starts the main screen and opens the next screen through the main
 * menu or settings. It takes the intent that screen was started with from the shadow and builds
 * the activity from it by hand, so results travel back only when the test calls receiveResult
 * itself. The seed step runs the app's start-up database setup first. The query helpers resolve
 * table and column names from string resources and share one writable handle.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.absence.AbsenceDb;
import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.ReservationRepository;
import app.absence.ThemeUtils;
import gmin.app.lib.modcsappcommon.ColorPickerActCL;

@RunWith(RobolectricTestRunner.class)
public class SettingsResourcesEmployeesTest {

    /**
     * Application context, used both to open the database and to turn string resource ids into
     * table and column names.
     */
    private Context ctx;
    /**
     * Writable handle opened once per test in seed; count, value and idOf all query through it.
     */
    private SQLiteDatabase db;

    @Before
    public void seed() {
        // Runs before each test: start-up initialisation on a throwaway Activity creates and fills
        // the database, and only after that is the handle opened.
        ctx = RuntimeEnvironment.getApplication();
        // The same start path as the main screen: AppStartHelper.init runs DbSetup.initDatabase.
        AppStartHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        db = new DatabaseHelper(ctx).getWritableDatabase();
    }

    /**
     * Every table and column name used in the queries here comes from a string resource, so
     * queries are built through this lookup.
     */
    private String s(int res) { return ctx.getString(res); }

    private long count(int table, String where, String... args) {
        // A null where counts every row; otherwise the clause follows WHERE and its ? placeholders
        // are bound from args in order. COUNT(*) always yields one row, so the result of
        // moveToFirst is not checked.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + s(table) + (where == null ? "" : " WHERE " + where), args);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private String value(int table, int col, long id) {
        Cursor c = db.rawQuery("SELECT " + s(col) + " FROM " + s(table) + " WHERE _id = ?", new String[]{"" + id});
        // Null when no row has that _id; numeric columns come back in text form, which is why
        // callers compare against strings such as 1 or 3.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    private long idOf(int table, int col, String value) {
        Cursor c = db.rawQuery("SELECT _id FROM " + s(table) + " WHERE " + s(col) + " = ?", new String[]{value});
        // Returns -1 when nothing matches; with several matches the query does not fix which row
        // comes first.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private static View find(Activity a, Object tag) {
        // Searches the whole window from the decor view. Tags are matched with equals, so a long
        // id is boxed to Long and matches only a tag stored as a Long of that value.
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The first Button below v whose text is the given one, or null. */
    private static Button buttonWithText(View v, String text) {
        // Depth-first, children in index order; the whole text must match exactly, not a
        // substring.
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = buttonWithText(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    private static void clickInLatestDialog(int id) {
        // Runs the main looper after the click so work posted by the click is finished before the
        // next assertion.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private CsAppMl22Activity startMain() {
        // Goes through create, start and resume, then drains posted tasks so the grid and menus
        // are ready before any click.
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Main menu (the gap_view1 button) → the given option; returns the started intent. */
    private static ShadowActivity.IntentForResult mainMenu(CsAppMl22Activity main, int option, Class<?> expected) {
        // The gap view opens the menu dialog. The assertion fails early if the option opened a
        // different screen. The intent is only recorded, never launched, so the caller builds the
        // activity from it.
        main.findViewById(R.id.gap_view1).performClick();
        clickInLatestDialog(option);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void pressPositive() {
        // Confirms the latest AlertDialog with its positive button and drains the looper so the
        // save it triggers is done before the database is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Job: settings changed in Settings (calendar slot, visible hours, theme) change what the
    // main screen shows.
    @Test
    public void settingsChangeTheMainScreen() {
        // The controller is kept so the main screen's lifecycle can later be stepped by hand
        // around the settings result.
        ActivityController<CsAppMl22Activity> ctl = Robolectric.buildActivity(CsAppMl22Activity.class).setup();
        CsAppMl22Activity main = ctl.get();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = mainMenu(main, R.id.app_opt_settings, AppConfigActivity.class);
        // The request code must equal the integer resource; receiveResult later finds it again
        // through the same intent.
        assertEquals(ctx.getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID), started.requestCode);
        AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class, started.intent).setup().get();

        find(cfg, s(R.string.appParam_dayOrWeeksMode)).performClick();
        // The slot-hour choice stores 0 for the day-or-weeks mode, as asserted below.
        clickInLatestDialog(R.id.btn_slot_hour);
        find(cfg, s(R.string.appParam_showFromHour)).performClick();          // 7 → 8
        Dialog hours = ShadowDialog.getLatestDialog();
        // One hrUp click raises the shown hour by one before OK saves it; the end hour below takes
        // two hrDown clicks, 22 minus 2.
        hours.findViewById(R.id.hrUp).performClick();
        hours.findViewById(R.id.dlg_ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        find(cfg, s(R.string.appParam_showToHour)).performClick();            // 22 → 20
        hours = ShadowDialog.getLatestDialog();
        hours.findViewById(R.id.hrDown).performClick();
        hours.findViewById(R.id.hrDown).performClick();
        hours.findViewById(R.id.dlg_ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        // A fresh DbSetup reads the saved values straight from the config table, so the check does
        // not depend on the settings screen's own state.
        DbSetup dbSetup = new DbSetup(ctx);
        assertEquals("0", dbSetup.getConfigValue(s(R.string.appParam_dayOrWeeksMode)));
        assertEquals("8", dbSetup.getConfigValue(s(R.string.appParam_showFromHour)));
        assertEquals("20", dbSetup.getConfigValue(s(R.string.appParam_showToHour)));

        find(cfg, s(R.string.set_cfg_theme)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);     // light
        // OK ends settings with RESULT_OK, but the result reaches the main screen only when it is
        // handed over below.
        cfg.findViewById(R.id.cfg_ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());

        // Back on the main screen (onStart, then the result): the theme changed, so it restarts
        // itself, once.
        ctl.pause().stop().restart();
        // Delivered after restart and before resume, matching the order the platform uses when a
        // for-result child finishes.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        ctl.resume();
        // A theme change makes the main screen finish and start a fresh copy of itself.
        assertTrue(main.isFinishing());
        Intent restart = null;
        int restarts = 0;
        // Walks every started intent, since other intents may be queued too, and counts only those
        // that relaunch the main screen.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            if (CsAppMl22Activity.class.getName().equals(next.getComponent().getClassName())) {
                restart = next;
                restarts++;
            }
        assertEquals(1, restarts);
        // The relaunched screen is built from the restart intent, so it reads the stored theme and
        // hours anew.
        CsAppMl22Activity main2 = Robolectric.buildActivity(CsAppMl22Activity.class, restart).setup().get();
        ShadowLooper.idleMainLooper();
        // Item 1 chosen in the theme list must now be the stored light theme.
        assertEquals(ThemeUtils.THEME_LIGHT, ThemeUtils.getThemeId(main2));
        // Day view with one column per visible hour, 8:00 to 20:00.
        assertEquals(12, ((LinearLayout) main2.findViewById(R.id.date_buttons_ll)).getChildCount());
        // Back on the one new screen leaves the app.
        main2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main2.isFinishing());
    }

    /** Main menu → Settings → Resources: the list screen's controller and the two intents. */
    private ShadowActivity.IntentForResult[] openResources(CsAppMl22Activity main, AppConfigActivity[] cfgOut) {
        // Index 0 of the result holds the settings intent and index 1 the resource list intent.
        // The settings activity is returned through cfgOut because it is later needed to receive
        // the list's result.
        ShadowActivity.IntentForResult toCfg = mainMenu(main, R.id.app_opt_settings, AppConfigActivity.class);
        AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class, toCfg.intent).setup().get();
        find(cfg, s(R.string.set_cfg_resources)).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(cfg).getNextStartedActivityForResult();
        assertEquals(ResourcesListAct.class.getName(), toList.intent.getComponent().getClassName());
        assertEquals(ctx.getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID), toList.requestCode);
        cfgOut[0] = cfg;
        return new ShadowActivity.IntentForResult[]{toCfg, toList};
    }

    /** Closes the resource list and the settings; the main screen gets both results. */
    private void closeResources(CsAppMl22Activity main, ShadowActivity.IntentForResult[] intents,
                                AppConfigActivity cfg, ResourcesListAct list) {
        // Replays the result chain by hand: the list's result code goes to settings, then settings
        // closes and its code goes to the main screen. The final looper drain runs before the left
        // bar is inspected.
        list.findViewById(R.id.ok_btn).performClick();
        shadowOf(cfg).receiveResult(intents[1].intent, shadowOf(list).getResultCode(), null);
        cfg.findViewById(R.id.cfg_ok_btn).performClick();
        shadowOf(main).receiveResult(intents[0].intent, shadowOf(cfg).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    private ResourceEditAct_dds newResourceEditor(ResourcesListAct list, ActivityController<?>[] out) {
        // A sid extra of -1 marks a new, unsaved resource. The controller goes out through out
        // only when the caller must step the editor's lifecycle.
        list.findViewById(R.id.add_new_btn).performClick();
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(-1L, i.getLongExtra("sid", 0));
        ActivityController<ResourceEditAct_dds> c = Robolectric.buildActivity(ResourceEditAct_dds.class, i).setup();
        if (out != null) out[0] = c;
        return c.get();
    }

    // Job: a resource added with a colour and a price shows in the grid; made unavailable it is
    // gone. Copied prices of a cancelled new resource leave no rows behind.
    @Test
    public void resourceAddedEditedAndMadeUnavailableShowsInTheGrid() {
        CsAppMl22Activity main = startMain();
        AppConfigActivity[] cfg = new AppConfigActivity[1];
        ShadowActivity.IntentForResult[] intents = openResources(main, cfg);
        ResourcesListAct list = Robolectric.buildActivity(ResourcesListAct.class, intents[1].intent).setup().get();

        // Copy prices into a new resource, then cancel: nothing is stored under id -1.
        Cursor c = db.rawQuery("SELECT " + s(R.string.tc_res_shortName) + " FROM " + s(R.string.db_tbl_resource)
                + " WHERE _id IN (SELECT " + s(R.string.tc_rp_resource_id) + " FROM " + s(R.string.db_tbl_resourceprice)
                + ") AND " + s(R.string.tc_res_available) + " = 1", null);
        // Needs an available resource that already has price rows to copy from, so the seed data
        // must hold at least one.
        assertTrue(c.moveToFirst());
        String withPrices = c.getString(0);
        c.close();
        ResourceEditAct_dds ed = newResourceEditor(list, null);
        ed.findViewById(R.id.add_price_iv).performClick();
        clickInLatestDialog(R.id.btn_copy_from);
        // The copy-from dialog lists resources as buttons labelled with their short names.
        buttonWithText(ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll), withPrices).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((TableLayout) ed.findViewById(R.id.pricelistrows_ll)).getChildCount() > 0);
        ed.findViewById(R.id.cancel_btn).performClick();
        // Copied prices of an unsaved resource would carry the id -1; cancelling must leave none
        // in the price table.
        assertEquals(0, count(R.string.db_tbl_resourceprice, s(R.string.tc_rp_resource_id) + " = -1"));

        // A new resource: name, list position, a price row, a colour from the picker.
        ActivityController<?>[] ctl = new ActivityController<?>[1];
        ed = newResourceEditor(list, ctl);
        ((EditText) ed.findViewById(R.id.srvc_shortName_editText)).setText("Kayak");
        ((EditText) ed.findViewById(R.id.listposition_value_et)).setText("3");
        ed.findViewById(R.id.add_price_iv).performClick();
        clickInLatestDialog(R.id.btn_add_new);
        // The add-new choice appends a row whose child 0 is the price name and child 1 the amount.
        TableRow priceRow = (TableRow) ((TableLayout) ed.findViewById(R.id.pricelistrows_ll)).getChildAt(0);
        ((EditText) priceRow.getChildAt(0)).setText("Hour");
        ((EditText) priceRow.getChildAt(1)).setText("12.5");
        ed.findViewById(R.id.bgcolor_btn).performClick();
        clickInLatestDialog(R.id.btn_color_pick);
        ShadowActivity.IntentForResult toPicker = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(7092, toPicker.requestCode);
        ColorPickerActCL picker = Robolectric.buildActivity(ColorPickerActCL.class, toPicker.intent).setup().get();
        GridLayout grid = (GridLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking a swatch sets the picker's result at once. The colour is read back from the cb
        // extra rather than fixed, so the test does not depend on the palette.
        grid.getChildAt(5).performClick();
        int colour = shadowOf(picker).getResultIntent().getIntExtra("cb", 0);
        // The picker is full-screen: the editor is stopped and started again around the result.
        ctl[0].pause().stop();
        // Restart comes before the result is delivered, as on a device. The checks after resume
        // show the name and list position typed before the picker survive the stop and the result
        // handling.
        ctl[0].restart();
        shadowOf(ed).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ctl[0].resume();
        assertEquals("3", ((EditText) ed.findViewById(R.id.listposition_value_et)).getText().toString());
        assertEquals("Kayak", ((EditText) ed.findViewById(R.id.srvc_shortName_editText)).getText().toString());
        ed.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());

        long kayak = idOf(R.string.db_tbl_resource, R.string.tc_res_shortName, "Kayak");
        // value returns text, so the stored colour int is compared as its decimal string.
        assertEquals("" + colour, value(R.string.db_tbl_resource, R.string.tc_res_color, kayak));
        assertEquals("3", value(R.string.db_tbl_resource, R.string.tc_res_list_position, kayak));
        // Exactly one price row named Hour with amount 12.5 must be tied to the new id, and the
        // amount is matched as a number.
        assertEquals(1, count(R.string.db_tbl_resourceprice, s(R.string.tc_rp_resource_id) + " = ? AND "
                + s(R.string.tc_rp_name) + " = 'Hour' AND " + s(R.string.tc_rp_price) + " = 12.5", "" + kayak));

        // Back to the main screen: the left bar shows it in its colour.
        shadowOf(list).receiveResult(intents[1].intent, Activity.RESULT_OK, null);
        // Clicks OK on the list and passes each result up, so the main screen redraws its left bar
        // with the new resource.
        closeResources(main, intents, cfg[0], list);
        Button inGrid = buttonWithText(main.findViewById(R.id.srvcs_left_bar_rl), "Kayak");
        assertNotNull(inGrid);
        // The button's background must be a ColorDrawable of exactly the picked colour.
        assertEquals(colour, ((ColorDrawable) inGrid.getBackground()).getColor());

        // Made unavailable in the list: saved, and gone from the grid.
        intents = openResources(main, cfg);
        list = Robolectric.buildActivity(ResourcesListAct.class, intents[1].intent).setup().get();
        // The resource's row is the parent of its name button, and its first child is the
        // availability checkbox.
        ViewGroup kayakRow = (ViewGroup) buttonWithText(list.findViewById(R.id.srvcRows_layout), "Kayak").getParent();
        ((CheckBox) kayakRow.getChildAt(0)).setChecked(false);
        // Unchecking writes at once: the 0 is stored before the list is closed.
        assertEquals("0", value(R.string.db_tbl_resource, R.string.tc_res_available, kayak));
        closeResources(main, intents, cfg[0], list);
        assertNull(buttonWithText(main.findViewById(R.id.srvcs_left_bar_rl), "Kayak"));
    }

    private EmployeesListAct openEmployees(CsAppMl22Activity main, ShadowActivity.IntentForResult[] out) {
        // The started intent goes out through out so the caller can later deliver the list's
        // result under it.
        ShadowActivity.IntentForResult started = mainMenu(main, R.id.app_opt_employee, EmployeesListAct.class);
        assertEquals(ctx.getResources().getInteger(R.integer.EMPLOYEES_LIST_ACTIVITY_ID), started.requestCode);
        out[0] = started;
        return Robolectric.buildActivity(EmployeesListAct.class, started.intent).setup().get();
    }

    // Job: an employee added and edited is stored and offered by the main screen's employee filter.
    @Test
    public void employeeAddedAndEditedIsOfferedByTheEmployeeFilter() {
        CsAppMl22Activity main = startMain();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        EmployeesListAct emp = openEmployees(main, started);

        emp.findViewById(R.id.emp_add_btn).performClick();
        // The add form is an AlertDialog whose fields are looked up by id in its content.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.emp_surname_et)).setText("Nowak");
        ((EditText) form.findViewById(R.id.emp_name_et)).setText("Anna");
        ((EditText) form.findViewById(R.id.emp_phone_et)).setText("+48 600");
        pressPositive();
        long id = idOf(R.string.tbl_employee, R.string.tc_emp_surname, "Nowak");
        // -1 is idOf's not-found value; a new employee is stored as enabled, 1.
        assertNotEquals(-1, id);
        assertEquals("1", value(R.string.tbl_employee, R.string.tc_emp_enabled, id));

        // Each employee row is tagged with the employee id; its edit, absence and delete controls
        // are found inside it by string tags.
        find(emp, id).findViewWithTag("edit").performClick();
        form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Anna", ((EditText) form.findViewById(R.id.emp_name_et)).getText().toString());
        ((EditText) form.findViewById(R.id.emp_label_et)).setText("Anna N.");
        ((EditText) form.findViewById(R.id.emp_email_et)).setText("anna@example.com");
        pressPositive();
        assertEquals("Anna N.", value(R.string.tbl_employee, R.string.tc_emp_label, id));
        assertEquals("anna@example.com", value(R.string.tbl_employee, R.string.tc_emp_email, id));
        // The phone set when adding must survive an edit that left that field untouched.
        assertEquals("+48 600", value(R.string.tbl_employee, R.string.tc_emp_tel_no, id));

        emp.findViewById(R.id.emp_ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(emp).getResultCode());
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.cp_employee_name_btn).performClick();
        // The filter dialog lists employees by label, so the edited label, not the first name,
        // must appear.
        assertNotNull(buttonWithText(ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll), "Anna N."));
    }

    private static long at(int dayOffset, int hour) {
        // Local time today plus dayOffset days at the given hour and minute zero; seconds and
        // milliseconds stay those of the current clock. For example at(2, 10) is 10:00 two days
        // from now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    private static Intent picked(int svi, long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Builds the result DatePickerAct would return: svi carries the id of the asking button,
        // and y, m, d the date, with m zero-based as Calendar gives it.
        return new Intent().putExtra("svi", svi).putExtra("y", c.get(Calendar.YEAR))
                .putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DATE));
    }

    private static int dayOf(long millis) {
        // Day of year in the local zone, so stored timestamps are compared by day only, whatever
        // time of day was saved.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    /** Picks a date on the absence screen through DatePickerAct (a full-screen activity). */
    private static void pickDate(ActivityController<EditAbsenceAct_dds2> c, int btn, long millis) {
        c.get().findViewById(btn).performClick();
        // The screen must open DatePickerAct for a result; its reply is faked with picked and
        // delivered between restart and resume.
        ShadowActivity.IntentForResult toPicker = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(DatePickerAct.class.getName(), toPicker.intent.getComponent().getClassName());
        c.pause().stop();
        c.restart();
        shadowOf(c.get()).receiveResult(toPicker.intent, Activity.RESULT_OK, picked(btn, millis));
        c.resume();
    }

    // Job: an absence added from the employee list blocks a reservation on that day; an
    // existing one opens with "ai" and keeps both picked dates.
    @Test
    public void absenceAddedBlocksAReservationOnThatDay() {
        CsAppMl22Activity main = startMain();
        EmployeesListAct emp = openEmployees(main, new ShadowActivity.IntentForResult[1]);
        // Looks up a seeded employee by first name; the seed data must contain it.
        long empId = idOf(R.string.tbl_employee, R.string.tc_emp_name, "John");

        find(emp, empId).findViewWithTag("absence").performClick();
        ShadowActivity.IntentForResult toAbsence = shadowOf(emp).getNextStartedActivityForResult();
        // The absence screen gets the employee id in the ei extra.
        assertEquals(empId, toAbsence.intent.getLongExtra("ei", -1));
        ActivityController<EditAbsenceAct_dds2> c = Robolectric.buildActivity(EditAbsenceAct_dds2.class, toAbsence.intent).setup();
        ((EditText) c.get().findViewById(R.id.descr)).setText("Holiday");
        // Only the description is typed; the dates stay as the screen set them, and the checks
        // below show they cover today but not two days on.
        c.get().findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());

        DatabaseHelper dh = new DatabaseHelper(ctx);
        long noService = 987654;
        // A one-hour slot from 10 to 11 today must collide with the absence, while the same slot
        // two days later must not.
        assertNotEquals(ReservationRepository.conflictNone,
                ReservationRepository.checkCollisions(emp, dh, -1, at(0, 10), at(0, 11), noService, empId));
        assertEquals(ReservationRepository.conflictNone,
                ReservationRepository.checkCollisions(emp, dh, -1, at(2, 10), at(2, 11), noService, empId));

        // The list shows it; a tap opens it with "ai". Both picked dates are kept.
        shadowOf(emp).receiveResult(toAbsence.intent, Activity.RESULT_OK, null);
        // Reads the id of the first absence over all time; the list got its result just before, so
        // its rows include the new entry.
        long absenceId = AbsenceDb.getAbsencesInRange(empId, 0, Long.MAX_VALUE, emp, dh).get(0).getAsLong("_id");
        // Absence rows in the list carry the tag absence_ followed by the id.
        find(emp, "absence_" + absenceId).performClick();
        Intent toEdit = shadowOf(emp).getNextStartedActivityForResult().intent;
        assertEquals(absenceId, toEdit.getLongExtra("ai", -1));
        c = Robolectric.buildActivity(EditAbsenceAct_dds2.class, toEdit).setup();
        // From three days ahead, to four days ahead. Both are checked after OK, so the second pick
        // must not overwrite the first.
        pickDate(c, R.id.from_btn, at(3, 12));
        pickDate(c, R.id.to_btn, at(4, 12));
        c.get().findViewById(R.id.ok_btn).performClick();
        ContentValues stored = AbsenceDb.getAbsenceValues(absenceId, ctx, dh);
        assertEquals(dayOf(at(3, 12)), dayOf(stored.getAsLong(s(R.string.tc_absence_from_ts))));
        assertEquals(dayOf(at(4, 12)), dayOf(stored.getAsLong(s(R.string.tc_absence_to_ts))));
        dh.close();
    }

    // Error path: the absence screen started with neither "ai" nor "ei" just closes.
    @Test
    public void absenceScreenWithoutIdsCloses() {
        // With an empty intent there is no absence to load and no employee to attach to, so setup
        // alone must end the screen with RESULT_CANCELED.
        EditAbsenceAct_dds2 a = Robolectric.buildActivity(EditAbsenceAct_dds2.class, new Intent()).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    // Job: deleting an employee removes them with their absences and reservations.
    @Test
    public void deletingTheEmployeeRemovesThem() {
        CsAppMl22Activity main = startMain();
        long empId = idOf(R.string.tbl_employee, R.string.tc_emp_name, "John");
        DatabaseHelper dh = new DatabaseHelper(ctx);
        // An absence tomorrow from 0:00 to 23:00 is inserted directly, so the delete has a
        // dependent row to remove.
        ContentValues abs = new ContentValues();
        abs.put(s(R.string.tc_absence_employee_id), empId);
        abs.put(s(R.string.tc_absence_from_ts), at(1, 0));
        abs.put(s(R.string.tc_absence_to_ts), at(1, 23));
        abs.put(s(R.string.tc_absence_descr), "");
        AbsenceDb.insertAbsence(abs, ctx, dh);
        dh.close();

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        EmployeesListAct emp = openEmployees(main, started);
        find(emp, empId).findViewWithTag("delete").performClick();
        // The delete confirmation is a plain Dialog with its own ok_btn, not an AlertDialog
        // button.
        clickInLatestDialog(R.id.ok_btn);

        assertEquals(0, count(R.string.tbl_employee, "_id = ?", "" + empId));
        // Absences and reservations tied to the id must go along with the employee.
        assertEquals(0, count(R.string.tbl_absence_cal, s(R.string.tc_absence_employee_id) + " = ?", "" + empId));
        assertEquals(0, count(R.string.db_tbl_reservation, s(R.string.tc_rsv_emp_id) + " = ?", "" + empId));
        // The row tagged with the id is gone from the list as well.
        assertNull(find(emp, empId));
    }
}
