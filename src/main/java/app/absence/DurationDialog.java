/*
 * Shows a stopwatch dialog for one stored reservation record, whose clock state lives in two
 * database columns: a start timestamp (zero while paused) and an accumulated duration in
 * milliseconds. showDurationDialog builds the dialog, wires the start/pause and reset buttons, and
 * starts a TimerThread whose UpdateTask reloads the record every second and posts a
 * ViewRefreshTask that calls updateTimeText on the UI thread. Start/pause and reset write the
 * columns through ReservationRepository and redraw at once. Dismissing the dialog sets the
 * thread's finished flag and notifies the caller's callback. When
 * SubscriptionExpiry.isEligibleForPrompt returns false, a running clock past five minutes is
 * replaced by the purchase message.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import app.dialog.StyledDialog;

// Worker thread of the duration clock: "running" tells whether the clock ticks,
// "finished" ends the refresh loop once the dialog is dismissed
class TimerThread extends Thread {
    /**
     * Read by the worker loop on each pass and by the start/pause handler to choose between pause
     * and restart; it starts false, so the loop idles until setRunning(true) is called.
     */
    private boolean running = false;
    boolean finished = false;


    /**
     * The Runnable is the UpdateTask loop; showDurationDialog or the start/pause handler starts
     * this thread.
     */
    TimerThread(Runnable r) {

        super(r);
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void setRunning(boolean run) {
        this.running = run;
    }
}

public class DurationDialog {
    /**
     * Shared with UpdateTask and ResetCallback through their owner reference; each
     * showDurationDialog call replaces it with a new, unstarted thread.
     */
    TimerThread timer;

    public void showDurationDialog(Activity activity, DatabaseHelper db,
                                   final Handler handler, Handler.Callback onCloseListener, long recordId) {

        final ContentValues theValues = ReservationRepository.loadValues(recordId, activity, db);
        // A missing or empty record means no dialog is shown and no thread is created.
        if (theValues == null || theValues.size() == 0) return;

        final Dialog dialog = new StyledDialog(activity,R.style.custom_dialog_style);

        //set up dialog
        dialog.setContentView(R.layout.rtc_duration_dlg);
        dialog.setTitle(activity.getString(R.string.text_DurationClock));
        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        // Hidden here; on every redraw updateTimeText decides whether the time or this message is
        // visible.
        dialog.findViewById(R.id.purchase_msg_tv).setVisibility(ImageView.GONE);

        UpdateTask refreshTask = new UpdateTask(this,dialog, recordId, activity, db, handler);

        timer = new TimerThread(refreshTask);
        // Connect listeners
        dialog.findViewById(R.id.startpause_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                ContentValues values;
                values = ReservationRepository.loadValues(recordId, activity, db);
                long oldDuration = 0;
                long oldStartTs = 0;
                long theDuration = 0;
                if(values != null) {
                    oldStartTs = values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts));
                    oldDuration = values.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms));
                }
                // While running, the elapsed time is the stored total plus the time since
                // start_ts; for example, a stored 60000 ms with a start 4000 ms ago gives 64000
                // ms.
                if(oldStartTs > 0){
                    theDuration = oldDuration + System.currentTimeMillis() - oldStartTs;
                } else {
                    theDuration = oldDuration;
                }

                // When no prompt is eligible, a click on a running clock past 300000 ms (five
                // minutes) is ignored, matching the disabled button that updateTimeText shows.
                if((!SubscriptionExpiry
                        .isEligibleForPrompt(dialog.getContext())) && (oldStartTs > 0)
                        && (theDuration  > (5*60*1000))
                ){
                    return;
                }

                if (timer.isRunning()) {	// PAUSE
                    try {
                        timer.setRunning(false);
                    } catch (Exception e) { }
                    // Clearing leaves only the two clock columns in the update; with the numbers
                    // above, the stored total becomes 64000 ms and start_ts becomes zero.
                    values.clear();
                    values.put(activity.getString(R.string.tc_rsv_rtc_start_ts), 0);
                    values.put(activity.getString(R.string.tc_rsv_rtc_duration_ms),
                            oldDuration + (System.currentTimeMillis() - oldStartTs));
                } else {				// RESTART
                    // Only start_ts changes here, so time continues from the loaded total, and the
                    // other loaded columns are written back unchanged.
                    values.put(activity.getString(R.string.tc_rsv_rtc_start_ts),
                            System.currentTimeMillis());
                    try {
                        timer.setRunning(true);
                    } catch (Exception e) { }
                    try {
                        // A Thread can be started only once; after its first start it stays alive
                        // until dismissal, so later restarts only flip the running flag.
                        if(timer.isAlive() == false){
                            timer.start();
                        }
                    } catch (Exception e) { }
                }

                ReservationRepository.update(recordId, values, activity, db);

                updateStartPauseIcon(dialog,timer.isRunning());
                // Redraws at once instead of waiting up to a second for the worker loop.
                updateTimeText(dialog, values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), values.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
            }
        });
        dialog.findViewById(R.id.reset_btn).setOnClickListener(
                new ResetClickListener(this, dialog, activity, recordId, db));
        ((TextView) dialog.findViewById(R.id.time_tv)).setText("0:00:00 s");

        // Any dismissal, including a cancel, ends the worker loop and notifies the caller.
        dialog.setOnDismissListener( (DialogInterface di) -> { onDismiss(onCloseListener,di); } );

        dialog.show();

        // A stored non-zero start time means the clock was left running, so the worker resumes
        // ticking without a click.
        if(theValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0){
            try {
                timer.setRunning(true);
            } catch (Exception e) { }
            try {
                if(timer.isAlive() == false){
                    timer.start();
                }
            } catch (Exception e) { }
        }

        updateStartPauseIcon(dialog,timer.isRunning());
        updateTimeText(dialog, theValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), theValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
    }

    /**
     * Setting finished makes UpdateTask return on its next pass; the empty Message reaches
     * onCloseListener through a Handler bound to the calling thread's Looper.
     */
    private void onDismiss(Handler.Callback onCloseListener, DialogInterface dialog){
        try {
            if(this.timer != null)
                this.timer.finished = true;
        }catch(Exception e){}

        // launch needed refresh
        Handler msgHandler = new Handler(onCloseListener);
        // Pass a message to the Handler:
        Message msg = new Message();
        msgHandler.sendMessage(msg);
    }

    final void updateStartPauseIcon(Dialog dialog, boolean isRunning) {
        ImageView startStopBtn = (ImageView) dialog.findViewById(R.id.startpause_btn);
        startStopBtn.setImageResource(isRunning ? R.drawable.ic_pause_y : R.drawable.ic_play_g);
    }

    final void updateTimeText(Dialog dialog, long startTs, long duration) {

        // A running clock adds the time since start_ts to the stored total, so the display keeps
        // advancing between database writes.
        if (startTs > 0) duration += System.currentTimeMillis() - startTs;

        // prepare time text
        int days = (int) (duration / (1000 * 60 * 60 * 24));
        // Example: 3725000 ms gives 0 days, hour 1, minute 62 % 60 = 2 and second 3725 % 60 = 5,
        // shown as "1 :  2 : 05" because %2d pads the minutes with a space.
        String durStr = "";
        if (days > 0) durStr = "" + days + " : ";
        // Hours appear when days are shown or at least one full hour has passed; below one hour
        // only minutes and seconds are shown.
        if (!(durStr.isEmpty()) || ((int) (duration / (1000 * 60 * 60)) > 0)) {
            durStr += String.format("%d", (int) (duration / (1000 * 60 * 60)) % 24);
            durStr += " : ";
        }
        durStr += String.format("%2d", (int) (duration / (1000 * 60)) % 60);
        durStr += " : ";
        durStr += String.format("%02d", (int) (duration / 1000) % 60);

        TextView time_tv = (TextView) dialog.findViewById(R.id.time_tv);
        time_tv.setText(durStr);
        // animate the text while the clock runs
        if (startTs > 0) {
            // The animation restarts on every redraw, so a running clock animates once per tick.
            Animation anim = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.rtc_timer_anim_fo);
            time_tv.startAnimation(anim);
        } else {
            time_tv.clearAnimation();
        }
        //
        boolean isEligibleForPrompt = SubscriptionExpiry
                .isEligibleForPrompt(dialog.getContext());

        // Applies the same five-minute rule as the start/pause handler; the else branch restores
        // the normal view, for example after a reset to zero.
        if ((!isEligibleForPrompt) && (startTs > 0) && (duration  > (5*60*1000))) {
            dialog.findViewById(R.id.time_tv).clearAnimation();
            dialog.findViewById(R.id.time_tv).setVisibility(TextView.GONE);
            dialog.findViewById(R.id.purchase_msg_tv).setVisibility(TextView.VISIBLE);
            dialog.findViewById(R.id.startpause_btn).setAlpha(0.7f);
            dialog.findViewById(R.id.startpause_btn).setEnabled(false);
        }else{
            dialog.findViewById(R.id.time_tv).setVisibility(TextView.VISIBLE);
            dialog.findViewById(R.id.purchase_msg_tv).setVisibility(TextView.GONE);
            dialog.findViewById(R.id.startpause_btn).setAlpha(1f);
            dialog.findViewById(R.id.startpause_btn).setEnabled(true);
        }
    }

}
