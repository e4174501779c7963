package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import display.ScreenMetrics;
import app.absence.AppointmentRecord;
import app.absence.DateTimeFormats;
import app.absence.DatabaseHelper;
import app.absence.ServantDao;
import app.absence.EmployeeDb;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import app.absence.ServiceRepository;
import app.absence.ThemeUtils;
import model.ViewMode;

/**
 * Utility class that builds and manages reservation rows in the UI.
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>Populate and configure reservation rows based on the current
 *       {@link ViewMode} (by user, by service, by group, by employee or by text search).</li>
 *   <li>Format human-readable labels such as durations and participants.</li>
 *   <li>Provide time-range persistence (last selected "from"/"to" times).</li>
 *   <li>Handle batch selection and deletion of reservations via checkboxes.</li>
 * </ul>
 *
 * This class only offers static helper methods.
 */
public class ReservationRowBuilder {
    /**
     * Last measured width of a CheckBox used in the selection column.
     * <p>
     * Reset to -1 before rows are built and updated while constructing rows; used to size the
     * row containers and, if it stays -1, to hide the selection controls.
     */
    private static int lastCheckBoxWidth = -1;

    /**
     * Build a snippet, removing newlines, moving the matched term into view, optionally marking the substring.
     * If highlighting is enabled and the query is at least 2 characters long, the matched term is colored
     * and visibly marked using a "highlighter" style background and themed text color.
     *
     * @param context     the context used to resolve theme colors and resources.
     * @param source      the full text to search in.
     * @param query       the substring to search for (case-insensitive).
     * @param snipLen     the maximum length of the snippet shown.
     * @param highlight   flag determining whether the matched substring should be visually marked.
     *
     * @return A snippet of up to {@code snipLen} characters from the source text, possibly highlighted.
     */
    private static SpannableString buildHighlightedSnippet(Context context, String source, String query, int snipLen, boolean highlight) {
        source = source.replace("\n", " ");
        int q = source.toLowerCase().indexOf(query.toLowerCase());

        // The snippet is shifted only when the first match lies past half the snippet length. With
        // snipLen 35 and a match at index 40, the text starts at 40 - 17 = 23 behind "...", so the
        // match sits at index 20.
        if (q > snipLen / 2) {
            source = "..." + source.substring(source.toLowerCase().indexOf(query.toLowerCase()) - snipLen / 2);
        }

        // The "..." prefix counts toward snipLen, and the trailing "..." is added beyond it. The
        // result can therefore be up to snipLen + 3 characters.
        if (source.length() > snipLen) {
            source = source.substring(0, snipLen) + "...";
        }

        SpannableString spannableString = new SpannableString(source);

        if (!highlight) return spannableString;

        // Queries shorter than 2 non-blank characters are never marked, to avoid coloring single
        // letters everywhere.
        if (query.trim().length() < 2) return spannableString;

        int markColor = ThemeUtils.getAttrColor(context, R.attr.textGreenColor);
        // Theme index 4 and above uses the red text attribute for marks instead of the green one.
        if (ThemeUtils.getThemeId(context) >= 4) {
            markColor = ThemeUtils.getAttrColor(context, R.attr.textRedColor);
        }

        int start = 0;

        // Matches are searched in the finished snippet, so the span indices line up with the
        // displayed text. Advancing by one also marks overlapping matches, as in "aa" inside
        // "aaa".
        while (start < source.length()) {
            int idx = source.toLowerCase().indexOf(query.toLowerCase(), start);

            if (idx >= 0) {
                start = idx + 1;
                spannableString.setSpan(new BackgroundColorSpan(0x33BBBBBB), idx, idx + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableString.setSpan(new ForegroundColorSpan(markColor), idx, idx + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else start = spannableString.length();
        }

        return spannableString;
    }

    /**
     * Load the time value either for 'from' or 'to' from SharedPreferences.
     * If no preference is set, a suitable default is used:
     *
     * <ul>
     *   <li><b>From:</b> today's date at midnight (00:00).</li>
     *   <li><b>To:</b> one month ahead, at 23:58.</li>
     * </ul>
     *
     * @param activity   	the context used to access SharedPreferences.
     * @param isStart   	if {@code true}, loads the 'from' time; otherwise the 'to' time.
     *
     * @return the timestamp (milliseconds) stored in preferences
     *         or the default value if none is found.
     */
    public static long loadSavedMillis(Context activity, boolean isStart) {
        Calendar cal = Calendar.getInstance();

        try {
            String prefid = "spsft";

            if (!isStart) prefid = "spstt";

            // Each bound lives in its own preferences file named the same as its key.
            SharedPreferences settings = activity.getSharedPreferences(prefid, Context.MODE_PRIVATE);

            if (settings.contains(prefid))
                cal.setTimeInMillis(settings.getLong(prefid, 0));

            else {
                // The default "to" bound is 23:58 on the same day next month. Calendar.add clamps
                // the day, so 31 January becomes the last day of February.
                if (!isStart) {
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 58);
                    cal.add(Calendar.MONTH, 1);
                } else {
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                }
            }
        } catch (Exception ignored) {
        }

        return cal.getTimeInMillis();
    }

    /**
     * Attach a listener to the "select all" checkbox to toggle selection of all row checkboxes.
     *
     * @param appActivity the activity hosting the checkbox rows.
     */
    static void bindAllCheckBox(Activity appActivity) {
        final Activity activity = appActivity;

        ((CheckBox) activity.findViewById(R.id.all_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (activity == null) return;

                LinearLayout cbLl = ((LinearLayout) activity.findViewById(R.id.cb_rows_ll));

                for (int i = 0; i < cbLl.getChildCount(); i++) {
                    // Only LinearLayout children are row containers, and within them only
                    // IdCheckBox children are toggled. Labels and spacers are left as they are.
                    if (!(cbLl.getChildAt(i) instanceof LinearLayout)) continue;

                    LinearLayout rowLl = (LinearLayout) cbLl.getChildAt(i);

                    for (int j = 0; j < cbLl.getChildCount(); j++) {
                        if (rowLl.getChildAt(j) instanceof IdCheckBox)
                            ((IdCheckBox) rowLl.getChildAt(j)).setChecked(isChecked);
                    }
                }

            }
        });
    }

    /**
     * Build and render reservation rows in the UI based on the current {@link ViewMode}.
     * <p>
     * The method:
     * <ol>
     *   <li>Posts the clearing of the current rows and of the "select all" checkbox onto the UI thread
     *       via the provided {@link Handler}.</li>
     *   <li>Loads {@link AppointmentRecord} instances based on the selected {@link ViewMode}:
     *       by user, by service, by group, by employee or by text search in title/note.</li>
     *   <li>Filters the records by the chosen date range and by user, group or employee.</li>
     *   <li>Creates a horizontal layout per record containing labels (date/time, duration,
     *       employee, service, color, title, persons, note) and a selection checkbox.</li>
     *   <li>Attaches row click behavior that returns the selected date to the caller and finishes
     *       the activity or, for {@link ViewMode#BY_USER}/{@link ViewMode#BY_EMPLOYEE} with a
     *       {@code cid} extra, opens {@code CsAppMl22Activity} instead.</li>
     *   <li>Adds the checkbox rows and the text rows, and adjusts the minimum row width
     *       based on the measured checkbox width.</li>
     *   <li>If no rows were built, hides the selection controls and shows the "ok" button.</li>
     * </ol>
     *
     * @param personId   	id of the user, service, group or employee relevant to the current {@code viewMode};
     *                     	ignored for {@link ViewMode#BY_TEXT}.
     * @param viewMode  	the current filtering mode that determines the data source and row content.
     * @param uiThreadHandler   handler used to update UI components on the main thread.
     * @param appActivity   the host activity containing the row containers and buttons.
     * @param dbHelper       		the database helper used to read reservation and related entities.
     * @param todoContent  	unused.
     * @param fromCal   start of the date range.
     * @param toCal   end of the date range.
     * @param searchText search text for {@link ViewMode#BY_TEXT};
     *                             if {@code null} or empty, row building is aborted in that mode.
     */
    public static void buildReservationRows(long personId, ViewMode viewMode, Handler uiThreadHandler, Activity appActivity, DatabaseHelper dbHelper,
                                            ContentValues todoContent, Calendar fromCal, Calendar toCal, String searchText) {

        // The raw search text is kept here before the LIKE escaping below, so highlighting looks
        // for what the user typed, such as "50%", and not the escaped "50\%" sent to the query.
        final String queryString = searchText;
        final Activity activity = appActivity;

        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        final boolean highlightContentInSearch = settings.getBoolean(activity.getString(R.string.appShPref_highlightText), true);
        final boolean searchIntoTitle = settings.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true);
        final boolean searchIntoDescr = settings.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true);

        final int cbColorPreset1 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r1);
        final int cbColorPreset2 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r2);
        final int cbColorPreset3 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r3);
        final int cbColorPreset4 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r4);
        final int cbColorPreset5 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r5);
        final int cbColorPreset6 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r6);

        final LinearLayout.LayoutParams cellNormalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cellNormalParams.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);

        // The checkbox rows and the full-width text rows use the same height so the two columns
        // line up row by row. For example, an edit_text_height of 48 px gives (int)(51.36) = 51
        // px.
        final LinearLayout.LayoutParams cellCheckBoxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f - 0));

        cellCheckBoxParams.setMargins(0, 0, 0, 0);
        cellCheckBoxParams.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams cellAllWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f - 0));

        cellAllWidthParams.setMargins(0, 0, 0, 0);
        cellAllWidthParams.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams cellSpaceParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellSpaceParams.setMargins(0, 0, 0, 0);
        cellSpaceParams.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams cellColorParams = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                activity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_h)
        );

        cellColorParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * 0.56f),
                activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 2,
                0);
        cellColorParams.gravity = Gravity.CENTER_VERTICAL;

        // The clear is posted before any row is added, and a Handler runs posted Runnables in
        // order, so the rows posted later in this method land in the emptied containers.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
                ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();

                CheckBox allCb = ((CheckBox) activity.findViewById(R.id.all_cb));
                allCb.setChecked(false);
            }
        });

        ArrayList<AppointmentRecord> matchApps = null;

        if (viewMode == ViewMode.BY_USER) {
            long rFrom = fromCal.getTimeInMillis();
            long rTo = toCal.getTimeInMillis();

            int appStateOk = activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);

            long userId = -9999;
            long serviceId = -9999;

            // BY_SERVICE is the only mode that passes personId to the query. BY_USER, BY_GROUP and
            // BY_EMPLOYEE load the whole range and filter per record in the loop.
            matchApps = ReservationRepository.queryByUserAndService(userId, serviceId, activity, dbHelper, rFrom, rTo, appStateOk);
        } else if (viewMode == ViewMode.BY_SERVICE) {
            long rFrom = fromCal.getTimeInMillis();
            long rTo = toCal.getTimeInMillis();

            int appStateOk = activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);

            long userId = -9999;
            long serviceId = personId;

            matchApps = ReservationRepository.queryByUserAndService(userId, serviceId, activity, dbHelper, rFrom, rTo, appStateOk);
        } else if (viewMode == ViewMode.BY_GROUP || viewMode == ViewMode.BY_EMPLOYEE) {
            long rFrom = fromCal.getTimeInMillis();
            long rTo = toCal.getTimeInMillis();

            int appStateOk = activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);

            long userId = -9999;
            long serviceId = -9999;

            matchApps = ReservationRepository.queryByUserAndService(userId, serviceId, activity, dbHelper, rFrom, rTo, appStateOk);
        } else if (viewMode == ViewMode.BY_TEXT) {
            // With no search text the method returns after the clear was already posted. The list
            // then shows empty, and the selection controls keep whatever visibility they had.
            if (searchText == null || searchText.isEmpty()) return;

            // escape LIKE wildcards
            searchText = searchText.replace("%", "\\%").replace("_", "\\_");

            long rFrom = fromCal.getTimeInMillis();
            long rTo = toCal.getTimeInMillis();

            matchApps = ReservationRepository.search(activity, dbHelper, rFrom, rTo, searchText);
        }

        // matchApps stays null only for a mode not handled above. The method then returns without
        // hiding the selection controls.
        if (matchApps == null) return;

        Calendar startCal = Calendar.getInstance();
        long lDateTime;
        Calendar endCal = Calendar.getInstance();

        int imgDw = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

        HashMap<Long, String> employeeNamesMap = EmployeeDb.getNameMap(activity, dbHelper);
        HashMap<Long, String> serviceNamesMap = ServiceRepository.getNameMap(activity, dbHelper);
        HashMap<Long, Integer> groupColorMap = ServantDao.getIconMap(activity, dbHelper);

        // Reset before the loop. It stays -1 only if no record reaches the checkbox step, which
        // then hides the selection controls after the loop.
        lastCheckBoxWidth = -1;

        x:
        for (AppointmentRecord reservation : matchApps) {
            lDateTime = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs));
            startCal.setTimeInMillis(lDateTime);

            endCal.setTimeInMillis(lDateTime + reservation.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs)));

            // This is an overlap test, not containment. With a range of 10:00 to 12:00, a
            // reservation starting at 09:00 for 90 minutes ends at 10:30 and is kept.
            if (endCal.getTimeInMillis() < fromCal.getTimeInMillis()) continue;

            if (startCal.getTimeInMillis() > toCal.getTimeInMillis()) continue;

            boolean bPersonMatch;
            String personIds = reservation.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));

            if (viewMode == ViewMode.BY_USER) {
                bPersonMatch = false;

                ArrayList<Long> foundPersons = ReservationRepository.parseIds(personIds);

                for (Long fp : foundPersons) {
                    // Comparing the Long element with the long personId unboxes it, so this
                    // compares values, not object identity.
                    if (fp == personId) {
                        bPersonMatch = true;

                        break;
                    }
                }

                if (!bPersonMatch) continue x;
            }

            if (viewMode == ViewMode.BY_GROUP) {
                if (personId != reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_group_dbId))) continue x;
            }

            if (viewMode == ViewMode.BY_EMPLOYEE) {
                if (personId != reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id))) continue x;
            }

            String msgText = DateTimeFormats.formatDuration(activity, reservation.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs)));
            long cellRowId = reservation.getId();

            TextView tv = new TextView(activity.getApplicationContext());
            tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);

            ThemeUtils.applyTextAppearance(activity, tv, R.style.dataForm_labelStyle);
            tv.setText(DateTimeFormats.formatDateTime(activity, startCal));
            tv.setTextColor(cbColorPreset2);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            TextView tvdur = new TextView(activity.getApplicationContext());
            tvdur.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);

            ThemeUtils.applyTextAppearance(activity, tvdur, R.style.dataForm_labelStyle);
            tvdur.setText(msgText);

            tvdur.setTextColor(cbColorPreset3);
            tvdur.setSingleLine(true);
            tvdur.setEllipsize(TextUtils.TruncateAt.END);
            tvdur.setGravity(Gravity.CENTER_VERTICAL);

            TextView tvEmp = null;

            if (viewMode != ViewMode.BY_EMPLOYEE) {
                String empName = employeeNamesMap.get(reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id)));

                // A missing or empty employee name drops the whole reservation, not just its
                // label.
                if (empName == null) continue x;
                if (empName.isEmpty()) continue x;

                tvEmp = new TextView(activity.getApplicationContext());
                tvEmp.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);

                ThemeUtils.applyTextAppearance(activity, tvEmp, R.style.dataForm_labelStyle);
                tvEmp.setText(empName);
                tvEmp.setTextColor(cbColorPreset4);
                tvEmp.setSingleLine(true);
                tvEmp.setEllipsize(TextUtils.TruncateAt.END);
                tvEmp.setGravity(Gravity.CENTER_VERTICAL);
            }

            TextView tvSrvc = null;

            if (viewMode == ViewMode.BY_USER || viewMode == ViewMode.BY_EMPLOYEE || viewMode == ViewMode.BY_GROUP || personId == -1) {
                String srvcName = serviceNamesMap.get(reservation.getValues().getAsLong(activity.getString(R.string.tc_reservation_srvc_id)));

                if (srvcName == null) continue x;
                if (srvcName.isEmpty()) continue x;

                tvSrvc = new TextView(activity.getApplicationContext());
                tvSrvc.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);

                ThemeUtils.applyTextAppearance(activity, tvSrvc, R.style.dataForm_labelStyle);
                tvSrvc.setText(srvcName);
                tvSrvc.setTextColor(cbColorPreset5);
                tvSrvc.setSingleLine(true);
                tvSrvc.setEllipsize(TextUtils.TruncateAt.END);
                tvSrvc.setGravity(Gravity.CENTER_VERTICAL);
            }

            View vColor = new View(activity);
            vColor.setClickable(false);

            // Every group id on a reservation must have an entry in groupColorMap, because the
            // Integer is unboxed into the resource id.
            vColor.setBackgroundResource(groupColorMap.get(reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_group_dbId))));

            int pY;
            int pMonth;
            int pDay;

            // Year, month and day are copied into locals because startCal is reused on every
            // iteration and the click listener runs later. MONTH is zero-based, so March is sent
            // as 2.
            pY = startCal.get(Calendar.YEAR);
            pMonth = startCal.get(Calendar.MONTH);
            pDay = startCal.get(Calendar.DAY_OF_MONTH);

            TextView tvTitle = new TextView(activity);
            tvTitle.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);

            tvTitle.setGravity(Gravity.CENTER_VERTICAL);
            ThemeUtils.applyTextAppearance(activity, tvTitle, R.style.dataForm_labelStyle);
            tvTitle.setTextColor(cbColorPreset6);
            tvTitle.setText(buildHighlightedSnippet(
                    activity,
                    reservation.getValues().getAsString(activity.getString(R.string.tc_reservation_title)), queryString, 35,
                    viewMode == ViewMode.BY_TEXT && searchIntoTitle && highlightContentInSearch));

            tvTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tvTitle.setSingleLine(true);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);

            String reportPeople;
            ContentValues personCv;

            if (personIds != null && !personIds.isEmpty()) {
                reportPeople = "";

                ArrayList<Long> foundPersons = ReservationRepository.parseIds(personIds);

                for (Long fp : foundPersons) {
                    personCv = PersonRepository.getPerson(fp, activity, dbHelper);

                    // Ids that no longer resolve to a person are skipped silently.
                    if (personCv == null) continue;

                    String surname = personCv.getAsString(activity.getString(R.string.tc_user_surname));
                    // The space is added only after a non-empty surname, so a person with no
                    // surname shows just the name.
                    if (!surname.isEmpty()) surname = surname + " ";

                    surname = surname + personCv.getAsString(activity.getString(R.string.tc_user_name));

                    // The first name opens the label with "( ", and later names are joined with ",
                    // ". Two persons give "( Surname1 Name1, Surname2 Name2 )".
                    if (!reportPeople.isEmpty()) reportPeople = reportPeople + ", ";
                    else {
                        reportPeople += "( ";
                    }

                    reportPeople = reportPeople + surname;

                    // The label is capped once it passes 100 characters: it is cut to 100 plus
                    // "..." and the remaining persons are skipped. The closing " )" is still
                    // appended after the cut.
                    if (reportPeople.length() > 100) {
                        reportPeople = reportPeople.substring(0, 100) + "...";

                        break;
                    }
                }

                if (!reportPeople.isEmpty()) reportPeople = reportPeople + " )";
            } else reportPeople = "";

            TextView tvTitlePeople;
            if (!reportPeople.isEmpty()) {
                tvTitlePeople = new TextView(activity.getApplicationContext());

                tvTitlePeople.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0,
                        activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);

                tvTitlePeople.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.applyTextAppearance(activity, tvTitlePeople, R.style.dataForm_labelStyle);
                tvTitlePeople.setText(reportPeople);
                tvTitlePeople.setTextColor(cbColorPreset6);
                tvTitlePeople.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                tvTitlePeople.setSingleLine(true);
                tvTitlePeople.setEllipsize(TextUtils.TruncateAt.END);
            } else tvTitlePeople = null;

            // Newlines in the note are flattened so the single-line cell shows continuous text.
            String eNote = reservation.getValues().getAsString(activity.getString(R.string.tc_reservation_note)).toString().replace("\n", " ");

            TextView tvNote = new TextView(activity.getApplicationContext());
            tvNote.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);

            tvNote.setGravity(Gravity.CENTER_VERTICAL);
            ThemeUtils.applyTextAppearance(activity, tvNote, R.style.dataForm_labelStyle);
            tvNote.setTextColor(cbColorPreset1);
            tvNote.setText(buildHighlightedSnippet(activity, eNote, queryString, 50,
                    viewMode == ViewMode.BY_TEXT && searchIntoDescr && highlightContentInSearch));

            tvNote.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            tvNote.setSingleLine(true);
            tvNote.setEllipsize(TextUtils.TruncateAt.END);

            IdCheckBox idCb = new IdCheckBox(activity, cellRowId);
            idCb.setButtonDrawable(imgDw);

            // The width of the last measured checkbox is kept for the row width below and for the
            // empty check after the loop.
            idCb.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lastCheckBoxWidth = idCb.getMeasuredWidth();

            TextView dumTv = new TextView(activity.getApplicationContext());
            dumTv.setPadding(0, 0, 0, 0);

            ThemeUtils.applyTextAppearance(activity, dumTv, R.style.dataForm_labelStyle);
            dumTv.setText("");

            CheckBox dumSpCb = new CheckBox(activity);
            dumSpCb.setButtonDrawable(imgDw);
            // This spacer checkbox is one pixel wide and is never read by the selection or delete
            // code, because it is a plain CheckBox and not an IdCheckBox.
            dumSpCb.setWidth(1);
            // The alpha byte of this color is zero, so the background draws fully transparent.
            dumSpCb.setBackgroundColor(0x112233);

            LinearLayout llcb = new LinearLayout(activity);
            LinearLayout.LayoutParams cellRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            llcb.setLayoutParams(cellRowParams);
            llcb.setOrientation(LinearLayout.HORIZONTAL);

            llcb.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);

            llcb.addView(idCb);
            llcb.addView(dumTv, cellNormalParams);

            // Views are built on the calling thread, but they are attached only through the UI
            // handler. The checkbox row and the text row for a record are posted in the same
            // order, so both columns keep matching positions.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(llcb, cellCheckBoxParams);
                }
            });

            LinearLayout el = new LinearLayout(activity);
            el.setOrientation(LinearLayout.HORIZONTAL);

            // Only a plausible measured width is used. With a 1080 px screen and a 96 px checkbox,
            // a visible checkbox column gives a minimum row width of 1080 - 144 = 936 px.
            if (lastCheckBoxWidth > 10) {
                int setPWidth = ScreenMetrics.getScreenWidth(activity);

                // When the checkbox column is hidden, only the two side margins are taken off the
                // screen width.
                if (activity.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE)
                    setPWidth -= (int) (lastCheckBoxWidth * 1.5f);
                else setPWidth -= activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;

                if (setPWidth > 10) {
                    el.setMinimumWidth(setPWidth);
                }
            }

            el.addView(dumSpCb, cellSpaceParams);
            el.addView(vColor, cellColorParams);

            if (viewMode == ViewMode.BY_USER || viewMode == ViewMode.BY_EMPLOYEE || viewMode == ViewMode.BY_GROUP || personId == -1)
                el.addView(tvSrvc, cellNormalParams);

            el.addView(tv, cellNormalParams);
            el.addView(tvdur, cellNormalParams);

            if (viewMode != ViewMode.BY_EMPLOYEE)
                el.addView(tvEmp, cellNormalParams);

            String appTit = reservation.getValues().getAsString(activity.getString(R.string.tc_reservation_title));

            // The title cell is added only for a non-empty title, even though tvTitle was built
            // for every record.
            if (appTit != null && !appTit.isEmpty())
                el.addView(tvTitle, cellNormalParams);

            if (!reportPeople.isEmpty())
                el.addView(tvTitlePeople, cellNormalParams);

            el.addView(tvNote, cellNormalParams);

            el.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.todoRowBackground));

            el.setPadding(0, 0, 0, 0);

            el.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In these two modes, a "cid" extra on the launching intent opens the day view
                    // and returns without finishing this activity or setting a result.
                    if (viewMode == ViewMode.BY_USER || viewMode == ViewMode.BY_EMPLOYEE) {
                        if (activity.getIntent() != null && activity.getIntent().hasExtra("cid")) {
                            Intent appIntent = new Intent(activity, CsAppMl22Activity.class);
                            appIntent.putExtra("y", pY);
                            appIntent.putExtra("m", pMonth);
                            appIntent.putExtra("d", pDay);

                            activity.startActivity(appIntent);

                            return;
                        }
                    }

                    // Otherwise the picked day goes back to the caller as y/m/d extras, with the
                    // month zero-based, and the activity closes.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("y", pY);
                    returnIntent.putExtra("m", pMonth);
                    returnIntent.putExtra("d", pDay);

                    activity.setResult(Activity.RESULT_OK, returnIntent);

                    activity.finish();
                }
            });

            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(el, cellAllWidthParams);
                }
            });
        }

        // Still -1 means no row was built. The selection bar, the checkbox column and the delete
        // button are hidden, and the ok button is shown.
        if (lastCheckBoxWidth == -1) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    activity.findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    activity.findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    activity.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Count the number of checked rows and optionally delete them.
     * <p>
     * For each checked row:
     * <ul>
     *   <li>If {@code dontDelRcrd} is {@code false} and {@code dbHelper} is not {@code null},
     *       the corresponding reservation record is removed via
     *       {@link ReservationRepository#deleteReservation} using the row's record id.</li>
     *   <li>Otherwise no data is deleted; only the number of checked rows is counted.</li>
     * </ul>
     *
     * @param appActivity   the host activity containing the rows and their checkboxes.
     * @param dbHelper       	the database helper used for deletion operations.
     * @param dontDelRcrd     when {@code true}, this method only returns the number
     *                       of checked rows without deleting anything.
     *
     * @return the number of rows whose {@link IdCheckBox} was checked at the time of the call.
     */
    static int countCheckedRows(Activity appActivity, DatabaseHelper dbHelper, boolean dontDelRcrd) {
        int rv = 0;

        final Activity activity = appActivity;

        LinearLayout passCfg = ((LinearLayout) activity.findViewById(R.id.cb_rows_ll));

        for (int i = 0; i < passCfg.getChildCount(); i++)
            if (passCfg.getChildAt(i) instanceof LinearLayout) {
                LinearLayout gl = (LinearLayout) passCfg.getChildAt(i);

                for (int j = 0; j < passCfg.getChildCount(); j++)
                    if (gl.getChildAt(j) instanceof IdCheckBox) {
                        if (((IdCheckBox) gl.getChildAt(j)).isChecked()) {
                            // Rows are counted whether or not anything is deleted, so with
                            // deletion enabled the return value is the number of rows submitted
                            // for deletion.
                            rv++;

                            if (!dontDelRcrd && dbHelper != null) {
                                // Each record is deleted as soon as its checked box is found. The
                                // row views stay in place.
                                ReservationRepository.deleteById(((IdCheckBox) gl.getChildAt(j)).getRecordId(), activity, dbHelper);
                            }
                        }
                    }
            }

        return rv;
    }

    /**
     * Persist the currently selected time (either 'from' or 'to') into SharedPreferences.
     * <p>
     * The preference key is either {@code "spsft"} (from) or {@code "spstt"} (to),
     * and is stored in a private mode {@link SharedPreferences} instance named accordingly.
     *
     * @param appActivity   	context used to access SharedPreferences.
     * @param isStart   	flag indicating whether the value stored represents the 'from' time.
     * @param timeMillis   	timestamp in milliseconds to store.
     */
    public static void saveMillis(Context appActivity, boolean isStart, long timeMillis) {
        try {
            String prefid = "spsft";

            if (!isStart) prefid = "spstt";

            SharedPreferences settings = appActivity.getSharedPreferences(prefid, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(prefid, timeMillis);

            // commit() writes synchronously. Any failure is swallowed and the previous value
            // remains.
            editor.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggle visibility of the selection/delete toolbar and related buttons.
     * <p>
     * If the selection row is currently visible:
     * <ul>
     *   <li>Hides the selection bar and checkbox container.</li>
     *   <li>Hides the delete button and shows the "ok" button.</li>
     * </ul>
     * If it is hidden:
     * <ul>
     *   <li>Shows the selection bar and checkbox container.</li>
     *   <li>Shows the delete button and hides the "ok" button.</li>
     * </ul>
     *
     * @param appActivity container for the selection bar, buttons and checkbox rows.
     */
    static void toggleSelectionBar(Activity appActivity) {
        final Activity activity = appActivity;

        // The visibility of the selection bar alone decides the toggle, and the other three views
        // are set to follow it.
        int vis = ((RelativeLayout) activity.findViewById(R.id.allCboxRow_ll)).getVisibility();

        RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.allCboxRow_ll);

        if (vis == View.VISIBLE) {
            rl.setVisibility(View.GONE);

            ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);
            ((ImageButton) activity.findViewById(R.id.delBtn_btn)).setVisibility(View.GONE);
            ((ImageButton) activity.findViewById(R.id.ok_btn)).setVisibility(View.VISIBLE);
        } else {
            rl.setVisibility(View.VISIBLE);

            ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
            ((ImageButton) activity.findViewById(R.id.delBtn_btn)).setVisibility(View.VISIBLE);
            ((ImageButton) activity.findViewById(R.id.ok_btn)).setVisibility(View.GONE);
        }

    }
}
