/*
 * Runs the main calendar screen under Robolectric and checks both what it draws and what it writes
 * to the database. setUp builds the activity once per test, runs the background grid load inline,
 * drains the main looper, then opens a separate DatabaseHelper so tests can read reservations,
 * resources and config directly. The helpers act as a user would: long presses at grid
 * coordinates, clicks on dialog menu entries, and date picks returned as activity results. Most
 * tests idle the looper before asserting, because the screen applies its changes through posted
 * work. Tests that need a blank area first jump to a far-off week and insert reservations copied
 * from a seeded row.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.absence.AbsenceDb;
import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.EmployeeDb;
import app.absence.PriceDao;
import app.absence.ReservationRepository;
import app.absence.ServiceRepository;
import widgets.AppointmentButton;
import widgets.CacheButton;
import widgets.DateButton;
import widgets.ServiceButton;

/** The start (seed once, bars drawn) and the jobs of the main calendar screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Kept so the purge test can drive the activity through destroy.
     */
    ActivityController<CsAppMl22Activity> controller;
    CsAppMl22Activity main;
    DatabaseHelper db;
    /**
     * The reservation state codes are read from resources, so the tests compare against the app's
     * own values rather than literals.
     */
    int stateOk, stateCache;

    @Before
    public void setUp() {
        // the grid load task runs at once; its view changes stay queued on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(CsAppMl22Activity.class).setup();
        main = controller.get();
        idle();
        // A separate helper on the same database, used for direct reads and writes.
        db = new DatabaseHelper(main);
        stateOk = main.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
        stateCache = main.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE);
    }

    void idle() {
        // The first pass runs what is due now; the second advances the clock by 100 ms so short
        // delayed posts run as well.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    <T extends View> List<T> children(int id, Class<T> type) {
        ViewGroup g = main.findViewById(id);
        List<T> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++)
            if (type.isInstance(g.getChildAt(i))) out.add(type.cast(g.getChildAt(i)));
        return out;
    }

    /**
     * Fails right away when no dialog was shown, rather than with a NullPointerException later.
     */
    Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    int count(String where, String... args) {
        // where is pasted in as SQL and args fill its ? markers; the count always runs over
        // db_tbl_reservation.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM db_tbl_reservation" + (where == null ? "" : " WHERE " + where), args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    ContentValues row(long id) {
        // All columns of one reservation; the tests treat a null return as the row being gone.
        return ReservationRepository.loadValues(id, main, db);
    }

    String cfg(int key) {
        // Reads the config value stored under the name held in the given string resource.
        return DbSetup.readConfigValue(main, main.getString(key));
    }

    /** Takes the screen to an empty week far from the demo data and returns its first day. */
    Calendar goToEmptyWeek() {
        // Calendar months count from 0, so m 2 with d 3 is 3 March 2031, which matches c.set
        // below.
        Intent data = new Intent().putExtra("y", 2031).putExtra("m", 2).putExtra("d", 3);
        view(R.id.date_buttonH).performClick();
        // The header click starts the picker, and its intent is answered with the chosen date.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, data);
        // receiveResult only runs onActivityResult, so onResume is called by hand to make the
        // screen redraw at the new date.
        main.onResume();
        idle();
        Calendar c = Calendar.getInstance();
        // clear() drops the time fields, so the returned day starts at midnight.
        c.clear();
        c.set(2031, 2, 3);
        return c;
    }

    long insertReservation(Calendar start, long resourceId, long employeeId, int state) {
        // Any seeded reservation serves as the template for the columns not set below; at least
        // one row is needed, or getLong on the empty cursor throws.
        Cursor any = db.getReadableDatabase().rawQuery("SELECT _id FROM db_tbl_reservation LIMIT 1", null);
        any.moveToFirst();
        ContentValues cv = new ContentValues(row(any.getLong(0)));
        any.close();
        // Without _id, the insert gets a new id instead of clashing with the template's.
        cv.remove("_id");
        cv.put(main.getString(R.string.tc_reservFromTs), start.getTimeInMillis());
        // Every inserted reservation lasts 2 h.
        cv.put(main.getString(R.string.tc_reservDurMs), 2 * 3600_000L);
        cv.put(main.getString(R.string.tc_reservation_srvc_id), resourceId);
        cv.put(main.getString(R.string.tc_rsv_emp_id), employeeId);
        cv.put(main.getString(R.string.tc_reservation_state), state);
        // Both reminder modes are set to -1 so the template's reminder settings are not carried
        // over.
        cv.put(main.getString(R.string.tc_reminder_mode), -1);
        cv.put(main.getString(R.string.tc_sms_reminder_mode), -1);
        // Returns the new row's id.
        return ReservationRepository.insert(cv, main, db);
    }

    AppointmentButton firstBar() {
        List<AppointmentButton> bars = children(R.id.reservation_rows_rl, AppointmentButton.class);
        // Fails when the grid has no bars.
        assertFalse(bars.isEmpty());
        return bars.get(0);
    }

    AppointmentButton bar(long reservationId) {
        for (AppointmentButton b : children(R.id.reservation_rows_rl, AppointmentButton.class))
            if (b.reservationId == reservationId) return b;
        // null when no bar has this id, which the tests use to prove a bar was removed.
        return null;
    }

    ServiceButton resourceButton(int index) {
        return children(R.id.srvcs_left_bar_rl, ServiceButton.class).get(index);
    }

    /** Long press on the grid at a date column and a resource row, as a finger would. */
    void longPressGrid(int column, int resourceIndex) {
        RelativeLayout rows = view(R.id.reservation_rows_rl);
        DateButton col = children(R.id.date_buttons_ll, DateButton.class).get(column);
        ServiceButton res = resourceButton(resourceIndex);
        float x = (col.getLeft() + col.getRight()) / 2f;
        // Aims at the middle of the date column's left and right and of the resource button's top
        // and bottom.
        float y = (res.getTop() + res.getBottom()) / 2f;
        // The down event gives the grid the touch point, because performLongClick carries no
        // position.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long click then opens the menu for the slot under that point.
        rows.performLongClick();
        idle();
    }

    void moveToCache(long reservationId) {
        bar(reservationId).performLongClick();
        idle();
        // A long press on the bar opens the reservation menu, and its move-to-cache entry switches
        // the row to the in-cache state.
        latestDialog().findViewById(R.id.hour_item_menu_move2cache).performClick();
        idle();
    }

    // ---- the start

    @Test
    public void startDrawsSeededResourcesAndReservationsAsBars() {
        List<AppointmentRecord> resources = ServiceRepository.getAll(main, db);
        assertEquals(resources.size(), children(R.id.srvcs_left_bar_rl, ServiceButton.class).size());
        // One resource button per stored resource, and 14 date columns, the seeded number of days.
        assertEquals(14, children(R.id.date_buttons_ll, DateButton.class).size());

        List<AppointmentButton> bars = children(R.id.reservation_rows_rl, AppointmentButton.class);
        // At least three bars, which the reservation menu test relies on.
        assertTrue(bars.size() >= 3);
        for (AppointmentButton b : bars)
            assertEquals(stateOk, (int) row(b.reservationId).getAsInteger(main.getString(R.string.tc_reservation_state)));
        // every bar sits on its resource's row
        AppointmentButton b = bars.get(0);
        long resId = row(b.reservationId).getAsLong(main.getString(R.string.tc_reservation_srvc_id));
        // Only the first bar is checked: its top margin must equal that of the resource button
        // with the same id.
        for (ServiceButton s : children(R.id.srvcs_left_bar_rl, ServiceButton.class))
            if (s.resourceId == resId)
                assertEquals(((RelativeLayout.LayoutParams) s.getLayoutParams()).topMargin, ((RelativeLayout.LayoutParams) b.getLayoutParams()).topMargin);
    }

    @Test
    public void firstStartSeedsTheDatabaseOnceAndASecondStartDoesNotSeedAgain() {
        // The seeded config is week mode "1" with 14 days on the main view.
        assertEquals("1", cfg(R.string.appParam_dayOrWeeksMode));
        assertEquals("14", cfg(R.string.app_cfg_param_numDaysOnMainView));
        int reservations = count(null);
        int resources = ServiceRepository.getAll(main, db).size();
        int employees = EmployeeDb.loadAllBasic(main, db).size();
        assertTrue(reservations > 0 && resources > 0 && employees > 0);

        // A second start on the same database must add no rows, so the counts stay the same and
        // bars are still drawn.
        CsAppMl22Activity second = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        idle();
        assertEquals(reservations, count(null));
        assertEquals(resources, ServiceRepository.getAll(second, db).size());
        assertEquals(employees, EmployeeDb.loadAllBasic(second, db).size());
        assertFalse(children(R.id.reservation_rows_rl, AppointmentButton.class).isEmpty());
    }

    // ---- date navigation

    @Test
    public void arrowsStepAWeekOrADayAndTheHeaderOpensThePicker() {
        int y = main.selectedYear, m = main.selectedMonth, d = main.selectedDay;
        view(R.id.date_arr_right).performClick();
        idle();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d);
        // In week mode the right arrow moves the selected date 7 days ahead; 28 March becomes 4
        // April, which is why both the day and the month are checked.
        c.add(Calendar.DATE, 7);
        assertEquals(c.get(Calendar.DAY_OF_MONTH), main.selectedDay);
        assertEquals(c.get(Calendar.MONTH), main.selectedMonth);

        // Switches to day mode straight in the config, so the next arrow steps back one day and
        // the grid shows 15 columns.
        new DbSetup(main).setConfigValue(main.getString(R.string.appParam_dayOrWeeksMode), "0");
        view(R.id.date_arr_left).performClick();
        idle();
        c.add(Calendar.DATE, -1);
        assertEquals(c.get(Calendar.DAY_OF_MONTH), main.selectedDay);
        assertEquals(15, children(R.id.date_buttons_ll, DateButton.class).size());

        // The header button opens DatePickerAct with the selected day.
        view(R.id.date_buttonH).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        assertEquals(main.selectedDay, picker.getIntExtra("d", -1));
        // Returns 9 May 2030, with the month counted from 0 as goToEmptyWeek assumes, then resumes
        // so the screen takes the new date.
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("y", 2030).putExtra("m", 4).putExtra("d", 9));
        main.onResume();
        idle();
        assertEquals(2030, main.selectedYear);
        // The header text now includes the new year.
        assertTrue(((Button) view(R.id.date_buttonH)).getText().toString().contains("2030"));
    }

    // ---- view toggles

    @Test
    public void dateColumnClickFlipsTheModeAndSelectsThatDate_monthViewCyclesTheZoom() {
        DateButton third = children(R.id.date_buttons_ll, DateButton.class).get(2);
        Calendar c = Calendar.getInstance();
        // The third column is today plus 2 days; clicking it must switch to day mode on that date.
        c.add(Calendar.DATE, 2);
        third.performClick();
        idle();
        assertEquals("0", cfg(R.string.appParam_dayOrWeeksMode));
        assertEquals(c.get(Calendar.DAY_OF_MONTH), main.selectedDay);
        assertEquals(15, children(R.id.date_buttons_ll, DateButton.class).size()); // hours 7..22

        // gap_view1 opens the options dialog.
        view(R.id.gap_view1).performClick();
        latestDialog().findViewById(R.id.app_opt_monthView).performClick();
        idle();
        float zoom = main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).getFloat(main.getString(R.string.shPref_scaleDivider), 1f);
        // The month-view option stores 1.5 as the scale divider in the app's shared preferences;
        // because the default read is 1, a missing write fails.
        assertEquals(1.5f, zoom, 0.001f);
    }

    // ---- employee filter

    @Test
    public void employeeFilterRelabelsTheButtonAndShowsOnlyThatEmployeesBars() {
        AppointmentRecord emp = EmployeeDb.loadAllBasic(main, db).get(0);
        // The first employee, and the label the filter dialog shows for them.
        String label = EmployeeDb.getDisplayName(emp.getId(), main, db);
        view(R.id.cp_employee_name_btn).performClick();
        LinearLayout items = latestDialog().findViewById(R.id.items_list_ll);
        Button choice = null;
        // Picks the dialog button whose text equals the label exactly; if several match, the last
        // one wins.
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof Button && ((Button) items.getChildAt(i)).getText().toString().equals(label))
                choice = (Button) items.getChildAt(i);
        assertNotNull(label, choice);
        choice.performClick();
        idle();

        // The filter button then starts with the employee's label.
        assertTrue(((TextView) view(R.id.cp_employee_name_btn)).getText().toString().startsWith(label));
        List<AppointmentButton> bars = children(R.id.reservation_rows_rl, AppointmentButton.class);
        assertFalse(bars.isEmpty());
        // Every remaining bar's reservation belongs to that employee.
        for (AppointmentButton b : bars)
            assertEquals((long) emp.getId(), (long) row(b.reservationId).getAsLong(main.getString(R.string.tc_rsv_emp_id)));
    }

    // ---- footers

    @Test
    public void tapOnABarShowsItsDetails_tapOnAResourceShowsItsNoteAndPrices() {
        AppointmentButton b = firstBar();
        ContentValues r = row(b.reservationId);
        // A tap on a bar opens footer A with its details.
        b.performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.listview_footerA).getVisibility());
        assertFalse(((TextView) view(R.id.fotter_cu_name)).getText().toString().isEmpty());
        // The employee footer is empty exactly when the reservation's employee has an empty name.
        assertEquals(EmployeeDb.loadFullRecord(r.getAsLong(main.getString(R.string.tc_rsv_emp_id)), main, db).getAsString(main.getString(R.string.tc_emp_name)).isEmpty(),
                ((TextView) view(R.id.fotter_employee_name)).getText().toString().isEmpty());
        // The total is only checked when the reservation's payment total is above 0.
        if (r.getAsDouble(main.getString(R.string.tc_rsv_paymentTotal)) > 0)
            assertFalse(((TextView) view(R.id.total_price_tv)).getText().toString().isEmpty());
        assertNotNull(main.getRtcTimer());

        ServiceButton s = resourceButton(0);
        // A tap on a resource reuses the footer for the resource's short name and its price text.
        s.performClick();
        ContentValues res = ServiceRepository.get(s.resourceId, main, db);
        assertEquals(res.getAsString(main.getString(R.string.tc_res_shortName)), ((TextView) view(R.id.fotter_hour_tv)).getText().toString());
        assertEquals(PriceDao.getPriceText(s.resourceId, main, db), ((TextView) view(R.id.fotter_text)).getText().toString());
        // The payments part stays hidden for a resource.
        assertEquals(View.GONE, view(R.id.payments_fragment).getVisibility());
    }

    // ---- free slot

    @Test
    public void longPressOnAFreeSlotOffersAddWithTheSlotsDateHourAndResource() {
        Calendar first = goToEmptyWeek();
        // Column 2, resource row 1 of the empty week: a slot with no bar.
        longPressGrid(2, 1);
        // The add entry starts AddReservationActivity with the slot's details.
        latestDialog().findViewById(R.id.free_place_menu_add).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddReservationActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(2031, add.getIntExtra("year", -1));
        assertEquals(2, add.getIntExtra("month", -1));
        // Column 2 is two days after the week's first day, so 3 March gives 5 March.
        assertEquals(first.get(Calendar.DAY_OF_MONTH) + 2, add.getIntExtra("day", -1));
        // A week column spans a whole day, and the form is expected to open at hour 7.
        assertEquals(7, add.getIntExtra("hour", -1));
        assertEquals(resourceButton(1).resourceId, add.getLongExtra("srvc_id", -1));
        // The resource's name is taken from its button text.
        assertEquals(resourceButton(1).getText().toString(), add.getStringExtra("srvc_sname"));
    }

    @Test
    public void putFromCacheMovesTheCachedReservation_copyFromCacheCopiesIt() {
        long id = firstBar().reservationId;
        Calendar cachedStart = Calendar.getInstance();
        // The start is remembered before caching, so the hour can be compared after the put.
        cachedStart.setTimeInMillis(row(id).getAsLong(main.getString(R.string.tc_reservFromTs)));
        moveToCache(id);
        assertEquals(stateCache, (int) row(id).getAsInteger(main.getString(R.string.tc_reservation_state)));

        goToEmptyWeek();
        // Column 1, resource row 2 of the empty week.
        longPressGrid(1, 2);
        // Put takes the cached reservation out of the cache and onto this slot.
        latestDialog().findViewById(R.id.free_place_menu_put_from_cache).performClick();
        idle();
        ContentValues moved = row(id);
        assertEquals(stateOk, (int) moved.getAsInteger(main.getString(R.string.tc_reservation_state)));
        // The reservation is OK again and sits on the chosen resource.
        assertEquals(resourceButton(2).resourceId, (long) moved.getAsLong(main.getString(R.string.tc_reservation_srvc_id)));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(moved.getAsLong(main.getString(R.string.tc_reservFromTs)));
        // Column 1 of the week that starts on 3 March is 4 March.
        assertEquals(4, at.get(Calendar.DAY_OF_MONTH));
        assertEquals(cachedStart.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY)); // week mode keeps the cached time
        assertNotNull(bar(id));

        // Cached again, this time for the copy case.
        moveToCache(id);
        int before = count(null);
        String okOnFirst = "tc_reservation_state = ? AND tc_reservation_srvc_id = ?";
        // Counts the OK reservations on resource row 1 before the copy.
        int okBefore = count(okOnFirst, "" + stateOk, "" + resourceButton(1).resourceId);
        // Column 5 (8 March), resource row 1.
        longPressGrid(5, 1);
        latestDialog().findViewById(R.id.free_place_menu_copy_from_cache).performClick();
        idle();
        assertEquals(before + 1, count(null));
        assertEquals(stateCache, (int) row(id).getAsInteger(main.getString(R.string.tc_reservation_state)));
        // The copy adds one row, a new OK reservation on resource 1, while the original stays in
        // the cache.
        assertEquals(okBefore + 1, count(okOnFirst, "" + stateOk, "" + resourceButton(1).resourceId));
    }

    @Test
    public void putFromCacheChecksTheReservationsOwnEmployeeNotTheScreenFilter() {
        long id = firstBar().reservationId;
        // The reservation's own employee, read before caching.
        long emp = row(id).getAsLong(main.getString(R.string.tc_rsv_emp_id));
        moveToCache(id);
        Calendar first = goToEmptyWeek();
        // the reservation's employee is absent the whole week; the screen filter stays "All"
        ContentValues abs = new ContentValues();
        abs.put(main.getString(R.string.tc_absence_employee_id), emp);
        abs.put(main.getString(R.string.tc_absence_from_ts), first.getTimeInMillis());
        // The absence runs 20 days from the week's first day, longer than the 14 columns shown.
        abs.put(main.getString(R.string.tc_absence_to_ts), first.getTimeInMillis() + 20 * 86_400_000L);
        AbsenceDb.insertAbsence(abs, main, db);

        // Put is tried on column 1, resource row 0, with the filter still showing all employees.
        longPressGrid(1, 0);
        latestDialog().findViewById(R.id.free_place_menu_put_from_cache).performClick();
        idle();
        // The reservation stays cached, because the absence of its own employee blocks the put.
        assertEquals(stateCache, (int) row(id).getAsInteger(main.getString(R.string.tc_reservation_state)));
    }

    // ---- reservation menu

    @Test
    public void reservationMenuEditsMovesCopiesAndDeletes() {
        List<AppointmentButton> bars = children(R.id.reservation_rows_rl, AppointmentButton.class);
        // Three different bars: a to edit and cache, b to copy, c to delete.
        long a = bars.get(0).reservationId, b = bars.get(1).reservationId, c = bars.get(2).reservationId;

        bar(a).performLongClick();
        latestDialog().findViewById(R.id.hour_item_menu_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddReservationActivity.class.getName(), edit.getComponent().getClassName());
        // Edit starts AddReservationActivity with the reservation's id.
        assertEquals(a, edit.getLongExtra("appointment_db_id", -1));

        moveToCache(a);
        assertEquals(stateCache, (int) row(a).getAsInteger(main.getString(R.string.tc_reservation_state)));
        // Once moved to the cache, a keeps its row but loses its bar.
        assertNull(bar(a));

        int before = count(null);
        bar(b).performLongClick();
        latestDialog().findViewById(R.id.hour_item_menu_copy2cache).performClick();
        idle();
        assertEquals(before + 1, count(null));
        // Two cached rows now: a from the move, and the new copy of b.
        assertEquals(2, count("tc_reservation_state = ?", "" + stateCache));
        assertEquals(1, count("tc_reservation_state = ? AND tc_rsv_res_price_id = -1", "" + stateCache));

        bar(c).performLongClick();
        latestDialog().findViewById(R.id.hour_item_menu_delete).performClick();
        // Delete asks for confirmation, and OK removes both the row and its bar.
        latestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(row(c));
        assertNull(bar(c));
    }

    // ---- cache strip

    @Test
    public void cacheStripListsCachedReservations_tapSelects_longPressEditsAndDeletes() {
        long id = firstBar().reservationId;
        moveToCache(id);
        List<CacheButton> cached = children(R.id.cache_layout, CacheButton.class);
        // The seed holds no cached reservation, so a single move gives exactly one button.
        assertEquals(1, cached.size());
        CacheButton item = cached.get(0);
        assertEquals(id, item.reservationId);
        assertFalse(item.getText().toString().isEmpty());

        item.performClick();
        assertTrue(item.selected);
        // A tap marks the item selected and opens footer A, as a bar tap does.
        assertEquals(View.VISIBLE, view(R.id.listview_footerA).getVisibility());

        item.performLongClick();
        latestDialog().findViewById(R.id.cache_item_menu_edit).performClick();
        // A long press opens the cache item menu, and edit starts the form with the reservation's
        // id.
        assertEquals(id, shadowOf(main).getNextStartedActivityForResult().intent.getLongExtra("appointment_db_id", -1));

        item.performLongClick();
        latestDialog().findViewById(R.id.cache_item_menu_delete).performClick();
        latestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(row(id));
        // Delete with confirmation removes the row and empties the strip.
        assertEquals(0, children(R.id.cache_layout, CacheButton.class).size());
    }

    // ---- purge on exit

    @Test
    public void exitPurgesReservationsOlderThanTheKeepDays() {
        // With keep days set to WEEK, older reservations are purged when the screen exits.
        new DbSetup(main).setConfigValue(main.getString(R.string.app_cfg_param_keep_days), "WEEK");
        ContentValues seed = row(firstBar().reservationId);
        long res = seed.getAsLong(main.getString(R.string.tc_reservation_srvc_id));
        long emp = seed.getAsLong(main.getString(R.string.tc_rsv_emp_id));
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DATE, -10);
        Calendar recent = Calendar.getInstance();
        recent.add(Calendar.DATE, -3);
        long oldId = insertReservation(old, res, emp, stateOk);
        long oldCached = insertReservation(old, res, emp, stateCache);
        // Three rows copied from a seeded one: OK from 10 days back, cached from 10 days back, and
        // OK from 3 days back.
        long recentId = insertReservation(recent, res, emp, stateOk);

        // Destroy runs the purge.
        controller.pause().stop().destroy();
        // Reads after destroy go through a new helper.
        db = new DatabaseHelper(main);
        assertNull(row(oldId));
        assertNotNull(row(oldCached));
        // Only the old OK row is gone; the old cached row and the recent one remain.
        assertNotNull(row(recentId));
    }

    // ---- footer and Back

    @Test
    public void footerClosesWithItsButtonAndWithBack_thenBackFinishes() {
        firstBar().performClick();
        assertEquals(View.VISIBLE, view(R.id.listview_footerA).getVisibility());
        view(R.id.fotter_btn).performClick();
        // The footer's button hides the footer.
        assertEquals(View.GONE, view(R.id.listview_footerA).getVisibility());

        firstBar().performClick();
        // The first Back only hides the open footer, and the activity keeps running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, view(R.id.listview_footerA).getVisibility());
        assertFalse(main.isFinishing());

        // With no footer open, Back finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    // ---- reported slips

    @Test
    public void reminderIconsSitOnTheirBarAndAnSmsBarKeepsItsLabel() {
        Calendar first = goToEmptyWeek();
        Calendar start = (Calendar) first.clone();
        start.add(Calendar.DATE, 3);
        start.set(Calendar.HOUR_OF_DAY, 9);
        // Placed on day 3 of the empty week at 9:00, on resource row 2, for the first employee.
        long id = insertReservation(start, resourceButton(2).resourceId, EmployeeDb.loadAllBasic(main, db).get(0).getId(), stateOk);
        ContentValues cv = new ContentValues();
        cv.put(main.getString(R.string.tc_reminder_mode), 1);
        cv.put(main.getString(R.string.tc_sms_reminder_mode), 1);
        // Turns on both reminders and gives the bar a title.
        cv.put(main.getString(R.string.tc_reservation_title), "Slip test");
        cv.put(main.getString(R.string.tc_reservDurMs), 48 * 3600_000L); // two week columns: room for the label
        ReservationRepository.update(id, cv, main, db);
        // Resume redraws the grid with the updated row.
        main.onResume();
        idle();

        // The bar's box is read from its layout margins and size.
        RelativeLayout.LayoutParams barLp = (RelativeLayout.LayoutParams) bar(id).getLayoutParams();
        RelativeLayout rows = view(R.id.reservation_rows_rl);
        int icons = 0;
        TextView label = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            // Image views that are not buttons count as the icons, and each must lie inside the
            // bar's box.
            if (v instanceof ImageView && !(v instanceof Button)) {
                icons++;
                assertTrue(lp.topMargin > barLp.topMargin && lp.topMargin < barLp.topMargin + barLp.height);
                assertTrue(lp.leftMargin > barLp.leftMargin && lp.leftMargin < barLp.leftMargin + barLp.width);
            }
            // The exact class check keeps only plain TextViews, so buttons and other subclasses
            // with the same text are skipped.
            if (v.getClass() == TextView.class && "Slip test".contentEquals(((TextView) v).getText()))
                label = (TextView) v;
        }
        // Two icons, one for each reminder mode set to 1.
        assertEquals(2, icons);
        assertNotNull(label);
        // The label must be wider than 10 px.
        assertTrue(label.getLayoutParams().width > 10);
    }

    @Test
    public void withOneVisibleResourceTheGridRowHasTheRowsHeight() {
        List<AppointmentRecord> resources = ServiceRepository.getAll(main, db);
        ContentValues off = new ContentValues();
        off.put(main.getString(R.string.tc_res_available), 0);
        // Marks every resource except the first as unavailable.
        for (AppointmentRecord r : resources.subList(1, resources.size()))
            db.getWritableDatabase().update("db_tbl_resource", off, "_id = ?", new String[]{"" + r.getId()});

        // A new activity loads the changed resources.
        main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        idle();
        assertEquals(1, children(R.id.srvcs_left_bar_rl, ServiceButton.class).size());
        int h = view(R.id.reservation_rows_rl).getLayoutParams().height;
        assertTrue("rows height " + h, h > 0);
        // The grid row's height is a fixed pixel value, above 0 and not MATCH_PARENT.
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, h);
    }
}
