package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.absence.AbsenceDb;
import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DbSetup;
import app.absence.EmployeeDb;
import app.absence.PersonRepository;
import app.absence.PriceDao;
import app.absence.PriceLabelUpdater;
import app.absence.ReservationRepository;
import app.absence.RtcTimer;
import app.absence.ServantDao;
import app.absence.ServiceRepository;
import app.absence.ThemeUtils;
import widgets.AppointmentButton;
import widgets.ButtonShape;
import widgets.CacheButton;
import widgets.DateButton;
import widgets.ServiceButton;

public class CalendarHelper {

    /**
     * X of the last ACTION_DOWN on the reservation rows, in that view's own pixels; the long-click
     * handler divides it by the column pitch to find the pressed column. It keeps its old value
     * until the next touch-down.
     */
    static int touchX;

    /**
     * Service id of the row whose button spans the Y of the last touch-down, set by
     * highlightSelectedDate. When the touch falls on no button it keeps the previous value, and
     * the long-click handler opens the dialog for whatever it holds.
     */
    static long selectedResourceId;

    /**
     * Pixel pitch between the tops of the first two visible service rows, set by
     * buildServiceButtons; with one row it is that row's pitch, with none 0. drawGridLines
     * multiplies by it, so the service bar must be built before rows are drawn.
     */
    static int rowHeight;

    /**
     * Last task started by startLoadTask, kept so that one still running can be cancelled when a
     * new refresh starts.
     */
    private static CalendarLoadTask loadTask;

    /**
     * Redraws the date bar for the given date and starts a new asynchronous load; it does nothing
     * when the activity, database, settings or service map is null. Before drawing it hides the
     * detail footer, shows the add button and the employee bar, and stops the running-time timer.
     * srvcs_sort_index is handed unchanged to the date buttons' listeners and to the load task.
     */
    public static void refreshAll(Activity activity, DatabaseHelper db, DbSetup settings, Handler handler, int year, int month, int day, HashMap<Long, Integer> srvcs_sort_index, long employee_id) {

        if ((activity == null) || (db == null) || (settings == null) || (srvcs_sort_index == null)) return;

        activity.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
        activity.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);

        // The cast throws ClassCastException for an activity other than CsAppMl22Activity; the
        // empty catch lets the refresh go on in that case and also when stopTimer itself fails.
        try {
            if (((CsAppMl22Activity) activity).rtcTimer != null) ((CsAppMl22Activity) activity).rtcTimer.stopTimer();
        } catch (Exception e) {
        }

        drawDateButtons(activity, db, settings, handler, srvcs_sort_index, year, month, day, employee_id);

        // Each call starts a fresh task for the new date; startLoadTask cancels one still running
        // from an earlier call first.
        startLoadTask(activity, db, settings, handler, srvcs_sort_index, year, month, day, employee_id);
    }

    /**
     * Replaces the current load task: a task in RUNNING state is cancelled with interruption
     * allowed, then a new one is built with the same arguments plus the leading 3 and executed. A
     * task that is still PENDING or already FINISHED is simply dropped from the field.
     */
    static void startLoadTask(Activity activity, DatabaseHelper db, DbSetup settings, Handler handler, HashMap<Long, Integer> srvcs_sort_index, int year, int month, int day, long employee_id) {

        // cancel(true) interrupts the task's worker thread, and AsyncTask then calls onCancelled
        // instead of onPostExecute for it.
        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING))
            loadTask.cancel(true);

        loadTask = new CalendarLoadTask(3, activity, db, settings, handler, srvcs_sort_index, year, month, day, employee_id);
        loadTask.execute();
    }

    /**
     * Returns every date button to its resting text colour: the today colour for a button built
     * with isToday, the normal day colour for the others. The row-area touch listener calls it for
     * every action other than ACTION_DOWN, which undoes highlightSelectedDate.
     */
    static void resetDateButtonColors(Activity activity) {

        RelativeLayout l_srvcs = activity.findViewById(R.id.srvcs_left_bar_rl);
        for (int x = 0; x < (l_srvcs.getChildCount()); x++) {
            if ((l_srvcs.getChildAt(x) != null) && (l_srvcs.getChildAt(x) instanceof ServiceButton)) {
            }
        }

        // Only the date bar is recoloured; children that are not DateButtons are passed over.
        LinearLayout l_days = activity.findViewById(R.id.date_buttons_ll);
        for (int x = 0; x < (l_days.getChildCount()); x++) {
            if (l_days.getChildAt(x) instanceof DateButton) {
                if (((DateButton) l_days.getChildAt(x)).isToday) {
                    ((DateButton) l_days.getChildAt(x)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                } else {
                    ((DateButton) l_days.getChildAt(x)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                }
            }
        }
    }

    /**
     * Handles a touch-down at (x, y) in the row area. It stores the service whose button spans y,
     * with the edges excluded, in selectedResourceId. It gives the date button spanning x the
     * selected text colour, and the others their today or normal colour. The row-area coordinates
     * are compared against the buttons' positions in their own bars, which line up because both
     * bars use the same row tops and column pitch as the rows.
     */
    static void highlightSelectedDate(Activity activity, int x, int y) {

        RelativeLayout l_srvcs = activity.findViewById(R.id.srvcs_left_bar_rl);
        for (int i = 0; i < (l_srvcs.getChildCount()); i++) {
            if ((l_srvcs.getChildAt(i) != null) && (l_srvcs.getChildAt(i) instanceof ServiceButton)) {
                // A y on the gap between two buttons, or exactly on an edge, matches no button, so
                // the previous selection stays.
                if ((y > ((ServiceButton) l_srvcs.getChildAt(i)).getTop()) && (y < ((ServiceButton) l_srvcs.getChildAt(i)).getBottom())) {
                    selectedResourceId = ((ServiceButton) l_srvcs.getChildAt(i)).resourceId;
                }
            }
        }

        LinearLayout l_days = activity.findViewById(R.id.date_buttons_ll);
        for (int i = 0; i < (l_days.getChildCount()); i++) {
            if (l_days.getChildAt(i) instanceof DateButton) {
                // Example: with 90-px buttons and 10-px margins the third button spans 200 to 290,
                // so x = 250 selects it, while x = 295 lands in a margin and selects none.
                if ((x > ((DateButton) l_days.getChildAt(i)).getLeft()) && (x < ((DateButton) l_days.getChildAt(i)).getRight())) {
                    ((DateButton) l_days.getChildAt(i)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnSelectedTextColor));
                } else {
                    if (((DateButton) l_days.getChildAt(i)).isToday) {
                        ((DateButton) l_days.getChildAt(i)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                    } else {
                        ((DateButton) l_days.getChildAt(i)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                    }
                }
            }
        }
    }

    /**
     * Fills the date bar with one DateButton per column for the view that starts at the given
     * date. In week mode each button stands for one day and shows the day and month over a
     * two-letter weekday; in day mode each shows one hour of the given date, counting from
     * showFromHour. It also writes the header button text. View changes are posted to handler in
     * this order: clear, header, each button, invalidate. Each button gets a
     * DateButtonClickListener that carries its own date, so a tap switches the mode around that
     * date.
     */
    static void drawDateButtons(Activity activity, DatabaseHelper db, DbSetup settings, Handler handler, HashMap<Long, Integer> srvcs_sort_index, int year_param, int month_param, int day_param, long employee_id) {

        // The scale divider defaults to 1 when the preference is missing; widths and margins are
        // divided by it and truncated, so a 90-px width at scale 1.5 becomes 60 px.
        float scale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);

        LinearLayout ll = activity.findViewById(R.id.date_buttons_ll);

        final int w = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_width) / scale);
        final int rm = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin) / scale);

        // Hours, column count and mode are stored as strings in settings; Integer.parseInt throws
        // NumberFormatException when one is not a number, which ends the draw.
        final int time_bar_start_h = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showFromHour)));
        final int time_bar_end_h = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showToHour)));
        final int num_days_on_main_view = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.app_cfg_param_numDaysOnMainView)));

        final int mDaysWeeksValue = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode)));

        // Clearing is posted rather than done here, so it runs before the adds posted further
        // down.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll.removeAllViews();
            }
        });

        int numDaysOnMainView;
        // Day mode has one column per hour between the start and end hours, so 8 to 18 gives 10
        // columns; week mode takes the count from settings. An end hour at or below the start hour
        // gives no columns, and the loop adds nothing.
        if(mDaysWeeksValue == 0) {
            if (mDaysWeeksValue == 0) {
                numDaysOnMainView = time_bar_end_h - time_bar_start_h;
            } else {
                numDaysOnMainView = 0;
            }
        } else {
            numDaysOnMainView = num_days_on_main_view;
        }

        // Today's date is read before shownDate is moved to the requested date. It is used to mark the
        // today button.
        Calendar shownDate = Calendar.getInstance();
        final int year = shownDate.get(Calendar.YEAR);
        final int month = shownDate.get(Calendar.MONTH);
        final int day = shownDate.get(Calendar.DAY_OF_MONTH);

        // The first column is the requested date at showFromHour, zero minutes and one second; the
        // hour only shows in day mode.
        shownDate.set(Calendar.YEAR, year_param);
        shownDate.set(Calendar.MONTH, month_param);
        shownDate.set(Calendar.DAY_OF_MONTH, day_param);
        shownDate.set(Calendar.HOUR_OF_DAY, time_bar_start_h);
        shownDate.set(Calendar.MINUTE, 0);
        shownDate.set(Calendar.SECOND, 1);

        String day_descr = "";
        String day_number = "";
        // The header is the first two letters of the locale's short weekday, the first in upper
        // case and the second in lower, then " - " and the day of month, short month and
        // four-digit year; an English Wednesday starts "We - ". The length check keeps a
        // one-letter weekday name from failing substring(1, 2).
        String header_txt = String.format(Locale.getDefault(), "%ta", shownDate, shownDate).substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", shownDate, shownDate).length() > 1)
            header_txt += String.format(Locale.getDefault(), "%ta", shownDate, shownDate).substring(1, 2).toLowerCase();
        header_txt += " - " + String.format(Locale.getDefault(), "%te %tb %tY", shownDate, shownDate, shownDate);

        final String header_txt_final = header_txt;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) activity.findViewById(R.id.date_buttonH)).setText(header_txt_final);
            }
        });

        // Each pass adds one column, then moves shownDate a day forward in week mode or an hour forward
        // in day mode. Calendar.add rolls over months and years.
        for (int j = 0; j < numDaysOnMainView; j++) {

            // The same two-letter weekday as in the header, taken for this column's date.
            day_descr = String.format(Locale.getDefault(), "%ta", shownDate, shownDate).substring(0, 1).toUpperCase();
            if (String.format(Locale.getDefault(), "%ta", shownDate, shownDate).length() > 1)
                day_descr += String.format(Locale.getDefault(), "%ta", shownDate, shownDate).substring(1, 2).toLowerCase();

            // Compares only date fields with today's date taken above, so in day mode every hour
            // column of today matches and gets the today colour.
            boolean btn_today = shownDate.get(Calendar.YEAR) == year && shownDate.get(Calendar.MONTH) == month && shownDate.get(Calendar.DAY_OF_MONTH) == day;

            // Week-mode text is day and short month with the weekday on a second line; day-mode
            // text is the hour formatted by DateTimeFormats.formatTime. With any other mode value
            // the text stays empty.
            if (mDaysWeeksValue == 1)
                day_number = String.format(Locale.getDefault(), "%te %tb", shownDate, shownDate) + "\n" + day_descr;
            else if (mDaysWeeksValue == 0)
                day_number = "" + DateTimeFormats.formatTime(activity, shownDate);

            final DateButton btn = new DateButton(activity, btn_today);

            // The descriptions number the columns from dateBtn0 upward in drawing order.
            btn.setContentDescription("dateBtn" + j);
            btn.setTextAppearance(activity, R.style.dataForm_labelStyle);
            btn.setText(day_number);

            if (mDaysWeeksValue == 0) btn.setSingleLine();
            else btn.setMaxLines(2);

            btn.setGravity(Gravity.CENTER);

            btn.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

            // At scale 1 the size is only truncated to a whole pixel; otherwise it is divided by
            // 0.75 times the scale, so at scale 2 a 30-px text becomes 20 px.
            if (scale == 1) btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (btn.getTextSize() / scale));
            else btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (btn.getTextSize() / (scale * .75)));

            btn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
            // Sundays get their own background.
            btn.setBackgroundResource(ThemeUtils.getAttrResId(activity, shownDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? R.attr.calDaysBarDay7Btn : R.attr.calDaysBarDayBtn));

            // The today colour replaces the normal colour set just above; resetDateButtonColors
            // and highlightSelectedDate restore the same choice later through isToday.
            if (btn_today) {
                btn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
            }

            // The date is copied out per column because shownDate keeps moving after this listener is
            // created.
            int btnYear = shownDate.get(Calendar.YEAR), btnMonth = shownDate.get(Calendar.MONTH), btnDay = shownDate.get(Calendar.DAY_OF_MONTH);

            // The listener receives the current mode, so a tap flips week to day or day to week
            // around this column's date.
            btn.setOnClickListener(new DateButtonClickListener(mDaysWeeksValue, settings, activity, btnYear, btnMonth, btnDay, handler, db, employee_id, srvcs_sort_index));

            // The MATCH_PARENT width is replaced by the fixed column width w, and the right margin
            // rm makes up the pitch w + rm that drawReservations and drawGridLines use for the
            // rows.
            final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 0, rm, 0);
            llp.width = w;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ll.addView(btn, llp);
                    ll.invalidate();
                }
            });

            if (mDaysWeeksValue == 1) shownDate.add(Calendar.DAY_OF_MONTH, 1);
            else if (mDaysWeeksValue == 0) shownDate.add(Calendar.HOUR_OF_DAY, 1);
        }

        // A last invalidate is queued after every add, so the bar is redrawn once all buttons are
        // in.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll.invalidate();
            }
        });
    }

    /**
     * Rebuilds the left service bar and returns a map from service id to that row's top offset in
     * pixels, which drawReservations uses as each bar's topMargin. Only services whose available
     * flag is non-zero get a row and an entry, in the order ServiceRepository.getAll returns them.
     * It also sets rowHeight, gives every button the widest button's width, makes the row area at
     * least as tall as the bar, and sizes the gap view. Unlike the other drawing methods it
     * changes the bar directly instead of posting to handler; only the gap-view sizing is posted.
     */
    public static HashMap<Long, Integer> buildServiceButtons(final Activity activity, final DatabaseHelper db, final DbSetup settings, final Handler handler, final long employee_id) {

        float scale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);
        HashMap<Long, Integer> srvcs_sort_index = new HashMap<Long, Integer>();

        int res_pos = 0;

        RelativeLayout r = activity.findViewById(R.id.srvcs_left_bar_rl);

        final int minRowHeight = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        int minRowHeight_ = minRowHeight;

        // Above scale 1 the row height is divided by 0.7 times the scale, so 56 px at scale 2
        // becomes 40 px.
        if (scale > 1) minRowHeight_ = (int) (minRowHeight / (scale * .7));

        int vertical_pos = 0;
        int btnTopMargin = 0;

        int btnWidth = 0;

        // Old buttons are removed before the database is read, so a null result leaves the bar
        // empty.
        r.removeAllViews();

        ArrayList<AppointmentRecord> records = ServiceRepository.getAll(activity, db);
        // On a null list the empty map is returned, and rowHeight keeps whatever value the
        // previous build left there.
        if (records == null) {
            return srvcs_sort_index;
        }
        // -1 marks the pitch as not yet measured, so only the first pair of rows sets it.
        rowHeight = -1;
        for (AppointmentRecord resource : records) {
            // Unavailable services are skipped before a position is taken, so they leave no gap in
            // the bar and get no entry in the map.
            if (resource.getValues().getAsInteger(activity.getString(R.string.tc_res_available)) == 0) continue;

            // The entry is the row's top before the pitch is added: the first visible service maps
            // to 0, the second to 47 in the example below, and so on.
            srvcs_sort_index.put(resource.getId(), vertical_pos);

            // the distance between the first two rows gives the row height
            if (res_pos > 0) {
                if (rowHeight == -1) {
                    // btnTopMargin still holds the previous row's top here, so the difference is
                    // minRowHeight_ + margin/2. For example, 42 + 10/2 gives 47.
                    rowHeight = vertical_pos - btnTopMargin;
                }
            }
            btnTopMargin = vertical_pos;

            // The button is the row height minus half the top margin, truncated. With 42 and 10 it
            // is 37 px tall and sits at the row top, which leaves 10 px to the next button at 47.
            RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, minRowHeight_ - (int) (activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * .5f));
            tvp.topMargin = vertical_pos;
            // Adding the row height plus half the margin gives the pitch; integer division drops
            // the last pixel of an odd margin, so a margin of 11 adds 5.
            vertical_pos += minRowHeight_ + (activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin) / 2);

            if (resource.getValues().getAsInteger(activity.getResources().getString(R.string.tc_res_available)) == 0) continue;

            // ServiceButton keeps the service id, which highlightSelectedDate and the click
            // listener below read back.
            Button resBtn = new ServiceButton(activity, resource.getId());

            resBtn.setTextAppearance(activity, R.style.appointment_item_ok_style);

            // A stored colour of -1 means no custom colour, so the default selector drawable and
            // white text are used; otherwise the stored background and text colours are applied.
            if (-1 == resource.getValues().getAsInteger(activity.getString(R.string.tc_res_color))) {
                resBtn.setBackgroundResource(R.drawable.resource_slctr_ds);
                resBtn.setTextColor(Color.WHITE);
            } else {
                resBtn.setBackgroundColor(resource.getValues().getAsInteger(activity.getString(R.string.tc_res_color)));
                resBtn.setTextColor(resource.getValues().getAsInteger(activity.getString(R.string.tc_res_textcolor)));
            }

            resBtn.setMinEms(3);
            resBtn.setText("" + resource.getValues().getAsString(activity.getResources().getString(R.string.tc_res_shortName)));

            // res_pos counts only the buttons actually added, so descriptions run srvcBtn0,
            // srvcBtn1 and on, and res_pos > 0 above means an earlier row exists.
            resBtn.setContentDescription("srvcBtn" + res_pos++);

            resBtn.setSingleLine();
            resBtn.setGravity(Gravity.CENTER);
            resBtn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);

            // Text is scaled the same way as on the date buttons: kept at scale 1, otherwise
            // divided by 0.75 times the scale.
            if (scale == 1) resBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (resBtn.getTextSize() / scale));
            else resBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (resBtn.getTextSize() / (scale * .75f)));

            // Tapping a service fills the shared footer with that service instead of a
            // reservation: its short name in its colours, its note, its price text and, when the
            // child discount is above 0, the discount label followed by the percentage, such as "
            // 15 %". The duration, employee, service-list, resource-name and payment views of the
            // reservation footer are hidden. Any running-time timer is given reservation id -1 and
            // stopped, and its view is emptied and hidden.
            resBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ServiceButton b = (ServiceButton) v;

                    // The service is read again on every tap, so the footer shows the current
                    // database values rather than those from when the bar was built.
                    ContentValues res = ServiceRepository.get(b.resourceId, activity, db);

                    String shortName = res.getAsString(activity.getResources().getString(R.string.tc_res_shortName));
                    String note = res.getAsString(activity.getResources().getString(R.string.tc_res_note));
                    String priceText = PriceDao.getPriceText(b.resourceId, activity, db);

                    String discountText = "";
                    if (res.getAsInteger(activity.getString(R.string.tc_res_child_discount)) > 0) {
                        discountText = activity.getString(R.string.text_ChildDiscountC) + "  " + res.getAsInteger(activity.getString(R.string.tc_res_child_discount)) + " %";
                    }

                    ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText(shortName);
                    ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText("");
                    ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setVisibility(View.GONE);

                    // As on the bar, -1 selects the default drawable, and the text colour is
                    // forced to white to go with it.
                    int bkg = res.getAsInteger(activity.getString(R.string.tc_res_color));
                    int clr = res.getAsInteger(activity.getString(R.string.tc_res_textcolor));
                    if (bkg == -1) {
                        activity.findViewById(R.id.fotter_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                        clr = Color.WHITE;
                    } else {
                        activity.findViewById(R.id.fotter_btn).setBackgroundColor(bkg);
                    }

                    ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(clr);

                    ((TextView) activity.findViewById(R.id.fotter_cu_name)).setText(note);
                    ((TextView) activity.findViewById(R.id.fotter_employee_name)).setVisibility(View.GONE);
                    ((TextView) activity.findViewById(R.id.fotter_text)).setText(priceText);
                    ((TextView) activity.findViewById(R.id.fotter_text2)).setText(discountText);

                    activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);

                    ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);

                    ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setText("");
                    ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setVisibility(View.GONE);

                    // As in refreshAll, a failed cast or timer call is swallowed so the footer is
                    // still shown.
                    try {
                        if (((CsAppMl22Activity) activity).rtcTimer != null) {
                            ((CsAppMl22Activity) activity).rtcTimer.setReservationId(-1L);
                            ((CsAppMl22Activity) activity).rtcTimer.stopTimer();
                        }
                    } catch (Exception e) {
                    }

                    ((TextView) activity.findViewById(R.id.rsv_rtc_duration_btn)).setText("");
                    ((TextView) activity.findViewById(R.id.rsv_rtc_duration_btn)).clearAnimation();
                    ((TextView) activity.findViewById(R.id.rsv_rtc_duration_btn)).setVisibility(View.GONE);

                    // showFooter also sets the footer's height from calInfoFotter_height before it
                    // shows it.
                    CalendarHelper.showFooter(activity);

                }
            });

            // The button is added before it is measured, so getLayoutParams below returns the tvp
            // given here.
            r.addView(resBtn, tvp);

            ViewGroup.LayoutParams lp = resBtn.getLayoutParams();
            // Measuring with UNSPECIFIED lets each button take its natural text width, and the
            // widest one is kept so all buttons can be given it.
            resBtn.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.UNSPECIFIED));

            if (btnWidth < resBtn.getMeasuredWidth()) btnWidth = resBtn.getMeasuredWidth();
        }
        // with a single visible row the pitch is that row's own
        if (rowHeight == -1) rowHeight = vertical_pos - btnTopMargin;

        ViewGroup.LayoutParams lp = r.getLayoutParams();
        // The bar is measured once all buttons are in; its measured width sizes the gap view
        // below, and drawReservations later reads its measured height for the absence overlays.
        r.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.UNSPECIFIED));

        RelativeLayout l_rows = activity.findViewById(R.id.reservation_rows_rl);
        // The row area is made at least as tall as the bar, so the rows cover every service row.
        l_rows.setMinimumHeight(r.getMeasuredHeight());

        // Raising every button to the widest measured width gives the bar one even column.
        for (int i = 0; i < (r.getChildCount()); i++) if (r.getChildAt(i) instanceof Button) ((Button) r.getChildAt(i)).setMinWidth(btnWidth);

        final int mDaysWeeksValue = Integer.parseInt(DbSetup.readConfigValue(activity, activity.getString(R.string.appParam_dayOrWeeksMode)));

        final int menu_button_padding = activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding);

        final int menu_button_padding_final;
        if (scale > 1) menu_button_padding_final = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding) / (scale * .7f));
        else menu_button_padding_final = menu_button_padding;

        // Day mode pads the gap view with the dialog button padding, and week mode with the
        // calendar menu padding, which is divided by 0.7 times the scale above scale 1.
        int gp = mDaysWeeksValue == 0 ? activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) : menu_button_padding_final;
        final int gp_final = gp;

        // The count is taken outside the runnable, so the posted code sees the size at build time.
        final int srvcs_count = srvcs_sort_index.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.gap_view1).setPadding(gp_final, gp_final, gp_final, gp_final);
                // With no visible services, the gap view is two file-icon widths minus the padding
                // and the bar is forced to two icon widths; otherwise the gap view follows the
                // bar's measured width minus the padding.
                if (srvcs_count == 0) {
                    activity.findViewById(R.id.gap_view1).getLayoutParams().width = (activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth) * 2) - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                    r.getLayoutParams().width = (activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth) * 2);
                } else {
                    activity.findViewById(R.id.gap_view1).getLayoutParams().width = r.getMeasuredWidth() - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                }
                activity.findViewById(R.id.gap_view1).invalidate();
            }
        });

        return srvcs_sort_index;
    }

    /**
     * Rebuilds the strip of reservations in APPOINTMENT_STATE_IN_CACHE as single-line CacheButtons
     * with servant backgrounds. Tapping one marks it as the only selected one and shows its
     * details in the footer with the cache styling; a long press opens the activity's
     * cached-reservation menu. The clear and each button add are posted to handler, so they apply
     * in that order.
     */
    public static void drawCacheQueue(final Activity activity, final DatabaseHelper db, DbSetup settings, final Handler handler) {

        final Resources resources = activity.getResources();

        final LinearLayout ll = activity.findViewById(R.id.cache_layout);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ll.removeAllViews();
            }
        });

        // The clear is already queued before this query, so a null result leaves the strip empty.
        ArrayList<AppointmentRecord> record_array = ReservationRepository.queryByUserAndService(-9999L, -9999L, activity, db, -1L, -1L, activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
        if (record_array == null) {
            return;
        }

        // Buttons are 60 % of the appointment item's minimum width, so 200 becomes 120 px, and the
        // side margins are a fixed 5 px with no scaling.
        final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) * .6f), activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
        llp.leftMargin = 5;
        llp.rightMargin = 5;

        int pos = 0;

        // The label option decides below whether the title, the persons' names or the servant name
        // is shown.
        int use_label_options = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));

        String title;
        String label_text = "";
        String servant_name = "";

        final HashMap<Long, Integer> servant_colors = ServantDao.getIconMap(activity, db);

        for (AppointmentRecord reservation : record_array) {

            final CacheButton resBtn = new CacheButton(activity, reservation.getId());

            label_text = "";

            // Person labels are "Surname Name" joined by ", "; the space is added only when both
            // parts are non-empty, and ids with no stored person are skipped.
            ArrayList<Long> opt_users = ReservationRepository.parseIds(reservation.getValues().getAsString(resources.getString(R.string.tc_rsv_persons_list)));
            for (Long user_id : opt_users) {
                ContentValues person = PersonRepository.getPerson(user_id, activity, db);
                if (person == null) continue;

                if (label_text.length() > 0) label_text += ", ";

                if (person.getAsString(resources.getString(R.string.tc_user_surname)).length() > 0) {
                    label_text += person.getAsString(resources.getString(R.string.tc_user_surname));
                    if (!person.getAsString(resources.getString(R.string.tc_user_name)).isEmpty())
                        label_text += " ";
                }

                if (!person.getAsString(resources.getString(R.string.tc_user_name)).isEmpty())
                    label_text += person.getAsString(resources.getString(R.string.tc_user_name));
            }

            // When no servant values are found, the servant name stays empty. Surname and name are
            // joined without a separator.
            servant_name = "";
            ContentValues sv = ServantDao.getServantValues(reservation.getValues().getAsLong(resources.getString(R.string.tc_rsv_group_dbId)), activity, db);
            if (sv != null) {
                servant_name = sv.getAsString(activity.getString(R.string.tc_servant_surname))
                        + sv.getAsString(activity.getString(R.string.tc_servant_name));
            }

            // With the title option a non-empty title wins, then the person names, then the
            // servant name. With the name option the person names are shown, or the servant name
            // when there are none. Any other option always shows the servant name.
            if (use_label_options == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                title = reservation.getValues().getAsString(resources.getString(R.string.tc_reservation_title));
                if (title.length() == 0) {
                    if (label_text.length() == 0) label_text = servant_name;
                } else {
                    label_text = title;
                }
            } else if (use_label_options == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                if (label_text.length() == 0) {
                    label_text = servant_name;
                }
            } else {
                label_text = servant_name;
            }

            resBtn.setTextAppearance(activity, R.style.cache_queue_item_style);

            // The background drawable is looked up in the servant icon map by the reservation's
            // group id.
            resBtn.setBackgroundResource(servant_colors.get(reservation.getValues().getAsLong(resources.getString(R.string.tc_rsv_group_dbId))));
            resBtn.setContentDescription("cacheApptBtn" + pos++);

            resBtn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1, activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1);
            resBtn.setMaxLines(1);
            resBtn.setSingleLine();
            resBtn.setEllipsize(TextUtils.TruncateAt.END);

            // The text is set inside the posted runnable together with the add; t is a final copy
            // because label_text is reused for the next reservation.
            final String t = label_text;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resBtn.setText(t);
                    ll.addView(resBtn, llp);
                }
            });

            resBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every child is reset to the normal strip colour and unselected, then only
                    // the tapped one turns yellow and selected. The casts rely on the strip
                    // holding only CacheButtons.
                    View vx;
                    for (int i = 0; i < (ll.getChildCount()); i++) {
                        vx = ll.getChildAt(i);
                        ((CacheButton) vx).setTextColor(0xffece5fa);
                        ((CacheButton) vx).selected = false;
                    }
                    CacheButton resBtn = ((CacheButton) v);
                    resBtn.setTextColor(Color.YELLOW);
                    resBtn.selected = true;
                    // true makes showAppointmentFooter use the yellow cache styling for the start
                    // time and the service line.
                    CalendarHelper.showAppointmentFooter(activity, db, v, true);
                }
            });

            resBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    ((CsAppMl22Activity) activity).showCachedReservationMenuPopup(v);

                    // Returning false leaves the long press unconsumed, so the click listener also
                    // runs when the finger lifts, which selects the button and shows its footer.
                    return false;
                }
            });
        }
    }

    /**
     * Draws the row area for the range that starts at the given date: grid lines, absence overlays
     * for the selected employee, and one AppointmentButton per reservation in the OK state, with
     * optional bell and SMS icons and a text label. Each bar's row comes from srvcs_sort_index,
     * and its x position and width come from its time within the range, at one column pitch per
     * day or per hour. It also installs the touch and long-press handlers that open the free-place
     * dialog at the pressed column and row. It returns early only when activity, db or settings is
     * null.
     */
    public static void drawReservations(Activity activity, DatabaseHelper db, DbSetup settings, Handler handler, HashMap<Long, Integer> srvcs_sort_index, int year, int month, int day, long employee_id) {

        if ((activity == null) || (db == null) || (settings == null)) return;

        float scale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);

        final int time_bar_start_h = Integer.parseInt(settings.getConfigValue(activity.getResources().getString(R.string.appParam_showFromHour)));
        final int time_bar_end_h = Integer.parseInt(settings.getConfigValue(activity.getResources().getString(R.string.appParam_showToHour)));
        final int num_days_on_main_view = Integer.parseInt(settings.getConfigValue(activity.getResources().getString(R.string.app_cfg_param_numDaysOnMainView)));

        final int mDaysWeeksValue = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode)));
        final int numDaysOnMainView;
        if(mDaysWeeksValue == 0) {
            if (mDaysWeeksValue == 0) {
                numDaysOnMainView = time_bar_end_h - time_bar_start_h;
            } else {
                numDaysOnMainView = 0;
            }
        } else {
            numDaysOnMainView = num_days_on_main_view;
        }

        // length of one column: a day in week mode, an hour in day mode
        final long time_of_min_unit;
        if (mDaysWeeksValue == 1) time_of_min_unit = 1000L * 60L * 60L * 24L;
        else if (mDaysWeeksValue == 0) time_of_min_unit = 1000L * 60L * 60L * 1L;
        else time_of_min_unit = -1L;

        final Resources resources = activity.getResources();

        // btnWidth_ + btnMargin_ is the column pitch that drawDateButtons and drawGridLines also
        // use; all three divide by the same scale, so the bars line up with the date bar.
        final int btnWidth_ = (int) (resources.getDimensionPixelSize(R.dimen.main_view_date_btn_width) / scale);
        final int btnMargin_ = (int) (resources.getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin) / scale);

        final int btnWidth1_ = (int) (resources.getDimensionPixelSize(R.dimen.main_view_srvc_btn_width) / scale);
        final int topMargin = (int) (resources.getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) / scale);

        // This is worked out the same way as minRowHeight_ in buildServiceButtons but without its
        // half-margin cut, so the bars are half a top margin taller than the service buttons, for
        // example 42 against 37 px.
        int btnHeight = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        if (scale > 1) btnHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / (scale * .7));

        final int btnHeight_ = btnHeight;

        final RelativeLayout l_srvcs = activity.findViewById(R.id.srvcs_left_bar_rl);
        final RelativeLayout l_rows = activity.findViewById(R.id.reservation_rows_rl);

        // Grid lines come first because drawGridLines posts l_rows.removeAllViews; everything
        // posted after it lands in a freshly cleared area.
        drawGridLines(activity, settings, handler, srvcs_sort_index.size(), scale);

        LinearLayout.LayoutParams v_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v_lp.topMargin = topMargin;
        v_lp.height = btnHeight_;
        v_lp.width = LinearLayout.LayoutParams.MATCH_PARENT;

        // With no services at all, a blank placeholder the size of a service button is added to
        // the service bar.
        ContentValues[] resource_sql = new ServiceRepository(activity, db).getAll();
        if (resource_sql == null) resource_sql = new ContentValues[0];

        if (resource_sql.length == 0) {

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = topMargin;
            llp.height = btnHeight_;
            llp.width = btnWidth1_;

            View v = new View(activity);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    l_srvcs.addView(v, llp);
                }
            });
        }

        // The touch listener only records the position and recolours; returning false passes the
        // event on, so the view's own handling can still detect the long press below.
        l_rows.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CalendarHelper.touchX = (int) event.getX();
                    CalendarHelper.highlightSelectedDate(activity, (int) event.getX(), (int) event.getY());
                } else {
                    CalendarHelper.resetDateButtonColors(activity);
                }

                return false;
            }
        });

        l_rows.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // This is the column under the last touch-down: with a 100-px pitch, x = 250 gives
                // column 2, which is two days after the start date in week mode or two hours after
                // showFromHour in day mode.
                int dayFromX = CalendarHelper.touchX / (btnWidth_ + btnMargin_);

                Calendar clickAddCalendar = Calendar.getInstance();
                // The start date captured at draw time is used, not today, and minutes are zeroed,
                // so the dialog always starts on a whole hour.
                clickAddCalendar.set(Calendar.YEAR, year);
                clickAddCalendar.set(Calendar.MONTH, month);
                clickAddCalendar.set(Calendar.DAY_OF_MONTH, day);
                clickAddCalendar.set(Calendar.MINUTE, 0);
                clickAddCalendar.set(Calendar.SECOND, 1);
                if (mDaysWeeksValue == 1) {
                    clickAddCalendar.add(Calendar.DAY_OF_MONTH, dayFromX);
                    clickAddCalendar.set(Calendar.HOUR_OF_DAY, time_bar_start_h);
                } else {
                    clickAddCalendar.set(Calendar.HOUR_OF_DAY, time_bar_start_h);
                    clickAddCalendar.add(Calendar.HOUR_OF_DAY, dayFromX);
                }

                // The service comes from the row picked at touch-down; when no such service
                // exists, the long press ends without a dialog.
                final ContentValues resource = ServiceRepository.get(CalendarHelper.selectedResourceId, activity, db);
                if (resource == null) return false;

                final Calendar calendarFinal = clickAddCalendar;

                // The dialog is opened through handler with the computed date and hour, minute 0,
                // the service id and its short name.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CsAppMl22Activity) activity).showFreePlaceDialog(v,
                                calendarFinal.get(Calendar.YEAR),
                                calendarFinal.get(Calendar.MONTH),
                                calendarFinal.get(Calendar.DAY_OF_MONTH),
                                calendarFinal.get(Calendar.HOUR_OF_DAY),
                                calendarFinal.get(Calendar.MINUTE),
                                CalendarHelper.selectedResourceId,
                                resource.getAsString(activity.getString(R.string.tc_res_shortName)));
                    }
                });

                return false;
            }
        });

        // Range start is the requested date at showFromHour, or midnight in week mode. Range end
        // is showToHour of that date in day mode, and 23:55 of that date moved numDaysOnMainView
        // days later in week mode.
        Calendar calendar_a = Calendar.getInstance();
        calendar_a.set(Calendar.YEAR, year);
        calendar_a.set(Calendar.MONTH, month);
        calendar_a.set(Calendar.DAY_OF_MONTH, day);
        calendar_a.set(Calendar.HOUR_OF_DAY, time_bar_start_h);
        calendar_a.set(Calendar.MINUTE, 0);
        calendar_a.set(Calendar.SECOND, 1);

        Calendar calendar_b = Calendar.getInstance();
        calendar_b.set(Calendar.YEAR, year);
        calendar_b.set(Calendar.MONTH, month);
        calendar_b.set(Calendar.DAY_OF_MONTH, day);
        calendar_b.set(Calendar.HOUR_OF_DAY, 23);
        calendar_b.set(Calendar.MINUTE, 55);
        calendar_b.set(Calendar.SECOND, 1);

        if (mDaysWeeksValue == 1) {
            calendar_b.add(Calendar.DAY_OF_MONTH, numDaysOnMainView);
            calendar_a.set(Calendar.HOUR_OF_DAY, 0);
        } else if (mDaysWeeksValue == 0) {
            calendar_b.set(Calendar.HOUR_OF_DAY, time_bar_end_h);
            calendar_b.set(Calendar.MINUTE, 0);
        }

        // Both range ends are turned into timestamps here, before calendar_a is reused for the
        // absence dates below.
        long prikaz_od_tsmp = calendar_a.getTimeInMillis();
        long prikaz_do_tsmp = calendar_b.getTimeInMillis();

        // Only reservations in the OK state are read for the range; the test further down still
        // checks each one's trimmed times.
        ArrayList<AppointmentRecord> reservations = ReservationRepository.findByStateInRange(activity, db, resources.getInteger(R.integer.APPOINTMENT_STATE_OK), prikaz_od_tsmp, prikaz_do_tsmp);
        if (reservations == null) reservations = new ArrayList<>();

        Calendar reservation_date = Calendar.getInstance();

        // absences of the selected employee are drawn as shaded overlays
        if (employee_id != -1L) {

            // Each absence carries its year, month and day under the keys y, m and d.
            ArrayList<ContentValues> absences = AbsenceDb.getDailyAbsences(employee_id, prikaz_od_tsmp, prikaz_do_tsmp, activity, db);
            for (ContentValues abs : absences) {

                // set(y, m, d) keeps calendar_a's hour, which is 0 in week mode, so an absence
                // date falls on a column start.
                calendar_a.set(abs.getAsInteger("y"), abs.getAsInteger("m"), abs.getAsInteger("d"));
                long t_ = calendar_a.getTimeInMillis();

                // This is the absence's column: in week mode a date two days after the start gives
                // p = 2 and a left offset of two pitches. The float result is truncated toward
                // zero.
                int p = (int) (((float) (t_ - prikaz_od_tsmp)) / time_of_min_unit);

                View absence_view = new View(activity);
                absence_view.setBackgroundColor(0x7a777777);
                absence_view.setPadding(1, 1, 1, 1);

                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // In week mode an overlay covers one column for the bar's full measured height,
                // which is the measure buildServiceButtons takes; in day mode it spans every
                // column from 1 px in.
                if (mDaysWeeksValue == 1) {

                    rp.width = btnWidth_;
                    rp.height = l_srvcs.getMeasuredHeight();
                    rp.leftMargin = p * (btnWidth_ + btnMargin_);
                } else if (mDaysWeeksValue == 0) {

                    rp.width = numDaysOnMainView * (btnWidth_ + btnMargin_);
                    rp.height = activity.findViewById(R.id.srvcs_left_bar_rl).getMeasuredHeight();
                    rp.leftMargin = 1;
                }

                final RelativeLayout.LayoutParams final_rp = rp;
                final View final_v = absence_view;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l_rows.addView(final_v, final_rp);
                    }
                });

                // in day mode one overlay covers the whole view
                if (mDaysWeeksValue == 0) {
                    break;
                }
            }
        }

        int use_label_options = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));

        final float rmdIcon_txtWidth_ = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * 1.0f) / scale;

        final HashMap<Long, Integer> servant_const_ids = ServantDao.getConstIdMap(activity, db);
        final HashMap<Long, String> servant_names = ServantDao.getNameMap(activity, db);

        int t;

        int res_pos = 0;

        // colors keep the values of the previous reservation when the group is unknown
        int bckgrd = -1;
        int servnt_color = -1;
        int border_color = -1;
        int selector_res = -1;

        RelativeLayout.LayoutParams active_lp;

        String serv_label;
        int servnt_const_id;

        String title;
        String label_text;

        ArrayList<Long> opt_users;

        for (AppointmentRecord reservation : reservations) {

            // With an employee selected, other employees' reservations are skipped; -1 shows
            // everyone's.
            if ((employee_id != -1L) && (employee_id != reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id)))) {
                continue;
            }

            long vrijeme_pocetka = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs));
            long trajanje_ms = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs));

            // shrink by three minutes on both ends so neighbouring reservations don't touch
            long odVrijeme = vrijeme_pocetka + (3 * 60 * 1000);
            // The drawn length is the duration less three minutes, so the bar runs from three
            // minutes after the start to the end itself; posljednjeVrijeme, three minutes before
            // the end, is used only for the range and cut tests.
            long prikaz_trajanje_ms = trajanje_ms - (3 * 60 * 1000);
            long posljednjeVrijeme = vrijeme_pocetka + trajanje_ms - (3 * 60 * 1000);

            // In day mode, when a reservation ends exactly at hour 0 minute 0, four more minutes
            // are taken off, so both the drawn end and posljednjeVrijeme fall four minutes before
            // midnight.
            if (mDaysWeeksValue == 0) {
                reservation_date.setTimeInMillis(odVrijeme + prikaz_trajanje_ms);
                if ((reservation_date.get(Calendar.HOUR_OF_DAY) == 0) && (reservation_date.get(Calendar.MINUTE) == 0)) {
                    prikaz_trajanje_ms -= (4 * 60 * 1000);
                    posljednjeVrijeme = odVrijeme + prikaz_trajanje_ms;
                }
            }

            // Reservations whose trimmed span lies wholly before or wholly after the range are
            // skipped; ones that overlap it only in part are cut below.
            if ((posljednjeVrijeme < prikaz_od_tsmp) || (odVrijeme > prikaz_do_tsmp)) continue;

            label_text = "";

            opt_users = ReservationRepository.parseIds(reservation.getValues().getAsString(resources.getString(R.string.tc_rsv_persons_list)));
            for (Long user_id : opt_users) {
                ContentValues person = PersonRepository.getPerson(user_id, activity, db);
                if (person == null) continue;

                if (label_text.length() > 0) label_text += ", ";

                if (person.getAsString(resources.getString(R.string.tc_user_surname)).length() > 0) {
                    label_text += person.getAsString(resources.getString(R.string.tc_user_surname));
                    if (!person.getAsString(resources.getString(R.string.tc_user_name)).isEmpty())
                        label_text += " ";
                }

                if (!person.getAsString(resources.getString(R.string.tc_user_name)).isEmpty())
                    label_text += person.getAsString(resources.getString(R.string.tc_user_name));
            }

            // The servant's constant id and label are looked up by the reservation's group id; the
            // constant id picks the colour set further down.
            servnt_const_id = servant_const_ids.get(reservation.getValues().getAsLong(resources.getString(R.string.tc_rsv_group_dbId)));
            serv_label = servant_names.get(reservation.getValues().getAsLong(resources.getString(R.string.tc_rsv_group_dbId)));

            long sifra = reservation.getValues().getAsLong(resources.getString(R.string.tc_reservation_srvc_id));

            // A service with no entry, such as an unavailable one that got no row, is not drawn;
            // otherwise t is its row's top offset in pixels.
            if (srvcs_sort_index.containsKey(sifra)) {
                t = srvcs_sort_index.get(sifra);
            } else {
                continue;
            }

            if (t > (999000)) {
                continue;
            }
            if (t < 0) {
                continue;
            }

            reservation_date.setTimeInMillis(odVrijeme + prikaz_trajanje_ms);

            ButtonShape shape = ButtonShape.SQUARE;

            RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            btnLp.height = btnHeight_;

            btnLp.topMargin = 0;
            btnLp.bottomMargin = 0;

            int h;

            float time_of_min_unit__ = time_of_min_unit;

            // Time is turned into pixels as a fraction of one column length times the pitch. In
            // day mode with a 100-px pitch, a one-hour reservation that starts two hours into the
            // range begins drawing two hours three minutes in, so left is about 205 px and width
            // about 57/60 of 100, or 95 px.
            h = (int) ((prikaz_trajanje_ms / time_of_min_unit__) * ((float) (btnWidth_ + btnMargin_)));

            int leftMargin = (int) (((odVrijeme - prikaz_od_tsmp) / time_of_min_unit__) * ((float) (btnWidth_ + btnMargin_)));
            btnLp.leftMargin = leftMargin + 0;

            // A bar spanning the whole range fills every column from 0 with both ends cut. One
            // starting inside the range and running past its end is stretched to half a column
            // beyond the last column: 10 columns at a 100-px pitch with left 905 give 1000 − 905 +
            // 50 = 145 px. One starting before the range is handled in the last branch, and any
            // other bar stays square.
            if ((odVrijeme < prikaz_od_tsmp) && (posljednjeVrijeme > prikaz_do_tsmp)) {
                h = numDaysOnMainView * (btnWidth_ + btnMargin_);
                btnLp.leftMargin = 0;
                shape = ButtonShape.SQUARE_LR_CUT;
            } else if (odVrijeme >= prikaz_od_tsmp) {
                if (posljednjeVrijeme > prikaz_do_tsmp) {
                    shape = ButtonShape.SQUARE_RIGHT_CUT;
                    h = numDaysOnMainView * (btnWidth_ + btnMargin_) - btnLp.leftMargin + (btnWidth_ + btnMargin_) / 2;
                }
            } else {
                shape = ButtonShape.SQUARE_LEFT_CUT;
                // The part before the range is turned into pixels and removed, so a bar starting
                // half a column early loses 50 px at a 100-px pitch and is drawn from 0.
                h = h - (int) (((float) prikaz_od_tsmp - (float) odVrijeme) / time_of_min_unit__ * (float) (btnWidth_ + btnMargin_));
                btnLp.leftMargin = 0;
            }

            // The left offset moves back by twice the dialog button padding and is clamped at 0;
            // the width is set between the two steps but does not depend on them.
            btnLp.leftMargin = btnLp.leftMargin - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
            btnLp.width = h;
            btnLp.leftMargin = btnLp.leftMargin - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
            if (btnLp.leftMargin < 0) btnLp.leftMargin = 0;

            // Each of the fifteen servant constants picks its own background, light and border
            // colours and selector drawable.
            if (servnt_const_id == resources.getInteger(R.integer.SERVANT1_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group1_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group1_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group1_borderColor);
                selector_res = R.drawable.service1_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT2_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group2_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group2_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group2_borderColor);
                selector_res = R.drawable.service2_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT3_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group3_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group3_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group3_borderColor);
                selector_res = R.drawable.service3_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT4_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group4_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group4_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group4_borderColor);
                selector_res = R.drawable.service4_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT5_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group5_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group5_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group5_borderColor);
                selector_res = R.drawable.service5_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT6_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group6_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group6_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group6_borderColor);
                selector_res = R.drawable.service6_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT7_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group7_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group7_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group7_borderColor);
                selector_res = R.drawable.service7_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT8_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group8_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group8_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group8_borderColor);
                selector_res = R.drawable.service8_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT9_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group9_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group9_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group9_borderColor);
                selector_res = R.drawable.service9_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT10_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group10_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group10_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group10_borderColor);
                selector_res = R.drawable.service10_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT11_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group11_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group11_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group11_borderColor);
                selector_res = R.drawable.service11_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT12_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group12_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group12_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group12_borderColor);
                selector_res = R.drawable.service12_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT13_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group13_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group13_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group13_borderColor);
                selector_res = R.drawable.service13_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT14_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group14_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group14_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group14_borderColor);
                selector_res = R.drawable.service14_selector;
            } else if (servnt_const_id == resources.getInteger(R.integer.SERVANT15_CONST_ID)) {
                bckgrd = ContextCompat.getColor(activity, R.color.cu_group15_hColor);
                servnt_color = ContextCompat.getColor(activity, R.color.cu_group15_lColor);
                border_color = ContextCompat.getColor(activity, R.color.cu_group15_borderColor);
                selector_res = R.drawable.service15_selector;
            }

            // The button is built with its shape, its final width and height, the scale and the
            // colour set picked above.
            final AppointmentButton btn = new AppointmentButton(activity, reservation.getId(), shape, btnLp.width, btnLp.height, scale, bckgrd, servnt_color, border_color, selector_res);

            btn.setContentDescription("viewApptBtn" + res_pos++);

            // The row top is applied only now, after the cut calculation, and the icons and label
            // below take it as their base.
            btnLp.topMargin = t;

            final RelativeLayout.LayoutParams final_lp = btnLp;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    l_rows.addView(btn, final_lp);
                }
            });

            // A tap shows this reservation in the footer with white styling; a long press opens
            // the activity's reservation menu, and because it returns false the tap follows as
            // well.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAppointmentFooter(activity, db, view, false);
                }
            });

            btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    ((CsAppMl22Activity) activity).showAppointmentSimpleMenuPopup(view);

                    return false;
                }
            });

            // A reminder mode above -1 adds a bell icon offset by 1.8 top margins down and 2.6
            // across from the bar's top-left corner, with both sides divided by 0.7 times the
            // scale above scale 1.
            if (reservation.getValues().getAsInteger(resources.getString(R.string.tc_reminder_mode)) > (-1)) {

                int rmd_midSize = resources.getDimensionPixelSize(R.dimen.rmdIcon_size);
                int rmd_midSize_h = resources.getDimensionPixelSize(R.dimen.rmdIcon_size);

                RelativeLayout.LayoutParams rp_icon = new RelativeLayout.LayoutParams(rmd_midSize, rmd_midSize_h);
                if (scale > 1f) {
                    rp_icon.width = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) / (scale * .7f));
                    rp_icon.height = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) / (scale * .7f));
                }

                rp_icon.topMargin = btnLp.topMargin + (int) (resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * 1.8);
                rp_icon.leftMargin = btnLp.leftMargin + (int) (resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * 2.6);

                // In week mode a shown span under seven hours makes a narrow bar, so the icon
                // width drops to 70 %, for example from 24 to 16 px.
                if ((mDaysWeeksValue == 1)) {
                    if (prikaz_trajanje_ms < (1000L * 60L * 60L * 7L)) {
                        rp_icon.width = (int) (rp_icon.width * .7);
                    }
                }

                final ImageView iw = new ImageView(activity);
                iw.setImageResource(R.drawable.bell);
                iw.setBackgroundColor(0x16000000);

                final RelativeLayout.LayoutParams final_rp_icon = rp_icon;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l_rows.addView(iw, final_rp_icon);
                    }
                });
            }

            // the label is positioned relative to the sms icon when there is one, else to the button;
            // its width always comes from the button
            if (reservation.getValues().getAsInteger(resources.getString(R.string.tc_sms_reminder_mode)) > (-1)) {
                // The SMS icon is 70 % of the bell's size, so 24 becomes 16 px, and it sits 1.5
                // dialog paddings in from the bar's left edge.
                RelativeLayout.LayoutParams rp_sms_icon = new RelativeLayout.LayoutParams((int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * .7f), (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * .7f));

                if (scale > 1f) {
                    rp_sms_icon.width = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * .7f / (scale * .7f));
                    rp_sms_icon.height = (int) (resources.getDimensionPixelSize(R.dimen.rmdIcon_size) * .7f / (scale * .7f));
                }

                rp_sms_icon.topMargin = btnLp.topMargin + (int) (resources.getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset) + resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * 1.0 / scale);
                active_lp = rp_sms_icon;
                rp_sms_icon.leftMargin = btnLp.leftMargin + (int) (resources.getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1.5);

                if ((mDaysWeeksValue == 1)) {
                    if (prikaz_trajanje_ms < (1000L * 60L * 60L * 7L)) {
                        rp_sms_icon.width = (int) (rp_sms_icon.width * .7);
                    }
                }

                final ImageView sms_view = new ImageView(activity);
                sms_view.setImageResource(R.drawable.auto_sms_gray);

                final RelativeLayout.LayoutParams final_sms_lp = rp_sms_icon;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l_rows.addView(sms_view, final_sms_lp);
                    }
                });
            } else {
                active_lp = btnLp;
            }

            TextView txtview = new TextView(activity);

            txtview.setTextAppearance(activity, R.style.appointment_item_ok_style);

            txtview.setTextColor(Color.WHITE);
            txtview.setSingleLine();

            // The label text is scaled like the other buttons: kept at scale 1, otherwise divided
            // by 0.75 times the scale.
            if (scale == 1) txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (txtview.getTextSize() / scale));
            else txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (txtview.getTextSize() / (scale * .75f)));

            RelativeLayout.LayoutParams rp_txt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The label top is the reference's top plus the top margin and the label offset,
            // divided by the scale, or by 0.7 times the scale when the scale is not 1.
            if (scale == 1) rp_txt.topMargin = active_lp.topMargin + (int) ((resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) + resources.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset)) / scale);
            else rp_txt.topMargin = active_lp.topMargin + (int) ((resources.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) + resources.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset)) / (scale * .7f));

            rp_txt.leftMargin = active_lp.leftMargin;
            rp_txt.leftMargin += resources.getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2;

            rp_txt.alignWithParent = false;

            // With either icon present the label moves right by the icon width; rmdIcon_txtWidth_
            // already divides by the scale, so at any scale other than 1 the shift works out to
            // 0.8 of the unscaled icon size.
            if ((reservation.getValues().getAsInteger(resources.getString(R.string.tc_reminder_mode)) > (-1)) || (reservation.getValues().getAsInteger(resources.getString(R.string.tc_sms_reminder_mode)) > (-1))) {
                if (scale == 1) rp_txt.leftMargin += rmdIcon_txtWidth_;
                else rp_txt.leftMargin += .8f * scale * rmdIcon_txtWidth_;
            }

            rp_txt.width = btnLp.width;

            if ((reservation.getValues().getAsInteger(resources.getString(R.string.tc_reminder_mode)) > (-1)) || (reservation.getValues().getAsInteger(resources.getString(R.string.tc_sms_reminder_mode)) > (-1))) {
                if (scale == 1) rp_txt.width -= rmdIcon_txtWidth_;
                else rp_txt.width -= .8f * scale * rmdIcon_txtWidth_;
            }

            // The label is shortened by part of the reference height: 10/25 when exactly one end
            // is cut, 10/20 otherwise, so a height of 40 takes off 16 or 20 px. A width under 10
            // px is set to 0.
            if ((shape == ButtonShape.SQUARE_LEFT_CUT) || (shape == ButtonShape.SQUARE_RIGHT_CUT)) {
                rp_txt.width = rp_txt.width - (active_lp.height * 10 / 25);
            } else {
                rp_txt.width = rp_txt.width - (active_lp.height * 10 / 20);
            }

            if (rp_txt.width < 10) {
                rp_txt.width = 0;
            }

            // The title option shows the title, then the person names, then the servant label. Any
            // other option shows the servant label, except the name option with at least one
            // person name, which keeps the names.
            if (use_label_options == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                title = reservation.getValues().getAsString(resources.getString(R.string.tc_reservation_title));
                if (title.length() == 0) {
                    if (label_text.length() == 0) title = serv_label;
                    else title = label_text;
                }
                label_text = title;
            } else if ((use_label_options != activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) || (label_text.length() == 0)) {
                label_text = serv_label;
            }

            final TextView final_txtview = txtview;
            final RelativeLayout.LayoutParams final_rp_txt = rp_txt;
            final String final_label = label_text;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    final_txtview.setText(final_label);
                    l_rows.addView(final_txtview, final_rp_txt);
                }
            });
        }

        final ViewGroup.LayoutParams lpp = l_rows.getLayoutParams();
        // The row area is sized to all columns, so 10 columns at a 100-px pitch give 1000 px; the
        // change is applied through handler after every view has been posted.
        lpp.width = (btnWidth_ + btnMargin_) * numDaysOnMainView;

        handler.post(new Runnable() {
            @Override
            public void run() {
                l_rows.setLayoutParams(lpp);
            }
        });
    }

    /**
     * Clears the row area and sizes it to all columns by all service rows. When the showGridLines
     * preference is on, which is the default, it adds thin horizontal lines at each row boundary
     * and vertical lines at each column boundary. Row positions use rowHeight, so
     * buildServiceButtons must have run first; the row count comes from the caller. The clear is
     * the first thing posted to handler, so views that drawReservations posts afterwards land in
     * an empty area.
     */
    private static void drawGridLines(final Activity activity, DbSetup settings, Handler handler, int primary_index_size, float scale) {

        final int time_bar_start_h = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showFromHour)));
        final int time_bar_end_h = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showToHour)));

        final int mDaysWeeksValue = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode)));
        final int numDaysOnMainViewX;
        if(mDaysWeeksValue == 0) {
            if (mDaysWeeksValue == 0) {
                // The column count is worked out as in drawDateButtons, so the grid matches the
                // date bar.
                numDaysOnMainViewX = time_bar_end_h - time_bar_start_h;
            } else {
                numDaysOnMainViewX = 0;
            }
        } else {
            numDaysOnMainViewX = Integer.parseInt(settings.getConfigValue(activity.getString(R.string.app_cfg_param_numDaysOnMainView)));
        }

        final RelativeLayout l_rows;

        int width = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_width) / scale);
        int rightMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin) / scale);

        final int h_lineItemsV = (int) (activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) / scale);
        final int h_lineView = (int) (activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin) / scale);

        l_rows = activity.findViewById(R.id.reservation_rows_rl);

        handler.post(new Runnable() {

            @Override
            public void run() {
                l_rows.removeAllViews();

                l_rows.getLayoutParams().width = numDaysOnMainViewX * (width + rightMargin);
                // rowHeight is read when the runnable runs, not when it is posted.
                l_rows.getLayoutParams().height = primary_index_size * CalendarHelper.rowHeight;

                l_rows.invalidate();
            }
        });

        if (activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getBoolean(activity.getString(R.string.shPref_showGridLines), true)) {

            // n services give n + 1 horizontal lines, at half a top margin plus y row pitches;
            // with a 47-px pitch and a 10-px margin they fall at 5, 52, 99 and on.
            for (int y = 0; y <= primary_index_size; y++) {

                int v_top_Margin = (h_lineItemsV / 2);
                int v_h = (rowHeight * y);
                v_top_Margin = (h_lineView / 2) + v_h;

                RelativeLayout.LayoutParams lp_line = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) * 1);
                lp_line.topMargin = v_top_Margin;
                lp_line.leftMargin = 0;
                Button b_line = new Button(activity);
                b_line.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.gridLineColorLight));

                final RelativeLayout.LayoutParams final_lp_line = lp_line;
                final Button final_b_line = b_line;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l_rows.addView(final_b_line, final_lp_line);
                    }
                });
            }

            // There is one vertical line per column boundary, one more than the columns. From the
            // second line on each moves left by half the margin into the gap, so a 100-px pitch
            // and 10-px margin put them at 0, 95, 195 and on. Each is as tall as all rows and
            // starts at the service top margin.
            for (int x = 0; x <= numDaysOnMainViewX; x++) {
                RelativeLayout.LayoutParams lp_line = new RelativeLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) * 1, rowHeight * primary_index_size);
                lp_line.topMargin = h_lineItemsV;
                int h = (width + rightMargin) * x;
                lp_line.leftMargin = h;
                if (h > rightMargin) {
                    lp_line.leftMargin = h - rightMargin / 2;
                }
                Button b_line = new Button(activity);
                b_line.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.gridLineColorLight));

                final RelativeLayout.LayoutParams lp_line_final = lp_line;
                final Button b_line_final = b_line;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l_rows.addView(b_line_final, lp_line_final);
                    }
                });
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                l_rows.invalidate();
                View v2 = activity.findViewById(R.id.srvcs_left_bar_rl);
                // Only a fixed height grows by the border; WRAP_CONTENT plus a border would collapse the bar.
                if (v2.getLayoutParams().height >= 0)
                    v2.getLayoutParams().height = v2.getLayoutParams().height + activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
                activity.findViewById(R.id.srvcs_left_bar_rl).invalidate();
            }
        });
    }

    /**
     * Fills the footer with the reservation behind an AppointmentButton or CacheButton: employee
     * label and phone, adult and child counts with each person's name and phone, payment labels,
     * service names, notes, servant icon, start day and time, duration, and service name with its
     * note. For any other view the id stays -1 and is still passed to loadValues, and a null
     * result ends the call with the footer untouched. fCacheBtn picks yellow text for the cache
     * strip and white for the calendar. At the end it points the activity's running-time timer at
     * this reservation and shows the footer.
     */
    public static void showAppointmentFooter(Activity activity, DatabaseHelper db, View btn_v, boolean fCacheBtn) {

        long reservation_sql_id = -1;
        ContentValues reservation;

        if (btn_v instanceof AppointmentButton) {
            reservation_sql_id = ((AppointmentButton) btn_v).reservationId;
        } else if (btn_v instanceof CacheButton) {
            reservation_sql_id = ((CacheButton) btn_v).reservationId;
        }

        reservation = ReservationRepository.loadValues(reservation_sql_id, activity, db);
        if (reservation == null) return;

        ContentValues employee_sql = EmployeeDb.loadFullRecord(reservation.getAsLong(activity.getString(R.string.tc_rsv_emp_id)), activity, db);

        // The employee text is the label, or failing that the surname and name, with a space only
        // after a non-empty surname; " / " and the phone are added only when both the text and the
        // phone are non-empty.
        String en = employee_sql.getAsString(activity.getString(R.string.tc_emp_label));
        if ((en == null) || (en.isEmpty())) {
            String sn = employee_sql.getAsString(activity.getString(R.string.tc_emp_surname));
            en = (((sn != null) && (!sn.isEmpty()) ? sn + " " : sn) + "" + employee_sql.getAsString(activity.getString(R.string.tc_emp_name)));
        }
        if (!en.isEmpty() && !employee_sql.getAsString(activity.getString(R.string.tc_emp_tel_no)).isEmpty())
            en += " / " + employee_sql.getAsString(activity.getString(R.string.tc_emp_tel_no));

        if ((en == null) || (en.isEmpty())) {
            ((TextView) activity.findViewById(R.id.fotter_employee_name)).setText("");
            ((TextView) activity.findViewById(R.id.fotter_employee_name)).setVisibility(View.GONE);
        } else {
            ((TextView) activity.findViewById(R.id.fotter_employee_name)).setText(en);
            ((TextView) activity.findViewById(R.id.fotter_employee_name)).setVisibility(View.VISIBLE);
        }

        // For 2 adults and 1 child the counts line is the adults label and 2, "  /  ", the
        // children label and 1, then a newline; a zero count is left out.
        String ima = "";
        int odrasli = reservation.getAsInteger(activity.getString(R.string.tc_rsv_adults_cnt));
        int djeca = reservation.getAsInteger(activity.getString(R.string.tc_rsv_children_cnt));
        if (odrasli > 0) {
            ima = activity.getString(R.string.text_AdultsC) + " " + odrasli;
        }
        if (djeca > 0) {
            if (!ima.isEmpty()) ima = ima + "  /  ";
            ima = ima + activity.getString(R.string.text_ChildrenC) + " " + djeca;
        }
        if (!ima.isEmpty()) ima = ima + "\n";

        ArrayList<Long> opt_users = ReservationRepository.parseIds(reservation.getAsString(activity.getString(R.string.tc_rsv_persons_list)));
        for (Long user_id : opt_users) {

            ContentValues user = PersonRepository.getPerson(user_id, activity, db);
            if (user == null) continue;

            // Each person goes on its own line as "Surname Name / phone"; after a counts line,
            // which already ends in a newline, this leaves one blank line before the first person.
            if (ima.length() > 0) {
                ima = ima + "\n";
            }
            if (user.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
                ima += user.getAsString(activity.getString(R.string.tc_user_surname)) + " ";
            }
            ima += user.getAsString(activity.getString(R.string.tc_user_name)) + " / " + user.getAsString(activity.getString(R.string.tc_user_tel_no));

        }

        ((TextView) activity.findViewById(R.id.fotter_cu_name)).setText(ima);

        // All three amounts at zero means no payment, so the four price texts are cleared and the
        // payments block is hidden; otherwise PriceLabelUpdater fills them from unit, total,
        // discount, advance and deposit.
        if ((reservation.getAsDouble(activity.getString(R.string.tc_rsv_paymentTotal)) == 0)
                && (reservation.getAsDouble(activity.getString(R.string.tc_rsv_paymentAdvance)) == 0)
                && (reservation.getAsDouble(activity.getString(R.string.tc_rsv_paymentDeposit)) == 0)) {

            int[] txt_ids = new int[]{R.id.total_price_tv, R.id.pay_advance_tv, R.id.pay_rest_tv, R.id.pay_deposit_tv};

            for (int pos = 0; pos < txt_ids.length; pos++) {
                ((TextView) activity.findViewById(txt_ids[pos])).setText("");
            }

            activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);

        } else {

            PriceLabelUpdater plu = new PriceLabelUpdater();

            plu.updatePriceLabels(activity, reservation.getAsString(activity.getString(R.string.tc_rsv_paymentUnit)),
                    reservation.getAsDouble(activity.getString(R.string.tc_rsv_paymentTotal)),
                    reservation.getAsDouble(activity.getString(R.string.tc_rsv_paymentDiscount)),
                    reservation.getAsDouble(activity.getString(R.string.tc_rsv_paymentAdvance)),
                    reservation.getAsDouble(activity.getString(R.string.tc_rsv_paymentDeposit)));

            activity.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);

        }

        String txt = ReservationRepository.getServiceNames(reservation_sql_id, reservation.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, db);
        // The services line is hidden when the reservation lists no services or when no names come
        // back for them.
        if ((reservation.getAsString(activity.getString(R.string.tc_rsv_srvcs)).isEmpty()) || (txt.isEmpty())) {
            ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setText(txt);
        }

        ((TextView) activity.findViewById(R.id.fotter_text)).setText(reservation.getAsString(activity.getString(R.string.tc_reservation_note)));
        ((TextView) activity.findViewById(R.id.fotter_text2)).setText(reservation.getAsString(activity.getString(R.string.tc_rsv_progress_note)));

        ContentValues servant_values = ServantDao.getServantValues(reservation.getAsLong(activity.getString(R.string.tc_rsv_group_dbId)), activity, db);

        if (servant_values != null) {
            // The servant's constant id is turned into its icon resource for the footer
            // background; with no servant the previous background stays.
            int bkg = servant_values.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id));
            bkg = ServantDao.getServantIcon(activity, bkg);
            ((LinearLayout) activity.findViewById(R.id.fotter_btn)).setBackgroundResource(bkg);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(reservation.getAsLong(activity.getString(R.string.tc_reservFromTs)));

        // The start is shown on three lines: the two-letter weekday, the day and short month, then
        // the time.
        String day_descr = String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", calendar, calendar).length() > 1)
            day_descr += String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();

        day_descr += "\n" + String.format(Locale.getDefault(), "%te %tb", calendar, calendar);
        final String day_and_time = day_descr + "\n" + DateTimeFormats.formatTime(activity, calendar);

        final String took = DateTimeFormats.formatDuration(activity, reservation.getAsLong(activity.getString(R.string.tc_reservDurMs)));

        ContentValues resource = ServiceRepository.get(reservation.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)), activity, db);
        // A service note longer than 150 characters is cut to 150 and followed by " ...".
        if (resource != null) if (resource.size() > 0) {
            String rnote = resource.getAsString(activity.getString(R.string.tc_res_note));
            if (!rnote.isEmpty()) {
                if (rnote.length() > 150) rnote = rnote.substring(0, 150) + " ...";
            }

            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setText(resource.getAsString(activity.getString(R.string.tc_res_shortName)) + "  /  " + rnote);
            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setVisibility(View.VISIBLE);
        }

        if (fCacheBtn) {
            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setTextColor(ThemeUtils.getAttrColor(activity.findViewById(R.id.fotter_rsc_name).getContext(), R.attr.textYellowColor));
            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText(day_and_time);
            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(0xfff0ff00);

        } else {
            ((TextView) activity.findViewById(R.id.fotter_rsc_name)).setTextColor(ThemeUtils.getAttrColor(activity.findViewById(R.id.fotter_rsc_name).getContext(), R.attr.textWhiteColor));
            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText(day_and_time);
            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(0xffffffff);
        }

        ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText(took);
        ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setTypeface(null, Typeface.BOLD);
        ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setVisibility(View.VISIBLE);

        // Only CsAppMl22Activity holds the timer: an existing one is refreshed for this
        // reservation, otherwise a new one is created and stored. new Handler() binds to the
        // calling thread's Looper.
        if (activity instanceof CsAppMl22Activity) {

            Handler h = new Handler();
            if (((CsAppMl22Activity) activity).getRtcTimer() != null) {

                ((CsAppMl22Activity) activity).getRtcTimer().refresh(activity, db, h, null, (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn), reservation_sql_id, false);
            } else {
                ((CsAppMl22Activity) activity).setRtcTimer(new RtcTimer(activity, db, h, null, (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn), reservation_sql_id, false));
            }
        }

        showFooter(activity);
    }

    /**
     * Sets the footer to the calInfoFotter_height dimension and makes it visible; both the service
     * footer and the reservation footer end with this call.
     */
    public static void showFooter(Activity activity) {

        ViewGroup.LayoutParams lp = ((LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams();
        int height = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);

        lp.height = height;
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(lp);
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(lp);
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).invalidate();
        activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
    }
}
