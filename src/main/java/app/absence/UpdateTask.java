/*
 * Runs as the body of the TimerThread. Once per second it checks whether it must stop, and while
 * the clock runs it reloads the record and posts a ViewRefreshTask to the handler, so the dialog
 * is redrawn on the UI thread.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Handler;

class UpdateTask implements Runnable {

    final DurationDialog owner;
    final Dialog dialog;
    final long recordId;
    final Activity activity;
    final DatabaseHelper db;
    final Handler handler;

    UpdateTask(DurationDialog o, Dialog d, long rid, Activity a, DatabaseHelper dat, Handler hr){
        owner = o;
        dialog=d; recordId=rid; activity=a; db=dat; handler=hr;
    }

    @Override
    public void run() {

        while(true) {
            // The loop ends when the owner has no timer, when onDismiss has set finished, or when
            // the dialog is null or no longer showing.
            if(owner.timer == null)
                return;
            if(owner.timer.finished == true)
                return;

            if (dialog == null || dialog.isShowing() == false) return;

            // While paused the loop only sleeps, so the thread stays alive for a later restart.
            if (owner.timer.isRunning()) {

                ContentValues theValues = ReservationRepository.loadValues(recordId, activity, db);

                // continue skips the sleep below, so a failed load is retried at once.
                if (theValues == null || theValues.size() == 0) continue;

                // use "post" because UI changes (TextView text)
                // must run on the UI thread, not on this worker thread
                handler.post(new ViewRefreshTask(this,theValues));

            }
            try{ Thread.sleep(1000); } catch(Exception e){}	// 1 second
        }
    }

}
