/*
 * Builds an HTML table of reservations in memory and writes it to dirPath/fileName in UTF-8. The
 * range reports query confirmed reservations between from and to through ReservationRepository.
 * They keep the rows that overlap the range and match an optional column filter, and use the file
 * name without ".html" as the title. exportReservations instead loads the given ids one by one.
 * Both paths end in writeReport, which resolves employee and resource names through maps loaded
 * once per report and person names row by row.
 */
package report;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.EmployeeDb;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import app.absence.ServiceRepository;
import gmin.app.reservations.dds2.free.R;

/**
 * Writes reservations as one HTML report file. The range reports take the confirmed reservations
 * of the range (as the search screen lists them) for one employee, resource or group; -1 means all.
 * Each method returns the written file, or null when it could not be written.
 */
public class ReportExporter {

    public static File exportEmployeeReport(Activity activity, DatabaseHelper dbHelper, long employeeId,
                                            Calendar from, Calendar to, String dirPath, String fileName) {
        // The employee is not part of the query; it is matched afterwards against each
        // reservation's employee column, with -1 keeping all employees.
        return exportRange(activity, dbHelper, -9999, R.string.tc_rsv_emp_id, employeeId, from, to, dirPath, fileName);
    }

    public static File exportServiceReport(Activity activity, DatabaseHelper dbHelper, long resourceId,
                                           Calendar from, Calendar to, String dirPath, String fileName) {
        // Here the resource goes into the query itself, and filterColumn 0 switches off the column
        // filter.
        return exportRange(activity, dbHelper, resourceId, 0, -1, from, to, dirPath, fileName);
    }

    public static File exportGroupReport(Activity activity, DatabaseHelper dbHelper, long groupId,
                                         Calendar from, Calendar to, String dirPath, String fileName) {
        return exportRange(activity, dbHelper, -9999, R.string.tc_rsv_group_dbId, groupId, from, to, dirPath, fileName);
    }

    /** Writes the given reservations, in the given order, as one report. */
    public static File exportReservations(Activity activity, DatabaseHelper dbHelper, List<Long> reservationIds,
                                          String title, String dirPath, String fileName) {
        ArrayList<AppointmentRecord> records = new ArrayList<>();
        for (Long id : reservationIds) {
            ContentValues v = ReservationRepository.loadValues(id, activity, dbHelper);
            // Ids whose reservation cannot be loaded are skipped, so the report may have fewer
            // rows than ids.
            if (v != null && v.size() != 0)
                records.add(new AppointmentRecord(id, v));
        }
        return writeReport(activity, dbHelper, records, title, dirPath, fileName);
    }

    private static File exportRange(Activity activity, DatabaseHelper dbHelper, long resourceId, int filterColumn,
                                    long filterId, Calendar from, Calendar to, String dirPath, String fileName) {
        // -9999 is passed as the user for every range report; the state argument limits the result
        // to confirmed reservations.
        ArrayList<AppointmentRecord> found = ReservationRepository.queryByUserAndService(-9999, resourceId, activity, dbHelper,
                from.getTimeInMillis(), to.getTimeInMillis(), activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        ArrayList<AppointmentRecord> records = new ArrayList<>();
        for (AppointmentRecord rec : found) {
            long start = rec.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs));
            // End is start plus the duration in milliseconds. With a range of 10:00 to 12:00, a
            // reservation at 09:00 lasting 30 minutes ends at 09:30 and is skipped, while one at
            // 11:30 lasting 2 hours is kept; one ending exactly at the range start is kept because
            // the test is strict.
            long end = start + rec.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs));
            // Same range rule as the listed rows: the reservation overlaps the range.
            if (end < from.getTimeInMillis() || start > to.getTimeInMillis())
                continue;
            // There is no filter when filterColumn is 0 or filterId is -1; otherwise the row's
            // value in that column must equal filterId, so a group report for group 5 keeps only
            // rows whose group column is 5.
            if (filterColumn != 0 && filterId != -1
                    && filterId != rec.getValues().getAsLong(activity.getString(filterColumn)))
                continue;
            records.add(rec);
        }
        // "March.html" gives the title "March"; a name without that ending is used as it is.
        String title = fileName.endsWith(".html") ? fileName.substring(0, fileName.length() - 5) : fileName;
        return writeReport(activity, dbHelper, records, title, dirPath, fileName);
    }

    private static File writeReport(Activity activity, DatabaseHelper dbHelper, List<AppointmentRecord> records,
                                    String title, String dirPath, String fileName) {
        // Returns null before any work if either part of the target path is missing.
        if (dirPath == null || fileName == null)
            return null;
        HashMap<Long, String> employees = EmployeeDb.getNameMap(activity, dbHelper);
        HashMap<Long, String> resources = ServiceRepository.getNameMap(activity, dbHelper);

        StringBuilder html = new StringBuilder();
        // The title is HTML-escaped both in the title tag and in the heading.
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(TextUtils.htmlEncode(title))
                .append("</title></head><body>\n<h3>").append(TextUtils.htmlEncode(title)).append("</h3>\n");
        html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">\n<tr>");
        // The header order must match the cell order in the row loop below: date, duration,
        // resource, employee, title, persons, note, payment.
        int[] heads = {R.string.srch_col_date, R.string.srch_col_duration, R.string.text_smsResource, R.string.srch_col_employee,
                R.string.srch_col_title, R.string.srch_col_persons, R.string.srch_col_note, R.string.srch_col_payment};
        for (int h : heads)
            html.append("<th>").append(TextUtils.htmlEncode(activity.getString(h))).append("</th>");
        html.append("</tr>\n");

        Calendar cal = Calendar.getInstance();
        for (AppointmentRecord rec : records) {
            ContentValues v = rec.getValues();
            cal.setTimeInMillis(v.getAsLong(activity.getString(R.string.tc_reservFromTs)));
            html.append("<tr>");
            cell(html, DateTimeFormats.formatDateTime(activity, cal));
            cell(html, DateTimeFormats.formatDuration(activity, v.getAsLong(activity.getString(R.string.tc_reservDurMs))));
            // A resource or employee id that is missing from the maps gives null, which cell
            // writes as an empty cell.
            cell(html, resources.get(v.getAsLong(activity.getString(R.string.tc_reservation_srvc_id))));
            cell(html, employees.get(v.getAsLong(activity.getString(R.string.tc_rsv_emp_id))));
            cell(html, v.getAsString(activity.getString(R.string.tc_reservation_title)));
            cell(html, personNames(activity, dbHelper, v.getAsString(activity.getString(R.string.tc_rsv_persons_list))));
            cell(html, v.getAsString(activity.getString(R.string.tc_reservation_note)));
            // The payment block is already HTML.
            html.append("<td>").append(ReservationRepository.getPaymentSummary(rec.getId(), activity, dbHelper).getAsString("txt")).append("</td>");
            html.append("</tr>\n");
        }
        html.append("</table>\n</body></html>\n");

        File dir = new File(dirPath);
        // The mkdirs result is not checked; if the folder cannot be made, opening the stream
        // throws and the method returns null.
        dir.mkdirs();
        File file = new File(dir, fileName);
        Writer w = null;
        try {
            w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            w.write(html.toString());
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (w != null) w.close();
            } catch (IOException ignored) {
            }
        }
        return file;
    }

    private static void cell(StringBuilder html, String text) {
        // Text cells are HTML-escaped and their line breaks become <br>, so a multi-line note
        // keeps its lines; null gives an empty cell.
        html.append("<td>").append(text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br>")).append("</td>");
    }

    /**
     * Turns the stored id list into "surname name" entries joined with ", "; persons that can no
     * longer be loaded are skipped, and a person without a surname shows only the name.
     */
    private static String personNames(Activity activity, DatabaseHelper dbHelper, String personIds) {
        if (personIds == null || personIds.isEmpty())
            return "";
        StringBuilder names = new StringBuilder();
        for (Long id : ReservationRepository.parseIds(personIds)) {
            ContentValues p = PersonRepository.getPerson(id, activity, dbHelper);
            if (p == null || p.size() == 0)
                continue;
            if (names.length() > 0) names.append(", ");
            String surname = p.getAsString(activity.getString(R.string.tc_user_surname));
            if (surname != null && !surname.isEmpty()) names.append(surname).append(' ');
            names.append(p.getAsString(activity.getString(R.string.tc_user_name)));
        }
        return names.toString();
    }
}
