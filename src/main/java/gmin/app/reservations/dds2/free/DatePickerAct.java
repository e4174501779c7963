/*
 * Shows a one-month calendar as a dialog and returns the day the user taps. The caller's y/m/d
 * extras set the month that opens first and the day that is marked as selected. onStart calls
 * rebuildCalendar, which clears the table and refills it: a Sunday-first weekday header, padding
 * rows sized from countWeeks, then one DayButton per day. The arrow buttons go through shiftMonth,
 * which moves the shared calendar field by one month within years 1970 to 2100 and rebuilds. A
 * tapped day or the today button returns RESULT_OK with the chosen y/m/d, the incoming svi, and
 * the original selection as fy/fm/fd, then finishes.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.absence.DateTimeFormats;
import app.absence.DayButton;
import app.absence.ThemeUtils;

public class DatePickerAct extends Activity {

    /**
     * Alias of this activity, used inside the anonymous listeners and passed to ThemeUtils for
     * theme lookups.
     */
    Activity activity = this;

    /**
     * The month on screen. It starts at the current time unless onCreate moves it to the caller's
     * date, shiftMonth steps it, and rebuildCalendar and countWeeks read only its year and month.
     */
    Calendar calendar = Calendar.getInstance();


    /*
        Calendar weekdays numbering sequence is different from ISO standard (Mon is first)
        Calendar sequence:               1(Sunday) 2(Monday) ... 6(Friday) 7(Saturday)
        ISO 8601 standard sequence:      1(Monday) ... 5(Friday) 6(Saturday) 7(Sunday)

        * to enable weekdays, use ISO numbers, e.g. "1,2,3,4,5,6,7"
        * note the delimiter is a comma without spaces, e.g. "2,3,6,7"
    
        REF DATA
        enabledWeekdays values:  1=Monday;   2=Tuesday;   3=Wednesday;   4=Thursday;   5=Friday;   6=Saturday;   7=Sunday
        Calendar DAY_OF_WEEK values:  1=Sunday;   2=Monday;   3=Tuesday;   4=Wednesday;   5=Thursday;   6=Friday;   7=Saturday.
    */
    String enabledWeekdays = "1,2,3,4,5,6,7";  


    /**
     * The "= -1" initializer applies to selectedDay alone; selectedYear and selectedMonth start at
     * 0 until onCreate overwrites all three from the extras (each -1 when absent). Months are
     * Calendar's 0-based values.
     */
    int selectedYear, selectedMonth, selectedDay = -1;

    /**
     * Header text colours: red for Sunday, white for other days. The defaults are replaced in
     * onCreate from theme attributes, and because the fields are static the last activity to run
     * onCreate sets them for all.
     */
    static int whiteColor = Color.WHITE,  redColor = 0xFFFF5555;


    /** creates a blank week row unless already enough */
    private void addWeekRow(int prevWeek, TableLayout table, TableLayout.LayoutParams tlp, TableRow.LayoutParams rlpWeekButton, TableRow.LayoutParams rlpEmpty, int s) {
        // Adds at most one row holding a single blank DayButton. It has no click listener, so it
        // only takes up vertical space.
        TableRow tr;
        // prevWeek is the month's row count from countWeeks. With 4 rows the spacer is full button
        // height, with 5 rows it is half height (rlpEmpty), and with 6 rows nothing is added.
        // rebuildCalendar calls this above and below the grid, so 4 + 2 full rows or 5 + 2 half
        // rows give about the height of a 6-week month.
        if (prevWeek < 6){      // add an empty row
            tr = new TableRow(getApplicationContext());
            tr.setPadding(s, s, s, s);
            // The 1,1,1 date is never read, because this button gets no listener.
            Button btn = new DayButton(getApplicationContext(), 1, 1, 1);
            ThemeUtils.applyTextAppearance(activity, btn, R.style.dataForm_labelStyle);
            btn.setBackgroundColor(0x00112233);
            btn.setPadding(0, 0, 0, 0);
            if (prevWeek == 4)
                tr.addView(btn, rlpWeekButton);
            else
                tr.addView(btn, rlpEmpty);
            table.addView(tr, tlp);
        }
    }


    /** shift month button pressed */
    private boolean shiftMonth(View view) {
        int i;

        // The left arrow steps back one month; any other view passed here (the right arrow) steps
        // forward.
        if (view.getId() == R.id.date_arr_left)
            i = -1;
        else
            i = 1;

        // The step is tried on a copy first so that a rejected move leaves the shown month
        // untouched. For example, a left press on January 1970 gives December 1969 and returns
        // without change.
        Calendar test_Calendar = Calendar.getInstance();
        test_Calendar.setTimeInMillis(calendar.getTimeInMillis());
        test_Calendar.add(Calendar.MONTH, i);
        if ((test_Calendar.get(Calendar.YEAR) < 1970) || (test_Calendar.get(Calendar.YEAR) > 2100))
            return false;
        // Calendar.add on MONTH clamps the day of month, so January 31 plus one month lands on the
        // last day of February. Only year and month matter to the grid.
        calendar.add(Calendar.MONTH, i);
        ((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));
        rebuildCalendar();
        // Both paths return false; the listeners in onCreate ignore the value.
        return false;
    }


    /** count number of weeks in a showing-month */
    private int countWeeks() {
        // Counts grid rows the same way rebuildCalendar lays them out. It starts at one row and
        // adds one for every further 7 cells, walking day by day from the Sunday on or before the
        // 1st until it steps past the month's last day.
        int weeks_count = 1, i;
        Calendar tCal = Calendar.getInstance();
        tCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        tCal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));

        tCal.set(Calendar.DAY_OF_MONTH, 1);
        tCal.set(Calendar.HOUR_OF_DAY, 1);

        int weekDay = 0, prevMonth = 0, newMonth = 1;
        // weekDay is the 1st's day of week. The lead cells run from Sunday up to the day before
        // the 1st, so none of them matches it; the first matching cell is the 1st itself.
        weekDay = tCal.get(Calendar.DAY_OF_WEEK);
        while (tCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) // move back to the preceding sunday
            tCal.add(Calendar.DATE, -1);
        // The walk needs at most 6 lead days plus 31 month days, which is 37 steps, so the break
        // always comes before the 52-step cap.
        for (i = 0; i < 52; i++) {
            if (tCal.get(Calendar.DAY_OF_WEEK) == weekDay)
                newMonth = 0;

            // A new row starts at each multiple of 7 after the first cell. For a 28-day month
            // starting on Sunday, rows are added at i = 7, 14 and 21, giving 4. For a 31-day month
            // starting on Saturday, the 1st is at i = 6 and the last day at i = 36, so rows at 7
            // to 35 give 6.
            if ((i % 7 == 0) && (i > 0)) {
                weeks_count++;
            }
            prevMonth = tCal.get(Calendar.MONTH);

            tCal.add(Calendar.DATE, 1);
            // The month-change test only runs after the 1st is reached. Stepping from the last
            // lead day (previous month) into the 1st therefore does not end the walk.
            if (newMonth == 0) {
                if (tCal.get(Calendar.MONTH) != prevMonth)
                    break;
            }
        }
        return weeks_count;
    }


    /** prepare and build the complete calendar display */
    private void rebuildCalendar() {
        int dateButton_Margin = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);

        // Horizontal margin of each cell, 1.6 times the dimension. For example, 10 px gives 16 px.
        // The unscaled value is used as row padding.
        int s = (int) (dateButton_Margin * 1.6f); // horizontal margin of a day cell

        TableLayout.LayoutParams tlp1 = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tlp1.setMargins(0, 0, 0, 0);

        TableRow.LayoutParams rlpSquares = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        rlpSquares.setMargins(s, 0, s, 0);
        // Fixed cell size from dimens replaces the WRAP_CONTENT given to the constructor.
        rlpSquares.height = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
        rlpSquares.width = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

        TableRow.LayoutParams rlpEmpty = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        rlpEmpty.setMargins(s, 0, s, 0);
        // Half-height spacer, used by addWeekRow for 5-week months.
        rlpEmpty.height = (int) (this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height) * 0.5f);
        rlpEmpty.width = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

        TableRow tr; // for each week

        /**
         * creates the calendar table including the days-of-week header, 7 columns per week row
         */
        TableLayout table = (TableLayout) findViewById(R.id.month_days_table);
        table.setPadding(this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        // Each rebuild (onStart and every month shift) replaces the grid instead of appending to
        // it.
        table.removeAllViews();

        // highlighted current date
        Calendar today = Calendar.getInstance(); //current date
        // The real current date is saved in TD_* for the today highlight, because the same
        // Calendar object is then reused as the walking cursor.
        int TD_year = today.get(Calendar.YEAR);
        int TD_month = today.get(Calendar.MONTH);
        int TD_day = today.get(Calendar.DATE);

        today.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        today.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        today.set(Calendar.DATE, 1);
        // The hour is also set on the 1st before walking it by whole days.
        today.set(Calendar.HOUR_OF_DAY, 1);

        // Day of week of the 1st. It marks where the month's own cells begin, as in countWeeks.
        int weekDay = today.get(Calendar.DAY_OF_WEEK);

        /** creates the day-of-the-week header at the top of the calendar view */
        tr = new TableRow(getApplicationContext());     // create the days-of-week header
        // The header walks 7 consecutive days from a Sunday, and each label comes from the
        // cursor's actual day of week. This keeps the columns Sun to Sat, matching the grid, which
        // also starts on Sunday.
        today.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        for (int ii = 0; ii < 7; ii++) {
            TextView tv_daytitle = new TextView(getApplicationContext());
            ThemeUtils.applyTextAppearance(activity, tv_daytitle, R.style.dataForm_labelStyle);
            // Content descriptions run "dy0" to "dy6" in column order.
            tv_daytitle.setContentDescription("dy" + ii);

            tv_daytitle.setPadding(0, 0, 0, 0);

            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) //sunday
                tv_daytitle.setTextColor(redColor);
            else
                tv_daytitle.setTextColor(whiteColor);

            tv_daytitle.setGravity(Gravity.CENTER);
            switch (today.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    tv_daytitle.setText(activity.getString(R.string.text_weekday_Sun));
                    break;
                case Calendar.MONDAY:
                    tv_daytitle.setText(activity.getString(R.string.text_weekday_Mon));
                    break;
                case Calendar.TUESDAY:
                    tv_daytitle.setText(activity.getString(R.string.text_weekday_Tue));
                    break;
                case Calendar.WEDNESDAY:
                    tv_daytitle.setText(activity.getString(R.string.text_weekday_Wed));
                    break;
                case Calendar.THURSDAY:
                    tv_daytitle.setText(activity.getString(R.string.text_weekday_Thu));
                    break;
                case Calendar.FRIDAY:
                    tv_daytitle.setText(activity.getString(R.string.text_weekday_Fri));
                    break;
                case Calendar.SATURDAY:
                    tv_daytitle.setText(activity.getString(R.string.text_weekday_Sat));
            }
            // The cursor advances after its day of week is read, so the next label is the
            // following weekday.
            today.add(Calendar.DATE, 1);
            tr.addView(tv_daytitle, rlpSquares);
        }
        table.addView(tr, tlp1);

        /** add a padding row as appropriate (after weekday headers) */
        int prevWeek = countWeeks();	// check how many rows (weeks) in current type of month (4,5,6)
        // Same test as inside addWeekRow; this first spacer sits between the header and the first
        // week.
        if (prevWeek < 6)      // add padding row
            addWeekRow(prevWeek, table, tlp1, rlpSquares, rlpEmpty, dateButton_Margin);

        /** add the date squares *******************************************/
        today.set(Calendar.YEAR, calendar.get(Calendar.YEAR));    // start from the first day in the month
        today.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        today.set(Calendar.DATE, 1);
        today.set(Calendar.HOUR_OF_DAY, 1);

        // step back to first sunday before
        while (today.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            today.add(Calendar.DAY_OF_MONTH, -1);

        // newMonthCell stays 1 for the lead cells before the 1st. Those cells get no text and no
        // listener, and it switches to 0 once the 1st is reached.
        int prevMonth = 0, i, newMonthCell = 1;

        // Same walk as countWeeks, so the rows added here match prevWeek.
        for (i = 0; i < 52; i++) {
            if (today.get(Calendar.DAY_OF_WEEK) == weekDay) // first day of the month reached
                newMonthCell = 0;

            // Every 7 cells the filled row is added to the table and a new one begun. The last,
            // possibly partial, row is added after the loop.
            if ((i % 7) == 0) {
                if (i > 0)
                    table.addView(tr, tlp1);

                tr = new TableRow(getApplicationContext());
                tr.setPadding(dateButton_Margin, dateButton_Margin, dateButton_Margin, dateButton_Margin);
            }
            // The button carries its own date, which the click handler reads back instead of using
            // the cursor.
            DayButton dayButton = new DayButton(getApplicationContext(), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

            ThemeUtils.applyTextAppearance(activity, dayButton, R.style.dataForm_labelStyle);
            dayButton.setPadding(0, 0, 0, 0);

            if (newMonthCell == 0) {

                dayButton.setTextColor(Color.WHITE);
                boolean todayMark = false,
                        selectedDateMark = false;
                if ((today.get(Calendar.YEAR) == TD_year) && (today.get(Calendar.MONTH) == TD_month) && (today.get(Calendar.DAY_OF_MONTH) == TD_day)) {
                    todayMark = true;
                }
                // Matches against the date the caller passed in. When any of y/m/d was missing,
                // the -1 fields match no cell.
                if (today.get(Calendar.YEAR) == selectedYear)
                    if (today.get(Calendar.MONTH) == selectedMonth)
                        if (today.get(Calendar.DAY_OF_MONTH) == selectedDay)
                            selectedDateMark = true;

                /** mark today's date with @drawable res. Mark day availability */
                if (isEnabledWeekday(today.get(Calendar.DAY_OF_WEEK))) {
                    if (todayMark) {
                        dayButton.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.datePickerToday_drawable));
                        dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayButton.setTypeface(null, Typeface.BOLD);
                    } else {
                        dayButton.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.datePickerDay_drawable));
                        dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
                    }
                } else {
                    if (todayMark) {
                        dayButton.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.datePickerDisabledToday_drawable));
                        dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayButton.setTypeface(null, Typeface.BOLD);
                    } else {
                        dayButton.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.datePickerDisabledDay_drawable));
                        dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
                    }
                }

                // The selected date's red bold text overrides the colours above. Its marker
                // background is used only when it is not today, so today keeps its today drawable.
                if (selectedDateMark) {
                    dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textRedColor2));
                    dayButton.setTypeface(null, Typeface.BOLD);
                    if (!todayMark) {
                        if (isEnabledWeekday(today.get(Calendar.DAY_OF_WEEK))) {
                            dayButton.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.datePickerMarker1_drawable));
                        } else
                            dayButton.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.datePickerDisabledMarker1_drawable));
                    }
                }
                dayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        // svi is echoed back so the caller can tell which of its fields opened the
                        // picker.
                        i.putExtra("svi", getIntent().getIntExtra("svi", -1));

                        DayButton btn = (DayButton) v;
                        i.putExtra("y", btn.year);
                        i.putExtra("m", btn.month);
                        i.putExtra("d", btn.day);
                        // fy/fm/fd return the date received at start, unchanged, next to the new
                        // pick.
                        i.putExtra("fy", selectedYear);
                        i.putExtra("fm", selectedMonth);
                        i.putExtra("fd", selectedDay);
                        setResult(RESULT_OK, i);
                        close();
                    }
                });

            } else { // cell outside the shown month
                // Only lead cells reach this branch: the loop breaks right after the month's last
                // day, so the final row is left short rather than filled with next-month cells.
                dayButton.setBackgroundColor(0x00112233);
            }
            dayButton.setGravity(Gravity.CENTER);
            if (newMonthCell == 0)
                dayButton.setText("" + today.get(Calendar.DAY_OF_MONTH));
            tr.addView(dayButton, rlpSquares);
            prevMonth = today.get(Calendar.MONTH);
            today.add(Calendar.DATE, 1);
            // Stops once the cursor has stepped past the month's last day.
            if (newMonthCell == 0) {
                if (today.get(Calendar.MONTH) != prevMonth)
                    break; // prevent following the new month
            }
        }
        // Adds the last row, which the 7-cell check inside the loop never reaches.
        table.addView(tr, tlp1);

        // Second spacer, below the grid, paired with the one above it.
        if (prevWeek < 6)      // add padding row
            addWeekRow(prevWeek, table, tlp1, rlpSquares, rlpEmpty, dateButton_Margin);

        table.refreshDrawableState();
    }

    /**
     * Converts a Calendar DAY_OF_WEEK to the ISO number used in enabledWeekdays and checks whether
     * it is listed. Entries that are not numbers make Integer.parseInt throw
     * NumberFormatException.
     */
    private boolean isEnabledWeekday(int select) {
        // An empty list enables no day.
        if (enabledWeekdays.length() == 0)
            return false;

        String arr[] = enabledWeekdays.split(",");
        for (String c : arr) {
            // Calendar Sunday (1) becomes 8, so select - 1 yields ISO 7. Other days just drop by
            // one, e.g. Calendar Wednesday 4 becomes ISO 3.
            if (select == Calendar.SUNDAY)
                select = 8;
            if (Integer.parseInt(c) == select - 1)
                return true;
        }
        return false;
    }

    private void close() {
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme is applied before the static colours are read from its attributes.
        ThemeUtils.applyDialogTheme(activity);
        whiteColor = ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor);
        redColor = ThemeUtils.getAttrColor(activity, R.attr.textRedColor);

        // Android requires requestWindowFeature to come before setContentView.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        setContentView(R.layout.date_picker_act);

        Intent intent = getIntent();
        selectedYear = intent.getIntExtra("y", -1);
        selectedMonth = intent.getIntExtra("m", -1);
        selectedDay = intent.getIntExtra("d", -1);
        // Only a complete y/m/d moves calendar to the caller's date; otherwise it keeps the
        // current time and the picker opens on this month. Milliseconds are not reset.
        if (selectedYear != -1) {
            if (selectedMonth != -1) {
                if (selectedDay != -1) { // valid date, build the client selected date
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 1);
                    calendar.set(Calendar.YEAR, selectedYear);
                    calendar.set(Calendar.MONTH, selectedMonth);
                    calendar.set(Calendar.DATE, selectedDay);
                }
            }
        }
        ((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));
        // Both arrows share shiftMonth, which tells them apart by view id.
        findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(v);
            }
        });

        findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(v);
            }
        });

        // Returns the current date directly, with the same extras as a grid tap, without changing
        // the shown month.
        findViewById(R.id.go_today_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                Intent i = new Intent();
                i.putExtra("svi", getIntent().getIntExtra("svi", -1));
                i.putExtra("y", cal.get(Calendar.YEAR));
                i.putExtra("m", cal.get(Calendar.MONTH));
                i.putExtra("d", cal.get(Calendar.DATE));
                i.putExtra("fy", selectedYear);
                i.putExtra("fm", selectedMonth);
                i.putExtra("fd", selectedDay);
                setResult(RESULT_OK, i);
                close();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible. calendar is a field, so the month browsed
        // to survives a stop and restart.
        rebuildCalendar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
