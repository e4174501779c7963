/*
 * An AsyncTask whose background step sets its thread's priority, returns early if already
 * cancelled, and otherwise runs CalendarHelper.drawReservations with the values captured in the
 * constructor. It defines no onPostExecute, so changes reach the screen only through the messages
 * drawReservations queues on the handler.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;

import java.util.HashMap;

import app.absence.DatabaseHelper;
import app.absence.DbSetup;

/**
 * Loads the calendar grid off the main thread: drawReservations reads the database here and queues
 * every view change on the given handler.
 */
class CalendarLoadTask extends AsyncTask<Void, Void, Void> {

    private final int threadPriority;
    private final Activity activity;
    private final DatabaseHelper db;
    private final DbSetup settings;
    private final Handler handler;
    private final HashMap<Long, Integer> srvcsSortIndex;
    private final int year;
    private final int month;
    private final int day;
    private final long employeeId;

    CalendarLoadTask(int threadPriority, Activity activity, DatabaseHelper db, DbSetup settings, Handler handler,
                     HashMap<Long, Integer> srvcsSortIndex, int year, int month, int day, long employeeId) {
        this.threadPriority = threadPriority;
        this.activity = activity;
        this.db = db;
        this.settings = settings;
        this.handler = handler;
        this.srvcsSortIndex = srvcsSortIndex;
        this.year = year;
        this.month = month;
        this.day = day;
        this.employeeId = employeeId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Set here so it applies to the pool thread that runs the task, not the thread that
        // created it.
        Process.setThreadPriority(threadPriority);
        if (isCancelled())
            return null;
        CalendarHelper.drawReservations(activity, db, settings, handler, srvcsSortIndex, year, month, day, employeeId);
        return null;
    }
}
