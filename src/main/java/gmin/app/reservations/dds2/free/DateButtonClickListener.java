/*
 * Handles a tap on a date-bar column by flipping the calendar between week mode (1) and day mode
 * (0) in settings and setting the tapped date as the activity's selected date. It then schedules a
 * redraw 50 ms later through ReloadRunnable. The fields hold everything that redraw needs,
 * captured when drawDateButtons built the column, and ReloadRunnable reads them directly. With any
 * other mode value settings are left unchanged, but the redraw is still scheduled.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;

import app.absence.DatabaseHelper;
import app.absence.DbSetup;

class DateButtonClickListener implements View.OnClickListener {
    /**
     * The mode the bar was drawn in; a tap switches to the other one.
     */
    final int mode;
    final DbSetup settings;
    final Activity activity;
    final int year;
    final int month;
    final int day;
    final Handler handler;
    final DatabaseHelper db;
    final long employeeId;
    final HashMap srvcs_sort_index;

    DateButtonClickListener(int mode, DbSetup settings, Activity activity, int year, int month, int day, Handler handler, DatabaseHelper db, long employeeId, HashMap srvcs_sort_index) {
        this.mode = mode;
        this.settings = settings;
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.handler = handler;
        this.db = db;
        this.employeeId = employeeId;
        this.srvcs_sort_index = srvcs_sort_index;
    }

    @Override
    public void onClick(View v) {
        // toggles between the week view and the day view of the clicked date
        if (mode == 1) {
            settings.setConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode), "0");
            ((CsAppMl22Activity) activity).setSelectedDate(year, month, day);
        } else if (mode == 0) {
            settings.setConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode), "1");
            ((CsAppMl22Activity) activity).setSelectedDate(year, month, day);
        }

        handler.postDelayed(new ReloadRunnable(this), 50L);
    }
}
