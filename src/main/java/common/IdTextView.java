/*
 * A TextView holding a record id that is fixed at construction, so a click handler can read back
 * which row the view stands for.
 */
package common;

import android.content.Context;
import android.widget.TextView;

/**
 * A text view that carries the database id of the row it shows.
 */
public class IdTextView extends TextView
{
    private final long recordId;

    public IdTextView(Context context, long recordId)
        {
        super(context);
        this.recordId = recordId;
        }

    public long getRecordId()
        {
        return recordId;
        }
}
