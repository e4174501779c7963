/*
 * Robolectric tests that drive the search screens, the date range, delete, save to file and the
 * checked-reservation report through their real views and dialogs. setUp starts the main activity
 * with AsyncTasks run inline, loads the seeded lookup lists and stores a March 2031 search range.
 * Each test inserts reservations with reserve and opens a screen through openSearch, which goes
 * through the main activity's callback. It then reads results by flattening row text with rows and
 * texts and keeping only known titles with titles. Dialogs are reached as ShadowDialog's latest
 * dialog, and idle drains the main looper after clicks that post work.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.EmployeeDb;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import app.absence.ServantDao;
import app.absence.ServiceRepository;
import gmin.app.reservations.dds2.free.rpt.SelRsvItems4rptDlg;

/** Searches, range, delete and save to file, and the report of checked reservations. */
@RunWith(RobolectricTestRunner.class)
public class SearchReportsTest {

    CsAppMl22Activity main;
    DatabaseHelper db;
    /**
     * These come from the seeded demo data; tests index them by position and need at least two
     * entries in each list.
     */
    List<AppointmentRecord> resources, groups, employees, persons;

    @Before
    public void setUp() {
        // Loads started by the activity finish synchronously, so the lists below and the screens
        // built later see complete data.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        db = new DatabaseHelper(main);
        resources = ServiceRepository.getAll(main, db);
        groups = ServantDao.getServantList(main, db);
        employees = EmployeeDb.loadAllBasic(main, db);
        persons = PersonRepository.listPersons(main, db);
        // Search range: March 2031, far from the demo reservations.
        ReservationRowBuilder.saveMillis(main, true, millis(2031, 2, 1, 0));
        // Calendar months are zero based, so 2 is March; the range runs from 1 March 00:00 to 31
        // March 23:00.
        ReservationRowBuilder.saveMillis(main, false, millis(2031, 2, 31, 23));
    }

    /**
     * Builds local-time millis from year, zero-based month, day and hour. clear() drops the
     * current time's fields, so equal arguments always give equal values, which the saved-range
     * assertion relies on.
     */
    static long millis(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d, h, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Inserts one reservation in state OK through ReservationRepository, with column names read
     * from string resources. personIds is the persons-list column as text and may be empty.
     * Returns the new row id, asserted to be positive.
     */
    long reserve(String title, String note, long start, AppointmentRecord res, AppointmentRecord grp, AppointmentRecord emp, String personIds) {
        ContentValues cv = new ContentValues();
        cv.put(main.getString(R.string.tc_reservation_title), title);
        cv.put(main.getString(R.string.tc_reservation_note), note);
        cv.put(main.getString(R.string.tc_reservFromTs), start);
        // 3600000 ms is one hour.
        cv.put(main.getString(R.string.tc_reservDurMs), 3600000L);
        cv.put(main.getString(R.string.tc_reservation_srvc_id), res.getId());
        cv.put(main.getString(R.string.tc_rsv_group_dbId), grp.getId());
        cv.put(main.getString(R.string.tc_rsv_emp_id), emp.getId());
        cv.put(main.getString(R.string.tc_rsv_persons_list), personIds);
        cv.put(main.getString(R.string.tc_reservation_state), main.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        long id = ReservationRepository.insert(cv, main, db);
        assertTrue(id > 0);
        return id;
    }

    /** Three reservations, each on its own resource, group and employee. */
    void makeThree() {
        reserve("Alpha", "first note", millis(2031, 2, 10, 10), resources.get(0), groups.get(0), employees.get(0), "" + persons.get(0).getId());
        reserve("Beta", "second note", millis(2031, 2, 11, 10), resources.get(1), groups.get(1), employees.get(1), "" + persons.get(1).getId());
        // Gamma shares Beta's resource, group, employee and person, so every search by index 1
        // lists Beta then Gamma. Its note holds a lower-case "alpha" for the text search.
        reserve("Gamma", "third alpha", millis(2031, 2, 12, 10), resources.get(1), groups.get(1), employees.get(1), "" + persons.get(1).getId());
    }

    /**
     * Runs every message queued on the main looper, so UI work posted by a click completes before
     * assertions read the views.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a main-menu search button and starts the screen it asks for. */
    <T extends Activity> T openSearch(int buttonId, Class<T> cls) {
        // The button id goes in arg1, as the main activity's search callback reads it. The
        // callback must start an activity for a result; its recorded intent is checked for the
        // target class and then used to build and set up that screen.
        Message msg = new Message();
        msg.arg1 = buttonId;
        main.searchCallback.handleMessage(msg);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /**
     * Returns one string per child of text_rows_ll, each the concatenated text of the views inside
     * it.
     */
    static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        LinearLayout ll = a.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < ll.getChildCount(); i++)
            out.add(texts(ll.getChildAt(i)));
        return out;
    }

    static String texts(View v) {
        // Any TextView, Buttons included, yields its text plus a trailing space, which lets titles
        // match "Beta " as a whole label; other leaf views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Depth-first search for the first Button whose label equals text exactly; it clicks that
     * button, stops, and reports whether one was found.
     */
    static boolean clickText(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Picks an item in the chooser the screen's selector button opens. */
    static void choose(Activity a, String name) {
        // The chooser is taken to be the most recently shown dialog; idle drains the work queued
        // by the pick before rows are read.
        a.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no chooser button " + name, clickText(d.getWindow().getDecorView(), name));
        idle();
    }

    /**
     * Reduces rows to the known titles in row order; for example, rows for Beta and Gamma give
     * "Beta;Gamma;". A row holding two titles adds both.
     */
    String titles(List<String> rows) {
        StringBuilder sb = new StringBuilder();
        for (String r : rows)
            for (String t : new String[]{"Alpha ", "Beta ", "Gamma "})
                if (r.contains(t)) sb.append(t.trim()).append(';');
        return sb.toString();
    }

    /**
     * Opens the screen's menu dialog, clicks the given option inside it, then drains the looper.
     */
    void menu(Activity a, int optionId) {
        a.findViewById(R.id.menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        idle();
    }

    @Test
    public void searchChoiceOpenedTwiceClosesTheDialogThatWasClicked() {
        // Opens the search chooser twice so that two dialogs are up; cancelling the first must
        // close only that one.
        Dialog[] shown = new Dialog[2];
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.gap_view1).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_search).performClick();
            idle();
            shown[i] = ShadowDialog.getLatestDialog();
        }
        Dialog first = shown[0], second = shown[1];
        first.findViewById(R.id.dlg_cancel_btn).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }

    @Test
    public void searchByResourceGroupAndEmployeeListsItsRowsAndRowTapReturnsDate() {
        makeThree();
        SearchResourceReservationAct byRes = openSearch(R.id.searchbysrvc_btn, SearchResourceReservationAct.class);
        // Resources appear on the chooser under their short name.
        choose(byRes, resources.get(1).getValues().getAsString(main.getString(R.string.tc_res_shortName)));
        assertEquals("Beta;Gamma;", titles(rows(byRes)));

        SearchResourceReservationAct byGroup = openSearch(R.id.searchbygroup_btn, SearchResourceReservationAct.class);
        ContentValues g = groups.get(0).getValues();
        // Group buttons show surname and name run together with no separator.
        choose(byGroup, g.getAsString(main.getString(R.string.tc_servant_surname)) + g.getAsString(main.getString(R.string.tc_servant_name)));
        assertEquals("Alpha;", titles(rows(byGroup)));

        SearchResourceReservationAct byEmp = openSearch(R.id.searchbyemployee_btn, SearchResourceReservationAct.class);
        choose(byEmp, EmployeeDb.getNameMap(main, db).get(employees.get(1).getId()));
        assertEquals("Beta;Gamma;", titles(rows(byEmp)));

        ((LinearLayout) byEmp.findViewById(R.id.text_rows_ll)).getChildAt(0).performClick();
        assertTrue(byEmp.isFinishing());
        Intent result = shadowOf(byEmp).getResultIntent();
        assertEquals(2031, result.getIntExtra("y", -1));
        assertEquals(2, result.getIntExtra("m", -1));
        assertEquals(11, result.getIntExtra("d", -1));
    }

    @Test
    public void rangeFromDatePickerIsSavedAndSearchRunsAgain() {
        makeThree();
        SearchResourceReservationAct act = openSearch(R.id.searchbyemployee_btn, SearchResourceReservationAct.class);
        choose(act, EmployeeDb.getNameMap(main, db).get(employees.get(1).getId()));
        assertEquals("Beta;Gamma;", titles(rows(act)));

        // The menu's from-date option starts DatePickerAct for a result; the test builds that
        // activity from the recorded intent.
        menu(act, R.id.srch_opt_from);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, pick).setup().get();
        // The grid opens on March 2031; tap the 12th.
        assertTrue(clickText(picker.findViewById(R.id.month_days_table), "12"));
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(12, picked.getIntExtra("d", -1));

        // Handing the picker's result back moves the range start to 12 March 00:00, which leaves
        // only Gamma, and stores that start as the saved from-value.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        assertEquals("Gamma;", titles(rows(act)));
        assertEquals(millis(2031, 2, 12, 0), ReservationRowBuilder.loadSavedMillis(act, true));
    }

    @Test
    public void deleteRemovesOnlyTheCheckedReservations() {
        makeThree();
        SearchResourceReservationAct act = openSearch(R.id.searchbysrvc_btn, SearchResourceReservationAct.class);
        choose(act, resources.get(1).getValues().getAsString(main.getString(R.string.tc_res_shortName)));
        // Delete mode shows the checkbox rows; only the first row, Beta, is checked before
        // confirming.
        menu(act, R.id.srch_opt_del);
        LinearLayout cbRows = act.findViewById(R.id.cb_rows_ll);
        assertEquals(View.VISIBLE, cbRows.getVisibility());
        // Each child of cb_rows_ll is a LinearLayout whose first child is the row's checkbox.
        IdCheckBox first = (IdCheckBox) ((LinearLayout) cbRows.getChildAt(0)).getChildAt(0);
        first.setChecked(true);
        act.findViewById(R.id.delBtn_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();

        // After deletion, loading the removed id returns null, while Gamma stays listed.
        assertNull(ReservationRepository.loadValues(first.getRecordId(), act, db));
        assertEquals("Gamma;", titles(rows(act)));
    }

    @Test
    public void saveToFileWritesTheListedRowsIntoTheBackupFolder() throws Exception {
        makeThree();
        SearchResourceReservationAct act = openSearch(R.id.searchbysrvc_btn, SearchResourceReservationAct.class);
        String name = resources.get(1).getValues().getAsString(main.getString(R.string.tc_res_shortName));
        choose(act, name);
        menu(act, R.id.srch_opt_save);

        // The backup folder comes from the app config. The file name is the resource name with
        // spaces turned into underscores, followed by the range start and end as yyyyMMdd.
        String dir = DbSetup.readConfigValue(act, act.getString(R.string.app_cfg_param_bcp_path));
        File file = new File(dir, name.replace(" ", "_") + "-20310301-20310331.html");
        assertTrue(file.getPath(), file.exists());
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Beta") && html.contains("Gamma"));
        // Alpha is on another resource, so it must not appear as cell text.
        assertFalse(html.contains("Alpha</td>"));
    }

    @Test
    public void searchByCustomerAndByText() {
        makeThree();
        SearchReservationActivity byName = openSearch(R.id.searchbyname_btn, SearchReservationActivity.class);
        byName.findViewById(R.id.srch_customer_btn).performClick();
        // The click position assumes that the list shows persons in the same order that
        // listPersons returned them; the loop finds the position of persons.get(1).
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        int idx = 0;
        for (int i = 0; i < persons.size(); i++)
            if (persons.get(i).getId() == persons.get(1).getId()) idx = i;
        shadowOf(list).clickOnItem(idx);
        idle();
        assertEquals("Beta;Gamma;", titles(rows(byName)));

        SearchReservationActivity byText = openSearch(R.id.searchbytext_btn, SearchReservationActivity.class);
        ((EditText) byText.findViewById(R.id.srch_text_et)).setText("alpha");
        byText.findViewById(R.id.search_btn).performClick();
        idle();
        assertEquals("Alpha;Gamma;", titles(rows(byText)));

        // Title switched off in the options sheet: only the note "third alpha" matches.
        byText.findViewById(R.id.menu_btn).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.opt_title_cb)).setChecked(false);
        idle();
        assertEquals("Gamma;", titles(rows(byText)));
    }

    @Test
    public void reportFromMainMenuHoldsExactlyTheCheckedReservations() throws Exception {
        // Four reservations on 10 March: Alpha, Beta and Gamma for employee 0, and Delta for
        // employee 1. The ids a and c are kept to check just those two.
        long a = reserve("Alpha", "n1", millis(2031, 2, 10, 9), resources.get(0), groups.get(0), employees.get(0), "");
        reserve("Beta", "n2", millis(2031, 2, 10, 11), resources.get(1), groups.get(0), employees.get(0), "");
        long c = reserve("Gamma", "n3", millis(2031, 2, 10, 13), resources.get(1), groups.get(0), employees.get(0), "");
        reserve("Delta", "other employee", millis(2031, 2, 10, 15), resources.get(1), groups.get(0), employees.get(1), "");
        // The selected day goes into the report file name as 20310310.
        main.setSelectedDate(2031, 2, 10);
        Message msg = new Message();
        msg.arg1 = R.id.app_opt_save2file;
        main.optionsCallback.handleMessage(msg);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The ei extra picks the employee whose rows the dialog lists, so Delta is left out and
        // three rows remain.
        started.putExtra("ei", employees.get(0).getId());
        SelRsvItems4rptDlg dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, started).setup().get();

        LinearLayout rows = dlg.findViewById(R.id.rpt_rows_ll);
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            IdCheckBox cb = (IdCheckBox) rows.getChildAt(i);
            // Checks exactly Alpha and Gamma and leaves Beta unchecked.
            cb.setChecked(cb.getRecordId() == a || cb.getRecordId() == c);
        }
        dlg.findViewById(R.id.ok_btn).performClick();

        assertTrue(dlg.isFinishing());
        String dir = DbSetup.readConfigValue(dlg, dlg.getString(R.string.app_cfg_param_bcp_path));
        File file = new File(dir, "Reservations-20310310.html");
        // The toast shown after saving carries the file's absolute path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(file.getAbsolutePath()));
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Alpha") && html.contains("Gamma"));
        assertFalse(html.contains("Beta") || html.contains("Delta"));
    }

    @Test
    public void optionSwitchesReportTheirOwnIds() {
        SearchReservationActivity byText = openSearch(R.id.searchbytext_btn, SearchReservationActivity.class);
        final List<Integer> got = new ArrayList<>();
        // Calls the options sheet directly, with a handler that records each message's arg1. Each
        // switch must send its own view id, and the sheet must stay open after the clicks.
        app.absence.SearchOptionsDialogs.showSearchOptions(byText.findViewById(R.id.ok_btn), "", m -> got.add(m.arg1), "", "", true);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.opt_descr_cb).performClick();
        d.findViewById(R.id.opt_highlight_cb).performClick();
        idle();
        assertEquals(R.id.opt_descr_cb, (int) got.get(0));
        assertEquals(R.id.opt_highlight_cb, (int) got.get(1));
        assertTrue(d.isShowing());
    }

    @Test
    public void unknownEmployeeFromCidLeavesSelectorUnchanged() {
        // The m extra is 2 and the cid matches no employee. The selector button keeps "?" and the
        // rows container is still built.
        Intent i = new Intent(main, SearchResourceReservationAct.class).putExtra("m", 2).putExtra("cid", 987654L);
        SearchResourceReservationAct act = Robolectric.buildActivity(SearchResourceReservationAct.class, i).setup().get();
        idle();
        assertEquals("?", ((Button) act.findViewById(R.id.srchPerSrvc_service_spinner_btn)).getText().toString());
        assertNotNull(act.findViewById(R.id.text_rows_ll));
    }
}
