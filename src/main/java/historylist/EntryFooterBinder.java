/*
 * Loads one history entry by id and writes its fields into the footer's text views, one view per
 * line. Each line goes through setLine, which hides the view when its text is null or empty, so an
 * entry shows only the lines it has data for. The date line, the guest counts and the way the time
 * is shown depend on whether the entry has a reservation start (fromTs other than -1) or only a
 * task due time. Combined lines are built with join, so missing parts leave no stray commas.
 */
package historylist;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.EmployeeDb;
import app.absence.HistoryDao;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import gmin.app.reservations.dds2.free.R;

/**
 * Fills the history log's footer with the fields of one entry; a field that is empty hides its
 * line.
 */
public class EntryFooterBinder
{
    public void bind(Activity activity, DatabaseHelper dbHelper, long entryId)
        {
        ContentValues data = HistoryDao.getValuesById(entryId, activity, dbHelper);
        // An unknown id leaves the footer as it was, with no views hidden or cleared.
        if (data == null) return;

        setLine(activity, R.id.fotter_title_tv, data.getAsString(activity.getString(R.string.tc_hist_title)));
        setLine(activity, R.id.fotter_desc_tv, data.getAsString(activity.getString(R.string.tc_hist_desc)));
        setLine(activity, R.id.fotter_progress_tv, data.getAsString(activity.getString(R.string.tc_hist_progress)));

        String when = "";
        Calendar cal = Calendar.getInstance();
        long fromTs = data.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts));
        long dueTs = data.getAsLong(activity.getString(R.string.tc_hist_td_due_ts));
        // A reservation start wins over a due time, and for a reservation the stored duration text
        // follows the date after two spaces; with both at -1 the when line stays empty and is
        // hidden.
        if (fromTs != -1L) {
            cal.setTimeInMillis(fromTs);
            when = DateTimeFormats.formatDateTime(activity, cal) + "  " + data.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
        } else if (dueTs != -1L) {
            cal.setTimeInMillis(dueTs);
            when = DateTimeFormats.formatDateTime(activity, cal);
        }
        setLine(activity, R.id.fotter_when_tv, when);

        String rsv = join(data.getAsString(activity.getString(R.string.tc_hist_rsv_grp_name)),
                data.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text)));
        String emp = data.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
        // The employee column holds an id as text, which is turned into a display name before
        // joining.
        if (emp != null && !emp.isEmpty())
            rsv = join(rsv, EmployeeDb.getDisplayName(Long.valueOf(emp), activity, dbHelper));
        // Guest counts are shown only for reservations, appended after the group, resource and
        // employee as the adults and children labels, each followed by its count.
        if (fromTs != -1L)
            rsv = join(rsv, activity.getString(R.string.text_AdultsC) + " " + data.getAsInteger(activity.getString(R.string.tc_hist_rsv_adults_cnt))
                    + "  " + activity.getString(R.string.text_ChildrenC) + " " + data.getAsInteger(activity.getString(R.string.tc_hist_rsv_children_cnt)));
        setLine(activity, R.id.fotter_rsv_tv, rsv);

        String persons = "";
        String ids = data.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
        // Each id in the participants text becomes a name joined with ", "; an empty list leaves
        // the line hidden.
        if (ids != null && !ids.isEmpty())
            for (long personId : ReservationRepository.parseIds(ids))
                persons = join(persons, PersonRepository.getPersonName(activity, dbHelper, personId, 2));
        setLine(activity, R.id.fotter_participants_tv, persons);
        setLine(activity, R.id.fotter_services_tv, data.getAsString(activity.getString(R.string.tc_hist_rsv_services_text)));

        double total = data.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal));
        // A total of zero hides the whole payment line, even if discount, advance or deposit are
        // set.
        setLine(activity, R.id.fotter_payments_tv, total == 0 ? "" :
                activity.getString(R.string.text_PriceC) + " " + total + " " + data.getAsString(activity.getString(R.string.tc_hist_rsv_paymentUnit))
                + "  " + activity.getString(R.string.text_DiscountC) + " " + data.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount))
                + "  " + activity.getString(R.string.text_paymentAdvanceC) + " " + data.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance))
                + "  " + activity.getString(R.string.text_paymentDepositC) + " " + data.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)));
        }

    /**
     * Joins with ", " but skips a null or empty side: join(null, "Room") gives "Room", join("A",
     * "") gives "A", join("A", "B") gives "A, B"; the result is never null.
     */
    private static String join(String a, String b)
        {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        return a + ", " + b;
        }

    private static void setLine(Activity activity, int viewId, String text)
        {
        TextView tv = activity.findViewById(viewId);
        tv.setText(text == null ? "" : text);
        // GONE rather than INVISIBLE, so a hidden line takes no space and the lines below move up.
        tv.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
}
