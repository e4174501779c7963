/*
 * Holds the dialog, record and owner references that ResetCallback needs. On a click it opens
 * DeleteConfirmDialogs' confirmation with a ResetCallback as close listener, so the clock is reset
 * only when the reply carries the OK button id.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.dds2.free.R;

class ResetClickListener implements View.OnClickListener {
    final DurationDialog owner;
    final Dialog dialog;
    final Activity activity;
    final long recordId;
    final DatabaseHelper db;

    ResetClickListener(DurationDialog d,Dialog dlg, Activity a, long rid, DatabaseHelper  hlpr){
        owner = d;
        dialog = dlg;
        activity=a;
        recordId=rid;
        db = hlpr;
    }

    public void onClick(View view) {

        Handler.Callback onCloseListener = new ResetCallback(this);
        DeleteConfirmDialogs.showDeleteConfirm(dialog.findViewById(R.id.reset_btn), "?",
                onCloseListener, false);
    }

}
