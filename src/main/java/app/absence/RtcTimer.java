/*
 * Shows a live elapsed-time readout and a play/pause icon for one reservation, driven by a
 * background thread that polls about once a second. The constructor and refresh load the stored
 * start timestamp and accumulated duration, draw the text and icon, and create the polling thread,
 * starting it only when the start timestamp is positive. Each tick reloads the values and posts
 * small Runnables to the supplied Handler, which change the views. stopTimer ends and clears the
 * thread so the next refresh builds a new one, because a Thread cannot be started twice.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

public class RtcTimer {

    private static final long MILLISECS_IN_DAY = 86400000L;
    private static final long MILLISECS_IN_HOUR = 3600000L;
    private static final long MILLISECS_IN_MIN = 60000L;
    private static final long MILLISECS_IN_SEC = 1000L;

    /**
     * Read by the polling loop on every pass through the enclosing instance, so refresh or
     * setReservationId redirect a running loop from its next tick.
     */
    long reservationId = -1;
    /**
     * When true, a record with zero start timestamp and zero duration shows "- : -"; when false
     * its text is hidden.
     */
    boolean showEmpty = true;

    TimerThread timerThread;

    public RtcTimer(final Activity activity, final DatabaseHelper dbHelper, final Handler handler,
                    final ImageView rtcIconImage, final TextView rtcText,
                    final long reservationId, final boolean showEmpty){

        this.reservationId = reservationId;
        this.showEmpty = showEmpty;

        ContentValues values = ReservationRepository.loadValues(reservationId, activity, dbHelper);

        // With no stored values the constructor stops here, leaving timerThread null; a later
        // refresh that finds values creates the thread then.
        if(values == null || values.size() == 0)
            return;

        startThread(activity, dbHelper, handler, rtcIconImage, rtcText);
        refresh(activity, dbHelper, handler,rtcIconImage, rtcText, this.reservationId, this.showEmpty);
    }


    private void startThread(final Activity activity, final DatabaseHelper dbHelper, final Handler handler,
                             final ImageView rtcIconImage, final TextView rtcTextView){

        timerThread = new TimerThread(new UpdateLoop(this, activity, dbHelper, handler, rtcTextView, rtcIconImage));
    }


    /**
     * Body of the polling thread; it does no view work itself, only posts a hide, a text refresh
     * or an icon reset to the handler and then sleeps about 1000 ms.
     */
    class UpdateLoop implements Runnable{
        final RtcTimer timer;
        final Activity activity;
        final DatabaseHelper dbHelper;
        final Handler handler;
        final TextView textView;
        final ImageView iconView;

        UpdateLoop(final RtcTimer timer, final Activity activity, final DatabaseHelper dbHelper, final Handler handler,
                   final TextView textView, final ImageView iconView){
            this.timer = timer;
            this.activity = activity;
            this.dbHelper = dbHelper;
            this.handler = handler;
            this.textView = textView;
            this.iconView = iconView;
        }

        @Override
        public void run() {
            while(true) {

                // 用户是否停止了轮询
                // Read once, so a stopTimer clearing the field between the checks can't throw.
                final TimerThread current = timerThread;
                if (current == null || current.stopRequested)
                    break;

                // refresh sets this flag from the start timestamp; an alive thread whose flag was
                // cleared keeps looping and posts ResetIconTask every second.
                if (current.isRunning()) {

                    final ContentValues values = ReservationRepository.loadValues(reservationId, activity, dbHelper);
                    // A vanished reservation hides only the text, leaving the icon as it was;
                    // polling continues, so the text can reappear if the values return.
                    if (values == null || values.size() == 0) {

                        // 隐藏
                        class HideViewTask implements Runnable {
                            final UpdateLoop loop;
                            HideViewTask(final UpdateLoop loop){
                                this.loop = loop;
                            }
                            @Override
                            public void run() {
                                loop.textView.setVisibility(View.GONE);
                            }
                        }
                        handler.post(new HideViewTask(this));

                        try {
                            // An interrupt from stopTimer is swallowed here; the next pass then
                            // sees the cleared field or the stop flag and breaks.
                            Thread.sleep(1000); // 每1000毫秒循环1次
                        } catch (Exception ex) {
                        }

                        continue;

                    } else
                        handler.post(new RefreshViewTask(this, values));
                } else
                    handler.post(new ResetIconTask(this));

                try {
                    Thread.sleep(1000); // 每1000毫秒循环1次
                } catch (Exception ex) {
                }
            }
        }

        class RefreshViewTask implements Runnable{
            final UpdateLoop loop;
            final ContentValues values;
            RefreshViewTask(final UpdateLoop loop, final ContentValues values){
                this.loop = loop;
                this.values = values;
            }
            @Override
            public void run() {
                loop.timer.updateElapsedText(loop.activity, loop.textView, values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_start_ts)),
                                  values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_duration_ms)));
            }
        }
        class ResetIconTask implements Runnable{
            final UpdateLoop loop;
            ResetIconTask(final UpdateLoop loop){
                this.loop = loop;
            }
            @Override
            public void run() {
                loop.timer.updateIcon(loop.activity, loop.iconView,
                                loop.textView, false);
            }
        }
    }


    /**
     * Adds the time since startTs to durationMs when startTs is positive. Day and hour parts
     * appear only when non-zero or after a larger part. Example: 90,061,000 ms gives days 1, hours
     * 25 % 24 = 1, minutes 1501 % 60 = 1 space-padded, seconds 90061 % 60 = 1 zero-padded, so "1 :
     * 1 :  1 : 01"; 125,000 ms gives " 2 : 05".
     */
    final void updateElapsedText(final Activity activity, final TextView rtcText, final long startTs, final long durationMs){

        long totalDuration = durationMs;

        // Visually couple with the timing thread that runs once in ~1s, we also get the elapsed time
        // in this "once", based on which we would show the Rtc text.
        if(startTs > 0) {
            long elapsedMs = System.currentTimeMillis() - startTs;
            totalDuration += elapsedMs;
        }

        // Based on the up-to-date total duration, show human readable Rtc text.

        String elapsedText = "";

        int days = (int)(totalDuration / MILLISECS_IN_DAY);
        elapsedText = days > 0 ? "" + days + " : " : elapsedText;

        int hours = (int)(totalDuration / MILLISECS_IN_HOUR);
        elapsedText = (!elapsedText.isEmpty() || hours > 0) ? elapsedText + String.format("%d",
                (hours % 24)) + " : " : elapsedText;

        int minutes = (int)(totalDuration / MILLISECS_IN_MIN);
        elapsedText = elapsedText + String.format("%2d",
                (minutes % 60));

        long seconds = (int)(totalDuration / MILLISECS_IN_SEC);
        elapsedText = elapsedText + " : " + String.format("%02d",
                ((int)(seconds % 60)));

        // No RTC record yet: show a placeholder or hide the text.
        if(startTs == 0 && durationMs == 0) {
            if (showEmpty) {
                elapsedText = "- : -";
                rtcText.setText(elapsedText);
                rtcText.setVisibility(View.VISIBLE);
            } else {
                rtcText.setVisibility(View.GONE);
            }
        } else {
            rtcText.setText(elapsedText);
            rtcText.setVisibility(View.VISIBLE);
        }

        // Set flashing if currently running
        if (startTs > 0)
            rtcText.startAnimation(
                    AnimationUtils.loadAnimation(activity, R.anim.rtc_timer_anim_fo));
        else
            rtcText.clearAnimation();

        // A running timer past five minutes shows the renewal prompt instead of the time.
        if(!SubscriptionExpiry.isEligibleForPrompt(activity) &&
                startTs > 0 && totalDuration > 5 * 60 * 1000) // 5 min
        {
            // Overrides the text set above and stops the flashing just started; the limit is
            // 300,000 ms of total, so a large stored duration alone triggers it once a run is
            // active.
            rtcText.clearAnimation();
            rtcText.setText(activity.getString(R.string.text_PurchaseRenewalRquiredEx));
        }
    }


    /**
     * A null image view leaves both icon and text colour unchanged; refresh passes the running
     * flag, ResetIconTask always false.
     */
    final void updateIcon(final Activity activity, final ImageView imageView, final TextView textView, boolean playTimer){

        if (imageView == null) return;

        if (playTimer) {
            textView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
            imageView.setImageResource(R.drawable.ic_pause_y);
        }
        else {
            textView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            imageView.setImageResource(R.drawable.ic_play_g);
        }
    }


    /**
     * A thread created but never started is not alive, so it stays in the field for refresh to
     * reuse. Otherwise the flag is set, the sleep interrupted so the loop exits promptly, and the
     * field cleared.
     */
    public void stopTimer() {
        if (timerThread != null && timerThread.isAlive()) {
            timerThread.requestStop(true);
            timerThread.interrupt();
            timerThread = null;
        }
    }


    public void refresh(final Activity activity, final DatabaseHelper dbHelper, final Handler handler,
                        final ImageView rtcIconImage, final TextView rtcText,
                        final long reservationId, final boolean showEmpty){

        this.reservationId = reservationId;
        this.showEmpty = showEmpty;

        ContentValues values = ReservationRepository.loadValues(reservationId, activity, dbHelper);

        if(values == null || values.size() == 0)
            return;

        updateElapsedText(activity, rtcText, values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)),
                          values.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));

        if(timerThread == null)
            startThread(activity, dbHelper, handler,rtcIconImage, rtcText);

        if (values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
            timerThread.setRunning(true);
            // start throws IllegalThreadStateException on an already started thread; swallowing it
            // lets repeated refreshes keep the one loop and just flip its flag.
            try {
                timerThread.start();
            } catch (Exception ex){
            }
        }else
            timerThread.setRunning(false);

        // Pause icon with white text when a start timestamp is set, play icon with gray text
        // otherwise.
        updateIcon(activity, rtcIconImage, rtcText, timerThread.isRunning());
    }

    public void setReservationId(final long reservationId){
        this.reservationId = reservationId;
    }


    /**
     * running chooses between refreshing text and resetting the icon; stopRequested ends the loop.
     */
    class TimerThread extends Thread {
        private boolean running = false;
        boolean stopRequested = false;

        TimerThread(final Runnable runnable){
            super(runnable);
            running = false;
        }

        public boolean isRunning(){
            return running;
        }

        public void requestStop(final boolean stopRequested){
            this.stopRequested = stopRequested;
        }

        public void setRunning(final boolean running){
            this.running = running;
        }
    }
}
