/*
 * Binds a list of HistoryItem to rows of the history log and keeps the checked entry ids for the
 * activity to read through getSelectedIds and hasSelection. The selection is held by entry id in
 * the adapter rather than in the recycled views, so it survives scrolling. A row tap hands the
 * entry id to ActHistoryLog, so the adapter only works inside that activity.
 */
package historylist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.ThemeUtils;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.ActHistoryLog;

/**
 * The history log's rows: date, title and comment excerpt with a check box for selection; a tap
 * on a row shows the entry's footer.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder>
{
    private final Activity activity;
    private final List<HistoryItem> items;
    /**
     * Ids of checked rows in the order they were checked, without duplicates; getSelectedIds
     * returns this same list, so changes a caller makes to it affect the adapter.
     */
    private final List<Long> selectedIds = new ArrayList<>();

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final CheckBox selectCb;
        final TextView dateTv;
        final TextView titleTv;
        final TextView commentTv;

        RowHolder(View v)
            {
            super(v);
            selectCb = v.findViewById(R.id.hist_row_cb);
            dateTv = v.findViewById(R.id.hist_row_date_tv);
            titleTv = v.findViewById(R.id.hist_row_title_tv);
            commentTv = v.findViewById(R.id.hist_row_comment_tv);
            }
    }

    public HistoryAdapter(Activity activity, DatabaseHelper dbHelper, List<HistoryItem> items)
        {
        this.activity = activity;
        this.items = items;
        }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
        View v = LayoutInflater.from(activity).inflate(R.layout.hist_row_item, parent, false);
        v.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.todoRowBackground));
        return new RowHolder(v);
        }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
        {
        final HistoryItem item = items.get(position);
        Calendar cal = Calendar.getInstance();
        // The row is dated by the reservation start, or by the completion time when the start is
        // null or -1.
        cal.setTimeInMillis(item.fromTs != null && item.fromTs != -1L ? item.fromTs : item.completeTs);
        holder.dateTv.setText(DateTimeFormats.formatDateLong(activity, cal));
        holder.titleTv.setText(item.title);
        holder.commentTv.setText(item.comment);
        // The old listener is removed before setChecked; otherwise restoring the checked state of
        // a recycled row would fire the previous item's listener and change that item's selection.
        holder.selectCb.setOnCheckedChangeListener(null);
        holder.selectCb.setChecked(selectedIds.contains(item.id));
        holder.selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // The contains check keeps ids unique when a checked row is bound again; item.id
                // is a long, so remove resolves to remove(Object) and drops the boxed id rather
                // than an element by index.
                if (checked) { if (!selectedIds.contains(item.id)) selectedIds.add(item.id); }
                else selectedIds.remove(item.id);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActHistoryLog) activity).showEntryFooter(item.id);
            }
        });
        }

    @Override
    public int getItemCount()
        {
        return items.size();
        }

    public List<Long> getSelectedIds()
        {
        return selectedIds;
        }

    public boolean hasSelection()
        {
        return !selectedIds.isEmpty();
        }
}
