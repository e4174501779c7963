/*
 * Lets the user step an hour and a minute up or down and returns them to the caller. The start
 * time is kept apart from the edited time so both can be sent back, and every button change
 * redraws the two fields through showTime. Minute buttons snap to multiples of the step taken from
 * the intent.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.absence.ThemeUtils;

/**
 * Small dialog-like screen for picking a time of day. Extras: "h", "m" (the start time), "mg"
 * (minute step), "svi" (the caller's view id, echoed back) and "tt" (title). On OK it returns
 * RESULT_OK with "h", "m", the original "fh", "fm" and "svi", like DatePickerAct.
 */
public class TimePickerDlgAct extends Activity {
    /**
     * fromHour and fromMinute keep the time passed in; hour and minute change with each button
     * press.
     */
    int fromHour, fromMinute, hour, minute, minuteStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDialogTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dlg_act);

        Intent intent = getIntent();
        fromHour = hour = intent.getIntExtra("h", 0);
        fromMinute = minute = intent.getIntExtra("m", 0);
        minuteStep = intent.getIntExtra("mg", 1);
        // A step of 0 would divide by zero in the minute buttons, and a negative step would move
        // backwards, so both become 1.
        if (minuteStep < 1) minuteStep = 1;
        String title = intent.getStringExtra("tt");
        ((TextView) findViewById(R.id.tp_title_tv)).setText(title == null ? "" : title);
        ((TextView) findViewById(R.id.tp_title_tv)).setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);

        findViewById(R.id.tp_hr_up).setOnClickListener(new View.OnClickListener() {
            // Wraps after 23 back to 0.
            public void onClick(View v) { hour = (hour + 1) % 24; showTime(); }
        });
        findViewById(R.id.tp_hr_down).setOnClickListener(new View.OnClickListener() {
            // Adding 23 instead of subtracting 1 keeps the value non-negative: 0 goes to 23, 5
            // goes to 4.
            public void onClick(View v) { hour = (hour + 23) % 24; showTime(); }
        });
        // Minutes move to the next or previous multiple of the step: 07 with step 5 goes to 10 or 05.
        findViewById(R.id.tp_min_up).setOnClickListener(new View.OnClickListener() {
            // At the top it wraps: 55 with step 5 gives 60 % 60 = 0.
            public void onClick(View v) { minute = (minute / minuteStep * minuteStep + minuteStep) % 60; showTime(); }
        });
        findViewById(R.id.tp_min_down).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A value already on a step drops a whole step (10 to 5); a value between steps
                // drops to the step below it (7 to 5).
                int down = (minute % minuteStep == 0) ? minute - minuteStep : minute / minuteStep * minuteStep;
                // Below 0 it wraps to the last step in the hour: 0 with step 5 gives 55, with step
                // 7 it gives 49.
                minute = down < 0 ? (60 - minuteStep) / minuteStep * minuteStep : down;
                showTime();
            }
        });
        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                // The caller's view id is passed back unchanged, or -1 when none was given, so the
                // caller can tell which field to update.
                result.putExtra("svi", getIntent().getIntExtra("svi", -1));
                result.putExtra("h", hour);
                result.putExtra("m", minute);
                result.putExtra("fh", fromHour);
                result.putExtra("fm", fromMinute);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        showTime();
    }

    void showTime() {
        ((TextView) findViewById(R.id.tp_hr_tv)).setText(String.format("%02d", hour));
        ((TextView) findViewById(R.id.tp_min_tv)).setText(String.format("%02d", minute));
    }
}
