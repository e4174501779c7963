/*
 * Shows a picker dialog where the user steps a date, a time of day, a duration, a combined date
 * and time, or an hour with arrow buttons, and passes the chosen value to a caller-supplied
 * Handler.Callback. showDialog stores every input in static fields, snaps both calendars to
 * quarter hours, then calls one setup method by mode; that method shows the matching layout rows
 * and wires the arrow listeners. Each listener clamps the year, steps a calendar field, copies the
 * calendar into its millis field and redraws. Every redraw ends in refreshOkButton, which can
 * disable OK on a collision, and sendResult packs the mode's value into a Message. Because all
 * state is static, showDialog must run before anything else, and a second call overwrites the
 * state of a dialog already open.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import java.util.Calendar;
import java.util.Locale;

import app.dialog.StyledDialog;

public class ReservationDateTimeDialog {
    /**
     * Context used for strings, the 12/24-hour preference, formatting and the collision query; set
     * by showDialog.
     */
    static Activity activity;
    private static StyledDialog dialog;
    /**
     * dateCalendar holds the start value edited in modes 1, 2 and 5. timeCalendar holds the full
     * date and time in mode 4, and the hour and minute of the duration in mode 3.
     */
    private static Calendar dateCalendar, timeCalendar;
    private static int mode;
    /**
     * The millis fields mirror the calendars after each step. roomId and branchId of -1 turn the
     * collision check off. pickerTarget is passed to the collision query and returned as arg1 in
     * mode 5.
     */
    private static long dateMillis = -1, timeMillis = -1, durationMillis = -1, roomId, pickerTarget, branchId;
    /**
     * Collision-checking switch, replaced by the checkCollisions argument on each showDialog call.
     */
    private static boolean enabled = true;
    private static DatabaseHelper dbHelper;
    /**
     * Days, hours and minutes of the duration passed in, indexed by the DateTimeFormats index
     * constants; sendResult compares against it in mode 3.
     */
    private static int[] initialDuration;
    /**
     * Whole days of the duration; the day arrows keep it between 0 and 3660.
     */
    private static int dayCount;

    // Disables the OK button while the selected period collides with an existing reservation
    private static void refreshOkButton() {
        // With checking off, the method returns early and leaves the OK button in whatever state
        // it already had.
        if(!enabled) return ;
        // Without a room or a branch there is nothing to check against, so no query is made.
        if(roomId == -1) return ;
        if(branchId == -1) return ;

        Calendar endCal = Calendar.getInstance();
        Calendar durationCal = Calendar.getInstance();
        // In mode 4, timeMillis already holds a full date and time, so it is used as the end
        // unchanged.
        if (mode == 4) {
            endCal.setTimeInMillis(timeMillis);
        } else {
            // In every other mode, end = start + dayCount days + the hour and minute of
            // durationMillis. Example: start 10:00 on the 5th, dayCount 1, duration 02:30 gives an
            // end of 12:30 on the 6th.
            endCal.setTimeInMillis(dateMillis);
            durationCal.setTimeInMillis(durationMillis);
            endCal.add(Calendar.DAY_OF_MONTH, dayCount);
            endCal.add(Calendar.HOUR_OF_DAY, durationCal.get(Calendar.HOUR_OF_DAY));
            endCal.add(Calendar.MINUTE, durationCal.get(Calendar.MINUTE));
        }

        // The start passed is always dateMillis. Any result other than conflictNone disables OK
        // and dims it to 70% opacity; a clear result restores it.
        if (ReservationRepository.checkCollisions(activity, dbHelper, pickerTarget,
                dateMillis,
                endCal.getTimeInMillis(), branchId, roomId) !=
                ReservationRepository.conflictNone) {
            ((ImageButton) dialog.findViewById(R.id.dlg_ok_btn)).setEnabled(false);
            ((ImageButton) dialog.findViewById(R.id.dlg_ok_btn)).setAlpha(0.7f);
        } else {
            ((ImageButton) dialog.findViewById(R.id.dlg_ok_btn)).setEnabled(true);
            ((ImageButton) dialog.findViewById(R.id.dlg_ok_btn)).setAlpha(1.0f);
        }
    }

    /**
     * Reloads both calendars from their millis fields and holds their year within 1981 to 2098.
     * Every listener calls it first, so each step starts from the stored value.
     */
    private static void clampYears() {
        if (dateCalendar != null) {
            // Resyncs the calendar with dateMillis so a step never starts from a stale calendar
            // value.
            dateCalendar.setTimeInMillis(dateMillis);
            // Example: a year of 1975 becomes 1981; month, day and time stay as they were.
            if (dateCalendar.get(Calendar.YEAR) < 1981)
                dateCalendar.set(Calendar.YEAR, 1981);
            if (dateCalendar.get(Calendar.YEAR) > 2098)
                dateCalendar.set(Calendar.YEAR, 2098);
            dateMillis = dateCalendar.getTimeInMillis();
        }

        if (timeCalendar != null) {
            // Mode 4 reads the combined date-time; other modes read the duration.
            timeCalendar.setTimeInMillis(mode == 4 ? timeMillis : durationMillis);
            if (timeCalendar.get(Calendar.YEAR) < 1981)
                timeCalendar.set(Calendar.YEAR, 1981);
            if (timeCalendar.get(Calendar.YEAR) > 2098)
                timeCalendar.set(Calendar.YEAR, 2098);
            // durationMillis and timeMillis are written from the same calendar, so after any call
            // they are equal.
            durationMillis = timeCalendar.getTimeInMillis();
            timeMillis = timeCalendar.getTimeInMillis();
        }
    }

    /**
     * Mode 1 shows only the date row. Each arrow moves dateCalendar by one year, month or day.
     * Calendar.add carries over, so stepping the day up from 31 December gives 1 January of the
     * next year.
     */
    private static void setupDateView() {
        ((TextView) dialog.findViewById(R.id.info_tv)).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.info_tv2)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.date_ll)).setVisibility(View.VISIBLE);
        ((LinearLayout) dialog.findViewById(R.id.time_ll)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.dur_ll)).setVisibility(View.GONE);

        // Drawing the first text also runs the first collision check.
        updateDateText();
        ((ImageView) dialog.findViewById(R.id.yearUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        // The clamp acts on the value before the step. From 2098, year-up shows
                        // 2099; the next press clamps back to 2098 and adds one again.
                        dateCalendar.add(Calendar.YEAR, 1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateDateText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.yearDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.YEAR, -1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateDateText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.monthUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.MONTH, 1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateDateText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.monthDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.MONTH, -1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateDateText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dayUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateDateText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dayDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateDateText();
                    }
                });
    }

    /**
     * Mode 4 edits timeCalendar through both the date and time rows. Every listener redraws both
     * rows, because an hour or minute step can cross midnight and change the day. Example: 23:45
     * plus 15 minutes shows 00:00 on the next day.
     */
    private static void setupDateTimeView() {
        ((TextView) dialog.findViewById(R.id.info_tv)).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.info_tv2)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.date_ll)).setVisibility(View.VISIBLE);
        ((LinearLayout) dialog.findViewById(R.id.time_ll)).setVisibility(View.VISIBLE);
        ((LinearLayout) dialog.findViewById(R.id.dur_ll)).setVisibility(View.GONE);

        // info_tv shows the dateMillis value as a fixed reference; the arrows never update it.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        ((TextView) dialog.findViewById(R.id.info_tv)).setText(DateTimeFormats.formatDateTime(activity, cal));
        updateDateText();
        updateTimeText();

        ((ImageView) dialog.findViewById(R.id.yearUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.YEAR, 1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.yearDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.YEAR, -1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.monthUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.MONTH, 1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.monthDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.MONTH, -1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dayUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dayDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });

        // The am/pm label is shown only when the device uses 12-hour time.
        if (!DateTimeFormats.is24HourFormat(activity))
            ((TextView) dialog.findViewById(R.id.ampm)).setVisibility(View.VISIBLE);
        ((ImageView) dialog.findViewById(R.id.hrUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.hrDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.HOUR_OF_DAY, -1);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.minUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        // Minutes move in 15-minute steps, matching the snapToMinutes(15) call in
                        // showDialog, so values stay on quarter hours.
                        timeCalendar.add(Calendar.MINUTE, 15);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.minDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.MINUTE, -15);
                        timeMillis = timeCalendar.getTimeInMillis();
                        updateDateText();
                        updateTimeText();
                    }
                });
    }

    /**
     * Mode 3 shows the start in info_tv and the computed end in info_tv2. Day arrows change
     * dayCount; hour and minute arrows step timeCalendar, of which only the hour and minute are
     * read. Stepping below zero therefore wraps: 00:15 minus one hour reads as 23 hours 15
     * minutes, with dayCount unchanged.
     */
    private static void setupDurationView() {
        ((TextView) dialog.findViewById(R.id.info_tv)).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.info_tv2)).setVisibility(View.VISIBLE);
        ((LinearLayout) dialog.findViewById(R.id.date_ll)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.time_ll)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.dur_ll)).setVisibility(View.VISIBLE);

        // The start text is set once here and stays fixed while the duration changes.
        String str = DateTimeFormats.formatDateTime(activity, dateCalendar);
        ((TextView) dialog.findViewById(R.id.info_tv)).setText(str);
        updateDurationText();
        ((ImageView) dialog.findViewById(R.id.ddayUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        // The upper bound caps the duration at 3660 days plus the hour and minute
                        // part.
                        if (dayCount < 3660) dayCount++;
                        updateDurationText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.ddayDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        // dayCount never goes negative.
                        if (dayCount > 0) dayCount--;
                        updateDurationText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dhrUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        // Only durationMillis is updated; updateDurationText and refreshOkButton
                        // read the end from it.
                        durationMillis = timeCalendar.getTimeInMillis();
                        updateDurationText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dhrDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.HOUR_OF_DAY, -1);
                        durationMillis = timeCalendar.getTimeInMillis();
                        updateDurationText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dminUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.MINUTE, 15);
                        durationMillis = timeCalendar.getTimeInMillis();
                        updateDurationText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.dminDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        timeCalendar.add(Calendar.MINUTE, -15);
                        durationMillis = timeCalendar.getTimeInMillis();
                        updateDurationText();
                    }
                });
    }

    /**
     * Mode 5 wires only the hour arrows, which step dateCalendar. The minute arrows get no
     * listener here, and the minute label is drawn in grey.
     */
    private static void setupHourOnlyView() {
        ((TextView) dialog.findViewById(R.id.info_tv)).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.info_tv2)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.date_ll)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.time_ll)).setVisibility(View.VISIBLE);
        ((LinearLayout) dialog.findViewById(R.id.dur_ll)).setVisibility(View.GONE);

        ((TextView) dialog.findViewById(R.id.min)).setTextColor(0xffaaaaaa);

        // Shows the hour of dateCalendar after it has been snapped to a quarter hour.
        updateTimeText();
        ((ImageView) dialog.findViewById(R.id.hrUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.hrDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.HOUR_OF_DAY, -1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateTimeText();
                    }
                });
    }

    /**
     * Mode 2 steps the hour and minute of dateCalendar directly. Crossing midnight changes the
     * date held in dateMillis, while info_tv keeps the long date formatted here.
     */
    private static void setupTimeView() {
        ((TextView) dialog.findViewById(R.id.info_tv)).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.info_tv2)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.date_ll)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.time_ll)).setVisibility(View.VISIBLE);
        ((LinearLayout) dialog.findViewById(R.id.dur_ll)).setVisibility(View.GONE);
        // The am/pm label is made visible only for the 12-hour format; updateTimeText fills it in.
        if (!DateTimeFormats.is24HourFormat(activity))
            ((TextView) dialog.findViewById(R.id.ampm)).setVisibility(View.VISIBLE);

        String str = DateTimeFormats.formatDateLong(activity, dateCalendar);
        ((TextView) dialog.findViewById(R.id.info_tv)).setText(str);
        updateTimeText();
        ((ImageView) dialog.findViewById(R.id.hrUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.hrDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.HOUR_OF_DAY, -1);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.minUp)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.MINUTE, 15);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateTimeText();
                    }
                });
        ((ImageView) dialog.findViewById(R.id.minDown)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        clampYears();
                        dateCalendar.add(Calendar.MINUTE, -15);
                        dateMillis = dateCalendar.getTimeInMillis();
                        updateTimeText();
                    }
                });
    }

    /**
     * Rounds both calendars to a multiple of the given minute via DateTimeFormats.roundMinutes and
     * copies them back into their millis fields; durationMillis and timeMillis both take the
     * timeCalendar value.
     */
    private static void snapToMinutes(int minute) {
        DateTimeFormats.roundMinutes(dateCalendar, minute);
        dateMillis = dateCalendar.getTimeInMillis();

        DateTimeFormats.roundMinutes(timeCalendar, minute);
        durationMillis = timeCalendar.getTimeInMillis();
        timeMillis = timeCalendar.getTimeInMillis();

    }

    /**
     * Stores all arguments in static fields, prepares the calendars, builds the dialog, then runs
     * the setup method for the mode. An unknown mode, or mode 5 with an unrecognised target,
     * returns before the buttons are wired and before the dialog is shown.
     */
    public static void showDialog(Activity ctx, DatabaseHelper db,
                                  boolean checkCollisions,
                                  int mode/*1 select date. 2 select time. 3 select duration. 4 select date and time. 5 select hour*/,
                                  long target, long bid, long roomId,
                                  long dateMillis/*-1 now*/,
                                  long timeDurationMillis, Handler.Callback cb) {
        ReservationDateTimeDialog.mode = mode;
        activity = ctx;
        dbHelper = db;
        enabled = checkCollisions;
        pickerTarget = target;
        branchId = bid;
        ReservationDateTimeDialog.roomId = roomId;

        dateCalendar = Calendar.getInstance();
        // -1 keeps Calendar.getInstance's current time as the start.
        if (dateMillis != -1) dateCalendar.setTimeInMillis(dateMillis);
        // In mode 3 only the hour and minute are overwritten below, so the date part stays today;
        // nothing reads it except the year clamp.
        timeCalendar = Calendar.getInstance();
        // Outside mode 4 the value is a duration split into days, hours and minutes. initialDuration is
        // kept so sendResult can tell in mode 3 whether the duration changed. dayCount is assigned
        // only in this branch and otherwise keeps its value from the previous call.
        if (timeDurationMillis != -1 && mode != 4) {
            initialDuration = DateTimeFormats.splitDuration(timeDurationMillis);
            dayCount = initialDuration[DateTimeFormats.dayIndex];
            timeCalendar.set(Calendar.HOUR_OF_DAY, initialDuration[DateTimeFormats.hourIndex]);
            timeCalendar.set(Calendar.MINUTE, initialDuration[DateTimeFormats.minuteIndex]);
        } else if (mode == 4) {
            timeCalendar.setTimeInMillis(timeDurationMillis);
            timeMillis = timeCalendar.getTimeInMillis();
        }
        // Snapping here means the 15-minute arrows always land on quarter hours.
        snapToMinutes(15);

        // A new dialog is built on each call and kept in the static field, so listeners and
        // sendResult can reach it.
        dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.reserv_begin_dlg);
        DateTimeFormats.setTitleStyle(dialog);
        // Back or an outside tap closes the dialog without calling the callback.
        dialog.setCancelable(true);
        if (mode == 1) {
            dialog.setTitle(ctx.getString(R.string.text_reserv_date));
            setupDateView();
        } else if (mode == 2) {
            dialog.setTitle(ctx.getString(R.string.text_reserv_time));
            setupTimeView();
        } else if (mode == 3) {
            dialog.setTitle(ctx.getString(R.string.text_reserv_duration));
            setupDurationView();
        } else if (mode == 4) {
            dialog.setTitle(ctx.getString(R.string.text_reserv_date)
                    + " & " + ctx.getString(R.string.text_reserv_time));
            setupDateTimeView();
        } else if (mode == 5) { // calendar hours only
            // The title depends on which label the picker serves; any other target returns without
            // showing the dialog.
            if(target == R.id.fromHourTv) dialog
                    .setTitle(ctx.getString(R.string.text_from_hour));
            else if(target == R.id.ToHourTv) dialog
                    .setTitle(ctx.getString(R.string.text_to_hour));
            else return ;
            setupHourOnlyView();
        } else return ;

        ((ImageButton) dialog.findViewById(R.id.dlg_ok_btn)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // OK can only fire while refreshOkButton leaves it enabled.
                        sendResult(cb);
                    }
                });
        ((ImageButton) dialog.findViewById(R.id.dlg_cancel_btn)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Cancel closes the dialog without sending any result.
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Builds a Handler with the callback on the calling thread's Looper and posts one Message
     * whose obj is a Long. The callback therefore runs after this method returns, not inside it.
     * Modes outside 1 to 5 send nothing but still dismiss.
     */
    static boolean sendResult(Handler.Callback cb) {
        Handler h = new Handler(cb);
        android.os.Message msg = new android.os.Message();

        // Reloads timeCalendar from durationMillis so mode 3 reads the hour and minute of the
        // current duration.
        timeCalendar.setTimeInMillis(durationMillis);

        if (mode == 1) {
            msg.obj = new Long(dateMillis);
            h.sendMessage(msg);
        } else if (mode == 2) {
            msg.obj = new Long(dateMillis);
            h.sendMessage(msg);
        } else if (mode == 3) {
            // Rebuilds the duration from dayCount and the hour and minute via
            // DateTimeFormats.toMillis. This relies on initialDuration having been set by
            // showDialog.
            msg.obj = new Long(DateTimeFormats.toMillis(dayCount,
                    timeCalendar.get(Calendar.HOUR_OF_DAY),
                    timeCalendar.get(Calendar.MINUTE)));
            msg.arg1 = 0;/*duration unchanged*/
            // arg1 becomes 1 if any part differs from the start. Example: an initial 1 day 2 h 0
            // min stepped up by 15 minutes gives arg1 = 1; stepping back down to 0 minutes gives
            // 0.
            if(dayCount != initialDuration[DateTimeFormats.dayIndex] ||
                    timeCalendar.get(Calendar.HOUR_OF_DAY) != initialDuration[DateTimeFormats.hourIndex] ||
                    timeCalendar.get(Calendar.MINUTE) != initialDuration[DateTimeFormats.minuteIndex]) msg.arg1 = 1;
            h.sendMessage(msg);
        } else if (mode == 4) {
            // Mode 4 returns the combined date-time held in timeMillis.
            msg.obj = new Long(timeMillis);
            h.sendMessage(msg);
        } else if (mode == 5) {
            msg.obj = new Long(dateMillis);
            // Returns the target id so the receiver can tell the from-hour result from the to-hour
            // result.
            msg.arg1 = (int) pickerTarget;
            h.sendMessage(msg);
        }
        dialog.dismiss();
        // Returns true in every case.
        return true;
    }

    /**
     * Mode 4 shows timeCalendar; other modes show dateCalendar. %te gives the day without padding,
     * %tb the short month name in the default locale, and %tY the four-digit year.
     */
    private static void updateDateText() {
        Calendar cal = dateCalendar;
        if (mode == 4) cal = timeCalendar;
        ((TextView) dialog.findViewById(R.id.day)).setText(String.format(Locale.getDefault(), "%te", cal));
        ((TextView) dialog.findViewById(R.id.month)).setText(String.format(Locale.getDefault(), "%tb", cal));
        ((TextView) dialog.findViewById(R.id.year)).setText(String.format(Locale.getDefault(), "%tY", cal));
        // Every date redraw re-runs the collision check for the new period.
        refreshOkButton();
    }

    /**
     * Uses the singular day unit only when dayCount is exactly 1, so 0 reads as plural.
     */
    private static void updateDurationText() {
        if (dayCount == 1) ((TextView) dialog.findViewById(R.id.dday)).setText("" + dayCount +
                " " + activity.getString(R.string.text_unit_day));
        else ((TextView) dialog.findViewById(R.id.dday)).setText("" + dayCount + " " +
                activity.getString(R.string.text_unit_days));
        ((TextView) dialog.findViewById(R.id.dhr)).setText("" + timeCalendar.get(Calendar.HOUR_OF_DAY)
                + " " + activity.getString(R.string.text_unit_hours));
        ((TextView) dialog.findViewById(R.id.dmin)).setText("" + timeCalendar.get(Calendar.MINUTE)
                + " " + activity.getString(R.string.text_unit_minutes));

        // Same end calculation as refreshOkButton's non-mode-4 branch. Example: start 09:00 on the
        // 1st, 2 days and 01:15 gives 10:15 on the 3rd in info_tv2.
        Calendar endCal = Calendar.getInstance(), durationCal = Calendar.getInstance();
        endCal.setTimeInMillis(dateMillis);
        durationCal.setTimeInMillis(durationMillis);
        endCal.add(Calendar.DAY_OF_MONTH, dayCount);
        endCal.add(Calendar.HOUR_OF_DAY, durationCal.get(Calendar.HOUR_OF_DAY));
        endCal.add(Calendar.MINUTE, durationCal.get(Calendar.MINUTE));
        ((TextView) dialog.findViewById(R.id.info_tv2)).setText(DateTimeFormats.formatDateTime(activity, endCal));
        refreshOkButton();
    }

    /**
     * %tk prints the hour as 0–23 and %tl as 1–12, so 13:00 shows as 13, or as 1 with "pm".
     */
    private static void updateTimeText() {
        Calendar cal = dateCalendar;
        if (mode == 4) cal = timeCalendar;
        if (DateTimeFormats.is24HourFormat(activity)) {
            ((TextView) dialog.findViewById(R.id.hr)).setText(String.format(Locale.getDefault(), "%tk", cal));
        } else {
            ((TextView) dialog.findViewById(R.id.hr)).setText(String.format(Locale.getDefault(), "%tl", cal));
            // AM_PM is read from the same calendar, so the label flips when an hour step crosses
            // noon or midnight.
            if (cal.get(Calendar.AM_PM) == Calendar.AM)
                ((TextView) dialog.findViewById(R.id.ampm)).setText("am");
            else ((TextView) dialog.findViewById(R.id.ampm)).setText("pm");
        }
        ((TextView) dialog.findViewById(R.id.min)).setText("" + cal.get(Calendar.MINUTE));
        // Every time redraw re-runs the collision check.
        refreshOkButton();
    }
}
