/*
 * Walks the task list, the history log and the settings backup and restore through their real
 * screens, then checks the results in the SQLite tables by their literal names. Each test starts
 * the main screen with AsyncTask work run inline and opens screens from the main menu by building
 * them from the intent the menu started. startMain sets the main field that these helpers and the
 * query helpers rely on. Tasks marked done must move from the task table into the history table,
 * and the later tests build on that.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import app.absence.DatabaseHelper;
import gmin.app.reservations.dds2.free.history.ActHistoryLog;
import gmin.app.reservations.dds2.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;

/** Tasks and the history log, backup and restore of the data. */
@RunWith(RobolectricTestRunner.class)
public class TasksHistoryBackupTest {

    /**
     * Set by startMain; openFromMainMenu, count and dump all use it, so startMain must run first
     * in every test.
     */
    private CsAppMl22Activity main;

    private CsAppMl22Activity startMain() {
        // AsyncTask work runs on the calling thread, so database work the screens start has ended
        // before a click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Main menu → option; starts the screen it opened with the intent it was given. */
    private <T extends Activity> T openFromMainMenu(int option, Class<T> screen) {
        main.findViewById(R.id.gap_view1).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        ShadowLooper.idleMainLooper();
        // The menu starts the screen for a result; the assertion fails early on a wrong option,
        // and the activity is built by hand from that intent.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private int count(String sql, String... args) {
        // Runs a query with bound args and returns the first column of the first row; every caller
        // passes a COUNT(*).
        Cursor c = new DatabaseHelper(main).getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static TextView rowWithText(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Depth-first, the first TextView whose text contains the given text. Buttons and
            // CheckBoxes are TextViews too, so a match may be one of those.
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
            if (v instanceof ViewGroup) {
                TextView t = rowWithText((ViewGroup) v, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private ToDoTasksActivity addTask(ToDoTasksActivity tasks, String title) {
        // Fills the title, a description of title plus details, and saves; returning the screen
        // lets calls chain.
        tasks.findViewById(R.id.add_btn).performClick();
        type(tasks, R.id.title_et, title);
        type(tasks, R.id.desc_et, title + " details");
        tasks.findViewById(R.id.save_btn).performClick();
        return tasks;
    }

    // Job: tasks are added, edited (due date through the picker), deleted and marked done; a done
    // task leaves the list and is written to the history.
    @Test
    public void tasksAreAddedEditedDeletedAndDoneOnesGoToTheHistory() {
        startMain();
        ToDoTasksActivity tasks = openFromMainMenu(R.id.app_opt_tasks, ToDoTasksActivity.class);
        LinearLayout rows = tasks.findViewById(R.id.tasks_ll);
        // Seeded tasks may already exist, so counts are taken relative to this.
        int seeded = rows.getChildCount();
        addTask(tasks, "Order towels");
        addTask(tasks, "Paint door");
        assertEquals(seeded + 2, rows.getChildCount());

        rowWithText(rows, "Order towels").performClick();
        type(tasks, R.id.title_et, "Order blue towels");
        tasks.findViewById(R.id.due_date_btn).performClick();
        Intent picker = shadowOf(tasks).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        // The picker result has a zero-based month, so m 5 is June and the due date reads
        // 2031-06-20 below. The query divides the stored milliseconds by 1000 before reading them
        // as local unix time.
        shadowOf(tasks).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("y", 2031).putExtra("m", 5).putExtra("d", 20));
        tasks.findViewById(R.id.save_btn).performClick();
        assertEquals(1, count("SELECT COUNT(*) FROM db_tbl_todotask WHERE tc_todotask_title = ? AND strftime('%Y-%m-%d', tc_todotask_due_ts / 1000, 'unixepoch', 'localtime') = '2031-06-20'", "Order blue towels"));

        rowWithText(rows, "Paint door").performClick();
        tasks.findViewById(R.id.delete_btn).performClick();
        ShadowLooper.idleMainLooper();
        // A confirmation is answered only if a dialog with an ok_btn is showing, so the check
        // holds whether or not the delete asks first.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null)
            ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("SELECT COUNT(*) FROM db_tbl_todotask WHERE tc_todotask_title = ?", "Paint door"));

        ViewGroup done = (ViewGroup) rowWithText(rows, "Order blue towels").getParent();
        ((CheckBox) done.getChildAt(0)).setChecked(true);
        // Checking the row's first child marks the task done, which takes it out of both the list
        // and the table.
        assertEquals(seeded, rows.getChildCount());
        assertEquals(0, count("SELECT COUNT(*) FROM db_tbl_todotask WHERE tc_todotask_title = ?", "Order blue towels"));
        // The history row keeps the edited title together with the description typed when the task
        // was added, because the edit changed only the title.
        assertEquals(1, count("SELECT COUNT(*) FROM db_tbl_history WHERE tc_hist_title = ? AND tc_hist_desc = ?", "Order blue towels", "Order towels details"));

        tasks.findViewById(R.id.history_btn).performClick();
        Intent log = shadowOf(tasks).getNextStartedActivity();
        assertEquals(ActHistoryLog.class.getName(), log.getComponent().getClassName());
        // The log is started plainly, not for a result, with the md extra set to 2.
        assertEquals(2, log.getIntExtra("md", -1));
    }

    // Job: the history log lists the done tasks; a row tap shows its footer, whose edit button
    // sets the closing comment; the text search filters; selected entries are deleted.
    @Test
    public void historyLogShowsCommentsSearchesAndDeletes() {
        startMain();
        ToDoTasksActivity tasks = openFromMainMenu(R.id.app_opt_tasks, ToDoTasksActivity.class);
        LinearLayout rows = tasks.findViewById(R.id.tasks_ll);
        for (String t : new String[]{"Call plumber", "Buy soap"}) {
            addTask(tasks, t);
            ((CheckBox) ((ViewGroup) rowWithText(rows, t).getParent()).getChildAt(0)).setChecked(true);
        }
        tasks.findViewById(R.id.history_btn).performClick();
        ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = log.findViewById(R.id.rows_recycler_view);
        // Both tasks marked done in the loop above must show as history rows.
        assertEquals(2, list.getAdapter().getItemCount());

        // findContainingItemView climbs from the matched text to the RecyclerView item, whose
        // click shows the footer bar.
        list.findContainingItemView(rowWithText(list, "Call plumber")).performClick();
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar_rl).getVisibility());
        log.findViewById(R.id.fotter_edit_btn).performClick();
        Intent edit = shadowOf(log).getNextStartedActivityForResult().intent;
        assertEquals(DlgAddHistClosingComment.class.getName(), edit.getComponent().getClassName());
        ActivityController<DlgAddHistClosingComment> dc = Robolectric.buildActivity(DlgAddHistClosingComment.class, edit).setup();
        DlgAddHistClosingComment dlg = dc.get();
        type(dlg, R.id.comment_et, "fixed on Monday");
        dc.pause().stop().restart().resume();   // another app in between: the typed text stays
        assertEquals("fixed on Monday", ((EditText) dlg.findViewById(R.id.comment_et)).getText().toString());
        dlg.findViewById(R.id.ok_btn).performClick();
        assertTrue(dlg.isFinishing());
        // The comment screen's result is delivered by hand; after the looper drains, the row must
        // show the comment.
        shadowOf(log).receiveResult(edit, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertNotNull(rowWithText(list, "fixed on Monday"));

        // Only one of the two done tasks contains soap. Clearing the field brings both rows back
        // before the delete.
        type(log, R.id.search_etv, "soap");
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        type(log, R.id.search_etv, "");
        ShadowLooper.idleMainLooper();

        View soapRow = list.findContainingItemView(rowWithText(list, "Buy soap"));
        ((CheckBox) soapRow.findViewById(R.id.hist_row_cb)).setChecked(true);
        // Deletes the checked entries once the ok_btn confirmation is clicked.
        log.findViewById(R.id.top_right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, count("SELECT COUNT(*) FROM db_tbl_history WHERE tc_hist_title = ?", "Buy soap"));
    }

    // Job: Settings' Backup writes every table into one file in the backup folder; after changes,
    // Restore brings every table back as it was.
    @Test
    public void backupThenRestoreBringsEveryTableBack() {
        startMain();
        ToDoTasksActivity tasks = openFromMainMenu(R.id.app_opt_tasks, ToDoTasksActivity.class);
        addTask(tasks, "Keep me");
        addTask(tasks, "Done one");
        ((CheckBox) ((ViewGroup) rowWithText(tasks.findViewById(R.id.tasks_ll), "Done one").getParent()).getChildAt(0)).setChecked(true);

        // An absence with fixed timestamps is inserted so the absence table has a row to compare.
        android.content.ContentValues absence = new android.content.ContentValues();
        absence.put(main.getString(R.string.tc_absence_employee_id), 1);
        absence.put(main.getString(R.string.tc_absence_from_ts), 1_900_000_000_000L);
        absence.put(main.getString(R.string.tc_absence_to_ts), 1_900_100_000_000L);
        app.absence.AbsenceDb.insertAbsence(absence, main, new DatabaseHelper(main));
        // Text columns holding NULL come back empty, not as the word "null".
        android.database.sqlite.SQLiteDatabase w = new DatabaseHelper(main).getWritableDatabase();
        // NULL goes into text columns across five tables, so the round trip must carry NULLs.
        w.execSQL("UPDATE tbl_employee SET tc_emp_tel_no = NULL, tc_emp_note = NULL");
        w.execSQL("UPDATE db_tbl_servant SET tc_servant_email = NULL, tc_servant_note = NULL");
        w.execSQL("UPDATE db_tbl_history SET tc_hist_closing_comment = NULL");
        w.execSQL("UPDATE db_tbl_todotask SET tc_todotask_progress = NULL");
        w.execSQL("UPDATE db_tbl_reservation SET tc_reservation_note = NULL");
        // dump asserts each table has at least one row, so no comparison is between two empty
        // strings.
        String[] tables = {"db_tbl_reservation", "db_tbl_servant", "db_tbl_service", "tbl_employee", "tbl_absence_cal", "db_tbl_todotask", "db_tbl_history"};
        String[] before = new String[tables.length];
        for (int i = 0; i < tables.length; i++) before[i] = dump(tables[i]);

        AppConfigActivity settings = openFromMainMenu(R.id.app_opt_settings, AppConfigActivity.class);
        settings.findViewById(R.id.cfg_rows_ll).findViewWithTag(settings.getString(R.string.set_cfg_backup)).performClick();
        // The backup folder path comes from config, and after one backup it must hold exactly one
        // file.
        File[] files = new File(app.absence.DbSetup.readConfigValue(settings, settings.getString(R.string.app_cfg_param_bcp_path))).listFiles();
        assertEquals(1, files.length);

        android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(main).getWritableDatabase();
        // Deletes one row from every table and renames every task, so restore has changes to undo.
        for (String t : tables) db.delete(t, "_id IN (SELECT _id FROM " + t + " LIMIT 1)", null);
        db.execSQL("UPDATE db_tbl_todotask SET tc_todotask_title = 'changed'");

        settings.findViewById(R.id.cfg_rows_ll).findViewWithTag(settings.getString(R.string.set_cfg_restore)).performClick();
        // Each table dumped again must equal its earlier text exactly; the table name is the
        // failure message.
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i], before[i], dump(tables[i]));
    }

    /** Every row of the table, all columns, in id order. */
    private String dump(String table) {
        Cursor c = new DatabaseHelper(main).getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY _id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // Each column is written as text, NULL as empty, followed by a bar, and each row ends
            // with a newline; a row a, NULL, 3 becomes a||3|.
            for (int i = 0; i < c.getColumnCount(); i++) s.append(c.isNull(i) ? "" : c.getString(i)).append('|');
            s.append('\n');
        }
        c.close();
        assertTrue(table, s.length() > 0);
        return s.toString();
    }
}
