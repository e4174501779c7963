/*
 * Runs on the handler's thread and redraws the owner's dialog from the start time and duration
 * that UpdateTask loaded for this tick.
 */
package app.absence;

import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

class ViewRefreshTask implements Runnable {
    final UpdateTask task;
    final ContentValues values;

    ViewRefreshTask(UpdateTask c,ContentValues v){
        task=c;
        values=v;
    }

    public void run() {
        task.owner.updateTimeText(task.dialog,
                values.getAsLong(task.activity.getString(R.string.tc_rsv_rtc_start_ts)),
                values.getAsLong(task.activity.getString(R.string.tc_rsv_rtc_duration_ms)));
    }

}
