/*
 * Handles the reply to the reset confirmation: only when message.arg1 equals the OK button id does
 * it stop the clock, set both clock columns of the record to zero and redraw the owner's dialog
 * through the listener's references.
 */
package app.absence;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.dds2.free.R;

class ResetCallback implements Handler.Callback {
    final ResetClickListener listener;

    ResetCallback(ResetClickListener c){
        listener=c;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.arg1 == R.id.ok_btn) {
            try {
                listener.owner.timer.setRunning(false);
            } catch (Exception e) {
            }
            ContentValues values = new ContentValues();
            values.put(listener.activity.getString(R.string.tc_rsv_rtc_start_ts), 0);
            values.put(listener.activity.getString(R.string.tc_rsv_rtc_duration_ms), 0);
            ReservationRepository.update(listener.recordId, values, listener.activity, listener.db);
            listener.owner.updateStartPauseIcon(listener.dialog,listener.owner.timer.isRunning());
            listener.owner.updateTimeText(listener.dialog, 0, 0);
        }
        // Returning false lets the Handler go on with its own handleMessage.
        return false;
    }
}
