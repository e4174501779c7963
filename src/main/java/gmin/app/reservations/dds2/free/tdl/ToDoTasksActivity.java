package gmin.app.reservations.dds2.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.HistoryDao;
import app.absence.ThemeUtils;
import app.absence.TodoTaskDb;
import gmin.app.reservations.dds2.free.DatePickerAct;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.TimePickerDlgAct;
import gmin.app.reservations.dds2.free.history.ActHistoryLog;

/**
 * The task list: open tasks by due time; add, edit, delete, and mark one done, which moves it into
 * the history log.
 */
public class ToDoTasksActivity extends Activity
{
    /**
     * Separate request codes let onActivityResult tell a date result from a time result, since
     * both return an "m" extra with different meanings.
     */
    private static final int DUE_DATE_REQUEST = 1;
    private static final int DUE_TIME_REQUEST = 2;

    private DatabaseHelper dbHelper;
    /**
     * -1 means the editor holds a new task; otherwise it is the id of the task being edited or
     * deleted.
     */
    private long editedId = -1;
    /**
     * Holds the editor's due time between picker results and the save.
     */
    private final Calendar due = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todo_tasks_act);
        dbHelper = new DatabaseHelper(getApplicationContext());

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { openEditor(-1); }
        });
        findViewById(R.id.history_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the history log with mode 2 in its "md" extra.
                startActivity(new Intent(ToDoTasksActivity.this, ActHistoryLog.class).putExtra("md", 2));
            }
        });
        findViewById(R.id.due_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts on the current due date, with the month zero-based as Calendar
                // uses it.
                startActivityForResult(new Intent(ToDoTasksActivity.this, DatePickerAct.class)
                        .putExtra("y", due.get(Calendar.YEAR)).putExtra("m", due.get(Calendar.MONTH))
                        .putExtra("d", due.get(Calendar.DAY_OF_MONTH)), DUE_DATE_REQUEST);
            }
        });
        findViewById(R.id.due_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ToDoTasksActivity.this, TimePickerDlgAct.class)
                        .putExtra("h", due.get(Calendar.HOUR_OF_DAY)).putExtra("m", due.get(Calendar.MINUTE)), DUE_TIME_REQUEST);
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { saveTask(); }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TodoTaskDb.deleteTodoTask(editedId, ToDoTasksActivity.this, dbHelper);
                closeEditor();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { closeEditor(); }
        });
        // Hides the editor panel and fills the list for the first time.
        closeEditor();
        }

    private void loadTasks()
        {
        LinearLayout rows = findViewById(R.id.tasks_ll);
        // Clears the old rows so a reload does not duplicate them.
        rows.removeAllViews();
        // One Calendar is reused for every row; only its millis change per task.
        Calendar cal = Calendar.getInstance();
        for (final AppointmentRecord task : TodoTaskDb.loadTodoTasks(this, dbHelper)) {
            ContentValues v = task.getValues();
            // Done tasks are kept out of the list; markDone normally removes them from the table
            // anyway.
            if (v.getAsInteger(getString(R.string.tc_todotask_done)) != 0) continue;
            LinearLayout row = new LinearLayout(this);
            row.setBackgroundResource(ThemeUtils.getAttrResId(this, R.attr.todoRowBackground));
            // Not aligned on the first line's baseline, so the due date line is not cut off.
            row.setBaselineAligned(false);
            CheckBox doneCb = new CheckBox(this);
            doneCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    // Only ticking acts; the row disappears when markDone reloads the list, so the
                    // box cannot be unticked afterwards.
                    if (checked) markDone(task.getId());
                }
            });
            TextView tv = new TextView(this);
            cal.setTimeInMillis(v.getAsLong(getString(R.string.tc_todotask_due_ts)));
            tv.setText(v.getAsString(getString(R.string.tc_todotask_title)) + "\n" + DateTimeFormats.formatDateTime(this, cal));
            ThemeUtils.applyTextAppearance(this, tv, R.style.dataForm_labelStyle);
            // Zero width with weight 1 lets the text take all the room left beside the check box.
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { openEditor(task.getId()); }
            });
            row.addView(doneCb);
            row.addView(tv);
            rows.addView(row);
        }
        }

    /** Writes the task to the history and takes it off the list. */
    private void markDone(long taskId)
        {
        ContentValues task = TodoTaskDb.getTodoTaskValues(taskId, this, dbHelper);
        // A task that no longer exists is ignored, so nothing is written to the history.
        if (task == null) return;
        ContentValues hist = new ContentValues();
        // The completion time is the moment of ticking; title, due time, description and progress
        // are copied from the task.
        hist.put(getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        hist.put(getString(R.string.tc_hist_title), task.getAsString(getString(R.string.tc_todotask_title)));
        hist.put(getString(R.string.tc_hist_td_due_ts), task.getAsLong(getString(R.string.tc_todotask_due_ts)));
        hist.put(getString(R.string.tc_hist_desc), task.getAsString(getString(R.string.tc_todotask_desc)));
        hist.put(getString(R.string.tc_hist_progress), task.getAsString(getString(R.string.tc_todotask_progress)));
        // The history entry is written before the delete, so a completed task always reaches the
        // history log before it leaves the list.
        HistoryDao.insertEntry(hist, this, dbHelper);
        TodoTaskDb.deleteTodoTask(taskId, this, dbHelper);
        loadTasks();
        }

    private void openEditor(long taskId)
        {
        editedId = taskId;
        // A new task (-1) skips the lookup, so the form starts blank and the due time starts at
        // now.
        ContentValues task = taskId == -1 ? null : TodoTaskDb.getTodoTaskValues(taskId, this, dbHelper);
        due.setTimeInMillis(task == null ? System.currentTimeMillis() : task.getAsLong(getString(R.string.tc_todotask_due_ts)));
        ((EditText) findViewById(R.id.title_et)).setText(task == null ? "" : task.getAsString(getString(R.string.tc_todotask_title)));
        ((EditText) findViewById(R.id.desc_et)).setText(task == null ? "" : task.getAsString(getString(R.string.tc_todotask_desc)));
        // A new task has nothing to delete yet.
        findViewById(R.id.delete_btn).setVisibility(taskId == -1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.edit_panel_ll).setVisibility(View.VISIBLE);
        showDue();
        }

    private void closeEditor()
        {
        findViewById(R.id.edit_panel_ll).setVisibility(View.GONE);
        // Reloading here keeps the list in step after every save, delete or cancel.
        loadTasks();
        }

    private void showDue()
        {
        ((Button) findViewById(R.id.due_date_btn)).setText(DateTimeFormats.formatDateLong(this, due));
        ((Button) findViewById(R.id.due_time_btn)).setText(DateTimeFormats.formatTime(this, due));
        }

    private void saveTask()
        {
        ContentValues v = new ContentValues();
        // Title and description are stored as typed, with no trimming or empty check.
        v.put(getString(R.string.tc_todotask_title), ((EditText) findViewById(R.id.title_et)).getText().toString());
        v.put(getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.desc_et)).getText().toString());
        v.put(getString(R.string.tc_todotask_due_ts), due.getTimeInMillis());
        // Which path runs depends on editedId as set by the last openEditor call.
        if (editedId == -1)
            TodoTaskDb.insertTodoTask(v, this, dbHelper);
        else
            TodoTaskDb.updateTodoTask(editedId, v, this, dbHelper);
        closeEditor();
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result leaves due unchanged.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == DUE_DATE_REQUEST)
            due.set(data.getIntExtra("y", due.get(Calendar.YEAR)), data.getIntExtra("m", due.get(Calendar.MONTH)),
                    data.getIntExtra("d", due.get(Calendar.DAY_OF_MONTH)));
        else if (requestCode == DUE_TIME_REQUEST) {
            // Only hour and minute change; the date and the seconds in due stay as they were.
            due.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", due.get(Calendar.HOUR_OF_DAY)));
            due.set(Calendar.MINUTE, data.getIntExtra("m", due.get(Calendar.MINUTE)));
        }
        // Redraws both buttons whichever picker returned.
        showDue();
        }

    @Override
    protected void onDestroy()
        {
        dbHelper.close();
        super.onDestroy();
        }
}
